// Stand-in for the update server, which can't be had here. Run: java stubs/UpdateServer.java <folder> [port]
// /updates?device=D&channel=C lists the OTA zips in <folder>/D/C/, /app names the newest <folder>/app/<name>-<N>.apk,
// and /files/ serves what they point at.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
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
        server.createContext("/files/", ex -> send(ex, Files.readAllBytes(new File(root, ex.getRequestURI().getPath().substring(7)).toPath())));
        server.start();
        System.out.println("Update server on http://localhost:" + port + "/ serving " + root);
    }

    private static void updates(HttpExchange ex) throws IOException {
        System.out.println("Tracking payload: " + new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        Map<String, String> query = new HashMap<>();
        for (String pair : ex.getRequestURI().getRawQuery().split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(kv[0], URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
        }
        String dir = query.get("device") + "/" + query.get("channel") + "/";
        File[] zips = new File(root, dir).listFiles((d, name) -> name.endsWith(".zip"));
        StringBuilder xml = new StringBuilder("<updates>");
        for (File zip : zips == null ? new File[0] : zips) {
            Properties meta = new Properties();
            try (ZipFile z = new ZipFile(zip); InputStream in = z.getInputStream(z.getEntry("META-INF/com/android/metadata"))) {
                meta.load(in);
            }
            String url = filesUrl(ex) + dir + zip.getName();
            xml.append("<update><filename>").append(zip.getName()).append("</filename><url>").append(url)
                    .append("</url><md5sum>").append(md5(zip)).append("</md5sum><size>").append(zip.length())
                    .append("</size><timestamp>").append(meta.getProperty("post-timestamp"))
                    .append("</timestamp><incremental>").append(meta.getProperty("post-build-incremental"))
                    .append("</incremental><api_level>").append(meta.getProperty("post-sdk-level"))
                    .append("</api_level><changes>").append(url).append(".txt</changes></update>");
        }
        send(ex, xml.append("</updates>").toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void app(HttpExchange ex) throws IOException {
        File newest = null;
        int newestCode = -1;
        File[] apks = new File(root, "app").listFiles((d, name) -> name.matches(".*-\\d+\\.apk"));
        for (File apk : apks == null ? new File[0] : apks) {
            int code = Integer.parseInt(apk.getName().replaceAll(".*-(\\d+)\\.apk", "$1"));
            if (code > newestCode) {
                newest = apk;
                newestCode = code;
            }
        }
        if (newest == null) {
            ex.sendResponseHeaders(404, -1);
            ex.close();
            return;
        }
        send(ex, ("<app><version_code>" + newestCode + "</version_code><url>" + filesUrl(ex) + "app/"
                + newest.getName() + "</url></app>").getBytes(StandardCharsets.UTF_8));
    }

    private static String filesUrl(HttpExchange ex) {
        return "http://" + ex.getRequestHeaders().getFirst("Host") + "/files/";
    }

    private static String md5(File file) throws IOException {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file.toPath()));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    private static void send(HttpExchange ex, byte[] body) throws IOException {
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
