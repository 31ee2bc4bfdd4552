// Stand-in for LiveKit's Android SDK (see io/livekit/android/LiveKit.kt): an audio handler that
// handles no audio device.
package io.livekit.android.audio

class NoAudioHandler
