/*
 * Stand-in for the storage router's services: the upload server (port 2000). It takes the
 * multipart POST to /upload.html (also //upload.html, as the app sends after a tunnel) with the
 * fields page, path (e.g. /www/usb1/dir/name), totalsize and webUpload (the file, which must come
 * after path), refuses a file the storage has no room for (StorageApi.free), writes the file
 * where path says (making missing folders), adds it to its type's
 * list when that list exists, and answers "success" (anything else means failure to the app).
 * A plain socket server, since com.sun.net.httpserver cannot route a path that starts with "//".
 */
package device;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.SequenceInputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Upload extends Thread {

    private static final Pattern BOUNDARY = Pattern.compile("boundary=\"?([^\";]+)\"?");
    private static final Pattern NAME = Pattern.compile("[; ]name=\"([^\"]*)\"");

    private final Router router;
    private final ServerSocket server = new ServerSocket();

    Upload(Router router, InetSocketAddress address) throws IOException {
        super("upload");
        this.router = router;
        server.bind(address, 50);
        setDaemon(true);
    }

    int port() {
        return server.getLocalPort();
    }

    void close() throws IOException {
        server.close();
    }

    @Override
    public void run() {
        while (!server.isClosed()) {
            try {
                final Socket socket = server.accept();
                router.pool.execute(() -> serve(socket));
            } catch (IOException | RuntimeException e) {
                if (server.isClosed()) {
                    return;
                }
            }
        }
    }

    /** One request per connection. */
    private void serve(Socket s) {
        try (Socket socket = s) {
            InputStream in = new BufferedInputStream(socket.getInputStream(), 65536);
            String[] request = readLine(in).split(" ");
            Map<String, String> headers = new HashMap<>();
            for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
                int colon = line.indexOf(':');
                if (colon > 0) {
                    headers.put(line.substring(0, colon).trim().toLowerCase(Locale.ROOT), line.substring(colon + 1).trim());
                }
            }
            OutputStream out = socket.getOutputStream();
            if ("100-continue".equalsIgnoreCase(headers.get("expect"))) {
                out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                out.flush();
            }
            InputStream body = "chunked".equalsIgnoreCase(headers.get("transfer-encoding")) ? new Chunked(in)
                    : new Limited(in, Long.parseLong(headers.getOrDefault("content-length", "0").trim()));
            String path = request.length > 1 ? request[1].replaceFirst("\\?.*", "").replaceAll("/+", "/") : "";
            Matcher boundary = BOUNDARY.matcher(headers.getOrDefault("content-type", ""));
            String result;
            if (!request[0].equals("POST") || !path.equals("/upload.html")) {
                result = "error: POST /upload.html only";
            } else if (!boundary.find()) {
                result = "error: not multipart";
            } else {
                result = receive(body, boundary.group(1));
            }
            byte[] reply = result.getBytes(StandardCharsets.UTF_8);
            out.write(("HTTP/1.1 200 OK\r\nContent-Type: text/html\r\nContent-Length: " + reply.length
                    + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            out.write(reply);
            out.flush();
        } catch (IOException | RuntimeException e) {
            // the client went away, or sent no HTTP
        }
    }

    private String receive(InputStream body, String boundary) throws IOException {
        // With a CRLF put before the body, every delimiter reads "\r\n--boundary".
        InputStream in = new BufferedInputStream(new SequenceInputStream(
                new ByteArrayInputStream("\r\n".getBytes(StandardCharsets.ISO_8859_1)), body), 65536);
        byte[] delimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        Map<String, String> fields = new HashMap<>();
        String written = null;
        if (!copyPart(in, delimiter, new ByteArrayOutputStream())) {
            return "error: no parts";
        }
        while (true) {
            int a = in.read();
            int b = in.read();
            if (a == '-' && b == '-') {
                break;
            }
            String name = null;
            for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
                Matcher m = NAME.matcher(line);
                if (line.toLowerCase(Locale.ROOT).startsWith("content-disposition:") && m.find()) {
                    name = m.group(1);
                }
            }
            if ("webUpload".equals(name)) {
                written = store(in, delimiter, fields);
                if (written.startsWith("error")) {
                    return written;
                }
            } else {
                ByteArrayOutputStream value = new ByteArrayOutputStream();
                if (!copyPart(in, delimiter, value)) {
                    return "error: truncated body";
                }
                fields.put(name, new String(value.toByteArray(), StandardCharsets.UTF_8));
            }
        }
        return written != null ? "success" : "error: no webUpload part";
    }

    /** Writes the file part to a hidden file beside its target, then moves it into place. */
    private String store(InputStream in, byte[] delimiter, Map<String, String> fields) throws IOException {
        String device = fields.get("path");
        Path target = device == null ? null : router.storage.toPath(device);
        String total = fields.get("totalsize");
        boolean full = total != null && total.trim().matches("\\d+") && target != null
                && Long.parseLong(total.trim()) > StorageApi.free(router, router.storage.rootOf(target));
        if (target == null || router.storage.roots().contains(target) || full) {
            copyPart(in, delimiter, new OutputStream() {
                @Override
                public void write(int b) {
                }
            });
            return full ? "error: storage full" : "error: bad path " + device;
        }
        Files.createDirectories(target.getParent());
        Path part = target.resolveSibling(".upload-" + target.getFileName());
        long size;
        try (CountingStream out = new CountingStream(Files.newOutputStream(part))) {
            if (!copyPart(in, delimiter, out)) {
                Files.deleteIfExists(part);
                return "error: truncated body";
            }
            size = out.count;
        }
        if (total != null && !total.trim().equals(Long.toString(size))) {
            Files.deleteIfExists(part);
            return "error: got " + size + " bytes of " + total.trim();
        }
        Files.move(part, target, StandardCopyOption.REPLACE_EXISTING);
        router.uploaded.addAndGet(size);
        String type = Storage.typeOf(target.getFileName().toString());
        if (type != null) {
            router.storage.addToList(type, router.storage.toDevice(target));
        }
        return router.storage.toDevice(target);
    }

    /** Copies a part's bytes up to the next delimiter; false when the body ends first. */
    private static boolean copyPart(InputStream in, byte[] delimiter, OutputStream out) throws IOException {
        OutputStream buffered = new BufferedOutputStream(out, 65536);
        int matched = 0;
        int c;
        while ((c = in.read()) != -1) {
            if (c == (delimiter[matched] & 0xff)) {
                if (++matched == delimiter.length) {
                    buffered.flush();
                    return true;
                }
            } else {
                // the delimiter's first byte (CR) occurs nowhere else in it
                buffered.write(delimiter, 0, matched);
                matched = c == delimiter[0] ? 1 : 0;
                if (matched == 0) {
                    buffered.write(c);
                }
            }
        }
        buffered.flush();
        return false;
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1 && c != '\n') {
            if (c != '\r') {
                line.write(c);
            }
        }
        return new String(line.toByteArray(), StandardCharsets.UTF_8);
    }

    /** The body of a request with a Content-Length. */
    private static final class Limited extends java.io.FilterInputStream {
        private long left;

        Limited(InputStream in, long length) {
            super(in);
            left = length;
        }

        @Override
        public int read() throws IOException {
            if (left <= 0) {
                return -1;
            }
            left--;
            return in.read();
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            if (left <= 0) {
                return -1;
            }
            int n = in.read(b, off, (int) Math.min(len, left));
            left -= Math.max(n, 0);
            return n;
        }
    }

    /** The body of a chunked request. */
    private static final class Chunked extends InputStream {
        private final InputStream in;
        private long left;
        private boolean done;

        Chunked(InputStream in) {
            this.in = in;
        }

        @Override
        public int read() throws IOException {
            if (!done && left == 0) {
                String size = readLine(in);
                if (size.isEmpty()) {
                    size = readLine(in); // the line end after the previous chunk
                }
                left = Long.parseLong(size.split(";")[0].trim(), 16);
                done = left == 0;
            }
            int c = done ? -1 : in.read();
            if (c < 0) {
                done = true;
                return -1;
            }
            left--;
            return c;
        }
    }

    private static final class CountingStream extends java.io.FilterOutputStream {
        long count;

        CountingStream(OutputStream out) {
            super(out);
        }

        @Override
        public void write(int b) throws IOException {
            out.write(b);
            count++;
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            out.write(b, off, len);
            count += len;
        }
    }
}
