/*
 * Copies the text of currency, amount and minutes elements into a shared AirTimeSharingData during
 * SAX parsing. startElement raises a flag on a matching local name, characters appends to a single
 * buffer while any flag is up, and endElement moves the buffer into the matching field, lowers the
 * flag and clears the buffer. Buffering is needed because a parser may split one element's text
 * across several characters calls.
 */
package com.lanvino.common.airtimesharing

import org.xml.sax.Attributes
import org.xml.sax.SAXException
import org.xml.sax.helpers.DefaultHandler

class AirTimeSharingDataHandler(private val mAirTimeSharingData: AirTimeSharingData) : DefaultHandler() {

    private var amount: Boolean = false
    private var currency: Boolean = false
    private var time: Boolean = false
    private val text = StringBuilder()

    // Flags the element whose text arrives in the next characters() call
    override fun startElement(uri: String, localName: String, qName: String, attributes: Attributes) {
        if (localName == "currency") {
            currency = true
        }

        if (localName == "amount") {
            amount = true
        }

        if (localName == "minutes") {
            time = true
        }
    }

    @Throws(SAXException::class)
    override fun characters(ch: CharArray, start: Int, length: Int) {
        super.characters(ch, start, length)
        if (currency || amount || time) {
            text.append(ch, start, length)
        }

    }

    /**
     * A field is written only if both its flag and the closing name match, so
     * <amount>12.50</amount> sets amount to "12.50". When an element repeats, the last one wins.
     */
    override fun endElement(uri: String, localName: String, qName: String) {
        if (currency && localName == "currency") {
            mAirTimeSharingData.currency = text.toString()
            currency = false
            text.setLength(0)
        }

        if (amount && localName == "amount") {
            mAirTimeSharingData.amount = text.toString()
            amount = false
            text.setLength(0)
        }

        if (time && localName == "minutes") {
            mAirTimeSharingData.time = text.toString()
            time = false
            text.setLength(0)
        }
    }

}
