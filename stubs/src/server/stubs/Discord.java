// Stand-in for the Discord desktop client's local RPC: a Unix socket <dir>/discord-ipc-0 (stubs/run points
// XDG_RUNTIME_DIR at <dir>, the first folder the launcher looks in). Frames are an 8-byte little-endian header
// (int32 opcode, int32 length) and UTF-8 JSON; each frame is answered with one frame (READY for the handshake,
// the command echoed with its nonce otherwise), and the activity received is written to stubs/build/discord.log.
package stubs;

import java.io.IOException;
import java.io.PrintStream;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

final class Discord {
    private final ServerSocketChannel server;
    private final Path socket;
    private final PrintStream log;

    private Discord(ServerSocketChannel server, Path socket, PrintStream log) {
        this.server = server; this.socket = socket; this.log = log;
    }

    static Discord start(Path dir, Path logFile) throws IOException {
        Files.createDirectories(dir);
        Path socket = dir.resolve("discord-ipc-0");
        Files.deleteIfExists(socket);
        ServerSocketChannel server = ServerSocketChannel.open(StandardProtocolFamily.UNIX);
        server.bind(UnixDomainSocketAddress.of(socket));
        Discord d = new Discord(server, socket, new PrintStream(Files.newOutputStream(logFile,
                java.nio.file.StandardOpenOption.CREATE, java.nio.file.StandardOpenOption.APPEND), true, StandardCharsets.UTF_8));
        d.print("listening on " + socket);
        Thread t = new Thread(d::accept, "discord-ipc");
        t.setDaemon(true);
        t.start();
        return d;
    }

    private synchronized void print(String line) {
        log.println(java.time.LocalTime.now().withNano(0) + " " + line);
        StubServer.log("discord: " + line);
    }

    private void accept() {
        while (server.isOpen()) {
            try {
                SocketChannel c = server.accept();
                Thread t = new Thread(() -> serve(c), "discord-client");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                if (server.isOpen()) print("accept failed: " + e);
            }
        }
    }

    private static boolean readFully(SocketChannel c, ByteBuffer b) throws IOException {
        while (b.hasRemaining()) if (c.read(b) < 0) return false;
        b.flip();
        return true;
    }

    private void serve(SocketChannel c) {
        try (c) {
            while (true) {
                ByteBuffer head = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN);
                if (!readFully(c, head)) break;
                int op = head.getInt(), len = head.getInt();
                ByteBuffer body = ByteBuffer.allocate(len);
                if (!readFully(c, body)) break;
                Map<String, Object> msg = Json.obj(Json.parse(StandardCharsets.UTF_8.decode(body).toString()));
                if (op == 2) { print("closed by client"); break; }
                if (op == 3) { send(c, 4, msg); continue; }
                Object reply;
                // Any client_id gets READY with a fixed user here, while the real Discord client
                // closes the connection for an invalid one.
                if (op == 0) {
                    print("handshake: client_id=" + msg.get("client_id") + " v=" + msg.get("v"));
                    reply = Json.map("cmd", "DISPATCH", "data", Json.map("v", 1L,
                            "config", Json.map("cdn_host", "cdn.discordapp.com", "api_endpoint", "//discord.com/api", "environment", "production"),
                            "user", Json.map("id", "100000000000000001", "username", "stub-user", "discriminator", "0", "global_name", "Stub User")),
                            "evt", "READY", "nonce", null);
                } else {
                    Map<String, Object> args = Json.obj(msg.get("args"));
                    Object activity = args.get("activity");
                    if ("SET_ACTIVITY".equals(msg.get("cmd"))) {
                        if (activity == null) print("activity cleared (pid " + args.get("pid") + ")");
                        else {
                            Map<String, Object> a = Json.obj(activity);
                            print("activity: details=" + a.get("details") + " state=" + a.get("state")
                                    + " large_image=" + Json.obj(a.get("assets")).get("large_image") + " (pid " + args.get("pid") + ")");
                        }
                    } else print("command " + msg.get("cmd"));
                    // Every cmd, known or not, gets a success reply carrying the args' activity;
                    // the real client answers an unknown command with an ERROR event.
                    reply = Json.map("cmd", msg.get("cmd"), "data", activity, "evt", null, "nonce", msg.get("nonce"));
                }
                send(c, 1, reply);
            }
        } catch (Exception e) {
            print("connection ended: " + e);
        }
    }

    private static void send(SocketChannel c, int op, Object json) throws IOException {
        byte[] b = Json.write(json).getBytes(StandardCharsets.UTF_8);
        ByteBuffer buf = ByteBuffer.allocate(8 + b.length).order(ByteOrder.LITTLE_ENDIAN);
        buf.putInt(op).putInt(b.length).put(b).flip();
        while (buf.hasRemaining()) c.write(buf);
    }

    void close() {
        try { server.close(); Files.deleteIfExists(socket); } catch (IOException ignored) { }
    }
}
