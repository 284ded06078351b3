package tech.selsavex.vpn

import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.Service
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.widget.TextView
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.shadows.ShadowBuild
import tech.selsavex.vpn.host.StandIns

/**
 * Starts the app with Robolectric as its host, the way Android would: the manifest's Application,
 * then the launcher activity; every service the app starts is created once and handed each start.
 * Opens the three tabs and writes a screenshot of each to target/screens/, then connects from the
 * first tab as a user would, runs the speed test through the tunnel and writes tab-0-connected.png.
 * Run: mvn -B -o -Dkotlin.compiler.daemon=false -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false test
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
// The Application is made on first use, so the stand-ins are in place before its onCreate runs.
@LazyApplication(LazyApplication.LazyLoad.ON)
class AppStart {
    private val services = HashMap<String, ServiceController<out Service>>()
    private var startId = 0

    @Test
    fun start() {
        StandIns.install()
        // A phone reports a 64-bit ABI; Robolectric's default (armeabi-v7a) has no update feed.
        ShadowBuild.setSupportedAbis(arrayOf("arm64-v8a"))
        val app = RuntimeEnvironment.getApplication()
        check(app is VpnApplication)
        // The user allowed notifications when the app first asked.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val screen = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        deliver(app)
        listOf("Подключение", "Исключения", "Настройки").forEachIndexed { index, tab ->
            open(screen, tab)
            shot(screen, "tab-$index", tab)
        }
        // Connecting as a user does: the button, then OK on Android's VPN consent dialog.
        open(screen, "Подключение")
        screen.window.decorView.findViewWithTag<View>("connect").performClick()
        val consent = shadowOf(screen).nextStartedActivityForResult
        shadowOf(screen).receiveResult(consent.intent, Activity.RESULT_OK, null)
        deliver(app)
        await { TunnelService.status == "ПОДКЛЮЧЁН" }
        open(screen, "Подключение")
        val speed = screen.window.decorView.findViewWithTag<View>("speed")
        speed.performClick()
        await { speed.isEnabled }
        val measured = screen.window.decorView.findViewWithTag<TextView>("speed-result").text
        shot(screen, "tab-0-connected", "Подключение, ${TunnelService.serverName}, $measured")
    }

    private fun open(screen: Activity, tab: String) {
        val found = ArrayList<View>()
        screen.window.decorView.findViewsWithText(found, tab, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION)
        found.single().performClick()
        shadowOf(Looper.getMainLooper()).idle()
        deliver(screen.application)
    }

    private fun shot(screen: Activity, name: String, what: String) {
        val decor = screen.window.decorView
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bitmap))
        val file = File(File("target/screens").apply { mkdirs() }, "$name.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("AppStart: $what → ${file.absolutePath}")
    }

    /** Runs the services Robolectric only recorded: one instance gets each start in order. */
    private fun deliver(app: Application) {
        while (true) {
            val intent: Intent = shadowOf(app).nextStartedService ?: return
            val type = Class.forName(intent.component!!.className).asSubclass(Service::class.java)
            // Android ends a service whose stopSelf(id) named its latest start; the next start
            // then makes a new instance.
            services[type.name]?.let { old ->
                val shadow = shadowOf(old.get())
                if (shadow.stopSelfId == startId || shadow.stopSelfResultId == startId) old.destroy().also { services.remove(type.name) }
            }
            val service = services.getOrPut(type.name) { Robolectric.buildService(type, intent).create() }
            service.get().onStartCommand(intent, 0, ++startId)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }
}
