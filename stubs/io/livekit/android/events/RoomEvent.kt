// Stand-in for LiveKit's Android SDK (see io/livekit/android/LiveKit.kt): the events of a room.
package io.livekit.android.events

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow

sealed class RoomEvent {
  class Disconnected : RoomEvent()
}

class RoomEvents {
  private val flow = MutableSharedFlow<RoomEvent>(extraBufferCapacity = 16)
  val events: SharedFlow<RoomEvent> = flow

  internal fun emit(event: RoomEvent) {
    flow.tryEmit(event)
  }
}
