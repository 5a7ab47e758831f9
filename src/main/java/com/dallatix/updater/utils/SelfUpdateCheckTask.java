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

import java.io.OutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

/**
 * Asks the server for the newest build of this app and installs it when it is newer
 */
public class SelfUpdateCheckTask extends AsyncTask<Void, Void, Void> {

    private static final String TAG = "SelfUpdateCheckTask";
    private static final String ACTION_SELF_UPDATE_INSTALLED = "com.dallatix.updater.action.SELF_UPDATE_INSTALLED";

    private final Context mContext;

    private SelfUpdateCheckTask(Context context) {
        mContext = context;
    }

    public static void runSelfUpdateCheck(final Context context, Handler handler) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                new SelfUpdateCheckTask(context).execute();
            }
        });
    }

    @Override
    protected Void doInBackground(Void... params) {
        try {
            OkHttpClient client = new OkHttpClient();
            Request request = new Request.Builder().url(mContext.getString(R.string.conf_self_update_url)).build();
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(client.newCall(request).execute().body().byteStream());
            int versionCode = Integer.parseInt(doc.getElementsByTagName("version_code").item(0).getTextContent());
            if (versionCode <= BuildConfig.VERSION_CODE) {
                return null;
            }
            String url = doc.getElementsByTagName("url").item(0).getTextContent();
            byte[] apk = client.newCall(new Request.Builder().url(url).build()).execute().body().bytes();

            PackageInstaller installer = mContext.getPackageManager().getPackageInstaller();
            int sessionId = installer.createSession(
                    new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL));
            try (PackageInstaller.Session session = installer.openSession(sessionId)) {
                OutputStream out = session.openWrite("update.apk", 0, apk.length);
                out.write(apk);
                session.fsync(out);
                out.close();
                session.commit(PendingIntent.getBroadcast(mContext, sessionId,
                        new Intent(ACTION_SELF_UPDATE_INSTALLED), 0).getIntentSender());
            }
        } catch (Exception e) {
            Log.e(TAG, "Self-update check failed", e);
        }
        return null;
    }
}
