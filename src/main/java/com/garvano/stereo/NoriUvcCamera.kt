package com.garvano.stereo

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.PixelFormat
import android.graphics.Rect
import android.hardware.usb.UsbDevice
import android.media.ImageReader
import android.os.Handler
import android.os.HandlerThread
import android.os.SystemClock
import android.util.Log
import android.view.Surface
import com.jiangdg.usb.USBMonitor
import com.jiangdg.uvc.UVCCamera
import java.nio.ByteBuffer

/**
 * Streams MJPEG from a UVC camera via the USB Host API (com.jiangdg UVC library)
 * and hands every frame to [onFrame]. Every 6th frame is also decoded and drawn
 * onto the preview Surface from [surfaceProvider].
 */
class NoriUvcCamera(
    private val context: Context,
    private val device: UsbDevice,
    private val width: Int,
    private val height: Int,
    private val onState: (ok: Boolean, detail: String) -> Unit,
    private val onFrame: (ByteBuffer, Long) -> Unit,
    // Preview Surface to mirror frames onto; null while no preview is shown.
    private val surfaceProvider: () -> Surface?
) {
    /**
     * Open, close and stop are all posted to this one thread, so they run one at a time and never
     * overlap.
     */
    private val worker = HandlerThread("nori-uvc").apply { start() }
    private val handler = Handler(worker.looper)
    // Separate thread for decoding+drawing the preview so the JPEG decode stays
    // off the frame callback.
    private val previewThread = HandlerThread("nori-prev").apply { start() }
    private val previewHandler = Handler(previewThread.looper)
    private var monitor: USBMonitor? = null
    private var camera: UVCCamera? = null
    private var imageReader: ImageReader? = null
    /**
     * Volatile because isRunning() is read from other threads while the worker thread writes it.
     */
    @Volatile private var opened = false

    fun start() {
        val mon = USBMonitor(context, object : USBMonitor.OnDeviceConnectListener {
            override fun onAttach(d: UsbDevice?) {}
            override fun onConnect(d: UsbDevice?, ctrl: USBMonitor.UsbControlBlock?, createNew: Boolean) {
                // The monitor reports every USB device it sees. Any device other than the one
                // passed in, or one with no control block, is ignored.
                if (d?.deviceId != device.deviceId || ctrl == null) return
                // The camera is opened on the worker thread, not on the monitor's callback thread.
                handler.post { openCamera(ctrl) }
            }
            override fun onDisconnect(d: UsbDevice?, ctrl: USBMonitor.UsbControlBlock?) {
                Log.i(TAG, "onDisconnect")
                handler.post { closeCamera() }
            }
            override fun onDetach(d: UsbDevice?) {}
            // Refused permission is reported as a failure. No camera is opened and no retry is
            // made.
            override fun onCancel(d: UsbDevice?) { onState(false, "USB permission cancelled") }
        })
        mon.register()
        mon.requestPermission(device)   // shows the system "allow" dialog once
        monitor = mon
    }

    private fun openCamera(ctrl: USBMonitor.UsbControlBlock) {
        try {
            val cam = UVCCamera()
            cam.open(ctrl)
            // Kept at once, so a failed setup step below still reaches destroy() in closeCamera.
            camera = cam
            // Motion-JPEG; frames are delivered via the frame callback, while an
            // offscreen ImageReader Surface serves as the preview display.
            cam.setPreviewSize(width, height, 1, 1.0f)
            cam.setFrameCallback({ f ->
                if (f == null) return@setFrameCallback
                frameCount++
                // log frame size and fps every 30 frames
                if (frameCount % 30L == 0L) {
                    val now = SystemClock.elapsedRealtimeNanos()
                    // Measures the time taken by the last 30 frames. For example, 30 frames in 1.0
                    // s gives 30.0 fps. The first report shows 0 because there is no earlier tick
                    // yet.
                    val fps = if (lastTickNs > 0) 30.0 / ((now - lastTickNs) / 1e9) else 0.0
                    lastTickNs = now
                    Log.i(TAG, "frame #$frameCount size=${f.remaining()}B ${"%.1f".format(fps)}fps")
                }
                onFrame(f, SystemClock.elapsedRealtimeNanos())
                // Mirror to the on-screen preview, throttled to every 6th frame and
                // decoded+drawn on a separate thread with a COPY of the bytes.
                if (frameCount % PREVIEW_EVERY == 0L && surfaceProvider() != null) {
                    // duplicate() reads the bytes without moving f's position. The copy is needed
                    // because the draw runs later, after this callback has returned.
                    val bytes = ByteArray(f.remaining()); f.duplicate().get(bytes)
                    previewHandler.post { drawPreview(bytes) }
                }
            }, 6)
            // Offscreen sink for the preview stream; its images are dropped. The
            // JPEG frame bytes above are the image.
            val reader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 2)
            // Each image is taken and closed at once. If nothing drained the reader, it would hold
            // at most 2 images and then stall the preview stream.
            reader.setOnImageAvailableListener({ r ->
                try { r.acquireLatestImage()?.close() } catch (_: Throwable) {}
            }, handler)
            imageReader = reader
            cam.setPreviewDisplay(reader.surface)
            cam.startPreview()
            // Set last, so isRunning() becomes true only after startPreview has succeeded.
            opened = true
            Log.i(TAG, "UVCCamera preview started (offscreen) ${width}x${height} MJPEG")
            onState(true, "MJPG ${width}x$height")
        } catch (e: Throwable) {
            Log.e(TAG, "openCamera failed", e)
            CrashLog.writeException(context, "nori.open", e)
            onState(false, "uvc open: ${e.message}")
            // Releases whatever was set up before the failure, including the reader.
            closeCamera()
        }
    }

    @Volatile private var frameCount = 0L

    // Decodes a downsampled copy of the frame and scales it onto the preview
    // Surface; runs on the preview thread.
    private fun drawPreview(jpeg: ByteArray) {
        // The preview may have gone away between the post and this draw. In that case the frame is
        // skipped.
        val surface = surfaceProvider() ?: return
        // Decodes at 1/4 width and height: a 1920x1080 frame becomes 480x270, which is 1/16 of the
        // pixels.
        val opts = BitmapFactory.Options().apply { inSampleSize = 4 }
        // A frame that cannot be decoded is dropped without notice.
        val bmp = try { BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size, opts) } catch (_: Throwable) { null } ?: return
        try {
            val canvas = surface.lockCanvas(null)
            // The bitmap is stretched to fill the whole canvas, so the aspect ratio is not kept.
            canvas.drawBitmap(bmp, null, Rect(0, 0, canvas.width, canvas.height), null)
            surface.unlockCanvasAndPost(canvas)
        } catch (e: Throwable) { // a bad frame/surface must never reach the recorder
            Log.w(TAG, "preview draw: $e")
        } finally {
            // The bitmap is recycled on every path, whether the draw succeeds or fails.
            bmp.recycle()
        }
    }

    fun isRunning(): Boolean = opened

    private var lastTickNs = 0L

    // Runs on the worker thread.
    private fun closeCamera() {
        // Cleared first, so isRunning() reports false while teardown is still running.
        opened = false
        // Each release step catches its own error, so one failure does not skip the steps after
        // it.
        try { camera?.stopPreview() } catch (_: Throwable) {}
        try { camera?.destroy() } catch (_: Throwable) {}
        try { imageReader?.close() } catch (_: Throwable) {}
        camera = null; imageReader = null
    }

    fun stop() {
        // Queued behind any pending open or close, so teardown always runs last.
        handler.post {
            closeCamera()
            try { monitor?.unregister() } catch (_: Throwable) {}
            try { monitor?.destroy() } catch (_: Throwable) {}
            monitor = null
            // Once both threads quit, later posts are dropped, so this instance cannot be started
            // again.
            worker.quitSafely()
            previewThread.quitSafely()
        }
    }

    companion object {
        private const val TAG = "NoriUvcCamera"
        // Mirror to the preview every 6th frame (~5fps at 30fps).
        private const val PREVIEW_EVERY = 6L
    }
}
