package org.velvebex.resident;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.textfield.TextInputEditText;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class NativeScreens {
    private final MainActivity host;
    private final NativeApi api;

    private String chosenSpace;
    private JSONObject user;
    private final ArrayDeque<String> history = new ArrayDeque<>();
    private JSONObject housing = new JSONObject();
    private JSONObject customization = new JSONObject();
    private String screen;
    private String banner;
    private boolean dead;

    /**
     * Builds the places list for the current space: memberships first, then pending or rejected
     * requests, then the chat and add actions.
     */
    private void renderHomes() {
        NativeSpace.Copy copy = copy();
        String space = currentSpace();
        boolean work = "work".equals(space);

        heading(copy.place, copy.placeHint);

        List<JSONObject> memberships = new ArrayList<>();
        List<JSONObject> pending = new ArrayList<>();
        JSONArray accesses = array(housing, "memberships");
        JSONArray requests = array(housing, "requests");
        for (int i = 0; i < accesses.length(); i++) {
            JSONObject access = accesses.optJSONObject(i);
            // Entries are matched after passing their space through NativeSpace.of, the same way
            // housesIn filters houses, so both screens agree on which space an entry belongs to.
            if (access != null && NativeSpace.of(access.optString("space")).equals(space)) {
                memberships.add(access);
            }
        }
        for (int i = 0; i < requests.length(); i++) {
            JSONObject request = requests.optJSONObject(i);
            if (request != null && NativeSpace.of(request.optString("space")).equals(space)) {
                pending.add(request);
            }
        }

        // This block and the add-another button at the end never both show, because they test
        // opposite conditions on the same two lists.
        if (memberships.isEmpty() && pending.isEmpty()) {
            empty(copy.emptyTitle, copy.emptyText, work ? "▣" : "⌂");
            add(NativeUi.button(host, copy.addFirst, true, () -> go("add-house")));
        }

        for (JSONObject access : memberships) {
            MaterialCardView card = NativeUi.card(host, NativeUi.SURFACE);
            LinearLayout column = NativeUi.inside(card);
            // The saved home art applies only to the house it was chosen for. Every other card
            // gets an empty art id, and the asset is then picked only by the private flag.
            String activeHomeArt = access.optString("houseId").equals(customization.optString("houseId"))
                    ? customization.optString("homeArtId") : "";
            column.addView(new NativeUi.Art(host, NativeHomeArts.asset(
                    activeHomeArt, "private".equals(access.optString("homeType"))), 0xff395bff),
                    new LinearLayout.LayoutParams(-1, NativeUi.dp(host, 175)));
            NativeUi.space(column, 12);
            column.addView(NativeUi.text(host, NativeSpace.placeTitle(access), 20, 750, NativeUi.INK));
            NativeUi.space(column, 8);
            column.addView(NativeUi.text(host, NativeSpace.placeDetails(access) + " · " + status(access.optString("status")),
                    14, 550, NativeUi.MUTED));
            NativeUi.space(column, 16);

            // A membership counts as selected by its premise_id, not its houseId, so two premises
            // in one house are told apart.
            boolean active = access.optString("premise_id").equals(housing.optString("activePremiseId"));
            // Only memberships with status "active" can be selected. Other statuses show no select
            // button.
            if ("active".equals(access.optString("status"))) {
                MaterialButton choose = NativeUi.button(host, active ? "Сейчас выбран" : copy.choose, !active,
                        () -> api.post("/resident/housing/select", json("premiseId", access.optString("premise_id")),
                                callback(result -> {
                                    chosenSpace = space;
                                    // The chosen premise is remembered per user id and space, so
                                    // without a loaded user nothing is stored and only the
                                    // in-memory choice changes.
                                    if (user != null) {
                                        NativeSpace.Memory.write(host, user.optString("id"), space,
                                                access.optString("premise_id"));
                                    }
                                    screen = "home";
                                    loadCabinet();
                                })));
                column.addView(choose);
            }
            if (active) {
                NativeUi.space(column, 10);
                column.addView(NativeUi.button(host, copy.appearance, false, () -> go("home-art")));
            }
            add(card);
        }

        for (JSONObject request : pending) {
            MaterialCardView card = NativeUi.card(host, NativeUi.LILAC);
            LinearLayout column = NativeUi.inside(card);
            column.addView(NativeUi.text(host, status(request.optString("status")), 13, 700, NativeUi.ACCENT));
            NativeUi.space(column, 10);
            String fullAddress = request.optString("city") + ", " + request.optString("street") + ", " + request.optString("number");
            boolean privateHome = "private".equals(request.optString("homeType"));
            // Work requests are titled by organization name when it is set, with the address moved
            // into the details line.
            String title = work && !request.optString("name").isEmpty() ? request.optString("name") : fullAddress;
            column.addView(NativeUi.text(host, title, 20, 750, NativeUi.INK));
            NativeUi.space(column, 8);
            String details = work
                    ? (request.optString("name").isEmpty() ? "" : fullAddress + " · ")
                        + (privateHome ? "Организация целиком"
                        : "Вход " + NativeSpace.bareUnit(request.optString("entrance"))
                        + " · офис " + NativeSpace.bareUnit(request.optString("apartment")))
                    : (privateHome ? "Частный дом" : "Подъезд " + request.optString("entrance") + " · квартира " + request.optString("apartment"));
            column.addView(NativeUi.text(host, details, 14, 500, NativeUi.MUTED));
            if (!request.optString("reason").isEmpty()) {
                NativeUi.space(column, 10);
                column.addView(NativeUi.text(host, request.optString("reason"), 14, 600, NativeUi.RED));
            }
            if ("pending".equals(request.optString("status"))) {
                NativeUi.space(column, 16);
                column.addView(NativeUi.button(host, "Изменить адрес", false, () -> {
                    // The current screen is pushed before switching, so going back from the edit
                    // form returns here.
                    history.push(screen);
                    screen = "edit-house";
                    // The edit form always starts from this request, so it keeps the request's own
                    // saved space.
                    begin("Адрес дома", address());
                    houseForm(request);
                }));
            }
            add(card);
        }

        if (connected()) {
            action("☷", copy.chatHere, copy.chatHereHint, NativeUi.SURFACE, "chat");
        }
        if (!memberships.isEmpty() || !pending.isEmpty()) {
            add(NativeUi.button(host, copy.addAnother, false, () -> go("add-house")));
        }
    }

    private String addressSpace(JSONObject request) {
        // A saved space on the request wins. A null request or one with no space uses the current
        // space.
        String saved = request == null ? "" : request.optString("space");
        return saved.isEmpty() ? currentSpace() : NativeSpace.of(saved);
    }

    private static List<JSONObject> housesIn(JSONArray houses, String space) {
        List<JSONObject> result = new ArrayList<>();
        for (int i = 0; i < houses.length(); i++) {
            JSONObject house = houses.optJSONObject(i);
            if (house != null && NativeSpace.of(house.optString("space")).equals(space)) {
                result.add(house);
            }
        }
        return result;
    }

    /**
     * One form serves both new requests (existing is null) and edits of a pending request. Picking
     * a known house fills and locks the address fields.
     */
    private void houseForm(JSONObject existing) {
        String space = addressSpace(existing);
        boolean work = "work".equals(space);
        NativeSpace.Copy copy = NativeSpace.copy(space);
        heading(existing == null ? copy.addTitle : copy.editTitle, copy.addHint);

        MaterialCardView card = NativeUi.card(host, NativeUi.SURFACE);
        LinearLayout column = NativeUi.inside(card);

        List<JSONObject> houses = housesIn(array(housing, "houses"), space);
        // Option 0 is manual entry; the following options match houses in order.
        List<String> labels = new ArrayList<>();
        labels.add(work ? "Укажу организацию самостоятельно" : "Укажу адрес самостоятельно");
        for (JSONObject known : houses) {
            String title = known.optString("city") + ", " + known.optString("street") + ", " + known.optString("number");
            if (work && !known.optString("name").isEmpty()) {
                title = known.optString("name") + " · " + title;
            }
            labels.add(title);
        }
        TextInputEditText search = NativeUi.field(host, column,
                "Поиск адреса · город, улица, дом", "", InputType.TYPE_CLASS_TEXT
                        | InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        search.setTag("house-search");
        Spinner selector = choices(column, copy.registry, labels);

        TextInputEditText orgName = null;
        if (work) {
            orgName = NativeUi.field(host, column, "Название организации",
                    existing == null ? "" : existing.optString("name"),
                    InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
            orgName.setTag("house-organization");
            orgName.setFilters(new InputFilter[]{new InputFilter.LengthFilter(120)});
        }
        // An edited request keeps its own home type. A new work form starts on the private option
        // and a new home form starts on the apartment option.
        boolean startPrivate = existing != null ? "private".equals(existing.optString("homeType")) : work;
        NativeHomeKindChoice kind = work
                ? new NativeHomeKindChoice(host, startPrivate,
                    "Что подключаем", "Офис или кабинет", "Вся организация")
                : new NativeHomeKindChoice(host, startPrivate);
        column.addView(kind);

        // The cover is created even for work, where it is never added. The kind listener below
        // still updates it, so it must exist.
        NativeUi.Art cover = new NativeUi.Art(host, kind.isPrivate() ? "private-home-v2.webp" : "home-hero-v2.webp", 0xff395bff);
        if (!work) {
            column.addView(cover, new LinearLayout.LayoutParams(-1, NativeUi.dp(host, 150)));
            NativeUi.space(column, 20);
        }

        TextInputEditText city = NativeUi.field(host, column, "Город", existing == null ? "" : existing.optString("city"),
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        TextInputEditText street = NativeUi.field(host, column, "Улица", existing == null ? "" : existing.optString("street"),
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        TextInputEditText number = NativeUi.field(host, column, "Номер дома", existing == null ? "" : existing.optString("number"),
                InputType.TYPE_CLASS_TEXT);
        city.setTag("house-city");
        street.setTag("house-street");
        number.setTag("house-number");

        // orgName is assigned twice above, so lambdas capture this final copy instead.
        TextInputEditText offerName = orgName;
        NativeAddressSuggest.Form addressForm = new NativeAddressSuggest.Form(api, () -> space)
                .search(search, () -> {
                    List<NativeAddressSuggest.Known> known = new ArrayList<>();
                    for (int i = 0; i < houses.size(); i++) {
                        // Labels are shifted by one for the manual entry, so suggestion i selects
                        // option i + 1.
                        int option = i + 1;
                        known.add(new NativeAddressSuggest.Known(labels.get(option), () -> selector.setSelection(option)));
                    }
                    return known;
                })
                .city(city)
                .street(street)
                .house(number);
        // Filling from a suggestion switches back to manual entry first, so the filled fields are
        // editable and are not overwritten by a known house.
        addressForm.beforeFill(() -> {
            if (selector.getSelectedItemPosition() != 0) {
                selector.setSelection(0);
                city.setEnabled(true);
                street.setEnabled(true);
                number.setEnabled(true);
                kind.setEnabled(true);
                if (offerName != null) {
                    offerName.setEnabled(true);
                }
            }
        });

        // The real click handler is set further down, once the room and note fields it reads
        // exist.
        MaterialButton save = NativeUi.button(host, "Сохранить адрес", true, () -> {
        });

        LinearLayout rooms = NativeUi.column(host);
        TextInputEditText entrance = NativeUi.field(host, rooms, work ? "Вход или этаж" : "Подъезд",
                existing == null ? "" : existing.optString("entrance"), InputType.TYPE_CLASS_TEXT);
        TextInputEditText apartment = NativeUi.field(host, rooms, work ? "Офис или кабинет" : "Квартира",
                existing == null ? "" : existing.optString("apartment"), InputType.TYPE_CLASS_TEXT);
        column.addView(rooms);
        rooms.setVisibility(kind.isPrivate() ? View.GONE : View.VISIBLE);

        kind.setOnChanged(() -> {
            boolean privateHome = kind.isPrivate();
            rooms.setVisibility(privateHome ? View.GONE : View.VISIBLE);
            cover.setImage(privateHome ? "private-home-v2.webp" : "home-hero-v2.webp");
        });

        selector.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> parent, View view, int option, long id) {
                // Going back to manual entry re-enables the fields but keeps the text filled in
                // from the last known house.
                JSONObject house = option > 0 ? houses.get(option - 1) : null;
                boolean manual = house == null;
                city.setEnabled(manual);
                street.setEnabled(manual);
                number.setEnabled(manual);
                kind.setEnabled(manual);
                if (offerName != null) {
                    offerName.setEnabled(manual);
                }
                if (house != null) {
                    city.setText(house.optString("city"));
                    street.setText(house.optString("street"));
                    number.setText(house.optString("number"));
                    kind.setPrivate("private".equals(house.optString("homeType")));
                    if (offerName != null) {
                        offerName.setText(house.optString("name"));
                    }
                }
            }

            @Override public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // When editing, the request's house is preselected if it is still in this space's list.
        // Otherwise the form stays on manual entry.
        if (existing != null) {
            for (int i = 0; i < houses.size(); i++) {
                if (houses.get(i).optString("id").equals(existing.optString("houseId"))) {
                    selector.setSelection(i + 1);
                    break;
                }
            }
        }

        TextInputEditText note = NativeUi.field(host, column, "Комментарий · необязательно",
                existing == null ? "" : existing.optString("note"),
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);

        TextInputEditText offerNameFinal = orgName;
        save.setOnClickListener(ignored -> {
            JSONObject selected = selector.getSelectedItemPosition() > 0 ? houses.get(selector.getSelectedItemPosition() - 1) : null;
            // A known house's own name wins over the typed one. The typed name is used only when
            // that house has none.
            String organization = selected == null || selected.optString("name").isEmpty()
                    ? value(offerNameFinal) : selected.optString("name");
            // The 2 to 120 character range matches the 120 LengthFilter on the name field, so a
            // name from a known house is held to the same limit.
            if (work && (organization.length() < 2 || organization.length() > 120)) {
                host.showMessage("Укажите название организации.");
                if (offerNameFinal != null) {
                    offerNameFinal.requestFocus();
                }
                return;
            }
            // Checks run in order (organization, address, then rooms), and only the first failure
            // is shown.
            if (value(city).isEmpty() || value(street).isEmpty() || value(number).isEmpty()) {
                host.showMessage("Укажите город, улицу и номер дома.");
                return;
            }
            // Rooms are required only for apartments. For private homes they are sent as empty
            // strings whatever the fields hold.
            if (!kind.isPrivate() && (value(entrance).isEmpty() || value(apartment).isEmpty())) {
                host.showMessage(work ? "Укажите вход и номер офиса или кабинета." : "Укажите подъезд и квартиру.");
                return;
            }
            // houseId is null for manual entry.
            JSONObject body = json(
                    "houseId", selected == null ? null : selected.optString("id"),
                    "homeType", kind.isPrivate() ? "private" : "apartment",
                    "space", space,
                    "city", value(city),
                    "street", value(street),
                    "number", value(number),
                    "entrance", kind.isPrivate() ? "" : value(entrance),
                    "apartment", kind.isPrivate() ? "" : value(apartment),
                    "note", value(note)
            );
            if (work) {
                try {
                    body.put("name", organization);
                } catch (JSONException e) {
                    // The key and value are both plain strings here, so put cannot fail. Any
                    // exception is treated as impossible.
                    throw new AssertionError(e);
                }
            }
            // The button stays disabled through the request to block a second submit. Only failure
            // re-enables it, because success leaves this screen.
            save.setEnabled(false);
            // A new request is created with POST, and an edit is sent with PATCH to the existing
            // request's id.
            api.request(existing == null ? "POST" : "PATCH",
                    existing == null ? "/resident/housing/requests" : "/resident/housing/requests/" + q(existing.optString("id")),
                    body, new NativeApi.Callback() {
                        @Override public void success(JSONObject result) {
                            // A reply that arrives after the screens are marked dead is ignored,
                            // so nothing is reloaded.
                            if (dead) {
                                return;
                            }
                            banner = copy.saved;
                            chosenSpace = space;
                            screen = "house";
                            loadCabinet();
                        }

                        @Override public void failure(NativeApi.ApiError error) {
                            save.setEnabled(true);
                            // An existing work membership gets its own message pointing to the
                            // work section instead of the generic error.
                            if (work && "already_member".equals(error.code)) {
                                host.showMessage("Доступ к этому месту работы у вас уже есть — он в разделе «Моя работа».");
                            } else {
                                fail(error);
                            }
                        }
                    });
        });
        column.addView(save, new LinearLayout.LayoutParams(-1, NativeUi.dp(host, 54)));
        add(card);
    }

}
