// Stand-in for the update server, which can't be had here (see the README)
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.Properties;
import java.util.zip.ZipFile;

public class UpdateServer {

    private static File root;
    private static MessageDigest md5;

    public static void main(String[] args) throws Exception {
        root = new File(args[0]);
        md5 = MessageDigest.getInstance("MD5");
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(args.length > 1 ? args[1] : "8089")), 0);
        server.createContext("/updates", UpdateServer::updates);
        server.createContext("/app", UpdateServer::app);
        server.createContext("/", ex -> send(ex, Files.readAllBytes(new File(root, ex.getRequestURI().getPath()).toPath())));
        server.start();
    }

    private static void updates(HttpExchange ex) throws IOException {
        System.out.println("Tracking payload: " + new String(ex.getRequestBody().readAllBytes()));
        String dir = ex.getRequestURI().getQuery().replaceAll("device=([^&]*)&channel=([^&]*)", "$1/$2/");
        StringBuilder xml = new StringBuilder("<updates>");
        for (File zip : list(dir, ".*\\.zip")) {
            Properties meta = new Properties();
            try (ZipFile z = new ZipFile(zip)) {
                meta.load(z.getInputStream(z.getEntry("META-INF/com/android/metadata")));
            }
            String url = baseUrl(ex) + dir + zip.getName();
            xml.append("<update><filename>" + zip.getName() + "</filename><url>" + url + "</url><md5sum>"
                    + HexFormat.of().formatHex(md5.digest(Files.readAllBytes(zip.toPath()))) + "</md5sum><size>" + zip.length()
                    + "</size><timestamp>" + meta.getProperty("post-timestamp") + "</timestamp><incremental>"
                    + meta.getProperty("post-build-incremental") + "</incremental><api_level>" + meta.getProperty("post-sdk-level")
                    + "</api_level><changes>" + url + ".txt</changes></update>");
        }
        send(ex, xml.append("</updates>").toString().getBytes());
    }

    private static void app(HttpExchange ex) throws IOException {
        int newest = -1;
        String name = "";
        for (File apk : list("app", ".*-\\d+\\.apk")) {
            int code = Integer.parseInt(apk.getName().replaceAll(".*-(\\d+)\\.apk", "$1"));
            if (code > newest) {
                newest = code;
                name = apk.getName();
            }
        }
        send(ex, ("<app><version_code>" + newest + "</version_code><url>" + baseUrl(ex) + "app/" + name + "</url></app>").getBytes());
    }

    private static File[] list(String dir, String pattern) {
        File[] files = new File(root, dir).listFiles((d, name) -> name.matches(pattern));
        files = files == null ? new File[0] : files;
        Arrays.sort(files);
        return files;
    }

    private static String baseUrl(HttpExchange ex) {
        return "http://" + ex.getRequestHeaders().getFirst("Host") + "/";
    }

    private static void send(HttpExchange ex, byte[] body) throws IOException {
        ex.sendResponseHeaders(200, body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }
}
