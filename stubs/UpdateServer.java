// Stand-in for the update server, which can't be had here. Run: java stubs/UpdateServer.java <folder> [port]
// /updates?device=D&channel=C lists the OTA zips in <folder>/D/C/, /app the newest <folder>/app/<name>-<N>.apk;
// every other path serves that file from <folder>.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.*;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.Properties;
import java.util.zip.ZipFile;

public class UpdateServer {

    private static File root;

    public static void main(String[] args) throws IOException {
        root = new File(args[0]);
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8089;
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/updates", UpdateServer::updates);
        server.createContext("/app", UpdateServer::app);
        server.createContext("/", ex -> send(ex, Files.readAllBytes(new File(root, ex.getRequestURI().getPath()).toPath())));
        server.start();
        System.out.println("Update server on http://localhost:" + port + "/ serving " + root);
    }

    private static void updates(HttpExchange ex) throws IOException {
        System.out.println("Tracking payload: " + new String(ex.getRequestBody().readAllBytes()));
        String query = ex.getRequestURI().getQuery();
        String dir = query.replaceAll(".*device=([^&]*).*", "$1") + "/" + query.replaceAll(".*channel=([^&]*).*", "$1") + "/";
        StringBuilder xml = new StringBuilder("<updates>");
        for (File zip : list(dir, ".*\\.zip")) {
            Properties meta = new Properties();
            try (ZipFile z = new ZipFile(zip)) {
                meta.load(z.getInputStream(z.getEntry("META-INF/com/android/metadata")));
            }
            String url = baseUrl(ex) + dir + zip.getName();
            try {
                xml.append("<update><filename>").append(zip.getName()).append("</filename><url>").append(url)
                        .append("</url><md5sum>").append(HexFormat.of().formatHex(MessageDigest.getInstance("MD5")
                                .digest(Files.readAllBytes(zip.toPath())))).append("</md5sum><size>").append(zip.length())
                        .append("</size><timestamp>").append(meta.getProperty("post-timestamp"))
                        .append("</timestamp><incremental>").append(meta.getProperty("post-build-incremental"))
                        .append("</incremental><api_level>").append(meta.getProperty("post-sdk-level"))
                        .append("</api_level><changes>").append(url).append(".txt</changes></update>");
            } catch (java.security.NoSuchAlgorithmException e) {
                throw new IOException(e);
            }
        }
        send(ex, xml.append("</updates>").toString().getBytes());
    }

    private static void app(HttpExchange ex) throws IOException {
        File newest = null;
        int newestCode = -1;
        for (File apk : list("app", ".*-\\d+\\.apk")) {
            int code = Integer.parseInt(apk.getName().replaceAll(".*-(\\d+)\\.apk", "$1"));
            if (code > newestCode) {
                newest = apk;
                newestCode = code;
            }
        }
        send(ex, ("<app><version_code>" + newestCode + "</version_code><url>" + baseUrl(ex) + "app/"
                + (newest == null ? "" : newest.getName()) + "</url></app>").getBytes());
    }

    private static File[] list(String dir, String pattern) {
        File[] files = new File(root, dir).listFiles((d, name) -> name.matches(pattern));
        return files == null ? new File[0] : files;
    }

    private static String baseUrl(HttpExchange ex) {
        return "http://" + ex.getRequestHeaders().getFirst("Host") + "/";
    }

    private static void send(HttpExchange ex, byte[] body) throws IOException {
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
