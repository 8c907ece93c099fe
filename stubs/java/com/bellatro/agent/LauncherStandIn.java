// Stand-in for the launcher, the dialer of the notification link (plain JVM): dials the daemon's
// notify port with NotifyChannel.dial and the provisioned credential, then prints each message it
// receives until the link ends. Lives in the agent's package to reach NotifyChannel.
package com.bellatro.agent;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.SecureRandom;

import org.json.JSONObject;

public final class LauncherStandIn {

    private LauncherStandIn() {
    }

    public static void main(String[] args) throws Exception {
        String deviceId = null, key = null;
        int port = 0;
        for (int i = 0; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "--port": port = Integer.parseInt(args[i + 1]); break;
                case "--device-id": deviceId = args[i + 1]; break;
                case "--key": key = args[i + 1]; break;
                default: break;
            }
        }
        if (port <= 0 || deviceId == null || key == null) {
            System.err.println("usage: LauncherStandIn --port P --device-id ID --key HEX");
            System.exit(2);
        }
        byte[] credential = Daemon.hexBytes(key);
        Socket socket = new Socket();
        socket.connect(new InetSocketAddress("127.0.0.1", port), 5_000);
        try (NotifyChannel channel = NotifyChannel.dial(socket, deviceId, credential, new SecureRandom())) {
            System.out.println("[launcher] linked to " + deviceId);
            JSONObject message;
            while ((message = channel.receive()) != null) System.out.println("[launcher] " + message);
            System.out.println("[launcher] link closed");
        } catch (NotifyChannel.Refused refused) {
            System.out.println("[launcher] refused: " + refused.getMessage());
            System.exit(1);
        }
    }
}
