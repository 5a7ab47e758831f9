package com.dallatix.updater;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Starts stubs/UpdateServer once on the port the app's resources name, and fills its folder. */
public class StubServer {

    public static final File ROOT = new File("target/stub");

    public static void start() throws IOException {
        ROOT.mkdirs();
        try {
            stubs.UpdateServer.main(new String[] {ROOT.getPath(), "8089"});
        } catch (java.net.BindException alreadyRunning) {
            // started by an earlier test
        }
    }

    /** Empties dir and leaves in it an OTA zip per name/timestamp pair, with its changelog. */
    public static void serve(String dir, Object... namesAndTimestamps) throws IOException {
        File folder = new File(ROOT, dir);
        deleteRecursively(folder);
        folder.mkdirs();
        for (int i = 0; i < namesAndTimestamps.length; i += 2) {
            String name = (String) namesAndTimestamps[i];
            try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(folder, name)))) {
                zip.putNextEntry(new ZipEntry("META-INF/com/android/metadata"));
                zip.write(("post-timestamp=" + namesAndTimestamps[i + 1] + "\npost-sdk-level=35\npost-build-incremental="
                        + name.replaceAll(".*-(\\w+)\\.zip", "$1") + "\n").getBytes());
            }
            Files.write(new File(folder, name + ".txt").toPath(), ("Changes of " + name).getBytes());
        }
    }

    private static void deleteRecursively(File file) {
        File[] children = file.listFiles();
        for (File child : children == null ? new File[0] : children) {
            deleteRecursively(child);
        }
        file.delete();
    }
}
