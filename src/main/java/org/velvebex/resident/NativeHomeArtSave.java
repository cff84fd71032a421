/*
 * Saves the chosen home artwork to the server using an optimistic version number. Only one PATCH
 * is in flight at a time, and the newest selection is written after it finishes. A request counter
 * makes old callbacks stale: each send, refetch, reject and close increments it, and a callback
 * acts only while its sequence still matches. On customization_conflict the server copy is fetched
 * once and the write is retried. Other failures and invalid replies roll the selection back to the
 * saved value and report an error.
 */
package org.velvebex.resident;

import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.json.JSONObject;

final class NativeHomeArtSave {

    interface Listener {
        void changed(String selected, boolean inFlight, String error);
    }

    private final NativeApi api;
    /**
     * An outside liveness check; together with closed, it gates every notification and every
     * callback.
     */
    private final BooleanSupplier current;
    private final Consumer<JSONObject> accepted;
    private final Consumer<NativeApi.ApiError> failed;
    private final String houseId;
    private Listener listener;
    private String selected;
    private String saved;
    /**
     * The server's version, sent with each patch; a successful reply must return a higher one.
     */
    private int version;
    private int request;
    private boolean busy;
    private boolean closed;
    private String error = "";

    NativeHomeArtSave(NativeApi api, JSONObject customization, BooleanSupplier current,
                      Consumer<JSONObject> accepted, Consumer<NativeApi.ApiError> failed) {
        this.api = api;
        houseId = customization.optString("houseId");
        selected = saved = customization.optString("homeArtId");
        version = customization.optInt("version");
        this.current = current;
        this.accepted = accepted;
        this.failed = failed;
    }

    boolean current() {
        return !closed && current.getAsBoolean();
    }

    void observe(Listener listener) {
        this.listener = listener;
        notifyChange();
    }

    void detach() {
        listener = null;
    }

    void close() {
        closed = true;
        listener = null;
        request++;
    }

    void choose(String homeArtId) {
        if (!current()) return;
        selected = homeArtId;
        error = "";
        notifyChange();
        // While a write is in flight only selected changes; the flush at the end of the success
        // handler writes it.
        if (!busy) flush(1);
    }

    private void notifyChange() {
        if (listener != null && current()) listener.changed(selected, busy, error);
    }

    private void flush(int rebases) {
        // Stops once the selection equals the saved value. This also ends any chain of retries and
        // refetches.
        if (!current() || saved.equals(selected)) {
            busy = false;
            notifyChange();
            return;
        }
        busy = true;
        final String writing = selected;
        final int sequence = ++request;
        notifyChange();
        api.patch("/resident/customization", NativeModels.json(
                "houseId", houseId,
                "homeArtId", writing,
                "version", version
        ), new NativeApi.Callback() {
            private boolean valid() {
                return sequence == request && current();
            }

            @Override
            public void success(JSONObject body) {
                if (!valid()) return;
                // Incrementing request at once makes any repeated delivery of this callback stale.
                request++;
                if (!houseId.equals(body.optString("houseId"))) {
                    reject(new NativeApi.ApiError("resident_premise_changed", 409, 0));
                    return;
                }
                String acceptedArtId = body.optString("homeArtId");
                int nextVersion = body.optInt("version", -1);
                // The reply must echo the id that was written and a strictly higher version, for
                // example 4 sent and 5 returned. A missing version reads as -1 and is rejected.
                if (!writing.equals(acceptedArtId) || nextVersion <= version) {
                    reject(new NativeApi.ApiError("invalid_response", 0, 0));
                    return;
                }
                saved = acceptedArtId;
                version = nextVersion;
                accepted.accept(body);
                busy = false;
                error = "";
                // Calling flush(1) gives the next pending write a fresh allowance of one refetch.
                flush(1);
            }

            @Override
            public void failure(NativeApi.ApiError cause) {
                if (!valid()) return;
                // rebases starts at 1, so the first conflict triggers a refetch and a second
                // conflict after that is rejected.
                if (rebases > 0 && cause.code.equals("customization_conflict")) {
                    rebase(rebases - 1);
                    return;
                }
                reject(cause);
            }
        });
    }

    private void rebase(int rebases) {
        final int sequence = ++request;
        api.get("/resident/customization", new NativeApi.Callback() {
            @Override
            public void success(JSONObject body) {
                if (sequence != request || !current()) return;
                request++;
                if (!houseId.equals(body.optString("houseId"))) {
                    reject(new NativeApi.ApiError("resident_premise_changed", 409, 0));
                    return;
                }
                // Adopts the server's id and version as the new baseline, then retries the pending
                // selection with the remaining allowance.
                saved = body.optString("homeArtId");
                version = body.optInt("version");
                accepted.accept(body);
                busy = false;
                flush(rebases);
            }

            @Override
            public void failure(NativeApi.ApiError cause) {
                if (sequence != request || !current()) return;
                reject(cause);
            }
        });
    }

    private void reject(NativeApi.ApiError cause) {
        request++;
        busy = false;
        // Rolls selected back to the last saved id, so listeners see the value the server holds.
        selected = saved;
        error = "Не удалось сохранить. Выберите оформление ещё раз.";
        notifyChange();
        failed.accept(cause);
    }
}
