/*
 * Stand-in for the Wi-Fi dash camera, a device that is not rebuilt here. It is a small HTTP server
 * on 127.0.0.1 that answers the app's "?custom=1&cmd=N" commands from its own state, in the reply
 * shapes the app parses, and keeps the camera's card as a folder (CARDV/MOVIE and CARDV/PHOTO).
 * Its files are served at their paths, and at "path?custom=1&cmd=4001" as a thumbnail.
 * Run alone: java -cp target/classes dashcam.CameraStandIn <card folder> [port]
 */
package dashcam;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeSet;

import javax.imageio.ImageIO;

public class CameraStandIn {

    /** Bytes a second of recording takes on the card. */
    private static final long BYTES_PER_SECOND = 1 << 20;
    private static final String[] PHOTO_SIZES = {"12M", "10M", "8M", "5M", "3M", "2MHD", "VGA", "1M"};
    private static final String[] MOVIE_SIZES = {"1080FHD", "720P", "WVGA", "VGA"};
    private static final String[] EXPOSURES = {"+1.0", "+0.7", "+0.3", "+0.0", "-0.3", "-0.7", "-1.0"};
    /** Each setting the camera keeps, with its default and how many values it takes. */
    private static final String[][] SETTINGS = {{"1002", "0", "8"}, {"2002", "0", "4"}, {"2003", "0", "4"},
            {"2005", "3", "7"}, {"2007", "1", "2"}, {"2010", "0", "2"}, {"3007", "0", "4"}, {"3028", "0", "4"},
            {"8001", "0", "2"}};

    private final File card;
    private final Map<String, String> settings = new LinkedHashMap<String, String>();
    private ServerSocket server;
    private String ssid, passphrase, host;
    private int mode = 1;
    private boolean liveView = true;
    private Instant recordingSince;

    /** The card slot, as 3024 reports it: 1 a card, 0 none, 2 a locked card. */
    public volatile int cardState = 1;
    /** The battery, as 3019 reports it: 0 full to 3 empty, 4 and 5 charging. */
    public volatile int battery = 0;
    /** The card's size in bytes: a "32 GB" card. */
    public volatile long cardBytes = 31914983424L;

    public CameraStandIn(File card) {
        this.card = card;
        new File(card, "CARDV/MOVIE").mkdirs();
        new File(card, "CARDV/PHOTO").mkdirs();
        reset();
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        CameraStandIn camera = new CameraStandIn(new File(args[0]));
        System.out.println("camera at " + camera.start(args.length > 1 ? Integer.parseInt(args[1]) : 0));
        Thread.currentThread().join();
    }

    /** Listens on 127.0.0.1 (port 0 takes a free one) and returns the camera's address. */
    public String start(int port) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        host = "127.0.0.1:" + server.getLocalPort();
        Thread accept = new Thread(new Runnable() {
            public void run() {
                while (!server.isClosed()) {
                    try {
                        final Socket socket = server.accept();
                        Thread connection = new Thread(new Runnable() {
                            public void run() {
                                serve(socket);
                            }
                        });
                        connection.setDaemon(true);
                        connection.start();
                    } catch (IOException e) {
                        return;
                    }
                }
            }
        });
        accept.setDaemon(true);
        accept.start();
        return "http://" + host + "/";
    }

    public void stop() throws IOException {
        server.close();
    }

    private void serve(Socket socket) {
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
            String[] requestLine = in.readLine().split(" ");
            while (!in.readLine().isEmpty()) {
                // headers are not needed
            }
            String target = requestLine[1];
            int q = target.indexOf('?');
            // A phone's HTTP stack sends a backslash in a path as '/', so it is read as one here.
            String path = URLDecoder.decode(q < 0 ? target : target.substring(0, q), "UTF-8").replace('\\', '/');
            Map<String, String> query = new HashMap<String, String>();
            if (q >= 0) {
                for (String pair : target.substring(q + 1).split("&")) {
                    int eq = pair.indexOf('=');
                    if (eq > 0) {
                        query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                    }
                }
            }
            byte[] body;
            String type = "text/xml";
            synchronized (this) {
                if (path.equals("/") && query.containsKey("cmd")) {
                    body = command(query.get("cmd"), query.get("par"), query.get("str")).getBytes(StandardCharsets.UTF_8);
                } else {
                    File file = new File(card, path);
                    if (!file.isFile() || !file.getCanonicalPath().startsWith(card.getCanonicalPath() + File.separator)) {
                        body = null;
                    } else if ("4001".equals(query.get("cmd"))) {
                        body = thumbnail(file);
                        type = "image/jpeg";
                    } else {
                        body = Files.readAllBytes(file.toPath());
                        type = "application/octet-stream";
                    }
                }
            }
            OutputStream out = socket.getOutputStream();
            String status = (body == null) ? "404 Not Found" : "200 OK";
            body = (body == null) ? new byte[0] : body;
            out.write(("HTTP/1.1 " + status + "\r\nContent-Type: " + type + "\r\nContent-Length: " + body.length
                    + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            out.write(body);
            out.flush();
            socket.close();
        } catch (IOException | RuntimeException e) {
            try {
                socket.close();
            } catch (IOException ignored) {
                // already closed
            }
        }
    }

    private String command(String cmd, String par, String str) throws IOException {
        switch (cmd) {
            case "3014": {
                StringBuilder list = new StringBuilder();
                settings.put("2016", recordingSince == null ? "0" : "1");
                for (Map.Entry<String, String> setting : settings.entrySet()) {
                    list.append("<Cmd>").append(setting.getKey()).append("</Cmd>\n<Status>").append(setting.getValue()).append("</Status>\n");
                }
                return "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n<Function>\n" + list + "</Function>\n";
            }
            case "3012":
                return reply(cmd, 0, "<String>CAMSTUB-1.0</String>\n");
            case "3029":
                return "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n<LIST>\n<SSID>" + ssid + "</SSID>\n<PASSPHRASE>" + passphrase
                        + "</PASSPHRASE>\n</LIST>\n";
            case "2019":
                return "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n<LIST>\n<MovieLiveViewLink>rtsp://" + host
                        + "/xxx.mov</MovieLiveViewLink>\n<PhotoLiveViewLink>http://" + host + "/live</PhotoLiveViewLink>\n</LIST>\n";
            case "3031":
                return "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n<LIST>\n" + menu("1002", PHOTO_SIZES) + menu("2002", MOVIE_SIZES)
                        + menu("2005", EXPOSURES) + "</LIST>\n";
            case "3015":
                return fileList();
            case "3005":
            case "3006":
                return reply(cmd, 0, "");
            case "3003":
                ssid = str;
                return reply(cmd, 0, "");
            case "3004":
                // WPA2 passphrases have at least 8 characters.
                if (str == null || str.length() < 8) {
                    return reply(cmd, -1, "");
                }
                passphrase = str;
                return reply(cmd, 0, "");
            case "3018":
                return reply(cmd, 0, "");
            case "3001":
                if (Integer.parseInt(par) != mode) {
                    stopRecording();
                    liveView = false;
                    mode = Integer.parseInt(par);
                }
                return reply(cmd, 0, "");
            case "2015":
                if (par.equals("1") && liveView) {
                    return reply(cmd, -13, "");
                }
                liveView = par.equals("1");
                return reply(cmd, 0, "");
            case "2001":
                if (par.equals("0")) {
                    stopRecording();
                    return reply(cmd, 0, "");
                }
                if (cardState != 1 || mode != 1 || recordingSince != null) {
                    return reply(cmd, -1, "");
                }
                recordingSince = Instant.now();
                return reply(cmd, 0, "");
            case "1001":
                if (cardState != 1) {
                    return reply(cmd, -1, "");
                }
                newFile("PHOTO", ".JPG", 0);
                return reply(cmd, 0, "");
            case "2009":
                return reply(cmd, 0, "<Value>" + freeBytes() / BYTES_PER_SECOND + "</Value>\n");
            case "3017":
                return reply(cmd, 0, "<Value>" + freeBytes() + "</Value>\n");
            case "3019":
                return reply(cmd, 0, "<Value>" + battery + "</Value>\n");
            case "3024":
                return reply(cmd, 0, "<Value>" + cardState + "</Value>\n");
            case "4003": {
                // str is the camera path, e.g. A:\CARDV\MOVIE\name.MOV
                File file = new File(card, str.substring(3).replace('\\', '/'));
                return reply(cmd, str.startsWith("A:\\") && file.isFile() && file.delete() ? 0 : -1, "");
            }
            case "3010":
                if (recordingSince != null) {
                    return reply(cmd, -1, "");
                }
                for (String folder : new String[]{"CARDV/MOVIE", "CARDV/PHOTO"}) {
                    for (File file : new File(card, folder).listFiles()) {
                        file.delete();
                    }
                }
                return reply(cmd, 0, "");
            case "3011":
                if (recordingSince != null) {
                    return reply(cmd, -1, "");
                }
                reset();
                return reply(cmd, 0, "");
            default:
                return setting(cmd, par);
        }
    }

    /** A kept setting takes a par within its range, but not while recording (the preview mode aside). */
    private String setting(String cmd, String par) {
        for (String[] setting : SETTINGS) {
            if (setting[0].equals(cmd)) {
                boolean valid = par != null && par.matches("\\d+") && Integer.parseInt(par) < Integer.parseInt(setting[2]);
                if (!valid || (recordingSince != null && !cmd.equals("3028"))) {
                    return reply(cmd, -1, "");
                }
                settings.put(cmd, par);
                return reply(cmd, 0, "");
            }
        }
        return reply(cmd, -256, "");
    }

    private void reset() {
        settings.clear();
        for (String[] setting : SETTINGS) {
            settings.put(setting[0], setting[1]);
        }
        ssid = "CAMSTUB";
        passphrase = "12345678";
    }

    private static String reply(String cmd, int status, String extra) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n<Function>\n<Cmd>" + cmd + "</Cmd>\n<Status>" + status + "</Status>\n"
                + extra + "</Function>\n";
    }

    private static String menu(String cmd, String[] labels) {
        StringBuilder item = new StringBuilder("<Item>\n<Cmd>" + cmd + "</Cmd>\n<MenuList>\n");
        for (int i = 0; i < labels.length; i++) {
            item.append("<Option>\n<Index>").append(i).append("</Index>\n<Id>").append(labels[i]).append("</Id>\n</Option>\n");
        }
        return item.append("</MenuList>\n</Item>\n").toString();
    }

    private String fileList() {
        TreeSet<String> paths = new TreeSet<String>();
        for (String folder : new String[]{"MOVIE", "PHOTO"}) {
            for (String name : new File(card, "CARDV/" + folder).list()) {
                paths.add(folder + "/" + name);
            }
        }
        StringBuilder list = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n<LIST>\n");
        for (String path : paths) {
            File file = new File(card, "CARDV/" + path);
            list.append("<ALLFile><File>\n<NAME>").append(file.getName()).append("</NAME>\n<FPATH>A:\\CARDV\\")
                    .append(path.replace('/', '\\')).append("</FPATH>\n<SIZE>").append(file.length()).append("</SIZE>\n<TIME>")
                    .append(LocalDateTime.ofInstant(Instant.ofEpochMilli(file.lastModified()), java.time.ZoneId.systemDefault())
                            .format(DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm:ss")))
                    .append("</TIME>\n</File>\n</ALLFile>\n");
        }
        return list.append("</LIST>\n").toString();
    }

    private long freeBytes() {
        long used = 0;
        for (String folder : new String[]{"CARDV/MOVIE", "CARDV/PHOTO"}) {
            for (File file : new File(card, folder).listFiles()) {
                used += file.length();
            }
        }
        return cardBytes - used;
    }

    private void stopRecording() throws IOException {
        if (recordingSince != null) {
            long seconds = Math.max(1, Duration.between(recordingSince, Instant.now()).getSeconds());
            recordingSince = null;
            newFile("MOVIE", ".MOV", seconds * BYTES_PER_SECOND);
        }
    }

    /**
     * Writes a file named by the time into the card: a photo is one JPEG frame, a movie its first
     * frame followed by the rest of its length.
     */
    private void newFile(String folder, String extension, long length) throws IOException {
        LocalDateTime now = LocalDateTime.now();
        String stamp = now.format(DateTimeFormatter.ofPattern("yyyy_MMdd_HHmmss"));
        File file = new File(card, "CARDV/" + folder + "/" + stamp + extension);
        for (int n = 1; file.exists(); n++) {
            file = new File(card, "CARDV/" + folder + "/" + stamp + "_" + n + extension);
        }
        BufferedImage frame = new BufferedImage(320, 180, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = frame.createGraphics();
        g.setColor(Color.getHSBColor(now.getSecond() / 60f, 0.6f, 0.8f));
        g.fillRect(0, 0, 320, 180);
        g.dispose();
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(frame, "jpg", jpeg);
        FileOutputStream out = new FileOutputStream(file);
        out.write(jpeg.toByteArray());
        out.write(new byte[(int) Math.max(0, length - jpeg.size())]);
        out.close();
    }

    private static byte[] thumbnail(File file) throws IOException {
        BufferedImage frame = ImageIO.read(file);
        BufferedImage thumb = new BufferedImage(160, 90, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = thumb.createGraphics();
        g.drawImage(frame, 0, 0, 160, 90, null);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(thumb, "jpg", out);
        return out.toByteArray();
    }
}
