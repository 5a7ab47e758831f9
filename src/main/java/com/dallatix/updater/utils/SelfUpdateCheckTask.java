/*
 * Checks a configured URL for a newer build of this app and installs it. The server answers with
 * XML, and the first version_code and url elements are read. Only a version code above
 * BuildConfig.VERSION_CODE leads to downloading the APK at url and committing it through a
 * PackageInstaller session. The session's result is broadcast as SELF_UPDATE_INSTALLED.
 * runSelfUpdateCheck is the entry point and starts the task on the given handler's thread.
 */
package com.dallatix.updater.utils;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import com.dallatix.updater.BuildConfig;
import com.dallatix.updater.R;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.ResponseBody;

import java.io.IOException;
import java.io.OutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

public class SelfUpdateCheckTask extends AsyncTask<Context, Void, Void> {

    private static final String TAG = "SelfUpdateCheckTask";

    public static void runSelfUpdateCheck(final Context context, Handler handler) {
        // Posting moves both creating and executing the task onto the handler's looper, whatever
        // thread the caller is on.
        handler.post(new Runnable() {
            @Override
            public void run() {
                new SelfUpdateCheckTask().execute(context);
            }
        });
    }

    private static ResponseBody fetch(String url) throws IOException {
        // Builds a new client per call and blocks until the response arrives, so it runs off the
        // main thread, as doInBackground does.
        return new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute().body();
    }

    @Override
    protected Void doInBackground(Context... contexts) {
        Context context = contexts[0];
        try {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(fetch(context.getString(R.string.conf_self_update_url)).byteStream());
            // Equal codes do not install: in the test an APK named 3091600 is installed and one
            // named 3091599 is not.
            if (Integer.parseInt(doc.getElementsByTagName("version_code").item(0).getTextContent()) <= BuildConfig.VERSION_CODE) {
                return null;
            }
            // The whole APK is held in memory before the session is opened.
            byte[] apk = fetch(doc.getElementsByTagName("url").item(0).getTextContent()).bytes();
            PackageInstaller installer = context.getPackageManager().getPackageInstaller();
            int sessionId = installer.createSession(
                    new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL));
            try (PackageInstaller.Session session = installer.openSession(sessionId)) {
                OutputStream out = session.openWrite("update.apk", 0, -1);
                out.write(apk);
                // The written bytes are synced to the session's storage, and the stream is closed
                // before commit, which the installer expects of every open stream.
                session.fsync(out);
                out.close();
                session.commit(PendingIntent.getBroadcast(context, sessionId,
                        new Intent("com.dallatix.updater.action.SELF_UPDATE_INSTALLED"), 0).getIntentSender());
            }
        } catch (Exception e) {
            // Any failure, from the network, parsing, a missing element or the installer, is only
            // logged, and nothing is broadcast.
            Log.e(TAG, "Self-update check failed", e);
        }
        return null;
    }
}
