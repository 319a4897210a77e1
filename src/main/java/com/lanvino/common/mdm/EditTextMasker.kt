package com.lanvino.common.mdm

import android.text.Editable
import android.text.TextWatcher
import android.text.method.PasswordTransformationMethod
import android.widget.EditText
import java.util.Observable
import java.util.Observer

/**
 * Masks what is typed into a text field (each character is shown as a dot) while the field keeps
 * the real text; the observers get the real text after each change.
 *
 * @param tag names the field to the observers (MaskerObservable.getTag())
 */
class EditTextMasker(tag: String, editText: EditText) {

    /** The observable of one masked field; notifies the field's real text. */
    class MaskerObservable(val tag: String) : Observable() {
        fun publish(text: String) {
            setChanged()
            notifyObservers(text)
        }
    }

    private val observable = MaskerObservable(tag)

    init {
        editText.transformationMethod = PasswordTransformationMethod.getInstance()
        editText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable?) {
                observable.publish(s?.toString().orEmpty())
            }
        })
    }

    fun attachObserver(observer: Observer) {
        observable.addObserver(observer)
    }
}
