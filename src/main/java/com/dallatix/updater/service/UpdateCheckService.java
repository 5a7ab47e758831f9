/*
 * Runs one background update check per queued intent. First, when INSTALL_PACKAGES is granted, it
 * starts a self-update check. It then posts to the update server, parses the XML reply into
 * UpdateInfo objects, keeps only the entries whose file name fits the installed incremental,
 * caches missing changelogs and writes three counts into the result intent. The kept list is saved
 * through State, so the next run can tell which updates are new. When updates newer than the
 * installed build exist and the main activity is not active, a notification lists up to four of
 * them, newest first. ACTION_CHECK_FINISHED is broadcast on every path except the offline early
 * return.
 */
package com.dallatix.updater.service;

import android.Manifest;
import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;

import com.dallatix.updater.BuildConfig;
import com.dallatix.updater.R;
import com.dallatix.updater.UpdateActivity;
import com.dallatix.updater.UpdateApplication;
import com.dallatix.updater.misc.State;
import com.dallatix.updater.misc.UpdateInfo;
import com.dallatix.updater.receiver.DownloadReceiver;
import com.dallatix.updater.utils.SelfUpdateCheckTask;
import com.dallatix.updater.utils.Utils;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringReader;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Helper service for checking for new updates in the background, shows
 * notification if any new updates are found
 */
public class UpdateCheckService extends IntentService {

    private static final String TAG = "UpdateCheckService";
    private static final boolean TESTING_DOWNLOAD = false;

    public static final String ACTION_CHECK = "com.dallatix.updater.action.CHECK";
    public static final String ACTION_CANCEL_CHECK = "com.dallatix.updater.action.CANCEL_CHECK";
    /**
     * Broadcast at the end of a check. It carries the count extras only when the server check
     * succeeded, so receivers should read them with a default.
     */
    public static final String ACTION_CHECK_FINISHED = "com.dallatix.updater.action.UPDATE_CHECK_FINISHED";

    /**
     * EXTRA_UPDATE_COUNT counts every matching update, EXTRA_REAL_UPDATE_COUNT those newer than
     * installed, and EXTRA_NEW_UPDATE_COUNT those absent from the previously saved state.
     */
    public static final String EXTRA_UPDATE_COUNT = "update_count";
    public static final String EXTRA_REAL_UPDATE_COUNT = "real_update_count";
    public static final String EXTRA_NEW_UPDATE_COUNT = "new_update_count";

    /**
     * Maximum number of update names shown as inbox lines; the rest are summarized in one line.
     */
    private static final int EXPANDED_NOTIFICATION_UPDATE_COUNT = 4;

    public UpdateCheckService() {
        super("UpdateCheckService");
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // A cancel request is consumed here without calling super, so it is never queued and
        // onHandleIntent never sees it.
        if (TextUtils.equals(intent.getAction(), ACTION_CANCEL_CHECK)) {
            return START_NOT_STICKY;
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        Context context = this;

        // Returns before any broadcast, so listeners get no ACTION_CHECK_FINISHED when offline.
        if (!Utils.isOnline(context)) {
            Log.i(TAG, "Could not check for updates. Not connected to the network.");
            return;
        }

        if (ContextCompat.checkSelfPermission(context, Manifest.permission.INSTALL_PACKAGES) ==
                PackageManager.PERMISSION_GRANTED) {
            // The handler is bound to the main looper, so anything the task posts to it runs on
            // the main thread rather than this worker thread.
            SelfUpdateCheckTask.runSelfUpdateCheck(context, new Handler(getMainLooper()));
        } else {
            Log.d(TAG, "SelfUpdateCheckTask: skipping self-update because we are missing " +
                    "the INSTALL_PACKAGES permission");
        }

        LinkedList<UpdateInfo> availableUpdates;

        final Intent updateFinishedIntent = new Intent(ACTION_CHECK_FINISHED);
        try {
            availableUpdates = getAvailableUpdatesAndFillIntent(updateFinishedIntent);
        } catch (final Exception e) {
            Log.e(TAG, "Could not check for updates", e);
            availableUpdates = null;
        }

        if (availableUpdates == null) {
            sendBroadcast(updateFinishedIntent);
            return;
        }

        final Date lastCheckDate = new Date();
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The last-check time and the boot-check flag are written only after a successful check.
        prefs.edit()
                .putLong("pref_last_update_check", lastCheckDate.getTime())
                .putBoolean("boot_check_completed", true)
                .apply();

        // Reads back the count that getAvailableUpdatesAndFillIntent stored in the intent.
        int realUpdateCount = updateFinishedIntent.getIntExtra(EXTRA_REAL_UPDATE_COUNT, 0);
        final UpdateApplication updaterApplication = (UpdateApplication) context.getApplicationContext();
        Log.i(TAG, "The update check successfully completed at " + lastCheckDate + " and found " + availableUpdates.size() +
                " updates (" + realUpdateCount + " newer than installed)");

        // Skips the notification while the main activity is in front, since that screen shows the
        // result itself.
        if (realUpdateCount != 0 && !updaterApplication.isMainActivityActive()) {
            final Intent notificationIntent = new Intent(context, UpdateActivity.class);
            notificationIntent.putExtra("update_list_updated", true);
            final PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_ONE_SHOT);

            Resources res = getResources();
            String text = res.getQuantityString(R.plurals.not_new_updates_found_body, realUpdateCount, realUpdateCount);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setWhen(System.currentTimeMillis())
                    .setTicker(res.getString(R.string.not_new_updates_found_ticker))
                    .setContentTitle(res.getString(R.string.not_new_updates_found_title))
                    .setContentText(text)
                    .setContentIntent(contentIntent)
                    .setAutoCancel(true);

            // Rebuilds the newer-than-installed subset with the same test used for
            // realUpdateCount, so count normally equals realUpdateCount.
            final LinkedList<UpdateInfo> newUpdates = new LinkedList<>();
            for (UpdateInfo ui : availableUpdates) {
                if (ui.isNewerThanInstalled(context)) {
                    newUpdates.add(ui);
                }
            }
            // Newest updates first
            Collections.sort(newUpdates, new Comparator<UpdateInfo>() {
                @Override
                public int compare(UpdateInfo update1, UpdateInfo update2) {
                    long date1 = update1.getDate();
                    long date2 = update2.getDate();
                    // Sorts in descending order: when date1 < date2 it returns 1, so later dates
                    // come first. Comparing rather than subtracting avoids long overflow when
                    // turning the difference into an int.
                    return date1 == date2 ? 0 : date1 < date2 ? 1 : -1;
                }
            });

            NotificationCompat.InboxStyle inbox = new NotificationCompat.InboxStyle(builder)
                    .setBigContentTitle(text);
            int count = newUpdates.size();
            int added = 0;
            // Worked example: with 6 new updates, 4 names become lines, added is 4, and the
            // summary reports the remaining 2.
            for (UpdateInfo update : newUpdates) {
                if (added < EXPANDED_NOTIFICATION_UPDATE_COUNT) {
                    inbox.addLine(update.getName());
                    added++;
                } else {
                    break;
                }
            }
            if (added != count) {
                int remaining = count - added;
                inbox.setSummaryText(res.getQuantityString(R.plurals.not_additional_count, remaining, remaining));
            }
            builder.setStyle(inbox);
            // The badge number is the total of all matching updates, not just the newer ones.
            builder.setNumber(availableUpdates.size());

            // Only a single new update gets a direct download action, because the action can carry
            // just one UpdateInfo.
            if (count == 1) {
                Intent downloadIntent = new Intent(context, DownloadReceiver.class);
                downloadIntent.setAction("com.dallatix.updater.action.START_DOWNLOAD");
                downloadIntent.putExtra("update_info", (Parcelable) newUpdates.getFirst());

                PendingIntent downloadIntentPI = PendingIntent.getBroadcast(context, 0,
                        downloadIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
                builder.addAction(R.mipmap.ic_tab_download, res.getString(R.string.not_action_download),
                        downloadIntentPI);
            }
            if (getResources().getBoolean(R.bool.notification_on_update)) {
                final NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                // The title's resource ID doubles as the notification ID, so each new result
                // replaces the previous notification.
                nm.notify(R.string.not_new_updates_found_title, builder.build());
            }
        }

        // Now that we updated the preferences, send the result broadcast
        sendBroadcast(updateFinishedIntent);
    }

    private void addRequestHeaders(final Request.Builder requestBuilder) {
        String userAgent = Utils.getUserAgentString(this);
        // The User-Agent is added only when Utils returns one; no-cache is always sent so
        // intermediaries do not serve a stale list.
        if (userAgent != null) {
            requestBuilder.addHeader("User-Agent", userAgent);
        }
        requestBuilder.addHeader("Cache-Control", "no-cache");
    }

    private String getServerURI(final String device, final String type) {
        // Both values are URI-encoded; device "abc" and channel "beta" give the base URL followed
        // by "?device=abc&channel=beta".
        return getString(R.string.conf_update_server_url_def)
            + "?device=" + Uri.encode(device)
            + "&channel=" + Uri.encode(type);
    }

    private LinkedList<UpdateInfo> getAvailableUpdatesAndFillIntent(final Intent intent) throws IOException, ParserConfigurationException, SAXException {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // Maps the preference to a channel: 0 is release, 1 extras, 2 beta, -1 reads the channel
        // from a system property, and any other value falls back to release.
        int updateTypes = prefs.getInt("pref_update_types", 0);
        String channel;
        if (updateTypes == 0) {
            channel = "release";
        } else if (updateTypes == 1) {
            channel = "extras";
        } else if (updateTypes == 2) {
            channel = "beta";
        } else if (updateTypes == -1) {
            channel = Utils.getPropValue("handheld.update.customchannel",null);
        } else {
            channel = "release";
        }

        // Uses Build.PRODUCT when the configured device property cannot be read.
        final String device = Utils.getPropValue(BuildConfig.DEVICE_PROP_KEY, Build.PRODUCT);

        final String serverUrl = getServerURI(device, channel);

        final OkHttpClient client = new OkHttpClient();
        final Request.Builder requestBuilder = new Request.Builder()
                .url(serverUrl).post(Utils.buildTrackingPayload());
        addRequestHeaders(requestBuilder);

        Log.v(TAG, "GET " + serverUrl);

        // A blocking call is acceptable here because onHandleIntent runs on the IntentService
        // worker thread.
        Response response = client.newCall(requestBuilder.build()).execute();

        DocumentBuilder documentBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
        Document doc = documentBuilder.parse(new InputSource(new StringReader(response.body().string())));

        String incremental = Utils.getIncremental();

        LinkedList<UpdateInfo> updates = new LinkedList<>();

        // Parse XML file
        NodeList updateList = doc.getElementsByTagName("update");
        for(int i=0; i<updateList.getLength();i++) {
            UpdateInfo ui = parseUpdateXMLNode(updateList.item(i));

            // Example: with installed incremental 5 and a server entry with incremental 7, pattern
            // is "incremental-5-7.zip" and pattern2 is "incremental-0-7.zip".
            String pattern = "incremental-"+incremental+"-"+ui.getIncremental()+".zip";
            String pattern2 = "incremental-0-"+ui.getIncremental()+".zip";

            Log.v(TAG,"Update must match "+pattern+" or "+pattern2+"! is: "+ui.getFileName());

            // An exact match for the installed incremental is accepted whatever its version. A
            // package built from 0 is accepted only when it is newer than the installed build.
            if(ui.getFileName().equals(pattern)) { //incremental update zip names match with current version
                updates.add(ui);
            } else if (ui.getFileName().equals(pattern2) && ui.isNewerThanInstalled(this)) { //update from version 0, only taken when newer than installed
                updates.add(ui);
            }
        }

        // The previous run's list; contains() depends on UpdateInfo equality to decide which
        // updates count as new.
        LinkedList<UpdateInfo> lastUpdates = State.loadState(this);
        int realUpdateCount = 0;
        int newUpdateCount = 0;
        for (UpdateInfo ui : updates) {
            if (!lastUpdates.contains(ui)) {
                newUpdateCount++;
            }
            if (ui.isNewerThanInstalled(this)) {
                realUpdateCount++;
            }

            // Store the changelog
            File changelog = ui.getChangeLogFile(this);
            // Changelogs are cached on disk and fetched only when missing. A failed fetch leaves
            // no file, so it is retried on the next check.
            if (!changelog.exists()) {
                fetchChangeLog(ui,ui.getChangeLogUrl());
            }
        }
        intent.putExtra(EXTRA_UPDATE_COUNT, updates.size());
        intent.putExtra(EXTRA_REAL_UPDATE_COUNT, realUpdateCount);
        intent.putExtra(EXTRA_NEW_UPDATE_COUNT, newUpdateCount);
        // Saved only after the new-update count is computed, because that count needs the old
        // state.
        State.saveState(this, updates);
        return updates;
    }

    /**
     * Get the text from XML Node
     * @param node The Node which should be read
     * @param tagName The tag which contains the data we want to read
     * @return Value of tag as String
     */
    public String getNodeValue(Node node, String tagName) {
        // Returns the text of the first matching child tag. A missing tag or an empty element
        // makes item(0) return null, and the resulting NullPointerException aborts the whole check
        // through the caller's catch.
        return ((Element) node).getElementsByTagName(tagName).item(0).getChildNodes().item(0).getNodeValue();
    }

    private UpdateInfo parseUpdateXMLNode(final Node item) {
        String fileName = getNodeValue(item,"filename");
        String downloadUrl = getNodeValue(item,"url");
        String md5 = getNodeValue(item,"md5sum");
        // Numeric fields go through Integer/Long.valueOf, so malformed text throws
        // NumberFormatException and fails the entire check, not just this entry.
        int apiLevel = Integer.valueOf(getNodeValue(item,"api_level"));
        long ts = Long.valueOf(getNodeValue(item,"timestamp"));
        String incremental = getNodeValue(item,"incremental");
        String changeLogUrl = getNodeValue(item,"changes");
        long size = Long.valueOf(getNodeValue(item,"size"));
        return new UpdateInfo(fileName,ts,apiLevel,downloadUrl,md5,incremental,changeLogUrl,size);
    }

    /**
     * Failures stay local: an unsuccessful status returns without writing, and an IOException is
     * only printed, so one bad changelog does not abort the update check.
     */
    private void fetchChangeLog(UpdateInfo ui, String changeLogUrl) {
        Log.d(TAG,"Getting change log for "+ui+", url "+changeLogUrl);
        OkHttpClient client = new OkHttpClient();
        Request.Builder requestBuilder = new Request.Builder()
                .url(changeLogUrl);

        Request request = requestBuilder.build();
        Response response = null;
        try {
            response = client.newCall(request).execute();
            if (!response.isSuccessful()) {
                return;
            }
            String changeLog = response.body().string();
            BufferedWriter writer = new BufferedWriter(new FileWriter(ui.getChangeLogFile(this)));
            writer.append(changeLog);
            writer.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }
}
