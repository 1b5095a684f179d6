/*
 * Draws the window behind the status and navigation bars and colours them per night mode.
 * SystemBarsUpdater asks each BarStyle's detector whether the current configuration is dark. It
 * then hands the result to a SystemBarsImpl subclass, which uses the newest window APIs its level
 * adds. SystemBarsListenerView runs the updater again on each configuration change, so the bars
 * follow a switch between day and night. EdgeToEdgeDefaults holds the two scrim colours and a
 * settable implementation.
 */
package unnamed

import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.Color
import android.view.View
import android.view.Window
import android.view.WindowInsetsController
import android.view.WindowManager

class DarkModeDetector(kind: Byte) : (Resources) -> Boolean {
    /**
     * Masks uiMode down to its night bits, so other mode bits such as the UI type do not affect
     * the answer.
     */
    override fun invoke(resources: Resources) =
        resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES
}

class BarStyle(private val lightColor: Int, private val darkColor: Int, @JvmField val detector: DarkModeDetector) {
    fun color(dark: Boolean) = if (dark) darkColor else lightColor
}

object EdgeToEdgeDefaults {
    /**
     * Nearly opaque white, alpha 0xe6 of 0xff.
     */
    @JvmField
    val lightScrim = Color.argb(0xe6, 0xff, 0xff, 0xff)

    /**
     * Half-transparent dark grey, alpha 0x80.
     */
    @JvmField
    val darkScrim = Color.argb(0x80, 0x1b, 0x1b, 0x1b)

    @JvmField
    var impl: SystemBarsImpl? = null
}

/** Lays the window out behind both system bars, in the styles' colours, with dark icons on light bars. */
@Suppress("DEPRECATION")
open class SystemBarsImpl {
    open fun setUp(status: BarStyle, navigation: BarStyle, window: Window, view: View, statusDark: Boolean, navigationDark: Boolean) {
        // The layout flags are set before colours and icon flags are changed.
        layOutBehindBars(window, view)
        window.statusBarColor = status.color(statusDark)
        window.navigationBarColor = navigation.color(navigationDark)
        // A bar that is not dark gets dark icons, which the light-bar flag asks for.
        setLightIcons(window, view, !statusDark, !navigationDark)
    }

    open fun layOutBehindBars(window: Window, view: View) {
        // The flags are ORed in, so flags already set on the view stay set.
        view.systemUiVisibility = view.systemUiVisibility or View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
    }

    open fun setLightIcons(window: Window, view: View, status: Boolean, navigation: Boolean) {
        val both = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
        // Both light-bar bits are cleared first and then set per bar, so a bar that turned dark
        // loses its flag.
        view.systemUiVisibility = view.systemUiVisibility and both.inv() or
            (if (status) View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR else 0) or (if (navigation) View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR else 0)
    }

    /** Before API 28 there is no display cutout to lay out into. */
    open fun adjustWindow(window: Window) = Unit
}

open class SystemBarsImplApi28 : SystemBarsImpl() {
    override fun adjustWindow(window: Window) {
        // attributes is assigned back because changing the returned params alone does not reach
        // the window.
        window.attributes = window.attributes.apply {
            layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
        }
    }
}

/** From API 29 the system's own contrast scrim is left off where the style gives a colour. */
open class SystemBarsImplApi29 : SystemBarsImplApi28() {
    override fun setUp(status: BarStyle, navigation: BarStyle, window: Window, view: View, statusDark: Boolean, navigationDark: Boolean) {
        super.setUp(status, navigation, window, view, statusDark, navigationDark)
        window.isStatusBarContrastEnforced = false
        // The navigation bar keeps the system scrim only when its style colour is transparent.
        window.isNavigationBarContrastEnforced = navigation.color(navigationDark) == Color.TRANSPARENT
    }
}

/** From API 30 the window insets controller lays out and colours the icons. */
open class SystemBarsImplApi30 : SystemBarsImplApi29() {
    override fun layOutBehindBars(window: Window, view: View) = window.setDecorFitsSystemWindows(false)

    override fun setLightIcons(window: Window, view: View, status: Boolean, navigation: Boolean) {
        val statusFlag = WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
        val navigationFlag = WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS
        // The mask covers both flags, so a flag left out is cleared. Before the decor exists
        // insetsController is null and nothing changes.
        window.insetsController?.setSystemBarsAppearance(
            (if (status) statusFlag else 0) or (if (navigation) navigationFlag else 0), statusFlag or navigationFlag,
        )
    }

    override fun adjustWindow(window: Window) {
        window.attributes = window.attributes.apply {
            layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
        }
    }
}

/** API 35 paints the bars as API 30 does for an app that targets 34. */
class SystemBarsImplApi35 : SystemBarsImplApi30()

/** Applies both bar styles for the current night mode. */
class SystemBarsUpdater(
    private val impl: SystemBarsImpl,
    private val status: BarStyle,
    private val navigation: BarStyle,
    private val activity: Activity,
    private val view: View,
) : Runnable {
    /**
     * Each bar asks its own detector, so the two bars may be judged dark or light separately.
     */
    override fun run() = impl.setUp(
        status, navigation, activity.window, view, status.detector(view.resources), navigation.detector(view.resources),
    )
}

/** A hidden view that applies the bar styles again when the configuration changes. */
class SystemBarsListenerView(private val updater: SystemBarsUpdater, context: Context) : View(context) {
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        updater.run()
    }
}
