/*
 * Adds address autocomplete panels under the text fields of an address form: city, street, house
 * and a free-text search field. Each bound field watches its own edits, waits a short debounce,
 * then asks the resident address-suggest endpoint using the typed text combined with the form's
 * other fields, and lists the results as tappable rows under the field. Choosing a row parses the
 * suggestion into city, street and house and writes them back through the shared Form, whose
 * filling flag keeps those writes from starting new lookups. A static timestamp shared by all
 * panels pauses server lookups for a minute after the service reports itself unavailable. During
 * that pause the search field still lists locally known entries.
 */
package org.velvebex.resident;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewParent;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Supplier;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeAddressSuggest {
    /**
     * Caps the known entries listed for the search field; MAX_ITEMS caps remote rows and MAX_QUERY
     * caps the query length in characters.
     */
    private static final int MAX_LOCAL = 3;
    private static final int MAX_ITEMS = 5;
    private static final int MAX_QUERY = 100;
    /**
     * Debounce between the last edit and the lookup, also reused as the delay before re-checking
     * focus after the field blurs.
     */
    static final long DELAY_MS = 200L;
    /**
     * Length of the pause after the service is marked unavailable; while it runs, lookup renders
     * only local rows.
     */
    static final long RETRY_MS = 60_000L;
    /**
     * Minimum typed length for city, street and search panels; minChars lowers it to one for the
     * house panel.
     */
    static final int MIN_CHARS = 2;
    /**
     * Subtitle shown under every known-entry row.
     */
    static final String KNOWN_HOUSE = "Уже в «Доступе»";
    /**
     * Shown at the bottom of the panel only when at least one remote row was rendered.
     */
    static final String ATTRIBUTION = "Адреса — Яндекс Карты";
    /**
     * Locale used for every case fold, so Cyrillic text lowercases consistently no matter what the
     * device locale is.
     */
    private static final Locale RU = Locale.forLanguageTag("ru");
    /**
     * Street-type words, compared by isStreet against whole lowercase tokens after one trailing
     * dot is stripped, so "ул." and "ул" both count.
     */
    private static final Set<String> STREET_WORDS = new HashSet<>(Arrays.asList(
        "улица", "ул", "проспект", "пр-т", "просп", "переулок", "пер", "бульвар", "б-р",
        "шоссе", "ш", "площадь", "пл", "проезд", "пр-д", "набережная", "наб", "тупик", "аллея",
        "линия", "тракт", "спуск", "въезд", "дорога", "кольцо", "просека", "квартал", "кв-л",
        "микрорайон", "мкр", "мкр-н", "территория", "тер", "снт", "днт", "тсн", "километр",
        "км"
    ));
    /**
     * Uses find, not matches, so a region word anywhere counts as long as it stands as its own
     * token between the start, the end or whitespace; a part like "… область" matches.
     */
    private static final Pattern REGION = Pattern.compile("(?iu)(^|\\s)(россия|область|обл\\.?|край|республика|респ\\.?|район|р-н|округ|ао|автономн\\S*|федерации|городской округ|муниципальн\\S*|поселение)(\\s|$)");
    /**
     * Must match the whole part: an optional house prefix, digits with one optional letter, an
     * optional "/number", then any number of building or letter suffixes; "12а", "д. 5/2" and "10
     * к 2" match, "12-14" does not.
     */
    private static final Pattern HOUSE = Pattern.compile("(?iu)^(?:д\\.?\\s*|дом\\s+)?\\d+[\\p{L}]?(?:\\s*/\\s*\\d+[\\p{L}]?)?(?:\\s*(?:к|корп|корпус|с|стр|строение|лит|литера)\\.?\\s*[\\p{L}\\d]+)*$");
    /**
     * Removes the house prefix so Address.house keeps only the number and suffixes.
     */
    private static final Pattern HOUSE_PREFIX = Pattern.compile("(?iu)^(?:д\\.?\\s*|дом\\s+)");
    /**
     * Parts that begin with a microdistrict, residential-complex or quarter word are never taken
     * as a locality or city.
     */
    private static final Pattern DISTRICT = Pattern.compile("(?iu)^(микрорайон|мкр|жилой комплекс|жк|квартал)\\b.*");
    /**
     * elapsedRealtime in milliseconds until which lookups skip the server; 0 means available. It
     * is static, so one panel's result affects all panels, and it is only touched through
     * synchronized static methods.
     */
    private static long unavailableUntil;

    static synchronized boolean unavailableNow() {
        return unavailableUntil > SystemClock.elapsedRealtime();
    }

    private static synchronized void markUnavailable() {
        unavailableUntil = SystemClock.elapsedRealtime() + RETRY_MS;
    }

    private static synchronized void markAvailable() {
        unavailableUntil = 0;
    }

    /**
     * Same effect as markAvailable, but package-visible so code outside this class can lift the
     * pause.
     */
    static synchronized void resetAvailability() {
        unavailableUntil = 0;
    }

    /**
     * A parsed suggestion; each part goes through clean, so none is ever null and whitespace is
     * collapsed.
     */
    static final class Address {
        final String city;
        final String street;
        final String house;

        Address(String city, String street, String house) {
            this.city = clean(city);
            this.street = clean(street);
            this.house = clean(house);
        }

        @Override
        public String toString() {
            return city + " | " + street + " | " + house;
        }
    }

    /**
     * A locally known entry for the search field; choose runs after its label has been written
     * into the search field.
     */
    static final class Known {
        final String label;
        final Runnable choose;

        Known(String label, Runnable choose) {
            this.label = clean(label);
            this.choose = choose;
        }
    }

    /**
     * Selects which field a panel serves, and with it the minimum length, how query() builds the
     * request, which suggestions fits() keeps and which fields fill() writes.
     */
    enum Kind {
        CITY,
        STREET,
        HOUSE,
        FULL
    }

    /**
     * Registry of one address form's fields and their panels. Panels read the other fields lazily
     * at lookup time, so the order of the setter calls does not matter, and any field left unset
     * is simply skipped when writing.
     */
    static final class Form {
        private final NativeApi api;
        private final Supplier<String> space;
        private final List<NativeAddressSuggest> bound = new ArrayList<>();
        private TextInputEditText city;
        private TextInputEditText street;
        private TextInputEditText house;
        private TextInputEditText search;
        /**
         * Defaults to an empty list; search() replaces it only when given a non-null supplier.
         */
        private Supplier<List<Known>> known = Collections::emptyList;
        /**
         * Runs before a fill of every kind except CITY.
         */
        private Runnable beforeFill;
        /**
         * True while fill or filled writes fields; each panel's changed() returns early then, so
         * programmatic writes never trigger lookups. It is reset in finally so an exception cannot
         * leave every panel silenced.
         */
        private boolean filling;

        Form(NativeApi api, Supplier<String> space) {
            this.api = api;
            this.space = space;
        }

        Form city(TextInputEditText field) {
            city = field;
            bind(field, Kind.CITY);
            return this;
        }

        Form street(TextInputEditText field) {
            street = field;
            bind(field, Kind.STREET);
            return this;
        }

        Form house(TextInputEditText field) {
            house = field;
            bind(field, Kind.HOUSE);
            return this;
        }

        Form search(TextInputEditText field, Supplier<List<Known>> known) {
            search = field;
            if (known != null) this.known = known;
            bind(field, Kind.FULL);
            return this;
        }

        Form beforeFill(Runnable action) {
            beforeFill = action;
            return this;
        }

        /**
         * Returns the internal list itself, in the order the setters were called.
         */
        List<NativeAddressSuggest> bound() {
            return bound;
        }

        /**
         * A null field gets no panel.
         */
        private void bind(TextInputEditText field, Kind kind) {
            if (field != null) bound.add(NativeAddressSuggest.attach(this, field, kind));
        }

        /**
         * Missing field or text yields "", so callers can test isEmpty without null checks.
         */
        private String value(TextInputEditText field) {
            return field == null || field.getText() == null
                ? ""
                : clean(field.getText().toString());
        }

        /**
         * Besides the text, moves the cursor to the end and clears the error on the grandparent
         * when that is a TextInputLayout.
         */
        private void set(TextInputEditText field, String value) {
            if (field == null) return;
            field.setText(value);
            if (field.getText() != null) field.setSelection(field.getText().length());
            if (field.getParent() != null) {
                ViewParent parent = field.getParent().getParent();
                if (parent instanceof TextInputLayout) {
                    ((TextInputLayout) parent).setError(null);
                }
            }
        }

        /**
         * raw is the full suggestion text and is only written to the search field, when kind is
         * FULL.
         */
        void fill(Kind kind, Address address, String raw) {
            filling = true;
            try {
                if (beforeFill != null && kind != Kind.CITY) beforeFill.run();
                switch (kind) {
                    case CITY:
                        set(city, address.city);
                        break;
                    case STREET:
                        set(street, address.street);
                        // House is written only when the suggestion has one, so picking a bare
                        // street keeps a house the user already typed.
                        if (!address.house.isEmpty()) set(house, address.house);
                        // The city is replaced only when it was empty or when the suggested city
                        // contains the old text case-insensitively: old "каз" with suggested
                        // "Казань" is replaced, while a different city the user typed is kept.
                        String oldCity = value(city).toLowerCase(RU);
                        if (
                            !address.city.isEmpty()
                                && (
                                    oldCity.isEmpty()
                                        || address.city.toLowerCase(RU).contains(oldCity)
                                )
                        ) {
                            set(city, address.city);
                        }
                        break;
                    // Street and house are written as a pair, and only when the suggestion has a
                    // street; fits already ensures the house is non-empty for this kind.
                    case HOUSE:
                        if (!address.city.isEmpty()) set(city, address.city);
                        if (!address.street.isEmpty()) {
                            set(street, address.street);
                            set(house, address.house);
                        }
                        break;
                    // Reached only by FULL, which also copies the raw suggestion text into the
                    // search field.
                    default:
                        if (!address.city.isEmpty()) set(city, address.city);
                        if (!address.street.isEmpty()) {
                            set(street, address.street);
                            set(house, address.house);
                        }
                        if (kind == Kind.FULL) set(search, raw);
                }
            } finally {
                filling = false;
            }
        }

        /**
         * The label is written under the filling flag, but choose runs after the flag is cleared,
         * so any field writes it makes do trigger lookups.
         */
        void filled(Known item) {
            filling = true;
            try {
                set(search, item.label);
            } finally {
                filling = false;
            }
            item.choose.run();
        }
    }

    /**
     * Main-looper handler for the debounce and the delayed focus check.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Kept as one Runnable instance so removeCallbacks in cancel can find and drop the pending
     * debounce.
     */
    private final Runnable lookup = this::lookup;
    private final TextInputEditText field;
    private final Form form;
    private final Kind kind;
    private final LinearLayout list;
    private final LinearLayout rows;
    private final TextView attribution;
    /**
     * The request in flight, if any; generation is bumped by every cancel and lookup so a callback
     * can tell that it is stale.
     */
    private NativeApi.Call pending;
    /**
     * The view the panel is placed after and scrolled into view with: the enclosing
     * TextInputLayout, or the field itself.
     */
    private View box;
    private int generation;
    /**
     * Set while the field is detached from its window; lookups and responses are ignored then.
     */
    private boolean detached;

    /**
     * null becomes ""; runs of whitespace become one space and the ends are trimmed.
     */
    private static String clean(String value) {
        if (value == null) return "";
        return value.replaceAll("\\s+", " ").trim();
    }

    /**
     * Splits on commas and drops empty parts, so "a, , b" gives [a, b].
     */
    private static List<String> parts(String value) {
        List<String> result = new ArrayList<>();
        for (String part : clean(value).split(",")) {
            String item = part.trim();
            if (!item.isEmpty()) result.add(item);
        }
        return result;
    }

    static boolean isHouse(String value) {
        return HOUSE.matcher(clean(value)).matches();
    }

    static boolean isRegion(String value) {
        return REGION.matcher(clean(value)).find();
    }

    static boolean isStreet(String value) {
        // True when any single space-separated token is a street word.
        for (String word : clean(value).toLowerCase(RU).split(" ")) {
            if (word.endsWith(".")) word = word.substring(0, word.length() - 1);
            if (STREET_WORDS.contains(word)) return true;
        }
        return false;
    }

    /**
     * First part that is not a region, district, street or house, or "" when none is left.
     */
    private static String locality(List<String> list) {
        for (String item : list) {
            if (
                !isRegion(item)
                    && !DISTRICT.matcher(item).matches()
                    && !isStreet(item)
                    && !isHouse(item)
            ) {
                return item;
            }
        }
        return "";
    }

    /**
     * Structured city, street or house fields in the item win outright; only when all three are
     * empty is the text of title, subtitle and value taken apart.
     */
    static Address parse(JSONObject item) {
        String title = clean(NativeModels.text(item, "title"));
        String subtitle = clean(NativeModels.text(item, "subtitle"));
        String full = clean(NativeModels.text(item, "value"));
        String city = clean(item.optString("city", ""));
        String street = clean(item.optString("street", ""));
        String house = clean(item.optString("house", ""));
        if (!city.isEmpty() || !street.isEmpty() || !house.isEmpty()) {
            return new Address(city, street, house);
        }

        // Title is split when present, otherwise the full value.
        List<String> source = parts(title.isEmpty() ? full : title);
        String found = "";
        // The last part is taken as the house only when more than one part exists: "ул. Ленина, д.
        // 5" gives street "ул. Ленина" and house "5", while a lone "5" stays as street text.
        if (source.size() > 1 && isHouse(source.get(source.size() - 1))) {
            found = HOUSE_PREFIX.matcher(source.remove(source.size() - 1)).replaceFirst("");
        }
        String streetText = String.join(", ", source);
        // Without a house and without a street word, the whole text is treated as a city, unless
        // it looks like a region or district, in which case an empty Address results, which fits
        // rejects for every kind.
        if (found.isEmpty() && !isStreet(streetText)) {
            return isRegion(streetText) || DISTRICT.matcher(streetText).matches()
                ? new Address("", "", "")
                : new Address(streetText, "", "");
        }

        // The locality comes first from the subtitle; failing that, the full value is scanned from
        // its last part backwards for a part not already inside the street text, not equal to the
        // house, and not a region, street or house.
        String local = locality(parts(subtitle));
        if (local.isEmpty()) {
            List<String> all = parts(full);
            for (int i = all.size() - 1; i >= 0 && local.isEmpty(); i--) {
                String part = all.get(i);
                if (
                    !streetText.contains(part)
                        && !part.equals(found)
                        && !isRegion(part)
                        && !isStreet(part)
                        && !isHouse(part)
                ) {
                    local = part;
                }
            }
        }
        return new Address(local, streetText, found);
    }

    /**
     * Builds a hidden panel holding a rows container and an attribution label; the polite live
     * region lets accessibility services announce content changes.
     */
    private NativeAddressSuggest(Form owner, TextInputEditText text, Kind type) {
        form = owner;
        field = text;
        kind = type;
        Context context = text.getContext();
        list = NativeUi.column(context);
        list.setTag("address-suggestions");
        list.setBackground(NativeUi.background(NativeUi.SURFACE, 16, context));
        list.setElevation(NativeUi.dp(context, 2));
        list.setVisibility(View.GONE);
        list.setPadding(0, NativeUi.dp(context, 4), 0, NativeUi.dp(context, 6));
        list.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        list.setContentDescription("Подсказки адреса");
        rows = NativeUi.column(context);
        list.addView(rows, new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ));
        attribution = NativeUi.text(context, ATTRIBUTION, 11, 500, NativeUi.MUTED);
        attribution.setTag("address-attribution");
        attribution.setPadding(NativeUi.dp(context, 16), NativeUi.dp(context, 4), NativeUi.dp(context, 16), 0);
        attribution.setGravity(Gravity.END);
        list.addView(attribution, new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ));
    }

    /**
     * Climbs from the field to the nearest TextInputLayout ancestor, falling back to the field
     * itself, and inserts the panel right after it only when its parent is a LinearLayout;
     * otherwise the panel is not added to any layout, though the listeners are still installed.
     */
    private static NativeAddressSuggest attach(Form owner, TextInputEditText text, Kind kind) {
        NativeAddressSuggest panel = new NativeAddressSuggest(owner, text, kind);
        View anchor = text;
        View input = text;
        while (!(anchor instanceof TextInputLayout) && anchor.getParent() instanceof View) {
            anchor = (View) anchor.getParent();
        }
        if (anchor instanceof TextInputLayout) input = anchor;
        panel.box = input;
        ViewParent parent = input.getParent();
        if (parent instanceof LinearLayout) {
            LinearLayout layout = (LinearLayout) parent;
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            );
            // The negative top margin pulls the panel 10dp up so it sits tight under the input.
            params.topMargin = -NativeUi.dp(text.getContext(), 10);
            params.bottomMargin = NativeUi.dp(text.getContext(), 14);
            layout.addView(
                panel.list,
                layout.indexOfChild(input) + 1,
                params
            );
        }
        text.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence value, int start, int count, int after) {}

            public void onTextChanged(CharSequence value, int start, int before, int count) {}

            public void afterTextChanged(Editable value) {
                panel.changed();
            }
        });
        // Wraps the existing focus listener so its behaviour is kept; on blur, hiding is posted
        // after DELAY_MS and skipped if focus has moved into the panel.
        View.OnFocusChangeListener previous = text.getOnFocusChangeListener();
        text.setOnFocusChangeListener((view, focused) -> {
            if (previous != null) previous.onFocusChange(view, focused);
            if (!focused) panel.handler.postDelayed(panel::hideIfUnfocused, DELAY_MS);
        });
        // Detaching cancels any debounce or request; reattaching only clears the flag, and the
        // next edit starts a fresh lookup.
        text.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            public void onViewAttachedToWindow(View view) {
                panel.detached = false;
            }

            public void onViewDetachedFromWindow(View view) {
                panel.detached = true;
                panel.cancel();
            }
        });
        return panel;
    }

    LinearLayout view() {
        return list;
    }

    Kind kind() {
        return kind;
    }

    TextInputEditText field() {
        return field;
    }

    /**
     * House panels accept a single character, so a one-digit house number already triggers a
     * lookup.
     */
    private int minChars() {
        return kind == Kind.HOUSE ? 1 : MIN_CHARS;
    }

    private String typed() {
        return form.value(field);
    }

    /**
     * Every real edit cancels the previous lookup; the panel hides when the field is disabled, the
     * text is too short, or a house is typed with no street, and otherwise a lookup is debounced.
     */
    private void changed() {
        if (form.filling) return;
        cancel();
        String query = typed();
        if (
            !field.isEnabled()
                || query.length() < minChars()
                || kind == Kind.HOUSE && form.value(form.street).isEmpty()
        ) {
            hide();
            return;
        }
        handler.postDelayed(lookup, DELAY_MS);
    }

    /**
     * Adds context from the form: a street query is prefixed with the city unless it already
     * contains it, for example city "Казань" with "ленина" gives "Казань, ленина", and a house
     * query is always city, street, house. Above 100 characters the city is dropped (house) or the
     * bare text is used, and anything still longer is cut to 100.
     */
    String query(String value) {
        String city = form.value(form.city);
        String street = form.value(form.street);
        String lower = value.toLowerCase(RU);
        String result = kind == Kind.STREET
            && !city.isEmpty()
            && !lower.contains(city.toLowerCase(RU))
            ? city + ", " + value
            : value;
        if (kind == Kind.HOUSE) {
            result = (city.isEmpty() ? "" : city + ", ") + street + ", " + value;
        }
        if (result.length() > MAX_QUERY) {
            result = kind == Kind.HOUSE ? street + ", " + value : value;
        }
        return result.length() > MAX_QUERY ? result.substring(0, MAX_QUERY) : result;
    }

    /**
     * Bumping generation here makes callbacks of any request already sent see a mismatch, even if
     * its cancel has no effect.
     */
    private void cancel() {
        handler.removeCallbacks(lookup);
        generation++;
        if (pending != null) {
            pending.cancel();
            pending = null;
        }
    }

    /**
     * Only the search panel matches known entries. Every comma- or space-separated word must occur
     * in the lowercase label, and labels that are empty never match; "лен 5" matches "ул. Ленина,
     * 5". Stops after three matches.
     */
    private List<Known> knownMatches(String query) {
        List<Known> result = new ArrayList<>();
        if (kind != Kind.FULL) return result;
        String[] needles = query.toLowerCase(RU).replace(',', ' ').trim().split("\\s+");
        List<Known> items = form.known.get();
        if (items == null) return result;
        for (Known item : items) {
            String label = item.label.toLowerCase(RU);
            boolean match = !label.isEmpty();
            for (String needle : needles) {
                if (!needle.isEmpty() && !label.contains(needle)) {
                    match = false;
                    break;
                }
            }
            if (match) result.add(item);
            if (result.size() >= MAX_LOCAL) break;
        }
        return result;
    }

    private void lookup() {
        String query = typed();
        // Checked again because the field may have been detached or edited during the debounce.
        if (detached || query.length() < minChars()) return;
        List<Known> local = knownMatches(query);
        if (unavailableNow()) {
            render(local, null);
            return;
        }
        // Local matches are shown at once, so they appear while the request is still running.
        if (!local.isEmpty()) render(local, null);
        int version = ++generation;
        // "work" only when the supplier returns exactly that string; anything else, including
        // null, sends "home".
        String space = "work".equals(form.space == null ? null : form.space.get()) ? "work" : "home";
        try {
            pending = form.api.get(
                "/resident/address/suggest?q=" + NativeApi.query(query(query))
                    + "&space=" + space,
                new NativeApi.Callback() {
                    // Drops responses superseded by a newer lookup or a changed field.
                    private boolean current() {
                        // A newer lookup or cancel has moved generation on, so this response is
                        // dropped and pending, which now belongs to that newer request, is left
                        // alone.
                        if (version != generation) return false;
                        pending = null;
                        // Also drops the response if the text changed since the request was sent.
                        return !detached && query.equals(typed());
                    }

                    public void success(JSONObject body) {
                        if (!current()) return;
                        // A missing body or a false or absent available flag starts the pause, and
                        // only local rows are shown.
                        if (body != null && body.optBoolean("available", false)) {
                            markAvailable();
                            render(local, body.optJSONArray("suggestions"));
                        } else {
                            markUnavailable();
                            render(local, null);
                        }
                    }

                    public void failure(NativeApi.ApiError error) {
                        if (!current()) return;
                        // Only a 404 starts the pause; other errors just fall back to local rows.
                        if (error.status == 404) markUnavailable();
                        render(local, null);
                    }
                }
            );
        } catch (RuntimeException ignored) {
            pending = null;
            render(local, null);
        }
    }

    /**
     * CITY keeps city-only results whose title is not region-like; STREET needs a street, HOUSE
     * needs a house, and FULL needs a city or a street.
     */
    private boolean fits(Address address, String title) {
        switch (kind) {
            case CITY:
                return !address.city.isEmpty()
                    && address.street.isEmpty()
                    && address.house.isEmpty()
                    && !isRegion(title);
            case STREET:
                return !address.street.isEmpty();
            case HOUSE:
                return !address.house.isEmpty();
            default:
                return !address.city.isEmpty() || !address.street.isEmpty();
        }
    }

    /**
     * Local rows come first, then up to five remote rows. Duplicates are keyed on title and
     * subtitle before the fits check, so a repeat of a rejected item is skipped too. remoteCount
     * counts only rows actually added, and an empty result hides the panel.
     */
    private void render(List<Known> local, JSONArray remote) {
        rows.removeAllViews();
        int count = 0;
        for (Known item : local) {
            rows.addView(
                row(item.label, KNOWN_HOUSE, () -> chooseKnown(item)),
                new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                )
            );
            count++;
        }
        Set<String> seen = new HashSet<>();
        int remoteCount = 0;
        if (remote != null) {
            for (int i = 0; i < remote.length() && remoteCount < MAX_ITEMS; i++) {
                JSONObject item = remote.optJSONObject(i);
                if (item == null) continue;
                String title = clean(NativeModels.text(item, "title"));
                String subtitle = clean(NativeModels.text(item, "subtitle"));
                String value = clean(NativeModels.text(item, "value"));
                // Without a value, the text used on choose falls back to "title, subtitle", or
                // just the title.
                if (value.isEmpty()) value = subtitle.isEmpty() ? title : title + ", " + subtitle;
                if (title.isEmpty() || !seen.add(title + "\n" + subtitle)) continue;
                Address address = parse(item);
                if (!fits(address, title)) continue;
                String raw = value;
                rows.addView(
                    row(title, subtitle, () -> choose(address, raw)),
                    new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                    )
                );
                count++;
                remoteCount++;
            }
        }
        if (count == 0) {
            hide();
            return;
        }
        attribution.setVisibility(remoteCount > 0 ? View.VISIBLE : View.GONE);
        boolean wasVisible = isShowing();
        list.setVisibility(View.VISIBLE);
        list.setContentDescription("Подсказки адреса: " + count);
        // A count is announced when the panel first appears or when remote rows arrived, not when
        // local rows are redrawn in a panel already shown.
        if (!wasVisible || remoteCount > 0) {
            list.announceForAccessibility(
                count == 1 ? "Найден один адрес" : "Найдено адресов: " + count
            );
        }
        // Posted so reveal runs after layout, once the panel has a height.
        list.post(this::reveal);
    }

    /**
     * Builds one tappable row of at least 48dp; the ripple foreground is set only when the theme
     * resolves selectableItemBackground.
     */
    private View row(String title, String subtitle, Runnable choose) {
        Context context = field.getContext();
        LinearLayout result = NativeUi.column(context);
        result.setTag("address-suggestion");
        result.setGravity(Gravity.CENTER_VERTICAL);
        result.setMinimumHeight(NativeUi.dp(context, 48));
        result.setPadding(
            NativeUi.dp(context, 16),
            NativeUi.dp(context, 10),
            NativeUi.dp(context, 16),
            NativeUi.dp(context, 10)
        );
        result.addView(NativeUi.text(context, title, 16, 650, NativeUi.INK));
        if (!subtitle.isEmpty()) {
            NativeUi.space(result, 3);
            result.addView(NativeUi.text(context, subtitle, 13, 500, NativeUi.MUTED));
        }
        result.setClickable(true);
        result.setFocusable(true);
        result.setContentDescription(subtitle.isEmpty() ? title : title + ", " + subtitle);
        TypedValue touch = new TypedValue();
        if (
            context.getTheme().resolveAttribute(
                android.R.attr.selectableItemBackground,
                touch,
                true
            )
        ) {
            result.setForeground(AppCompatResources.getDrawable(context, touch.resourceId));
        }
        result.setOnClickListener(view -> choose.run());
        return result;
    }

    /**
     * Cancels first so no lookup lands after the choice; fill writes under the filling flag, and
     * focus is put back on the field.
     */
    private void choose(Address address, String raw) {
        cancel();
        hide();
        form.fill(kind, address, raw);
        field.requestFocus();
        field.announceForAccessibility("Выбран адрес: " + raw);
    }

    /**
     * Unlike choose, focus is not requested here, since the chosen entry's own action runs
     * afterwards.
     */
    private void chooseKnown(Known item) {
        cancel();
        hide();
        form.filled(item);
        field.announceForAccessibility("Выбран дом: " + item.label);
    }

    /**
     * Finds the nearest ScrollView ancestor and maps the input and panel bounds into its
     * coordinates. Example: visible height 600, scrollY 0, input top 400, panel bottom 900 gives
     * target 392 and bottom 908; 908 exceeds 600, so target becomes min(392, 308) = 308. When the
     * panel already fits, it only scrolls up, to show an input above the view.
     */
    private void reveal() {
        if (!isShowing() || list.getHeight() == 0 || box == null) return;
        ScrollView scroll = null;
        ViewParent parent = list.getParent();
        while (parent != null && scroll == null) {
            if (parent instanceof ScrollView) scroll = (ScrollView) parent;
            else parent = parent.getParent();
        }
        if (scroll == null) return;
        Rect input = new Rect(0, 0, box.getWidth(), box.getHeight());
        Rect panel = new Rect(0, 0, list.getWidth(), list.getHeight());
        scroll.offsetDescendantRectToMyCoords(box, input);
        scroll.offsetDescendantRectToMyCoords(list, panel);
        int height = scroll.getHeight() - scroll.getPaddingTop() - scroll.getPaddingBottom();
        if (height <= 0) return;
        int margin = NativeUi.dp(scroll.getContext(), 8);
        int target = Math.max(0, input.top - margin);
        int bottom = panel.bottom + margin;
        int current = scroll.getScrollY();
        if (bottom > current + height) target = Math.min(target, bottom - height);
        else if (target >= current) return;
        if (target == current) return;
        // Smooth scrolling only when NativeUi.motion allows it; otherwise the view jumps.
        if (NativeUi.motion(scroll.getContext())) scroll.smoothScrollTo(0, target);
        else scroll.scrollTo(0, target);
    }

    private void hideIfUnfocused() {
        // Keeps the panel while focus is on the field or anywhere inside the panel.
        if (!field.hasFocus() && !list.hasFocus() && list.findFocus() == null) hide();
    }

    private void hide() {
        // Rows are cleared as well as hidden, so an old list never shows again before a fresh
        // render.
        rows.removeAllViews();
        list.setVisibility(View.GONE);
    }

    boolean isShowing() {
        return list.getVisibility() == View.VISIBLE;
    }
}
