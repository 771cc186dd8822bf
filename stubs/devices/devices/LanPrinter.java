// Stand-in for a LAN receipt printer: a listener on 127.0.0.1 that prints the bytes of each
// connection and keeps them.
package devices;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HexFormat;

public final class LanPrinter {
    private final ServerSocket server;
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();

    private LanPrinter(ServerSocket server) {
        this.server = server;
    }

    /** Listens on the port, or on a free one for port 0. */
    public static LanPrinter start(int port) throws IOException {
        LanPrinter printer = new LanPrinter(new ServerSocket(port, 50, InetAddress.getLoopbackAddress()));
        Thread listener = new Thread(printer::listen, "LanPrinter-" + printer.port());
        listener.setDaemon(true);
        listener.start();
        return printer;
    }

    private void listen() {
        while (true) {
            try (Socket connection = server.accept()) {
                // Reads until the sender shuts its output and sends nothing back, so a client that
                // waits for a status reply before closing blocks here.
                byte[] data = connection.getInputStream().readAllBytes();
                synchronized (this) {
                    received.write(data, 0, data.length);
                }
                System.out.println("LAN printer 127.0.0.1:" + port() + " received " + data.length + " bytes: "
                        + HexFormat.ofDelimiter(" ").withUpperCase().formatHex(data));
            } catch (IOException e) {
                return;
            }
        }
    }

    public int port() {
        return server.getLocalPort();
    }

    public synchronized byte[] received() {
        return received.toByteArray();
    }
}
