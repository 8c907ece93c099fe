// Stand-in for the agent's server (plain JVM, on the Java-WebSocket library): checks the bearer
// token or a resume ticket it minted (401 otherwise), takes video sessions (start, resume, gap,
// records, stop) and the daemon's link (verbs typed on its console, replies printed, resume
// tickets), and serves files over https (GET with Range, PUT uploads). Its answers come from what
// it received. Console: drop | stop | cut <file> | verb <name> <json params> | quit.
package com.bellatro.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONObject;

public final class ServerStandIn {
    private static final String SESSION_HEADER = "X-Stub-Resumed-Session";

    /** What the server holds of one video session. */
    public static final class Video {
        public final String sessionId;
        public volatile long received;
        volatile int contextToSkip;
        volatile long bytes;
        public volatile boolean stopped;
        volatile WebSocket link;

        Video(String sessionId) {
            this.sessionId = sessionId;
        }
    }

    final String token;
    final File files;
    public final Map<String, Video> videos = new ConcurrentHashMap<>();
    public final Map<String, String> tickets = new ConcurrentHashMap<>();
    final Set<String> cuts = ConcurrentHashMap.newKeySet();
    final Set<Socket> fronts = ConcurrentHashMap.newKeySet();
    public volatile WebSocket daemon;
    private final Inner inner;
    private final ServerSocket front;
    private HttpsServer https;

    public ServerStandIn(int port, String token, File files) throws IOException {
        this.token = token;
        this.files = files;
        inner = new Inner();
        inner.setReuseAddr(true);
        inner.start();
        front = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(this::acceptLoop, "stub-server-front");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public int port() {
        return front.getLocalPort();
    }

    public int httpsPort() {
        return https.getAddress().getPort();
    }

    public static void main(String[] args) throws Exception {
        int port = 8765, httpsPort = 0;
        String token = null, keystore = null;
        File files = new File(".");
        for (int i = 0; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "--port": port = Integer.parseInt(args[i + 1]); break;
                case "--token": token = args[i + 1]; break;
                case "--files": files = new File(args[i + 1]); break;
                case "--https-port": httpsPort = Integer.parseInt(args[i + 1]); break;
                case "--keystore": keystore = args[i + 1]; break;
                default: break;
            }
        }
        if (token == null) {
            System.err.println("usage: ServerStandIn --token T [--port P] [--files DIR] [--https-port H --keystore P12]");
            System.exit(2);
        }
        ServerStandIn server = new ServerStandIn(port, token, files);
        if (httpsPort > 0) server.serveHttps(httpsPort, keystore, "bellatro");
        System.out.println("[server] ws://127.0.0.1:" + server.port() + (httpsPort > 0 ? " https://127.0.0.1:" + httpsPort : ""));
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = console.readLine()) != null) {
            if (line.trim().equals("quit")) break;
            try {
                System.out.println("[server] " + server.command(line.trim()));
            } catch (Exception e) {
                System.out.println("[server] " + e);
            }
        }
        System.exit(0);
    }

    /** One console command; the answer is what the server did. */
    public String command(String line) throws Exception {
        String[] parts = line.split("\\s+", 3);
        switch (parts[0]) {
            case "drop":
                for (Socket s : fronts) if (isVideo(s)) s.close();
                return "video links dropped";
            case "stop":
                for (Video v : videos.values()) if (v.link != null && v.link.isOpen()) v.link.send("{\"action\":\"stop\"}");
                return "stop sent";
            case "cut":
                cuts.add(parts[1]);
                return "next GET of " + parts[1] + " is cut";
            case "verb": {
                String id = UUID.randomUUID().toString();
                JSONObject params = new JSONObject(parts.length > 2 ? parts[2] : "{}");
                return "sent " + sendVerb(parts[1], id, params);
            }
            default:
                return "unknown command: " + parts[0];
        }
    }

    /** Sends a verb to the daemon; its reply is printed when it comes. */
    public String sendVerb(String verb, String commandId, JSONObject params) throws Exception {
        WebSocket d = daemon;
        if (d == null) throw new IOException("no daemon linked");
        d.send(new JSONObject().put("action", "verb").put("verb", verb).put("command_id", commandId)
                .put("params", params).toString());
        return commandId;
    }

    private boolean isVideo(Socket front) {
        for (Video v : videos.values()) {
            WebSocket link = v.link;
            if (link != null && link.getAttachment() == front) return true;
        }
        return false;
    }

    private void acceptLoop() {
        while (true) {
            try {
                Socket client = front.accept();
                Thread t = new Thread(() -> admit(client), "stub-server-admit");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    /** Reads the upgrade request; an authorized one is passed on to the WebSocket server. */
    private void admit(Socket client) {
        try {
            InputStream in = client.getInputStream();
            ByteArrayOutputStream head = new ByteArrayOutputStream();
            while (!head.toString("ISO-8859-1").endsWith("\r\n\r\n")) {
                int b = in.read();
                if (b < 0 || head.size() > 16_384) {
                    client.close();
                    return;
                }
                head.write(b);
            }
            String request = head.toString("ISO-8859-1");
            String bearer = header(request, "Authorization");
            String ticket = header(request, "X-Bellatro-Resume-Ticket");
            String resumed = ticket == null ? null : tickets.remove(ticket);
            if (!("Bearer " + token).equals(bearer) && resumed == null) {
                client.getOutputStream().write(("HTTP/1.1 401 Unauthorized\r\nContent-Length: 0\r\n"
                        + "Connection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
                client.close();
                return;
            }
            if (resumed != null) {
                request = request.substring(0, request.length() - 2) + SESSION_HEADER + ": " + resumed + "\r\n\r\n";
            }
            Socket back = new Socket(InetAddress.getLoopbackAddress(), inner.getPort());
            back.getOutputStream().write(request.getBytes(StandardCharsets.ISO_8859_1));
            inner.pending.put(back.getLocalPort(), client);
            fronts.add(client);
            pump(back.getInputStream(), client.getOutputStream(), back, client);
            pump(in, back.getOutputStream(), back, client);
        } catch (IOException e) {
            try {
                client.close();
            } catch (IOException ignored) {
                // Gone already.
            }
        }
    }

    private void pump(InputStream from, OutputStream to, Socket a, Socket b) {
        Thread t = new Thread(() -> {
            byte[] buf = new byte[65_536];
            try {
                int n;
                while ((n = from.read(buf)) != -1) to.write(buf, 0, n);
            } catch (IOException ignored) {
                // One side went away.
            }
            try {
                a.close();
                b.close();
            } catch (IOException ignored) {
                // Already closed.
            }
            fronts.remove(b);
        }, "stub-server-pump");
        t.setDaemon(true);
        t.start();
    }

    private static String header(String request, String name) {
        Matcher m = Pattern.compile("(?im)^" + Pattern.quote(name) + ":\\s*(.*?)\\s*$").matcher(request);
        return m.find() ? m.group(1) : null;
    }

    private final class Inner extends WebSocketServer {
        final Map<Integer, Socket> pending = new ConcurrentHashMap<>();

        Inner() {
            super(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
        }

        @Override
        public void onOpen(WebSocket conn, ClientHandshake handshake) {
            conn.setAttachment(pending.remove(conn.getRemoteSocketAddress().getPort()));
            String resumed = handshake.getFieldValue(SESSION_HEADER);
            if (!resumed.isEmpty()) {
                Video v = videos.get(resumed);
                if (v != null) v.link = conn;
            }
        }

        @Override
        public void onMessage(WebSocket conn, String text) {
            try {
                handle(conn, new JSONObject(text));
            } catch (Exception e) {
                System.out.println("[server] bad message: " + e);
            }
        }

        @Override
        public void onMessage(WebSocket conn, ByteBuffer bytes) {
            Video v = videoOf(conn);
            if (v == null) return;
            if (v.contextToSkip > 0) {
                v.contextToSkip--;
                return;
            }
            v.received++;
            v.bytes += bytes.remaining();
            store(v, bytes);
        }

        @Override
        public void onClose(WebSocket conn, int code, String reason, boolean remote) {
            if (conn == daemon) {
                daemon = null;
                System.out.println("[server] daemon link closed");
            }
        }

        @Override
        public void onError(WebSocket conn, Exception ex) {
        }

        @Override
        public void onStart() {
        }
    }

    private Video videoOf(WebSocket conn) {
        for (Video v : videos.values()) if (v.link == conn) return v;
        return null;
    }

    private void handle(WebSocket conn, JSONObject msg) throws Exception {
        String action = msg.optString("action");
        switch (action) {
            case "agent_start":
                daemon = conn;
                System.out.println("[server] daemon " + msg.optString("device_id") + " linked, display "
                        + msg.optInt("display_width") + "x" + msg.optInt("display_height"));
                return;
            case "verb_reply":
                System.out.println("[server] reply " + msg);
                return;
            case "resume_ticket": {
                String sessionId = msg.optString("session_id");
                JSONObject answer = new JSONObject().put("action", "resume_ticket").put("session_id", sessionId);
                if (videos.containsKey(sessionId)) {
                    String ticket = UUID.randomUUID().toString().replace("-", "");
                    tickets.put(ticket, sessionId);
                    answer.put("ok", true).put("ticket", ticket);
                } else {
                    answer.put("ok", false).put("error", "unknown_session");
                }
                conn.send(answer.toString());
                return;
            }
            case "video_start": {
                Video v = new Video(msg.optString("session_id"));
                v.link = conn;
                videos.put(v.sessionId, v);
                System.out.println("[server] video_start " + v.sessionId + " " + msg.optInt("width") + "x" + msg.optInt("height"));
                conn.send(new JSONObject().put("action", "start").put("received_messages", 0).put("resume_tickets", true).toString());
                return;
            }
            case "video_resume": {
                Video v = videoOf(conn);
                if (v == null) {
                    conn.close();
                    return;
                }
                System.out.println("[server] video_resume " + v.sessionId + " sent " + msg.optLong("sent_messages") + " have " + v.received);
                conn.send(new JSONObject().put("action", "start").put("received_messages", v.received).put("resume_tickets", true).toString());
                return;
            }
            case "video_gap": {
                Video v = videoOf(conn);
                if (v == null) return;
                v.received += msg.optLong("lost_messages");
                v.contextToSkip = msg.optInt("context_messages");
                System.out.println("[server] video_gap lost " + msg.optLong("lost_messages"));
                return;
            }
            case "video_format": {
                Video v = videoOf(conn);
                if (v == null) return;
                if (v.contextToSkip > 0) v.contextToSkip--;
                else v.received++;
                return;
            }
            case "video_stopped": {
                Video v = videoOf(conn);
                if (v == null) return;
                v.stopped = true;
                System.out.println("[server] video_stopped " + v.sessionId + " messages " + v.received + " bytes " + v.bytes);
                return;
            }
            default:
                System.out.println("[server] " + msg);
        }
    }

    private void store(Video v, ByteBuffer bytes) {
        try (RandomAccessFile out = new RandomAccessFile(new File(files, "video-" + v.sessionId.replaceAll("[^A-Za-z0-9_-]", "_") + ".bin"), "rw")) {
            out.seek(out.length());
            byte[] data = new byte[bytes.remaining()];
            bytes.get(data);
            out.write(data);
        } catch (IOException e) {
            System.out.println("[server] cannot store a record: " + e);
        }
    }

    /** Files of the files directory over https: GET (with Range) and PUT under /upload/. */
    public void serveHttps(int port, String keystore, String password) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            keys.load(in, password.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 16);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        https.createContext("/", this::file);
        https.start();
    }

    private void file(HttpExchange x) throws IOException {
        try {
            String name = x.getRequestURI().getPath().replaceFirst("^/", "");
            if (name.contains("..")) {
                x.sendResponseHeaders(403, -1);
                return;
            }
            if ("PUT".equals(x.getRequestMethod()) && name.startsWith("upload/")) {
                File target = new File(files, name);
                target.getParentFile().mkdirs();
                Files.copy(x.getRequestBody(), target.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                System.out.println("[server] uploaded " + name + " " + target.length() + " bytes");
                x.sendResponseHeaders(200, -1);
                return;
            }
            File source = new File(files, name);
            if (!"GET".equals(x.getRequestMethod()) || !source.isFile()) {
                x.sendResponseHeaders(404, -1);
                return;
            }
            long size = source.length(), from = 0;
            String range = x.getRequestHeaders().getFirst("Range");
            Matcher m = range == null ? null : Pattern.compile("bytes=(\\d+)-").matcher(range);
            if (m != null && m.matches() && Long.parseLong(m.group(1)) < size) {
                from = Long.parseLong(m.group(1));
                x.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (size - 1) + "/" + size);
                x.sendResponseHeaders(206, size - from);
            } else {
                x.sendResponseHeaders(200, size);
            }
            boolean cut = cuts.remove(name);
            long limit = cut ? (size - from) / 2 : size - from;
            try (InputStream in = new FileInputStream(source); OutputStream out = x.getResponseBody()) {
                in.skip(from);
                byte[] buf = new byte[65_536];
                long sent = 0;
                int n;
                while (sent < limit && (n = in.read(buf, 0, (int) Math.min(buf.length, limit - sent))) > 0) {
                    out.write(buf, 0, n);
                    sent += n;
                }
                out.flush();
                if (cut) {
                    System.out.println("[server] cut " + name + " after " + sent + " bytes");
                    throw new IOException("cut");
                }
            }
        } finally {
            x.close();
        }
    }
}
