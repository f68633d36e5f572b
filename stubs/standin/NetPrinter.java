// Stand-in for a network receipt printer (a device, not rebuilt): it listens on this machine's
// loopback, answers TcpPort's probe and the status request (GS r 1) with its status byte, and keeps
// every other byte it was sent for its caller to take.
package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

public class NetPrinter implements Runnable {
    private static final byte[] PROBE = {29, 40, 84, 1, 0, 1};
    private static final byte[] STATUS_REQUEST = {29, 114, 1};

    public volatile int status;
    private final ServerSocket server;
    private final ByteArrayOutputStream kept = new ByteArrayOutputStream();

    public NetPrinter(int port) throws IOException {
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        Thread thread = new Thread(this, "net-printer");
        thread.setDaemon(true);
        thread.start();
    }

    @Override
    public void run() {
        while (!server.isClosed()) {
            try {
                Socket client = server.accept();
                Thread thread = new Thread(() -> serve(client), "net-printer-client");
                thread.setDaemon(true);
                thread.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket client) {
        byte[] chunk = new byte[4096];
        try (Socket socket = client; InputStream in = socket.getInputStream()) {
            for (int n = in.read(chunk); n > 0; n = in.read(chunk)) {
                synchronized (kept) {
                    kept.write(chunk, 0, n);
                    byte[] all = kept.toByteArray();
                    // A request is answered only when it ends the bytes kept so far, while a real
                    // printer answers it wherever it falls in the stream.
                    byte[] request = endsWith(all, PROBE) ? PROBE : endsWith(all, STATUS_REQUEST) ? STATUS_REQUEST : null;
                    if (request != null) {
                        kept.reset();
                        kept.write(all, 0, all.length - request.length);
                        socket.getOutputStream().write(status);
                    }
                    kept.notifyAll();
                }
            }
        } catch (IOException ignored) {
            // the client went away
        }
    }

    private static boolean endsWith(byte[] data, byte[] tail) {
        return data.length >= tail.length
                && Arrays.equals(data, data.length - tail.length, data.length, tail, 0, tail.length);
    }

    /** Waits up to two seconds for count kept bytes, then removes and returns what is kept. */
    public byte[] take(int count) throws InterruptedException {
        synchronized (kept) {
            long end = System.currentTimeMillis() + 2000;
            while (kept.size() < count && System.currentTimeMillis() < end) {
                kept.wait(50);
            }
            byte[] all = kept.toByteArray();
            kept.reset();
            return all;
        }
    }

    public void stop() throws IOException {
        server.close();
    }
}
