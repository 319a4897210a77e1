package com.lanvino.common.ui.webview

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.util.AttributeSet
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

/**
 * A WebView (JavaScript on) that reports the pages it starts and finishes loading, and the URLs
 * that a page navigates to. Web (http, https) URLs load in the view; any other URL (an app's own
 * scheme) is left to the observers of getOverrideUrlObservable().
 */
@SuppressLint("SetJavaScriptEnabled")
class CpcWebView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : WebView(context, attrs, defStyleAttr) {

    private val pageStarted = PublishSubject.create<String>()
    private val pageFinished = PublishSubject.create<String>()
    private val overrideUrl = PublishSubject.create<String>()

    init {
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                pageStarted.onNext(url.orEmpty())
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                pageFinished.onNext(url.orEmpty())
            }

            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean =
                onOverrideUrl(request?.url?.toString())

            @Deprecated("Deprecated in Java")
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean = onOverrideUrl(url)
        }
    }

    /** Emits the URL of each page that starts loading. */
    fun getLoadPageStartedObservable(): Observable<String> = pageStarted

    /** Emits the URL of each page that has finished loading. */
    fun getLoadPageFinishedObservable(): Observable<String> = pageFinished

    /** Emits each URL that a page navigates to. */
    fun getOverrideUrlObservable(): Observable<String> = overrideUrl

    private fun onOverrideUrl(url: String?): Boolean {
        if (url == null) return false
        overrideUrl.onNext(url)
        val scheme = Uri.parse(url).scheme
        return !("http".equals(scheme, ignoreCase = true) || "https".equals(scheme, ignoreCase = true))
    }
}
