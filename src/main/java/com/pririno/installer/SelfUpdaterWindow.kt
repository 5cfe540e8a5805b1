/*
 * Replaces a launcher jar in place by downloading a new build to a ".tmp" file beside the target,
 * checking it, moving it over the target and starting the launcher again. run reads the arguments
 * after "--self-update", creates a Ui that shows a Swing progress window (or prints to the console
 * when headless), then fetches either one jar or, in split mode, a libraries jar and a core jar.
 * downloadVerified wraps download with retries and checks, and moveWithRetry does the swap. Any
 * exception reaching run's catch deletes both temp files, reports through Ui.error and exits with
 * status 1.
 */
package com.pririno.installer

import java.awt.BorderLayout
import java.awt.Color
import java.awt.Dimension
import java.awt.Font
import java.awt.GraphicsEnvironment
import java.awt.event.WindowEvent
import java.io.File
import java.lang.reflect.InvocationTargetException
import java.net.HttpURLConnection
import java.net.URI
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.util.zip.ZipFile

import javax.imageio.ImageIO
import javax.swing.BorderFactory
import javax.swing.JFrame
import javax.swing.JLabel
import javax.swing.JOptionPane
import javax.swing.JPanel
import javax.swing.JProgressBar
import javax.swing.SwingUtilities
import javax.swing.UIManager
import javax.swing.plaf.basic.BasicProgressBarUI
import java.awt.event.WindowAdapter
import kotlin.system.exitProcess

object SelfUpdaterWindow {

    /**
     * When headless, frame, label and bar stay null: status prints, error writes to stderr, close
     * returns at once, and progress still posts a task that finds bar null and does nothing.
     */
    private class Ui {
        private var frame: JFrame? = null
        private var label: JLabel? = null
        private var bar: JProgressBar? = null

        init {
            if (!GraphicsEnvironment.isHeadless()) {
                try { UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName()) } catch (_: Exception) {}
                // invokeAndWait builds the window on the event thread and blocks until it is
                // shown, so the fields are set before the first status or progress call.
                SwingUtilities.invokeAndWait {
                    val f = JFrame("Обновление MeLauncher")
                    // The close button alone does nothing; the listener below asks for
                    // confirmation and ends the process with status 1 only on a yes answer.
                    f.defaultCloseOperation = JFrame.DO_NOTHING_ON_CLOSE
                    f.isResizable = false
                    f.size = Dimension(440, 150)
                    f.setLocationRelativeTo(null)
                    try {
                        SelfUpdaterWindow::class.java.getResourceAsStream("/icons/icon.png")
                            ?.use { f.iconImage = ImageIO.read(it) }
                    } catch (_: Exception) {}
                    f.addWindowListener(object : WindowAdapter() {
                        override fun windowClosing(e: WindowEvent) {
                            val res = JOptionPane.showConfirmDialog(
                                f,
                                "Обновление ещё идёт. Точно прервать?",
                                "Подтверждение",
                                JOptionPane.YES_NO_OPTION,
                                JOptionPane.WARNING_MESSAGE,
                            )
                            if (res == JOptionPane.YES_OPTION) exitProcess(1)
                        }
                    })
                    val panel = JPanel(BorderLayout(10, 12))
                    panel.border = BorderFactory.createCompoundBorder(
                        BorderFactory.createLineBorder(Color(56, 51, 47), 2),
                        BorderFactory.createEmptyBorder(16, 18, 16, 18),
                    )
                    panel.background = Color(30, 27, 24)
                    val l = JLabel("Подготовка к обновлению...")
                    l.foreground = Color.WHITE
                    l.font = Font("SansSerif", Font.BOLD, 13)
                    val b = JProgressBar(0, 100)
                    b.isStringPainted = true
                    b.value = 0
                    b.preferredSize = Dimension(400, 26)
                    b.background = Color(20, 18, 16)
                    b.foreground = Color(82, 165, 53)
                    b.border = BorderFactory.createLineBorder(Color(56, 51, 47), 1)
                    // The overridden selection colours make the painted percentage text white over
                    // both the filled and the empty part of the bar.
                    b.setUI(object : BasicProgressBarUI() {
                        override fun getSelectionForeground() = Color.WHITE
                        override fun getSelectionBackground() = Color.WHITE
                    })
                    panel.add(l, BorderLayout.NORTH)
                    panel.add(b, BorderLayout.CENTER)
                    f.contentPane = panel
                    f.isVisible = true
                    frame = f
                    label = l
                    bar = b
                }
            }
        }

        fun status(text: String) {
            if (frame == null) { println(text); return }
            SwingUtilities.invokeLater { label?.text = text }
        }

        fun progress(pct: Int) {
            // Out-of-range values are clamped, so progress(120) shows 100 and progress(-5) shows
            // 0.
            val p = pct.coerceIn(0, 100)
            SwingUtilities.invokeLater { bar?.isIndeterminate = false; bar?.value = p }
        }

        fun close() {
            val f = frame ?: return
            // Exceptions are swallowed so that run's success path still goes on to the relaunch
            // step.
            try { SwingUtilities.invokeAndWait { f.dispose() } } catch (_: Exception) {}
        }

        fun error(msg: String) {
            val f = frame
            if (f == null) { System.err.println(msg); return }
            try {
                SwingUtilities.invokeAndWait {
                    // The window is disposed before the dialog; the dialog is modal, so
                    // invokeAndWait blocks until the user dismisses it, and only then does run
                    // exit.
                    f.dispose()
                    JOptionPane.showMessageDialog(null, msg, "Обновление MeLauncher", JOptionPane.ERROR_MESSAGE)
                }
            } catch (_: Exception) {}
        }
    }

    // A blank argument or "-" counts as absent.
    private fun arg(args: Array<String>, i: Int): String? =
        args.getOrNull(i)?.takeIf { it.isNotBlank() && it != "-" }

    /**
     * Reads in 64 KiB chunks and returns 64 lowercase hex characters; callers compare
     * case-insensitively, so an uppercase expected hash also matches.
     */
    private fun sha256(file: File): String {
        val md = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { ins ->
            val buf = ByteArray(1 shl 16)
            while (true) {
                val n = ins.read(buf)
                if (n < 0) break
                md.update(buf, 0, n)
            }
        }
        // "%02x" keeps the leading zero of each byte, so byte 0x0a becomes "0a" and the string
        // length stays fixed.
        return md.digest().joinToString("") { "%02x".format(it) }
    }

    private fun download(url: String, dest: File, onBytes: (Long, Long) -> Unit) {
        dest.parentFile?.mkdirs()
        // Any file left from an earlier attempt is removed before the connection is opened.
        if (dest.exists()) dest.delete()
        val conn = (URI(url).toURL().openConnection() as HttpURLConnection).apply {
            connectTimeout = 15000
            readTimeout = 30000
            instanceFollowRedirects = true
            setRequestProperty("User-Agent", "MeLauncher-Updater")
            setRequestProperty("Cache-Control", "no-cache")
        }
        val code = conn.responseCode
        // A non-2xx status throws before anything is written to dest.
        if (code !in 200..299) throw RuntimeException("Сервер вернул код $code")
        // contentLengthLong is -1 when the server sends no length; that value is passed unchanged
        // to onBytes.
        val total = conn.contentLengthLong
        var done = 0L
        val buffer = ByteArray(32768)
        conn.inputStream.use { input ->
            dest.outputStream().use { output ->
                while (true) {
                    val read = input.read(buffer)
                    if (read == -1) break
                    output.write(buffer, 0, read)
                    done += read
                    onBytes(done, total)
                }
            }
        }
        // The completeness check runs only when the length was known; with total -1 a short body
        // goes undetected here.
        if (total > 0L && dest.length() != total) {
            throw RuntimeException("Файл скачан не полностью (${dest.length()} из $total байт)")
        }
    }

    // Downloads with up to three attempts, then checks size, optional checksum and that the file is a non-empty zip.
    private fun downloadVerified(
        ui: Ui,
        label: String,
        url: String,
        dest: File,
        sha: String?,
        minSize: Long,
        from: Int,
        to: Int,
    ) {
        var last: Exception? = null
        // Three attempts with an 800 ms pause between them but none after the last; each failure
        // deletes dest so the next try starts fresh.
        repeat(3) { attempt ->
            try {
                download(url, dest) { done, total ->
                    val mbDone = "%.1f".format(done / 1_048_576.0)
                    if (total > 0L) {
                        // Maps bytes to the from..to range: with from 0, to 85 and 50 MB of 100 MB
                        // done, the bar shows 0 + 85 * 0.5 = 42.
                        ui.progress(from + ((to - from) * (done.toDouble() / total)).toInt())
                        ui.status("$label: $mbDone / ${"%.1f".format(total / 1_048_576.0)} МБ")
                    } else {
                        ui.status("$label: $mbDone МБ")
                    }
                }
                ui.status("Проверка: $label")
                if (dest.length() < minSize) throw RuntimeException("Файл слишком мал")
                if (sha != null && !sha256(dest).equals(sha, ignoreCase = true)) {
                    throw RuntimeException("Контрольная сумма не совпала")
                }
                // Opening a file that is not a zip throws here, which counts as a failed attempt
                // like the size and checksum checks.
                ZipFile(dest).use { zip -> if (zip.size() < 1) throw RuntimeException("Пустой JAR-архив") }
                ui.progress(to)
                // repeat is inline, so this return leaves downloadVerified itself and skips the
                // final throw.
                return
            } catch (e: Exception) {
                last = e
                dest.delete()
                if (attempt < 2) Thread.sleep(800)
            }
        }
        // The thrown message puts the label in front of the last attempt's error.
        throw RuntimeException("$label: ${last?.message ?: "ошибка загрузки"}")
    }

    // The old launcher may still hold the file, so the move is retried.
    private fun moveWithRetry(src: File, dst: File) {
        var lastErr: Exception? = null
        // Up to 15 tries 400 ms apart, about six seconds in all; REPLACE_EXISTING lets the move
        // overwrite the installed file.
        repeat(15) {
            try {
                dst.parentFile?.mkdirs()
                Files.move(src.toPath(), dst.toPath(), StandardCopyOption.REPLACE_EXISTING)
                return
            } catch (e: Exception) {
                lastErr = e
                Thread.sleep(400)
            }
        }
        throw lastErr ?: RuntimeException("Не удалось заменить ${dst.name}")
    }

    @Throws(InterruptedException::class, InvocationTargetException::class)
    fun run(args: Array<String>) {
        // Expected order after the flag: target jar, download URL, then optional relaunch
        // executable, core URL, core hash, libraries URL and libraries hash. At least two values
        // must follow the flag: for ["--self-update", "a.jar", url], idx is 0 and 3 < 3 is false,
        // so it proceeds.
        val idx = args.indexOf("--self-update")
        if (idx < 0 || args.size < idx + 3) exitProcess(1)

        val targetJar = File(args[idx + 1])
        val downloadUrl = args[idx + 2]
        // Because "-" counts as absent, a caller can fill a later position while skipping an
        // earlier one.
        val relaunchExe = arg(args, idx + 3)?.let { File(it) }
        val coreUrl = arg(args, idx + 4)
        val coreSha = arg(args, idx + 5)
        val libsUrl = arg(args, idx + 6)
        val libsSha = arg(args, idx + 7)

        val ui = Ui()
        val targetDir = targetJar.parentFile
        // The temp files sit in the same directories as their targets, so each move stays within
        // one directory tree.
        val tmpCore = File(targetDir, targetJar.name + ".tmp")
        val libsFile = File(targetDir, "lib/MeLauncher-libs.jar")
        val tmpLibs = File(targetDir, "lib/MeLauncher-libs.jar.tmp")

        try {
            ui.status("Ожидание закрытия лаунчера...")
            // A fixed pause lets the old launcher exit; moveWithRetry covers slower exits.
            Thread.sleep(900)

            // Split mode: core jar and libraries jar are updated separately, each with its own checksum.
            val splitMode = coreUrl != null && coreSha != null && libsUrl != null && libsSha != null
            if (splitMode) {
                // The libraries are fetched only when the file is missing or its hash differs. The
                // bar then uses 0–85 for the libraries and 85–98 for the core; otherwise the core
                // uses 0–98.
                val needLibs = !libsFile.exists() || !sha256(libsFile).equals(libsSha, ignoreCase = true)
                val coreFrom = if (needLibs) 85 else 0
                if (needLibs) {
                    downloadVerified(
                        ui, "Установка дополнительных зависимостей",
                        libsUrl!!, tmpLibs, libsSha, 1_000_000L, 0, 85,
                    )
                }
                downloadVerified(
                    ui, "Лаунчер",
                    coreUrl!!, tmpCore, coreSha, 10_000L, coreFrom, 98,
                )

                ui.status("Установка обновления...")
                // Both moves run only after every download passed its checks, and the libraries go
                // first, so a failed download leaves the installed files untouched.
                if (needLibs) moveWithRetry(tmpLibs, libsFile)
                moveWithRetry(tmpCore, targetJar)
            } else {
                // Without split-mode arguments there is no checksum, only the size and zip checks,
                // with a 1,000,000-byte minimum in place of the core's 10,000.
                downloadVerified(ui, "Лаунчер", downloadUrl, tmpCore, null, 1_000_000L, 0, 98)
                ui.status("Установка обновления...")
                moveWithRetry(tmpCore, targetJar)
            }

            ui.progress(100)
            ui.close()

            // The system property suppresses the relaunch but still exits with status 0.
            if (System.getProperty("melauncher.noRelaunch") == "true") exitProcess(0)

            // The given executable is used only if it exists; otherwise the updated jar is started
            // with the running JVM, preferring javaw.exe on Windows.
            if (relaunchExe != null && relaunchExe.exists()) {
                ProcessBuilder(relaunchExe.absolutePath)
                    .directory(relaunchExe.parentFile)
                    .start()
            } else {
                val javaHome = System.getProperty("java.home")
                val isWin = System.getProperty("os.name").lowercase().contains("win")
                val javaBin = if (isWin) {
                    File(javaHome, "bin/javaw.exe").let { if (it.exists()) it else File(javaHome, "bin/java.exe") }
                } else File(javaHome, "bin/java")
                ProcessBuilder(javaBin.absolutePath, "-jar", targetJar.absolutePath)
                    .directory(targetDir)
                    .start()
            }
            // Exits without waiting for the started process.
            exitProcess(0)
        } catch (e: Exception) {
            // Both temp files are deleted even if only one was created; deleting a missing file
            // has no effect.
            tmpCore.delete()
            tmpLibs.delete()
            ui.error("Ошибка обновления: ${e.message ?: "неизвестная ошибка"}")
            exitProcess(1)
        }
    }
}
