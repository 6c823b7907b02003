/*
 * Stand-in for the tracking server that TcpClient reports positions to (the real one cannot be
 * reached here): reads each line (a `$TRCCR,…` position from ProtocolFormatter), answers it with
 * an empty line (the ACK the client waits for) and keeps what it received.
 */
package stubs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class Tracking {
    private final ServerSocket server;
    private final List<String> lines = new ArrayList<>();
    private final List<Socket> clients = new ArrayList<>();

    Tracking() throws IOException {
        server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        daemon(() -> {
            try {
                while (true) {
                    Socket s = server.accept();
                    synchronized (clients) {
                        clients.add(s);
                    }
                    daemon(() -> serve(s));
                }
            } catch (IOException closed) {
                // stopped
            }
        });
    }

    private void serve(Socket s) {
        try (Socket socket = s) {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            OutputStream out = socket.getOutputStream();
            for (String line; (line = in.readLine()) != null; ) {
                synchronized (lines) {
                    lines.add(line);
                }
                out.write('\n');
                out.flush();
            }
        } catch (IOException closed) {
            // client gone
        }
    }

    public int getPort() {
        return server.getLocalPort();
    }

    /** A copy of the lines received so far, in order. */
    public List<String> lines() {
        synchronized (lines) {
            return new ArrayList<>(lines);
        }
    }

    void stop() {
        try {
            server.close();
            synchronized (clients) {
                for (Socket s : clients) s.close();
            }
        } catch (IOException ignored) {
            // already closed
        }
    }

    static void daemon(Runnable r) {
        Thread t = new Thread(r, "stub-server");
        t.setDaemon(true);
        t.start();
    }
}
