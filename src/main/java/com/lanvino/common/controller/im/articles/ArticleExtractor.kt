/*
 * Reads linked pages for messages and hands back what it finds. Callers set a listener, then call
 * loadArticleData for each message. The page is fetched with OkHttp on one background thread, and
 * its title, description and image are pulled out of the HTML with regular expressions. The result
 * is stored by message id and then posted to the listener on the main looper. After finish, new
 * requests are ignored.
 */
package com.lanvino.common.controller.im.articles

import android.os.Handler
import android.os.Looper
import android.util.LruCache
import com.lanvino.common.util.Log
import okhttp3.Cache
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * Reads the pages that messages link to (title, description and picture from the page's meta
 * tags) in the background, keeps the last [cacheSize] results by message, and tells the listener
 * on the main thread.
 */
class ArticleExtractor(cacheSize: Int, cacheDir: String) {
    /**
     * Keyed by message id, so a second load for the same message replaces the earlier result.
     * LruCache rejects a cacheSize of zero or less.
     */
    private val results = LruCache<String, ArticleResult>(cacheSize)
    /**
     * One thread, so pages are read one at a time in the order they were asked for.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * OkHttp keeps up to 1024 * 1024 bytes of HTTP cache under cacheDir/articles. Connecting and
     * reading each give up after ten seconds.
     */
    private val client = OkHttpClient.Builder()
        .cache(Cache(File(cacheDir, "articles"), 1024L * 1024))
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .build()

    @Volatile
    private var listener: OnArticleExtractedListener? = null

    /**
     * With a null listener, results are still cached but nobody is told.
     */
    fun setListener(listener: OnArticleExtractedListener?) {
        this.listener = listener
    }

    /** The result already read for the message, if any. */
    fun getArticleInfo(messageId: String): ArticleResult? = results.get(messageId)

    /** Reads the page at [url] for the message [messageId]. */
    fun loadArticleData(url: String, messageId: String) {
        // After finish, shutdownNow has made isShutdown true, so the request is dropped without a
        // result.
        if (executor.isShutdown) return
        executor.execute {
            // Any exception becomes a failed result, so the listener still hears back for each
            // read that ran. This covers a malformed URL rejected by Request.Builder, a network
            // error or a timeout.
            val result = try {
                // use closes the response after the body has been read fully into a string.
                client.newCall(Request.Builder().url(url).build()).execute().use { response ->
                    val body = response.body()?.string()
                    // A non-2xx status or a missing body gives isSuccess false with no fields.
                    if (!response.isSuccessful || body == null) {
                        ArticleResult(messageId, url, false)
                    } else {
                        // The title is og:title, else the text of the first title element. The
                        // details are og:description, else the plain description meta. The picture
                        // comes only from og:image. Any of these may be null even on success.
                        ArticleResult(
                            messageId, url, true,
                            title = meta(body, "og:title") ?: TITLE.find(body)?.groupValues?.get(1)?.trim(),
                            details = meta(body, "og:description") ?: meta(body, "description"),
                            photoUrl = meta(body, "og:image"),
                        )
                    }
                }
            } catch (e: Exception) {
                Log.d(TAG, "Could not read $url: ${e.message}")
                ArticleResult(messageId, url, false)
            }
            // Cached before posting, so getArticleInfo already returns it when the listener runs.
            results.put(messageId, result)
            // The listener is read when the runnable runs on the main thread, so one set in the
            // meantime gets the result.
            mainHandler.post { listener?.onArticleExtracted(result) }
        }
    }

    /** Stops reading pages. */
    fun finish() {
        // Reads still queued are dropped, and a running one is interrupted.
        executor.shutdownNow()
    }

    /**
     * Matches a meta tag whose property or name equals name, with content after it in double
     * quotes (group 1) or single quotes (group 2). For example, <meta property="og:title"
     * content=" Hi "> gives "Hi". A tag that puts content before property does not match. A blank
     * value gives null.
     */
    private fun meta(html: String, name: String): String? =
        Regex("""<meta[^>]+(?:property|name)=["']${Regex.escape(name)}["'][^>]*content=(?:"([^"]*)"|'([^']*)')""", RegexOption.IGNORE_CASE)
            .find(html)?.groupValues?.let { it[1].ifEmpty { it[2] } }?.trim()?.takeIf { it.isNotEmpty() }

    private companion object {
        const val TAG = "ArticleExtractor"
        /**
         * Captures the title text up to the first '<' inside it.
         */
        val TITLE = Regex("<title[^>]*>([^<]*)</title>", RegexOption.IGNORE_CASE)
    }
}
