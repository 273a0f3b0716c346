/*
 * Does React Native's part, which can't run here: a ComponentActivity wrapped in a
 * BridgeReactContext with the activity resumed, the Keystore stand-in installed as Android does at
 * start, and the module and view manager taken from LotteryPackage as the host takes them.
 */
package com.evsarel.app

import android.net.Uri
import android.os.Looper
import android.webkit.WebResourceRequest
import android.webkit.WebView

import androidx.activity.ComponentActivity

import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.Promise
import com.facebook.react.uimanager.ReactStylesDiffMap
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.ViewManagerPropertyUpdater

import java.security.Security

import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class LotteryHost {
  val activity: ComponentActivity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
  val reactContext = BridgeReactContext(activity).apply { onHostResume(activity) }
  val module: LotteryGoogleAuthModule
  val manager: LotteryInlineVideoManager

  init {
    // The provider stays installed for the whole JVM, as on a device; a second one would be ignored.
    if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(keystore.AndroidKeyStoreProvider())
    val lotteryPackage = LotteryPackage()
    module = lotteryPackage.createNativeModules(reactContext).single() as LotteryGoogleAuthModule
    manager = lotteryPackage.createViewManagers(reactContext).single() as LotteryInlineVideoManager
  }

  /** Makes one module call as JS does and lets what it posts to the main thread run. */
  fun call(method: (Promise) -> Unit) = RecordingPromise().also {
    method(it)
    shadowOf(Looper.getMainLooper()).idle()
  }

  fun createView() =
    manager.createView(1, ThemedReactContext(reactContext, activity, null, -1), null, null, null) as LotteryInlineVideoView

  /** Sets the prop as React Native does, through the manager's @ReactProp setter. */
  fun setVideoId(view: LotteryInlineVideoView, videoId: String?) =
    ViewManagerPropertyUpdater.updateProps(manager, view, ReactStylesDiffMap(JavaOnlyMap.of("videoId", videoId)))

  fun webOf(view: LotteryInlineVideoView) = view.getChildAt(0) as WebView

  /** A main-frame GET of url, as the WebView hands one to its client. */
  fun request(url: String) = object : WebResourceRequest {
    override fun getUrl() = Uri.parse(url)
    override fun isForMainFrame() = true
    override fun isRedirect() = false
    override fun hasGesture() = true
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
  }
}
