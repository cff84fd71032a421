/*
 * Lets the user choose between an apartment and a private-sector home with two buttons in a toggle
 * group. The checked button is the only state: isPrivate() reads it, setPrivate() writes it, and
 * every newly checked button runs the changed callback. Labels can be supplied, with Russian
 * defaults used by the short constructor.
 */
package org.velvebex.resident;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.View;
import android.widget.LinearLayout;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.button.MaterialButtonToggleGroup;

final class NativeHomeKindChoice extends LinearLayout {
    private final MaterialButtonToggleGroup options;
    private final MaterialButton apartment;
    private final MaterialButton privateSector;
    /**
     * Starts as a no-op so a check event before setOnChanged() is called has nothing to run.
     */
    private Runnable changed = () -> {};

    NativeHomeKindChoice(Context context, boolean privateHome) {
        this(context, privateHome, "Тип жилья", "Квартира", "Частный сектор");
    }

    NativeHomeKindChoice(Context context, boolean privateHome, String title, String apartmentLabel, String privateLabel) {
        super(context); setOrientation(VERTICAL); setTag("home-kind-choice");
        addView(NativeUi.text(context, title, 15, 650, NativeUi.INK));
        NativeUi.space(this, 10);
        // Single selection plus required selection keeps exactly one button checked, so
        // isPrivate() always reflects one of the two options.
        options = new MaterialButtonToggleGroup(context); options.setSingleSelection(true); options.setSelectionRequired(true);
        apartment = option(context, apartmentLabel, "home-kind-apartment");
        privateSector = option(context, privateLabel, "home-kind-private");
        options.addView(apartment, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        options.addView(privateSector, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        addView(options, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        NativeUi.space(this, 14);
        // The initial check happens before the listener is attached, so building the view does not
        // run the changed callback.
        setPrivate(privateHome);
        // Switching options also sends an unchecked event for the other button, so filtering on
        // checked runs the callback once per change.
        options.addOnButtonCheckedListener((ignored, id, checked) -> { if (checked) changed.run(); });
    }

    private MaterialButton option(Context context, String label, String id) {
        // The click action is a no-op because the toggle group handles selection itself.
        MaterialButton button = NativeUi.button(context, label, false, () -> {});
        // Each button needs a unique id because the group checks buttons and reports the checked
        // one by id.
        button.setId(View.generateViewId()); button.setTag(id); button.setCheckable(true);
        button.setPadding(NativeUi.dp(context, 8), NativeUi.dp(context, 8), NativeUi.dp(context, 8), NativeUi.dp(context, 8));
        button.setMinWidth(0); button.setMaxLines(2);
        // The checked-state entry comes before the empty default so a checked button takes the
        // lilac and accent colours.
        button.setBackgroundTintList(new ColorStateList(new int[][]{new int[]{android.R.attr.state_checked}, new int[]{}}, new int[]{NativeUi.LILAC, NativeUi.SURFACE}));
        button.setTextColor(new ColorStateList(new int[][]{new int[]{android.R.attr.state_checked}, new int[]{}}, new int[]{NativeUi.ACCENT, NativeUi.INK}));
        return button;
    }

    boolean isPrivate() { return options.getCheckedButtonId() == privateSector.getId(); }
    void setPrivate(boolean value) { options.check((value ? privateSector : apartment).getId()); }
    void setOnChanged(Runnable value) { changed = value; }
    /**
     * Enabling the layout does not pass down to its children, so both buttons are set explicitly;
     * the null checks skip this while the buttons are not yet assigned.
     */
    @Override public void setEnabled(boolean enabled) { super.setEnabled(enabled); if (apartment != null) apartment.setEnabled(enabled); if (privateSector != null) privateSector.setEnabled(enabled); }
}
