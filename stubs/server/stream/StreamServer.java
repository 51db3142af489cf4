/*
 * Stand-in for the radio's Icecast stream server, which can't be had here. It serves the six
 * channel mounts over HTTP on the loopback address: silence for audio and, when the request asks
 * for metadata (Icy-MetaData: 1), a StreamTitle block after every METAINT bytes, carrying the next
 * of the titles it was started with. An unknown mount gets a 404.
 * Run: java stubs/server/stream/StreamServer.java "Artist - Song" "Other - Track" ...
 */
package stream;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class StreamServer implements Closeable {

    public static final int PORT = 8000;

    static final int METAINT = 8192;

    private static final List<String> MOUNTS = Arrays.asList("shaman", "cookie", "eurodance", "eurodisco", "russian", "chill");

    private final ServerSocket serverSocket = new ServerSocket();

    private final List<String> titles;

    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());

    private final Set<Socket> streams = ConcurrentHashMap.newKeySet();

    public StreamServer(List<String> titles) throws IOException {
        this.titles = titles;
        serverSocket.setReuseAddress(true);
        serverSocket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT));
        Thread accept = new Thread(this::accept, "StreamServer");
        accept.setDaemon(true);
        accept.start();
    }

    public static void main(String[] args) throws Exception {
        new StreamServer(Arrays.asList(args));
        System.out.println("Serving " + MOUNTS + " on http://127.0.0.1:" + PORT + "/");
        Thread.currentThread().join();
    }

    /** The mounts asked for, in order. */
    public List<String> requests() {
        return new ArrayList<>(requests);
    }

    /** How many streams are open now. */
    public int streams() {
        return streams.size();
    }

    @Override
    public void close() throws IOException {
        serverSocket.close();
        for (Socket socket : streams) {
            socket.close();
        }
    }

    private void accept() {
        try {
            while (true) {
                Socket socket = serverSocket.accept();
                Thread client = new Thread(() -> serve(socket), "StreamServer client");
                client.setDaemon(true);
                client.start();
            }
        } catch (IOException closed) {
            // close() ends the server
        }
    }

    private void serve(Socket socket) {
        try (socket) {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
            String mount = in.readLine().split(" ")[1].substring(1);
            boolean metadata = false;
            for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
                metadata |= line.equalsIgnoreCase("Icy-MetaData: 1");
            }
            requests.add(mount);
            OutputStream out = socket.getOutputStream();
            if (!MOUNTS.contains(mount)) {
                out.write("HTTP/1.0 404 Not Found\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                return;
            }
            out.write(("HTTP/1.0 200 OK\r\nContent-Type: audio/aacp\r\nicy-name: " + mount + "\r\nicy-genre: Various\r\n"
                    + (metadata ? "icy-metaint: " + METAINT + "\r\n" : "") + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
            streams.add(socket);
            byte[] silence = new byte[METAINT];
            for (int block = 0; ; block++) {
                out.write(silence);
                if (metadata) {
                    // A title goes out in every block, each the next in turn, whereas an Icecast
                    // server sends a block of length zero while the title is unchanged; so here a
                    // listener gets a new StreamTitle every second.
                    out.write(metadataBlock(titles.isEmpty() ? null : titles.get(block % titles.size())));
                }
                out.flush();
                Thread.sleep(1000);
            }
        } catch (IOException | InterruptedException gone) {
            // the listener hung up
        } finally {
            streams.remove(socket);
        }
    }

    private static byte[] metadataBlock(String title) {
        byte[] text = title == null ? new byte[0] : ("StreamTitle='" + title + "';").getBytes(StandardCharsets.UTF_8);
        int length = Math.min((text.length + 15) / 16, 255);
        byte[] block = new byte[1 + length * 16];
        block[0] = (byte) length;
        System.arraycopy(text, 0, block, 1, Math.min(text.length, length * 16));
        return block;
    }
}
