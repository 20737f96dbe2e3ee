package com.dalnetec.isptv.ui.player

import android.app.Activity
import android.app.PictureInPictureParams
import android.content.Context
import android.content.ContextWrapper
import android.content.pm.ActivityInfo
import android.media.AudioManager
import android.os.Build
import android.util.Rational
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.dalnetec.isptv.core.DeviceType
import com.dalnetec.isptv.core.deviceType

/** Walks the context chain to the hosting Activity (null if there is none). */
fun Context.findActivity(): Activity? {
    var current: Context? = this
    while (current is ContextWrapper) {
        if (current is Activity) return current
        current = current.baseContext
    }
    return null
}

/**
 * While composed on a handheld: locks the Activity to landscape, hides the system bars for
 * immersive fullscreen, and restores both on dispose. Obeys sensor landscape (both flips
 * allowed) so the app still follows the device orientation instead of forcing one side.
 */
@Composable
fun MobilePlayerEffects() {
    val context = LocalContext.current
    val isMobile = remember { context.deviceType() == DeviceType.MOBILE }
    if (!isMobile) return
    // Without a hosting Activity nothing is changed, so there is nothing to restore either.
    val activity = remember { context.findActivity() } ?: return
    DisposableEffect(Unit) {
        // Saved before forcing landscape so dispose restores whatever orientation the Activity
        // had, not a fixed value.
        val previousOrientation = activity.requestedOrientation
        activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE

        val window = activity.window
        val insets = WindowCompat.getInsetsController(window, window.decorView)
        // A swipe reveals the bars only briefly; they hide again without leaving immersive mode.
        insets.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        insets.hide(WindowInsetsCompat.Type.systemBars())
        // The player owns the screen: marked active while composed.
        PipState.playerActive = true
        // Android 12+: auto-enter PiP when the user goes Home while the player runs.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // A rejected PiP request must not abort the effect, since the fullscreen and
            // orientation changes above still need their dispose.
            runCatching {
                activity.setPictureInPictureParams(
                    PictureInPictureParams.Builder()
                        .setAspectRatio(Rational(16, 9))
                        .setAutoEnterEnabled(true)
                        .build(),
                )
            }
        }
        // Auto-enter is switched off first so leaving the player no longer sends the app into PiP
        // on Home.
        onDispose {
            PipState.playerActive = false
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                runCatching {
                    activity.setPictureInPictureParams(
                        PictureInPictureParams.Builder()
                            .setAutoEnterEnabled(false)
                            .build(),
                    )
                }
            }
            insets.show(WindowInsetsCompat.Type.systemBars())
            activity.requestedOrientation = previousOrientation
        }
    }
}

/** Current window brightness in 0..1 (0.5 midpoint when following the system). */
fun currentBrightness(activity: Activity): Float =
    activity.window.attributes.screenBrightness.takeIf { it in 0f..1f } ?: 0.5f

/** Applies a window brightness override (clamped away from a fully black screen). */
fun setBrightness(activity: Activity, level: Float) {
    // Reassigning the attributes is what applies the change; editing the returned object alone has
    // no effect.
    activity.window.attributes = activity.window.attributes.also {
        it.screenBrightness = level.coerceIn(0.05f, 1f)
    }
}

/** Current music-stream volume as 0..1 of the stream max. */
fun currentVolumeLevel(context: Context): Float {
    val audio = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    // At least 1 to avoid dividing by zero. Example: volume 6 of max 15 gives 0.4.
    val max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC).coerceAtLeast(1)
    return audio.getStreamVolume(AudioManager.STREAM_MUSIC).toFloat() / max
}

/** Sets the music-stream volume from a 0..1 level. */
fun setVolumeLevel(context: Context, level: Float) {
    val audio = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    val max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC).coerceAtLeast(1)
    // Truncates toward zero: level 0.5 with max 15 gives step 7. Flags 0 means no system volume
    // UI.
    val target = (level.coerceIn(0f, 1f) * max).toInt()
    if (target != audio.getStreamVolume(AudioManager.STREAM_MUSIC)) {
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, target, 0)
    }
}
