/*
 * Checks and normalises concierge phone numbers and opens the device dialer with them. Problems
 * are shown as activity messages instead of being thrown.
 */
package org.velvebex.resident;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

final class NativeConcierge {

    private NativeConcierge() {
    }

    static boolean phone(String value) {
        // Accepts a plus sign, a non-zero first digit, and 7 to 15 digits in total.
        return value != null && value.matches("\\+[1-9][0-9]{6,14}");
    }

    static String normalize(String source) {
        String value = source == null ? "" : source.replaceAll("[\\s()—–-]", "");
        // Spaces, brackets and dashes are removed first, so 8 (900) 123-45-67 becomes 89001234567
        // and then +79001234567. Any other bare digit string only gains a plus.
        if (value.matches("8[0-9]{10}")) return "+7" + value.substring(1);
        if (value.matches("[1-9][0-9]{6,14}")) return "+" + value;
        return value;
    }

    static Intent intent(String phone) {
        return phone(phone)
                ? new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", phone, null))
                : null;
    }

    /**
     * Uses ACTION_DIAL, which fills in the number without calling it. An invalid number or a
     * device with no dialer app only produces a message.
     */
    static void dial(MainActivity activity, String phone) {
        Intent intent = intent(phone);
        if (intent == null) {
            activity.showMessage("Номер консьержа пока не указан.");
            return;
        }
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException ignored) {
            activity.showMessage("На устройстве нет приложения для телефонных звонков.");
        }
    }
}
