/*
 * Builds a full-screen, scrollable incoming intercom call screen with a status line, a heading, a
 * subtitle, a media frame for the camera picture, and a row of round action buttons. state() sets
 * the texts for ringing, connecting, connected or ended, and records when a call becomes
 * connected. A main-thread handler then redraws the status line as a talk timer once a second, but
 * only while connected, attached and visible. Callers rebuild the buttons with ringing(),
 * connecting() or connected(); each call clears whatever controls and note were shown before.
 */
package org.velvebex.resident;

import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

import com.google.android.material.button.MaterialButton;

import java.util.Locale;

final class NativeIncomingCallView extends ScrollView {
    /**
     * Colours are ARGB ints with full opacity; SECONDARY also serves as the disabled button
     * background.
     */
    static final int SURFACE = 0xFF0D1422, SECONDARY = 0xFF35415B, SOFT = 0xFFB7C6DD;
    static final int ACCEPT = 0xFF16734E, REJECT = 0xFFBC3548, UNLOCK = 0xFF395BFF;

    final LinearLayout content; final TextView stage, heading, subtitle; final FrameLayout media;
    /**
     * The handler is bound to the main looper so timer ticks update the views on the UI thread.
     */
    final LinearLayout actions; private final Handler ui = new Handler(Looper.getMainLooper());

    public NativeIncomingCallView(Context context) {
        this(context, "Домофон");
    }

    NativeIncomingCallView(Context context, String defaultSubtitle) {
        // fillViewport lets the content fill the screen height, so the weighted media area can
        // expand when the content is short.
        super(context); setFillViewport(true); setClipToPadding(false); setVerticalScrollBarEnabled(false); setBackgroundColor(SURFACE);
        content = NativeUi.column(context); content.setPadding(NativeUi.dp(context, 16), NativeUi.dp(context, 14), NativeUi.dp(context, 16), NativeUi.dp(context, 16));
        stage = NativeUi.text(context, "ВХОДЯЩИЙ ВЫЗОВ", 12, 700, SOFT); stage.setLetterSpacing(.06f); stage.setGravity(Gravity.CENTER); content.addView(stage, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        NativeUi.space(content, 8); heading = NativeUi.text(context, "Вам звонят", 26, 800, NativeUi.WHITE); heading.setGravity(Gravity.CENTER); ViewCompat.setAccessibilityHeading(heading, true); heading.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE); content.addView(heading, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        // A null or empty subtitle falls back to a fixed default text.
        NativeUi.space(content, 5); subtitle = NativeUi.text(context, defaultSubtitle == null || defaultSubtitle.isEmpty() ? "Домофон у входа" : defaultSubtitle, 15, 550, SOFT); subtitle.setGravity(Gravity.CENTER); content.addView(subtitle, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        // Clipping to the outline keeps any replacement media inside the rounded background; the
        // 220 dp minimum keeps the camera area visible on short layouts.
        NativeUi.space(content, 16); media = new FrameLayout(context); media.setBackground(NativeUi.background(0xFF080F1C, 24, context)); media.setClipToOutline(true); media.setMinimumHeight(NativeUi.dp(context, 220)); media.setContentDescription("Изображение камеры домофона до ответа на звонок"); actions = NativeUi.column(context); actions.setGravity(Gravity.CENTER);
        // A landscape screen (width greater than height in dp) puts media and actions side by side
        // with weights 1.35 and 1. Media gets about 57% of the row width (1.35 / 2.35) minus its
        // 18 dp end margin, and the row takes the remaining content height. In portrait, the media
        // frame alone takes that weighted height, with the actions stacked below it.
        if (context.getResources().getConfiguration().screenWidthDp > context.getResources().getConfiguration().screenHeightDp) { LinearLayout row = NativeUi.row(context); row.setGravity(Gravity.CENTER_VERTICAL); LinearLayout.LayoutParams mediaParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1.35f); mediaParams.setMarginEnd(NativeUi.dp(context, 18)); row.addView(media, mediaParams); row.addView(actions, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1)); row.setMinimumHeight(NativeUi.dp(context, 220)); content.addView(row, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1)); }
        else { content.addView(media, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1)); NativeUi.space(content, 20); content.addView(actions, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)); }
        addView(content, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Any previous media view is removed first, so the frame holds exactly one child that fills
     * it.
     */
    void media(View replacement) { media.removeAllViews(); media.addView(replacement, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)); }
    void noVideo() { TextView empty = NativeUi.text(getContext(), "Видео пока недоступно\nНа звонок можно ответить", 16, 550, SOFT); empty.setGravity(Gravity.CENTER); int pad = NativeUi.dp(getContext(), 24); empty.setPadding(pad, pad, pad, pad); media(empty); }

    /**
     * Any value other than ringing, connected or ended is shown as connecting.
     */
    private String currentState = "ringing";
    /**
     * Uses elapsedRealtime so the timer is not affected by wall-clock changes.
     */
    private long connectedAt;
    /**
     * The timer stops rescheduling itself once the call leaves connected or the view is detached
     * or hidden. Otherwise it reposts every 1000 ms. Example: 125 s shows 02:05; minutes are not
     * capped, so 3700 s shows 61:40.
     */
    private final Runnable clock = new Runnable() { @Override public void run() {
        if (!"connected".equals(currentState) || !isAttachedToWindow() || getWindowVisibility() != VISIBLE) return;
        long seconds = Math.max(0, (SystemClock.elapsedRealtime() - connectedAt) / 1000L); stage.setText(String.format(Locale.ROOT, "РАЗГОВОР · %02d:%02d", seconds / 60, seconds % 60)); ui.postDelayed(this, 1000L);
    }};

    void state(String value) {
        String previous = currentState;
        currentState = value; boolean ringing = "ringing".equals(value), connected = "connected".equals(value), ended = "ended".equals(value);
        heading.setText(ringing ? "Вам звонят" : connected ? "Вы на связи" : ended ? "Звонок завершён" : "Соединяем…");
        stage.setText(connected ? "РАЗГОВОР" : ringing ? "ВХОДЯЩИЙ ВЫЗОВ" : ended ? "ВЫЗОВ ЗАВЕРШЁН" : "ПОДКЛЮЧЕНИЕ");
        stage.setTextColor(connected ? 0xFF8CE7B8 : SOFT);
        media.setContentDescription(ended ? "Изображение камеры домофона" : connected ? "Изображение камеры во время разговора" : "Изображение камеры домофона до ответа на звонок");
        // The start time is reset only on a transition into connected, so calling
        // state("connected") again does not restart the timer.
        if (connected && !"connected".equals(previous)) connectedAt = SystemClock.elapsedRealtime();
        // Restarts or stops the timer to match the new state.
        updateClock();
    }

    MaterialButton action(String label, int color, Runnable onClick) {
        MaterialButton button = NativeUi.button(getContext(), label, true, onClick); button.setMinHeight(NativeUi.dp(getContext(), 56)); button.setTextSize(16); button.setCornerRadius(NativeUi.dp(getContext(), 20)); button.setContentDescription(label); tint(button, color); return button;
    }
    /**
     * In the disabled state the background falls back to SECONDARY and the text to a muted grey;
     * the icon tint reuses the text colours so it greys out too.
     */
    private void tint(MaterialButton button, int color) { button.setBackgroundTintList(new ColorStateList(new int[][]{new int[]{android.R.attr.state_enabled}, new int[]{}}, new int[]{color, SECONDARY})); button.setTextColor(new ColorStateList(new int[][]{new int[]{android.R.attr.state_enabled}, new int[]{}}, new int[]{NativeUi.WHITE, 0xFFA0ACC0})); button.setIconTint(button.getTextColors()); }

    private void roundAction(LinearLayout parent, String text, String description, int icon, int color, boolean enabled, Runnable click) {
        Context context = getContext(); LinearLayout cell = NativeUi.column(context); cell.setGravity(Gravity.CENTER_HORIZONTAL);
        // Screens 360 dp wide or narrower get 64 dp circles, wider ones 72 dp. The corner radius
        // of half the size makes each button round.
        int size = NativeUi.dp(context, context.getResources().getConfiguration().screenWidthDp <= 360 ? 64 : 72);
        // The label is empty and all minimum sizes are zeroed so the button shrinks to exactly
        // size by size with only the icon. Its tag holds the visible text.
        MaterialButton circle = action("", color, click); circle.setIconResource(icon); circle.setIconSize(NativeUi.dp(context, 30)); circle.setIconPadding(0); circle.setIconGravity(MaterialButton.ICON_GRAVITY_TEXT_START); circle.setPadding(0, 0, 0, 0); circle.setMinWidth(0); circle.setMinHeight(0); circle.setMinimumWidth(0); circle.setMinimumHeight(0); circle.setCornerRadius(size / 2); circle.setContentDescription(description); circle.setEnabled(enabled); circle.setTag(text);
        cell.addView(circle, new LinearLayout.LayoutParams(size, size)); NativeUi.space(cell, 9);
        // The label is hidden from accessibility because the circle already carries the spoken
        // description.
        TextView label = NativeUi.text(context, text, 14, 650, enabled ? NativeUi.WHITE : SOFT); label.setGravity(Gravity.CENTER); label.setPadding(NativeUi.dp(context, 4), 0, NativeUi.dp(context, 4), 0); label.setMaxLines(2); label.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        // Tapping the label forwards to the circle, but only while the circle is enabled, so a
        // disabled action stays inert.
        cell.addView(label, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)); label.setOnClickListener(v -> { if (circle.isEnabled()) circle.performClick(); }); label.setFocusable(false);
        // Each cell gets weight 1, so the three actions split the row into equal columns.
        parent.addView(cell, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
    }
    /**
     * Clearing the actions container also drops any note added after the previous row.
     */
    private LinearLayout controls() { actions.removeAllViews(); LinearLayout row = NativeUi.row(getContext()); row.setGravity(Gravity.TOP); actions.addView(row, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)); return row; }
    /**
     * The note is added after the row, and its text depends on whether the door can be opened.
     */
    void ringing(Runnable answer, Runnable open, boolean door, boolean opening, Runnable reject) { LinearLayout row=controls(); roundAction(row,"Ответить","Ответить на вызов",R.drawable.ic_velvebex_call_answer,ACCEPT,true,answer); door(row,open,door,opening); roundAction(row,"Отклонить","Отклонить вызов",R.drawable.ic_call_end,REJECT,true,reject); note(door?"Открытие двери завершит вызов":"Открытие двери пока недоступно",SOFT); }
    /**
     * While muted, the mic button turns blue and its label and description describe turning the
     * microphone back on.
     */
    void connected(boolean muted, Runnable mic, Runnable open, boolean door, boolean opening, Runnable end) { LinearLayout row=controls(); roundAction(row,muted?"Вкл. микрофон":"Микрофон",muted?"Включить микрофон. Сейчас выключен":"Выключить микрофон. Сейчас включён",android.R.drawable.ic_btn_speak_now,muted?UNLOCK:SECONDARY,true,mic); door(row,open,door,opening); roundAction(row,"Завершить","Завершить разговор",R.drawable.ic_call_end,REJECT,true,end); }
    /**
     * The answer slot is shown disabled while connecting, so it keeps its position but cannot be
     * tapped.
     */
    void connecting(Runnable open, boolean door, boolean opening, Runnable cancel) { LinearLayout row=controls(); roundAction(row,"Соединяем…","Подключаем разговор",R.drawable.ic_velvebex_call_answer,ACCEPT,false,() -> {}); door(row,open,door,opening); roundAction(row,"Отменить","Завершить соединение",R.drawable.ic_call_end,REJECT,true,cancel); }
    /**
     * The door button is disabled when opening is unavailable or already in progress, and then
     * shows the in-progress text.
     */
    private void door(LinearLayout row, Runnable open, boolean enabled, boolean opening) { roundAction(row, opening ? "Открываем…" : "Открыть", opening ? "Открываем дверь" : "Открыть дверь", R.drawable.ic_call_key, UNLOCK, enabled && !opening, open); }
    /**
     * Each call appends another spaced note; notes pile up until the next controls() call clears
     * them.
     */
    void note(String text, int color) { NativeUi.space(actions, 12); TextView note = NativeUi.text(getContext(), text, 13, 500, color); note.setGravity(Gravity.CENTER); actions.addView(note, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)); }

    private void updateClock() {
        // Removing pending ticks first keeps at most one timer chain running, however often this
        // is called.
        ui.removeCallbacks(clock);
        if ("connected".equals(currentState) && isAttachedToWindow() && getWindowVisibility() == VISIBLE) clock.run();
    }
    @Override protected void onAttachedToWindow() { super.onAttachedToWindow(); updateClock(); }
    /**
     * The stage check skips the update while the stage view is not yet assigned.
     */
    @Override protected void onWindowVisibilityChanged(int visibility) { super.onWindowVisibilityChanged(visibility); if (stage != null) updateClock(); }
    /**
     * Pending ticks are cancelled before detaching so none run on a view that is no longer shown.
     */
    @Override protected void onDetachedFromWindow() { ui.removeCallbacks(clock); super.onDetachedFromWindow(); }
}
