// Stand-in for LiveKit's Android SDK (see io/livekit/android/LiveKit.kt): what a screen share
// captures with, and what runs when Android stops the capture.
package io.livekit.android.room.track.screencapture

import android.content.Intent

class ScreenCaptureParams(
  val mediaProjectionPermissionResultData: Intent,
  val onStop: (() -> Unit)? = null,
)
