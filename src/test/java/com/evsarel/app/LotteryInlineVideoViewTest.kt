/*
 * The inline player's jobs as React Native drives them through LotteryInlineVideoManager: the
 * videoId prop, fullscreen from the command or the page, host lifecycle and disposal, and the
 * link filter its WebView follows.
 */
package com.evsarel.app

import android.content.pm.ActivityInfo
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.Button

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LotteryInlineVideoViewTest {
  private val host = LotteryHost()
  private val window = host.activity.window
  /**
   * Masking with just this pair leaves the window's other flags out of both checks.
   */
  private val fullscreenFlags = WindowManager.LayoutParams.FLAG_FULLSCREEN or WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON

  /**
   * A view made by the manager, with videoId set as React Native sets props.
   */
  private fun playing(videoId: String = "dQw4w9WgXcQ") = host.createView().also { host.setVideoId(it, videoId) }

  private fun assertFullscreen(content: View) {
    // The content's parent is an overlay attached straight to the decor view, so the overlay
    // covers the whole window.
    assertSame(window.decorView, (content.parent as View).parent)
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, host.activity.requestedOrientation)
    assertEquals(fullscreenFlags, window.attributes.flags and fullscreenFlags)
  }

  private fun assertRestored() {
    // Leaving fullscreen must restore UNSPECIFIED and clear both flags.
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, host.activity.requestedOrientation)
    assertEquals(0, window.attributes.flags and fullscreenFlags)
  }

  /**
   * The overlay keeps its close Button at child index 0.
   */
  private fun closeButton(content: View) = (content.parent as ViewGroup).getChildAt(0) as Button

  @Test
  fun videoIdPropLoadsTheEmbedUnderTheAppsOrigin() {
    val page = shadowOf(host.webOf(playing())).lastLoadDataWithBaseURL
    // The page loads as data under the app's https origin. The embed's origin parameter carries
    // the same origin without the base URL's trailing slash.
    assertEquals("https://com.evsarel.app/", page.baseUrl)
    assertTrue(page.data.contains("src=\"https://www.youtube.com/embed/dQw4w9WgXcQ?"))
    assertTrue(page.data.contains("origin=https://com.evsarel.app\""))
  }

  @Test
  fun nullOrBadIdBlanksThePageAndTheSameIdLoadsOnce() {
    val view = playing()
    val web = shadowOf(host.webOf(view))
    val page = web.lastLoadDataWithBaseURL
    // Setting the same id again doesn't reload: the same load record is still the last one.
    host.setVideoId(view, "dQw4w9WgXcQ")
    assertSame(page, web.lastLoadDataWithBaseURL)
    // A null id loads about:blank rather than keeping the old video.
    host.setVideoId(view, null)
    assertEquals("about:blank", web.lastLoadedUrl)

    val other = playing()
    // Markup in place of an id blanks the page instead of being written into it.
    host.setVideoId(other, "<script>x</script>")
    assertEquals("about:blank", shadowOf(host.webOf(other)).lastLoadedUrl)
  }

  @Test
  fun fullscreenCommandLiftsThePlayerUntilBackOrClose() {
    val view = playing()
    val web = host.webOf(view)
    // The command works both by name and by number 1, and both forms lift the same WebView.
    host.manager.receiveCommand(view, "fullscreen", null)
    assertFullscreen(web)
    host.activity.onBackPressedDispatcher.onBackPressed()
    assertRestored()
    // Back returns the WebView to the player as its first child.
    assertSame(web, view.getChildAt(0))

    host.manager.receiveCommand(view, 1, null)
    assertFullscreen(web)
    val overlay = web.parent as View
    closeButton(web).performClick()
    assertRestored()
    // Close detaches the overlay itself from the decor view.
    assertNull(overlay.parent)
    assertSame(web, view.getChildAt(0))
    // The back handler went with the overlay, so back now reaches the activity again.
    assertFalse(host.activity.onBackPressedDispatcher.hasEnabledCallbacks())
  }

  @Test
  fun pageFullscreenShowsItsViewUntilThePageOrCloseHidesIt() {
    // The page's own fullscreen arrives through the WebView's WebChromeClient.
    val chrome = shadowOf(host.webOf(playing())).webChromeClient
    var hidden = 0
    // Counts how many times the page is told that its custom view was hidden.
    val callback = WebChromeClient.CustomViewCallback { hidden++ }
    val custom = View(host.activity)
    chrome.onShowCustomView(custom, callback)
    assertFullscreen(custom)

    // A second request while the overlay is up is refused and told so at once.
    var refused = false
    chrome.onShowCustomView(View(host.activity), WebChromeClient.CustomViewCallback { refused = true })
    assertTrue(refused)

    // onHideCustomView removes the custom view and calls its callback once.
    chrome.onHideCustomView()
    assertNull(custom.parent)
    assertEquals(1, hidden)
    assertRestored()

    // The close button also calls the callback, which brings the count to 2.
    chrome.onShowCustomView(custom, callback)
    closeButton(custom).performClick()
    assertEquals(2, hidden)
    assertNull(custom.parent)
  }

  @Test
  fun hostPausePausesTheVideoAndResumeResumesIt() {
    val web = shadowOf(host.webOf(playing()))
    // A host pause sends pauseVideo to the player by JavaScript and also pauses the WebView.
    host.reactContext.onHostPause()
    assertTrue(web.lastEvaluatedJavascript.contains("func:'pauseVideo'"))
    assertTrue(web.wasOnPauseCalled())
    host.reactContext.onHostResume(host.activity)
    assertTrue(web.wasOnResumeCalled())
  }

  @Test
  fun droppedViewLeavesFullscreenIsDestroyedAndThenDoesNothing() {
    val view = playing()
    val web = host.webOf(view)
    val page = shadowOf(web).lastLoadDataWithBaseURL
    host.manager.receiveCommand(view, "fullscreen", null)
    // Dropping the view while it is fullscreen destroys the WebView, empties the player and
    // restores the window.
    host.manager.onDropViewInstance(view)
    assertTrue(shadowOf(web).wasDestroyCalled())
    assertNull(web.parent)
    assertEquals(0, view.childCount)
    assertRestored()

    // After disposal, nothing reaches the WebView: a new id, a fullscreen command, or pause and
    // destroy calls made straight on the view.
    host.setVideoId(view, "aaaaaaaaaaa")
    host.manager.receiveCommand(view, "fullscreen", null)
    host.reactContext.onHostPause()
    view.onHostPause()
    view.onHostDestroy()
    assertSame(page, shadowOf(web).lastLoadDataWithBaseURL)
    assertNull(web.parent)
    assertFalse(shadowOf(web).wasOnPauseCalled())
  }

  @Test
  fun linkFilterFollowsOnlyHttpsYoutubeAndGoogleAccounts() {
    val client = YoutubeOnlyWebViewClient()
    val web = WebView(host.activity)
    // shouldOverrideUrlLoading returns true to block a URL and false to let the WebView follow it.
    fun blocked(url: String) = client.shouldOverrideUrlLoading(web, host.request(url))
    assertFalse(blocked("https://www.youtube.com/watch?v=dQw4w9WgXcQ"))
    assertFalse(blocked("https://www.youtube-nocookie.com/embed/dQw4w9WgXcQ"))
    assertFalse(blocked("https://accounts.google.com/signin"))
    // Plain http is blocked even on the YouTube host. A host that merely begins with youtube.com
    // is blocked too.
    assertTrue(blocked("http://www.youtube.com/watch?v=dQw4w9WgXcQ"))
    assertTrue(blocked("https://youtube.com.example.org/"))
  }
}
