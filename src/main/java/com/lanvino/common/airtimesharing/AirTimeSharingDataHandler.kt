package com.lanvino.common.airtimesharing

import org.xml.sax.Attributes
import org.xml.sax.SAXException
import org.xml.sax.helpers.DefaultHandler

class AirTimeSharingDataHandler(private val mAirTimeSharingData: AirTimeSharingData) : DefaultHandler() {

    private var amount: Boolean = false
    private var currency: Boolean = false
    private var time: Boolean = false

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
        if (currency) {
            mAirTimeSharingData.currency = String(ch, start, length)
            currency = false
        }

        if (amount) {
            mAirTimeSharingData.amount = String(ch, start, length)
            amount = false
        }

        if (time) {
            mAirTimeSharingData.time = String(ch, start, length)
            time = false
        }

    }

}
