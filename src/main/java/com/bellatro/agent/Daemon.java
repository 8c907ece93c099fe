package com.bellatro.agent;

import android.net.LocalServerSocket;
import android.net.LocalSocket;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * app_process entry point of the daemon: {@code Daemon --server <ws url> --device-id <id>
 * --token <token> [--notify-port <port> --notify-key <hex>] [--owner-nonce <nonce>]}. Answers
 * the server's verbs, serves the resume-ticket bridge of the video server and the launcher's
 * notification link, and keeps the UI-tree child supervised, adopting one still serving under
 * the owner nonce. It exits when the server link closes.
 */
public final class Daemon implements WsClient.Listener {

    /** The outcome of a verb: whether it succeeded and the fields of its reply. */
    static final class VerbOutcome {
        final boolean ok;
        final JSONObject reply;

        VerbOutcome(boolean ok, JSONObject reply) {
            this.ok = ok;
            this.reply = reply;
        }
    }

    /** Longest wait for the server's answer to a resume_ticket request. */
    private static final long TICKET_WAIT_MS = 10_000L;
    private static final long FOCUS_POLL_MS = 100L;

    private final String deviceId;
    final SecretRedactor redactor = new SecretRedactor();
    private final ExecutorService verbs = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "dex-verb");
        t.setDaemon(true);
        return t;
    });
    private final Map<String, CompletableFuture<JSONObject>> tickets = new ConcurrentHashMap<>();
    private final Set<NotifyChannel> launchers = ConcurrentHashMap.newKeySet();
    final AppStaging staging;
    final FileFetch fetch;
    final UiBackend ui;
    final NotifyDispatch notify;
    private volatile WsClient ws;

    Daemon(String deviceId, AppStaging staging, FileFetch fetch, UiBackend ui) {
        this.deviceId = deviceId;
        this.staging = staging;
        this.fetch = fetch;
        this.ui = ui;
        this.notify = new NotifyDispatch(() -> deviceId, new NotifyFrames.Scope(), this::dropLaunchers);
    }

    public static void main(String[] args) {
        System.exit(run(args));
    }

    static int run(String[] args) {
        String server = null, deviceId = null, token = null, notifyKey = null, ownerNonce = null;
        int notifyPort = 0;
        for (int index = 0; index < args.length; index++) {
            switch (args[index]) {
                case "--server":
                    if (index + 1 < args.length) server = args[++index];
                    break;
                case "--device-id":
                    if (index + 1 < args.length) deviceId = args[++index];
                    break;
                case "--token":
                    if (index + 1 < args.length) token = args[++index];
                    break;
                case "--notify-port":
                    if (index + 1 < args.length) notifyPort = Integer.parseInt(args[++index]);
                    break;
                case "--notify-key":
                    if (index + 1 < args.length) notifyKey = args[++index];
                    break;
                case "--owner-nonce":
                    if (index + 1 < args.length) ownerNonce = args[++index];
                    break;
                default:
                    break;
            }
        }
        if (empty(server) || empty(deviceId) || empty(token)) {
            log("--server, --device-id and --token are required");
            return 1;
        }
        try {
            UiChild child = new UiChild(empty(ownerNonce) ? NotifyFrames.nonce(new SecureRandom()) : ownerNonce);
            Daemon daemon = new Daemon(deviceId, new AppStaging(), new FileFetch(), child);
            daemon.redactor.add(token);
            daemon.redactor.add(notifyKey);
            child.startSupervision();
            daemon.serveTicketBridge();
            if (notifyPort > 0 && !empty(notifyKey)) daemon.serveLaunchers(notifyPort, hexBytes(notifyKey));
            daemon.connect(server, token);
            return 0;
        } catch (Throwable error) {
            log("daemon failed: " + error);
            return 1;
        }
    }

    /** Connects as WsPacketSink does, announces this agent, and reads until the link ends. */
    void connect(String server, String token) throws Exception {
        ConnectRetry.run(remainingMs -> {
            WsClient client = new WsClient(server, this,
                    Collections.singletonMap("Authorization", "Bearer " + token));
            client.connect(remainingMs);
            ws = client;
        }, SystemClock::elapsedRealtime, Thread::sleep, Daemon::log);
        int[] size = DisplaySize.current();
        send(new JSONObject().put("action", "agent_start").put("device_id", deviceId)
                .put("display_width", size[0]).put("display_height", size[1]));
        log("connected to " + server + " as " + deviceId);
        try {
            ws.run();
        } catch (IOException broken) {
            log("server link broken: " + broken.getMessage());
        }
    }

    @Override
    public void onText(String text) {
        final JSONObject msg;
        try {
            msg = new JSONObject(text);
        } catch (Exception e) {
            log("unreadable server message dropped");
            return;
        }
        String action = msg.optString("action");
        if ("verb".equals(action)) {
            verbs.execute(() -> {
                try {
                    send(answer(msg));
                } catch (Throwable t) {
                    log("verb reply failed: " + t);
                }
            });
        } else if ("resume_ticket".equals(action)) {
            CompletableFuture<JSONObject> waiting = tickets.get(msg.optString("session_id"));
            if (waiting != null) waiting.complete(msg);
        }
    }

    @Override
    public void onClosed(String reason) {
        log("server link closed: " + reason);
    }

    private void send(JSONObject msg) throws IOException {
        WsClient client = ws;
        if (client == null) throw new IOException("no server link");
        client.sendText(msg.toString());
    }

    /** The verb_reply for one verb message, redacted; a failing verb answers ok:false. */
    JSONObject answer(JSONObject msg) throws Exception {
        String verb = msg.optString("verb");
        JSONObject params = msg.optJSONObject("params");
        if (params == null) params = new JSONObject();
        JSONObject reply = new JSONObject().put("action", "verb_reply").put("verb", verb)
                .put("command_id", msg.opt("command_id")).put("device_id", deviceId);
        for (String key : new String[]{"session_id", "span_id", "client_id"}) {
            if (msg.has(key)) reply.put(key, msg.get(key));
        }
        VerbOutcome outcome;
        try {
            outcome = run(verb, params);
        } catch (UiChild.CaptureException e) {
            outcome = new VerbOutcome(false, new JSONObject().put("error", e.getMessage())
                    .put("error_class", "capture_unavailable").put("retryable", e.retryable));
        } catch (FileFetch.Refused e) {
            outcome = new VerbOutcome(false, new JSONObject().put("error", e.code).put("code", e.code)
                    .put("exit_code", e.exitCode));
        } catch (Notifications.Refused e) {
            outcome = new VerbOutcome(false, new JSONObject().put("error", e.getMessage())
                    .put("error_class", e.getMessage()));
        } catch (Exception e) {
            String errorClass = verb.contains("app") ? AppInstall.refusalClass(e.getMessage())
                    : e.getClass().getSimpleName();
            outcome = new VerbOutcome(false, new JSONObject().put("error", String.valueOf(e.getMessage()))
                    .put("error_class", errorClass));
        }
        for (Iterator<String> keys = outcome.reply.keys(); keys.hasNext(); ) {
            String key = keys.next();
            reply.put(key, outcome.reply.get(key));
        }
        reply.put("ok", outcome.ok);
        AppReplyProtocol.redact(reply, redactor);
        return reply;
    }

    private VerbOutcome run(String verb, JSONObject params) throws Exception {
        JSONObject out = new JSONObject();
        switch (verb) {
            case "stage_app":
                return ok(out.put("app_status", staging.begin(params)));
            case "app_stage_status":
                return ok(out.put("app_status", staging.status(AppStaging.id(params))));
            case "cleanup_app_stage":
                return ok(out.put("app_status", staging.cleanupRequest(params)));
            case "install_app":
                return AppInstall.install(staging, params);
            case "fetch_file":
                return ok(fetch.transfer(params));
            case "capture":
                return ok(out.put("capture", ui.capture(UiCapture.Opts.fromJson(params))));
            case "focused_text": {
                String text = ui.focusedTextOrNull();
                return ok(out.put("text", text == null ? JSONObject.NULL : text));
            }
            case "focused_field": {
                int[] b = ui.focusedFieldBounds();
                return ok(b == null ? out : out.put("bounds", new JSONArray().put(b[0]).put(b[1]).put(b[2]).put(b[3])));
            }
            case "settle_arm":
                return ok(out.put("armed", ui.settleArm()));
            case "settle": {
                long[] timings = new long[3];
                boolean settled = ui.settle(params.optLong("quiet_ms", UiEvents.QUIET_MS),
                        params.optLong("max_ms", UiEvents.MAX_MS), params.optString("verb", ""), timings);
                return ok(out.put("settled", settled).put("round_trip_ms", timings[0])
                        .put("child_ms", timings[1]).put("lock_wait_ms", timings[2]));
            }
            case "wait_focus": {
                JSONArray b = params.optJSONArray("baseline");
                int[] baseline = b == null ? null : new int[]{b.getInt(0), b.getInt(1), b.getInt(2), b.getInt(3)};
                FocusWait.Result r = FocusWait.await(ui::focusedFieldBounds, SystemClock::uptimeMillis,
                        SystemClock::sleep, baseline, (float) params.getDouble("x"),
                        (float) params.getDouble("y"), params.optLong("timeout_ms", 1_000L), FOCUS_POLL_MS);
                return new VerbOutcome(r.outcome != FocusWait.Outcome.UNAVAILABLE,
                        out.put("outcome", r.outcome.name().toLowerCase()).put("waited_ms", r.waitedMs));
            }
            case "notify_config":
                return ok(out.put("applied", notify.applyConfig(params, params.optString("device_id"))));
            case "notify":
                return ok(notify.request(params, params.optString("device_id"), (request, config) -> {
                    if (!config.allows(request.optString("package"))) {
                        throw new Notifications.Refused("notification_not_allowed");
                    }
                    try {
                        JSONObject message = new JSONObject(request.toString());
                        message.remove("consent");
                        notify.deliver(message, System.currentTimeMillis() / 1000L);
                        return new JSONObject().put("queued", notify.linkTarget() == null);
                    } catch (JSONException e) {
                        throw new Notifications.Refused("notification_malformed");
                    }
                }));
            default:
                return new VerbOutcome(false, out.put("error", "unknown verb: " + verb)
                        .put("error_class", "unknown_verb"));
        }
    }

    private static VerbOutcome ok(JSONObject reply) {
        return new VerbOutcome(true, reply);
    }

    /** The abstract socket bellatro.dex.ticket.<deviceId>: one request line, one answer line. */
    void serveTicketBridge() throws IOException {
        LocalServerSocket bridge = new LocalServerSocket("bellatro.dex.ticket." + deviceId);
        daemonThread("dex-ticket-bridge", () -> {
            while (true) {
                try {
                    LocalSocket socket = bridge.accept();
                    daemonThread("dex-ticket", () -> relayTicket(socket));
                } catch (IOException e) {
                    log("ticket bridge stopped: " + e);
                    return;
                }
            }
        });
    }

    private void relayTicket(LocalSocket socket) {
        String sessionId = null;
        try (LocalSocket s = socket) {
            s.setSoTimeout((int) TICKET_WAIT_MS);
            String line = NotifyChannel.readLine(s.getInputStream(), 1024);
            JSONObject request = new JSONObject(line == null ? "{}" : line);
            sessionId = request.optString("session_id");
            if (!"ticket".equals(request.optString("op")) || sessionId.isEmpty()) return;
            CompletableFuture<JSONObject> answer = new CompletableFuture<>();
            tickets.put(sessionId, answer);
            send(new JSONObject().put("action", "resume_ticket").put("session_id", sessionId));
            JSONObject reply = answer.get(TICKET_WAIT_MS, TimeUnit.MILLISECONDS);
            JSONObject line2 = new JSONObject().put("ok", reply.optBoolean("ok", false));
            String ticket = reply.optString("ticket", "");
            if (!ticket.isEmpty()) {
                redactor.add(ticket);
                line2.put("ticket", ticket);
            } else {
                line2.put("error", reply.optString("error", "no ticket"));
            }
            NotifyChannel.writeLine(s.getOutputStream(), line2);
        } catch (Exception e) {
            // No answer in time: the line closes without one.
            log("ticket request ended without an answer: " + e);
        } finally {
            if (sessionId != null) tickets.remove(sessionId);
        }
    }

    /** Listens for the launcher, which proves the provisioned credential on every link. */
    void serveLaunchers(int port, byte[] key) throws IOException {
        ServerSocket listener = new ServerSocket(port);
        SecureRandom rng = new SecureRandom();
        daemonThread("dex-notify-listener", () -> {
            while (true) {
                try {
                    Socket socket = listener.accept();
                    daemonThread("dex-notify-link", () -> serveLauncher(socket, key, rng));
                } catch (IOException e) {
                    log("notify listener stopped: " + e);
                    return;
                }
            }
        });
        log("notify listener on port " + listener.getLocalPort());
    }

    private void serveLauncher(Socket socket, byte[] key, SecureRandom rng) {
        NotifyChannel channel;
        try {
            channel = NotifyChannel.accept(socket, deviceId, key, rng);
        } catch (IOException refused) {
            log("launcher refused: " + refused.getMessage());
            return;
        }
        launchers.add(channel);
        NotifyDispatch.Target target = new NotifyDispatch.Target(deviceId, message -> {
            try {
                channel.send(message);
                return true;
            } catch (IOException e) {
                return false;
            }
        });
        notify.link(target);
        log("launcher linked; flushed " + notify.flush(target, System.currentTimeMillis() / 1000L));
        try {
            while (channel.receive() != null) {
                // The launcher has nothing to ask of this end; its frames only keep the link.
            }
        } catch (IOException e) {
            log("launcher link ended: " + e.getMessage());
        } finally {
            notify.linkGone(target);
            launchers.remove(channel);
            channel.close();
        }
    }

    /** A new identity: links proved for the old one go. */
    private void dropLaunchers() {
        for (NotifyChannel channel : launchers) channel.close();
    }

    private static void daemonThread(String name, Runnable body) {
        Thread t = new Thread(body, name);
        t.setDaemon(true);
        t.start();
    }

    static byte[] hexBytes(String hex) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i + 1 < hex.length(); i += 2) out.write(Integer.parseInt(hex.substring(i, i + 2), 16));
        return out.toByteArray();
    }

    private static boolean empty(String value) {
        return value == null || value.isEmpty();
    }

    private static void log(String message) {
        System.err.println("[dex-agent] " + message);
    }
}
