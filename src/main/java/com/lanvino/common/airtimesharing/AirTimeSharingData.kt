/*
 * Holds the currency, amount and minutes parsed from the balance XML, each defaulting to an empty
 * string.
 */
package com.lanvino.common.airtimesharing

data class AirTimeSharingData(var currency: String = "", var amount: String = "", var time: String = "")
