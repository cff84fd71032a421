/*
 * Restarts the intercom foreground service after a device boot or an update of this app. It does
 * so only when the user is unlocked, the stored "background" preference is on, background
 * notifications are allowed and a session was stored earlier.
 */
package org.velvebex.resident;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.UserManager;

public class NativeIntercomBootReceiver extends BroadcastReceiver {
  /**
   * All three conditions must hold; a missing UserManager counts as not allowed.
   */
  static boolean settingsAllowRestore(Context context) {
    final UserManager users = (UserManager) context.getSystemService(Context.USER_SERVICE);
    return users != null && users.isUserUnlocked()
        && context.getSharedPreferences("velvebex-native-calls", Context.MODE_PRIVATE).getBoolean("background", false)
        && NativeIntercomService.backgroundNotificationsAllowed(context);
  }

  /**
   * Kept overridable so another NativeApi can be supplied in its place.
   */
  protected NativeApi createApi(Context context) { return new NativeApi(context); }

  @Override public void onReceive(Context context, Intent intent) {
    if (intent == null) return;
    final String action = intent.getAction();
    // Any other broadcast action is ignored.
    if (!Intent.ACTION_BOOT_COMPLETED.equals(action) && !Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)) return;
    if (!settingsAllowRestore(context)) return;
    // Restore the intercom service only when a session was stored earlier.
    try (NativeApi api = createApi(context.getApplicationContext())) {
      if (!api.hasStoredSession()) return;
      // The service is started with the restore action so it can tell this start apart from
      // others.
      context.startForegroundService(new Intent(context, NativeIntercomService.class).setAction(NativeIntercomService.ACTION_RESTORE));
    } catch (RuntimeException ignored) {}
  }
}
