/*
 * The module's jobs as the JS side reaches them through LotteryPackage: registration, update
 * policy, the encrypted session and ticket baskets, Google sign-in and the draw video, each with
 * the error paths its promise can settle on.
 */
package com.evsarel.app

import android.app.Activity
import android.content.Intent
import android.view.ViewGroup
import android.webkit.WebView

import com.facebook.react.bridge.BridgeReactContext

import java.io.File

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Robolectric runs the Android framework on the JVM. The activity, the Looper and the activity
 * results below are real framework objects. JUnit makes a new instance for each test, so each test
 * builds its own LotteryHost.
 */
@RunWith(RobolectricTestRunner::class)
class LotteryGoogleAuthModuleTest {
  private val host = LotteryHost()
  private val module = host.module

  /**
   * The module's files sit in the activity's noBackupFilesDir, where the tests read them and
   * damage them directly.
   */
  private fun file(name: String) = File(host.activity.noBackupFilesDir, name)

  /**
   * Flips the lowest bit of the byte at index 20 and writes the file back. The file must hold at
   * least 21 bytes, or the index throws.
   */
  private fun flipByte(file: File) = file.writeBytes(file.readBytes().also { it[20] = (it[20].toInt() xor 1).toByte() })

  /** A module of a host with no resumed activity, as before the app is in front. */
  private fun moduleWithoutActivity() =
    LotteryPackage().createNativeModules(BridgeReactContext(host.activity)).single() as LotteryGoogleAuthModule

  @Test
  fun packageRegistersTheModuleWithItsVersionAndTheVideoView() {
    assertEquals("LotteryGoogleAuth", module.name)
    // Map equality demands exactly these two keys, so any extra constant fails the test.
    assertEquals(mapOf("installedVersionCode" to 54, "installedVersionName" to "1.0.53"), module.constants)
    assertEquals("LotteryInlineVideo", host.manager.name)
  }

  @Test
  fun updatePolicyIsKeptAndOversizedOneRejected() {
    // Reading before any save resolves null rather than rejecting.
    assertEquals("resolved null", host.call { module.readUpdatePolicy(it) }.toString())
    assertEquals("resolved null", host.call { module.saveUpdatePolicy("{\"min\":54}", it) }.toString())
    // An over-long policy is rejected with UPDATE_POLICY, and the policy saved earlier stays
    // readable.
    assertEquals("UPDATE_POLICY", host.call { module.saveUpdatePolicy("x".repeat(10_001), it) }.code)
    assertEquals("{\"min\":54}", host.call { module.readUpdatePolicy(it) }.value)
  }

  @Test
  fun sessionIsStoredEncryptedAndReadBack() {
    assertEquals("resolved null", host.call { module.saveSession("abc", it) }.toString())
    val bytes = file("lottery-session").readBytes()
    // The 3-character text "abc" becomes a 31-byte file, 28 bytes more than the text itself.
    assertEquals(31, bytes.size)
    // ISO-8859-1 maps every byte to exactly one char, so this search checks the raw bytes and
    // can't skip a match.
    assertFalse(String(bytes, Charsets.ISO_8859_1).contains("abc"))
    assertEquals("abc", host.call { module.readSession(it) }.value)
  }

  @Test
  fun tamperedShortOrClearedSessionReadsAsNull() {
    val session = file("lottery-session")
    host.call { module.saveSession("abc", it) }
    // One flipped bit makes the read resolve null, and the read deletes the file instead of
    // leaving it to fail again.
    flipByte(session)
    assertEquals("resolved null", host.call { module.readSession(it) }.toString())
    assertFalse(session.exists())

    // A 12-byte file is treated like a damaged one: the read resolves null and deletes the file.
    session.writeBytes(ByteArray(12))
    assertEquals("resolved null", host.call { module.readSession(it) }.toString())
    assertFalse(session.exists())

    // After clearSession, a save made before it leaves nothing to read.
    host.call { module.saveSession("abc", it) }
    host.call { module.clearSession(it) }
    assertEquals("resolved null", host.call { module.readSession(it) }.toString())
  }

  @Test
  fun cartsAreKeptPerOwner() {
    // Owners whose names contain a hyphen or an underscore are both accepted, and each owner keeps
    // a separate basket.
    host.call { module.saveCart("owner-1", "[1,2,3]", it) }
    host.call { module.saveCart("owner_2", "[4]", it) }
    assertEquals("[1,2,3]", host.call { module.readCart("owner-1", it) }.value)
    assertEquals("[4]", host.call { module.readCart("owner_2", it) }.value)
  }

  @Test
  fun cartRejectsBadOwnerAndOversizedTextAndKeepsATamperedFile() {
    // Refusals are named by the call: save rejects with CART_SAVE and read with CART_READ. A
    // path-like owner, an 81-character owner and text of 250,001 characters are all refused.
    assertEquals("CART_SAVE", host.call { module.saveCart("../owner", "[]", it) }.code)
    assertEquals("CART_READ", host.call { module.readCart("o".repeat(81), it) }.code)
    assertEquals("CART_SAVE", host.call { module.saveCart("owner", "x".repeat(250_001), it) }.code)
    // The refused oversized save wrote nothing, so the owner still reads as null.
    assertEquals("resolved null", host.call { module.readCart("owner", it) }.toString())

    host.call { module.saveCart("owner", "[1]", it) }
    // The basket's file name is "lottery-cart-" followed by the owner.
    val cart = file("lottery-cart-owner")
    flipByte(cart)
    val damaged = cart.readBytes()
    // Unlike the session, a damaged basket rejects with CART_READ, and the file is left exactly as
    // it was.
    assertEquals("CART_READ", host.call { module.readCart("owner", it) }.code)
    assertArrayEquals(damaged, cart.readBytes())
  }

  @Test
  fun signInLaunchesTheChooserAndResolvesTheIdToken() {
    // signIn returns while the chooser is still open. The promise settles only when a result for
    // request 7014 comes back.
    val promise = host.call { module.signIn("client-1", it) }
    assertEquals(7014, shadowOf(host.activity).nextStartedActivityForResult.requestCode)
    assertFalse(promise.settled)
    // The result goes through the React context, which is the route the host uses to forward
    // activity results.
    host.reactContext.onActivityResult(host.activity, 7014, Activity.RESULT_OK, Intent().putExtra("idToken", "token-1"))
    assertEquals("token-1", promise.value)
  }

  @Test
  fun signInSettlesCancelFailureMissingTokenBusyAndNoActivity() {
    // Each helper call starts a sign-in and answers it at once, so the next call isn't refused as
    // busy.
    fun signIn(resultCode: Int, data: Intent?) = host.call { module.signIn("client-1", it) }.also {
      host.reactContext.onActivityResult(host.activity, 7014, resultCode, data)
    }
    // A cancel with no data, and a cancel with status 12501, both resolve null. Closing the
    // chooser is not an error.
    assertEquals("resolved null", signIn(Activity.RESULT_CANCELED, null).toString())
    assertEquals("resolved null", signIn(Activity.RESULT_CANCELED, Intent().putExtra("statusCode", 12501)).toString())
    // Any other status, here 10, rejects with GOOGLE_SIGN_IN and puts "(10)" in the message.
    val failed = signIn(Activity.RESULT_CANCELED, Intent().putExtra("statusCode", 10))
    assertEquals("GOOGLE_SIGN_IN", failed.code)
    assertTrue(failed.message!!.contains("(10)"))
    // An OK result whose idToken extra is present but null rejects with GOOGLE_TOKEN.
    assertEquals("GOOGLE_TOKEN", signIn(Activity.RESULT_OK, Intent().putExtra("idToken", null as String?)).code)

    // A result under request code 7015 is ignored, so the first sign-in stays open. While it is
    // open, a second signIn gets GOOGLE_BUSY. The later answer to 7014 still settles the first
    // sign-in.
    val first = host.call { module.signIn("client-1", it) }
    host.reactContext.onActivityResult(host.activity, 7015, Activity.RESULT_OK, Intent().putExtra("idToken", "other"))
    assertFalse(first.settled)
    assertEquals("GOOGLE_BUSY", host.call { module.signIn("client-1", it) }.code)
    host.reactContext.onActivityResult(host.activity, 7014, Activity.RESULT_OK, Intent().putExtra("idToken", "token-1"))
    assertEquals("token-1", first.value)

    // With no resumed activity, nothing can launch the chooser, so signIn rejects with
    // GOOGLE_ACTIVITY.
    assertEquals("GOOGLE_ACTIVITY", host.call { moduleWithoutActivity().signIn("client-1", it) }.code)
  }

  @Test
  fun drawVideoStartsTheActivityThatPlaysTheEmbed() {
    assertEquals("resolved null", host.call { module.openDrawVideo("dQw4w9WgXcQ", it) }.toString())
    val intent = shadowOf(host.activity).nextStartedActivity
    assertEquals(DrawVideoActivity::class.java.name, intent.component?.className)
    // The intent that was started is built into a real DrawVideoActivity. This checks that the id
    // reaches the embed URL through the videoId extra.
    val activity = Robolectric.buildActivity(DrawVideoActivity::class.java, intent).setup().get()
    val web = shadowOf(activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView)
    assertEquals("https://www.youtube.com/embed/dQw4w9WgXcQ?autoplay=1", web.lastLoadedUrl)
    // The Referer is the package name set in an https origin.
    assertEquals(mapOf("Referer" to "https://com.evsarel.app/"), web.lastAdditionalHttpHeaders)
  }

  @Test
  fun drawVideoRejectsBadIdAndNoActivity() {
    // An id containing a slash is refused before any activity starts, as the empty next-started
    // activity shows.
    assertEquals("VIDEO_ID", host.call { module.openDrawVideo("dQw4w9/gXcQ", it) }.code)
    assertNull(shadowOf(host.activity).nextStartedActivity)
    assertEquals("VIDEO_ACTIVITY", host.call { moduleWithoutActivity().openDrawVideo("dQw4w9WgXcQ", it) }.code)
  }
}
