/*
 * Builds a vertical block that shows a manufacturer's bundled screenshot, cut into panels, as
 * horizontally scrollable step cards with a heading, a note, hints and a button that opens the
 * source page externally. create chooses an asset name, source link, note and panel rectangles by
 * manufacturer key. It decodes the asset once through decode and gives that same bitmap to one
 * Screenshot view per panel. Each Screenshot draws only its own region of the bitmap, toggles 2x
 * zoom on a tap, and can be dragged while zoomed. An unknown key, or an asset that fails to
 * decode, makes create return null, so callers must handle that.
 */
package org.velvebex.resident;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import java.io.InputStream;

/** Shows official vendor permission guidance inside the app, with a link to the source. */
final class NativeOfficialGuide {

    private NativeOfficialGuide() {}

    static LinearLayout create(MainActivity activity, String manufacturer) {
        String image;
        String source;
        String note;
        // Each row is {left, top, right, bottom} as fractions of the full image width and height,
        // so {1/3, 0, 2/3, .5} is the top middle cell of a three-column, two-row grid.
        float[][] panels;
        switch (manufacturer) {
            case "xiaomi":
                image = "xiaomi-hyperos-autostart.png";
                source = "https://www.mi.com/my/support/faq/details/KA-507611/";
                note = "Официальный пример Xiaomi 14T Pro / HyperOS: Настройки → Приложения → Разрешения → Фоновый автозапуск. Точная сборка не указана. Вместо приложения из примера выберите «Доступ».";
                // Five cells of a three-by-two grid, read left to right and then top to bottom;
                // the bottom right cell is never shown.
                panels = new float[][]{
                        {0f, 0f, 1f / 3f, .5f}, {1f / 3f, 0f, 2f / 3f, .5f}, {2f / 3f, 0f, 1f, .5f},
                        {0f, .5f, 1f / 3f, 1f}, {1f / 3f, .5f, 2f / 3f, 1f}
                };
                break;
            case "samsung":
                image = "samsung-never-sleeping.png";
                source = "https://developer.samsung.com/mobile/app-management.html";
                note = "Официальный пример Samsung: список исключений из спящего режима. Версия One UI на скриншоте не указана; подписи могут отличаться. Вместо «My Application» выберите «Доступ».";
                // Three full-height columns, each one third of the image wide.
                panels = new float[][]{
                        {0f, 0f, 1f / 3f, 1f}, {1f / 3f, 0f, 2f / 3f, 1f}, {2f / 3f, 0f, 1f, 1f}
                };
                break;
            case "huawei":
                image = "huawei-emui-app-launch.png";
                source = "https://consumer.huawei.com/en/support/content/en-us15850065/";
                note = "Официальный пример HUAWEI для EMUI 9 и новее: ручное управление запуском. На скриншоте AppGallery — в своём телефоне выберите «Доступ». На Honor расположение может отличаться.";
                // A single panel covering the whole image gives one card, which also selects the
                // single-panel hint below.
                panels = new float[][]{{0f, 0f, 1f, 1f}};
                break;
            default:
                // Any other key gives no guide; a null manufacturer makes the String switch throw
                // NullPointerException.
                return null;
        }
        Bitmap original = decode(activity, image);
        // decode returns null on any exception, so the whole guide is dropped rather than shown
        // without its image.
        if (original == null) return null;
        LinearLayout box = NativeUi.column(activity);
        box.addView(NativeUi.text(activity, "Как это выглядит у производителя", 18, 750, NativeUi.INK));
        NativeUi.space(box, 10);
        box.addView(NativeUi.text(activity, note, 14, 500, NativeUi.MUTED));
        NativeUi.space(box, 14);
        HorizontalScrollView scroller = new HorizontalScrollView(activity);
        scroller.setHorizontalScrollBarEnabled(true);
        // Without fill-viewport the track keeps its natural width, so the cards are not stretched
        // and the row scrolls once it is wider than the screen.
        scroller.setFillViewport(false);
        LinearLayout track = NativeUi.row(activity);
        track.setGravity(Gravity.TOP);
        scroller.addView(track);
        // Card width in dp is the screen width minus 112, clamped to 210..270; for example, 360
        // gives 248, 411 is capped at 270, and 300 is raised to 210.
        int cardWidth = Math.max(210, Math.min(270, activity.getResources().getConfiguration().screenWidthDp - 112));
        for (int i = 0; i < panels.length; i++) {
            float[] panel = panels[i];
            LinearLayout card = NativeUi.column(activity);
            card.addView(NativeUi.text(activity, "Шаг " + (i + 1) + " из " + panels.length, 13, 700, NativeUi.ACCENT));
            NativeUi.space(card, 8);
            Screenshot shot = new Screenshot(activity, original, panel);
            shot.setContentDescription("Оригинальный скриншот производителя. Шаг " + (i + 1));
            // Keeps the panel's aspect ratio in dp: bitmap height × card width × panel height
            // fraction ÷ (bitmap width × panel width fraction); for a 1500×2000 bitmap, a panel
            // one third wide and half high, and width 248, this gives 248000 / 500 = 496.
            int imageHeight = Math.round((original.getHeight() * cardWidth * (panel[3] - panel[1])) / (original.getWidth() * (panel[2] - panel[0])));
            card.addView(shot, new LinearLayout.LayoutParams(NativeUi.dp(activity, cardWidth), NativeUi.dp(activity, imageHeight)));
            LinearLayout.LayoutParams cardLayout = new LinearLayout.LayoutParams(NativeUi.dp(activity, cardWidth), ViewGroup.LayoutParams.WRAP_CONTENT);
            // Only cards after the first get a left margin, so the gap falls between cards and not
            // before the first one.
            if (i > 0) cardLayout.leftMargin = NativeUi.dp(activity, 14);
            track.addView(card, cardLayout);
        }
        box.addView(scroller, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        NativeUi.space(box, 10);
        // With several panels the hint tells the user to swipe sideways; with one panel it notes
        // that the labels are in the manufacturer's language.
        box.addView(NativeUi.text(activity, panels.length > 1 ? "Листайте скриншоты вбок →" : "Подписи на иллюстрации показаны на языке производителя.", 13, 650, NativeUi.MUTED));
        NativeUi.space(box, 6);
        box.addView(NativeUi.text(activity, "Нажмите на скриншот для увеличения; увеличенный можно двигать пальцем.", 13, 500, NativeUi.MUTED));
        NativeUi.space(box, 8);
        box.addView(NativeUi.button(activity, "Открыть оригинал и увеличить", false, () -> activity.openExternal(source)));
        return box;
    }

    /**
     * Decodes in two passes: the first reads only the dimensions, and the second decodes with a
     * power-of-two sample size so the larger side is at most 3000 px. The asset stream is opened
     * again for the second pass because the first pass consumed it. Any exception, such as a
     * missing asset, returns null.
     */
    private static Bitmap decode(Context context, String asset) {
        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            try (InputStream input = context.getAssets().open("permission-guides/" + asset)) {
                BitmapFactory.decodeStream(input, null, bounds);
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 1;
            int largestSide = Math.max(bounds.outWidth, bounds.outHeight);
            while (largestSide / options.inSampleSize > 3000) options.inSampleSize *= 2;
            // RGB_565 uses two bytes per pixel instead of four and has no alpha channel.
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            try (InputStream input = context.getAssets().open("permission-guides/" + asset)) {
                return BitmapFactory.decodeStream(input, null, options);
            }
        } catch (Exception exception) {
            return null;
        }
    }

    /**
     * A view that draws one rectangular region of a shared bitmap, scaled to fill the view. zoom
     * is either 1 or 2, and the offsets hold the pan in view pixels. lastX and lastY track the
     * previous drag point, while downX and downY hold the press point used for tap detection.
     */
    private static final class Screenshot extends View {
        private final Bitmap image;
        private final Rect source;
        private final RectF destination = new RectF();
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        private float zoom = 1f;
        private float offsetX;
        private float offsetY;
        private float lastX;
        private float lastY;
        private float downX;
        private float downY;

        Screenshot(Context context, Bitmap image, float[] panel) {
            super(context);
            this.image = image;
            // Converts the fractional panel into a pixel rectangle of the bitmap; adjacent panels
            // round the same fraction identically, so their edges meet.
            source = new Rect(
                    Math.round(image.getWidth() * panel[0]), Math.round(image.getHeight() * panel[1]),
                    Math.round(image.getWidth() * panel[2]), Math.round(image.getHeight() * panel[3])
            );
            setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
            setFocusable(true);
            setClickable(true);
            setOnClickListener(view -> {
                // Each tap switches between 1x and 2x and resets the pan, so every zoom starts
                // centred; the new state is then announced for accessibility.
                zoom = zoom == 1f ? 2f : 1f;
                offsetX = offsetY = 0f;
                invalidate();
                announceForAccessibility(zoom > 1f ? "Скриншот увеличен. Нажмите ещё раз, чтобы уменьшить." : "Обычный размер скриншота");
            });
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // The region is stretched to the whole view; create sizes the view to the panel's
            // aspect ratio, so the image is not distorted.
            destination.set(0, 0, getWidth(), getHeight());
            canvas.save();
            // The translate is applied before the scale, so the offsets stay in screen pixels
            // whatever the zoom, and the 2x scale is centred on the view.
            canvas.translate(offsetX, offsetY);
            canvas.scale(zoom, zoom, getWidth() / 2f, getHeight() / 2f);
            canvas.drawBitmap(image, source, destination, paint);
            canvas.restore();
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Every action returns true, so this view keeps receiving the whole gesture after its
            // down event.
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    downX = lastX = event.getX(); downY = lastY = event.getY();
                    // While zoomed, the parent scroller is asked not to intercept, so drags pan
                    // the image instead of scrolling the cards; at 1x the scroller still takes
                    // horizontal swipes.
                    if (zoom > 1f) getParent().requestDisallowInterceptTouchEvent(true);
                    return true;
                case MotionEvent.ACTION_MOVE:
                    if (zoom > 1f) {
                        // The pan is clamped to half the view size in each direction; a 248 px
                        // wide view allows -124..124.
                        offsetX = Math.max(-getWidth() / 2f, Math.min(getWidth() / 2f, offsetX + event.getX() - lastX));
                        offsetY = Math.max(-getHeight() / 2f, Math.min(getHeight() / 2f, offsetY + event.getY() - lastY));
                        lastX = event.getX(); lastY = event.getY();
                        invalidate();
                    }
                    return true;
                case MotionEvent.ACTION_UP:
                    // A short tap toggles zoom, then falls through to release the parent.
                    if (Math.abs(event.getX() - downX) + Math.abs(event.getY() - downY) < NativeUi.dp(getContext(), 12f)) performClick();
                case MotionEvent.ACTION_CANCEL:
                    getParent().requestDisallowInterceptTouchEvent(false);
                    return true;
                default:
                    return true;
            }
        }

        /**
         * Routes the manual call from onTouchEvent through the standard click path, which runs the
         * listener set in the constructor.
         */
        @Override public boolean performClick() { return super.performClick(); }
    }
}
