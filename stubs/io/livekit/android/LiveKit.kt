// Stand-in for LiveKit's Android SDK (io.livekit:livekit-android): the SDK, its WebRTC media engine
// and a LiveKit server can't be had or run here. Only what KlyroScreenSharePlugin calls.
package io.livekit.android

import android.content.Context
import io.livekit.android.audio.NoAudioHandler
import io.livekit.android.room.Room

object LiveKit {
  /** Every room created, so that a run can act on it as its server and as Android would. */
  val rooms = mutableListOf<Room>()

  fun create(appContext: Context, overrides: LiveKitOverrides = LiveKitOverrides()): Room =
    Room(appContext, overrides).also { rooms += it }
}

class LiveKitOverrides(val audioOptions: AudioOptions? = null)

class AudioOptions(val audioHandler: NoAudioHandler? = null)

class ConnectOptions(val autoSubscribe: Boolean = true)
