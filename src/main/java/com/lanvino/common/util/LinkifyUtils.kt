package com.lanvino.common.util

import android.text.Spannable
import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.URLSpan
import android.text.util.Linkify
import android.view.View
import android.widget.TextView

/**
 * Links in message texts.
 */
object LinkifyUtils {

    /**
     * Makes the web addresses, e-mail addresses and phone numbers in the view's text clickable.
     * Text already carrying a span of [spanTypesUsed] (e.g. a mention) is left as it is. A click
     * goes to [onClick] with the link ("mailto:...", "tel:...", "http..."); when that returns
     * false the link is opened as usual.
     */
    @JvmStatic
    fun addLinks(textView: TextView, spanTypesUsed: List<Class<out Any>>, onClick: (View, String) -> Boolean) {
        val text = textView.text ?: return
        val spannable: Spannable = text as? Spannable ?: SpannableString(text)
        val found = SpannableString(text)
        if (!Linkify.addLinks(found, Linkify.WEB_URLS or Linkify.EMAIL_ADDRESSES or Linkify.PHONE_NUMBERS)) {
            return
        }
        for (urlSpan in found.getSpans(0, found.length, URLSpan::class.java)) {
            val start = found.getSpanStart(urlSpan)
            val end = found.getSpanEnd(urlSpan)
            val taken = spanTypesUsed.any { type -> spannable.getSpans(start, end, type).isNotEmpty() }
            if (taken) continue
            spannable.setSpan(object : ClickableSpan() {
                override fun onClick(widget: View) {
                    if (!onClick(widget, urlSpan.url)) {
                        urlSpan.onClick(widget)
                    }
                }
            }, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        textView.text = spannable
        textView.movementMethod = LinkMovementMethod.getInstance()
    }

    /** The address with "http://" in front when it names no scheme of its own. */
    @JvmStatic
    fun transformUrl(url: String?): String? {
        if (url.isNullOrEmpty()) return url
        return if (url.contains("://")) url else "http://$url"
    }
}
