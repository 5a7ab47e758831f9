/*
 * Robolectric tests that drive UpdateCheckService, UpdateActivity and the self-update against a
 * local HTTP server. Each test first writes the files the server should offer with serve. It then
 * runs a check synchronously with run or check and inspects the last broadcast, the saved State,
 * the notifications and the queued downloads. Update timestamps are given relative to NOW, so the
 * build-time comparison in UpdateInfo decides which updates count as newer.
 */
package com.dallatix.updater;

import static android.app.Notification.*;
import static com.dallatix.updater.service.UpdateCheckService.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.*;
import android.content.*;
import android.net.ConnectivityManager;
import android.os.*;
import android.widget.*;

import com.dallatix.updater.misc.State;
import com.dallatix.updater.service.UpdateCheckService;

import java.io.*;
import java.nio.file.Files;
import java.util.List;
import java.util.zip.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class UpdaterTest {

    /**
     * Build time in seconds: NOW itself is not newer than the build, while NOW + 1 is.
     */
    private static final long NOW = Build.TIME / 1000;

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // The device "dev" is why the served folders begin with dev/.
        ShadowSystemProperties.override("ro.product.device", "dev");
        ShadowSystemProperties.override("ro.build.display.id", "100");
        // AsyncTasks run inline on the calling thread, so the self-update finishes within a check.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        try {
            // The server holds its port for the whole JVM, so only the first test starts it; later
            // tests hit BindException and reuse it.
            stubs.UpdateServer.main(new String[] {"target/stub"});
        } catch (java.net.BindException startedByAnEarlierTest) {
        }
    }

    /** Leaves in the stub's dir just these zips (name, timestamp, ...) and changelogs. */
    private static void serve(String dir, Object... files) throws IOException {
        File folder = new File("target/stub", dir);
        folder.mkdirs();
        // Old files are removed first, so serve with no files leaves the folder empty.
        for (File old : folder.listFiles()) {
            old.delete();
        }
        for (int i = 0; i < files.length; i += 2) {
            String name = (String) files[i];
            try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(folder, name)))) {
                // The metadata's incremental is the last dash-separated word of the name:
                // incremental-100-201.zip gives 201.
                zip.putNextEntry(new ZipEntry("META-INF/com/android/metadata"));
                zip.write(("post-timestamp=" + files[i + 1] + "\npost-sdk-level=35\npost-build-incremental="
                        + name.replaceAll(".*-(\\w+)\\.\\w+", "$1")).getBytes());
            }
            // Each changelog's content is its zip's name, which
            // checkKeepsMatchingUpdatesAndNotifies reads back.
            Files.write(new File(folder, name + ".txt").toPath(), name.getBytes());
        }
    }

    private Intent run(Intent intent) {
        // handleIntent runs the check on this thread; idling the main looper then runs what the
        // check posted, such as the self-update task.
        Robolectric.buildIntentService(UpdateCheckService.class, intent).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Broadcasts pile up over a test, so this is the latest one sent so far, not necessarily
        // one from this run.
        return sent.isEmpty() ? null : sent.get(sent.size() - 1);
    }

    private Intent check() {
        return run(new Intent(ACTION_CHECK));
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void checkKeepsMatchingUpdatesAndNotifies() throws Exception {
        // Of the eight zips, 200 and 199 are older than the build, leaving six; the test expects
        // five of those to count as real and four to appear as lines.
        serve("dev/release", "incremental-100-201.zip", NOW + 1, "incremental-0-202.zip", NOW + 2, "incremental-0-203.zip", NOW + 3,
                "incremental-0-204.zip", NOW + 4, "incremental-0-205.zip", NOW + 5, "incremental-100-200.zip", NOW - 2,
                "incremental-0-199.zip", NOW - 1, "incremental-99-206.zip", NOW + 6);
        Intent finished = check();
        assertEquals(6, finished.getIntExtra(EXTRA_UPDATE_COUNT, 0));
        assertEquals(5, finished.getIntExtra(EXTRA_REAL_UPDATE_COUNT, 0));
        assertEquals(6, finished.getIntExtra(EXTRA_NEW_UPDATE_COUNT, 0));
        assertEquals("incremental-0-202.zip", new String(Files.readAllBytes(State.loadState(app).getFirst().getChangeLogFile(app).toPath())));
        Notification shown = notifications().get(0);
        assertEquals("New updates found: 5 new updates, 1 more",
                shown.extras.get(EXTRA_TITLE) + ": " + shown.extras.get(EXTRA_TEXT) + ", " + shown.extras.get(EXTRA_SUMMARY_TEXT));
        assertArrayEquals(new String[] {"205", "204", "203", "202"}, shown.extras.getCharSequenceArray(EXTRA_TEXT_LINES));
        assertNull(shown.actions);
        // A second check finds the same six updates and reports none of them as new.
        assertEquals(0, check().getIntExtra(EXTRA_NEW_UPDATE_COUNT, -1));

        serve("dev/release");
        // The service is not created: queueing the cancel would fail
        assertEquals(Service.START_NOT_STICKY, new UpdateCheckService().onStartCommand(new Intent(ACTION_CANCEL_CHECK), 0, 1));
        // With the server emptied and no network, the check must leave the six saved updates
        // alone.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        check();
        assertEquals(6, State.loadState(app).size());
    }

    @Test
    public void downloadActionOfTheOnlyNewUpdateQueuesIt() throws Exception {
        // A single new update gets a notification whose first action queues its download through
        // DownloadReceiver.
        serve("dev/release", "incremental-100-7.zip", NOW + 7);
        check();
        notifications().get(0).actions[0].actionIntent.send();
        // Delivers the broadcast sent by the action's PendingIntent.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDownloadManager downloads = shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
        ShadowDownloadManager.ShadowRequest request = shadowOf(downloads.getRequest(0));
        assertEquals(1, downloads.getRequestCount());
        assertEquals("http://localhost:8089/dev/release/incremental-100-7.zip", request.getUri().toString());
        assertEquals("/data/data/com.handheldgroup.ota.albatross/incremental-100-7.zip", request.getDestination().getPath());
    }

    @Test
    public void selfUpdateInstallsOnlyANewerBuildWithThePermission() throws Exception {
        // The app endpoint takes the version code from the file name, so the timestamp plays no
        // part here.
        serve("app", "updater-3091600.apk", 0);
        // Without INSTALL_PACKAGES, the last broadcast stays the check's own finished intent.
        assertEquals(ACTION_CHECK_FINISHED, check().getAction());
        shadowOf(app).grantPermissions(Manifest.permission.INSTALL_PACKAGES);
        // With the permission, the session commit's SELF_UPDATE_INSTALLED broadcast comes last.
        assertEquals("com.dallatix.updater.action.SELF_UPDATE_INSTALLED", check().getAction());
        serve("app", "updater-3091599.apk", 0);
        // 3091599 is not above the app's version code, so no install happens.
        assertEquals(ACTION_CHECK_FINISHED, check().getAction());
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void screenChecksAndShowsUpdates() throws Exception {
        serve("dev/release", "incremental-100-301.zip", NOW + 1, "incremental-0-302.zip", NOW + 2);
        serve("dev/beta", "incremental-100-303.zip", NOW + 3);
        // setup runs create, start and resume, so the receiver is registered and the activity is
        // marked active.
        ActivityController<UpdateActivity> controller = Robolectric.buildActivity(UpdateActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        UpdateActivity activity = controller.get();
        assertEquals("Last check: never", text(activity, R.id.last_check));

        activity.findViewById(R.id.check_now).performClick();
        // The click only records a started service; running it here delivers the finished
        // broadcast to the activity.
        run(shadowOf(app).getNextStartedService());
        System.out.println(text(activity, R.id.last_check) + "\n" + text(activity, R.id.updates));
        assertEquals("302\n301\n", text(activity, R.id.updates));
        assertNotEquals("Last check: never", text(activity, R.id.last_check));
        // No notification is posted while the screen is active.
        assertTrue(notifications().isEmpty());

        ((RadioGroup) activity.findViewById(R.id.channels)).getChildAt(2).performClick();
        // Child 2 selects the beta folder, and pausing unregisters the receiver and clears the
        // active flag before the next check.
        controller.pause();
        activity.findViewById(R.id.check_now).performClick();
        run(shadowOf(app).getNextStartedService());
        controller.resume();
        // Only the refresh in resume shows beta's 303.
        assertEquals("303\n", text(activity, R.id.updates));
        // This check ran while paused, so a notification was posted, and it opens UpdateActivity.
        assertEquals(UpdateActivity.class.getName(), shadowOf(notifications().get(0).contentIntent).getSavedIntent().getComponent().getClassName());
    }
}
