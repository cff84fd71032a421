/*
 * Decides whether a camera JSON object is an intercom. The artwork file and the caption are both
 * chosen from that single test.
 */
package org.velvebex.resident;

import java.util.Locale;

import org.json.JSONObject;

public final class NativeCameraArtwork {

    private NativeCameraArtwork() {
    }

    public static boolean isIntercom(JSONObject camera) {
        String kind = NativeModels.text(camera, "kind");
        // A non-empty kind decides on its own. Only when kind is empty is the name matched against
        // keywords, lowercased with Locale.ROOT so the device locale has no effect.
        if (!kind.isEmpty()) return "intercom".equals(kind);
        String name = NativeModels.text(camera, "name").trim().toLowerCase(Locale.ROOT);
        return name.contains("домофон") || name.contains("сокол")
                || name.contains("sokol") || name.equals("основной вход");
    }

    public static String file(JSONObject camera) {
        return isIntercom(camera) ? "camera-intercom-v3.webp" : "camera-surveillance-v3.webp";
    }

    public static String detail(JSONObject camera) {
        return isIntercom(camera) ? "Камера домофона" : "Камера у дома";
    }
}
