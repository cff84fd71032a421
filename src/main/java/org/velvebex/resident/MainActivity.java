/*
 * Hosts the resident app's single window, built in code: a header with notices and refresh
 * buttons, a payment banner, a host area for the current screen, five bottom tabs, and a launch
 * scene drawn over everything. A NativeScreens object owns navigation and content. The activity
 * passes it lifecycle events, back presses and incoming intents, and offers public methods for
 * showing content, updating the header, banner, tab label and unread badge, asking for permissions
 * and opening system settings. Each incoming intent is copied, and its data is kept only when
 * TrustedUrl.document accepts it. A shared generation counter lets only the latest content fade
 * out the launch scene, and a destroyed flag makes late callbacks do nothing.
 */
package org.velvebex.resident;

import android.Manifest;
import android.animation.ValueAnimator;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.google.android.material.snackbar.Snackbar;

import org.json.JSONObject;

/**
 * Activity shell whose views are created once in onCreate and then changed only through its public
 * methods. The fields below hold the widgets those methods update, plus the small state they
 * share: permission callbacks, the generation stamp, the selected tab and the sign-in flag.
 */
public class MainActivity extends AppCompatActivity {
    /**
     * Tab keys in menu order; menu item id i + 1 maps to TABS[i], so "house" is id 2, which
     * setPlaceLabel looks up directly. Reordering this array changes which key each tab sends to
     * the screens.
     */
    private static final String[] TABS = {"home", "house", "cameras", "services", "profile"};

    /**
     * Main-thread handler used only for the delayed launch-scene fade; onDestroy clears it.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    private FrameLayout root;
    private TextView headerTitle, headerSubtitle, notificationCount;
    private AppCompatImageButton notificationButton;
    private FrameLayout notificationSlot;
    private LinearLayout paymentBanner;
    private TextView paymentIcon, paymentTitle, paymentText;
    private ActivityResultLauncher<String> microphonePermission;
    private Runnable microphoneGranted, microphoneDenied;
    private ActivityResultLauncher<String> notificationPermission;
    private Runnable notificationsComplete;
    private NativeScreens screens;
    private BottomNavigationView navigation;
    private FrameLayout screenHost;
    private LaunchScene launch;
    /**
     * screenGeneration rises by one on each showContent call; launchedAt is the start of the
     * launch scene's minimum display time; lastExit is the time of the first back press, and 0
     * means no exit is pending.
     */
    private long screenGeneration, launchedAt, lastExit;
    private String selectedTab = "home";
    private String paymentBlockedText, paymentReminderText;
    /**
     * selecting is true only while selectTab changes the menu, so the item listener does not
     * navigate a second time; destroyed is set first in onDestroy; signedIn decides whether the
     * tabs and the notices button may show.
     */
    private boolean selecting, destroyed, signedIn;

    /**
     * Order matters here: the layout must exist before configureSafeWindow, which uses root, and
     * the intent is sanitized before the screens object is created and sees it.
     */
    @Override protected void onCreate(Bundle saved) {
        NativeIntercom.installCallCrashDiagnostics(this);
        NativeTheme.initialize(this);
        // The app always uses its light palette.
        getDelegate().setLocalNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        super.onCreate(saved);
        NativeUi.palette(this);
        launchedAt = SystemClock.elapsedRealtime();
        // Both permission launchers must be registered here, because ActivityResult registration
        // after the activity is started throws.
        registerPermissions();
        buildNativeLayout();
        configureSafeWindow();
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override public void handleOnBackPressed() {
                // A back press the screens handle resets the exit timer. Otherwise two presses
                // within 2200 ms close the app. Example: presses at 1000 and 2500 ms (1500 apart)
                // finish the activity; presses at 1000 and 3500 ms (2500 apart) show the hint
                // again and restart the window.
                if (screens != null && screens.onBack()) { lastExit = 0; return; }
                long now = SystemClock.elapsedRealtime();
                if (lastExit > 0 && now - lastExit < 2200) { finish(); return; }
                lastExit = now;
                showMessage("Нажмите «Назад» ещё раз, чтобы закрыть приложение");
            }
        });
        // Replacing the stored intent means later getIntent calls, including those made by the
        // screens, only see data that passed validation.
        Intent sanitized = sanitizedIntent(getIntent());
        setIntent(sanitized);
        prepareIncomingWindow(getIntent());
        screens = createScreens();
        // The screens receive the saved state plus the validated data Uri, or null, then handle
        // the full sanitized intent.
        screens.start(saved, validatedIncoming(getIntent()));
        screens.handleIntent(getIntent());
    }

    /**
     * Overridable factory; onCreate calls it once, after the intent is sanitized.
     */
    protected NativeScreens createScreens() { return new NativeScreens(this); }

    /**
     * Root is a FrameLayout holding a vertical column (header, banner, screen host, tabs) and,
     * added last so it draws on top, the launch scene.
     */
    private void buildNativeLayout() {
        root = new FrameLayout(this);
        root.setBackgroundColor(NativeUi.PAPER);
        root.setId(View.generateViewId());
        setContentView(root);

        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        root.addView(content, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        LinearLayout header = new LinearLayout(this);
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(android.view.Gravity.CENTER_VERTICAL);
        header.setPadding(dp(20), dp(8), dp(14), dp(8));
        AppCompatImageView badge = new AppCompatImageView(this);
        badge.setImageResource(R.drawable.ic_velvebex_brand_white);
        badge.setPadding(dp(6), dp(6), dp(6), dp(6));
        badge.setBackground(round(NativeUi.BLUE, 14));
        badge.setClipToOutline(true);
        badge.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        header.addView(badge, new LinearLayout.LayoutParams(dp(43), dp(43)));
        LinearLayout titles = new LinearLayout(this);
        titles.setOrientation(LinearLayout.VERTICAL);
        headerTitle = label("Доступ", 21, NativeUi.INK, true);
        headerSubtitle = label("Личный кабинет", 13, NativeUi.MUTED, false);
        titles.addView(headerTitle);
        titles.addView(headerSubtitle);
        // Zero width with weight 1 lets the titles take all the space between the badge and the
        // two buttons.
        LinearLayout.LayoutParams titlesParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        titlesParams.leftMargin = dp(12);
        header.addView(titles, titlesParams);

        // Notices button with an unread badge; hidden until the resident signs in.
        notificationSlot = new FrameLayout(this);
        notificationSlot.setVisibility(View.GONE);
        notificationButton = new AppCompatImageButton(this);
        notificationButton.setImageResource(R.drawable.ic_notifications);
        notificationButton.setImageTintList(ColorStateList.valueOf(NativeUi.INK));
        notificationButton.setBackground(round(NativeUi.SURFACE, 17));
        notificationButton.setContentDescription("Уведомления дома");
        notificationButton.setTooltipText("Уведомления");
        // "notices" is not one of TABS, so this leaves selectedTab and the checked tab unchanged.
        notificationButton.setOnClickListener(clicked -> {
            if (screens != null) screens.navigate("notices");
        });
        notificationSlot.addView(notificationButton, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        notificationCount = label("", 10, Color.WHITE, true);
        notificationCount.setGravity(android.view.Gravity.CENTER);
        notificationCount.setMinWidth(dp(18));
        notificationCount.setPadding(dp(3), 0, dp(3), 0);
        notificationCount.setBackground(round(NativeUi.BLUE, 9));
        notificationCount.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        notificationCount.setVisibility(View.GONE);
        // The count sits at the slot's top-end corner, 18dp tall with a minimum width of 18dp, so
        // one digit shows as a circle of radius 9dp.
        FrameLayout.LayoutParams countParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, dp(18), android.view.Gravity.TOP | android.view.Gravity.END);
        notificationSlot.addView(notificationCount, countParams);
        LinearLayout.LayoutParams noticeParams = new LinearLayout.LayoutParams(dp(48), dp(48));
        noticeParams.rightMargin = dp(6);
        header.addView(notificationSlot, noticeParams);

        AppCompatImageButton refresh = new AppCompatImageButton(this);
        refresh.setImageResource(R.drawable.ic_refresh);
        refresh.setImageTintList(ColorStateList.valueOf(NativeUi.INK));
        refresh.setBackground(round(NativeUi.SURFACE, 17));
        refresh.setContentDescription("Обновить данные кабинета");
        refresh.setTooltipText("Обновить");
        refresh.setOnClickListener(clicked -> {
            // Each tap turns the icon another 180 degrees; the duration is 0 when motion is off.
            refresh.animate().rotationBy(180).setDuration(animationDuration(320)).start();
            if (screens != null) screens.refresh();
        });
        header.addView(refresh, new LinearLayout.LayoutParams(dp(48), dp(48)));
        content.addView(header, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        paymentBanner = new LinearLayout(this);
        paymentBanner.setOrientation(LinearLayout.HORIZONTAL);
        paymentBanner.setGravity(android.view.Gravity.CENTER_VERTICAL);
        paymentBanner.setPadding(dp(14), dp(12), dp(14), dp(12));
        paymentBanner.setBackground(round(NativeUi.WARM, 18));
        paymentBanner.setTag("payment-banner");
        paymentBanner.setFocusable(true);
        // The banner is read as one node through its content description.
        paymentBanner.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        paymentBanner.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        // This later call replaces the CENTER_VERTICAL gravity set above, so the icon and texts
        // align to the top.
        paymentBanner.setGravity(android.view.Gravity.TOP);
        paymentIcon = NativeUi.text(this, "!", 17, 800, Color.WHITE);
        paymentIcon.setGravity(android.view.Gravity.CENTER);
        paymentIcon.setBackground(round(NativeUi.RED, 14));
        paymentIcon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        paymentBanner.addView(paymentIcon, new LinearLayout.LayoutParams(dp(28), dp(28)));
        LinearLayout texts = new LinearLayout(this);
        texts.setOrientation(LinearLayout.VERTICAL);
        paymentTitle = NativeUi.text(this, "", 14, 800, NativeUi.INK);
        paymentTitle.setTag("payment-banner-title");
        paymentTitle.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        texts.addView(paymentTitle, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        paymentText = NativeUi.text(this, "", 13, 550, NativeUi.INK);
        paymentText.setTag("payment-banner-text");
        paymentText.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        texts.addView(paymentText, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        textParams.leftMargin = dp(12);
        paymentBanner.addView(texts, textParams);
        paymentBanner.setVisibility(View.GONE);
        LinearLayout.LayoutParams bannerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        bannerParams.setMargins(dp(16), dp(2), dp(16), dp(6));
        content.addView(paymentBanner, bannerParams);

        screenHost = new FrameLayout(this);
        screenHost.setId(View.generateViewId());
        // Zero height with weight 1 gives the screen host all the height left after the header,
        // banner and the 78dp tab bar.
        content.addView(screenHost, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

        navigation = new BottomNavigationView(this);
        navigation.setId(View.generateViewId());
        navigation.setBackgroundColor(NativeUi.PAPER);
        navigation.setElevation(0);
        navigation.setLabelVisibilityMode(BottomNavigationView.LABEL_VISIBILITY_LABELED);
        navigation.setItemHorizontalTranslationEnabled(false);
        navigation.setItemIconSize(dp(23));
        navigation.setItemTextAppearanceActive(R.style.VelveBexNavigationText);
        navigation.setItemTextAppearanceInactive(R.style.VelveBexNavigationText);
        // ColorStateList picks the first matching state set, so checked items get ACCENT and every
        // other item matches the empty set and gets MUTED.
        ColorStateList colors = new ColorStateList(
                new int[][]{{android.R.attr.state_checked}, {}},
                new int[]{NativeUi.ACCENT, NativeUi.MUTED});
        navigation.setItemIconTintList(colors);
        navigation.setItemTextColor(colors);
        navigation.setItemActiveIndicatorColor(ColorStateList.valueOf(NativeUi.LILAC));
        navigation.setItemActiveIndicatorWidth(dp(54));
        navigation.setItemActiveIndicatorHeight(dp(31));
        int[] icons = {R.drawable.ic_nav_home, R.drawable.ic_nav_houses,
                R.drawable.ic_nav_camera, R.drawable.ic_nav_services, R.drawable.ic_nav_profile};
        String[] labels = {"Главная", "Мой дом", "Камеры", "Сервисы", "Профиль"};
        // Ids start at 1, and the listener subtracts 1 to index TABS.
        for (int i = 0; i < TABS.length; i++) {
            navigation.getMenu().add(Menu.NONE, i + 1, i, labels[i]).setIcon(icons[i]);
        }
        // Returning true lets the item show as selected. While selecting is set, the change came
        // from selectTab, so navigating again is skipped.
        navigation.setOnItemSelectedListener(item -> {
            if (selecting || screens == null) return true;
            selectedTab = TABS[item.getItemId() - 1];
            lastExit = 0;
            screens.navigate(selectedTab);
            return true;
        });
        // Tabs start hidden; setSignedIn and the insets listener decide when they show.
        navigation.setVisibility(View.GONE);
        content.addView(navigation, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(78)));

        // The launch scene covers the whole root until the first showContent fades it out.
        launch = new LaunchScene();
        launch.setContentDescription("Доступ. Открываем личный кабинет");
        root.addView(launch, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    }

    /**
     * The window draws edge to edge behind transparent bars, so root must pad itself from the
     * insets the listener receives.
     */
    private void configureSafeWindow() {
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        getWindow().setNavigationBarColor(Color.TRANSPARENT);
        // Without this, the system would inset the decor itself and the padding below would be
        // applied twice.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        WindowInsetsControllerCompat controller =
                WindowCompat.getInsetsController(getWindow(), root);
        controller.setAppearanceLightStatusBars(true);
        controller.setAppearanceLightNavigationBars(true);
        ViewCompat.setOnApplyWindowInsetsListener(root, (view, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars()
                    | WindowInsetsCompat.Type.displayCutout());
            Insets keyboard = insets.getInsets(WindowInsetsCompat.Type.ime());
            // Bottom padding is the larger of the bar inset and the keyboard inset. With a 48px
            // navigation bar and an 800px keyboard, the content is padded 800px and stays above
            // the keyboard. Once the keyboard closes, the padding drops back to 48px.
            view.setPadding(bars.left, bars.top, bars.right, Math.max(bars.bottom, keyboard.bottom));
            // Tabs are shown only when signed in and the keyboard is hidden.
            navigation.setVisibility(signedIn
                    && !insets.isVisible(WindowInsetsCompat.Type.ime()) ? View.VISIBLE : View.GONE);
            // Consuming the insets keeps child views from applying them a second time.
            return WindowInsetsCompat.CONSUMED;
        });
        // Forces the listener to run once now, so the padding and tab visibility are set before
        // the first layout.
        ViewCompat.requestApplyInsets(root);
    }

    public void setPaymentBanner(String text) {
        // A null, empty or whitespace-only text is stored as null, which removes that kind of
        // notice.
        paymentBlockedText = text == null || text.trim().isEmpty() ? null : text;
        showPaymentNotice();
    }

    public void setPaymentReminder(String text) {
        paymentReminderText = text == null || text.trim().isEmpty() ? null : text;
        showPaymentNotice();
    }

    /**
     * Both setters funnel here, so the banner always reflects the two stored texts together. When
     * both are null, the banner hides, while the reminder colors and icon are still applied to the
     * hidden views.
     */
    private void showPaymentNotice() {
        // A payment lock takes priority over the reminder.
        boolean blocked = paymentBlockedText != null;
        String body = blocked ? paymentBlockedText : paymentReminderText;
        boolean present = body != null;
        String title = blocked
                ? "Домофон и камеры отключены до оплаты"
                : "Скоро нужна оплата";
        String accessibilityText = present ? title + ". " + body : null;
        // Computed before the content description is replaced, so it compares against the previous
        // text. String.valueOf turns a null description into "null", which never equals a real
        // notice, so the first showing counts as a change.
        boolean changed = present && (paymentBanner.getVisibility() != View.VISIBLE
                || !accessibilityText.contentEquals(String.valueOf(paymentBanner.getContentDescription())));
        paymentTitle.setText(present ? title : "");
        paymentText.setText(present ? body : "");
        paymentBanner.setBackground(round(blocked ? NativeUi.WARM : NativeUi.LILAC, 18));
        paymentIcon.setText(blocked ? "!" : "◷");
        paymentIcon.setBackground(round(blocked ? NativeUi.RED : NativeUi.ACCENT, 14));
        paymentBanner.setContentDescription(accessibilityText);
        paymentBanner.setVisibility(present ? View.VISIBLE : View.GONE);
        // Announce only when the notice appears or its text changes.
        if (changed) paymentBanner.announceForAccessibility(accessibilityText);
    }

    /**
     * Visibility checks for the banner as a whole and for each kind. The reminder counts as shown
     * only when no lock text hides it.
     */
    public boolean paymentBannerVisible() { return paymentBanner.getVisibility() == View.VISIBLE; }
    public boolean paymentBlockedVisible() { return paymentBannerVisible() && paymentBlockedText != null; }
    public boolean paymentReminderVisible() { return paymentBannerVisible() && paymentBlockedText == null && paymentReminderText != null; }

    /**
     * Renames the "house" tab (menu id 2); a null label is ignored, and the title is set only when
     * it differs from the current one.
     */
    public void setPlaceLabel(String label) {
        if (navigation == null || label == null) return;
        MenuItem house = navigation.getMenu().findItem(2);
        if (house != null && !label.contentEquals(house.getTitle())) house.setTitle(label);
    }

    /**
     * Signing in shows the notices button and the tabs. Requesting insets then re-runs the
     * listener, which hides the tabs again if the keyboard is open.
     */
    public void setSignedIn(boolean value) {
        signedIn = value;
        notificationSlot.setVisibility(value ? View.VISIBLE : View.GONE);
        // A signed-out screen must not keep a previous account's unread count.
        if (!value) setUnreadNotices(0);
        navigation.setVisibility(value ? View.VISIBLE : View.GONE);
        ViewCompat.requestApplyInsets(root);
    }

    /**
     * Negative counts clamp to 0. Example: 150 shows "99+", 5 shows "5", and 0 hides the badge;
     * the button's spoken description always carries the exact clamped number.
     */
    public void setUnreadNotices(int unread) {
        int safe = Math.max(0, unread);
        notificationCount.setText(safe > 99 ? "99+" : String.valueOf(safe));
        notificationCount.setVisibility(safe > 0 ? View.VISIBLE : View.GONE);
        notificationButton.setContentDescription(safe > 0
                ? "Уведомления дома. Непрочитанных: " + safe
                : "Уведомления дома. Новых сообщений нет");
    }

    /**
     * A blank title falls back to the app name; a blank subtitle is still set as text but hidden,
     * so it takes no space.
     */
    public void setHeader(String title, String subtitle) {
        headerTitle.setText(title == null || title.trim().isEmpty() ? "Доступ" : title);
        headerSubtitle.setText(subtitle == null ? "" : subtitle);
        headerSubtitle.setVisibility(subtitle == null || subtitle.trim().isEmpty()
                ? View.GONE : View.VISIBLE);
    }

    /**
     * Checks the tab for a known key and records it without navigating. The item listener runs
     * during setSelectedItemId, so the selecting flag around that call is what keeps it from
     * calling navigate back into the screens. An unknown key changes nothing.
     */
    public void selectTab(String tab) {
        for (int i = 0; i < TABS.length; i++) {
            if (TABS[i].equals(tab)) {
                selecting = true;
                navigation.setSelectedItemId(i + 1);
                selecting = false;
                selectedTab = tab;
                return;
            }
        }
    }

    /**
     * Replaces whatever the screen host shows. A view that still has a parent is detached first,
     * because addView throws for a view that is already attached elsewhere. Does nothing after
     * destroy or for null content.
     */
    public void showContent(View content, boolean switchedTab) {
        if (destroyed || content == null) return;
        ViewParent oldParent = content.getParent();
        if (oldParent instanceof ViewGroup) ((ViewGroup) oldParent).removeView(content);
        screenHost.removeAllViews();
        screenHost.addView(content, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // Each call gets a new stamp; a pending launch fade from an older call sees the mismatch
        // and stops.
        long generation = ++screenGeneration;
        // Only tab switches fade in, and only when NativeUi.motion allows animation.
        if (switchedTab && NativeUi.motion(this)) {
            content.setAlpha(0);
            content.animate().alpha(1).setDuration(180)
                    .setInterpolator(new DecelerateInterpolator()).start();
        }
        if (launch.getVisibility() == View.GONE) return;
        // Keep the launch scene up for a short minimum time, then fade it out.
        long minimum = ValueAnimator.areAnimatorsEnabled() ? Math.max(0,
                480 - (SystemClock.elapsedRealtime() - launchedAt)) : 0;
        ui.postDelayed(() -> {
            // Returns early if the activity is gone or newer content arrived. The newer
            // showContent call, finding the scene still visible, schedules its own fade.
            if (destroyed || generation != screenGeneration) return;
            // The scene is hidden and stopped only when its fade ends, so it keeps covering the
            // content until then.
            launch.animate().alpha(0).setDuration(animationDuration(280))
                    .withEndAction(() -> { launch.stop(); launch.setVisibility(View.GONE); }).start();
        }, minimum);
    }

    /**
     * Shows a spinner and a caption as the current screen, with a default caption for null. It
     * passes false, so it never fades in.
     */
    public void showLoading(String message) {
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(android.view.Gravity.CENTER);
        content.setPadding(dp(28), dp(28), dp(28), dp(28));
        CircularProgressIndicator progress = new CircularProgressIndicator(this);
        progress.setIndeterminate(true);
        progress.setIndicatorColor(NativeUi.BLUE);
        content.addView(progress, new LinearLayout.LayoutParams(dp(36), dp(36)));
        TextView text = label(message == null ? "Открываем ваш дом" : message, 17, NativeUi.MUTED, false);
        text.setGravity(android.view.Gravity.CENTER);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.topMargin = dp(20);
        content.addView(text, params);
        showContent(content, false);
    }

    /**
     * Full error screen inside a ScrollView, so long messages stay reachable on small screens.
     * Null title or message fall back to default texts, and a null retry makes the button do
     * nothing.
     */
    public void showRecoverableError(String title, String message, Runnable retry) {
        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(android.view.Gravity.CENTER);
        content.setPadding(dp(28), dp(28), dp(28), dp(28));
        AppCompatImageView badge = new AppCompatImageView(this);
        badge.setImageResource(R.drawable.ic_velvebex_brand_white);
        badge.setPadding(dp(14), dp(14), dp(14), dp(14));
        badge.setBackground(round(NativeUi.BLUE, 28));
        badge.setClipToOutline(true);
        badge.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        content.addView(badge, new LinearLayout.LayoutParams(dp(90), dp(90)));
        TextView heading = label(title == null ? "Не удалось подключиться" : title, 26, NativeUi.INK, true);
        heading.setGravity(android.view.Gravity.CENTER);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        titleParams.topMargin = dp(26);
        content.addView(heading, titleParams);
        TextView text = label(message == null
                ? "Проверьте интернет и попробуйте ещё раз." : message, 16, NativeUi.MUTED, false);
        text.setGravity(android.view.Gravity.CENTER);
        text.setLineSpacing(dp(4), 1);
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        textParams.topMargin = dp(12);
        content.addView(text, textParams);
        MaterialButton retryButton = new MaterialButton(this);
        retryButton.setText("Попробовать снова");
        retryButton.setCornerRadius(dp(17));
        retryButton.setTextSize(16);
        retryButton.setOnClickListener(clicked -> { if (retry != null) retry.run(); });
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(58));
        buttonParams.topMargin = dp(24);
        content.addView(retryButton, buttonParams);
        scroll.addView(content, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        showContent(scroll, true);
    }

    /**
     * Shows a long Snackbar on root with up to four lines of text; null or blank messages are
     * dropped.
     */
    public void showMessage(String message) {
        // Callbacks may arrive after the Activity is gone; drop such feedback.
        if (destroyed || root == null || message == null || message.trim().isEmpty()) return;
        Snackbar snackbar = Snackbar.make(root, message, Snackbar.LENGTH_LONG);
        snackbar.setBackgroundTint(0xff263653);
        snackbar.setTextColor(Color.WHITE);
        snackbar.setTextMaxLines(4);
        // Keep the message above the tabs while they are shown.
        if (navigation.getVisibility() == View.VISIBLE) snackbar.setAnchorView(navigation);
        snackbar.show();
    }

    /**
     * Each result callback takes its pending Runnables and clears the fields before running them,
     * so the action itself can start a new request.
     */
    private void registerPermissions() {
        microphonePermission = registerForActivityResult(new ActivityResultContracts.RequestPermission(), granted -> {
            // When a callback exists, it runs instead of the default message; a denial without a
            // denied callback shows the microphone hint.
            Runnable action = granted ? microphoneGranted : microphoneDenied;
            microphoneGranted = null; microphoneDenied = null;
            // Permission results can arrive after the Activity is destroyed.
            if (action != null && !destroyed) { action.run(); return; }
            if (!granted && !destroyed)
                showMessage("Для разговора разрешите микрофон. Остальные функции доступны без него.");
        });
        notificationPermission = registerForActivityResult(new ActivityResultContracts.RequestPermission(), granted -> {
            // The completion callback runs whether or not permission was given; a denial also
            // shows the hint about incoming calls.
            Runnable action = notificationsComplete; notificationsComplete = null;
            if (action != null && !destroyed) action.run();
            if (!granted && !destroyed)
                showMessage("Без разрешения уведомлений входящий вызов не появится поверх других приложений.");
        });
    }

    /**
     * Without a denied callback, a refusal shows the default microphone message.
     */
    public void requestMicrophone(Runnable granted) {
        requestMicrophone(granted, null);
    }

    /** Runs {@code granted} once the microphone is allowed, or {@code denied} if the request is refused. */
    public void requestMicrophone(Runnable granted, Runnable denied) {
        // When permission is already held, granted runs at once on the caller's thread and no
        // dialog appears.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED) {
            if (granted != null) granted.run();
            return;
        }
        // A pending request keeps its callbacks; later calls are ignored.
        if (microphoneGranted != null) return;
        microphoneGranted = granted;
        microphoneDenied = denied;
        microphonePermission.launch(Manifest.permission.RECORD_AUDIO);
    }

    /** Runs {@code done} after the notification permission request, or at once if none is needed. */
    public void requestNotifications(Runnable done) {
        // Only Android 13 (API 33) and later need a runtime notification permission. While a
        // request is pending, later calls are dropped along with their callbacks.
        if (Build.VERSION.SDK_INT >= 33 && ContextCompat.checkSelfPermission(this,
                Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            if (notificationsComplete != null) return;
            notificationsComplete = done;
            notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS);
            return;
        }
        if (done != null) done.run();
    }

    /**
     * Earlier versions have no runtime notification permission, so they report true.
     */
    public boolean notificationsAllowed() {
        return Build.VERSION.SDK_INT < 33
                || ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED;
    }

    /** Opens the settings of the call notification channel. */
    public void openCallNotificationSettings() {
        try {
            // The channel id comes from NativeIntercomService.callChannel. If no settings screen
            // handles this intent, the app details page opens instead.
            startActivity(new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName())
                    .putExtra(Settings.EXTRA_CHANNEL_ID, NativeIntercomService.callChannel()));
        } catch (ActivityNotFoundException error) {
            openAppSettings();
        }
    }

    /**
     * Opens the full-screen intent setting on Android 14+, otherwise the call
     * channel settings.
     */
    public void openFullScreenCallSettings() {
        // API 34 and later have a separate screen for the full-screen intent permission; if it
        // cannot be opened, control falls through to the channel settings.
        if (Build.VERSION.SDK_INT >= 34) {
            try {
                startActivity(new Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,
                        Uri.parse("package:" + getPackageName())));
                return;
            } catch (ActivityNotFoundException ignored) {
                // Use the channel fallback below.
            }
        }
        openCallNotificationSettings();
    }

    /**
     * Last fallback for the other settings openers; when even this fails, only a message is shown.
     */
    public void openAppSettings() {
        try {
            startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + getPackageName())));
        } catch (ActivityNotFoundException error) {
            showMessage("Откройте настройки приложения «Доступ».");
        }
    }

    /** Opens the battery optimization exceptions, falling back to app details. */
    public void openCallBatterySettings() {
        try {
            startActivity(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
        } catch (ActivityNotFoundException error) {
            openAppSettings();
        }
    }

    /** Whether the app is exempt from battery optimizations. */
    public boolean callBatteryUnrestricted() {
        // A null PowerManager is reported as restricted.
        PowerManager power = (PowerManager) getSystemService(POWER_SERVICE);
        return power != null && power.isIgnoringBatteryOptimizations(getPackageName());
    }

    /**
     * Lets the window show over the lock screen, turn the screen on and keep
     * it on while a call is visible.
     */
    public void setCallWindowVisible(boolean visible) {
        // From API 27, the activity methods replace the older window flags for lock-screen display
        // and waking the screen.
        if (Build.VERSION.SDK_INT >= 27) {
            setShowWhenLocked(visible);
            setTurnScreenOn(visible);
        } else if (visible) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                    | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                    | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }
        Window window = getWindow();
        // The keep-screen-on flag is toggled the same way on every version.
        if (visible) window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        else window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /** Opens only https, mailto and tel links in another app. */
    public void openExternal(String target) {
        // The scheme is compared without case, so "HTTPS:" passes. Strings with no scheme, and
        // others such as http, are silently ignored.
        if (target == null) return;
        Uri uri = Uri.parse(target);
        String scheme = uri.getScheme();
        if (!"https".equalsIgnoreCase(scheme) && !"mailto".equalsIgnoreCase(scheme)
                && !"tel".equalsIgnoreCase(scheme)) return;
        try {
            // CATEGORY_BROWSABLE limits the handlers to activities that accept links opened from a
            // browser.
            startActivity(new Intent(Intent.ACTION_VIEW, uri).addCategory(Intent.CATEGORY_BROWSABLE));
        } catch (ActivityNotFoundException error) {
            showMessage("На телефоне не найдено приложение для этой ссылки.");
        }
    }

    /**
     * Returns the intent's data Uri only when TrustedUrl.document accepts its string form;
     * otherwise null.
     */
    private Uri validatedIncoming(Intent intent) {
        Uri candidate = intent == null ? null : intent.getData();
        return candidate != null && TrustedUrl.document(candidate.toString()) ? candidate : null;
    }

    private Intent sanitizedIntent(Intent source) {
        // The copy keeps the action and extras but replaces the data with the validated Uri or
        // null. A null source yields an empty intent.
        Intent copy = source == null ? new Intent() : new Intent(source);
        copy.setData(validatedIncoming(source));
        return copy;
    }

    /** Shows the window over the lock screen when the intent is for the live incoming call. */
    private void prepareIncomingWindow(Intent source) {
        // Every check must pass: the call action, a live call whose state is not "ended", and a
        // matching key. optString returns "" for a missing key, while a missing callKey extra is
        // null, so an intent without one never matches.
        NativeIntercom.Engine engine = NativeIntercom.existing();
        JSONObject live = engine == null ? null : engine.call;
        if (source != null
                && "org.velvebex.resident.INTERCOM_CALL".equals(source.getAction())
                && live != null
                && !"ended".equals(live.optString("state"))
                && live.optString("key").equals(source.getStringExtra("callKey"))) {
            setCallWindowVisible(true);
        }
    }

    /**
     * New intents take the same path as in onCreate: sanitize, store, maybe open the call window,
     * then pass to the screens.
     */
    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Intent sanitized = sanitizedIntent(intent);
        setIntent(sanitized);
        prepareIncomingWindow(sanitized);
        if (screens != null) screens.handleIntent(sanitized);
    }

    /**
     * Redraws the launch scene if it is still showing.
     */
    @Override protected void onResume() {
        super.onResume();
        if (launch != null && launch.getVisibility() == View.VISIBLE) launch.start();
        if (screens != null) screens.onResume();
    }

    @Override protected void onStop() {
        if (launch != null) launch.stop();
        if (screens != null) screens.onStop();
        super.onStop();
    }

    /**
     * The screens write their own state first, then the current tab key is added.
     */
    @Override protected void onSaveInstanceState(Bundle outState) {
        if (screens != null) screens.save(outState);
        outState.putString("native.selectedTab", selectedTab);
        super.onSaveInstanceState(outState);
    }

    /**
     * destroyed is set before anything else, so permission results and posted work that still
     * arrive are dropped. Pending launch fades are removed, and the callback fields are cleared.
     */
    @Override protected void onDestroy() {
        destroyed = true;
        ui.removeCallbacksAndMessages(null);
        if (launch != null) launch.stop();
        if (screens != null) screens.destroy();
        microphoneGranted = null; microphoneDenied = null; notificationsComplete = null;
        super.onDestroy();
    }

    /**
     * Converts dp to pixels, rounded. Example: 20dp at density 2.75 gives 55px.
     */
    public int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Returns the given duration, or 0 when NativeUi.motion disallows animation.
     */
    public long animationDuration(long normal) { return NativeUi.motion(this) ? normal : 0; }
    /**
     * Filled rectangle of one color with corner radius given in dp.
     */
    private GradientDrawable round(int color, int radiusDp) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(radiusDp));
        return drawable;
    }
    /**
     * Plain TextView; size is in sp, and medium picks the sans-serif-medium family.
     */
    private TextView label(String text, int sizeSp, int color, boolean medium) {
        TextView view = new TextView(this);
        view.setText(text);
        view.setTextSize(sizeSp);
        view.setTextColor(color);
        view.setTypeface(Typeface.create(medium ? "sans-serif-medium" : "sans-serif", Typeface.NORMAL));
        return view;
    }

    /** Launch screen shown until the first content is displayed. */
    private final class LaunchScene extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Drawable brand = ContextCompat.getDrawable(MainActivity.this, R.drawable.ic_velvebex_brand_white);
        private final Typeface heading = Typeface.create("sans-serif-medium", Typeface.NORMAL);
        private final Typeface body = Typeface.create("sans-serif", Typeface.NORMAL);

        LaunchScene() {
            super(MainActivity.this);
            setBackgroundColor(NativeUi.PAPER);
        }

        /**
         * start only requests a redraw; stop does nothing, since the scene draws a single static
         * frame.
         */
        void start() { invalidate(); }
        void stop() {}

        /**
         * Draws around a point at 43% of the height: a 92dp square tile with 28dp corners, the
         * logo inset 13dp on each side (66dp), the title baseline 106dp below the center, and the
         * tagline 140dp below it.
         */
        @Override protected void onDraw(Canvas canvas) {
            float cx = getWidth() / 2f;
            float cy = getHeight() * .43f;
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(NativeUi.BLUE);
            canvas.drawRoundRect(cx - dp(46), cy - dp(46), cx + dp(46), cy + dp(46), dp(28), dp(28), paint);
            if (brand != null) {
                brand.setBounds(Math.round(cx - dp(33)), Math.round(cy - dp(33)), Math.round(cx + dp(33)), Math.round(cy + dp(33)));
                brand.draw(canvas);
            }
            paint.setColor(NativeUi.INK);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTextSize(dp(32));
            paint.setTypeface(heading);
            canvas.drawText("Доступ", cx, cy + dp(106), paint);
            paint.setColor(NativeUi.MUTED);
            paint.setTextSize(dp(16));
            paint.setTypeface(body);
            canvas.drawText("Двери, камеры и звонки — рядом.", cx, cy + dp(140), paint);
        }
    }
}
