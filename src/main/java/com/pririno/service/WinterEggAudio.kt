/*
 * Plays short sound effects and a looping background track from classpath WAV resources on a
 * daemon thread pool, so callers never wait on audio. loadWavBytes reads each file once, slows the
 * two catch sounds through slowDownWavPcm, and caches the result that preloadAll, playSfx and
 * startBgm all share. The current music clip is held in bgmClip; startBgm and stopBgm replace or
 * clear it under bgmLock. A fade-in running outside the lock stops as soon as its clip is no
 * longer the current one.
 */
package com.pririno.service

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import javax.sound.sampled.AudioFileFormat
import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioInputStream
import javax.sound.sampled.AudioSystem
import javax.sound.sampled.Clip
import javax.sound.sampled.FloatControl
import javax.sound.sampled.LineEvent

/**
 * Звук зимней пасхалки: воспроизводит WAV-ресурсы из classpath через {@link javax.sound.sampled}.
 */
object WinterEggAudio {
    /**
     * The cached pool starts threads as tasks arrive; daemon threads don't keep the JVM alive at
     * exit.
     */
    private val audioPool = Executors.newCachedThreadPool { r -> Thread(r, "winter-egg-audio").apply { isDaemon = true } }

    /**
     * Keyed by file name and holding processed bytes, so each slowed sound is resampled once; two
     * threads loading the same file at once both compute it and the last write wins.
     */
    private val wavBytesCache = ConcurrentHashMap<String, ByteArray>()

    private val bgmLock = Any()

    /**
     * Volatile so the fade loop in startBgm sees a replacement or stop without taking bgmLock.
     */
    @Volatile private var bgmClip: Clip? = null

    /** Передискретизация линейной интерполяцией, кадров на выходе = кадров в источнике / speedRatio (при speedRatio < 1 медленнее); только 16-битный PCM со знаком */
    private fun slowDownWavPcm(rawBytes: ByteArray, speedRatio: Float): ByteArray {
        return try {
            AudioSystem.getAudioInputStream(ByteArrayInputStream(rawBytes)).use { ais ->
                val fmt = ais.format
                // Any format other than signed 16-bit PCM is returned unchanged.
                if (fmt.encoding != AudioFormat.Encoding.PCM_SIGNED || fmt.sampleSizeInBits != 16) return rawBytes
                val channels = fmt.channels
                val frameSize = channels * 2
                val pcm = ais.readAllBytes()
                val srcFrames = pcm.size / frameSize
                // With fewer than two frames there is nothing to interpolate between.
                if (srcFrames < 2) return rawBytes
                // Example: 1000 source frames at 0.84 give 1000 / 0.84 = 1190.47, truncated to
                // 1190 output frames; coerceAtLeast keeps the output non-empty.
                val dstFrames = (srcFrames / speedRatio).toInt().coerceAtLeast(1)
                val outPcm = ByteArray(dstFrames * frameSize)
                for (df in 0 until dstFrames) {
                    // Output frame 10 at 0.84 maps to source position 8.4, so f0 = 8, f1 = 9, frac
                    // ≈ 0.4; near the end f1 is clamped to the last frame.
                    val srcPos = df * speedRatio
                    val f0 = srcPos.toInt().coerceIn(0, srcFrames - 1)
                    val f1 = (f0 + 1).coerceIn(0, srcFrames - 1)
                    val frac = srcPos - f0
                    for (ch in 0 until channels) {
                        val s0 = readSample(frameSize, pcm, f0, ch)
                        val s1 = readSample(frameSize, pcm, f1, ch)
                        val interp = (s0 + (s1 - s0) * frac).toInt().coerceIn(-32768, 32767)
                        val outIdx = df * frameSize + ch * 2
                        // Low byte first, the same order readSample reads.
                        outPcm[outIdx] = (interp and 0xFF).toByte()
                        outPcm[outIdx + 1] = ((interp ushr 8) and 0xFF).toByte()
                    }
                }
                val baos = ByteArrayOutputStream()
                // Reuses the source format with the new frame count so AudioSystem.write emits a
                // matching WAV header.
                AudioInputStream(ByteArrayInputStream(outPcm), fmt, dstFrames.toLong()).use { outAis ->
                    AudioSystem.write(outAis, AudioFileFormat.Type.WAVE, baos)
                }
                baos.toByteArray()
            }
        } catch (_: Exception) {
            // Any decode or write failure falls back to the original bytes.
            rawBytes
        }
    }

    /** Читает из classpath и кэширует все байты WAV */
    private fun loadWavBytes(fileName: String): ByteArray? {
        wavBytesCache[fileName]?.let { return it }
        val resourcePath = "/sounds/winter_egg/$fileName"
        val raw = try {
            // A missing resource gives null and is not cached, so later calls try again.
            WinterEggAudio::class.java.getResourceAsStream(resourcePath)?.use { it.readBytes() }
        } catch (_: Exception) {
            null
        } ?: return null
        val processed = if (fileName == "catch_gift.wav" || fileName == "catch_star.wav") {
            // Only these two sounds are slowed, to 0.84 speed, about 19% longer.
            slowDownWavPcm(raw, 0.84f)
        } else {
            raw
        }
        wavBytesCache[fileName] = processed
        return processed
    }

    /** Заранее загружает все звуки в память */
    fun preloadAll() {
        // One task loads the files in order; playback calls may load the same file concurrently.
        audioPool.execute {
            listOf(
                "snowman_click.wav",
                "transition.wav",
                "catch_gift.wav",
                "catch_star.wav",
                "hit_hazard.wav",
                "victory.wav",
                "bgm.wav",
            ).forEach { fileName -> loadWavBytes(fileName) }
        }
    }

    /** Проигрывает звук один раз: берёт его из кэша, не блокирует UI */
    fun playSfx(fileName: String) {
        audioPool.execute {
            try {
                val bytes = loadWavBytes(fileName) ?: return@execute
                AudioSystem.getAudioInputStream(ByteArrayInputStream(bytes)).use { ais ->
                    val clip = AudioSystem.getClip()
                    clip.open(ais)
                    // Each clip closes itself when it stops, releasing its line.
                    clip.addLineListener { e ->
                        if (e.type == LineEvent.Type.STOP) {
                            try {
                                clip.close()
                            } catch (_: Exception) {
                            }
                        }
                    }
                    clip.start()
                }
            } catch (_: Exception) {
            }
        }
    }

    /** Проигрывает фоновую музыку по кругу с нарастанием громкости */
    fun startBgm() {
        audioPool.execute {
            val clip = synchronized(bgmLock) {
                // Stops any running track first so at most one music clip is held.
                stopBgmInternal()
                val bytes = loadWavBytes("bgm.wav") ?: return@execute
                val c = try {
                    AudioSystem.getAudioInputStream(ByteArrayInputStream(bytes)).use { ais ->
                        AudioSystem.getClip().also { it.open(ais) }
                    }
                } catch (_: Exception) {
                    return@execute
                }
                // Начальная громкость снижена до -34dB
                val gainCtrl = (if (c.isControlSupported(FloatControl.Type.MASTER_GAIN))
                    c.getControl(FloatControl.Type.MASTER_GAIN) as? FloatControl else null)
                if (gainCtrl != null) {
                    // Gain is clamped to the control's range; clips without MASTER_GAIN play at
                    // their default level.
                    gainCtrl.value = (-34f).coerceIn(gainCtrl.minimum, gainCtrl.maximum)
                }
                c.loop(Clip.LOOP_CONTINUOUSLY)
                c.start()
                // Published before the fade so stopBgm or a later startBgm can take it over.
                bgmClip = c
                c
            }
            // Нарастание: 32 шага × 50ms = 1.6s, от -34dB до 0dB
            try {
                // The fade runs outside bgmLock so stopBgm isn't held up for its 1.6 s.
                val gainCtrl = (if (clip.isControlSupported(FloatControl.Type.MASTER_GAIN))
                    clip.getControl(FloatControl.Type.MASTER_GAIN) as? FloatControl else null)
                if (gainCtrl != null) {
                    val steps = 32
                    val startDb = (-34f).coerceIn(gainCtrl.minimum, gainCtrl.maximum)
                    val targetDb = (0f).coerceIn(gainCtrl.minimum, gainCtrl.maximum)
                    for (s in 1..steps) {
                        // Ends the fade once this clip was stopped or replaced.
                        if (bgmClip !== clip) break
                        val f = s.toFloat() / steps
                        // Linear in dB: step 16 gives -34 + 34 × 0.5 = -17 dB.
                        gainCtrl.value = startDb + (targetDb - startDb) * f
                        Thread.sleep(50)
                    }
                }
            } catch (_: Exception) {
            }
        }
    }

    /** Останавливает фоновую музыку */
    fun stopBgm() {
        audioPool.execute {
            synchronized(bgmLock) { stopBgmInternal() }
        }
    }

    private fun stopBgmInternal() {
        // The reference is cleared before stopping so a running fade loop exits.
        val c = bgmClip
        bgmClip = null
        if (c != null) {
            try {
                c.stop()
            } catch (_: Exception) {
            }
            try {
                c.close()
            } catch (_: Exception) {
            }
        }
    }

    private fun readSample(frameSize: Int, pcm: ByteArray, frameIdx: Int, ch: Int): Int {
        val idx = frameIdx * frameSize + ch * 2
        val lo = pcm[idx].toInt() and 0xFF
        val hi = pcm[idx + 1].toInt()
        // hi keeps its sign from toInt, so bytes 0x00, 0xFF yield -256.
        return (hi shl 8) or lo
    }
}
