/*
 * An immutable value built through Builder and read by Picker.setSettings through its
 * package-private fields.
 */
package co.lorbemex.android.libs.picker;

import java.util.ArrayList;
import java.util.List;

/**
 * What a {@link Picker} shows: its items, the one selected at first, and its colours (-1 keeps
 * the text appearance's colour).
 */
public final class PickerSettings {

    final List<String> items;
    final int selectedItem;
    /**
     * Handed to the adapter as the centre row's colour.
     */
    final int textColor;
    final int dividerColor;

    private PickerSettings(Builder builder) {
        // Null items become an empty list, so the picker gets an item count of 0.
        this.items = builder.items != null ? builder.items : new ArrayList<String>();
        this.selectedItem = builder.selectedItem;
        this.textColor = builder.textColor;
        this.dividerColor = builder.dividerColor;
    }

    public static final class Builder {
        public List<String> items;
        /**
         * -1 selects nothing at first; Picker only applies an index inside the item list.
         */
        public int selectedItem = -1;
        public int textColor = -1;
        public int dividerColor = -1;

        public Builder setItems(List<String> items, int selectedItem) {
            this.items = items;
            this.selectedItem = selectedItem;
            return this;
        }

        public PickerSettings build() {
            return new PickerSettings(this);
        }
    }
}
