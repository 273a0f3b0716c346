/*
 * A Promise that records how a module call settled. React Native's own PromiseImpl builds native
 * maps on reject, which can't run here, so the example and the tests pass this one.
 */
package com.evsarel.app

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.WritableMap

class RecordingPromise : Promise {
  var settled = false
  var value: Any? = null
  var code: String? = null
  var message: String? = null

  override fun resolve(value: Any?) {
    settled = true
    this.value = value
  }

  override fun reject(code: String?, message: String?, throwable: Throwable?, userInfo: WritableMap?) {
    settled = true
    this.code = code
    this.message = message
  }

  override fun reject(code: String, message: String?) = reject(code, message, null, null)
  override fun reject(code: String, throwable: Throwable?) = reject(code, null, throwable, null)
  override fun reject(code: String, message: String?, throwable: Throwable?) = reject(code, message, throwable, null)
  override fun reject(throwable: Throwable) = reject(null, null, throwable, null)
  override fun reject(throwable: Throwable, userInfo: WritableMap) = reject(null, null, throwable, userInfo)
  override fun reject(code: String, userInfo: WritableMap) = reject(code, null, null, userInfo)
  override fun reject(code: String, throwable: Throwable?, userInfo: WritableMap) = reject(code, null, throwable, userInfo)
  override fun reject(code: String, message: String?, userInfo: WritableMap) = reject(code, message, null, userInfo)
  override fun reject(message: String) = reject(null, message, null, null)

  override fun toString() = if (code == null) "resolved $value" else "rejected $code: $message"
}
