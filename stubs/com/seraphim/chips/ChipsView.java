// Stand-in for the chips widget (com.seraphim.chips.ChipsView): a row of chips above a text field.
// Chips are added and removed from code (addChip, removeChipBy); the user removes one by tapping
// it, or the last one with backspace in the empty field. The listener hears of added and deleted
// chips, text changes and editor actions.
package com.seraphim.chips;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class ChipsView<T extends ChipEntry> extends LinearLayout {
    /** ONLY_SUGGESTIONS: chips come only from entries given in code, never from typed text. */
    public enum Mode { ONLY_SUGGESTIONS }

    private final LinearLayout chipRow;
    private final EditText editText;
    private final List<Chip<T>> chips = new ArrayList<>();
    private ChipsListener<T> listener;
    private Mode mode = Mode.ONLY_SUGGESTIONS;

    public ChipsView(Context context) {
        this(context, null);
    }

    public ChipsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        HorizontalScrollView scroll = new HorizontalScrollView(context);
        chipRow = new LinearLayout(context);
        chipRow.setOrientation(HORIZONTAL);
        scroll.addView(chipRow);
        addView(scroll, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        editText = new EditText(context);
        editText.setSingleLine(true);
        editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
        addView(editText, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        editText.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override public void afterTextChanged(Editable s) {
                if (listener != null) listener.onTextChanged(s);
            }
        });
        editText.setOnEditorActionListener((v, actionId, event) ->
                listener != null && listener.onEditorAction(v, actionId, event));
        editText.setOnKeyListener((v, keyCode, event) -> {
            if (keyCode == KeyEvent.KEYCODE_DEL && event.getAction() == KeyEvent.ACTION_DOWN
                    && editText.length() == 0 && !chips.isEmpty()) {
                removeChip(chips.get(chips.size() - 1));
                return true;
            }
            return false;
        });
    }

    public Mode getMode() { return mode; }

    public void setMode(Mode mode) { this.mode = mode; }

    public void setHint(int resId) { editText.setHint(resId); }

    public String getText() { return editText.getText().toString(); }

    public void setText(String text) {
        editText.setText(text);
        editText.setSelection(editText.length());
    }

    public void setChipsListener(ChipsListener<T> listener) { this.listener = listener; }

    public List<Chip<T>> getChips() { return new ArrayList<>(chips); }

    public void addChip(T entry) {
        TextView view = new TextView(getContext());
        view.setText(entry.getDisplayName() + "  \u00d7");
        int pad = (int) (6 * getResources().getDisplayMetrics().density);
        view.setPadding(pad, pad, pad, pad);
        Bitmap bitmap = entry.getPreloadedBitmap(getContext());
        if (bitmap != null) {
            Drawable d = new BitmapDrawable(getResources(), bitmap);
            int size = (int) (24 * getResources().getDisplayMetrics().density);
            d.setBounds(0, 0, size, size);
            view.setCompoundDrawables(d, null, null, null);
        }
        final Chip<T> chip = new Chip<>(entry, view);
        view.setOnClickListener(v -> removeChip(chip));
        chips.add(chip);
        chipRow.addView(view);
        if (listener != null) listener.onChipAdded(chip);
    }

    /** Removes the chip whose entry equals the given one. */
    public void removeChipBy(T entry) {
        for (Chip<T> chip : new ArrayList<>(chips)) {
            if (chip.getEntry().equals(entry)) removeChip(chip);
        }
    }

    private void removeChip(Chip<T> chip) {
        chips.remove(chip);
        chipRow.removeView(chip.getView());
        if (listener != null) listener.onChipDeleted(chip);
    }
}
