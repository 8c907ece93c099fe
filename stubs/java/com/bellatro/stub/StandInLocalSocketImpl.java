// Stand-in for the kernel's abstract-namespace local sockets, which Robolectric lacks: each name
// is a loopback TCP port, published in a registry directory that the processes of this machine
// share. Socket timeouts hold as on the device.
package com.bellatro.stub;

import android.net.LocalSocketAddress;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketOptions;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

@Implements(className = "android.net.LocalSocketImpl", isInAndroidSdk = false)
public class StandInLocalSocketImpl {
    private Socket socket;
    private ServerSocket server;
    private File entry;
    private int timeoutMs;

    /**
     * Makes no socket, unlike Android, which opens one here; the TCP socket only appears in bind,
     * accept or connect.
     */
    @Implementation
    protected void create(int sockType) {
    }

    @Implementation
    protected void bind(LocalSocketAddress address) throws IOException {
        File file = entry(address.getName());
        if (file.exists() && reachable(file)) throw new IOException("Address already in use");
        server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        File temp = new File(file.getPath() + ".tmp" + ProcessHandle.current().pid());
        Files.write(temp.toPath(), String.valueOf(server.getLocalPort()).getBytes(StandardCharsets.UTF_8));
        if (!temp.renameTo(file)) throw new IOException("cannot publish " + address.getName());
        entry = file;
    }

    /**
     * Ignores the backlog, unlike Android; the server socket already got a backlog of 50 in bind.
     */
    @Implementation
    protected void listen(int backlog) {
    }

    @Implementation
    protected void accept(@ClassName("android.net.LocalSocketImpl") Object accepted) throws IOException {
        if (server == null) throw new IOException("not listening");
        StandInLocalSocketImpl other = Shadow.extract(accepted);
        other.socket = server.accept();
    }

    @Implementation
    protected void connect(LocalSocketAddress address, int timeout) throws IOException {
        File file = entry(address.getName());
        int port;
        try {
            port = Integer.parseInt(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).trim());
        } catch (IOException | NumberFormatException missing) {
            throw new IOException("Connection refused");
        }
        Socket s = new Socket();
        s.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), Math.max(0, timeout));
        s.setSoTimeout(timeoutMs);
        socket = s;
    }

    @Implementation
    protected InputStream getInputStream() throws IOException {
        if (socket == null) throw new IOException("socket not connected");
        return socket.getInputStream();
    }

    @Implementation
    protected OutputStream getOutputStream() throws IOException {
        if (socket == null) throw new IOException("socket not connected");
        return socket.getOutputStream();
    }

    /**
     * Only SO_TIMEOUT is kept; other options are dropped silently, unlike Android, which applies
     * them.
     */
    @Implementation
    protected void setOption(int optID, Object value) throws IOException {
        if (optID == SocketOptions.SO_TIMEOUT) {
            timeoutMs = (Integer) value;
            if (socket != null) socket.setSoTimeout(timeoutMs);
        }
    }

    /**
     * Returns a new FileDescriptor not tied to any socket, unlike Android, which returns the
     * socket's own.
     */
    @Implementation
    protected FileDescriptor getFileDescriptor() {
        return socket != null || server != null ? new FileDescriptor() : null;
    }

    @Implementation
    protected void close() throws IOException {
        if (socket != null) socket.close();
        if (server != null) {
            server.close();
            if (entry != null) entry.delete();
        }
    }

    private static File entry(String name) throws IOException {
        return new File(Device.root("local-sockets"), URLEncoder.encode(name, "UTF-8"));
    }

    /** A published name whose port still answers belongs to a live server. */
    private static boolean reachable(File file) {
        try (Socket probe = new Socket()) {
            int port = Integer.parseInt(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).trim());
            probe.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 500);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
