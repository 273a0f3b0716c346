package com.evsarel.app

import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

class YoutubeOnlyWebViewClient : WebViewClient() {
  override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
    val uri = request.url
    return uri.scheme != "https" || (
      uri.host != "www.youtube.com" &&
      uri.host != "www.youtube-nocookie.com" &&
      uri.host != "accounts.google.com"
    )
  }
}
