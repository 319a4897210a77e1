/*
 * Fetches two kinds of balance for an account: an airtime balance returned as XML, and a points
 * value returned as a plain number. getAirTimeSharingObservable sends a GET to the account's
 * configured balance URL and reads the body into a string. It then parses that string with a
 * namespace-aware SAX parser fed by AirTimeSharingDataHandler. getPhytterObservable reads the
 * account's credentials and hands them to getPhytterPoints, which form-posts them to the URL held
 * in global settings. A non-200 balance response fails the Single, a failed XML parse gives null,
 * and any points failure gives an empty string. The remaining methods check feature settings and
 * format or store points text.
 */
package com.lanvino.common.airtimesharing

import android.content.Context
import android.text.TextUtils
import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.utils.AccountsLog
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.mdm.Factories
import com.lanvino.common.util.CrashInDebug
import com.lanvino.common.util.LocalString
import com.lanvino.common.util.Log
import com.lanvino.common.util.http.HttpBasicUtility
import com.lanvino.common.util.http.v2.CpcHttpConnection
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import java.io.BufferedReader
import java.io.ByteArrayInputStream
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.util.HashMap
import javax.net.ssl.HttpsURLConnection
import javax.xml.parsers.SAXParserFactory

class AccountBalanceModule(val context: Context, val setting: Settings) {

    private val TAG = "AccountBalanceModule"


    /**
     * All three steps run on the io scheduler, because no observeOn follows subscribeOn. For a
     * non-200 status, the error message appends the connection's string form.
     */
    fun getAirTimeSharingObservable(account: Account): Single<AirTimeSharingData?> {
        return Single.fromCallable {
            val result = triggerRequest(account)
            if (result.responseCode == HttpURLConnection.HTTP_OK)
                result.inputStream
            else
                throw Exception("Error performing HTTP post request for get account balance data$result")

        }.subscribeOn(Schedulers.io())
                .map { parsedInputStream(it) }
                .map { parseResultToAirtimeSharingData(it) }
    }

    /**
     * Fields for elements that never appear keep their empty-string defaults. Any parser exception
     * is logged and reported through CrashInDebug, and the method then returns null.
     */
    private fun parseResultToAirtimeSharingData(xml: String): AirTimeSharingData? {
        try {
            val airTimeSharingData = AirTimeSharingData()

            // The handler reads the elements' local names, which only a namespace-aware parser gives.
            val parser = SAXParserFactory.newInstance().apply { isNamespaceAware = true }.newSAXParser()
            val xmlReader = parser.xmlReader
            val airTimeSharingDataHandler = AirTimeSharingDataHandler(airTimeSharingData)
            xmlReader.contentHandler = airTimeSharingDataHandler
            // The string is encoded to UTF-8 bytes by toByteArray before being handed to the
            // parser.
            parser.parse(ByteArrayInputStream(xml.toByteArray()), airTimeSharingDataHandler)

            return airTimeSharingData
        } catch (e: Exception) {
            Log.i(TAG, "Airtimesharing data is null ")
            CrashInDebug.with(TAG, e)
        }
        return null
    }

    private fun parsedInputStream(result: InputStream): String {
        // Kotlin's bufferedReader decodes as UTF-8 by default, and use closes the stream even if
        // readText throws.
        return result.bufferedReader().use { it.readText() }
    }

    /**
     * Only connects and does not read. The caller's responseCode access blocks until the response
     * headers arrive, and redirects are followed first.
     */
    private fun triggerRequest(account: Account): HttpURLConnection {
        val currentUrl = URL(generateUrlForRequest(account))
        return ((currentUrl.openConnection()) as HttpURLConnection).apply {
            allowUserInteraction = false
            instanceFollowRedirects = true
            requestMethod = "GET"
            connect()
        }
    }

    // The configured URL carries a ${username} placeholder for the account's user name
    private fun generateUrlForRequest(account: Account): String {
        val urlString: String = account.getStr(EAccountSetting.AccountBalanceUrl).replace("\${username}", account.getStr(EAccountSetting.UserName))
        // String.replace substitutes every occurrence of the placeholder. For example, user name
        // u1 turns "?user=${username}" into "?user=u1" before the branded-string lookup.
        return LocalString.getBrandedString(context, urlString)
    }

    fun storeAccountPoints(account: Account, points: String, currency: String) {
        // Joins the two values with one space, so "120" and "EUR" are stored as "120 EUR".
        account.data.set(EAccountSetting.Points, points + " " + currency)
    }

    fun getFormattedPoints(amount: String, currency: String): String {
        // For ("5", "USD") this returns "  -  5 USD", with two leading spaces for appending after
        // other text.
        return "  -  $amount $currency"
    }

    /**
     * Needs two global settings and one per-account setting all set to true.
     */
    fun isFullEnabledAirtimesharing(account: Account): Boolean {
        return setting.getBool(ESetting.FeatureAccountBalance) &&
                account.getBool(EAccountSetting.FeatureAccountBalanceAcc) &&
                setting.getBool(ESetting.AccountBalancePresentation)
    }

    fun isPhytterFeature(): Boolean {
        return setting.getBool(ESetting.FeatureAccountPoints)
    }

    /**
     * The Single does not signal errors from the request, because getPhytterPoints catches them
     * and returns "".
     */
    fun getPhytterObservable(account: Account): Single<String> {
        return Single.fromCallable {
            val username = account.getStr(EAccountSetting.UserName)
            val password = account.getStr(EAccountSetting.Password)

            return@fromCallable getPhytterPoints(username, password)
        }.subscribeOn(Schedulers.io())
    }

    fun getPhytterPoints(username: String, password: String): String {
        // Reads the URL through Settings.get(context) rather than through the constructor's
        // setting.
        val serverUrl: String = Settings.get(context).getStr(ESetting.PhytterBalanceUrl)
        AccountsLog.d(TAG, "getPhytterPoints() called, Phytter server URL = $serverUrl")

        var connection: CpcHttpConnection? = null
        return try {
            val url = URL(serverUrl)

            var queryString: String? = null
            // TextUtils.isEmpty treats null and "" as empty. With no user name, the POST goes out
            // without a body.
            if (!TextUtils.isEmpty(username)) {
                val data: MutableMap<String, String> = HashMap(2)
                data["username"] = username
                data["password"] = password
                queryString = HttpBasicUtility.getQuery(data)
            }

            connection = Factories.getHttpClientFactory().newHttpConnection(url)
            connection!!.setRequestMethod("POST")
            // Connect and read each time out after 10 seconds, and the timeout exceptions end in
            // the catch branch.
            connection.setConnectTimeout(10000)
            connection.setReadTimeout(10000)
            connection.setDoInput(true)

            // The body must be written before connect() and getResponseCode(), since the request
            // is sent once the response is read.
            if (queryString != null) {
                connection.setDoOutput(true)
                connection.setRequestProperty("content-type", "application/x-www-form-urlencoded")
                HttpBasicUtility.writeToOutputStream(connection.getOutputStream(), queryString)
            }

            connection.connect()

            val responseCode = connection.getResponseCode()
            if (responseCode != HttpsURLConnection.HTTP_OK) {
                AccountsLog.e(TAG, "getPhytterPoints() - Unable to connect to server, status code = $responseCode")
                // This early return still runs the finally block, so the connection is
                // disconnected on every path.
                return ""
            }

            val inputStream = connection.getInputStream()
            val phytterPoints = readPhytterPoints(inputStream)

            phytterPoints
        } catch (e: Exception) {
            AccountsLog.e(TAG, "getPhytterPoints() - Error performing HTTP POST request", e)
            ""
        } finally {
            // Runs after the success path, the non-200 path and the exception path.
            if (connection != null) connection.disconnect()
        }
    }

    private fun readPhytterPoints(inputStream: InputStream): String {
        var phytterPoints = ""
        try {
            val bReader = BufferedReader(InputStreamReader(inputStream))
            // Only the first line is used, and it is normalised through an int, so "007" becomes
            // "7". An empty body gives a null line, which makes parseInt throw
            // NumberFormatException.
            phytterPoints = Integer.toString(Integer.parseInt(bReader.readLine()))
        } catch (e: IOException) {
            AccountsLog.e(TAG, "readPhytterPoints - Error reading phytter points balance form server", e)
            phytterPoints = ""
        } catch (e: NumberFormatException) {
            AccountsLog.e(TAG, "readPhytterPoints - Error parsing phytter points to integer", e)
            phytterPoints = ""
        }
        AccountsLog.d(TAG, "readPhytterPoints() result = $phytterPoints")
        return phytterPoints
    }
}
