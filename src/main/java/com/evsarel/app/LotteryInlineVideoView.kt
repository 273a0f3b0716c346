/*
 * Shows a YouTube embed in a WebView inside a React Native view and can lift the player into a
 * fullscreen overlay on the activity's decor view. Entering fullscreen, from the page or from the
 * fullscreen command, saves the activity's orientation, system UI and window flags, moves the
 * content into the overlay and registers a back handler. closeFullscreen undoes each of these
 * steps. Host lifecycle events pause and resume the WebView, and dispose tears everything down
 * once, after which every entry point does nothing.
 */
package com.evsarel.app

import android.annotation.SuppressLint
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout

import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback

import com.facebook.react.bridge.LifecycleEventListener
import com.facebook.react.uimanager.ThemedReactContext

@SuppressLint("SetJavaScriptEnabled")
class LotteryInlineVideoView(private val reactContext: ThemedReactContext) : FrameLayout(reactContext), LifecycleEventListener {
  private val web = WebView(reactContext)
  private var customCallback: WebChromeClient.CustomViewCallback? = null
  private var overlay: LinearLayout? = null
  private var overlayContent: View? = null
  private var backCallback: OnBackPressedCallback? = null
  /**
   * The previous* fields hold activity state captured by showFullscreen and restored by
   * closeFullscreen; they mean something only while overlay is set.
   */
  private var previousOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
  private var previousUi = 0
  private var previousFullscreen = false
  private var previousKeepScreenOn = false
  private var currentVideo: String? = null
  /**
   * Set once by dispose; the public methods check it so a destroyed WebView is never used again.
   */
  private var disposed = false

  init {
    setBackgroundColor(Color.BLACK)
    web.setBackgroundColor(Color.BLACK)
    web.settings.javaScriptEnabled = true
    web.settings.domStorageEnabled = true
    web.settings.allowFileAccess = false
    web.settings.allowContentAccess = false
    // Lets autoplay=1 in the embed URL start playback without a tap.
    web.settings.mediaPlaybackRequiresUserGesture = false
    web.settings.setSupportMultipleWindows(false)
    web.isVerticalScrollBarEnabled = false
    web.isHorizontalScrollBarEnabled = false
    web.webChromeClient = object : WebChromeClient() {
      override fun onShowCustomView(view: View, callback: CustomViewCallback) {
        // When no overlay can be shown the page is told at once that the custom view is hidden, so
        // it never waits on one.
        if (!showFullscreen(view, callback)) callback.onCustomViewHidden()
      }

      override fun onHideCustomView() {
        closeFullscreen()
      }
    }
    web.webViewClient = YoutubeOnlyWebViewClient()
    addView(web, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    // Needed for the onHost callbacks; dispose removes it.
    reactContext.addLifecycleEventListener(this)
  }

  fun setVideoId(videoId: String?) {
    // The same id again does nothing, so re-renders don't reload the player.
    if (disposed || videoId == currentVideo) return
    closeFullscreen()
    currentVideo = videoId
    // Only 11-char ids of letters, digits, underscores and hyphens go into the HTML; null or
    // anything else blanks the page.
    if (videoId == null || !Regex("[A-Za-z0-9_-]{11}").matches(videoId)) {
      web.loadUrl("about:blank")
      return
    }
    // The package name forms one https origin, used as both the base URL and the embed's origin
    // parameter so the two match.
    val origin = "https://${reactContext.packageName}"
    val html = """<!DOCTYPE html><html><head><meta name="viewport" content="width=device-width,initial-scale=1"><meta name="referrer" content="strict-origin-when-cross-origin"><style>html,body{margin:0;width:100%;height:100%;background:#000;overflow:hidden}iframe{border:0;width:100%;height:100%;display:block}</style></head><body><iframe title="Draw video" src="https://www.youtube.com/embed/$videoId?playsinline=1&amp;autoplay=1&amp;enablejsapi=1&amp;fs=1&amp;rel=0&amp;origin=$origin" allow="autoplay;encrypted-media;picture-in-picture;fullscreen" allowfullscreen referrerpolicy="strict-origin-when-cross-origin"></iframe></body></html>"""
    web.loadDataWithBaseURL("$origin/", html, "text/html", "UTF-8", null)
  }

  fun fullscreen() {
    // Uses the WebView itself as content with no callback, so closeFullscreen later puts it back
    // into this view.
    if (!disposed && currentVideo != null) showFullscreen(web, null)
  }

  private fun showFullscreen(view: View, callback: WebChromeClient.CustomViewCallback?): Boolean {
    // Only one overlay at a time; a second request is refused.
    if (disposed || overlay != null) return false
    val activity = reactContext.currentActivity as? ComponentActivity ?: return false
    val root = activity.window.decorView as? ViewGroup ?: return false
    previousOrientation = activity.requestedOrientation
    previousUi = root.systemUiVisibility
    previousFullscreen = (activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0
    previousKeepScreenOn = (activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0
    val nextOverlay = LinearLayout(activity).apply {
      orientation = LinearLayout.VERTICAL
      setBackgroundColor(Color.BLACK)
    }
    val close = Button(activity).apply {
      text = "Close fullscreen"
      isAllCaps = false
      textSize = 13f
      setBackgroundColor(Color.BLACK)
      setTextColor(Color.WHITE)
      setOnClickListener { closeFullscreen() }
    }
    // The bar is 44 dp, 121 px at density 2.75; the content below has height 0 and weight 1, so it
    // fills the rest.
    nextOverlay.addView(close, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, (44 * resources.displayMetrics.density).toInt()))
    (view.parent as? ViewGroup)?.removeView(view)
    nextOverlay.addView(view, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f))
    overlay = nextOverlay
    overlayContent = view
    customCallback = callback
    root.addView(nextOverlay, ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    activity.window.addFlags(
      WindowManager.LayoutParams.FLAG_FULLSCREEN or
        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
    )
    root.systemUiVisibility =
      SYSTEM_UI_FLAG_HIDE_NAVIGATION or
      SYSTEM_UI_FLAG_FULLSCREEN or
      SYSTEM_UI_FLAG_IMMERSIVE_STICKY
    val nextBackCallback = object : OnBackPressedCallback(true) {
      override fun handleOnBackPressed() {
        closeFullscreen()
      }
    }
    activity.onBackPressedDispatcher.addCallback(activity, nextBackCallback)
    backCallback = nextBackCallback
    activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
    return true
  }

  private fun closeFullscreen() {
    val current = overlay ?: return
    val content = overlayContent
    // Fields are cleared first so a re-entrant call, such as onCustomViewHidden leading to
    // onHideCustomView, returns at once.
    overlay = null
    overlayContent = null
    backCallback?.remove()
    backCallback = null
    if (content != null) current.removeView(content)
    (current.parent as? ViewGroup)?.removeView(current)
    // The WebView returns at index 0 unless disposed; content that came from the page is just
    // dropped.
    if (content == web && !disposed) addView(web, 0, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    reactContext.currentActivity?.let { activity ->
      activity.requestedOrientation = previousOrientation
      activity.window.decorView.systemUiVisibility = previousUi
      // Flags are cleared only if they were off before, so ones the activity already had stay set.
      if (!previousFullscreen) activity.window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
      if (!previousKeepScreenOn) activity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }
    val callback = customCallback
    customCallback = null
    callback?.onCustomViewHidden()
  }

  override fun onHostResume() {
    if (!disposed) web.onResume()
  }

  override fun onHostPause() {
    if (!disposed) {
      // Posts the iframe API pauseVideo command, which enablejsapi=1 lets the embed accept, before
      // pausing the WebView.
      web.evaluateJavascript(
        "document.querySelector('iframe')?.contentWindow.postMessage(JSON.stringify({event:'command',func:'pauseVideo',args:[]}), 'https://www.youtube.com')",
        null,
      )
      web.onPause()
    }
  }

  override fun onHostDestroy() {
    dispose()
  }

  fun dispose() {
    if (disposed) return
    // Runs before disposed is set, so the WebView comes back out of the overlay and is then
    // removed and destroyed here.
    closeFullscreen()
    disposed = true
    reactContext.removeLifecycleEventListener(this)
    removeView(web)
    web.stopLoading()
    web.destroy()
  }
}
