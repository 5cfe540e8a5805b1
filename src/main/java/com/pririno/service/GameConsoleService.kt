package com.pririno.service

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.setValue
import com.pririno.model.Instance
import java.io.File
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import javax.swing.SwingUtilities
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

// Консоль запущенной игры: читает stdout/stderr процесса Minecraft,
// ведёт лог и состояние запуска (работает / остановка / код / ошибка).
object GameConsoleService {

    // --- РЕАКТИВНОЕ СОСТОЯНИЕ (ComposeState) ---------------------------

    // Активный процесс Minecraft. null = игра не запущена.
    var activeProcess: Process? = null
        private set

    // Текущий экземпляр (версия/конфигурация).
    var activeInstance by mutableStateOf<Instance?>(null)
        private set

    var isGameRunning by mutableStateOf(false)
        private set
    var isStopping by mutableStateOf(false)
        private set

    var isConsoleOpen by mutableStateOf(false)

    // Код завершения процесса. null = ещё работает или не запускался.
    var exitCode by mutableStateOf<Int?>(null)
        private set

    // Флаг ошибки запуска или падения игры.
    var hasCrashError by mutableStateOf(false)

    // Текст последней ошибки: причина из crash-report, сообщение запуска или "код N".
    var lastErrorMessage by mutableStateOf<String?>(null)

    val logLines = mutableStateListOf<ConsoleLogLine>()

    // true после вызова stopGame()/killGame().
    // Корутина ожидания читает это, чтобы не считать выход падением.
    @Volatile private var userRequestedStop = false

    private val lineCounter = AtomicLong(0)
    private val timeFormatter = DateTimeFormatter.ofPattern("HH:mm:ss")

    // Regex для ANSI escape-кодов
    private val ansiRegex = Regex("\u001B\\[[;?0-9]*[a-zA-Z]")

    private fun runOnMain(block: () -> Unit) {
        // On the EDT the block runs at once. Otherwise it is queued behind earlier invokeLater
        // calls, which keeps state updates in order with log flushes.
        if (SwingUtilities.isEventDispatchThread()) block()
        else SwingUtilities.invokeLater { block() }
    }

    // --- УПРАВЛЕНИЕ ПРОЦЕССОМ ---

    // Готовит консоль к новому запуску: сбрасывает флаги и очищает лог.
    fun startLaunch(instance: Instance) {
        // The queue is cleared at once on the caller thread, so lines pending from the previous
        // run are never shown after the new header.
        userRequestedStop = false; pendingLogs.clear()
        runOnMain {
            activeInstance = instance; isGameRunning = false; isStopping = false
            isConsoleOpen = isConsoleOpen || ConfigService.config.autoOpenConsole; exitCode = null; hasCrashError = false; lastErrorMessage = null
            logLines.clear()
        }
        appendLog("=== Подготовка к запуску Minecraft ${instance.gameVersion} (${instance.name}) ===", ConsoleLogLevel.INFO)
    }

    // Отмечает ошибку запуска и открывает консоль.
    fun failLaunch(message: String) {
        runOnMain {
            isGameRunning = false; isStopping = false; exitCode = null
            hasCrashError = true; lastErrorMessage = message; isConsoleOpen = true
        }
        appendLog("=== Ошибка запуска: $message ===", ConsoleLogLevel.ERROR)
    }

    // Привязывает запущенный процесс к консоли.
    // Запускает ТРИ корутины параллельно и сразу возвращает управление.
    fun attachProcess(process: Process, instance: Instance) {
        activeProcess = process
        userRequestedStop = false
        runOnMain {
            activeInstance = instance; isGameRunning = true; isStopping = false
            isConsoleOpen = isConsoleOpen || ConfigService.config.autoOpenConsole; exitCode = null; hasCrashError = false; lastErrorMessage = null
        }
        lastErrorMessage = null
        appendLog("=== Процесс Minecraft запущен ===", ConsoleLogLevel.INFO)

        // --- СБОР СТАТИСТИКИ ---
        val sessionStartMs = System.currentTimeMillis()
        // Statistics failures are swallowed so that they cannot disturb the launch.
        runOnMain { try { QuestService.recordLaunch() } catch (_: Exception) {} }

        // The waiting coroutine does not join the two readers, so trailing output can be logged
        // after the exit lines.
        val ioScope = CoroutineScope(Dispatchers.IO)

        // --- КОРУТИНА 1: stdout (основной поток вывода) ---
        ioScope.launch {
            try {
                // Both streams must be read continuously, or the game can block once its pipe
                // buffer fills.
                process.inputStream.bufferedReader().use { reader ->
                    reader.forEachLine { line ->
                        val cleaned = cleanLogLine(line) ?: return@forEachLine
                        appendLog(cleaned, classifyLogLevel(cleaned, isStderr = false))
                    }
                }
            } catch (_: Exception) {}
        }

        // --- КОРУТИНА 2: stderr (поток ошибок) ---
        ioScope.launch {
            try {
                process.errorStream.bufferedReader().use { reader ->
                    reader.forEachLine { line ->
                        val cleaned = cleanLogLine(line) ?: return@forEachLine
                        appendLog(cleaned, classifyLogLevel(cleaned, isStderr = true))
                    }
                }
            } catch (_: Exception) {}
        }

        // --- КОРУТИНА 3: ожидание завершения ---
        ioScope.launch {
            // If waiting fails, -1 is used, which counts as a crash unless a stop was requested.
            val code = try { process.waitFor() } catch (_: Exception) { -1 }

            // Коды 143 (SIGTERM) и 130 (SIGINT) считаются штатной остановкой.
            val userStopped = userRequestedStop || code == 143 || code == 130

            // Причина из свежего crash-report, если он есть.
            val crashReason = findCrashReportReason(instance)
            // A nonzero code with a fresh crash report counts as a crash even after stopGame() or
            // killGame(). Without a report, codes 143 and 130 or a requested stop count as normal.
            val actualCrash = (code != 0 && !userStopped) || (crashReason != null && code != 0)

            // --- СБОР МИНУТ ИГРЫ ---
            // Сессия от 30 секунд до минуты засчитывается как одна минута.
            val elapsedMs = (System.currentTimeMillis() - sessionStartMs).coerceAtLeast(0L)
            // Whole minutes are truncated, and a short session is rounded up only below one
            // minute. For example, 45 s gives 1, 150 s gives 2 and 20 s gives 0.
            val playMinutes = if (elapsedMs >= 60_000L) elapsedMs / 60_000L
                              else if (elapsedMs >= 30_000L) 1L else 0L
            if (playMinutes > 0) {
                runOnMain { try { QuestService.recordPlayMinutes(playMinutes, instance.id) } catch (_: Exception) {} }
            }

            // The flag is reset so that a stop request here cannot mark the next launch's exit as
            // normal.
            userRequestedStop = false

            activeProcess = null
            runOnMain {
                isGameRunning = false; isStopping = false; exitCode = code
            }

            // --- ОСТАНОВКА ПРОКСИ ---
            try { LegacyResourceService.stopProxy() } catch (_: Exception) {}

            // --- ЛОГ ЗАВЕРШЕНИЯ ---
            if (actualCrash) appendLog("=== Процесс игры завершился с кодом $code ===", ConsoleLogLevel.ERROR)
            else appendLog("=== Процесс игры завершился с кодом $code ===", ConsoleLogLevel.INFO)

            // --- СИНХРОНИЗАЦИЯ НАСТРОЕК ---
            try {
                // Settings are copied back from the instance after every exit, crashes included.
                // Any failure is ignored.
                val instanceDir = File(ConfigService.instancesDir, instance.id)
                SharedOptionsService.syncFromInstance(instanceDir, instance.gameVersion)
                LauncherMigrationService.syncFromInstance(instanceDir)
            } catch (_: Exception) {}

            // Discord RPC: вернуться в главное меню PririNo
            DiscordRpcService.setInMenu()

            // After a normal exit the console closes and the error state is cleared.
            if (!actualCrash) {
                // --- ИГРА ЗАВЕРШИЛАСЬ ШТАТНО ---
                // Закрываем консоль без ошибки.
                if (userStopped) appendLog("=== Игра остановлена ===", ConsoleLogLevel.INFO)
                runOnMain {
                    hasCrashError = false; lastErrorMessage = null; isConsoleOpen = false
                }
            } else {
                // --- ИГРА УПАЛА ---
                // Отмечаем ошибку. Консоль остаётся открытой.
                val message = if (crashReason != null) "$crashReason (код $code)"
                              else "Игра завершилась с ошибкой (код $code)"
                runOnMain {
                    hasCrashError = true; lastErrorMessage = message; isConsoleOpen = true
                }
                appendLog("=== Причина сбоя: $message ===", ConsoleLogLevel.ERROR)
            }
        }
    }

    // --- ОСТАНОВКА ПО ЗАПРОСУ ПОЛЬЗОВАТЕЛЯ ---

    // Помечает запрос остановки и завершает процесс; корутина ожидания
    // увидит userRequestedStop и не сочтёт выход падением.
    fun stopGame() {
        // Nothing happens when no process is attached.
        val proc = activeProcess ?: return
        userRequestedStop = true
        isStopping = true
        appendLog("=== Остановка игры... ===", ConsoleLogLevel.INFO)
        // The signal is sent off the caller thread, so stopGame() returns immediately. The exit
        // itself is handled by the waiting coroutine.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                // destroy() — штатное завершение (SIGTERM)
                proc.destroy()
            } catch (_: Exception) {}
        }
    }

    fun killGame() {
        val proc = activeProcess ?: return
        userRequestedStop = true
        isStopping = true
        appendLog("=== Принудительное завершение игры... ===", ConsoleLogLevel.WARN)
        CoroutineScope(Dispatchers.IO).launch {
            try {
                // destroyForcibly() — принудительное завершение (SIGKILL)
                proc.destroyForcibly()
            } catch (_: Exception) {}
        }
    }

    // --- ОБРАБОТКА ТЕКСТА + КЛАССИФИКАЦИЯ УРОВНЯ ---

    // Очищает строку вывода; null — строку не показывать.
    private fun cleanLogLine(raw: String): String? {
        // The regex strips CSI sequences, and the next line removes any stray ESC left over.
        var s = ansiRegex.replace(raw, "") // убираем цветовые коды
            .replace("\u001B", "")             // оставшиеся escape
            .replace("\r", "")                 // carriage return
            .replace("\u2744", "*")            // ❄ → * (шрифт без эмодзи)

        val t = s.trim()
        // Emptiness is tested on the trimmed copy, but the untrimmed string is returned so
        // stack-trace indentation is kept.
        if (t.isEmpty()) return null // пропускаем пустые строки

        // --- ФИЛЬТР ШУМА УСТРОЙСТВ ВВОДА ---
        if (t.contains("Failed to open device (/dev/input/event") ||
            t.contains("Linux plugin claims to have found 0 controllers")) return null

        // --- ФИЛЬТР log4j XML ---
        if (t.startsWith("<log4j:Event") || t == "</log4j:Event>" ||
            t == "<log4j:Throwable>" || t == "</log4j:Throwable>" ||
            t == "</log4j:Message>") return null

        // XML CDATA: извлекаем текст из <![CDATA[...]]>
        if (t.contains("<![CDATA[")) {
            val after = t.substringAfter("<![CDATA[")
            // Without a closing "]]>" marker, the rest of the line after "<![CDATA[" is kept.
            s = after.substringBefore("]]>")
        }
        return s
    }

    // Определяет уровень строки лога (INFO/WARN/ERROR).
    // Известные безобидные сообщения не поднимаются выше WARN.
    private fun classifyLogLevel(text: String, isStderr: Boolean): ConsoleLogLevel {
        val lower = text.lowercase()
        val isKnownHarmless =
            lower.contains("flite") || lower.contains("narrator") || lower.contains("realms") ||
            lower.contains("client-rt.conf") || lower.contains("background blur")
        // These known messages are capped at WARN even when they contain "error".
        if (isKnownHarmless)
            return if (lower.contains("warn") || lower.contains("error")) ConsoleLogLevel.WARN
            else ConsoleLogLevel.INFO

        // The order of the checks matters. ERROR markers win over WARN, and stderr "Exception" or
        // "Error" raises the level only when no WARN marker matched.
        return when {
            text.contains("/ERROR") || text.contains("FATAL") || text.contains("CrashReport") -> ConsoleLogLevel.ERROR
            text.contains("/WARN") || text.contains("[WARN]") -> ConsoleLogLevel.WARN
            isStderr && (text.contains("Exception") || text.contains("Error")) -> ConsoleLogLevel.ERROR
            else -> ConsoleLogLevel.INFO
        }
    }

    // --- УТИЛИТЫ ---

    // Закрыть консоль
    fun closeConsole() { isConsoleOpen = false }

    // Открыть консоль
    fun openConsole() { isConsoleOpen = true }

    // Свернуть консоль: игра продолжает работать
    fun minimize() { isConsoleOpen = false }

    // Сброс консоли после игры. Ошибка (и её лог) остаётся до clearError().
    fun reset() {
        activeInstance = null; exitCode = null; isStopping = false
        if (!hasCrashError) logLines.clear()
    }

    // Сбрасывает только состояние ошибки, консоль НЕ закрывает.
    fun clearError() {
        hasCrashError = false
        lastErrorMessage = null
    }

    // --- ПОИСК CRASH-REPORT ---

    // Читает папку crash-reports/ в instances/{id}/.
    // Берёт последний crash-*.txt, изменённый не более 40 секунд назад.
    // Парсит строки `Description:` и `Caused by:`.
    private fun findCrashReportReason(instance: Instance): String? {
        return try {
            val instanceDir = File(ConfigService.instancesDir, instance.id)
            val crashDir = File(instanceDir, "crash-reports")
            if (!crashDir.exists()) return null

            val files = crashDir.listFiles { _, name ->
                name.startsWith("crash-") && name.endsWith(".txt")
            } ?: return null
            val latest = files.maxByOrNull { it.lastModified() } ?: return null

            // Отчёты старше 40 секунд не учитываются.
            if (System.currentTimeMillis() - latest.lastModified() > 40_000L) return null

            var reason: String? = null
            // A later Description line overwrites anything earlier. A Caused by line is used only
            // while no reason has been found or the reason is the generic "Unexpected error".
            latest.forEachLine { line ->
                val tr = line.trim()
                if (tr.startsWith("Description:")) {
                    reason = tr.removePrefix("Description:").trim()
                } else if (tr.startsWith("Caused by:") &&
                    (reason == null || reason == "Unexpected error")
                ) {
                    val c = tr.removePrefix("Caused by:").trim()
                    if (c.contains("NoSuchFileException")) {
                        reason = "Отсутствует необходимый файл ресурсов (${
                            c.substringAfterLast("/").substringAfterLast("\\")
                        })"
                    } else {
                        reason = c
                    }
                }
            }
            reason
        } catch (_: Exception) { null }
    }

    // --- ОЧЕРЕДЬ ЛОГОВ ---
    private val pendingLogs = ConcurrentLinkedQueue<ConsoleLogLine>()
    private val flushScheduled = AtomicBoolean(false)

    // Строки копятся в очереди и переносятся в logLines
    // пачкой через один invokeLater.
    internal fun appendLog(text: String, level: ConsoleLogLevel) {
        // The counter is never reset, so ids stay unique across launches.
        val line = ConsoleLogLine(lineCounter.getAndIncrement(), text, level, LocalTime.now().format(timeFormatter))
        pendingLogs.add(line)

        if (flushScheduled.compareAndSet(false, true)) {
            SwingUtilities.invokeLater { flushPendingLogs() }
        }
    }

    private fun flushPendingLogs() {
        // The flag is cleared before draining, so a line queued during the drain schedules a fresh
        // flush instead of waiting in the queue unseen.
        flushScheduled.set(false)
        val batch = mutableListOf<ConsoleLogLine>()
        while (true) {
            batch.add(pendingLogs.poll() ?: break)
        }
        if (batch.isNotEmpty()) {
            logLines.addAll(batch)
            // Trimming is triggered only above 2500 lines and cuts back to 2200, so it does not
            // run on every batch. For example, 2600 lines drop the 400 oldest.
            if (logLines.size > 2500) logLines.removeRange(0, logLines.size - 2200)
        }
        // Строки, поступившие во время переноса
        if (pendingLogs.isNotEmpty() && flushScheduled.compareAndSet(false, true)) {
            SwingUtilities.invokeLater { flushPendingLogs() }
        }
    }
}
