/*
 * Shares the Android screen into a LiveKit room on request from a Capacitor web layer. start
 * checks url and token, stores them, and asks the system for MediaProjection consent;
 * onProjectionResult then creates and connects a room on a main-thread coroutine and turns on
 * screen sharing with the granted data. The current room and its event-collecting job are shared
 * state, and all teardown goes through stopRoom. A new start, stop, a room disconnect, a system
 * stop and plugin destruction each release the room there, and only the disconnect and system stop
 * also emit "stopped".
 */
package ru.dravatec.app

import android.app.Activity
import android.content.Context
import android.media.projection.MediaProjectionManager

import androidx.activity.result.ActivityResult

import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.ActivityCallback
import com.getcapacitor.annotation.CapacitorPlugin

import io.livekit.android.AudioOptions
import io.livekit.android.ConnectOptions
import io.livekit.android.LiveKit
import io.livekit.android.LiveKitOverrides
import io.livekit.android.audio.NoAudioHandler
import io.livekit.android.events.RoomEvent
import io.livekit.android.room.Room
import io.livekit.android.room.track.screencapture.ScreenCaptureParams

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Нативная демонстрация экрана на Android.
 *
 * LiveKit `Room` с `MediaProjection`: системное подтверждение и событие `stopped`
 * при завершении демонстрации.
 */
@CapacitorPlugin(name = "KlyroScreenShare")
class KlyroScreenSharePlugin : Plugin() {
  /**
   * SupervisorJob keeps one failed child coroutine from cancelling the whole scope, so later
   * starts can still launch.
   */
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
  /**
   * Non-null while a share is active; isAvailable reports this as "active", and stopRoom uses it
   * to tell whether there is anything to release.
   */
  private var room: Room? = null
  private var eventsJob: Job? = null
  /**
   * url and token are kept here across the consent activity round trip for onProjectionResult to
   * read.
   */
  private var pendingUrl: String = ""
  private var pendingToken: String = ""

  @PluginMethod
  fun isAvailable(call: PluginCall) {
    // "available" is always true here; only "active" depends on state.
    call.resolve(JSObject().put("available", true).put("active", room != null))
  }

  @PluginMethod
  fun start(call: PluginCall) {
    // Missing values become empty strings, so one isEmpty check rejects both missing and blank
    // input.
    val url = call.getString("url").orEmpty()
    val token = call.getString("token").orEmpty()
    if (url.isEmpty() || token.isEmpty()) {
      call.reject("url \u0438 token \u043e\u0431\u044f\u0437\u0430\u0442\u0435\u043b\u044c\u043d\u044b")
      return
    }
    // Идемпотентно: единственная демонстрация.
    stopRoom(notify = false)

    pendingUrl = url
    pendingToken = token

    val projectionManager = context.getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
    // Capacitor routes the activity result by this method name to onProjectionResult, passing back
    // the same call.
    startActivityForResult(call, projectionManager.createScreenCaptureIntent(), "onProjectionResult")
  }

  @ActivityCallback
  fun onProjectionResult(call: PluginCall?, result: ActivityResult) {
    // Without a call there is nothing to resolve or reject, so the result is dropped.
    if (call == null) return
    val data = result.data
    // A cancelled or denied consent, or a result with no intent data, is rejected with code
    // DENIED.
    if (result.resultCode != Activity.RESULT_OK || data == null) {
      call.reject("\u041f\u043e\u043a\u0430\u0437 \u044d\u043a\u0440\u0430\u043d\u0430 \u043d\u0435 \u0440\u0430\u0437\u0440\u0435\u0448\u0451\u043d", "DENIED")
      return
    }
    val url = pendingUrl
    val token = pendingToken
    pendingToken = ""

    scope.launch {
      // Declared outside try so the catch block can compare it with room.
      var newRoom: Room? = null
      try {
        newRoom = LiveKit.create(
          appContext = context.applicationContext,
          // Headless: без обработки аудио устройства.
          overrides = LiveKitOverrides(
            audioOptions = AudioOptions(audioHandler = NoAudioHandler()),
          ),
        )
        // room is set before connect, so stop or a newer start can release this room while it is
        // still connecting.
        room = newRoom
        eventsJob = scope.launch {
          // The room == newRoom check makes an older room's Disconnected event leave a newer share
          // running.
          newRoom.events.events.collect { event ->
            // Комната отключилась — гасим её и уведомляем web событием `stopped`.
            if (event is RoomEvent.Disconnected && room == newRoom) {
              stopRoom(notify = true)
            }
          }
        }
        // Только публикация экрана, без подписки на чужие треки.
        newRoom.connect(url, token, ConnectOptions(autoSubscribe = false))
        // A false result is turned into an exception so the catch block releases the room and
        // rejects the call.
        val ok = newRoom.localParticipant.setScreenShareEnabled(
          true,
          ScreenCaptureParams(
            mediaProjectionPermissionResultData = data,
            // Системное завершение (пользователь остановил в шторке) → гасим комнату и
            // уведомляем web.
            onStop = { scope.launch { stopRoom(notify = true) } },
          ),
        )
        if (!ok) throw IllegalStateException("\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u0432\u043a\u043b\u044e\u0447\u0438\u0442\u044c \u043f\u043e\u043a\u0430\u0437 \u044d\u043a\u0440\u0430\u043d\u0430")
        call.resolve(JSObject().put("ok", true))
      } catch (e: Throwable) {
        // No "stopped" event here; the rejected call already reports the failure. Only this start's
        // room is released: a newer start's room is not.
        if (room == newRoom) stopRoom(notify = false)
        // Falls back to a fixed message when the exception has none.
        call.reject(e.message ?: "\u041e\u0448\u0438\u0431\u043a\u0430 \u043f\u043e\u043a\u0430\u0437\u0430 \u044d\u043a\u0440\u0430\u043d\u0430")
      }
    }
  }

  @PluginMethod
  fun stop(call: PluginCall) {
    stopRoom(notify = false)
    call.resolve()
  }

  /**
   * Returns early when no room is held, so repeated calls do nothing and "stopped" fires at most
   * once per room; room is cleared first so identity checks elsewhere fail for the released room,
   * and release errors are swallowed so notification still happens.
   */
  private fun stopRoom(notify: Boolean) {
    val active = room ?: return
    room = null
    eventsJob?.cancel()
    eventsJob = null
    try {
      active.release()
    } catch (e: Throwable) {
    }
    if (notify) {
      notifyListeners("stopped", JSObject())
    }
  }

  /**
   * The room is released without a "stopped" event when the plugin is destroyed.
   */
  override fun handleOnDestroy() {
    stopRoom(notify = false)
    super.handleOnDestroy()
  }
}
