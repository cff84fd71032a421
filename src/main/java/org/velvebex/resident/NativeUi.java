/*
 * Builds the app's screens from plain views in code, with shared colors, a shared font and two
 * custom-drawn views. palette overwrites the mutable static colors from resources. Each builder
 * (text, button, field, card, action) reads those fields when it runs, so a view keeps the colors
 * that were current at its creation. Every text builder takes its typeface from one static cache
 * filled by font. Timeline maps timestamped records onto a day span for tapping, and Art draws an
 * asset bitmap over a gradient.
 */
package org.velvebex.resident;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.provider.Settings;
import android.text.InputType;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import org.json.JSONArray;
import org.json.JSONObject;

/** Утилиты макета на нативных View. */
public final class NativeUi {
    // Палитра по умолчанию; palette() заменяет её цветами из ресурсов.
    public static int PAPER = 0xFFF5F4F0;
    public static int SURFACE = 0xFFFFFFFF;
    public static int INK = 0xFF172239;
    public static int MUTED = 0xFF728097;
    public static int LILAC = 0xFFEBEEFF;
    public static int BORDER = 0xFFE5E7EE;
    public static int GREEN = 0xFF087A62;
    public static int RED = 0xFFB54646;
    public static int WARM = 0xFFFFF3CF;
    public static int ACCENT = 0xFF395BFF;
    /**
     * WHITE and BLUE are final and never reloaded by palette, so primary buttons and the
     * BLUE-accent branch of action keep this blue even when ACCENT comes from resources.
     */
    public static final int WHITE = 0xFFFFFFFF;
    public static final int BLUE = 0xFF395BFF;

    /**
     * Only views built after this call see the resource colors. card compares its color argument
     * with the current SURFACE, so its border appears only when the caller passes that same value.
     */
    static void palette(Context context) {
        PAPER = context.getColor(R.color.paper);
        SURFACE = context.getColor(R.color.surface);
        INK = context.getColor(R.color.ink);
        MUTED = context.getColor(R.color.muted);
        LILAC = context.getColor(R.color.blue_surface);
        BORDER = context.getColor(R.color.border);
        GREEN = context.getColor(R.color.success);
        RED = context.getColor(R.color.danger);
        WARM = context.getColor(R.color.warm_surface);
        ACCENT = context.getColor(R.color.accent);
    }

    private NativeUi() {}

    // Перевод dp в пиксели с учётом плотности экрана.
    public static int dp(Context context, float value) {
        // Math.round rounds the product to the nearest pixel: 20dp at density 2.75 gives 55px, and
        // 3dp at density 1.5 gives 4.5, which becomes 5px.
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Включены ли анимации: false, если аниматоры отключены или пользователь
     * выставил нулевую длительность анимаций.
     */
    public static boolean motion(Context context) {
        // A missing duration-scale setting counts as 1.0; a scale of 0 turns off every press
        // animation in button and action.
        return ValueAnimator.areAnimatorsEnabled()
                && Settings.Global.getFloat(context.getContentResolver(),
                        Settings.Global.ANIMATOR_DURATION_SCALE, 1.0f) > 0.0f;
    }

    // Шрифт Manrope из assets; если не загрузился — системный без засечек.
    private static Typeface font;

    public static Typeface font(Context context) {
        // The first call decides the font; the fallback is cached too, so a failed asset load is
        // not retried on later calls.
        if (font != null) return font;
        try {
            font = Typeface.createFromAsset(context.getAssets(), "fonts/Manrope-variable.ttf");
        } catch (RuntimeException error) {
            font = Typeface.SANS_SERIF;
        }
        return font;
    }

    public static TextView text(Context context, String value, int sp, int weight, int color) {
        TextView text = new TextView(context);
        text.setText(value);
        text.setTextSize(sp);
        text.setTextColor(color);
        text.setTypeface(font(context));
        // The weight goes through the 'wght' variation axis instead of a bold style: passing 700
        // yields the setting "'wght' 700".
        text.setFontVariationSettings("'wght' " + weight);
        // Adds a fixed 3dp to every line's height, with the multiplier left at 1.
        text.setLineSpacing(dp(context, 3), 1f);
        text.setIncludeFontPadding(false);
        return text;
    }

    public static LinearLayout column(Context context) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    public static LinearLayout row(Context context) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        return layout;
    }

    public static GradientDrawable background(int color, float radiusDp, Context context) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(context, radiusDp));
        return drawable;
    }

    /**
     * Inserts a blank view 1px wide and dpHeight tall as vertical spacing between children.
     */
    public static void space(LinearLayout layout, int dpHeight) {
        layout.addView(
                new View(layout.getContext()),
                new LinearLayout.LayoutParams(1, dp(layout.getContext(), dpHeight)));
    }

    public static MaterialCardView card(Context context, int color) {
        MaterialCardView card = new MaterialCardView(context);
        card.setCardBackgroundColor(color);
        card.setRadius(dp(context, 26));
        card.setCardElevation(0f);
        // Only surface-colored cards get a 1dp border; tinted cards, such as a BLUE action card,
        // get none.
        card.setStrokeWidth(color == SURFACE ? dp(context, 1) : 0);
        card.setStrokeColor(BORDER);
        card.setUseCompatPadding(false);
        return card;
    }

    /**
     * The returned column is the card's content holder; callers add their views to it, not to the
     * card.
     */
    public static LinearLayout inside(MaterialCardView card) {
        LinearLayout layout = column(card.getContext());
        int padding = dp(card.getContext(), 20);
        layout.setPadding(padding, padding, padding, padding);
        card.addView(layout);
        return layout;
    }

    public static MaterialButton button(
            Context context, String value, boolean primary, Runnable onClick) {
        MaterialButton button = new MaterialButton(context);
        button.setText(value);
        button.setTextSize(15);
        button.setTypeface(font(context));
        button.setFontVariationSettings("'wght' 650");
        button.setAllCaps(false);
        button.setCornerRadius(dp(context, 17));
        button.setMinHeight(dp(context, 54));
        button.setInsetTop(0);
        button.setInsetBottom(0);
        button.setBackgroundTintList(android.content.res.ColorStateList.valueOf(
                primary ? BLUE : SURFACE));
        button.setTextColor(primary ? WHITE : INK);
        button.setStrokeWidth(primary ? 0 : dp(context, 1));
        button.setStrokeColor(android.content.res.ColorStateList.valueOf(BORDER));
        // The callback runs immediately after the animation is started, not when it ends; the
        // press shrinks to 97% over 90ms and springs back over 160ms.
        button.setOnClickListener(view -> {
            if (motion(context)) {
                view.animate().scaleX(0.97f).scaleY(0.97f).setDuration(90)
                        .withEndAction(() -> view.animate().scaleX(1f).scaleY(1f)
                                .setDuration(160)).start();
            }
            onClick.run();
        });
        return button;
    }

    public static TextInputEditText field(
            Context context, LinearLayout parent, String hint, String value, int inputType) {
        TextInputLayout layout = new TextInputLayout(context);
        layout.setHint(hint);
        layout.setBoxBackgroundMode(TextInputLayout.BOX_BACKGROUND_OUTLINE);
        layout.setBoxCornerRadii(dp(context, 16), dp(context, 16), dp(context, 16), dp(context, 16));
        layout.setBoxStrokeColor(ACCENT);
        TextInputEditText edit = new TextInputEditText(layout.getContext());
        edit.setTextSize(16);
        edit.setTypeface(font(context));
        edit.setFontVariationSettings("'wght' 500");
        edit.setInputType(inputType);
        // Single-line unless the caller sets the multi-line flag, so TYPE_CLASS_TEXT |
        // TYPE_TEXT_FLAG_MULTI_LINE stays multi-line.
        edit.setSingleLine((inputType & InputType.TYPE_TEXT_FLAG_MULTI_LINE) == 0);
        // A null value shows as an empty field.
        edit.setText(value == null ? "" : value);
        edit.setMinHeight(dp(context, 56));
        edit.setTextColor(INK);
        edit.setHintTextColor(MUTED);
        layout.setDefaultHintTextColor(android.content.res.ColorStateList.valueOf(MUTED));
        // Plain, visible and web password variations get the toggle; other variations that share
        // their bits (web e-mail, web edit text, filter) do not.
        int variation = inputType & InputType.TYPE_MASK_VARIATION;
        // Example: TYPE_CLASS_TEXT | TYPE_TEXT_VARIATION_PASSWORD is 0x81; masking with 0xFF0
        // leaves 0x80, which matches the first test.
        boolean password = variation == InputType.TYPE_TEXT_VARIATION_PASSWORD
                || variation == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                || variation == InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD;
        if (password) layout.setEndIconMode(TextInputLayout.END_ICON_PASSWORD_TOGGLE);
        // The edit goes inside the outlined layout, and the layout goes into the parent with a
        // 14dp bottom margin; the caller gets the edit back to read its text.
        layout.addView(edit, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.bottomMargin = dp(context, 14);
        parent.addView(layout, params);
        return edit;
    }

    /**
     * Пункт меню: значок, название и поясняющая строка в одной карточке.
     * Для специальных возможностей карточка читается как «название. подсказка».
     */
    public static MaterialCardView action(Context context, String icon, String title,
            String subtitle, int accent, Runnable run) {
        // With accent == SURFACE the card gets a border; with BLUE, every text and icon color
        // below switches to the light-on-blue variant.
        MaterialCardView card = card(context, accent);
        LinearLayout layout = inside(card);
        LinearLayout rowView = row(context);
        TextView iconText = text(context, icon, 26, 700,
                accent == BLUE ? WHITE : ACCENT);
        iconText.setGravity(Gravity.CENTER);
        iconText.setBackground(background(
                accent == BLUE ? 0x33FFFFFF : LILAC, 16, context));
        rowView.addView(iconText, new LinearLayout.LayoutParams(
                dp(context, 48), dp(context, 48)));

        LinearLayout texts = column(context);
        texts.setPadding(dp(context, 14), 0, dp(context, 8), 0);
        texts.addView(text(context, title, 17, 750,
                accent == BLUE ? WHITE : INK));
        if (subtitle != null && !subtitle.isEmpty()) {
            space(texts, 6);
            texts.addView(text(context, subtitle, 13, 500,
                    accent == BLUE ? 0xDFFFFFFF : MUTED));
        }
        // Zero width with weight 1 gives the texts all the space left between the 48dp icon and
        // the chevron.
        rowView.addView(texts, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        rowView.addView(text(context, "›", 25, 600,
                accent == BLUE ? WHITE : MUTED));
        layout.addView(rowView);
        card.setClickable(true);
        card.setFocusable(true);
        // A null subtitle leaves only the title as the spoken description.
        card.setContentDescription(title + (subtitle == null ? "" : ". " + subtitle));
        card.setOnClickListener(view -> {
            if (motion(context)) {
                view.animate().scaleX(0.98f).scaleY(0.98f).setDuration(80)
                        .withEndAction(() -> view.animate().scaleX(1f).scaleY(1f)
                                .setDuration(170)).start();
            }
            // Runs without waiting for the 80ms shrink and 170ms return to finish.
            run.run();
        });
        return card;
    }

    /**
     * Шкала записей: серая дорожка — выбранный день, синие сегменты — записи
     * с точными startAt/endAt. Нажатие выбирает сегмент под точкой касания.
     */
    public static final class Timeline extends View {
        /**
         * Filled once in the constructor; array entries that are not JSON objects are skipped.
         */
        private final java.util.List<JSONObject> segments = new java.util.ArrayList<>();
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF rect = new RectF();
        /**
         * start and end are epoch milliseconds bounding the span that the view's full width
         * represents.
         */
        private final long start;
        private final long end;
        private final Selected selected;

        public interface Selected {
            void select(JSONObject segment);
        }

        public Timeline(Context context, JSONArray samples, long start, long end,
                Selected selected) {
            super(context);
            this.start = start;
            this.end = end;
            this.selected = selected;
            for (int index = 0; index < samples.length(); index++) {
                JSONObject item = samples.optJSONObject(index);
                if (item != null) segments.add(item);
            }
            setContentDescription("Шкала записей за выбранный день. Нажмите на "
                    + "синюю область для просмотра.");
            setFocusable(true);
        }

        /**
         * Parses an ISO-8601 instant; a missing field arrives as "" and, like any unparsable text,
         * is treated as epoch 0.
         */
        private static long time(String value) {
            try {
                return java.time.Instant.parse(value).toEpochMilli();
            } catch (Exception ignored) {
                return 0;
            }
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            float top = dp(getContext(), 8);
            // Works out to height minus 8dp, leaving 8dp above and below the track: at 56dp height
            // it runs from 8dp to 48dp.
            float bottom = getHeight() - dp(getContext(), 16) + top;
            // Светло-серый фон шкалы.
            paint.setColor(BORDER);
            rect.set(0, top, getWidth(), bottom);
            canvas.drawRoundRect(rect, dp(getContext(), 8), dp(getContext(), 8), paint);
            // Сегменты записей за день.
            for (JSONObject segment : segments) {
                long segmentStart = time(segment.optString("startAt"));
                long segmentEnd = time(segment.optString("endAt"));
                // Linear mapping x = (t - start) * width / (end - start). For a 24-hour span of
                // 86,400,000ms and a 1000px view, a record starting 21,600,000ms after start lands
                // at x = 250.
                float left = (float) ((double) ((segmentStart - start) * getWidth()) / (end - start));
                float right = (float) ((double) ((segmentEnd - start) * getWidth()) / (end - start));
                paint.setColor(BLUE);
                // The left edge is clamped to 0 and the right edge to the width, and every segment
                // is at least 2dp wide so very short records stay visible.
                rect.set(Math.max(0, left), top, Math.max(left + dp(getContext(), 2),
                        Math.min(getWidth(), right)), bottom);
                canvas.drawRoundRect(rect, dp(getContext(), 2), dp(getContext(), 2), paint);
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                performClick();
                // The tap's x is clamped to 0..1 of the width before being mapped back to a
                // moment: x = 250 of 1000px gives 0.25, six hours into a day span.
                float ratio = Math.max(0, Math.min(1, event.getX() / getWidth()));
                long moment = start + (long) (ratio * (end - start));
                for (JSONObject segment : segments) {
                    // Intervals are half-open, so a moment equal to one record's end and the next
                    // one's start picks the next record. The first match in array order wins, and
                    // a tap on empty track selects nothing.
                    if (time(segment.optString("startAt")) <= moment
                            && time(segment.optString("endAt")) > moment) {
                        selected.select(segment);
                        break;
                    }
                }
                return true;
            }
            // Claiming ACTION_DOWN is needed for the view to receive the later ACTION_UP; other
            // events are left unhandled.
            return event.getAction() == MotionEvent.ACTION_DOWN;
        }

        @Override
        public boolean performClick() {
            // Calling super keeps the click's accessibility event and any click listener.
            super.performClick();
            return true;
        }
    }

    /** Иллюстрация из assets/art на градиентном фоне с цветным кругом. */
    public static final class Art extends View {
        /**
         * FILTER_BITMAP_FLAG smooths the bitmap when it is scaled to fit in onDraw.
         */
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        private final RectF target = new RectF();
        private final int tint;
        private Bitmap image;
        private Shader shader;
        public Art(Context context, String resource, int tint) {
            super(context);
            this.tint = tint;
            // The picture is decorative, so screen readers skip it.
            setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
            setImage(resource);
        }
        /**
         * Reads assets/art/<resource>; if opening fails, the image is null and only the background
         * and circle are drawn. invalidate makes a replaced image appear on the next draw.
         */
        public void setImage(String resource) {
            try (java.io.InputStream input = getContext().getAssets()
                    .open("art/" + resource)) {
                image = BitmapFactory.decodeStream(input);
            } catch (Exception error) {
                image = null;
            }
            invalidate();
        }
        @Override
        protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
            // Rebuilt on every size change as a diagonal gradient from LILAC at the top-left to
            // SURFACE at the bottom-right, using the colors current at that moment.
            shader = new android.graphics.LinearGradient(0, 0, width, height,
                    new int[] { LILAC, SURFACE }, null, Shader.TileMode.CLAMP);
        }
        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            float width = getWidth();
            float height = getHeight();
            paint.setShader(shader);
            target.set(0, 0, width, height);
            canvas.drawRoundRect(target, dp(getContext(), 24), dp(getContext(), 24), paint);
            paint.setShader(null);
            paint.setColor(tint);
            // setColor resets the alpha, so the alpha of 18 out of 255 (about 7%) must come after
            // it. On a 300x200 view the faint circle centers at (234, 52) with radius 64.
            paint.setAlpha(18);
            canvas.drawCircle(width * 0.78f, height * 0.26f, Math.min(width, height) * 0.32f, paint);
            // Restores full opacity so the bitmap is drawn opaque with the same paint.
            paint.setAlpha(255);
            if (image != null) {
                // Fits the image inside 92% of the width and 97% of the height, keeping its aspect
                // ratio, then centers it. Example: a 600x400 image in a 300x200 view gets scale
                // min(0.46, 0.485) = 0.46, so it is drawn as 276x184 from (12, 8) to (288, 192).
                float scale = Math.min(width * 0.92f / image.getWidth(),
                        height * 0.97f / image.getHeight());
                float drawWidth = image.getWidth() * scale;
                float drawHeight = image.getHeight() * scale;
                target.set((width - drawWidth) / 2f, (height - drawHeight) / 2f,
                        (width + drawWidth) / 2f, (height + drawHeight) / 2f);
                canvas.drawBitmap(image, null, target, paint);
            }
        }
    }
}
