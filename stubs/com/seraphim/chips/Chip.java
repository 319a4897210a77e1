// Stand-in for the chips widget (com.seraphim.chips) class Chip: one chip of a ChipsView, holding
// its entry and its view.
package com.seraphim.chips;

import android.view.View;

public class Chip<T extends ChipEntry> {
    private final T entry;
    private final View view;

    Chip(T entry, View view) {
        this.entry = entry;
        this.view = view;
    }

    public T getEntry() { return entry; }

    public View getView() { return view; }
}
