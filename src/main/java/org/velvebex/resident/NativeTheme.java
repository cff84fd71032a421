/*
 * Forces the light appearance: any stored non-light value under "mode" in the
 * "velvebex-appearance" preferences is rewritten to "light", then AppCompat's default night mode
 * is set to off.
 */
package org.velvebex.resident;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.appcompat.app.AppCompatDelegate;

/** Приложение всегда использует светлую тему; сохранённый иной режим сбрасывается. */
final class NativeTheme {
    private NativeTheme() {}

    static void initialize(Context context) {
        SharedPreferences preferences =
                context.getSharedPreferences("velvebex-appearance", Context.MODE_PRIVATE);
        // The write happens only when the key exists and holds another value, so an absent key
        // stays absent and an existing "light" causes no write.
        if (preferences.contains("mode") && !"light".equals(preferences.getString("mode", "light")))
            preferences.edit().putString("mode", "light").apply();
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
    }
}
