// Stand-in for LiveKit's Android SDK (see io/livekit/android/LiveKit.kt): a room on a LiveKit
// server, and this device's participant in it, which can share the screen.
package io.livekit.android.room

import android.content.Context
import io.livekit.android.ConnectOptions
import io.livekit.android.LiveKitOverrides
import io.livekit.android.events.RoomEvent
import io.livekit.android.events.RoomEvents
import io.livekit.android.room.track.screencapture.ScreenCaptureParams
import kotlinx.coroutines.delay

class Room internal constructor(val context: Context, val overrides: LiveKitOverrides) {
  val events = RoomEvents()
  val localParticipant = LocalParticipant(this)
  var url: String? = null
    private set
  var token: String? = null
    private set
  var options: ConnectOptions? = null
    private set
  var connected = false
    private set
  var released = false
    private set

  suspend fun connect(url: String, token: String, options: ConnectOptions = ConnectOptions()) {
    require(Regex("^(wss?|https?)://[^/\\s]+.*").matches(url)) { "invalid url: $url" }
    // The server answers the join after a network round trip; a room released by then fails.
    delay(100)
    check(!released) { "room released" }
    this.url = url
    this.token = token
    this.options = options
    connected = true
  }

  fun release() {
    leave()
    released = true
  }

  /** Ends the session as the server does: the room is left and Disconnected is emitted. */
  fun disconnectByServer() {
    leave()
    events.emit(RoomEvent.Disconnected())
  }

  private fun leave() {
    connected = false
    localParticipant.screenCaptureParams = null
  }
}

class LocalParticipant internal constructor(private val room: Room) {
  var screenCaptureParams: ScreenCaptureParams? = null
    internal set

  /** Shares the screen on a connected room; answers whether it shares. */
  suspend fun setScreenShareEnabled(enabled: Boolean, screenCaptureParams: ScreenCaptureParams? = null): Boolean {
    this.screenCaptureParams = if (enabled && room.connected) screenCaptureParams else null
    return this.screenCaptureParams != null
  }

  /** Stops the capture as Android does (the user ends it from the status bar): onStop runs. */
  fun stopCapture() {
    val params = screenCaptureParams ?: return
    screenCaptureParams = null
    params.onStop?.invoke()
  }
}
