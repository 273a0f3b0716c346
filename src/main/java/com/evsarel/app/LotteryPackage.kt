/*
 * The ReactPackage that the app's React Native host loads: it hands React Native the one native
 * module and the one native view manager of this layer.
 */
package com.evsarel.app

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.ReactApplicationContext

class LotteryPackage : ReactPackage {
  override fun createNativeModules(reactContext: ReactApplicationContext) = listOf(LotteryGoogleAuthModule(reactContext))

  override fun createViewManagers(reactContext: ReactApplicationContext) = listOf(LotteryInlineVideoManager())
}
