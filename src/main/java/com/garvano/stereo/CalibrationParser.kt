/*
 * Converts a stereo calibration binary into indented JSON. toJson checks the blob's size and
 * four-byte magic, reads 112 little-endian doubles after a 64-byte header, and slices them in a
 * fixed order into matrices and metrics. It also derives field-of-view angles from the left
 * intrinsics. writeJsonBeside feeds a file's bytes through toJson and writes calibration.json in
 * the same directory.
 */
package com.garvano.stereo

import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.json.JSONArray
import org.json.JSONObject

/**
 * `stereo_calibration.bin` → human-readable `calibration.json`.
 *
 * Layout (little-endian): 64-byte metadata header then 112 float64 in a fixed
 * order.
 */
object CalibrationParser {
    private const val HEADER = 64
    private const val NDOUBLE = 112
    private const val W = 1920
    private const val H = 1080

    private fun txt(b: ByteArray, off: Int, len: Int): String {
        // Ends at the first NUL inside the field so padding is dropped; with no NUL all len bytes
        // are used.
        val end = (off until off + len).firstOrNull { b[it].toInt() == 0 } ?: (off + len)
        return String(b, off, end - off).trim()
    }

    /** Rounds x to p decimal places. */
    private fun r(x: Double, p: Int = 1): Double {
        val f = Math.pow(10.0, p.toDouble())
        // For example, r(59.237) uses f = 10, rounds 592.37 to 592, and returns 59.2.
        return Math.round(x * f) / f
    }

    /** Parse a `stereo_calibration.bin` blob to the pretty-printed JSON string.
     *  null on a structurally bad blob. Distortion coeffs are truncated to the
     *  model's list size. */
    fun toJson(blob: ByteArray): String? {
        // The minimum is 64 + 112 * 8 = 960 bytes; bytes past that are ignored.
        if (blob.size < HEADER + NDOUBLE * 8) return null
        if (!(blob[0] == 'Z'.code.toByte() && blob[1] == 'X'.code.toByte() &&
                blob[2] == 'C'.code.toByte() && blob[3] == 'Z'.code.toByte())) return null
        val bb = ByteBuffer.wrap(blob).order(ByteOrder.LITTLE_ENDIAN)
        // Absolute reads at 64 + it * 8 leave the buffer position untouched.
        val v = DoubleArray(NDOUBLE) { bb.getDouble(HEADER + it * 8) }

        var i = 0
        // Each take advances i, so the order below must match the binary layout; the sizes sum to
        // exactly 112.
        fun take(n: Int) = v.copyOfRange(i, i + n).also { i += n }
        val K_l = take(9); val dist_l = take(8); val K_r = take(9); val dist_r = take(8)
        val R = take(9); val T = take(3); val R1 = take(9); val R2 = take(9)
        val P1 = take(12); val P2 = take(12); val Q = take(16); val m = take(8)

        // The lens model name comes from header bytes 32 to 47; an empty field defaults to
        // pinhole.
        val model = txt(blob, 32, 16).ifEmpty { "pinhole" }
        val isFish = model.contains("fisheye", true)
        val distModel = if (isFish) "pinhole_equidistant" else "pinhole_radtan"
        // Only the first 4 or 5 of the 8 stored coefficients per eye are written out.
        val ncoef = if (isFish) 4 else 5

        // K is a row-major 3x3 matrix, so fx, fy, cx and cy are elements 0, 4, 2 and 5.
        val (fx, fy, cx, cy) = listOf(K_l[0], K_l[4], K_l[2], K_l[5])
        fun deg(rad: Double) = rad * 180.0 / Math.PI
        // The angles use the fixed 1920x1080 size, not the blob; fx = 960 gives 2 * atan(1) = 90
        // degrees.
        val hFov = deg(2 * Math.atan((W / 2.0) / fx))
        val vFov = deg(2 * Math.atan((H / 2.0) / fy))
        // The diagonal angle uses the mean of fx and fy as its focal length.
        val dFov = deg(2 * Math.atan(Math.hypot(W / 2.0, H / 2.0) / ((fx + fy) / 2.0)))

        // Reads f row-major, so T with 3 rows and 1 column becomes a column of single-element
        // arrays.
        fun mat(f: DoubleArray, rws: Int, cols: Int) = JSONArray().apply {
            for (rr in 0 until rws) put(JSONArray().apply { for (cc in 0 until cols) put(f[rr * cols + cc]) })
        }
        fun coeffs(c: DoubleArray) = JSONArray().apply { for (idx in 0 until ncoef) put(c[idx]) }

        val root = JSONObject().apply {
            put("schema", "ariel.calibration/1")
            put("source", "stereo_calibration.bin")
            put("lens_model", model)
            put("distortion_model", distModel)
            put("coeff_order", if (isFish) "k1,k2,k3,k4" else "k1,k2,p1,p2,k3")
            put("per_eye_resolution", JSONArray().put(W).put(H))
        }
        root.put("camera", JSONObject().apply {
            put("intrinsics_fx_fy_cx_cy", JSONArray().put(fx).put(fy).put(cx).put(cy))
            put("K", mat(K_l, 3, 3))
            put("distortion_model", distModel)
            put("distortion_coeffs", coeffs(dist_l))
            put("fov_deg", JSONObject().put("h", r(hFov)).put("v", r(vFov)).put("d", r(dFov)))
        })
        root.put("camera_right", JSONObject().apply {
            put("K", mat(K_r, 3, 3))
            put("distortion_coeffs", coeffs(dist_r))
        })
        root.put("stereo", JSONObject().apply {
            put("R", mat(R, 3, 3))
            put("T_mm", mat(T, 3, 1))
            // Baseline (m[4]) and stereo RMS (m[0]) are also repeated under metrics below.
            put("baseline_mm", m[4])
            put("rms_px", m[0])
            put("R1", mat(R1, 3, 3)); put("R2", mat(R2, 3, 3))
            put("P1", mat(P1, 3, 4)); put("P2", mat(P2, 3, 4))
            put("Q", mat(Q, 4, 4))
        })
        root.put("metrics", JSONObject().apply {
            put("stereo_rms_px", m[0]); put("left_rms_px", m[1]); put("right_rms_px", m[2])
            put("sample_count", m[3]); put("baseline_mm", m[4])
            put("eye_align_deg", JSONObject().put("yaw", m[5]).put("pitch", m[6]).put("roll", m[7]))
        })
        return root.toString(2)
    }

    /** Write a `calibration.json` sibling file next to a stereo_calibration.bin.
     *  Best-effort; errors are swallowed. */
    fun writeJsonBeside(binFile: File) {
        try {
            // Any exception, including one thrown while building the JSON, is caught, and nothing
            // is written.
            if (!binFile.exists() || binFile.length() == 0L) return
            // The name is fixed, so an existing calibration.json beside the bin is overwritten.
            val out = File(binFile.parentFile, "calibration.json")
            val json = toJson(binFile.readBytes()) ?: return
            out.writeText(json)
        } catch (_: Throwable) {
            // best-effort
        }
    }
}
