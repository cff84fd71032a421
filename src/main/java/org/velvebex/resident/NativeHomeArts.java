/*
 * Lists the known home artwork ids with their display titles in insertion order. It also maps an
 * id to its asset path and puts a default in place of unknown ids.
 */
package org.velvebex.resident;

import java.util.LinkedHashMap;
import java.util.Map;

final class NativeHomeArts {

    static final Map<String, String> CATALOGUE = new LinkedHashMap<>();

    static {
        CATALOGUE.put("apartment-courtyard", "Тихий двор");
        CATALOGUE.put("apartment-city", "Городской ритм");
        CATALOGUE.put("apartment-sunrise", "Утро дома");
        CATALOGUE.put("apartment-modern", "Современный квартал");
        CATALOGUE.put("private-garden", "Дом с садом");
        CATALOGUE.put("private-modern", "Современный дом");
        CATALOGUE.put("private-cozy", "Уютный дом");
        CATALOGUE.put("private-steppe", "Степной простор");
        CATALOGUE.put("private-evening", "Тёплый вечер");
        CATALOGUE.put("private-cottage", "Загородный дом");
        CATALOGUE.put("apartment-warm", "Тёплый квартал");
        CATALOGUE.put("apartment-riverside", "Дом у воды");
    }

    private NativeHomeArts() {
    }

    static String asset(String homeArtId, boolean privateHome) {
        // Unknown or null ids fall back according to home type. For example, an unknown id with
        // privateHome true gives homes/private-garden.webp.
        String fallback = privateHome ? "private-garden" : "apartment-courtyard";
        String value = CATALOGUE.containsKey(homeArtId) ? homeArtId : fallback;
        return "homes/" + value + ".webp";
    }
}
