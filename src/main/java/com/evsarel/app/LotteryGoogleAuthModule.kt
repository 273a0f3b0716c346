/*
 * Bridges React Native JavaScript to Android services. It handles Google sign-in that returns a
 * token through a promise, an update-policy string kept in shared preferences, and a session token
 * and per-owner cart text. The session and cart text are encrypted with one Android Keystore
 * AES-GCM key and written atomically to no-backup storage. Sign-in is split in two: signIn stores
 * the caller's promise in pending and launches an activity for result, and the listener registered
 * in init later settles and clears that promise. Every encrypted file is a 12-byte IV followed by
 * ciphertext and tag, and the file methods are synchronized on the module so only one runs at a
 * time.
 */
package com.evsarel.app

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.AtomicFile

import com.facebook.react.bridge.BaseActivityEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException

import java.io.File
import java.io.FileNotFoundException
import java.security.KeyStore

import javax.crypto.AEADBadTagException
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

class LotteryGoogleAuthModule(private val context: ReactApplicationContext) :
  ReactContextBaseJavaModule(context) {
  /**
   * Tags the sign-in launch; the listener receives results for every activity started from the
   * host, so any other code is ignored.
   */
  private val requestCode = 7014
  /**
   * The promise of the single sign-in in flight. Every exit path must set it back to null, or
   * later calls fail with GOOGLE_BUSY.
   */
  private var pending: Promise? = null
  /**
   * Files in noBackupFilesDir are left out of Android backups. AtomicFile writes to a side file
   * and swaps it in on finishWrite, so a crash mid-write keeps the previous contents.
   */
  private val sessionFile = AtomicFile(File(context.noBackupFilesDir, "lottery-session"))
  private val sessionKeyAlias = "real-lottery-session"
  /**
   * GCM nonce size in bytes; the decrypt paths split each file at this offset.
   */
  private val ivLength = 12

  init {
    context.addActivityEventListener(object : BaseActivityEventListener() {
      override fun onActivityResult(activity: Activity, reqCode: Int, resultCode: Int, data: Intent?) {
        if (reqCode != requestCode) return
        // A result with no waiting promise is dropped.
        val promise = pending ?: return
        pending = null

        // A cancel with no data resolves null rather than rejecting, so callers read null as no
        // sign-in.
        if (resultCode == Activity.RESULT_CANCELED && data == null) {
          promise.resolve(null)
          return
        }

        try {
          // getResult(Class) throws the task's failure when it is of that class, so failures of
          // type ApiException reach the catch below.
          val account = GoogleSignIn.getSignedInAccountFromIntent(data).getResult(ApiException::class.java)
          val idToken = account.idToken
          // A null value here is an error, unlike a cancel, which resolves null.
          if (idToken == null) promise.reject("GOOGLE_TOKEN", "Google did not return an ID token.")
          else promise.resolve(idToken)
        } catch (error: ApiException) {
          // 12501: the user closed the account chooser
          if (error.statusCode == 12501) promise.resolve(null)
          else promise.reject("GOOGLE_SIGN_IN", "Google sign-in could not start or finish (${error.statusCode}).", error)
        }
      }
    })
  }

  override fun getName() = "LotteryGoogleAuth"

  override fun getConstants(): MutableMap<String, Any> =
    mutableMapOf(
      "installedVersionCode" to 54,
      "installedVersionName" to "1.0.53",
    )

  @ReactMethod
  fun readUpdatePolicy(promise: Promise) {
    promise.resolve(context.getSharedPreferences("lottery-app-updates", Context.MODE_PRIVATE).getString("policy", null))
  }

  @ReactMethod
  fun saveUpdatePolicy(value: String, promise: Promise) {
    // Length counts UTF-16 chars; a 10,001-char string is rejected before anything is written.
    if (value.length > 10_000) {
      promise.reject("UPDATE_POLICY", "Update details are too large.")
      return
    }
    // apply() updates memory at once and writes to disk in the background, so the promise resolves
    // before the disk write ends, yet a readUpdatePolicy right after still sees the value.
    context
      .getSharedPreferences("lottery-app-updates", Context.MODE_PRIVATE)
      .edit()
      .putString("policy", value)
      .apply()
    promise.resolve(null)
  }

  private fun sessionKey(): SecretKey {
    // An AndroidKeyStore instance must be loaded before it can be queried.
    val store = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
    (store.getKey(sessionKeyAlias, null) as? SecretKey)?.let { return it }
    // Runs on first use or after the key is gone; files encrypted under the earlier key then fail
    // the GCM tag check when read.
    val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
    generator.init(
      KeyGenParameterSpec.Builder(
        sessionKeyAlias,
        KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
      )
        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
        .build(),
    )
    return generator.generateKey()
  }

  /**
   * Synchronized with the other file methods so two writers never share an AtomicFile and two
   * callers never both create the key.
   */
  @ReactMethod
  @Synchronized
  fun saveSession(token: String, promise: Promise) {
    try {
      val cipher = Cipher.getInstance("AES/GCM/NoPadding")
      // Init without parameters lets the Keystore pick a fresh random IV, read back from
      // cipher.iv.
      cipher.init(Cipher.ENCRYPT_MODE, sessionKey())
      // Guards the fixed 12-byte split the readers rely on; another size throws and rejects with
      // SESSION_SAVE.
      check(cipher.iv.size == ivLength)
      // Stored as the IV followed by the GCM ciphertext.
      val encrypted = cipher.iv + cipher.doFinal(token.toByteArray(Charsets.UTF_8))
      // For a 3-byte token the file holds 12 IV bytes, 3 ciphertext bytes and a 16-byte tag, 31
      // bytes in all.
      val output = sessionFile.startWrite()
      try {
        output.write(encrypted)
        sessionFile.finishWrite(output)
      } catch (error: Exception) {
        // Discards the side file so the earlier session file stays intact, then rethrows to the
        // outer catch.
        sessionFile.failWrite(output)
        throw error
      }
      promise.resolve(null)
    } catch (error: Exception) {
      promise.reject("SESSION_SAVE", "Could not save the Lottery session on this device.", error)
    }
  }

  @ReactMethod
  @Synchronized
  fun readSession(promise: Promise) {
    try {
      val data = sessionFile.readFully()
      // A file of 12 bytes or fewer has no ciphertext or tag, so it is removed and read as no
      // session.
      if (data.size <= ivLength) {
        sessionFile.delete()
        promise.resolve(null)
        return
      }
      val cipher = Cipher.getInstance("AES/GCM/NoPadding")
      // The first 12 bytes are the IV and the tag is 128 bits; in the 31-byte example doFinal gets
      // the remaining 19 bytes.
      cipher.init(Cipher.DECRYPT_MODE, sessionKey(), GCMParameterSpec(128, data, 0, ivLength))
      promise.resolve(String(cipher.doFinal(data, ivLength, data.size - ivLength), Charsets.UTF_8))
    } catch (error: FileNotFoundException) {
      promise.resolve(null)
    } catch (error: AEADBadTagException) {
      // A tag mismatch means the bytes or the key changed; the file is deleted and the caller sees
      // no session.
      sessionFile.delete()
      promise.resolve(null)
    } catch (error: Exception) {
      promise.reject("SESSION_READ", "Could not restore the saved Lottery session.", error)
    }
  }

  @ReactMethod
  @Synchronized
  fun clearSession(promise: Promise) {
    // Only the file goes; the Keystore key stays for carts and later sessions.
    sessionFile.delete()
    promise.resolve(null)
  }

  private fun cartFile(owner: String): AtomicFile {
    // Owner must be 1 to 80 letters, digits, underscores or hyphens, so no separators or dots
    // reach the file name; otherwise require throws and the caller rejects.
    require(Regex("[a-zA-Z0-9_-]{1,80}").matches(owner))
    return AtomicFile(File(context.noBackupFilesDir, "lottery-cart-$owner"))
  }

  @ReactMethod
  @Synchronized
  fun saveCart(owner: String, value: String, promise: Promise) {
    try {
      // Text over 250,000 chars throws and rejects with CART_SAVE.
      require(value.length <= 250_000)
      val cipher = Cipher.getInstance("AES/GCM/NoPadding")
      // Carts reuse the session key and the same IV-then-ciphertext layout.
      cipher.init(Cipher.ENCRYPT_MODE, sessionKey())
      val file = cartFile(owner)
      val output = file.startWrite()
      try {
        output.write(cipher.iv + cipher.doFinal(value.toByteArray(Charsets.UTF_8)))
        file.finishWrite(output)
      } catch (error: Exception) {
        file.failWrite(output)
        throw error
      }
      promise.resolve(null)
    } catch (error: Exception) {
      promise.reject("CART_SAVE", "Could not save your ticket basket.", error)
    }
  }

  @ReactMethod
  @Synchronized
  fun readCart(owner: String, promise: Promise) {
    try {
      val data = cartFile(owner).readFully()
      val cipher = Cipher.getInstance("AES/GCM/NoPadding")
      // Any decrypt failure, a bad tag included, rejects with CART_READ and leaves the file in
      // place.
      cipher.init(Cipher.DECRYPT_MODE, sessionKey(), GCMParameterSpec(128, data, 0, ivLength))
      promise.resolve(String(cipher.doFinal(data, ivLength, data.size - ivLength), Charsets.UTF_8))
    } catch (error: FileNotFoundException) {
      promise.resolve(null)
    } catch (error: Exception) {
      promise.reject("CART_READ", "Could not restore your saved ticket basket.", error)
    }
  }

  @ReactMethod
  fun signIn(clientId: String, promise: Promise) {
    val activity = context.currentActivity
    if (activity == null) {
      promise.reject("GOOGLE_ACTIVITY", "Open Real Lottery and try again.")
      return
    }

    // The busy check and the write to pending run on the main thread, as onActivityResult does, so
    // they never interleave with a result.
    activity.runOnUiThread {
      if (pending != null) {
        promise.reject("GOOGLE_BUSY", "Google sign-in is already in progress.")
        return@runOnUiThread
      }
      pending = promise

      try {
        val options = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
          .requestIdToken(clientId)
          .requestEmail()
          .build()
        val client = GoogleSignIn.getClient(activity, options)
        client.signOut().addOnCompleteListener { task ->
          try {
            // Each failure branch clears pending before rejecting so the next signIn is not
            // refused as busy.
            if (!task.isSuccessful) {
              pending = null
              promise.reject(
                "GOOGLE_SIGN_OUT",
                "Could not open the Google account chooser. Try again.",
                task.exception,
              )
              return@addOnCompleteListener
            }
            // A finishing activity would never deliver the result and pending would stay set
            // forever.
            if (activity.isFinishing || activity.isDestroyed) {
              pending = null
              promise.reject("GOOGLE_ACTIVITY", "Open Real Lottery and try again.")
              return@addOnCompleteListener
            }
            activity.startActivityForResult(client.signInIntent, requestCode)
          } catch (error: Exception) {
            pending = null
            promise.reject("GOOGLE_UNAVAILABLE", "Google sign-in is unavailable on this device.", error)
          }
        }
      } catch (error: Exception) {
        pending = null
        promise.reject("GOOGLE_UNAVAILABLE", "Google sign-in is unavailable on this device.", error)
      }
    }
  }

  @ReactMethod
  fun openDrawVideo(videoId: String, promise: Promise) {
    // Exactly 11 letters, digits, underscores or hyphens; anything else rejects before an activity
    // is needed.
    if (!Regex("[a-zA-Z0-9_-]{11}").matches(videoId)) {
      promise.reject("VIDEO_ID", "Invalid draw video.")
      return
    }
    val activity = context.currentActivity
    if (activity == null) {
      promise.reject("VIDEO_ACTIVITY", "Open the app and try again.")
      return
    }
    activity.runOnUiThread {
      try {
        activity.startActivity(Intent(activity, DrawVideoActivity::class.java).putExtra("videoId", videoId))
        promise.resolve(null)
      } catch (error: Exception) {
        promise.reject("VIDEO_OPEN", "Could not open the draw video.", error)
      }
    }
  }
}
