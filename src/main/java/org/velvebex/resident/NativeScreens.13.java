package org.velvebex.resident;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputEditText;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public final class NativeScreens {
    private final MainActivity host;
    private final NativeApi api;
    private JSONObject state = new JSONObject();
    private String screen;
    private ScrollView scroll;
    private LinearLayout page;
    private String selectedCamera;
    private LocalDate archiveDay;
    private JSONArray archiveSegments;
    private JSONObject archiveSegment;
    private long pendingArchiveAt;
    private NativeCameraView player;
    private TextView clipsConnection;
    private boolean dead;
    private boolean pageVideoInterrupted;
    private LinearLayout clipsList;

    private void renderArchive() {
        if (pageVideoBlocked()) {
            // The flag records that archive viewing was cut short by the call.
            pageVideoInterrupted = true;
            empty("Видео открыто в звонке", "Просмотр архива продолжится после закрытия вызова.", "☎");
            return;
        }
        heading("Найдите нужный момент", "Записи с разрешённых камер.");

        List<JSONObject> cameras = new ArrayList<>();
        List<String> names = new ArrayList<>();
        JSONArray allowed = array(state, "cameras");
        for (int i = 0; i < allowed.length(); i++) {
            JSONObject camera = allowed.optJSONObject(i);
            // allowArchive decides when present, and archiveAccess is read only as its fallback.
            // The same rule is repeated at the selection check below.
            if (camera != null && camera.optBoolean(
                    "allowArchive",
                    camera.optBoolean("archiveAccess", false)
            )) {
                cameras.add(camera);
                names.add(cameraTitle(camera));
            }
        }
        if (cameras.isEmpty()) {
            empty(
                    "Нет доступа к архиву",
                    "Просмотр записей разрешается администратором отдельно от прямого эфира.",
                    "◷"
            );
            return;
        }
        JSONObject selected = camera(selectedCamera);
        // A remembered camera that is gone or has lost archive access is replaced by the first
        // allowed one.
        if (selected == null || !selected.optBoolean(
                "allowArchive",
                selected.optBoolean("archiveAccess", false)
        )) {
            selectedCamera = cameras.get(0).optString("id");
        }
        Spinner cameraSpinner = choices(page, "Камера", names);
        // The selection is set before the listener is attached, which is why one initial callback
        // has to be skipped.
        for (int i = 0; i < cameras.size(); i++) {
            if (cameras.get(i).optString("id").equals(selectedCamera)) {
                cameraSpinner.setSelection(i);
            }
        }
        // The spinner reports the initial selection once; that call is skipped.
        boolean[] ignoredFirst = {true};
        cameraSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(
                    AdapterView<?> parent,
                    View view,
                    int position,
                    long id
            ) {
                if (ignoredFirst[0]) {
                    ignoredFirst[0] = false;
                    return;
                }
                // A segment name belongs to its camera, so the open segment is dropped when the
                // camera changes.
                selectedCamera = cameras.get(position).optString("id");
                archiveSegment = null;
                render();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        add(NativeUi.button(
                host,
                "Дата · " + archiveDay.format(DateTimeFormatter.ofPattern(
                        "d MMMM yyyy",
                        new Locale("ru")
                )),
                false,
                () -> {
                    DatePickerDialog picker = new DatePickerDialog(host, (view, year, month, day) -> {
                        // The picker's month is zero-based. For example, 0 becomes January for
                        // LocalDate.
                        archiveDay = LocalDate.of(year, month + 1, day);
                        archiveSegment = null;
                        render();
                    }, archiveDay.getYear(), archiveDay.getMonthValue() - 1, archiveDay.getDayOfMonth());
                    // Days after today cannot be picked.
                    picker.getDatePicker().setMaxDate(System.currentTimeMillis());
                    picker.show();
                }
        ));
        // Each render creates a new player. playSegment and nextArchiveSegment act on whichever
        // one this field holds.
        player = new NativeCameraView(host, api);
        page.addView(player, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                NativeUi.dp(host, 320)
        ));
        // A re-render keeps playing the segment that was open, unless the camera or date change
        // cleared it.
        if (archiveSegment != null) {
            player.playUrl("/resident/cameras/" + q(selectedCamera)
                    + "/archive/" + q(archiveSegment.optString("name")));
        } else {
            player.setContentDescription("Выберите запись на шкале времени");
        }
        NativeUi.space(page, 16);
        loadTimeline();
    }

    private void loadTimeline() {
        // selectedCamera is empty when the chosen camera has no id. No timeline is requested then.
        if (!screen.equals("archive") || selectedCamera.isEmpty()) {
            return;
        }
        String camera = selectedCamera;
        LocalDate day = archiveDay;
        // Bounds of the selected local day, sent to the server as instants.
        long from = day.atStartOfDay(ZoneId.systemDefault())
                .toInstant().toEpochMilli();
        long to = day.plusDays(1).atStartOfDay(ZoneId.systemDefault())
                .toInstant().toEpochMilli();
        api.get("/resident/cameras/" + q(camera) + "/timeline?from="
                + q(Instant.ofEpochMilli(from).toString()) + "&to="
                + q(Instant.ofEpochMilli(to).toString()), callback(payload -> {
            // Values were captured before the request, so a late response for a camera or day the
            // user has since left is dropped instead of drawn over the current one.
            if (!screen.equals("archive")
                    || !camera.equals(selectedCamera)
                    || !day.equals(archiveDay)) {
                return;
            }
            archiveSegments = array(payload, "segments");
            // An earlier timeline block is removed so that repeated loads do not stack.
            View old = page.findViewWithTag("timeline");
            if (old != null) {
                page.removeView(old);
            }
            LinearLayout block = NativeUi.column(host);
            block.setTag("timeline");
            block.addView(NativeUi.text(host,
                    "Записи за день · "
                    + Math.round(payload.optDouble("recordedSeconds") / 60)
                    + " мин.",
                    17, 750, NativeUi.INK));
            NativeUi.space(block, 10);
            block.addView(new NativeUi.Timeline(
                    host,
                    archiveSegments,
                    from,
                    to,
                    this::playSegment
            ), new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    NativeUi.dp(host, 52)
            ));
            NativeUi.space(block, 6);
            LinearLayout hours = NativeUi.row(host);
            for (String hour : Arrays.asList("00:00", "12:00", "24:00")) {
                TextView label = NativeUi.text(host, hour, 12, 500, NativeUi.MUTED);
                label.setGravity(hour.equals("00:00") ? Gravity.START
                        : hour.equals("24:00") ? Gravity.END : Gravity.CENTER);
                hours.addView(label, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            }
            block.addView(hours);
            NativeUi.space(block, 16);
            if (archiveSegments.length() == 0) {
                block.addView(NativeUi.text(host, payload.optBoolean("indexing")
                        ? "Архив индексируется. Повторите обновление чуть позже."
                        : "За эту дату записей нет.",
                        15, 500, NativeUi.MUTED));
            } else {
                block.addView(NativeUi.button(host,
                        "Сохранить фрагмент  →", true, this::clipForm));
                NativeUi.space(block, 14);
                block.addView(NativeUi.text(host,
                        "Быстрый переход", 17, 750, NativeUi.INK));
                appendSegments(block, 0);
            }
            if (!payload.optString("clockNote").isEmpty()) {
                NativeUi.space(block, 12);
                block.addView(NativeUi.text(host,
                        payload.optString("clockNote"), 12, 500, NativeUi.MUTED));
            }
            add(block);
            // pendingArchiveAt is a one-shot jump target in epoch milliseconds. It is cleared
            // before the search, so it applies to this load only, whether or not a segment covers
            // it.
            if (pendingArchiveAt > 0) {
                long target = pendingArchiveAt;
                pendingArchiveAt = 0L;
                for (int index = 0; index < archiveSegments.length(); index++) {
                    JSONObject candidate = archiveSegments.optJSONObject(index);
                    if (candidate == null) {
                        continue;
                    }
                    try {
                        long start = Instant.parse(candidate.optString("startAt")).toEpochMilli();
                        long end = Instant.parse(candidate.optString("endAt")).toEpochMilli();
                        // Segments are treated as half-open [start, end). With start 10:00:00 and
                        // target 10:00:30, the seek offset is 30,000 ms.
                        if (start <= target && end > target) {
                            playSegment(candidate);
                            if (player != null) {
                                player.seekTo(target - start);
                            }
                            return;
                        }
                    } catch (Exception ignored) {}
                }
                host.showMessage("В это время запись отсутствует или ещё индексируется.");
            }
        }));
    }

    private void appendSegments(LinearLayout block, int first) {
        // Segments are listed 40 at a time. With 95 segments the pages are 0–39, 40–79 and 80–94.
        int limit = Math.min(archiveSegments.length(), first + 40);
        for (int index = first; index < limit; index++) {
            JSONObject segment = archiveSegments.optJSONObject(index);
            if (segment == null) {
                continue;
            }
            MaterialButton button = NativeUi.button(host,
                    date(segment.optString("startAt")) + " · "
                    + Math.round(segment.optDouble("duration")) + " с",
                    false, () -> playSegment(segment));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, NativeUi.dp(host, 50));
            params.bottomMargin = NativeUi.dp(host, 8);
            block.addView(button, params);
        }
        if (limit < archiveSegments.length()) {
            MaterialButton more = NativeUi.button(host,
                    "Показать ещё", false, () -> {});
            more.setOnClickListener(view -> {
                // The button removes itself, and the next page is appended to the end of the
                // block.
                block.removeView(more);
                appendSegments(block, limit);
            });
            block.addView(more);
        }
    }

    private void playSegment(JSONObject segment) {
        archiveSegment = segment;
        if (player != null) {
            // Setting the end handler here lets adjacent segments play one after another.
            player.setOnEnded(this::nextArchiveSegment);
            player.playUrl("/resident/cameras/" + q(selectedCamera) + "/archive/"
                    + q(segment.optString("name")));
        }
        // Scrolls back to the top so the player is visible after a pick lower in the list.
        scroll.smoothScrollTo(0, 0);
    }

    private void nextArchiveSegment() {
        if (!screen.equals("archive") || archiveSegment == null || player == null) {
            return;
        }
        // Continues only into a segment that starts at most 1.5 s after the current one ends.
        for (int index = 0; index + 1 < archiveSegments.length(); index++) {
            JSONObject current = archiveSegments.optJSONObject(index);
            JSONObject next = archiveSegments.optJSONObject(index + 1);
            if (current == null || next == null
                    || !current.optString("name").equals(
                            archiveSegment.optString("name"))) {
                continue;
            }
            try {
                long currentEnd = Instant.parse(current.optString("endAt")).toEpochMilli();
                long nextStart = Instant.parse(next.optString("startAt")).toEpochMilli();
                if (nextStart - currentEnd >= 0 && nextStart - currentEnd <= 1_500) {
                    playSegment(next);
                }
            } catch (Exception ignored) {}
            return;
        }
    }

    private void clipForm() {
        JSONObject segment = archiveSegment;
        if (segment == null) {
            // With no segment chosen, the last entry in the list is the default. This form is
            // reachable only when the list is non-empty.
            segment = archiveSegments.optJSONObject(archiveSegments.length() - 1);
        }
        Instant[] initial;
        try {
            initial = NativeExports.initialClip(segment);
        } catch (Exception error) {
            host.showMessage("Выберите завершённую запись на шкале.");
            return;
        }
        ZoneId zone = ZoneId.systemDefault();
        // The clip date is fixed to the local day of the initial start. The entered times are
        // combined with this date and zone.
        LocalDate date = initial[0].atZone(zone).toLocalDate();
        LinearLayout form = NativeUi.column(host);
        form.setPadding(NativeUi.dp(host, 20), NativeUi.dp(host, 16),
                NativeUi.dp(host, 20), NativeUi.dp(host, 16));
        DateTimeFormatter timeFormat = DateTimeFormatter.ofPattern("HH:mm:ss").withZone(zone);
        form.addView(NativeUi.text(host, date.format(DateTimeFormatter.ofPattern(
                "d MMMM yyyy", new Locale("ru"))), 15, 600, NativeUi.INK));
        TextInputEditText from = NativeUi.field(host, form, "С · ЧЧ:ММ:СС",
                timeFormat.format(initial[0]), InputType.TYPE_CLASS_DATETIME);
        TextInputEditText until = NativeUi.field(host, form, "До · ЧЧ:ММ:СС",
                timeFormat.format(initial[1]), InputType.TYPE_CLASS_DATETIME);
        TextInputEditText title = NativeUi.field(host, form, "Название",
                "Видеофрагмент", InputType.TYPE_CLASS_TEXT);
        form.addView(NativeUi.text(host,
                "Непрерывный фрагмент от 1 секунды до 15 минут. Конец после полуночи относится к следующему дню.",
                14, 500, NativeUi.MUTED));
        NativeUi.space(form, 16);
        Dialog dialog = new MaterialAlertDialogBuilder(host)
                .setTitle("Сохранить момент")
                .setView(form)
                .setNegativeButton("Отмена", null)
                .create();
        // The submit button sits inside the form rather than among the dialog buttons, so a failed
        // or rejected submit leaves the dialog open. Its listener is set separately because it
        // refers to both submit and dialog.
        MaterialButton submit = NativeUi.button(host, "Создать клип", true, () -> {});
        submit.setOnClickListener(view -> {
            JSONObject body;
            try {
                Instant[] interval = NativeExports.interval(
                        date,
                        value(from),
                        value(until),
                        zone
                );
                // An empty title is reported through the same message as a bad interval.
                if (value(title).isEmpty()) {
                    throw new IllegalArgumentException();
                }
                body = json(
                        "cameraId", selectedCamera,
                        "from", interval[0].toString(),
                        "to", interval[1].toString(),
                        "title", value(title)
                );
            } catch (Exception error) {
                host.showMessage("Проверьте время, название и интервал до 15 минут.");
                return;
            }
            JSONObject cameraInfo = camera(selectedCamera);
            // Without export permission, nothing is posted. The dialog closes and the prepared
            // body goes to caseForm instead.
            if (cameraInfo == null || !cameraInfo.optBoolean(
                    "allowExport",
                    cameraInfo.optBoolean("exportAccess", false)
            )) {
                dialog.dismiss();
                caseForm(body);
                return;
            }
            // The button stays disabled while the request is in flight, which prevents duplicate
            // exports. It is re-enabled only on failure.
            submit.setEnabled(false);
            submit.setText("Отправляем…");
            api.post("/resident/exports", body, new NativeApi.Callback() {
                public void success(JSONObject response) {
                    // dead marks screens that have been torn down, so late callbacks must not
                    // touch the views.
                    if (dead) {
                        return;
                    }
                    dialog.dismiss();
                    // A successful export switches to the clips screen and reloads.
                    screen = "clips";
                    loadCabinet();
                }

                public void failure(NativeApi.ApiError error) {
                    if (dead) {
                        return;
                    }
                    submit.setEnabled(true);
                    submit.setText("Создать клип");
                    fail(error);
                }
            });
        });
        form.addView(submit);
        dialog.show();
    }

    private void renderClips() {
        heading("Ваши моменты", "Готовые клипы и записи за несколько дней.");
        // Both views are stored in fields before renderClipCards and refreshClips run.
        clipsConnection = NativeUi.text(host, "", 14, 500, NativeUi.MUTED);
        add(clipsConnection);
        clipsList = NativeUi.column(host);
        add(clipsList);
        renderClipCards();
        refreshClips();
    }
}
