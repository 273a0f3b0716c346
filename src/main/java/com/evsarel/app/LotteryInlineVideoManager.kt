/*
 * Registers LotteryInlineVideoView as a React Native native view and passes video ids to it
 * through setVideoId. It exposes one fullscreen command under both numeric id 1 and its name, so
 * either dispatch form reaches view.fullscreen, and it disposes each view before React drops it.
 */
package com.evsarel.app

import com.facebook.react.bridge.ReadableArray
import com.facebook.react.uimanager.SimpleViewManager
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.annotations.ReactProp

class LotteryInlineVideoManager : SimpleViewManager<LotteryInlineVideoView>() {
  override fun getName() = "LotteryInlineVideo"
  override fun createViewInstance(reactContext: ThemedReactContext) = LotteryInlineVideoView(reactContext)

  @ReactProp(name = "videoId")
  fun setVideoId(view: LotteryInlineVideoView, videoId: String?) = view.setVideoId(videoId)

  override fun onDropViewInstance(view: LotteryInlineVideoView) {
    view.dispose()
    super.onDropViewInstance(view)
  }

  override fun getCommandsMap() = mapOf("fullscreen" to 1)

  override fun receiveCommand(view: LotteryInlineVideoView, commandId: Int, args: ReadableArray?) {
    if (commandId == 1) view.fullscreen()
  }

  override fun receiveCommand(view: LotteryInlineVideoView, commandId: String, args: ReadableArray?) {
    if (commandId == "fullscreen") view.fullscreen()
  }
}
