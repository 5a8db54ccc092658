/*
 * Stand-in for the storage router's services: its USB storage and the file server (port 9000).
 *
 * The served folder is the USB partition "/usb1", each further folder the next ("/usb2" ...).
 * A device path is the URL path of the file server, with or without a leading "/www" (uploads
 * name "/www/usb1/x"): "/usb1/x" is <root>/x. A partition's per-type lists live in
 * <root>/.Fujitsu_config/<type>_list, one device path a line, made from its folder when first
 * fetched; thumbnails asked for under a hidden ".EnGenius" (or ".Fujitsu", ".ExampleVendor")
 * segment are scaled copies of the original, kept in <root>/.EnGenius/<path>. Hidden names
 * (starting with ".") are never listed.
 */
package device;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

final class Storage implements HttpHandler {

    static final String PARTITION = "/usb1";
    static final String[] TYPES = {"MUSIC", "VIDEO", "PICTURE", "DOCUMENT"};
    private static final String LISTS = ".Fujitsu_config";
    private static final String THUMBS = ".EnGenius";
    private static final List<String> THUMB_DIRS = Arrays.asList(THUMBS, ".Fujitsu", ".ExampleVendor");
    private static final int THUMB_SIZE = 200;
    private static final Map<String, String> EXT_TYPES = new HashMap<>();

    static {
        String[][] kinds = {
                {"MUSIC", "wav mp3 wma mid ogg xmf m4a aac"},
                {"VIDEO", "mp4 asf wmv 3gp avi mkv mov mwv mpg mpeg"},
                {"PICTURE", "bmp eps gif jpg jpeg png tif"},
                {"DOCUMENT", "doc docx pdf ppt pptx xls xlsx rtf vcf txt pages numbers key htm html"}};
        for (String[] kind : kinds) {
            for (String ext : kind[1].split(" ")) {
                EXT_TYPES.put(ext, kind[0]);
            }
        }
    }

    private final Router router;
    final Path root;

    Storage(Router router, Path root) {
        this.router = router;
        this.root = root.toAbsolutePath().normalize();
    }

    /** The partitions' folders: /usb1 first. */
    List<Path> roots() {
        List<Path> all = new ArrayList<>(Collections.singletonList(root));
        for (File f : router.options.moreRoots) {
            all.add(f.toPath().toAbsolutePath().normalize());
        }
        return all;
    }

    /** The folder of the partition that holds f, or null. */
    Path rootOf(Path f) {
        for (Path r : roots()) {
            if (f != null && f.startsWith(r)) {
                return r;
            }
        }
        return null;
    }

    /** The file for a device path, or null when the path lies outside the served folders (or has ".."). */
    Path toPath(String device) {
        String p = ("/" + device).replaceAll("/+", "/");
        if (p.startsWith("/www/")) {
            p = p.substring(4);
        }
        String[] parts = p.split("/", 3);
        List<Path> roots = roots();
        int k = parts.length > 1 && parts[1].matches("usb[1-9][0-9]{0,3}") ? Integer.parseInt(parts[1].substring(3)) - 1 : -1;
        if (k < 0 || k >= roots.size() || Arrays.asList(p.split("/")).contains("..")) {
            return null;
        }
        Path f = roots.get(k).resolve(parts.length > 2 ? parts[2] : "").normalize();
        return f.startsWith(roots.get(k)) ? f : null;
    }

    String toDevice(Path f) {
        List<Path> roots = roots();
        int k = Math.max(0, roots.indexOf(rootOf(f)));
        String rel = roots.get(k).relativize(f).toString().replace(f.getFileSystem().getSeparator(), "/");
        return rel.isEmpty() ? "/usb" + (k + 1) : "/usb" + (k + 1) + "/" + rel;
    }

    /** MUSIC, VIDEO, PICTURE, DOCUMENT or null, by the name's extension. */
    static String typeOf(String name) {
        int dot = name.lastIndexOf('.');
        return dot < 0 ? null : EXT_TYPES.get(name.substring(dot + 1).toLowerCase(Locale.ROOT));
    }

    /** Every visible entry under dir, depth first, hidden folders skipped. */
    List<Path> walk(Path dir) throws IOException {
        final List<Path> found = new ArrayList<>();
        Files.walkFileTree(dir, new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult preVisitDirectory(Path d, BasicFileAttributes attrs) {
                if (!d.equals(dir) && d.getFileName().toString().startsWith(".")) {
                    return FileVisitResult.SKIP_SUBTREE;
                }
                if (!d.equals(dir)) {
                    found.add(d);
                }
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult visitFile(Path f, BasicFileAttributes attrs) {
                if (!f.getFileName().toString().startsWith(".")) {
                    found.add(f);
                }
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult visitFileFailed(Path f, IOException e) {
                return FileVisitResult.CONTINUE;
            }
        });
        return found;
    }

    // ---- the per-type lists (MUSIC, VIDEO, PICTURE, DOCUMENT, and FAVORITE) ----

    Path listFile(String type, Path partition) {
        return partition.resolve(LISTS).resolve(type.toLowerCase(Locale.ROOT) + "_list");
    }

    /** Makes a list not made yet: a type's from the partition's folder, the favourites empty. */
    synchronized void makeList(String type, Path partition) throws IOException {
        if (Files.exists(listFile(type, partition))) {
            return;
        }
        if (Arrays.asList(TYPES).contains(type)) {
            generate(type, partition);
        } else if (type.equals("FAVORITE")) {
            writeList(type, partition, new ArrayList<String>());
        }
    }

    /** A list, made first if it was not made yet. */
    synchronized List<String> readList(String type, Path partition) throws IOException {
        makeList(type, partition);
        List<String> lines = new ArrayList<>();
        if (Files.exists(listFile(type, partition))) {
            for (String line : Files.readAllLines(listFile(type, partition), StandardCharsets.UTF_8)) {
                if (!line.isEmpty()) {
                    lines.add(line);
                }
            }
        }
        return lines;
    }

    synchronized void writeList(String type, Path partition, List<String> lines) throws IOException {
        StringBuilder text = new StringBuilder();
        for (String line : lines) {
            text.append(line).append('\n');
        }
        Files.createDirectories(listFile(type, partition).getParent());
        Files.write(listFile(type, partition), text.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Rebuilds a type's list from the partition's folder. */
    synchronized void generate(String type, Path partition) throws IOException {
        List<String> lines = new ArrayList<>();
        for (Path f : walk(partition)) {
            if (Files.isRegularFile(f) && type.equals(typeOf(f.getFileName().toString()))) {
                lines.add(toDevice(f));
            }
        }
        Collections.sort(lines);
        writeList(type, partition, lines);
    }

    synchronized void addToList(String type, String device) throws IOException {
        Path partition = rootOf(toPath(device));
        List<String> lines = readList(type, partition);
        if (!lines.contains(device)) {
            lines.add(device);
            writeList(type, partition, lines);
        }
    }

    /** Renames a path in a list, and the paths under it when it is a folder. */
    synchronized void renameInList(String type, String from, String to) throws IOException {
        Path partition = rootOf(toPath(from));
        if (partition == null) {
            return;
        }
        List<String> lines = readList(type, partition);
        for (int k = 0; k < lines.size(); k++) {
            String line = lines.get(k);
            if (line.equals(from) || line.startsWith(from + "/")) {
                lines.set(k, to + line.substring(from.length()));
            }
        }
        writeList(type, partition, lines);
    }

    synchronized void removeFromList(String type, List<String> paths) throws IOException {
        for (String p : paths) {
            Path partition = rootOf(toPath(p));
            if (partition != null) {
                List<String> lines = readList(type, partition);
                lines.remove(p);
                lines.removeIf(line -> line.startsWith(p + "/"));
                writeList(type, partition, lines);
            }
        }
    }

    // ---- the file server ----

    @Override
    public void handle(HttpExchange x) throws IOException {
        try {
            // "//usb1/x" comes as authority "usb1" and path "/x"
            URI uri = x.getRequestURI();
            String raw = (uri.getRawAuthority() != null ? "/" + uri.getRawAuthority() : "") + uri.getRawPath();
            String p = decode(raw);
            Path f = resolve(p);
            if (f == null && p.matches(".*%[0-9A-Fa-f]{2}.*")) {
                p = decode(p);
                f = resolve(p);
            }
            String norm = ("/" + p).replaceAll("/+", "/").replaceFirst("^/www/", "/");
            if (norm.equals("/.firmware")) {
                firmware(x);
            } else if (norm.equals(Api.CONFIG_FILE) && router.configBackup != null) {
                Router.reply(x, 200, router.configBackup, "application/octet-stream");
            } else if (f == null) {
                Router.reply(x, 404, "<html><body>404 Not Found</body></html>".getBytes(StandardCharsets.UTF_8),
                        "text/html");
            } else {
                serve(x, f, f.getParent().getFileName().toString().equals(LISTS) ? "text/plain" : contentType(f));
            }
        } catch (RuntimeException e) {
            Router.reply(x, 500, new byte[0], "text/plain");
        } finally {
            x.close();
        }
    }

    /** The file a request path names; lists are made and thumbnails scaled here. */
    private Path resolve(String p) throws IOException {
        Path f = toPath(p);
        Path lists = f == null ? null : f.getParent();
        if (lists != null && lists.getFileName().toString().equals(LISTS) && roots().contains(lists.getParent())) {
            String name = f.getFileName().toString();
            String type = name.endsWith("_list") ? name.substring(0, name.length() - 5).toUpperCase(Locale.ROOT) : "";
            makeList(type, lists.getParent());
        }
        List<String> parts = new ArrayList<>(Arrays.asList(("/" + p).replaceAll("/+", "/").split("/")));
        int at = -1;
        for (int k = 0; k < parts.size() && at < 0; k++) {
            at = THUMB_DIRS.contains(parts.get(k)) ? k : -1;
        }
        if (at >= 0) {
            String after = String.join("/", parts.subList(at + 1, parts.size()));
            for (String original : new String[]{String.join("/", parts.subList(0, at)) + "/" + after, PARTITION + "/" + after}) {
                Path o = toPath(original);
                if (o != null && Files.isRegularFile(o)) {
                    return thumbnail(o);
                }
            }
        }
        return f != null && Files.isRegularFile(f) ? f : null;
    }

    /** A scaled copy of an image, made once (and again when the original is newer). */
    private synchronized Path thumbnail(Path original) {
        Path cache = rootOf(original).resolve(THUMBS).resolve(rootOf(original).relativize(original));
        String name = original.getFileName().toString();
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        try {
            if (Files.exists(cache) && Files.getLastModifiedTime(cache).compareTo(Files.getLastModifiedTime(original)) >= 0) {
                return cache;
            }
            BufferedImage image = ImageIO.read(original.toFile());
            if (image == null || !ImageIO.getImageWritersBySuffix(ext).hasNext()) {
                return original;
            }
            double scale = Math.min(1.0, (double) THUMB_SIZE / Math.max(image.getWidth(), image.getHeight()));
            int w = Math.max(1, (int) Math.round(image.getWidth() * scale));
            int h = Math.max(1, (int) Math.round(image.getHeight() * scale));
            boolean alpha = ext.equals("png") || ext.equals("gif");
            BufferedImage small = new BufferedImage(w, h, alpha ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
            Graphics2D g = small.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g.drawImage(image, 0, 0, w, h, null);
            g.dispose();
            Files.createDirectories(cache.getParent());
            return ImageIO.write(small, ext, cache.toFile()) ? cache : original;
        } catch (IOException e) {
            return original;
        }
    }

    /** Sends a file, or the one byte range a Range header asks for (206). */
    private void serve(HttpExchange x, Path f, String type) throws IOException {
        long length = Files.size(f);
        long from = 0;
        long to = length - 1;
        int code = 200;
        String range = x.getRequestHeaders().getFirst("Range");
        if (range != null && range.startsWith("bytes=") && !range.contains(",")) {
            String[] ends = range.substring(6).trim().split("-", 2);
            try {
                if (ends[0].isEmpty()) {
                    from = Math.max(0, length - Long.parseLong(ends[1]));
                } else {
                    from = Long.parseLong(ends[0]);
                    if (ends.length > 1 && !ends[1].isEmpty()) {
                        to = Math.min(to, Long.parseLong(ends[1]));
                    }
                }
                if (from > to) {
                    x.getResponseHeaders().set("Content-Range", "bytes */" + length);
                    Router.reply(x, 416, new byte[0], "text/plain");
                    return;
                }
                code = 206;
                x.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + length);
            } catch (NumberFormatException e) {
                from = 0;
                to = length - 1;
            }
        }
        long count = to - from + 1;
        x.getResponseHeaders().set("Accept-Ranges", "bytes");
        x.getResponseHeaders().set("Content-Type", type);
        if (x.getRequestMethod().equals("HEAD")) {
            x.getResponseHeaders().set("Content-Length", Long.toString(count));
            x.sendResponseHeaders(code, -1);
            return;
        }
        x.sendResponseHeaders(code, count == 0 ? -1 : count);
        try (InputStream in = Files.newInputStream(f); OutputStream out = x.getResponseBody()) {
            long skipped = 0;
            while (skipped < from) {
                skipped += in.skip(from - skipped);
            }
            byte[] buf = new byte[65536];
            long left = count;
            int n;
            while (left > 0 && (n = in.read(buf, 0, (int) Math.min(buf.length, left))) > 0) {
                out.write(buf, 0, n);
                left -= n;
                router.downloaded.addAndGet(n);
            }
        }
    }

    /** What the firmware check reads: the newest firmware for this model. */
    private void firmware(HttpExchange x) throws IOException {
        String query = x.getRequestURI().getQuery();
        String model = query != null && query.startsWith("model=") ? query.substring(6) : null;
        Map<String, String> s = router.settings;
        if (model != null && !model.equalsIgnoreCase(s.get("ModelName"))) {
            Router.reply(x, 404, "{}".getBytes(StandardCharsets.UTF_8), "application/json");
            return;
        }
        Router.reply(x, 200, Json.write(Json.obj("version", s.get("LatestFirmware"), "release_date", s.get("ReleaseDate"),
                "change_log", s.get("ChangeLog"), "update_id", s.get("UpdateId"))).getBytes(StandardCharsets.UTF_8),
                "application/json");
    }

    private static String contentType(Path f) {
        String name = f.getFileName().toString().toLowerCase(Locale.ROOT);
        String[][] known = {{".mp4", "video/mp4"}, {".mp3", "audio/mpeg"}, {".m4a", "audio/mp4"}, {".mkv", "video/x-matroska"}};
        for (String[] k : known) {
            if (name.endsWith(k[0])) {
                return k[1];
            }
        }
        String guess = URLConnection.guessContentTypeFromName(name);
        return guess != null ? guess : "application/octet-stream";
    }

    /** Percent-decodes a URL path as UTF-8 ('+' stays '+'). */
    static String decode(String s) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        int k = 0;
        while (k < s.length()) {
            if (s.charAt(k) == '%' && k + 3 <= s.length() && s.substring(k + 1, k + 3).matches("[0-9A-Fa-f]{2}")) {
                bytes.write(Integer.parseInt(s.substring(k + 1, k + 3), 16));
                k += 3;
            } else {
                int end = k + Character.charCount(s.codePointAt(k));
                byte[] b = s.substring(k, end).getBytes(StandardCharsets.UTF_8);
                bytes.write(b, 0, b.length);
                k = end;
            }
        }
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }
}
