// Stand-in for the chips widget (com.seraphim.chips) interface ChipsListener: what a ChipsView
// tells about its chips and its text field.
package com.seraphim.chips;

import android.view.KeyEvent;
import android.widget.TextView;

public interface ChipsListener<T extends ChipEntry> {
    void onChipAdded(Chip<T> chip);

    void onChipDeleted(Chip<T> chip);

    void onTextChanged(CharSequence text);

    boolean onEditorAction(TextView v, int actionId, KeyEvent event);
}
