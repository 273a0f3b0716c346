/*
 * Stand-in for Google sign-in (play-services-auth), whose client needs Google Play services on a
 * phone. It keeps only what LotteryGoogleAuthModule calls: signing out completes at once, as
 * nothing is signed in here; the sign-in Intent is the account chooser's and carries the client
 * id; the chooser's result Intent holds a String "idToken" for an account, else an Int
 * "statusCode", 12501 (closed) when there is none. Task, ApiException and Status are the real ones.
 */
package com.google.android.gms.auth.api.signin

import android.app.Activity
import android.content.Intent

import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.Status
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class GoogleSignInOptions private constructor(val clientId: String?) {
  class Builder(options: GoogleSignInOptions) {
    private var clientId = options.clientId

    fun requestIdToken(clientId: String) = apply { this.clientId = clientId }

    fun requestEmail() = this

    fun build() = GoogleSignInOptions(clientId)
  }

  companion object {
    @JvmField val DEFAULT_SIGN_IN = GoogleSignInOptions(null)
  }
}

class GoogleSignInAccount internal constructor(val idToken: String?)

class GoogleSignInClient internal constructor(private val options: GoogleSignInOptions) {
  val signInIntent: Intent
    get() = Intent("com.google.android.gms.auth.api.signin.CHOOSE_ACCOUNT").putExtra("clientId", options.clientId)

  fun signOut(): Task<Void> = Tasks.forResult(null)
}

object GoogleSignIn {
  @JvmStatic
  fun getClient(activity: Activity, options: GoogleSignInOptions) = GoogleSignInClient(options)

  @JvmStatic
  fun getSignedInAccountFromIntent(data: Intent?): Task<GoogleSignInAccount> =
    if (data?.hasExtra("idToken") == true) Tasks.forResult(GoogleSignInAccount(data.getStringExtra("idToken")))
    else Tasks.forException(ApiException(Status(data?.getIntExtra("statusCode", 12501) ?: 12501)))
}
