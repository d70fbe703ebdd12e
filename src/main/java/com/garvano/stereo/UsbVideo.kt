package com.garvano.stereo

import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.os.SystemClock
import android.util.Log
import java.io.ByteArrayOutputStream
import kotlin.concurrent.thread

/**
 * Drives one USB Video Class camera over its bulk IN endpoint.
 *
 *  - The VideoStreaming endpoint is read as BULK: one call drains up to
 *    MAX_BULK_CHUNK bytes and returns the raw payload stream.
 *  - The pure-Kotlin [UvcDepacketizer] assembles frames from that stream.
 */
class UsbVideo(
    private val conn: UsbDeviceConnection,
    private val device: UsbDevice,
    private val onState: (running: Boolean, detail: String) -> Unit,
    private val onFrame: (au: ByteArray, wallNs: Long, pts: Long, hasPts: Boolean) -> Unit,
) {
    companion object {
        private const val TAG = "UsbVideo"
        private const val UVC_CLASS_VIDEO = 14
        private const val UVC_SUBCLASS_VC = 1
        private const val UVC_SUBCLASS_VS = 2
        private const val CTRL_TIMEOUT = 500
        private const val READ_TIMEOUT = 1000
        private const val DEFAULT_BULK_BUF = 16384
        private const val MAX_BULK_CHUNK = 16384
        private const val MAX_IDLE_READS = 600
    }

    private var vcInterface: UsbInterface? = null
    private var vsInterface: UsbInterface? = null
    private var bulkIn: UsbEndpoint? = null
    private var readerThread: Thread? = null
    @Volatile private var running = false
    val isRunning: Boolean
        get() = running && readerThread?.isAlive == true
    var chosenWidth = 0; private set
    var chosenHeight = 0; private set
    var chosenFourcc: String = ""; private set
    /** dwClockFrequency negotiated in the probe response, Hz. */
    var clockHz = 0; private set

    /** Largest frame of the preferred format. false on any setup failure. */
    fun start(): Boolean {
        // Diagnostic: dump the descriptor topology so a wrong-interface pick is
        // visible in the log instead of surfacing later as claimInterface failure.
        for (i in 0 until device.interfaceCount) {
            val ui = device.getInterface(i)
            val eps = (0 until ui.endpointCount).joinToString { e ->
                val ep = ui.getEndpoint(e)
                "t${ep.type}/${if (ep.direction == UsbConstants.USB_DIR_IN) "IN" else "OUT"}/mps${ep.maxPacketSize}"
            }
            Log.i(TAG, "iface[$i] id=${ui.id} alt=${ui.alternateSetting} cls=${ui.interfaceClass}/sub=${ui.interfaceSubclass} eps=[$eps]")
        }

        val vs = findInterface(UVC_SUBCLASS_VS) ?: run {
            onState(false, "no VideoStreaming interface"); return false
        }
        // May be null; stop() releases it only if it was found.
        vcInterface = findInterface(UVC_SUBCLASS_VC)
        vsInterface = vs

        val eps = vs.endpoints()
        Log.i(TAG, "VS iface#${vs.id} alt=${vs.alternateSetting} endpoints=" +
            eps.joinToString { "type=${it.type}/dir=${if (it.direction == UsbConstants.USB_DIR_IN) "IN" else "OUT"}/mps=${it.maxPacketSize}" })
        // The streaming data comes from the first bulk IN endpoint.
        bulkIn = eps.firstOrNull {
            it.type == UsbConstants.USB_ENDPOINT_XFER_BULK &&
                it.direction == UsbConstants.USB_DIR_IN
        }
        val ep = bulkIn
        if (ep == null) {
            onState(false, "no bulk IN endpoint on VS (type ${UsbConstants.USB_ENDPOINT_XFER_BULK}=bulk,1=iso)")
            return false
        }

        // The force flag lets the claim detach a kernel driver already bound to the interface.
        if (!conn.claimInterface(vs, true)) {
            onState(false, "claim VS failed"); return false
        }
        // Wrapped: SET_INTERFACE may fail or throw; log and continue.
        try {
            if (!conn.setInterface(vs)) {
                Log.w(TAG, "setInterface(vs) returned false")
            }
        } catch (e: Throwable) {
            Log.w(TAG, "setInterface(vs) threw: $e")
        }

        // Parse the VS format/frame descriptors from the raw descriptors.
        val raw = conn.rawDescriptors ?: ByteArray(0)
        val formats = UvcDescriptors.parseFormats(raw)
        Log.i(TAG, "rawDesc=${raw.size}B formats=[${formats.joinToString { f ->
            "${f.fourcc}#${f.index}:${f.frames.size}f" + (f.frames.maxByOrNull { it.width }?.let { "/${it.width}x${it.height}" } ?: "")
        }}]")
        val fmt = UvcDescriptors.preferredFormat(formats) ?: run {
            onState(false, "no usable video format found"); return false
        }
        val frame = UvcDescriptors.largestFrame(fmt) ?: run {
            onState(false, "format ${fmt.fourcc} has no frames"); return false
        }
        chosenWidth = frame.width
        chosenHeight = frame.height
        chosenFourcc = fmt.fourcc
        Log.i(TAG, "selected ${fmt.fourcc} fmt#${fmt.index} frame#${frame.index} " +
            "${frame.width}x${frame.height} @ ${"%.1f".format(frame.fps)}fps")

        val maxPayload = negotiate(vs.id, fmt.index, frame.index, frame.defaultInterval100ns)
        if (maxPayload <= 0) {
            onState(false, "probe/commit failed"); return false
        }
        startReader(maxPayload)
        onState(true, "${fmt.fourcc} ${frame.width}x$chosenHeight")
        return true
    }

    fun stop() {
        running = false
        try { readerThread?.join(800) } catch (_: InterruptedException) {}
        vsInterface?.let { runCatching { conn.releaseInterface(it) } }
        vcInterface?.let { runCatching { conn.releaseInterface(it) } }
    }

    /** VS_PROBE_CONTROL SET/GET then VS_COMMIT_CONTROL. Returns dwMaxPayloadTransferSize. */
    private fun negotiate(vsId: Int, fmtIndex: Int, frameIndex: Int, intervalHns: Int): Int {
        val probe = UvcControl.buildProbe(fmtIndex, frameIndex, intervalHns)
        // 0x21 = class request to interface (OUT), 0x01 = SET_CUR, 0x0100 = VS_PROBE_CONTROL
        if (conn.controlTransfer(
                0x21, 0x01, 0x0100,
                vsId, probe, probe.size, CTRL_TIMEOUT,
            ) < 0
        ) { Log.e(TAG, "SET_CUR(probe) failed"); return -1 }

        // 0xA1 = class request to interface (IN), 0x81 = GET_CUR; 34-byte probe/commit block
        val buf = ByteArray(34)
        // GET_CUR returns the probe block as the device adjusted it. The same buf is then sent as
        // the commit, so the device's values are committed, not the requested ones.
        if (conn.controlTransfer(
                0xA1, 0x81, 0x0100,
                vsId, buf, buf.size, CTRL_TIMEOUT,
            ) < 0
        ) { Log.e(TAG, "GET_CUR(probe) failed"); return -1 }

        // Parsed before the commit, from the device's probe response.
        val maxPayload = UvcControl.parseMaxPayloadTransferSize(buf)
        clockHz = UvcControl.parseClockFrequency(buf)
        Log.i(TAG, "negotiated maxPayload=$maxPayload maxFrame=${UvcControl.parseMaxVideoFrameSize(buf)} " +
            "clockHz=$clockHz")

        // 0x0200 = VS_COMMIT_CONTROL
        if (conn.controlTransfer(
                0x21, 0x01, 0x0200,
                vsId, buf, buf.size, CTRL_TIMEOUT,
            ) < 0
        ) { Log.e(TAG, "SET_CUR(commit) failed"); return -1 }

        // A size outside 1..16 MiB falls back to DEFAULT_BULK_BUF, so the reader's slicing loop
        // always has a positive size.
        return if (maxPayload in 1..0x1000000) maxPayload else DEFAULT_BULK_BUF
    }

    private fun startReader(maxPayload: Int) {
        val ep = bulkIn!!
        // Drain at most MAX_BULK_CHUNK bytes per call, kept a multiple of
        // maxPacketSize so a short return marks the end of a payload.
        val mps = ep.maxPacketSize
        // An out-of-range maxPacketSize (e.g. 0) falls back to DEFAULT_BULK_BUF.
        val chunk = if (mps in 1..MAX_BULK_CHUNK) (MAX_BULK_CHUNK / mps) * mps else DEFAULT_BULK_BUF
        running = true
        readerThread = thread(
            name = "uvc-bulk", isDaemon = true,
        ) {
            val buf = ByteArray(chunk)
            // Starts with at least one chunk of capacity, so the first write does not have to grow
            // the buffer.
            val acc = ByteArrayOutputStream(maxPayload.coerceAtLeast(chunk))
            var idle = 0
            var underRead = 0
            var fullRead = 0L
            var firstFrameLogged = false
            // The callback runs on the reader thread, which is why firstFrameLogged needs no
            // synchronization.
            val depack = UvcDepacketizer { au, pts, hasPts ->
                if (!firstFrameLogged) {
                    Log.i(TAG, "first frame: ${au.size} bytes pts=$pts hasPts=$hasPts clockHz=$clockHz")
                    firstFrameLogged = true
                }
                // The wall-clock stamp is taken when the frame is completed, not when its bytes
                // arrived.
                onFrame(au, SystemClock.elapsedRealtimeNanos(), pts, hasPts)
            }
            while (running) {
                val n = conn.bulkTransfer(ep, buf, buf.size, READ_TIMEOUT)
                if (n < 0) {
                    // Logs only the first failure of each run, so a stalled endpoint does not
                    // flood the log.
                    if (++underRead == 1) Log.w(TAG, "bulk read returned -1 (chunk=$chunk) — retrying")
                    // Treat as timeout: poll again. Pause briefly so a failing
                    // endpoint does not spin hot.
                    try { Thread.sleep(5) } catch (_: InterruptedException) {}
                    // Counts consecutive failed reads only; any successful read, even 0 bytes,
                    // resets it. The reader stops itself after more than MAX_IDLE_READS failures
                    // in a row.
                    idle++
                    if (idle > MAX_IDLE_READS) {
                        Log.w(TAG, "no data after $MAX_IDLE_READS reads — stopping")
                        running = false
                    }
                    continue
                }
                idle = 0
                underRead = 0
                acc.write(buf, 0, n)
                // Emit exact-length payload slices, keeping any overflow in
                // the accumulator.
                while (acc.size() >= maxPayload) {
                    val all = acc.toByteArray()
                    acc.reset()
                    depack.onPayload(all, maxPayload)
                    if (all.size > maxPayload) acc.write(all, maxPayload, all.size - maxPayload)
                }
                // Flush a short-read sub-maxPayload remainder as its own payload
                // (a bulk short packet is a real payload end).
                if (n < buf.size && acc.size() > 0) {
                    val rest = acc.toByteArray()
                    acc.reset()
                    depack.onPayload(rest, rest.size)
                }
                // Used only in the exit log line.
                if (n == buf.size) fullRead++
            }
            Log.i(TAG, "reader exit: frames=${depack.framesEmitted} dropped=${depack.payloadsDropped} fullReads=$fullRead")
        }
    }

    private fun findInterface(subclass: Int): UsbInterface? {
        for (i in 0 until device.interfaceCount) {
            val ui = device.getInterface(i)
            // Returns the first match in device order, so with several alternate settings the
            // lowest-indexed interface wins.
            if (ui.interfaceClass == UVC_CLASS_VIDEO && ui.interfaceSubclass == subclass) return ui
        }
        return null
    }

    private fun UsbInterface.endpoints(): List<UsbEndpoint> =
        (0 until endpointCount).map { getEndpoint(it) }
}
