/*
 * Runs the resident chat for one building's room: a header with search and display-name actions, a
 * scrolling message list, and a composer that can attach one photo. After start(), a main-thread
 * poll every 5 seconds loads the room first and then pulls messages, incrementally by revision
 * once one is known. Messages are merged into an id-keyed map, and the list is rebuilt from it
 * sorted by seq. Each network callback is stamped with the generation counter, so stop() or a new
 * search discards replies to older requests. The blocked flag stops further reads and writes once
 * the server reports another room or lost membership. Photos are fetched only when their card is
 * on screen, decoded on one background thread and kept in a size-bounded cache.
 */
package org.velvebex.resident;

import android.app.Dialog;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.OpenableColumns;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.LruCache;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputEditText;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class NativeChatScreen extends LinearLayout {
    /**
     * Every endpoint path used by this screen starts with this prefix.
     */
    private static final String PREFIX = "/resident/chat";
    /**
     * Reaction choices offered by chooseReaction; the dialog's item index is used directly as an
     * index into this array.
     */
    private static final String[] EMOJIS = {"👍", "❤️", "😂", "🎉", "🙏"};

    private final MainActivity host;
    private final NativeApi api;
    private final Consumer<NativeApi.ApiError> error;
    private final Picker picker;
    /**
     * Main-thread handler that carries the poll, the search debounce, the delayed drain refresh
     * and the delivery of decoded bitmaps, so those steps all run on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Calls started by this screen, kept so stop() can cancel them; track() prunes finished and
     * cancelled entries before each add.
     */
    private final List<NativeApi.Call> calls = new ArrayList<>();
    private final TextView roomTitle;
    private final TextView roomDetail;
    private final LinearLayout searchArea;
    private final TextInputEditText search;
    /**
     * Shared runnable so the same instance can be removed and reposted to debounce search input,
     * and run at once on the IME search action.
     */
    private final Runnable searchChanged;
    private final TextView connection;
    private final MaterialButton retry;
    private final LinearLayout pinned;
    private final MaterialButton older;
    private final ScrollView messageScroll;
    private final LinearLayout list;
    private final TextView typing;
    private final LinearLayout contextBar;
    private final TextView contextLabel;
    private final LinearLayout photoBar;
    private final TextView photoLabel;
    private final TextInputEditText draft;
    private final MaterialButton attach;
    private final MaterialButton send;
    /**
     * Current messages keyed by message id; a later copy with the same id replaces the earlier
     * one, and rendering sorts by seq rather than by map order.
     */
    private final Map<String, JSONObject> messages = new LinkedHashMap<>();
    /**
     * Photo cards created by the latest render; renderMessages clears it before rebuilding, so
     * scroll handlers only see cards that are in the list.
     */
    private final List<PhotoCard> photos = new ArrayList<>();
    /**
     * Capacity is 8 * 1024 * 1024 = 8,388,608 units, and sizeOf counts bitmap bytes. A decoded
     * 1024x768 RGB_565 photo takes 1024 * 768 * 2 = 1,572,864 bytes, so about five such photos fit
     * before the least recently used one is evicted.
     */
    private final LruCache<String, Bitmap> imageCache =
            new LruCache<String, Bitmap>(8 * 1024 * 1024) {
                protected int sizeOf(String key, Bitmap value) {
                    return value.getAllocationByteCount();
                }
            };

    private boolean active;
    /**
     * Set while a room or message read is in flight; refresh() and loadMessages() return early
     * while it is set, so at most one read runs at a time.
     */
    private boolean reading;
    private boolean searching;
    private boolean hasOlder;
    private boolean sending;
    private boolean uploading;
    /**
     * Once set by authorityChanged(), reads, sends, uploads, reactions and presence all stop;
     * nothing in this class clears it again.
     */
    private boolean blocked;
    private boolean loaded;
    /**
     * Incremented by stop() and changeSearch(); callbacks that captured an older value are ignored
     * by callback().
     */
    private int generation;
    private String roomId = "";
    private String query = "";
    private JSONObject room;
    private JSONObject reply;
    private JSONObject attachment;
    /**
     * Both fields are cleared after a successful send, so the next, different message gets a fresh
     * clientId.
     */
    private String pendingFingerprint = "";
    private String pendingClientId = "";
    /**
     * -1 means no revision is known yet, so loadMessages asks for a full page instead of only
     * changes after a revision.
     */
    private long revision = -1;
    /**
     * elapsedRealtime of the last draft edit, or 0 when the draft is empty; presence() reports
     * typing only within 4 seconds of it.
     */
    private long typingAt;
    /**
     * Time of the last presence post, used to throttle presence() to one post per 3.5 or 5
     * seconds.
     */
    private long presenceAt;
    /**
     * The current read call, kept so changeSearch() can cancel it before starting a
     * search-filtered load.
     */
    private NativeApi.Call readCall;
    /**
     * Photo picked while the screen was stopped; start() uploads it and clears the field.
     */
    private Uri pendingPhoto;
    /**
     * Single-thread executor for photo decoding; stop() shuts it down and start() creates a new
     * one when needed.
     */
    private ExecutorService decoder;

    /**
     * Builds the whole view tree once and wires listeners; nothing is loaded until start() is
     * called.
     */
    public NativeChatScreen(MainActivity host, NativeApi api,
                     Consumer<NativeApi.ApiError> error, Picker picker) {
        super(host);
        this.host = host;
        this.api = api;
        this.error = error;
        this.picker = picker;
        setOrientation(VERTICAL);
        setClipToPadding(false);

        MaterialCardView header = NativeUi.card(host, NativeUi.SURFACE);
        LinearLayout headerBody = NativeUi.inside(header);
        roomTitle = NativeUi.text(host, "Чат вашего дома", 19,
                750, NativeUi.INK);
        roomDetail = NativeUi.text(host,
                "Загружаем участников…", 13, 500, NativeUi.MUTED);
        headerBody.addView(roomTitle);
        NativeUi.space(headerBody, 7);
        headerBody.addView(roomDetail);
        NativeUi.space(headerBody, 14);
        LinearLayout actions = NativeUi.row(host);
        MaterialButton searchButton = NativeUi.button(host, "Найти",
                false, this::toggleSearch);
        MaterialButton identityButton = NativeUi.button(host, "Моё имя",
                false, this::editIdentity);
        LinearLayout.LayoutParams halfButton =
                new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        halfButton.rightMargin = NativeUi.dp(host, 8);
        actions.addView(searchButton, halfButton);
        actions.addView(identityButton,
                new LinearLayout.LayoutParams(0,
                        LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        headerBody.addView(actions);
        searchArea = NativeUi.column(host);
        search = NativeUi.field(host, searchArea,
                "Поиск в переписке", "", InputType.TYPE_CLASS_TEXT);
        // Reads the trimmed search text when the debounce fires, treating a null Editable as an
        // empty query.
        searchChanged = () -> changeSearch(search.getText() == null ? "" :
                search.getText().toString().trim());
        search.setFilters(new InputFilter[]{new InputFilter.LengthFilter(100)});
        search.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        // The IME search action drops any pending debounce and applies the query immediately.
        search.setOnEditorActionListener((view, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                handler.removeCallbacks(searchChanged);
                searchChanged.run();
                return true;
            }
            return false;
        });
        // Each edit restarts a 450 ms timer, so typing a word quickly triggers one search when
        // typing pauses rather than one per letter.
        search.addTextChangedListener(new Watcher() {
            public void afterTextChanged(Editable editable) {
                handler.removeCallbacks(searchChanged);
                handler.postDelayed(searchChanged, 450);
            }
        });
        searchArea.setVisibility(GONE);
        headerBody.addView(searchArea);
        addView(header, new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT));
        NativeUi.space(this, 12);

        connection = NativeUi.text(host, "", 14, 500, NativeUi.MUTED);
        connection.setVisibility(GONE);
        addView(connection);
        retry = NativeUi.button(host, "Повторить подключение", false,
                this::refresh);
        retry.setVisibility(GONE);
        addView(retry);
        pinned = NativeUi.column(host);
        pinned.setVisibility(GONE);
        addView(pinned);
        older = NativeUi.button(host, "Раньше в переписке", false,
                this::loadOlder);
        older.setVisibility(GONE);
        addView(older);
        NativeUi.space(this, 8);

        messageScroll = new ScrollView(host);
        messageScroll.setFillViewport(true);
        messageScroll.setNestedScrollingEnabled(true);
        messageScroll.setBackground(NativeUi.background(NativeUi.PAPER, 23, host));
        messageScroll.setPadding(NativeUi.dp(host, 11), NativeUi.dp(host, 12),
                NativeUi.dp(host, 11), NativeUi.dp(host, 12));
        messageScroll.setClipToPadding(false);
        list = NativeUi.column(host);
        messageScroll.addView(list, new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        // Screen height converted from pixels to dp.
        int screenHeightDp = (int) (host.getResources().getDisplayMetrics().heightPixels /
                host.getResources().getDisplayMetrics().density);
        // The message area height is clamped to 230..390 dp after leaving 470 dp for the rest of
        // the screen. An 800 dp screen gives 330 dp, a 640 dp screen gives 170 and is raised to
        // 230, and a 900 dp screen gives 430 and is capped at 390.
        int messageHeight = Math.max(230, Math.min(390, screenHeightDp - 470));
        addView(messageScroll,
                new LayoutParams(LayoutParams.MATCH_PARENT,
                        NativeUi.dp(host, messageHeight)));
        // Scrolling may bring photo cards into view, so each one is asked to load; reaching the
        // bottom also lets presence report the newest seq as read.
        messageScroll.setOnScrollChangeListener((view, x, y, oldX, oldY) -> {
            for (PhotoCard photo : new ArrayList<>(photos)) photo.loadIfVisible();
            if (nearBottom()) presence(false);
        });

        typing = NativeUi.text(host, "", 12, 500, NativeUi.MUTED);
        typing.setPadding(NativeUi.dp(host, 4), NativeUi.dp(host, 9),
                0, NativeUi.dp(host, 6));
        typing.setMinHeight(NativeUi.dp(host, 28));
        addView(typing);
        contextBar = NativeUi.row(host);
        contextBar.setPadding(NativeUi.dp(host, 13), NativeUi.dp(host, 8),
                NativeUi.dp(host, 7), NativeUi.dp(host, 8));
        contextBar.setBackground(NativeUi.background(NativeUi.LILAC, 16, host));
        contextLabel = NativeUi.text(host, "", 13, 650, NativeUi.BLUE);
        contextBar.addView(contextLabel,
                new LinearLayout.LayoutParams(0,
                        LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        // Clears the reply target and hides the reply bar.
        contextBar.addView(smallButton("×", "Отменить ответ", () -> {
            reply = null; updateContext();
        }), new LinearLayout.LayoutParams(NativeUi.dp(host, 44),
                NativeUi.dp(host, 44)));
        contextBar.setVisibility(GONE);
        addView(contextBar);
        photoBar = NativeUi.row(host);
        photoBar.setPadding(NativeUi.dp(host, 13), NativeUi.dp(host, 7),
                NativeUi.dp(host, 7), NativeUi.dp(host, 7));
        photoBar.setBackground(NativeUi.background(NativeUi.LILAC, 16, host));
        photoLabel = NativeUi.text(host, "", 13, 650, NativeUi.BLUE);
        photoBar.addView(photoLabel,
                new LinearLayout.LayoutParams(0,
                        LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        photoBar.addView(smallButton("×", "Убрать фотографию", () -> {
            // Removal is ignored while an upload is in flight; the upload callback is what sets or
            // leaves the attachment.
            if (!uploading) { attachment = null; updateContext(); updateButtons(); }
        }), new LinearLayout.LayoutParams(NativeUi.dp(host, 44),
                NativeUi.dp(host, 44)));
        photoBar.setVisibility(GONE);
        addView(photoBar);
        NativeUi.space(this, 10);

        LinearLayout composer = NativeUi.column(host);
        draft = NativeUi.field(host, composer, "Сообщение соседям", "",
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES |
                        InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        draft.setMinLines(2);
        draft.setMaxLines(5);
        draft.setFilters(new InputFilter[]{new InputFilter.LengthFilter(2000)});
        draft.addTextChangedListener(new Watcher() {
            public void afterTextChanged(Editable editable) {
                // An empty draft resets typingAt to 0, so the next presence post reports that the
                // user is not typing.
                typingAt = editable.length() == 0 ? 0 :
                        SystemClock.elapsedRealtime();
                updateButtons();
                // Passing true applies the shorter 3.5 second throttle, so typing is reported
                // sooner than the regular 5 second presence posts.
                presence(true);
            }
        });
        addView(composer);
        LinearLayout buttons = NativeUi.row(host);
        attach = NativeUi.button(host, "Фото  +", false, this::pickPhoto);
        attach.setContentDescription(
                "Прикрепить фотографию JPEG, PNG или WebP до 3 МБ");
        send = NativeUi.button(host, "Отправить  →", true, this::sendMessage);
        LinearLayout.LayoutParams attachParams =
                new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        attachParams.rightMargin = NativeUi.dp(host, 9);
        buttons.addView(attach, attachParams);
        buttons.addView(send, new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1.65f));
        addView(buttons);
        // Initial state: no room is known yet, so send and attach start disabled and the list
        // shows a loading placeholder.
        updateButtons();
        showEmpty("Соседи скоро будут на связи",
                "Загружаем переписку вашего дома.");
    }

    /**
     * Idempotent while active. It creates the decoder if missing or shut down, schedules the poll
     * and starts an immediate refresh. It also uploads a photo that was picked while the screen
     * was stopped.
     */
    public void start() {
        if (active) return;
        active = true;
        if (decoder == null || decoder.isShutdown()) {
            // A daemon thread does not keep the JVM alive on its own account; the name identifies
            // it in thread dumps.
            decoder = Executors.newSingleThreadExecutor(task -> {
                Thread thread = new Thread(task, "VelveBex-chat-photo");
                thread.setDaemon(true);
                return thread;
            });
        }
        // Removing the poll before posting it keeps a single poll chain running.
        handler.removeCallbacks(poll);
        handler.postDelayed(poll, 5000);
        refresh();
        Uri queued = pendingPhoto;
        if (queued != null) {
            pendingPhoto = null;
            uploadPhoto(queued);
        }
        updateButtons();
    }

    /**
     * Generation is bumped so callbacks that still arrive are dropped by callback(); because those
     * callbacks will never clear their busy flags, the flags are reset here. Photo cards lose
     * their loading mark so visible cards can fetch again after the next start().
     */
    public void stop() {
        active = false;
        generation++;
        reading = false;
        sending = false;
        uploading = false;
        // Removes the poll, the pending search debounce, the delayed drain refresh and any queued
        // bitmap deliveries.
        handler.removeCallbacksAndMessages(null);
        for (NativeApi.Call call : calls) call.cancel();
        calls.clear();
        readCall = null;
        if (decoder != null) decoder.shutdownNow();
        for (PhotoCard photo : photos) photo.loading = false;
        updateButtons();
    }

    /**
     * Refreshes and reports presence, then reschedules itself 5 seconds later; stop() and
     * authorityChanged() remove it from the handler.
     */
    private final Runnable poll = new Runnable() {
        public void run() {
            if (!active) return;
            refresh();
            presence(false);
            handler.postDelayed(this, 5000);
        }
    };

    /**
     * Without a room id the room is loaded first, and loadRoom continues with a full message load;
     * afterwards each refresh is an incremental message load.
     */
    public void refresh() {
        if (!active || reading || blocked) return;
        if (roomId.isEmpty()) {
            loadRoom();
            return;
        }
        loadMessages(false, false);
    }

    /**
     * On success the room is validated by acceptRoom and a reset load follows; on failure the
     * error is shown without being forwarded as a write failure.
     */
    private void loadRoom() {
        reading = true;
        int version = generation;
        readCall = api.get(PREFIX + "/room", callback(version, response -> {
            reading = false;
            if (!acceptRoom(response.optJSONObject("room"))) return;
            loadMessages(true, false);
        }, err -> {
            reading = false;
            showError(err, false);
        }));
        track(readCall);
    }

    /**
     * Returns false and blocks the screen when the response has no room id, or when its id differs
     * from the room already in use. Otherwise it stores the room and updates the header, the
     * typing line and the pinned block. For typing ["Анна"] the line becomes "Анна печатает…"; two
     * names are joined with ", " and get the plural verb.
     */
    private boolean acceptRoom(JSONObject value) {
        if (value == null || value.optString("id").isEmpty()) {
            showError(new NativeApi.ApiError("invalid_response", 200, 0), false);
            return false;
        }
        if (!roomId.isEmpty() && !roomId.equals(value.optString("id"))) {
            authorityChanged();
            return false;
        }
        room = value;
        roomId = value.optString("id");
        roomTitle.setText(value.optString("building", "Чат вашего дома"));
        roomDetail.setText("Участников: " + value.optInt("members") +
                " · ваше имя: " + value.optString("displayName", "Житель"));
        JSONArray typists = value.optJSONArray("typing");
        List<String> names = new ArrayList<>();
        if (typists != null) {
            for (int index = 0; index < typists.length(); index += 1) {
                names.add(typists.optString(index));
            }
        }
        // An empty typing array clears the line; the typing view keeps a fixed minimum height, so
        // the layout below it does not jump.
        typing.setText(names.isEmpty() ? "" :
                TextUtils.join(", ", names) +
                        (names.size() == 1 ? " печатает…" : " печатают…"));
        renderPinned(value.optJSONObject("pinned"));
        updateButtons();
        return true;
    }

    /**
     * Builds one of three requests. before=true asks for the page below oldest() with the current
     * query. A non-reset load with a known revision asks only for changes, for example
     * "&after=57". Any other load asks for a full page filtered by the query. The older button
     * stays disabled while the read is in flight.
     */
    private void loadMessages(boolean reset, boolean before) {
        if (!active || reading || blocked || roomId.isEmpty()) return;
        reading = true;
        older.setEnabled(false);
        int version = generation;
        String path = PREFIX + "/messages?roomId=" + q(roomId);
        if (before) path += "&before=" + oldest() + "&q=" + q(query);
        else if (!reset && revision >= 0) path += "&after=" + revision;
        else path += "&q=" + q(query);
        readCall = api.get(path, callback(version, response -> {
            reading = false;
            older.setEnabled(true);
            if (!acceptRoom(response.optJSONObject("room"))) return;
            hideError();
            boolean changed = merge(response.optJSONArray("messages"), reset);
            // Paging older messages does not move the incremental cursor, and a response without a
            // revision keeps the previous one.
            if (!before) revision = response.optLong("revision", revision);
            // On an incremental read hasMore refers to newer changes, so only reset and older-page
            // reads update hasOlder.
            if (reset || before) hasOlder = response.optBoolean("hasMore");
            older.setVisibility(hasOlder && !messages.isEmpty() ? VISIBLE : GONE);
            loaded = true;
            // A reset always re-renders, even when the map is now empty, so the empty-state
            // placeholder replaces the old list.
            if (changed || reset) renderMessages(before, reset);
            // If more changes remain after an incremental read, another refresh runs after 100 ms
            // instead of waiting up to 5 seconds for the poll.
            if (!reset && !before && response.optBoolean("hasMore")) {
                handler.postDelayed(this::refresh, 100);
            }
            // While a search is active the list is filtered, so no read position is reported.
            if (query.isEmpty()) presence(false);
        }, err -> {
            reading = false;
            older.setEnabled(true);
            showError(err, false);
        }));
        track(readCall);
    }

    private void loadOlder() {
        if (active && hasOlder && !reading && !messages.isEmpty()) {
            loadMessages(false, true);
        }
    }

    /**
     * Smallest seq in the map, or Long.MAX_VALUE when the map is empty or no message has a seq;
     * loadOlder only calls this with a non-empty map.
     */
    private long oldest() {
        long value = Long.MAX_VALUE;
        for (JSONObject message : messages.values()) {
            value = Math.min(value, message.optLong("seq", Long.MAX_VALUE));
        }
        return value;
    }

    /**
     * Largest seq in the map, or 0 when it is empty; presence() reports it as the read position.
     */
    private long latest() {
        long value = 0;
        for (JSONObject message : messages.values()) {
            value = Math.max(value, message.optLong("seq"));
        }
        return value;
    }

    /**
     * With replace set, the map is cleared first and the result is always true. Entries without an
     * id are skipped. A message from another room blocks the screen and returns false, so nothing
     * is rendered. During a search, deleted or non-matching messages are removed instead of
     * stored. For example, the query "Ёлка" folds to "елка" and matches the text "Новая елка во
     * дворе".
     */
    private boolean merge(JSONArray source, boolean replace) {
        boolean changed = replace;
        if (replace) messages.clear();
        if (source == null) return changed;
        for (int index = 0; index < source.length(); index += 1) {
            JSONObject message = source.optJSONObject(index);
            if (message == null || message.optString("id").isEmpty()) continue;
            String id = message.optString("id");
            if (!roomId.equals(message.optString("roomId"))) {
                authorityChanged();
                return false;
            }
            // A message counts as changed only when its serialized JSON differs from the stored
            // copy, so an identical poll result causes no re-render.
            String signature = message.toString();
            JSONObject previous = messages.get(id);
            if (!query.isEmpty() && (message.optBoolean("deleted") ||
                    !fold(message.optString("text")).contains(fold(query)))) {
                if (messages.remove(id) != null) changed = true;
                continue;
            }
            if (previous == null || !previous.toString().equals(signature)) {
                messages.put(id, message);
                changed = true;
            }
        }
        return changed;
    }

    /**
     * Rebuilds the list from scratch. The scroll offset, content height and bottom state are
     * captured before clearing, and the scroll position is restored after layout. When older
     * messages are prepended, growth keeps the same message in view: scrollY 300 with height
     * growing from 2000 to 2600 scrolls to 900.
     */
    private void renderMessages(boolean older, boolean reset) {
        int previousY = messageScroll.getScrollY();
        int previousHeight = list.getHeight();
        boolean atBottom = nearBottom();
        list.removeAllViews();
        photos.clear();
        List<JSONObject> items = new ArrayList<>(messages.values());
        // The list is ordered by seq; a message without a seq sorts as 0 and lands at the top.
        items.sort(Comparator.comparingLong(item -> item.optLong("seq")));
        if (items.isEmpty()) {
            // The empty state is chosen by whether a search is active, so a search with no results
            // reads differently from an empty room.
            showEmpty(query.isEmpty() ? "Пока тихо" : "Ничего не найдено",
                    query.isEmpty() ? "Первое сообщение может быть вашим." :
                            "Попробуйте другое слово или фразу.");
        }
        // A divider is inserted whenever the formatted day changes between consecutive messages;
        // timestamps that fail to parse all share one fallback label.
        String day = "";
        for (JSONObject item : items) {
            String nextDay = day(item.optString("createdAt"));
            if (!nextDay.equals(day)) {
                TextView divider = NativeUi.text(host, nextDay, 12, 650, NativeUi.MUTED);
                divider.setGravity(Gravity.CENTER);
                divider.setPadding(0, NativeUi.dp(host, 14), 0, NativeUi.dp(host, 15));
                list.addView(divider);
                day = nextDay;
            }
            list.addView(messageCard(item));
        }
        // Posting waits for the new children to be laid out, so list height and scroll position
        // are measured after the rebuild.
        messageScroll.post(() -> {
            if (!active) return;
            if (older) {
                messageScroll.scrollTo(0, previousY + Math.max(0, list.getHeight() -
                        previousHeight));
            } else if (reset || atBottom) {
                messageScroll.fullScroll(ScrollView.FOCUS_DOWN);
            } else {
                messageScroll.scrollTo(0, previousY);
            }
            for (PhotoCard photo : new ArrayList<>(photos)) photo.loadIfVisible();
            presence(false);
        });
    }

    /**
     * Own messages get a lilac card indented from the left, and other messages get the author line
     * and an indent from the right. For admins, a fixed label in the accent colour replaces the
     * author's name. Deleted messages drop the quote, photo, reactions and reaction button and
     * show a placeholder text. Their menu button stays only when canRestore is set.
     */
    private View messageCard(JSONObject message) {
        boolean own = message.optBoolean("own");
        boolean deleted = message.optBoolean("deleted");
        MaterialCardView card = NativeUi.card(host, own ? NativeUi.LILAC : NativeUi.SURFACE);
        card.setRadius(NativeUi.dp(host, 20));
        LinearLayout.LayoutParams outer =
                new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                        LayoutParams.WRAP_CONTENT);
        outer.bottomMargin = NativeUi.dp(host, 10);
        if (own) outer.leftMargin = NativeUi.dp(host, 24);
        else outer.rightMargin = NativeUi.dp(host, 24);
        card.setLayoutParams(outer);
        LinearLayout body = NativeUi.column(host);
        body.setPadding(NativeUi.dp(host, 14), NativeUi.dp(host, 14),
                NativeUi.dp(host, 14), NativeUi.dp(host, 14));
        card.addView(body);
        if (!own) {
            body.addView(NativeUi.text(host, message.optBoolean("admin") ? "Администрация" :
                    message.optString("authorName", "Житель"), 13, 750,
                    message.optBoolean("admin") ? NativeUi.ACCENT : NativeUi.INK));
            NativeUi.space(body, 8);
        }
        JSONObject replyTo = message.optJSONObject("reply");
        if (replyTo != null && !deleted) {
            TextView quote = NativeUi.text(host, replyTo.optString("authorName") + "\n" +
                    replyTo.optString("text"), 13, 500, NativeUi.MUTED);
            quote.setMaxLines(3);
            quote.setPadding(NativeUi.dp(host, 11), NativeUi.dp(host, 9),
                    NativeUi.dp(host, 11), NativeUi.dp(host, 9));
            quote.setBackground(NativeUi.background(own ? NativeUi.BORDER :
                    NativeUi.PAPER, 11, host));
            body.addView(quote);
            NativeUi.space(body, 9);
        }
        JSONObject attached = message.optJSONObject("attachment");
        if (attached != null && !deleted) {
            PhotoCard photo = new PhotoCard(attached);
            photos.add(photo);
            body.addView(photo);
            NativeUi.space(body, 8);
        }
        String text = deleted ? "Сообщение удалено" : message.optString("text");
        if (!text.isEmpty()) {
            TextView content = NativeUi.text(host, text, 16, 500,
                    deleted ? NativeUi.MUTED : NativeUi.INK);
            // Only live text is selectable, so the deleted-message placeholder cannot be copied.
            content.setTextIsSelectable(!deleted);
            body.addView(content);
        }
        JSONArray reactions = message.optJSONArray("reactions");
        if (!deleted && reactions != null && reactions.length() > 0) {
            HorizontalScrollView scroll = new HorizontalScrollView(host);
            scroll.setHorizontalScrollBarEnabled(false);
            LinearLayout chips = NativeUi.row(host);
            for (int index = 0; index < reactions.length(); index += 1) {
                JSONObject reaction = reactions.optJSONObject(index);
                if (reaction == null) continue;
                String emoji = reaction.optString("emoji");
                boolean mine = reaction.optBoolean("own");
                // Passing !mine makes the chip a toggle: tapping a reaction the user already has
                // removes it, and any other chip adds one.
                MaterialButton chip = NativeUi.button(host,
                        emoji + " " + reaction.optInt("count"), false,
                        () -> reaction(message, emoji, !mine));
                chip.setMinHeight(NativeUi.dp(host, 44));
                chip.setMinimumHeight(NativeUi.dp(host, 44));
                chip.setTextSize(13);
                chip.setBackgroundTintList(android.content.res.ColorStateList.valueOf(
                        mine ? NativeUi.LILAC : NativeUi.SURFACE));
                chip.setContentDescription(emoji + ", реакций: " + reaction.optInt("count") +
                        (mine ? ", ваша реакция, нажмите чтобы убрать" :
                                ", нажмите чтобы добавить"));
                LinearLayout.LayoutParams chipParams =
                        new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                                NativeUi.dp(host, 44));
                chipParams.rightMargin = NativeUi.dp(host, 5);
                chips.addView(chip, chipParams);
            }
            scroll.addView(chips);
            NativeUi.space(body, 8);
            body.addView(scroll);
        }
        LinearLayout meta = NativeUi.row(host);
        meta.addView(NativeUi.text(host, time(message.optString("createdAt")), 12, 500,
                NativeUi.MUTED), new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        if (!deleted) {
            meta.addView(smallButton("☺", "Добавить реакцию", () -> chooseReaction(message)),
                    new LinearLayout.LayoutParams(NativeUi.dp(host, 44),
                            NativeUi.dp(host, 44)));
        }
        if (!deleted || message.optBoolean("canRestore")) {
            meta.addView(smallButton("⋯", "Действия с сообщением", () -> messageMenu(message)),
                    new LinearLayout.LayoutParams(NativeUi.dp(host, 44),
                            NativeUi.dp(host, 44)));
        }
        body.addView(meta);
        // Long press opens the same action menu as the ⋯ button.
        card.setOnLongClickListener(view -> {
            messageMenu(message);
            return true;
        });
        return card;
    }

    /**
     * The view tag holds the serialized pinned message, so polls that return the same pin skip the
     * rebuild. A null pin maps to "" and hides the block; the tag starts null, so the first call
     * always applies.
     */
    private void renderPinned(JSONObject value) {
        String signature = value == null ? "" : value.toString();
        if (signature.equals(pinned.getTag())) return;
        pinned.setTag(signature);
        pinned.removeAllViews();
        pinned.setVisibility(value == null ? GONE : VISIBLE);
        if (value == null) return;
        MaterialCardView card = NativeUi.card(host, NativeUi.WARM);
        LinearLayout body = NativeUi.inside(card);
        body.addView(NativeUi.text(host, "Закреплено", 13, 750, NativeUi.INK));
        NativeUi.space(body, 6);
        TextView text = NativeUi.text(host, value.optString("text").isEmpty() ?
                "Фотография" : value.optString("text"), 14, 500, NativeUi.INK);
        text.setMaxLines(4);
        body.addView(text);
        // The card text is cut to 4 lines, so tapping opens a dialog with the full text.
        card.setOnClickListener(view -> new MaterialAlertDialogBuilder(host)
                .setTitle("Закреплённое сообщение")
                .setMessage(text.getText())
                .setPositiveButton("Понятно", null)
                .show());
        pinned.addView(card);
        NativeUi.space(pinned, 10);
    }

    /**
     * Needs a room, no request in flight and either trimmed text or an attachment. replyId and
     * attachmentId are null when unused. The fingerprint is taken before clientId is added, so
     * identical content always yields the same fingerprint.
     */
    private void sendMessage() {
        if (!active || sending || uploading || blocked || roomId.isEmpty()) return;
        String text = draft.getText() == null ? "" : draft.getText().toString().trim();
        if (text.isEmpty() && attachment == null) return;
        JSONObject body = NativeModels.json("roomId", roomId, "text", text,
                "replyId", reply == null ? null : reply.optString("id"),
                "attachmentId", attachment == null ? null : attachment.optString("id"));
        // Повторная отправка того же содержимого идёт с тем же clientId.
        String fingerprint = body.toString();
        if (!fingerprint.equals(pendingFingerprint)) {
            pendingFingerprint = fingerprint;
            pendingClientId = UUID.randomUUID().toString();
        }
        // Putting a string under a non-null key is not expected to fail, so a JSONException is
        // treated as impossible.
        try { body.put("clientId", pendingClientId); }
        catch (JSONException e) { throw new AssertionError(e); }
        sending = true;
        updateButtons();
        int version = generation;
        // On success the draft, reply, attachment and clientId are cleared, the returned message
        // is merged at once, and the list is scrolled to the bottom. A refresh then fetches
        // anything else that changed.
        NativeApi.Call call = api.post(PREFIX + "/messages", body, callback(version, response -> {
            sending = false;
            pendingFingerprint = "";
            pendingClientId = "";
            draft.setText("");
            reply = null;
            attachment = null;
            updateContext();
            updateButtons();
            hideError();
            mergeOne(response.optJSONObject("message"));
            messageScroll.post(() -> messageScroll.fullScroll(ScrollView.FOCUS_DOWN));
            refresh();
        }, err -> {
            sending = false;
            updateButtons();
            showError(err, true);
        }));
        track(call);
    }

    /**
     * The room at the time of picking is captured, and the result is dropped if the room changed,
     * the screen is blocked or the view is detached. If the screen was stopped meanwhile, the uri
     * is kept for start() to upload.
     */
    private void pickPhoto() {
        if (!active || blocked || uploading || sending || roomId.isEmpty()) return;
        String expectedRoom = roomId;
        picker.pick(new String[]{"image/jpeg", "image/png", "image/webp"}, uri -> {
            if (uri == null || blocked || !isAttachedToWindow() ||
                    !expectedRoom.equals(roomId)) return;
            if (!active) {
                pendingPhoto = uri;
                return;
            }
            uploadPhoto(uri);
        });
    }

    /**
     * The resolver's MIME type is checked against the same three types, so a null or different
     * type is refused with a message before anything is sent.
     */
    private void uploadPhoto(Uri uri) {
        if (!active || blocked || roomId.isEmpty() || uploading || sending) return;
        int version = generation;
        String expectedRoom = roomId;
        String type = host.getContentResolver().getType(uri);
        if (!Arrays.asList("image/jpeg", "image/png", "image/webp").contains(type)) {
            host.showMessage("Выберите JPEG, PNG или WebP до 3 МБ.");
            return;
        }
        uploading = true;
        updateContext();
        updateButtons();
        try {
            // The limit is 3 * 1024 * 1024 = 3,145,728 bytes, matching the 3 MB stated in the
            // attach button description.
            NativeApi.Call call = api.uploadRaw(PREFIX + "/attachments?roomId=" + q(expectedRoom) +
                    "&name=" + q(fileName(uri)), uri, type, 3 * 1024 * 1024,
                    callback(version, response -> {
                        uploading = false;
                        attachment = response.optJSONObject("attachment");
                        updateContext();
                        updateButtons();
                        hideError();
                    }, err -> {
                        uploading = false;
                        updateContext();
                        updateButtons();
                        showError(err, true);
                    }));
            track(call);
        } catch (IllegalArgumentException invalidFile) {
            uploading = false;
            updateContext();
            updateButtons();
            host.showMessage("Фотографию не удалось прочитать. Выберите её заново.");
        }
    }

    /**
     * Returns the provider's display name cut to 120 characters; a 150-character name keeps its
     * first 120. A missing, empty or unreadable name falls back to "photo.jpg".
     */
    private String fileName(Uri uri) {
        try (Cursor cursor = host.getContentResolver().query(uri,
                new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                String value = cursor.getString(0);
                if (value != null && !value.isEmpty()) {
                    return value.substring(0, Math.min(120, value.length()));
                }
            }
        } catch (Exception ignored) {
            // Имя недоступно — используем имя по умолчанию.
        }
        return "photo.jpg";
    }

    /**
     * The reply bar shows the author and up to 120 characters of the quoted text, or a photo label
     * when the text is empty. The photo bar is visible while uploading or once an attachment is
     * set.
     */
    private void updateContext() {
        contextBar.setVisibility(reply == null ? GONE : VISIBLE);
        if (reply != null) {
            contextLabel.setText("Ответ: " + reply.optString("authorName") + "\n" +
                    preview(reply));
        }
        photoBar.setVisibility(uploading || attachment != null ? VISIBLE : GONE);
        photoLabel.setText(uploading ? "Загружаем фотографию…" :
                attachment == null ? "" : "Фото: " +
                        attachment.optString("name", "прикреплено"));
    }

    /**
     * Send requires an active, unblocked room, no request in flight, and either non-blank draft
     * text or an attachment. Attach requires the same except content.
     */
    private void updateButtons() {
        boolean can = active && !blocked && !roomId.isEmpty();
        // The draft watcher is registered before these buttons are created, so they may still be
        // null if it fires during construction.
        if (send != null) {
            send.setEnabled(can && !sending && !uploading && ((draft.getText() != null &&
                    !draft.getText().toString().trim().isEmpty()) || attachment != null));
            send.setText(sending ? "Отправляем…" : "Отправить  →");
        }
        if (attach != null) {
            attach.setEnabled(can && !sending && !uploading);
            attach.setText(uploading ? "Загрузка…" : "Фото  +");
        }
        // The draft stays editable while uploading or stopped; it is locked only while sending or
        // once blocked.
        draft.setEnabled(!blocked && !sending);
    }

    /**
     * Builds parallel label and action lists, and the dialog's item index selects the action. A
     * live message offers reply and reaction, then edit and delete for own messages or report for
     * others. A deleted message offers only restore when canRestore is set. With no options, no
     * dialog is shown.
     */
    private void messageMenu(JSONObject message) {
        if (!active || blocked) return;
        List<String> labels = new ArrayList<>();
        List<Runnable> actions = new ArrayList<>();
        if (!message.optBoolean("deleted")) {
            labels.add("Ответить");
            actions.add(() -> {
                reply = message;
                updateContext();
                draft.requestFocus();
            });
            labels.add("Добавить реакцию");
            actions.add(() -> chooseReaction(message));
            if (message.optBoolean("own")) {
                labels.add("Изменить");
                actions.add(() -> editMessage(message));
                labels.add("Удалить");
                actions.add(() -> new MaterialAlertDialogBuilder(host)
                        .setTitle("Удалить сообщение?")
                        .setMessage("Текст исчезнет из переписки. Своё сообщение можно " +
                                "восстановить, если оно не скрыто администрацией.")
                        .setNegativeButton("Отмена", null)
                        .setPositiveButton("Удалить", (dialog, which) -> mutate(message,
                                "DELETE", "", NativeModels.json("version",
                                        message.optInt("version"))))
                        .show());
            } else {
                labels.add("Пожаловаться");
                actions.add(() -> report(message));
            }
        } else if (message.optBoolean("canRestore")) {
            labels.add("Восстановить");
            actions.add(() -> mutate(message, "POST", "/restore",
                    NativeModels.json("version", message.optInt("version"))));
        }
        if (labels.isEmpty()) return;
        new MaterialAlertDialogBuilder(host)
                .setTitle(message.optBoolean("own") ? "Ваше сообщение" :
                        message.optString("authorName", "Сообщение"))
                .setItems(labels.toArray(new String[0]),
                        (dialog, which) -> actions.get(which).run())
                .show();
    }

    /**
     * Reacting with an emoji the user already has on this message sends active=false, which
     * removes it. For example, choosing the first emoji while own is set on that reaction turns it
     * off.
     */
    private void chooseReaction(JSONObject message) {
        if (!active || blocked || message.optBoolean("deleted")) return;
        new MaterialAlertDialogBuilder(host)
                .setTitle("Ваша реакция")
                .setItems(EMOJIS, (dialog, which) -> {
                    JSONArray reactions = message.optJSONArray("reactions");
                    boolean own = false;
                    if (reactions != null) for (int index = 0; index < reactions.length();
                                               index += 1) {
                        JSONObject reaction = reactions.optJSONObject(index);
                        if (reaction != null && EMOJIS[which].equals(
                                reaction.optString("emoji")) && reaction.optBoolean("own")) {
                            own = true;
                        }
                    }
                    reaction(message, EMOJIS[which], !own);
                })
                .show();
    }

    /**
     * The active parameter shadows the field of the same name; here it says whether the reaction
     * should be on after the request.
     */
    private void reaction(JSONObject message, String emoji, boolean active) {
        mutate(message, "POST", "/reaction", NativeModels.json(
                "emoji", emoji, "active", active));
    }

    /**
     * The save button sits inside the form rather than being a dialog button, so failed validation
     * leaves the dialog open. Empty text is accepted only when the message has a photo. The
     * request is skipped if the screen is stopped, blocked or now in another room.
     */
    private void editMessage(JSONObject message) {
        LinearLayout form = NativeUi.column(host);
        form.setPadding(NativeUi.dp(host, 20), NativeUi.dp(host, 12),
                NativeUi.dp(host, 20), NativeUi.dp(host, 16));
        TextInputEditText input = NativeUi.field(host, form, "Текст сообщения",
                message.optString("text"), InputType.TYPE_CLASS_TEXT |
                        InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        input.setMinLines(3);
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(2000)});
        Dialog dialog = new MaterialAlertDialogBuilder(host)
                .setTitle("Изменить сообщение")
                .setView(form)
                .setNegativeButton("Отмена", null)
                .create();
        // The no-op action is replaced by the click listener set on the next line.
        MaterialButton save = NativeUi.button(host, "Сохранить", true, () -> {});
        save.setOnClickListener(view -> {
            String value = input.getText() == null ? "" : input.getText().toString().trim();
            if (value.isEmpty() && message.optJSONObject("attachment") == null) {
                input.setError("Напишите текст сообщения");
                return;
            }
            if (!active || blocked || !roomId.equals(message.optString("roomId"))) return;
            save.setEnabled(false);
            track(api.patch(PREFIX + "/messages/" + q(message.optString("id")),
                    NativeModels.json("roomId", roomId, "text", value, "version",
                            message.optInt("version")), callback(generation, response -> {
                mergeOne(response.optJSONObject("message"));
                hideError();
                dialog.dismiss();
                refresh();
            }, err -> {
                save.setEnabled(true);
                input.setError(err.message);
                showError(err, true);
                refresh();
            })));
        });
        form.addView(save);
        dialog.show();
    }

    /**
     * A report needs at least 3 characters after trimming and allows at most 500. The dialog stays
     * open on failure so the reason can be resent.
     */
    private void report(JSONObject message) {
        LinearLayout form = NativeUi.column(host);
        form.setPadding(NativeUi.dp(host, 20), NativeUi.dp(host, 12),
                NativeUi.dp(host, 20), NativeUi.dp(host, 16));
        TextInputEditText input = NativeUi.field(host, form,
                "Что не так с сообщением?", "", InputType.TYPE_CLASS_TEXT |
                        InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        input.setMinLines(2);
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(500)});
        Dialog dialog = new MaterialAlertDialogBuilder(host)
                .setTitle("Сообщить администрации")
                .setView(form)
                .setNegativeButton("Отмена", null)
                .create();
        MaterialButton submit = NativeUi.button(host, "Отправить жалобу", true, () -> {});
        submit.setOnClickListener(view -> {
            String reason = input.getText() == null ? "" : input.getText().toString().trim();
            if (reason.length() < 3) {
                input.setError("Опишите причину хотя бы в трёх символах");
                return;
            }
            if (!active || blocked || !roomId.equals(message.optString("roomId"))) return;
            submit.setEnabled(false);
            track(api.post(PREFIX + "/messages/" + q(message.optString("id")) + "/report",
                    NativeModels.json("roomId", roomId, "reason", reason),
                    callback(generation, response -> {
                        dialog.dismiss();
                        hideError();
                        host.showMessage("Жалоба передана администрации");
                    }, err -> {
                        submit.setEnabled(true);
                        input.setError(err.message);
                        showError(err, true);
                    })));
        });
        form.addView(submit);
        dialog.show();
    }

    /**
     * Adds roomId to the body and sends method to messages/{id}{suffix}, but only while the target
     * still belongs to the current room. Both success and failure refresh, so the list catches up
     * with the server either way.
     */
    private void mutate(JSONObject target, String method, String suffix, JSONObject body) {
        if (!active || blocked || !roomId.equals(target.optString("roomId"))) return;
        try { body.put("roomId", roomId); }
        catch (JSONException e) { throw new AssertionError(e); }
        int version = generation;
        track(api.request(method, PREFIX + "/messages/" +
                q(target.optString("id")) + suffix, body,
                callback(version, response -> {
                    mergeOne(response.optJSONObject("message"));
                    hideError();
                    if (suffix.equals("/report")) {
                        host.showMessage("Жалоба передана администрации");
                    }
                    refresh();
                }, err -> {
                    showError(err, true);
                    refresh();
                })));
    }

    /**
     * Wraps one server message in an array so it goes through the same room check and search
     * filter as a poll. The list re-renders only if the map changed.
     */
    private void mergeOne(JSONObject message) {
        if (message == null) return;
        JSONArray one = new JSONArray();
        one.put(message);
        if (merge(one, false)) renderMessages(false, false);
    }

    /**
     * Needs a loaded room. The name is trimmed, required and at most 40 characters. The response
     * room goes through acceptRoom, which updates the header.
     */
    private void editIdentity() {
        if (!active || room == null || blocked) return;
        LinearLayout form = NativeUi.column(host);
        form.setPadding(NativeUi.dp(host, 20), NativeUi.dp(host, 12),
                NativeUi.dp(host, 20), NativeUi.dp(host, 16));
        TextInputEditText input = NativeUi.field(host, form, "Имя в чате",
                room.optString("displayName"), InputType.TYPE_CLASS_TEXT |
                        InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(40)});
        Dialog dialog = new MaterialAlertDialogBuilder(host)
                .setTitle("Как вас видят соседи")
                .setView(form)
                .setNegativeButton("Отмена", null)
                .create();
        form.addView(NativeUi.button(host, "Сохранить имя", true, () -> {
            String name = input.getText() == null ? "" : input.getText().toString().trim();
            if (name.isEmpty()) {
                input.setError("Укажите имя");
                return;
            }
            track(api.patch(PREFIX + "/identity", NativeModels.json(
                    "roomId", roomId, "displayName", name),
                    callback(generation, response -> {
                        acceptRoom(response.optJSONObject("room"));
                        dialog.dismiss();
                    }, err -> showError(err, true))));
        }));
        dialog.show();
    }

    /**
     * Hiding search clears the field and applies an empty query. The text watcher's debounce then
     * finds the query unchanged and does nothing.
     */
    private void toggleSearch() {
        searching = !searching;
        searchArea.setVisibility(searching ? VISIBLE : GONE);
        if (searching) search.requestFocus();
        else {
            search.setText("");
            changeSearch("");
        }
    }

    /**
     * Ignored when the query is unchanged. While a send or upload is in flight, the change is
     * retried after 450 ms, because bumping generation now would discard their callbacks and leave
     * the busy flags set. Otherwise generation is bumped, the current read is cancelled, and
     * revision is reset, so the next load is a full page filtered by the new query.
     */
    private void changeSearch(String value) {
        if (query.equals(value) || !active || blocked) return;
        if (sending || uploading) {
            handler.removeCallbacks(searchChanged);
            handler.postDelayed(searchChanged, 450);
            return;
        }
        query = value;
        generation += 1;
        if (readCall != null) readCall.cancel();
        reading = false;
        revision = -1;
        if (!roomId.isEmpty()) loadMessages(true, false);
    }

    /**
     * Throttled to one post per 3.5 s while typing and 5 s otherwise. With the last post at 10,000
     * ms, a typing post at 13,000 is skipped and one at 13,600 goes out. readSeq is latest() only
     * when not searching and near the bottom, else 0. Only 401 and room-change failures are
     * surfaced.
     */
    private void presence(boolean typingNow) {
        long now = SystemClock.elapsedRealtime();
        // Nothing is posted while the activity window lacks focus.
        if (!active || blocked || roomId.isEmpty() || !host.hasWindowFocus()) return;
        if (now - presenceAt < (typingNow ? 3500 : 5000)) return;
        presenceAt = now;
        JSONObject body = NativeModels.json("roomId", roomId,
                "typing", typingAt > 0 && now - typingAt < 4000,
                "readSeq", query.isEmpty() && nearBottom() ? latest() : 0);
        track(api.post(PREFIX + "/presence", body, callback(generation, response -> {},
                err -> {
                    if (err.status == 401 || err.code.equals("chat_room_changed")) {
                        showError(err, false);
                    }
                })));
    }

    /**
     * True when the unseen content below the viewport is at most 80 dp. For example, list height
     * 3000, scrollY 2400 and viewport 560 leave 40 px below.
     */
    private boolean nearBottom() {
        return list.getHeight() - messageScroll.getScrollY() -
                messageScroll.getHeight() <= NativeUi.dp(host, 80);
    }

    /**
     * Blocks the screen for good: buttons are disabled, the poll is removed and a red notice
     * without retry is shown. The draft stays in the field but cannot be sent.
     */
    private void authorityChanged() {
        blocked = true;
        reading = false;
        updateButtons();
        connection.setText("Выбранный дом изменился. Вернитесь в раздел «Мой дом» " +
                "и откройте чат нужного адреса. Черновик не будет отправлен в другой дом.");
        connection.setTextColor(NativeUi.RED);
        connection.setVisibility(VISIBLE);
        retry.setVisibility(GONE);
        handler.removeCallbacks(poll);
    }

    /**
     * Codes that mean the room or membership changed block the screen. Other errors show the
     * message with a retry button, muted for status 0 and red otherwise. 401 errors and write
     * failures are also passed to the outer error consumer.
     */
    private void showError(NativeApi.ApiError err, boolean write) {
        if (Arrays.asList("chat_room_changed", "resident_premise_changed",
                "chat_membership_required", "resident_membership_required",
                "access_denied").contains(err.code)) {
            authorityChanged();
        } else {
            connection.setText(err.message);
            connection.setTextColor(err.status == 0 ? NativeUi.MUTED : NativeUi.RED);
            connection.setVisibility(VISIBLE);
            retry.setVisibility(VISIBLE);
        }
        if (err.status == 401 || write) error.accept(err);
    }

    /**
     * Skipped while blocked, so the block notice cannot be hidden by a later success.
     */
    private void hideError() {
        if (!blocked) {
            connection.setVisibility(GONE);
            retry.setVisibility(GONE);
        }
    }

    /**
     * Appends a centred placeholder to the list; renderMessages clears the list before calling it.
     */
    private void showEmpty(String title, String description) {
        LinearLayout empty = NativeUi.column(host);
        empty.setGravity(Gravity.CENTER);
        empty.setPadding(NativeUi.dp(host, 16), NativeUi.dp(host, 24),
                NativeUi.dp(host, 16), NativeUi.dp(host, 24));
        TextView heading = NativeUi.text(host, title, 18, 750, NativeUi.INK);
        heading.setGravity(Gravity.CENTER);
        empty.addView(heading);
        NativeUi.space(empty, 10);
        TextView details = NativeUi.text(host, description, 14, 500, NativeUi.MUTED);
        details.setGravity(Gravity.CENTER);
        empty.addView(details);
        list.addView(empty, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT));
    }

    /**
     * Transparent, borderless icon button with a 44 dp minimum height and no minimum width or
     * padding; the content description is its accessible label.
     */
    private MaterialButton smallButton(String label, String description, Runnable action) {
        MaterialButton button = NativeUi.button(host, label, false, action);
        button.setContentDescription(description);
        button.setTextSize(20);
        button.setMinHeight(NativeUi.dp(host, 44));
        button.setMinimumHeight(NativeUi.dp(host, 44));
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setPadding(0, 0, 0, 0);
        button.setStrokeWidth(0);
        button.setBackgroundTintList(android.content.res.ColorStateList.valueOf(Color.TRANSPARENT));
        return button;
    }

    /**
     * Wraps success and failure so they run only if the screen is still active and the generation
     * matches the one captured when the request started.
     */
    private NativeApi.Callback callback(int version, Success success,
                                        Consumer<NativeApi.ApiError> failure) {
        return new NativeApi.Callback() {
            public void success(JSONObject response) {
                if (active && version == generation) success.run(response);
            }

            public void failure(NativeApi.ApiError value) {
                if (active && version == generation) failure.accept(value);
            }
        };
    }

    /**
     * Drops cancelled and finished calls before adding the new one, so the list holds only calls
     * that stop() may still need to cancel.
     */
    private void track(NativeApi.Call call) {
        calls.removeIf(NativeApi.Call::isCancelled);
        calls.removeIf(NativeApi.Call::isDone);
        calls.add(call);
    }

    /**
     * Every id, room and query value placed in a path or query string goes through
     * NativeApi.query.
     */
    private static String q(String value) {
        return NativeApi.query(value);
    }

    /**
     * Lowercases with the root locale and maps ё to е, so "Ёж" and "еж" compare equal.
     */
    private static String fold(String value) {
        return value.toLowerCase(Locale.ROOT).replace('ё', 'е');
    }

    /**
     * Up to 120 characters of the text, or the photo label when the text is empty.
     */
    private static String preview(JSONObject message) {
        String text = message.optString("text");
        return text.isEmpty() ? "Фотография" : text.substring(0, Math.min(120, text.length()));
    }

    /**
     * Formats an ISO instant as the day number and Russian month name in the device time zone; any
     * parse failure yields the fallback label.
     */
    private static String day(String value) {
        try {
            return DateTimeFormatter.ofPattern("d MMMM", new Locale("ru"))
                    .withZone(ZoneId.systemDefault()).format(Instant.parse(value));
        } catch (Exception ignored) { return "Сообщения"; }
    }

    /**
     * Hours and minutes in the device time zone, or an empty string when the timestamp cannot be
     * parsed.
     */
    private static String time(String value) {
        try {
            return DateTimeFormatter.ofPattern("HH:mm", new Locale("ru"))
                    .withZone(ZoneId.systemDefault()).format(Instant.parse(value));
        } catch (Exception ignored) { return ""; }
    }

    /**
     * A bounds-only pass rejects missing sizes and images over 40 million pixels. Then
     * inSampleSize doubles until both sides are at most 1024: for 4000x3000, sample 2 gives
     * 2000x1500 and sample 4 gives 1000x750, so 4 is used. RGB_565 uses 2 bytes per pixel, and any
     * runtime failure returns null.
     */
    private static Bitmap decodePhoto(byte[] data) {
        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0 ||
                    (long) bounds.outWidth * bounds.outHeight > 40_000_000L) {
                return null;
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 1;
            while (bounds.outWidth / options.inSampleSize > 1024 ||
                    bounds.outHeight / options.inSampleSize > 1024) {
                options.inSampleSize *= 2;
            }
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            return BitmapFactory.decodeByteArray(data, 0, data.length, options);
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Full-size viewer whose height is capped at 65% of the screen height.
     */
    private void showPhoto(Bitmap bitmap) {
        ImageView image = new ImageView(host);
        image.setImageBitmap(bitmap);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        image.setAdjustViewBounds(true);
        image.setMaxHeight((int) (host.getResources().getDisplayMetrics().heightPixels * 0.65f));
        image.setContentDescription("Фотография из чата дома");
        image.setPadding(NativeUi.dp(host, 8), NativeUi.dp(host, 8),
                NativeUi.dp(host, 8), NativeUi.dp(host, 8));
        new MaterialAlertDialogBuilder(host)
                .setTitle("Фото из чата")
                .setView(image)
                .setPositiveButton("Закрыть", null)
                .show();
    }

    /**
     * One photo in a message card. It remembers the room it was created for and ignores loads once
     * the room changes. The loading flag keeps a card from starting a second fetch while one is in
     * flight.
     */
    private final class PhotoCard extends LinearLayout {
        private final String id;
        private final String photoRoom;
        private final ImageView image;
        private final TextView state;
        private boolean loading;

        PhotoCard(JSONObject value) {
            super(NativeChatScreen.this.host);
            setOrientation(VERTICAL);
            id = value.optString("id");
            photoRoom = roomId;
            image = new ImageView(host);
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            image.setAdjustViewBounds(true);
            image.setContentDescription("Фотография в чате дома");
            image.setBackground(NativeUi.background(NativeUi.PAPER, 13, host));
            addView(image, new LinearLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, NativeUi.dp(host, 170)));
            state = NativeUi.text(host, "Фотография", 12, 500, NativeUi.MUTED);
            state.setPadding(0, NativeUi.dp(host, 7), 0, 0);
            addView(state);
            // A tap opens the cached bitmap if there is one; otherwise it retries loading, which
            // also serves as retry after a failure.
            image.setOnClickListener(view -> {
                Bitmap loaded = imageCache.get(id);
                if (loaded != null) showPhoto(loaded);
                else loadIfVisible();
            });
            image.setFocusable(true);
        }

        /**
         * Off-screen cards drop their drawable while the bitmap stays in the cache. Visible cards
         * use the cache, or else fetch the bytes, decode them on the decoder thread and post the
         * bitmap back to the main thread. The bitmap is applied only if the generation and room
         * still match.
         */
        void loadIfVisible() {
            if (!active || !isAttachedToWindow() || !photoRoom.equals(roomId)) return;
            Rect visible = new Rect();
            if (!getGlobalVisibleRect(visible)) {
                image.setImageDrawable(null);
                return;
            }
            if (loading) return;
            Bitmap loaded = imageCache.get(id);
            if (loaded != null) {
                image.setImageBitmap(loaded);
                state.setVisibility(GONE);
                return;
            }
            loading = true;
            state.setText("Загружаем фото…");
            int version = generation;
            try {
                // The download limit is 3 * 1024 * 1024 = 3,145,728 bytes, the same as the upload
                // limit.
                NativeApi.Call call = api.binary(PREFIX + "/attachments/" + q(id) + "?roomId=" +
                        q(photoRoom), 3 * 1024 * 1024, new NativeApi.BytesCallback() {
                    public void success(byte[] data, String type) {
                        // A stopped screen or shut-down decoder leaves nothing to decode on, so
                        // the loading mark is cleared to let a later visible pass retry.
                        if (!active || version != generation || decoder == null ||
                                decoder.isShutdown()) {
                            loading = false;
                            return;
                        }
                        decoder.submit(() -> {
                            Bitmap bitmap = decodePhoto(data);
                            handler.post(() -> {
                                loading = false;
                                if (!active || version != generation ||
                                        !photoRoom.equals(roomId)) return;
                                if (bitmap == null) {
                                    state.setText("Не удалось прочитать фотографию");
                                    return;
                                }
                                // The bitmap is cached before the visibility check, so a card that
                                // scrolled away shows it from the cache later without another
                                // download.
                                imageCache.put(id, bitmap);
                                Rect stillVisible = new Rect();
                                if (!isAttachedToWindow() ||
                                        !getGlobalVisibleRect(stillVisible)) return;
                                image.setImageBitmap(bitmap);
                                state.setVisibility(GONE);
                            });
                        });
                    }

                    // Failure clears the loading mark so a tap can retry; 401 is passed to the
                    // outer error consumer.
                    public void failure(NativeApi.ApiError err) {
                        loading = false;
                        if (!active || version != generation) return;
                        state.setText("Фото пока недоступно · нажмите для повтора");
                        if (err.status == 401) error.accept(err);
                    }
                });
                track(call);
            } catch (IllegalArgumentException invalidId) {
                loading = false;
                state.setText("Фотография недоступна");
            }
        }
    }

    /**
     * Handler for a successful JSON response; callback() runs it only for current requests.
     */
    private interface Success { void run(JSONObject response); }
    /**
     * Supplied by the host to open a picker for the given MIME types; pickPhoto treats a null uri
     * as a cancelled pick.
     */
    public interface Picker {
        void pick(String[] mimeTypes, Consumer<Uri> callback);
    }

    /**
     * No-op before and on callbacks, so the anonymous watchers only implement afterTextChanged.
     */
    private abstract static class Watcher implements TextWatcher {
        public void beforeTextChanged(CharSequence value, int start, int count, int after) {}
        public void onTextChanged(CharSequence value, int start, int before, int count) {}
    }
}
