/*
 * Handles a broadcast carrying an UpdateInfo under update_info by queueing its file with the
 * system DownloadManager. The request is titled with the update's name and saved as LOCAL_OTA_PATH
 * plus the file name. DownloadManager does the download itself; the receiver returns as soon as
 * the request is queued.
 */
package com.dallatix.updater.receiver;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.dallatix.updater.BuildConfig;
import com.dallatix.updater.misc.UpdateInfo;

import java.io.File;

public class DownloadReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        UpdateInfo ui = intent.getParcelableExtra("update_info");
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(ui.getDownloadUrl()))
                .setTitle(ui.getName())
                .setDestinationUri(Uri.fromFile(new File(BuildConfig.LOCAL_OTA_PATH, ui.getFileName())));
        ((DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE)).enqueue(request);
    }
}
