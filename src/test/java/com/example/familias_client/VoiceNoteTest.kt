/*
 * Tests the voice-note methods of the device channel on files whose only track is registered with
 * ShadowMediaExtractor and holds little-endian 16-bit samples. normalizeVoiceNote is judged by the
 * samples written back to the file, and decodeToPcm16k by the list of doubles it returns.
 */
package com.example.familias_client

import android.media.MediaFormat
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class VoiceNoteTest {
    private val dart = DartSide()

    /** A file whose one track carries these 16-bit samples; the stand-in codec passes them through. */
    private fun note(name: String, rate: Int, channels: Int, samples: ShortArray, mime: String = "audio/mp4a-latm"): File {
        val file = File(dart.activity.filesDir, name).apply { writeText("m4a") }
        val bytes = ByteBuffer.allocate(samples.size * 2).order(ByteOrder.LITTLE_ENDIAN)
        bytes.asShortBuffer().put(samples)
        val format = if (mime.startsWith("audio/")) MediaFormat.createAudioFormat(mime, rate, channels)
            else MediaFormat.createVideoFormat(mime, 64, 64)
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(file.path), format, bytes.array())
        return file
    }

    private fun normalize(file: File) = dart.call("familias/device", "normalizeVoiceNote", mapOf("path" to file.path))

    private fun peakOf(file: File): Double {
        val samples = ByteBuffer.wrap(file.readBytes()).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
        // The peak is the largest absolute sample divided by 32767, so full scale is 1.0.
        return (0 until samples.limit()).maxOf { Math.abs(samples.get(it).toInt()) } / 32767.0
    }

    private fun decode(file: File, capMs: Int? = null) =
        dart.call("familias/device", "decodeToPcm16k", mapOf("path" to file.path, "capMs" to capMs)) as Map<*, *>

    @Test
    fun normalizeRaisesAQuietNoteAndLeavesTheRestAlone() {
        // A peak of 3277 is about 0.1 of full scale, and normalizing brings it to about 0.708, a
        // gain of roughly 7.
        val quiet = note("quiet.m4a", 44100, 1, ShortArray(4410) { if (it % 2 == 0) 3277 else -1638 })
        assertEquals(mapOf("normalized" to true), normalize(quiet))
        assertEquals(0.708, peakOf(quiet), 0.001)
        // A peak of 1638 rises only to 0.4, since 1638 × 8 = 13104 and 13104 / 32767 is 0.4. The
        // gain stops at 8, short of the 0.708 the quiet note reached.
        val faint = note("faint.m4a", 44100, 1, ShortArray(4410) { if (it % 2 == 0) 1638 else 0 })
        assertEquals(mapOf("normalized" to true), normalize(faint))
        assertEquals(0.4, peakOf(faint), 0.001)

        // A peak of 26214 is already 0.8, so the note is left alone. All-zero samples answer
        // SILENT.
        val loud = note("loud.m4a", 44100, 1, ShortArray(4410) { if (it % 2 == 0) 26214 else -100 })
        assertEquals(mapOf("normalized" to false), normalize(loud))
        assertEquals(mapOf("normalized" to false, "error" to "SILENT"), normalize(note("silent.m4a", 44100, 1, ShortArray(4410))))
        // 61 s at 8000 Hz is over the length limit, and the file's unchanged text shows it was not
        // rewritten.
        val long = note("long.m4a", 8000, 1, ShortArray(8000 * 61) { if (it % 2 == 0) 3277 else -1638 })
        assertEquals(mapOf("normalized" to false, "error" to "TOO_LONG"), normalize(long))
        assertEquals("m4a", long.readText())
        assertEquals(mapOf("normalized" to false, "error" to "MISSING"), normalize(File(dart.activity.filesDir, "none.m4a")))
    }

    @Test
    fun decodeGivesTheFirstChannelAt16kHzUpToTheCap() {
        // The left channel counts 0, 1, 2 and so on, while the right channel stays at -20000, so a
        // decode that keeps only channel 0 gives a clean ramp. 4410 frames at 44100 Hz last 0.1 s,
        // which is 1600 samples at 16 kHz. Output k sits at input position k × 44100 / 16000 = k ×
        // 2.75625, scaled by 1/32768.
        val stereo = note("stereo.m4a", 44100, 2, ShortArray(2 * 4410) { if (it % 2 == 0) (it / 2).toShort() else -20000 })
        val pcm = decode(stereo)["pcm"] as List<*>
        assertEquals(1600, pcm.size)
        for (k in 0 until 1599) assertEquals(k * 2.75625 / 32768, pcm[k] as Double, 1e-9)
        // A cap of 50 ms keeps 50 × 16 = 800 samples.
        assertEquals(800, (decode(stereo, 50)["pcm"] as List<*>).size)
        // A file whose only track is video answers NO_AUDIO_TRACK.
        assertEquals(mapOf("error" to "NO_AUDIO_TRACK"), decode(note("video.mp4", 0, 0, ShortArray(8), "video/avc")))
    }
}
