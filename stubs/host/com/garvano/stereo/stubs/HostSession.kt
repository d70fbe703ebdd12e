/*
 * Host driver: runs the app in its host here, Robolectric, and stands in for the phone's user,
 * its USB port and the system. It starts the R2 and Sentry stand-ins on 127.0.0.1, points the
 * settings at them, launches MainActivity as the launcher does, then reads commands from standard
 * input, one a line, and prints the screen's text (the Compose semantics tree) after each, and
 * every sentence the app speaks. Started by ./start; the commands are listed in the README.
 */
package com.garvano.stereo.stubs

import android.Manifest
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.hardware.usb.UsbManager
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.BatteryManager
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import android.speech.tts.TextToSpeech
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import com.garvano.stereo.MainActivity
import com.garvano.stereo.RecordingService
import com.garvano.stereo.Recordings
import com.garvano.stereo.UploadJobService
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.util.TempDirectory
import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.TimeUnit
import kotlin.system.exitProcess

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1400dp")
@LazyApplication(LazyLoad.ON)
class HostSession {
    // The phone's storage is in the data folder before the application is created (the compose rule creates it), so
    // the launch reads what earlier runs wrote: external files (recordings, crash log) in phone/, and the app's
    // internal storage (files/, shared_prefs/, ...) in internal/.
    @get:Rule(order = 0) val storage = object : ExternalResource() {
        override fun before() {
            val data = System.getProperty("ariel.data") ?: return
            ShadowEnvironment.setExternalStoragePublicDirectory(File(data, "phone").toPath())
            RuntimeEnvironment.setTempDirectory(object : TempDirectory("host") {
                override fun createIfNotExists(name: String): Path =
                    if (name.endsWith("-dataDir")) Files.createDirectories(File(data, "internal").toPath()) else super.createIfNotExists(name)
            })
        }
    }
    @get:Rule(order = 1) val compose = createEmptyComposeRule()

    @Test fun session() = Host(compose).run(BufferedReader(InputStreamReader(System.`in`)))

    companion object {
        @JvmStatic fun main(args: Array<String>) {
            val data = File(args.getOrElse(0) { "ariel-data" }).absoluteFile
            R2Server(File(data, "r2")).use { r2 ->
                SentryServer(File(data, "sentry")).use { sentry ->
                    System.setProperty("r2.endpoint", r2.endpoint)
                    System.setProperty("r2.bucket", "stereo")
                    System.setProperty("r2.accessKeyId", "host-access-key")
                    System.setProperty("r2.secretAccessKey", "host-secret-key")
                    System.setProperty("sentry.dsn", sentry.dsn)
                    System.setProperty("ariel.data", data.path)
                    println("R2 stand-in ${r2.endpoint}, objects in ${r2.root}")
                    println("Sentry stand-in ${sentry.dsn}, envelopes in ${sentry.dir}")
                    val result = JUnitCore.runClasses(HostSession::class.java)
                    result.failures.forEach { System.err.println(it.trace) }
                    exitProcess(if (result.wasSuccessful()) 0 else 1)
                }
            }
        }
    }
}

class Host(private val compose: ComposeTestRule) {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var activity: ActivityController<MainActivity>
    private var service: ServiceController<RecordingService>? = null
    private var startId = 0
    private var spoken = 0
    private val cameras = mapOf("ariel" to ArielCamera(), "nori" to NoriCamera())

    fun run(input: BufferedReader) {
        // All three runtime permissions are granted before launch without any prompt, whereas on a
        // phone the user has to grant them while the app runs.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS)
        command(listOf("free", "64000"))
        command(listOf("battery", "80"))
        println("recordings: ${Recordings.root(app)}")
        println("crash log: ${File(app.getExternalFilesDir(null), "logs/crash.log")}")
        println("internal storage: ${app.dataDir}")
        activity = Robolectric.buildActivity(MainActivity::class.java,
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClassName(app, MainActivity::class.java.name)).setup()
        // Only the newest TextToSpeech instance is told, once, that its engine started; on a phone
        // the engine calls back every instance itself.
        ShadowTextToSpeech.getLastTextToSpeechInstance()?.let { shadowOf(it).onInitListener.onInit(TextToSpeech.SUCCESS) }
        settle()
        while (true) {
            printSpoken()
            printScreen()
            print("> ")
            val words = (input.readLine() ?: break).trim().split(Regex("\\s+"))
            if (words[0] == "quit") break
            if (words[0].isEmpty()) continue
            try { command(words) } catch (t: Throwable) { println("! ${words[0]}: $t") }
            settle()
        }
        activity.pause().stop().destroy()
        service?.destroy()
        settle()
        println("recordings kept in ${Recordings.root(app)}")
    }

    private fun command(w: List<String>) {
        val arg = w.drop(1).joinToString(" ")
        when (w[0]) {
            "screen" -> Unit
            "tap" -> tap(arg)
            "set" -> {
                val label = w.drop(1).dropLast(1).joinToString(" ")
                val node = hasContentDescription(label)
                runCatching { compose.onAllNodes(hasScrollAction()).onFirst().performScrollToNode(node) }
                compose.onNode(node).performSemanticsAction(SemanticsActions.SetProgress) { it(w.last().toFloat()) }
            }
            "shot" -> {
                val v = activity.get().window.decorView
                val bmp = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
                v.draw(Canvas(bmp))
                File(arg).outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("screenshot ${File(arg).absolutePath}")
            }
            "wait" -> repeat((arg.toDouble() * 10).toInt()) {
                pass(100)
                Thread.sleep(100)
                pumpSystem()
                printSpoken()
            }
            "boot" -> app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.packageName))
            "jobs" -> runJobs()
            "online" -> {
                val cm = app.getSystemService(ConnectivityManager::class.java)
                val net = ShadowNetwork.newInstance(100)
                val caps = ShadowNetworkCapabilities.newInstance()
                shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
                shadowOf(cm).setNetworkCapabilities(net, caps)
                // Every registered callback is told of the network, whatever request it was
                // registered with, while Android only calls back those whose request the network
                // matches.
                shadowOf(cm).networkCallbacks.toList().forEach { it.onAvailable(net); it.onCapabilitiesChanged(net, caps) }
            }
            "battery" -> {
                val pct = w[1].toInt()
                val charging = w.getOrNull(2) == "charging"
                shadowOf(app.getSystemService(BatteryManager::class.java)).apply {
                    setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, pct)
                    setIsCharging(charging)
                }
                @Suppress("DEPRECATION")
                app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, pct)
                    .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_STATUS,
                        if (charging) BatteryManager.BATTERY_STATUS_CHARGING else BatteryManager.BATTERY_STATUS_DISCHARGING))
            }
            "free" -> (arg.toLong() * 1024 * 1024 / ShadowStatFs.BLOCK_SIZE).toInt().let { ShadowStatFs.registerStats("/", it, it, it) }
            "thermal" -> shadowOf(app.getSystemService(PowerManager::class.java)).setCurrentThermalStatus(arg.toInt())
            "gps" -> shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(
                Location(LocationManager.GPS_PROVIDER).apply {
                    latitude = w[1].toDouble(); longitude = w[2].toDouble(); accuracy = 4f
                    time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
                })
            "attach" -> {
                val cam = cameras[arg] ?: error("attach ariel | attach nori")
                UsbBench.plugIn(cam)
                val i = Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, cam.device)
                app.sendBroadcast(i)
                activity.newIntent(Intent(i).setClass(app, MainActivity::class.java))
            }
            "detach" -> cameras.values.filter { it.attached }.forEach { cam ->
                UsbBench.unplug(cam)
                app.sendBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, cam.device))
            }
            else -> println("commands: tap <text>, set <label> <value>, screen, shot <file.png>, wait <s>, boot, jobs, " +
                "online, battery <pct> [charging], free <MB>, thermal <status>, gps <lat> <lng>, attach ariel|nori, detach, quit")
        }
    }

    private fun tap(text: String) {
        val exact = hasText(text) or hasContentDescription(text)
        val m = if (compose.onAllNodes(exact).fetchSemanticsNodes().isNotEmpty()) exact else hasText(text, substring = true)
        runCatching { compose.onAllNodes(hasScrollAction()).onFirst().performScrollToNode(m) }
        val clickable = compose.onAllNodes(m and hasClickAction())
        (if (clickable.fetchSemanticsNodes().isNotEmpty()) clickable else compose.onAllNodes(m)).onFirst().performClick()
    }

    private fun runJobs() {
        val js = app.getSystemService(JobScheduler::class.java)!!
        // Pending jobs run only when this command is given and without any check of their
        // constraints, whereas JobScheduler starts a job by itself once its constraints are met.
        for (job in js.allPendingJobs.toList()) {
            val c = Robolectric.buildService(UploadJobService::class.java).create()
            val params = JobParameters(null, null, job.id, job.extras, null, null, 0, false, false, false, null, null, null)
            c.get().onStartJob(params)
            val until = System.currentTimeMillis() + 120_000
            // Time passes on the phone while the job runs.
            while (!shadowOf(c.get()).isJobFinished && System.currentTimeMillis() < until) {
                Thread.sleep(100)
                pass(100)
            }
            pass(2_000)
            println("[system] job ${job.id} finished, reschedule=${shadowOf(c.get()).isRescheduleNeeded}")
            // A one-off job is cancelled even when it asked to be rescheduled, whereas
            // JobScheduler would run it again after a backoff.
            if (!job.isPeriodic) js.cancel(job.id)
            c.destroy()
        }
    }

    /** Time passes on the phone: its clock, the main looper and Compose's clock. */
    private fun pass(ms: Long) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS)
        compose.mainClock.advanceTimeBy(ms)
    }

    /** Android's part: started services reach RecordingService, started activities are shown. */
    private fun pumpSystem() {
        val sa = shadowOf(app)
        while (true) {
            val i = sa.nextStartedService ?: break
            // Started services other than RecordingService are dropped, while Android would create
            // and start any service the intent names.
            if (i.component?.className != RecordingService::class.java.name) continue
            val s = service ?: Robolectric.buildService(RecordingService::class.java, i).create().also { service = it }
            s.get().onStartCommand(i, 0, ++startId)
        }
        // Stop requests are only drained: the RecordingService instance stays created, whereas
        // Android destroys a started service that nothing is bound to once it is stopped.
        while (sa.nextStoppedService != null) Unit
        // At most one started activity is reported per pass and none is launched, unlike Android,
        // which brings the activity to the screen.
        sa.nextStartedActivity?.let { println("[system] starts activity ${it.action} ${it.dataString}") }
    }

    private fun settle() {
        repeat(4) {
            pumpSystem()
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(150)
        }
        compose.waitForIdle()
    }

    private fun printSpoken() {
        val tts = ShadowTextToSpeech.getLastTextToSpeechInstance() ?: return
        val said = shadowOf(tts).spokenTextList
        while (spoken < said.size) println("[speaks] ${said[spoken++]}")
    }

    private fun printScreen() {
        println("---- screen ----")
        for (root in compose.onAllNodes(isRoot()).fetchSemanticsNodes(false)) printNode(root)
        println("----------------")
    }

    private fun printNode(n: SemanticsNode) {
        val c = n.config
        val text = (c.getOrNull(SemanticsProperties.ContentDescription).orEmpty() +
            c.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text }).joinToString(" ")
        if (text.isNotEmpty()) {
            val marks = buildString {
                c.getOrNull(SemanticsProperties.ToggleableState)?.let { append(if (it == ToggleableState.On) "[x] " else "[ ] ") }
                if (c.getOrNull(SemanticsActions.OnClick) != null) append("(tap) ")
                if (c.contains(SemanticsProperties.Disabled)) append("(disabled) ")
                c.getOrNull(SemanticsProperties.ProgressBarRangeInfo)?.let { append("= ${it.current.toInt()} ") }
            }
            println("$marks$text")
        }
        n.children.forEach { printNode(it) }
    }
}
