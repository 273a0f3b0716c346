/*
 * Starts the native layer as the app's React Native host would and makes the calls a JS screen
 * makes, printing what each job gives. React Native itself can't run here, so LotteryHost does its
 * part; Surefire's default includes leave this class out of `mvn test`, and
 * `mvn -q test -Dtest=ReactHostExample` runs it.
 */
package com.evsarel.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.ViewGroup
import android.webkit.WebView

import app.filesystem.target.Target
import expo.modules.filesystem.FileSystemPath

import java.io.File

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ReactHostExample {
  @Test
  fun run() {
    val host = LotteryHost()
    val module = host.module
    println("1. module ${module.name} ${module.constants}, view manager ${host.manager.name}")

    host.call { module.saveUpdatePolicy("{\"min\":54}", it) }
    // RecordingPromise prints "resolved value" or "rejected CODE: message", so each line shows how
    // its call settled.
    println("2. readUpdatePolicy: ${host.call { module.readUpdatePolicy(it) }}; 10,001 chars: ${host.call { module.saveUpdatePolicy("x".repeat(10_001), it) }}")

    host.call { module.saveSession("abc", it) }
    // Only the file's length is printed, never its contents.
    val sessionBytes = File(host.activity.noBackupFilesDir, "lottery-session").length()
    println("3. saveSession(abc): $sessionBytes-byte file; readSession: ${host.call { module.readSession(it) }}")
    host.call { module.clearSession(it) }
    println("   after clearSession: ${host.call { module.readSession(it) }}")

    host.call { module.saveCart("owner-1", "[7,14,21]", it) }
    println("4. readCart(owner-1): ${host.call { module.readCart("owner-1", it) }}; bad owner: ${host.call { module.readCart("../x", it) }}")

    val signIn = host.call { module.signIn("client-1", it) }
    // The request code is read from the started intent rather than written in, then answered with
    // an OK result that carries a token.
    val chooser = shadowOf(host.activity).nextStartedActivityForResult
    host.reactContext.onActivityResult(host.activity, chooser.requestCode, Activity.RESULT_OK, Intent().putExtra("idToken", "id-token-1"))
    println("5. signIn: chooser for result ${chooser.requestCode}, $signIn")

    println("6. openDrawVideo: ${host.call { module.openDrawVideo("dQw4w9WgXcQ", it) }}")
    // The intent that openDrawVideo started is built into a real activity, so the URL it loads can
    // be printed.
    val drawVideo = Robolectric.buildActivity(DrawVideoActivity::class.java, shadowOf(host.activity).nextStartedActivity).setup().get()
    val drawWeb = drawVideo.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView
    println("   DrawVideoActivity loads ${shadowOf(drawWeb).lastLoadedUrl}")

    val view = host.createView()
    val web = host.webOf(view)
    host.setVideoId(view, "dQw4w9WgXcQ")
    println("7. inline player page at ${shadowOf(web).lastLoadDataWithBaseURL.baseUrl}")
    host.manager.receiveCommand(view, "fullscreen", null)
    // Identity comparison: true when the overlay around the WebView hangs directly on the decor
    // view.
    println("8. fullscreen: overlay on decor view ${(web.parent as ViewGroup).parent === host.activity.window.decorView}, orientation ${host.activity.requestedOrientation}")
    host.activity.onBackPressedDispatcher.onBackPressed()
    println("   after back: player back in view ${web.parent === view}, orientation ${host.activity.requestedOrientation}")
    host.reactContext.onHostPause()
    println("9. host pause: WebView paused ${shadowOf(web).wasOnPauseCalled()}")
    // The view is dropped last, because a disposed view ignores later props, commands and
    // lifecycle calls.
    host.manager.onDropViewInstance(view)
    println("   dropped: WebView destroyed ${shadowOf(web).wasDestroyCalled()}")

    val client = YoutubeOnlyWebViewClient()
    println("10. link filter blocks https://example.org/: ${client.shouldOverrideUrlLoading(web, host.request("https://example.org/"))}, " +
      "https://www.youtube.com/: ${client.shouldOverrideUrlLoading(web, host.request("https://www.youtube.com/"))}")

    // The constructor and getBytes are reached by reflection with access checks turned off.
    // Whatever array is passed in, the provider gives back 0 bytes.
    val provider = Class.forName("app.data.DefaultBytesOne").getDeclaredConstructor(ByteArray::class.java)
      .apply { isAccessible = true }.newInstance(byteArrayOf(1))
    val bytes = provider.javaClass.getDeclaredMethod("getBytes").apply { isAccessible = true }.invoke(provider) as ByteArray
    println("11. DefaultBytesOne.getBytes(): ${bytes.size} bytes")

    // Builds one empty Target and one PathTarget; only the wrapped path's uri is read back.
    val targets = listOf(Target.Empty, Target.PathTarget(FileSystemPath(Uri.parse("file:///data/draw.json"))))
    // The is-check smart-casts the value so that path.uri can be read.
    println("12. targets: " + targets.joinToString { if (it is Target.PathTarget) "PathTarget(${it.path.uri})" else "Empty" })
  }
}
