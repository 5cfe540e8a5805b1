/*
 * Publishes the launcher's current activity to a locally running Discord client over its IPC
 * channel, using a named pipe on Windows and a Unix domain socket elsewhere. The public calls only
 * change the shared details, state and start timestamp, then queue work on a single-threaded
 * coroutine scope. That queued work connects on demand, which sends a handshake, and then sends a
 * SET_ACTIVITY command as a length-prefixed JSON frame. Every frame written is followed by reading
 * one reply frame. Any failure drops the connection through closeConnection, so the next queued
 * update reconnects.
 */
package com.pririno.service

import com.pririno.ui.theme.LauncherThemeId
import com.pririno.ui.theme.ThemeManager
import java.io.File
import java.io.RandomAccessFile
import java.net.StandardProtocolFamily
import java.net.UnixDomainSocketAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.channels.SocketChannel
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/**
 * Discord IPC service built on the standard library (binds to Discord named pipes on Windows
 * or Unix domain sockets on Linux/macOS, without a Discord SDK).
 */
object DiscordRpcService {
    // Discord Application ID for Rich Presence
    private const val DEFAULT_CLIENT_ID = "YOUR_DEFAULT_CLIENT_ID"
    // Winter Discord RPC Application ID for theme integration
    private const val WINTER_CLIENT_ID = "YOUR_WINTER_CLIENT_ID"
    
    private const val WEBSITE_URL = "https://launcher-site.example"

    /**
     * Only sendHandshake reads this, so the client ID is fixed at connect time and a theme change
     * affects it only after the next reconnect.
     */
    private fun getClientId(): String {
        return if (ThemeManager.currentThemeId == LauncherThemeId.WINTER) {
            WINTER_CLIENT_ID
        } else {
            DEFAULT_CLIENT_ID
        }
    }

    /**
     * The when is an expression with no else branch, so it must cover every LauncherThemeId value.
     * Three themes give an absolute URL built from WEBSITE_URL, while DEFAULT gives a bare asset
     * key.
     */
    private fun getLargeImageKey(): String {
        return when (ThemeManager.currentThemeId) {
            LauncherThemeId.WINTER -> "$WEBSITE_URL/icons/icon_winter.png"
            LauncherThemeId.SUMMER -> "$WEBSITE_URL/icons/icon_summer.png"
            LauncherThemeId.HALLOWEEN -> "$WEBSITE_URL/icons/icon_halloween.png"
            LauncherThemeId.DEFAULT -> "melauncher_icon"
        }
    }

    /**
     * SupervisorJob keeps one failed launch from cancelling later ones. IO suits the blocking pipe
     * and socket calls; one at a time, so launches never connect or write frames at once.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO.limitedParallelism(1))
    
    /**
     * Read once when the object initialises; every pipe-versus-socket branch below checks it.
     */
    private val isWindows = System.getProperty("os.name").lowercase().contains("windows")
    
    /**
     * Only one of pipe and unixChannel is set at a time, because connect calls closeConnection
     * first and each branch sets only its own handle.
     */
    private var pipe: RandomAccessFile? = null
    private var unixChannel: SocketChannel? = null
    /**
     * True only after a handshake has succeeded; start, update and stop check it to decide whether
     * to connect or to send.
     */
    private var connected = false

    /**
     * Seconds since the epoch, as the activity timestamps expect; for example 12345678 ms becomes
     * 12345. setInMenu and setPlaying reset it, so the elapsed time restarts.
     */
    private var startTimestamp = System.currentTimeMillis() / 1000L

    /**
     * Kept as state so that start and every reconnect resend the latest status, not a default.
     */
    private var currentDetails = "В главном меню"
    private var currentState: String? = "Выбирает сборку"

    /**
     * Does nothing when RPC is disabled in the config. Otherwise it queues a connect-if-needed and
     * resends the stored status, so repeated calls only refresh the activity.
     */
    fun start() {
        if (!ConfigService.config.enableDiscordRpc) return
        scope.launch {
            if (!connected) {
                connect()
            }
            if (connected) {
                sendActivity(currentDetails, currentState)
            }
        }
    }

    /**
     * Updates status when the player is in launcher's menu.
     */
    fun setInMenu() {
        currentDetails = "В главном меню"
        currentState = "Выбирает сборку"
        startTimestamp = System.currentTimeMillis() / 1000L
        // The queued coroutine reads the fields when it runs, not when it is queued, so all three
        // must be assigned before this call.
        update()
    }

    /**
     * Updates status when a modpack/minecraft instance is launched.
     * @param instanceName Name of the modpack configuration.
     * @param gameVersion Minecraft game version.
     */
    fun setPlaying(instanceName: String, gameVersion: String) {
        currentDetails = "Играет: $instanceName"
        // A blank version falls back to a bare label; for example, a blank gameVersion gives state
        // "Minecraft".
        currentState = if (gameVersion.isNotBlank()) "Minecraft $gameVersion" else "Minecraft"
        startTimestamp = System.currentTimeMillis() / 1000L
        update()
    }

    /**
     * Starts or stops Rich Presence.
     * When disabled, clears the activity status from the user's profile.
     */
    fun setEnabled(enabled: Boolean) {
        if (enabled) {
            start()
        } else {
            stop()
        }
    }

    /**
     * Runs even when RPC is disabled, so turning the setting off still clears the status. The
     * clear is best-effort: its errors are swallowed, and the connection is closed either way.
     */
    fun stop() {
        scope.launch {
            if (connected) {
                try {
                    // Send a null activity to clear the status
                    sendClearActivity()
                } catch (e: Exception) {}
            }
            closeConnection()
        }
    }

    /**
     * Same body as start. Because the public setters go through this, disabling RPC makes them
     * only update the stored fields.
     */
    private fun update() {
        if (!ConfigService.config.enableDiscordRpc) return
        scope.launch {
            if (!connected) {
                connect()
            }
            if (connected) {
                sendActivity(currentDetails, currentState)
            }
        }
    }

    private fun connect() {
        // Drops any previous handle so that connected stays false unless a handshake below
        // succeeds.
        closeConnection()
        try {
            if (isWindows) {
                // Try Windows named pipes discord-ipc-0 to discord-ipc-9
                for (i in 0..9) {
                    try {
                        // Tries pipe indices 0 to 9 in order and keeps the first that opens and
                        // accepts the handshake. If opening or the handshake throws, the loop
                        // moves on to the next index.
                        pipe = RandomAccessFile("\\\\.\\pipe\\discord-ipc-$i", "rw")
                        sendHandshake()
                        connected = true
                        return
                    } catch (e: Exception) {
                        // Try next pipe
                    }
                }
            } else {
                // Linux/macOS Unix Domain Sockets native locations
                val dirs = listOfNotNull(
                    System.getenv("XDG_RUNTIME_DIR"),
                    System.getenv("TMPDIR"),
                    System.getenv("TMP"),
                    "/tmp"
                ).distinct()

                // Directories are searched in environment order with /tmp last. listOfNotNull
                // skips unset variables, and distinct avoids probing the same path twice.
                for (dir in dirs) {
                    for (i in 0..9) {
                        val file = File(dir, "discord-ipc-$i")
                        // Only existing socket files are tried, and a failure closes the
                        // half-opened channel before the next candidate.
                        if (file.exists()) {
                            try {
                                val address = UnixDomainSocketAddress.of(file.toPath())
                                val channel = SocketChannel.open(StandardProtocolFamily.UNIX)
                                channel.connect(address)
                                unixChannel = channel
                                sendHandshake()
                                connected = true
                                return
                            } catch (e: Exception) {
                                closeConnection()
                            }
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // If no candidate works, connect returns with connected still false, and the caller
            // skips sending.
            closeConnection()
        }
    }

    /**
     * Opcode 0 carries the version and client ID. The reply is read so it is not taken as the
     * reply to the next command. If either step throws, connect treats this candidate as failed.
     */
    private fun sendHandshake() {
        val handshakeJson = buildJsonObject {
            put("v", 1)
            put("client_id", getClientId())
        }
        sendFrame(0, handshakeJson.toString()) // 0 = Handshake Packet
        readFrame() // Always drain Discord Ready reply
    }

    private fun sendActivity(details: String, state: String?) {
        try {
            val commandJson = buildJsonObject {
                put("cmd", "SET_ACTIVITY")
                put("args", buildJsonObject {
                    // The process ID of this JVM goes with every command.
                    put("pid", ProcessHandle.current().pid())
                    put("activity", buildJsonObject {
                        put("details", details)
                        // State is left out of the JSON when it is null or blank, rather than sent
                        // empty.
                        if (!state.isNullOrBlank()) {
                            put("state", state)
                        }
                        put("timestamps", buildJsonObject {
                            put("start", startTimestamp)
                        })
                        put("assets", buildJsonObject {
                            put("large_image", getLargeImageKey())
                            put("large_text", "MeLauncher")
                        })
                        putJsonArray("buttons") {
                            addJsonObject {
                                put("label", "Официальный сайт")
                                put("url", WEBSITE_URL)
                            }
                        }
                    })
                })
                // Each command gets a fresh random nonce.
                put("nonce", UUID.randomUUID().toString())
            }
            sendFrame(1, commandJson.toString()) // 1 = Frame Packet
            // Reading the reply keeps one reply per command on the stream. Any write or read error
            // closes the connection, so the next update reconnects.
            readFrame() // Always drain reply from socket
        } catch (e: Exception) {
            closeConnection()
        }
    }

    /**
     * Unlike sendActivity, this lets exceptions reach stop, which ignores them and closes the
     * connection itself.
     */
    private fun sendClearActivity() {
        val commandJson = buildJsonObject {
            put("cmd", "SET_ACTIVITY")
            put("args", buildJsonObject {
                put("pid", ProcessHandle.current().pid())
                // An explicit JSON null activity removes the status rather than leaving an empty
                // one.
                put("activity", JsonNull)
            })
            put("nonce", UUID.randomUUID().toString())
        }
        sendFrame(1, commandJson.toString())
        readFrame()
    }

    /**
     * A frame is an 8-byte little-endian header (opcode, then payload length in bytes) followed by
     * the UTF-8 JSON. For opcode 1 and a 20-byte payload, the header is 01 00 00 00 14 00 00 00
     * and the frame is 28 bytes.
     */
    private fun sendFrame(opcode: Int, json: String) {
        val data = json.toByteArray(Charsets.UTF_8)
        val buffer = ByteBuffer.allocate(8 + data.size).order(ByteOrder.LITTLE_ENDIAN)
        buffer.putInt(opcode)
        buffer.putInt(data.size)
        buffer.put(data)
        val payload = buffer.array()

        if (isWindows) {
            pipe?.write(payload)
        } else {
            // With no open channel, the frame is dropped without error. Socket writes may be
            // partial, so the loop writes until the buffer is empty.
            val channel = unixChannel ?: return
            val buf = ByteBuffer.wrap(payload)
            while (buf.hasRemaining()) {
                channel.write(buf)
            }
        }
    }

    /**
     * Reads one reply frame and discards its opcode and body; the reply content is never used.
     */
    private fun readFrame() {
        val headerBuf = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN)
        
        if (isWindows) {
            val raf = pipe ?: return
            val hdrBytes = ByteArray(8)
            // readFully blocks until all 8 header bytes arrive, and throws if the pipe ends first.
            raf.readFully(hdrBytes)
            headerBuf.put(hdrBytes)
            headerBuf.flip()
            headerBuf.int // skip opcode
            val len = headerBuf.int
            // Only bodies of 1 to 65536 bytes are read.
            if (len > 0) {
                if (len <= 65536) {
                    val bodyBytes = ByteArray(len)
                    raf.readFully(bodyBytes)
                }
            }
        } else {
            val channel = unixChannel ?: return
            // A read can return fewer bytes than asked, so the loop runs until the header is full
            // or the stream ends with -1.
            while (headerBuf.hasRemaining()) {
                val bytesRead = channel.read(headerBuf)
                if (bytesRead < 0) break
            }
            headerBuf.flip()
            // If the stream ended before 8 header bytes arrived, it returns without reading a
            // body.
            if (headerBuf.remaining() < 8) return
            headerBuf.int // skip opcode
            val len = headerBuf.int
            if (len > 0) {
                if (len <= 65536) {
                    val bodyBuf = ByteBuffer.allocate(len)
                    while (bodyBuf.hasRemaining()) {
                        val bytesRead = channel.read(bodyBuf)
                        if (bytesRead < 0) break
                    }
                }
            }
        }
    }

    /**
     * Clears connected first, then closes both handles while ignoring close errors, so it can be
     * called repeatedly and with either handle null.
     */
    private fun closeConnection() {
        connected = false
        try {
            pipe?.close()
        } catch (e: Exception) {}
        pipe = null
        try {
            unixChannel?.close()
        } catch (e: Exception) {}
        unixChannel = null
    }
}
