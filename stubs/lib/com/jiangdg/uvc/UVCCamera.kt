/*
 * Stand-in for the com.jiangdg UVC camera library's UVCCamera, which no registry here serves.
 * Written from NoriUvcCamera's calls only. No USB video can be streamed here, so startPreview
 * delivers about 30 real JPEG frames a second, each encoded from a picture it draws at the set
 * size (a moving bar and the frame number), to the frame callback.
 */
package com.jiangdg.uvc

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.Surface
import com.jiangdg.usb.USBMonitor
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import kotlin.concurrent.thread

fun interface IFrameCallback {
    fun onFrame(frame: ByteBuffer?)
}

class UVCCamera {
    private var block: USBMonitor.UsbControlBlock? = null
    private var width = 640
    private var height = 480
    private var callback: IFrameCallback? = null
    @Volatile private var streaming: Thread? = null

    fun open(ctrlBlock: USBMonitor.UsbControlBlock) {
        block = ctrlBlock
    }

    fun setPreviewSize(width: Int, height: Int, mode: Int, bandwidth: Float) {
        this.width = width
        this.height = height
    }

    fun setFrameCallback(callback: IFrameCallback?, pixelFormat: Int) {
        this.callback = callback
    }

    /** The frames are handed to the callback; the display surface is only kept open. */
    fun setPreviewDisplay(surface: Surface?) = Unit

    fun startPreview() {
        checkNotNull(block) { "camera not opened" }
        if (streaming != null) return
        streaming = thread(name = "uvc-stand-in", isDaemon = true) {
            val bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bmp)
            val paint = Paint().apply { textSize = height / 8f }
            val out = ByteArrayOutputStream()
            var n = 0L
            while (streaming === Thread.currentThread()) {
                val start = System.nanoTime()
                canvas.drawColor(Color.rgb(30, 60, 90))
                paint.color = Color.rgb(240, 200, 40)
                val x = (n * 16 % width).toFloat()
                canvas.drawRect(x, 0f, x + width / 10f, height.toFloat(), paint)
                paint.color = Color.WHITE
                canvas.drawText("frame $n", width / 20f, height / 2f, paint)
                out.reset()
                bmp.compress(Bitmap.CompressFormat.JPEG, 60, out)
                callback?.onFrame(ByteBuffer.wrap(out.toByteArray()))
                n++
                val left = 33_333_333L - (System.nanoTime() - start)
                if (left > 0) Thread.sleep(left / 1_000_000, (left % 1_000_000).toInt())
            }
            bmp.recycle()
        }
    }

    fun stopPreview() {
        val t = streaming ?: return
        streaming = null
        t.join(1000)
    }

    fun destroy() {
        stopPreview()
        block = null
        callback = null
    }
}
