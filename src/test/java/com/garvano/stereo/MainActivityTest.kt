/*
 * Runs MainActivity under Robolectric with a Compose test rule and checks the screen end to end.
 * Covered are history recovery and the start of RecordingService, delete and upload confirmations,
 * the alert, dashboard and QT cards, and the intents that controls send to the service. Fixtures
 * are session folders built through Recordings, plus a ledger entry. Rig.reset clears shared state
 * before each test, and the launched activity is torn down after it.
 */
package com.garvano.stereo

import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Intent
import android.speech.tts.TextToSpeech
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowTextToSpeech
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1600dp")
class MainActivityTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val older = "stereo_2026-12-01_08-00-00"
    private val newer = "stereo_2026-12-02_08-00-00"

    /**
     * Held so tearDown can take the activity through pause, stop and destroy; it stays null when a
     * test launches nothing.
     */
    private var screen: ActivityController<MainActivity>? = null

    @Before fun setUp() = Rig.reset()
    @After fun tearDown() { screen?.pause()?.stop()?.destroy() }

    /**
     * Creates a session with one chunk: a 5000-byte video and a frames index holding a header and
     * two rows. A finished session gets a meta.json. An unfinished one is only marked active, like
     * an interrupted recording.
     */
    private fun session(name: String, finished: Boolean = true): File {
        val chunk = Recordings.chunkDir(Recordings.newSession(Rig.app, Recordings.parsePublic(name)!!), 0)
        File(chunk, "video.h265").writeBytes(ByteArray(5000))
        File(chunk, "frames.idx").writeText("${VideoSink.IDX_HEADER}\n0\n1\n")
        if (finished) File(chunk, "meta.json").writeText("{}") else Recordings.markActive(chunk.parentFile!!)
        return chunk.parentFile!!
    }

    /**
     * setup() takes the activity through create, start and resume, using the app's launch intent.
     */
    private fun launch() = Robolectric.buildActivity(MainActivity::class.java,
        Rig.app.packageManager.getLaunchIntentForPackage(Rig.app.packageName)).setup().also { screen = it }.get()

    /**
     * Drains every service start queued on the app since the last call, so each call sees only
     * newer intents.
     */
    private fun sent(): List<Intent> = generateSequence { shadowOf(Rig.app).nextStartedService }.toList()

    @Test fun launchShowsStatusAndRecoversHistory() {
        val pm = Rig.app.packageManager
        // The manifest must declare the recording service, the upload job service and the boot
        // receiver.
        assertNotNull(pm.getServiceInfo(ComponentName(Rig.app, RecordingService::class.java), 0))
        assertNotNull(pm.getServiceInfo(ComponentName(Rig.app, UploadJobService::class.java), 0))
        assertNotNull(pm.getReceiverInfo(ComponentName(Rig.app, BootReceiver::class.java), 0))
        val interrupted = session(older, finished = false)
        session(newer)
        launch()
        // Reports the text-to-speech engine as ready so that later alerts can be spoken.
        ShadowTextToSpeech.getLastTextToSpeechInstance()!!.let { shadowOf(it).onInitListener.onInit(TextToSpeech.SUCCESS) }
        compose.waitUntil(10_000) { compose.onAllNodes(hasText(older)).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Phase: IDLE").assertExists()
        compose.onNodeWithText(newer).assertExists()
        // The screen starts the service; with no camera attached it asks for one, shown and spoken.
        val start = sent().single { it.component?.className == RecordingService::class.java.name }
        // Robolectric only records started services, so the service is created and started here
        // from the activity's own intent.
        val svc = Robolectric.buildService(RecordingService::class.java, start).create().startCommand(0, 1)
        Rig.await("no camera") { Rig.lastAlert == OperatorAlert.CONNECT_CAMERA }
        compose.onNodeWithText(OperatorAlert.CONNECT_CAMERA.spoken, substring = true).assertExists()
        assertEquals(OperatorAlert.CONNECT_CAMERA.spoken, shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).lastSpokenText)
        svc.destroy()
        // Recovery wrote meta.json for the interrupted session: recovered is true, frames is 2
        // from the two index rows, and the active mark is cleared.
        val meta = JSONObject(File(interrupted, "chunk_000000/meta.json").readText())
        assertTrue(meta.getBoolean("recovered"))
        assertEquals(2, meta.getInt("frames"))
        assertFalse(Recordings.isActive(interrupted))
        // The periodic upload sweep must be scheduled by this point.
        assertNotNull(Rig.app.getSystemService(JobScheduler::class.java)!!.getPendingJob(UploadJobService.JOB_SWEEP))
        assertTrue(File(Rig.app.getExternalFilesDir(null), "logs/crash.log").readText().contains("===== launch Ariel"))
    }

    @Test fun deleteAndUploadAreConfirmedFirst() {
        val old = session(older)
        val new = session(newer)
        // This ledger entry keeps the older session listed after its folder is deleted.
        Ledger.note(Rig.app, older, Ledger.Status.ON_DEVICE, 5000, 3)
        Rig.configureR2("http://127.0.0.1:9")
        launch()
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Delete").fetchSemanticsNodes().size == 2 }
        // Rows are newest first: index 1 is the older session.
        compose.onAllNodesWithText("Delete")[1].performClick()
        compose.onNodeWithText("Cancel").performClick()
        assertTrue(old.exists())
        compose.onAllNodesWithText("Delete")[1].performClick()
        compose.onNodeWithText("Delete anyway").performClick()
        assertFalse(old.exists())
        // The row now comes from the ledger alone.
        compose.onNodeWithText("ON_DEVICE  not on phone").assertExists()

        // Index 0 belongs to the newer session, which is still on disk, and cancelling must queue
        // nothing.
        compose.onAllNodesWithText("Upload")[0].performClick()
        compose.onNodeWithText("Cancel").performClick()
        assertFalse(R2Uploader.hasPending(Rig.app))
        compose.onAllNodesWithText("Upload")[0].performClick()
        compose.onNodeWithText("Upload recording").performClick()
        assertTrue(R2Uploader.hasPending(Rig.app))
        // Confirming queues the upload and marks the row UPLOADING, while the files stay on the
        // phone.
        compose.onNodeWithText("UPLOADING  on phone").assertExists()
        assertTrue(new.exists())
    }

    @Test fun syncDashboardAlertAndQtCard() {
        val activity = launch()
        compose.onNodeWithText("Sync all").performClick()
        compose.onNodeWithText(OperatorAlert.SYNC_STARTED.spoken, substring = true).assertExists()
        // Dismissing removes the alert card and clears Rig.lastAlert.
        compose.onNodeWithText("Dismiss").performClick()
        compose.onNodeWithText(OperatorAlert.SYNC_STARTED.spoken, substring = true).assertDoesNotExist()
        assertEquals(null, Rig.lastAlert)

        compose.onNodeWithText("Open dashboard").performClick()
        val view = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("https://analytics.example", view.dataString)

        // Two of the three checks fail, and the card lists only the failing names, in order,
        // joined by commas.
        RecorderState.setQtHealth(QtPipeline.QtSnapshot(listOf(QtPipeline.CheckResult("frames_written", true, ""),
            QtPipeline.CheckResult("imu_present", false, ""), QtPipeline.CheckResult("pts_accepted", false, ""))))
        compose.onNodeWithText("QT FAIL: imu_present, pts_accepted").assertExists()
        compose.onNodeWithText("Dismiss QT").performClick()
        assertEquals(null, RecorderState.qtHealth.value)
    }

    @Test fun controlsAskTheService() {
        launch()
        // Forces DEVICE_READY with one PuCtl entry, named Contrast with selector 0x03, so that
        // Record is enabled and a Contrast slider appears.
        RecorderState.update { it.copy(phase = RecorderState.Phase.DEVICE_READY,
            puControls = listOf(RecorderState.PuCtl(0x03, "Contrast", 2, 0, 100, 50))) }
        // Discards the intents sent at launch so only those from the clicks below are compared.
        sent()
        compose.onNodeWithText("Record").assertIsEnabled().performClick()
        compose.onNodeWithText("Indoor").performClick()
        compose.onNodeWithContentDescription("Contrast").performSemanticsAction(SemanticsActions.SetProgress) { it(70f) }
        compose.onNodeWithContentDescription("Gain").performSemanticsAction(SemanticsActions.SetProgress) { it(2048f) }
        compose.onNodeWithText("Test mode").performClick()
        // Missing extras read as null or -1, so each row shows only what its control set.
        val asks = sent().map { i -> listOf(i.action, i.getStringExtra(RecordingService.EXTRA_PROFILE),
            i.getIntExtra(RecordingService.EXTRA_SELECTOR, -1), i.getIntExtra(RecordingService.EXTRA_VALUE, -1)) }
        assertEquals(listOf(
            listOf(RecordingService.ACTION_RECORD, null, -1, -1),
            listOf(RecordingService.ACTION_PROFILE, "indoor", -1, -1),
            listOf(RecordingService.ACTION_PU_CONTROL, null, 0x03, 70),
            listOf(RecordingService.ACTION_GAIN, null, -1, 2048)), asks)
        // Test mode sends no intent above; its choice is saved and read back through
        // CaptureModeStore.
        assertEquals(CaptureMode.TEST, CaptureModeStore.load(Rig.app))
    }
}
