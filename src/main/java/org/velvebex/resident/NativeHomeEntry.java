/*
 * Picks the camera and the door to use for an entry task from the home and access JSON. camera()
 * tries candidate sources in a fixed order: the task's own cameraId, then cameras named by task
 * routes, then cameras linked from doors, then a keyword match on the camera's own text, then the
 * first camera present. door() takes the chosen camera and resolves its door through routes, then
 * through the door's cameraId, then through the single-door case. Both methods share the private
 * find() helper, which matches entries by "id".
 */
package org.velvebex.resident;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeHomeEntry {
    private NativeHomeEntry() {}

    static JSONObject camera(JSONObject home, JSONObject access, JSONObject task) {
        JSONArray cameras = NativeModels.array(home, "cameras"); JSONArray doors = NativeModels.array(access, "doors");
        // An explicit cameraId on the task wins outright, and the later fallbacks are only tried
        // when it is empty or matches no camera.
        JSONObject direct = find(cameras, NativeModels.text(task, "cameraId")); if (direct != null) return direct;
        JSONArray routes = NativeModels.array(task, "routes");
        // Routes are scanned in array order, and the first route whose cameraId resolves to a real
        // camera is returned; null route entries are skipped.
        for (int i = 0; i < routes.length(); i++) { JSONObject route = routes.optJSONObject(i); JSONObject found = route == null ? null : find(cameras, route.optString("cameraId")); if (found != null) return found; }
        for (int i = 0; i < doors.length(); i++) { JSONObject door = doors.optJSONObject(i); JSONObject found = door == null ? null : find(cameras, door.optString("cameraId")); if (found != null) return found; }
        // The kind, name and displayName are lowercased with Locale.ROOT so the substring test
        // does not depend on the device locale. A null entry becomes "", which contains no
        // keyword.
        for (int i = 0; i < cameras.length(); i++) { JSONObject item = cameras.optJSONObject(i); String value = item == null ? "" : (item.optString("kind") + " " + item.optString("name") + " " + item.optString("displayName")).toLowerCase(Locale.ROOT); if (value.contains("intercom") || value.contains("домофон") || value.contains("калитк") || value.contains("sokol")) return item; }
        // This is the last resort: the first non-null camera object, or null when the array is
        // empty or holds only non-objects.
        for (int i = 0; i < cameras.length(); i++) if (cameras.optJSONObject(i) != null) return cameras.optJSONObject(i);
        return null;
    }

    /**
     * Passing an empty task means there are no routes, so the door is found only by cameraId or
     * the single-door rule.
     */
    static JSONObject door(JSONObject access, JSONObject camera) { return door(access, camera, new JSONObject()); }
    static JSONObject door(JSONObject access, JSONObject camera, JSONObject task) {
        JSONArray doors = NativeModels.array(access, "doors"); String cameraId = camera == null ? "" : camera.optString("id"); String doorId = "";
        JSONArray routes = NativeModels.array(task, "routes");
        // Only routes for this camera that have a doorId count. Example: routes {c1,d1} and
        // {c1,d1} give d1, but {c1,d1} and {c1,d2} are ambiguous and return null at once.
        for (int i = 0; i < routes.length(); i++) { JSONObject route = routes.optJSONObject(i); if (route == null || cameraId.isEmpty() || !cameraId.equals(route.optString("cameraId"))) continue; String value = route.optString("doorId"); if (value.isEmpty()) continue; if (!doorId.isEmpty() && !doorId.equals(value)) return null; doorId = value; }
        // Once routes have named a door, an unknown doorId returns null instead of falling through
        // to the cameraId search.
        if (!doorId.isEmpty()) return find(doors, doorId);
        for (int i = 0; i < doors.length(); i++) { JSONObject item = doors.optJSONObject(i); if (item != null && !cameraId.isEmpty() && cameraId.equals(item.optString("cameraId"))) return item; }
        // With exactly one door, that door is returned even when the camera is null or points
        // elsewhere.
        return doors.length() == 1 ? doors.optJSONObject(0) : null;
    }
    /**
     * An empty or null id never matches, and with duplicate ids the first entry wins.
     */
    private static JSONObject find(JSONArray array, String id) { if (id == null || id.isEmpty()) return null; for (int i = 0; i < array.length(); i++) { JSONObject item = array.optJSONObject(i); if (item != null && id.equals(item.optString("id"))) return item; } return null; }
}
