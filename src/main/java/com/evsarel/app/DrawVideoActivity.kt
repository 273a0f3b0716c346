/*
 * Plays one draw video on a screen of its own. openDrawVideo has already checked the "videoId"
 * extra, so the activity only loads its embed in a WebView that follows YouTube links alone.
 */
package com.evsarel.app

import android.annotation.SuppressLint
import android.app.Activity
import android.os.Bundle
import android.webkit.WebView

@SuppressLint("SetJavaScriptEnabled")
class DrawVideoActivity : Activity() {
  private lateinit var web: WebView

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    web = WebView(this)
    web.settings.javaScriptEnabled = true
    web.webViewClient = YoutubeOnlyWebViewClient()
    setContentView(web)
    // The embed wants an origin; this is the one LotteryInlineVideoView uses.
    web.loadUrl(
      "https://www.youtube.com/embed/${intent.getStringExtra("videoId")}?autoplay=1",
      mapOf("Referer" to "https://$packageName/"),
    )
  }

  override fun onDestroy() {
    web.destroy()
    super.onDestroy()
  }
}
