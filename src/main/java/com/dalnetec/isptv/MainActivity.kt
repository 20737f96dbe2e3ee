/*
 * Hosts the app's Compose UI. It keeps the screen on, refreshes panel branding on a five-minute
 * loop while the activity is started, and gives the navigation host safe-area insets taken from a
 * stored margin setting. It also enters picture-in-picture when the user leaves during playback,
 * and copies the current PiP mode into PipState.
 */
package com.dalnetec.isptv

import android.app.PictureInPictureParams
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.util.Rational
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.dalnetec.isptv.core.deviceType
import com.dalnetec.isptv.ui.LocalSafeInsetX
import com.dalnetec.isptv.ui.LocalSafeInsetY
import com.dalnetec.isptv.ui.navigation.AppNavHost
import com.dalnetec.isptv.ui.player.PipState
import com.dalnetec.isptv.ui.theme.CanalIspTheme
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        // PiP is entered here only while PipState reports the player active, on API 26 through 30,
        // and only if the device declares PiP support.
        if (PipState.playerActive && Build.VERSION.SDK_INT in Build.VERSION_CODES.O..Build.VERSION_CODES.R &&
            packageManager.hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)
        ) {
            // runCatching swallows any exception from the PiP request, so a refused request is
            // ignored.
            runCatching {
                enterPictureInPictureMode(PictureInPictureParams.Builder().setAspectRatio(Rational(16, 9)).build())
            }
        }
    }

    override fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean, newConfig: Configuration) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)
        // Records the new mode in shared PipState so other code can read whether the activity is
        // currently in PiP.
        PipState.inPip = isInPictureInPictureMode
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keep the screen on while this activity is visible.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // Computed once per activity creation and passed down to the navigation host.
        val deviceType = deviceType()

        // Refresh the panel branding on start, then every 5 minutes while the
        // activity is started (repeatOnLifecycle).
        lifecycleScope.launch {
            // repeatOnLifecycle cancels this block on stop and relaunches it on each start, so
            // refreshIfDue runs again right after every return to the foreground.
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                while (true) {
                    try {
                        (application as App).brandingRepository.refreshIfDue()
                    } catch (e: CancellationException) {
                        // Cancellation must propagate so stopping the lifecycle really ends the
                        // loop instead of being swallowed by the generic catch below.
                        throw e
                    } catch (e: Exception) {
                        // Ignored; retried on the next tick.
                    }
                    // 5 × 60 × 1000 = 300,000 ms between refresh attempts.
                    delay(5 * 60 * 1000L)
                }
            }
        }

        setContent {
            CanalIspTheme {
                // Display safe-area margin (TV overscan allowance), live from
                // settings, as a percentage of the matching screen dimension.
                // Provided to the screens as LocalSafeInsetX/Y.
                val store = (application as App).sessionStore
                // Null until the store first emits, which the margin calculation treats as zero.
                val screenMargin by store.screenMarginRaw.collectAsState(initial = null)
                BoxWithConstraints(Modifier.fillMaxSize().background(Color.Black)) {
                    // A stored value of 5 gives 0.05, so a 960dp-wide, 540dp-tall screen gets 48dp
                    // horizontal and 27dp vertical insets.
                    val margin = (screenMargin ?: 0) / 100f
                    CompositionLocalProvider(
                        LocalSafeInsetX provides maxWidth * margin,
                        LocalSafeInsetY provides maxHeight * margin,
                    ) {
                        AppNavHost(deviceType)
                    }
                }
            }
        }
    }
}
