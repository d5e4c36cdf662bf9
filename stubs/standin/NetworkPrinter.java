package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Stand-in for a network receipt or label printer (raw port 9100); no printer is rebuilt. It
 * listens on this machine, keeps every byte it receives and answers each real-time status request
 * (DLE EOT n) with one status byte made from DrawerOpen, Offline and PaperOut.
 * Run: java standin.NetworkPrinter [port] [host]; it prints what each connection sent, in hex.
 */
public class NetworkPrinter implements Runnable {

    public volatile boolean DrawerOpen = false;
    public volatile boolean Offline = false;
    public volatile boolean PaperOut = false;
    public volatile boolean Echo = false;

    private final ServerSocket mServer;
    private final ByteArrayOutputStream mReceived = new ByteArrayOutputStream();

    public NetworkPrinter(String host, int port) throws IOException {
        mServer = new ServerSocket();
        mServer.setReuseAddress(true);
        mServer.bind(new InetSocketAddress(host, port));
        Thread thread = new Thread(this);
        thread.setDaemon(true);
        thread.start();
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 9100;
        String host = args.length > 1 ? args[1] : "127.0.0.1";
        NetworkPrinter printer = new NetworkPrinter(host, port);
        printer.Echo = true;
        System.out.println("network printer listening on " + host + ":" + port);
        Thread.currentThread().join();
    }

    /** Everything received so far, over all connections. */
    public synchronized byte[] received() {
        return mReceived.toByteArray();
    }

    public void close() throws IOException {
        mServer.close();
    }

    @Override
    public void run() {
        while (!mServer.isClosed()) {
            try {
                final Socket socket = mServer.accept();
                new Thread(() -> serve(socket)).start();
            } catch (IOException e) {
                // closed
            }
        }
    }

    /** Status bytes: bit 2 low = drawer open, bit 3 = offline (n=1); bit 5 = paper end (n=2). */
    byte status(int n) {
        int status = 0x12;
        if (n == 1) {
            status |= (DrawerOpen ? 0 : 0x04) | (Offline ? 0x08 : 0);
        } else if (n == 2) {
            status |= PaperOut ? 0x20 : 0;
        }
        return (byte) status;
    }

    private void serve(Socket socket) {
        ByteArrayOutputStream connection = new ByteArrayOutputStream();
        try (Socket s = socket) {
            InputStream in = s.getInputStream();
            OutputStream out = s.getOutputStream();
            int b, last = -1, beforeLast = -1;
            while ((b = in.read()) >= 0) {
                synchronized (this) {
                    mReceived.write(b);
                }
                connection.write(b);
                if (beforeLast == 0x10 && last == 0x04 && b >= 1 && b <= 4) {
                    out.write(status(b));
                    out.flush();
                }
                beforeLast = last;
                last = b;
            }
        } catch (IOException e) {
            // the client went away
        }
        if (Echo) {
            StringBuilder hex = new StringBuilder();
            for (byte b : connection.toByteArray()) {
                hex.append(String.format("%02x ", b));
            }
            System.out.println("received " + connection.size() + " bytes: " + hex);
        }
    }
}
