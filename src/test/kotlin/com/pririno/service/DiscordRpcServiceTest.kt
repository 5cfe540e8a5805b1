/*
 * Tests DiscordRpcService against a local Unix-socket server acting as the client end of Discord
 * IPC. withClient binds discord-ipc-0 in the runtime folder. serve reads each length-prefixed
 * frame, queues its opcode and JSON body in frames, and replies with a READY dispatch. next takes
 * frames off the queue. The tests assert the order and content of the handshake and SET_ACTIVITY
 * frames as the service's status changes.
 */
package com.pririno.service

import java.io.File
import java.net.StandardProtocolFamily
import java.net.UnixDomainSocketAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.channels.ServerSocketChannel
import java.nio.channels.SocketChannel
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.jupiter.api.Assumptions.assumeTrue
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class DiscordRpcServiceTest {
    init { TestHome.ensure() }

    /**
     * The server thread fills this queue and the test thread drains it; the test blocks until a
     * frame arrives.
     */
    private val frames = LinkedBlockingQueue<Pair<Int, JsonObject>>()

    /**
     * Reads exactly n bytes, looping because a single read may return fewer, and returns null if
     * the peer closes first. The buffer is little-endian to match the frame header.
     */
    private fun SocketChannel.readFully(n: Int): ByteBuffer? {
        val buf = ByteBuffer.allocate(n).order(ByteOrder.LITTLE_ENDIAN)
        while (buf.hasRemaining()) if (read(buf) < 0) return null
        return buf.flip()
    }

    // Stand-in Discord client: answers every frame with one frame and records what it got.
    private fun serve(server: ServerSocketChannel) = Thread {
        // Closing the server socket in withClient makes accept throw, and the catch then ends the
        // thread.
        try {
            while (true) {
                server.accept().use { ch ->
                    while (true) {
                        // A frame is an 8-byte header of two little-endian ints, the opcode and
                        // then the body length, followed by the UTF-8 JSON body. For example,
                        // opcode 1 with a 30-byte body starts with 01 00 00 00 1E 00 00 00.
                        val header = ch.readFully(8) ?: break
                        val op = header.int
                        val body = ch.readFully(header.int) ?: break
                        frames.add(op to Json.parseToJsonElement(Charsets.UTF_8.decode(body).toString()).jsonObject)
                        val reply = """{"cmd":"DISPATCH","evt":"READY"}""".toByteArray()
                        // The reply uses the same framing with opcode 1.
                        val out = ByteBuffer.allocate(8 + reply.size).order(ByteOrder.LITTLE_ENDIAN).putInt(1).putInt(reply.size).put(reply).flip()
                        while (out.hasRemaining()) ch.write(out)
                    }
                }
            }
        } catch (_: Exception) {}
    }.apply { isDaemon = true; start() }

    /**
     * Waits up to 10 s for a frame and fails the test if none arrives.
     */
    private fun next(): Pair<Int, JsonObject> = frames.poll(10, TimeUnit.SECONDS) ?: error("no frame")

    /**
     * Returns args.activity from a SET_ACTIVITY frame; it is JsonNull when the status was cleared.
     */
    private fun activity(frame: Pair<Int, JsonObject>) = frame.second["args"]!!.jsonObject["activity"]!!

    // Runs block with the stand-in client listening on discord-ipc-0.
    private fun withClient(block: () -> Unit) {
        // The service looks in the first of these folders first.
        val dir = File(listOfNotNull(System.getenv("XDG_RUNTIME_DIR"), System.getenv("TMPDIR"), System.getenv("TMP"), "/tmp").first())
        // Skips the test rather than failing it when any of discord-ipc-0 to discord-ipc-9 already
        // exists there, so an existing socket is left undisturbed.
        assumeTrue((0..9).none { File(dir, "discord-ipc-$it").exists() }, "another Discord IPC socket is in $dir")
        dir.mkdirs()
        val socket = File(dir, "discord-ipc-0")
        val server = ServerSocketChannel.open(StandardProtocolFamily.UNIX).bind(UnixDomainSocketAddress.of(socket.toPath()))
        try {
            serve(server)
            block()
        } finally {
            server.close()
            // Binding a Unix socket leaves a file behind; it is deleted so the next run's
            // existence check does not skip.
            socket.delete()
        }
    }

    @Test
    fun `handshake, menu and playing status, then clearing`() = withClient {
        try {
            DiscordRpcService.start()
            val hello = next()
            // Opcode 0 is the handshake and carries version 1; every activity update that follows
            // uses opcode 1.
            assertEquals(0, hello.first)
            assertEquals("1", hello.second["v"]!!.jsonPrimitive.content)
            val menu = next()
            assertEquals(1, menu.first)
            assertEquals("SET_ACTIVITY", menu.second["cmd"]!!.jsonPrimitive.content)
            assertEquals("В главном меню", activity(menu).jsonObject["details"]!!.jsonPrimitive.content)
            assertEquals("MeLauncher", activity(menu).jsonObject["assets"]!!.jsonObject["large_text"]!!.jsonPrimitive.content)

            DiscordRpcService.setPlaying("Моя сборка", "1.20.1")
            val playing = activity(next()).jsonObject
            assertEquals("Играет: Моя сборка", playing["details"]!!.jsonPrimitive.content)
            assertEquals("Minecraft 1.20.1", playing["state"]!!.jsonPrimitive.content)

            DiscordRpcService.setEnabled(false)
            // Disabling sends one last frame whose activity is null, which clears the status.
            assertEquals(JsonNull, activity(next()))
            // Settings are saved on the UI thread, as the settings screen does.
            ConfigService.updateSettings(enableDiscordRpc = false)
            DiscordRpcService.setInMenu()
            // With the setting off, a menu status must send nothing; 700 ms of silence counts as
            // proof.
            assertNull(frames.poll(700, TimeUnit.MILLISECONDS))
        } finally {
            // Restores the setting even when an assertion fails, so other tests start with it on.
            ConfigService.updateSettings(enableDiscordRpc = true)
        }
    }

    @Test
    fun `quick status changes go over one connection in order`() = withClient {
        DiscordRpcService.start()
        // Five updates are issued back to back without waiting for any reply.
        repeat(5) { DiscordRpcService.setPlaying("Сборка $it", "1.20.1") }
        // One handshake, then the menu status and five playing ones.
        val got = List(7) { next() }
        // Only one handshake appears, so a single connection carried everything, and the last
        // frame holds the last name, so the order was kept.
        assertEquals(listOf(0, 1, 1, 1, 1, 1, 1), got.map { it.first })
        assertEquals("Играет: Сборка 4", activity(got.last()).jsonObject["details"]!!.jsonPrimitive.content)
        DiscordRpcService.stop()
        // stop sends a cleared status before it closes.
        assertEquals(JsonNull, activity(next()))
    }
}
