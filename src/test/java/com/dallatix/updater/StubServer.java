package com.dallatix.updater;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.BindException;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Runs stubs/UpdateServer on the port that the app's resources name, and fills its folder. */
public class StubServer {

    public static final File ROOT = new File("target/stub");

    /** Starts the server once, and leaves in dir only the given OTA zips, each name followed by its timestamp. */
    public static File serve(String dir, Object... zips) throws IOException {
        try {
            stubs.UpdateServer.main(new String[] {ROOT.getPath(), "8089"});
        } catch (BindException alreadyRunning) {
        }
        File folder = new File(ROOT, dir);
        folder.mkdirs();
        for (File old : folder.listFiles()) {
            old.delete();
        }
        for (int i = 0; i < zips.length; i += 2) {
            String name = (String) zips[i];
            try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(folder, name)))) {
                zip.putNextEntry(new ZipEntry("META-INF/com/android/metadata"));
                zip.write(("post-timestamp=" + zips[i + 1] + "\npost-sdk-level=35\npost-build-incremental="
                        + name.replaceAll(".*-(\\w+)\\.zip", "$1")).getBytes());
            }
            Files.write(new File(folder, name + ".txt").toPath(), ("Changes of " + name).getBytes());
        }
        return folder;
    }
}
