package com.lanvino.voip.ui.main.im

import android.text.Editable
import android.text.TextWatcher
import com.jakewharton.rxbinding2.widget.TextViewAfterTextChangeEvent
import com.jakewharton.rxbinding2.widget.TextViewTextChangeEvent
import com.lanvino.common.util.CrashInDebug
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function
import io.reactivex.functions.Predicate

/** The longest custom presence note; longer text is cut back to this length. */
internal const val CUSTOM_NOTE_MAX_LENGTH = 100

/** Cuts the custom note back to [CUSTOM_NOTE_MAX_LENGTH] characters. */
internal class CustomNoteTextWatcher : TextWatcher {
    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}

    override fun afterTextChanged(text: Editable) {
        if (text.length > CUSTOM_NOTE_MAX_LENGTH) {
            text.delete(CUSTOM_NOTE_MAX_LENGTH, text.length)
        }
    }
}

/** The text of a text change. */
internal object TextChangeMapper : Function<TextViewTextChangeEvent, CharSequence> {
    override fun apply(event: TextViewTextChangeEvent): CharSequence = event.text()
}

/** Whether the text has reached the longest allowed note. */
internal object TextMapper : Function<CharSequence, Boolean> {
    override fun apply(text: CharSequence): Boolean = text.length >= CUSTOM_NOTE_MAX_LENGTH
}

/** Passes only the changes that reached the limit, so only those show the toast. */
internal object ShouldNotify : Predicate<Boolean> {
    override fun test(reachedLimit: Boolean): Boolean = reachedLimit
}

/** The text after a change; an editable that is gone reads as empty. */
internal object AfterTextMapper : Function<TextViewAfterTextChangeEvent, CharSequence> {
    override fun apply(event: TextViewAfterTextChangeEvent): CharSequence = event.editable() ?: ""
}

internal object ThrottleErrorLogger : Consumer<Throwable> {
    override fun accept(throwable: Throwable) {
        CrashInDebug.with("PresenceChangeScreen", throwable)
    }
}

internal object DebounceErrorLogger : Consumer<Throwable> {
    override fun accept(throwable: Throwable) {
        CrashInDebug.with("PresenceChangeScreen", throwable)
    }
}
