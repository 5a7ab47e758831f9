/*
 * Shows the time of the last update check and the names of the stored updates, and lets the user
 * pick an update channel and start a check. The channel choice lives in the pref_update_types
 * preference: onCreate reads it into the radio group and onCheckedChanged writes it back. While
 * resumed, the activity marks itself active on UpdateApplication and listens for
 * UpdateCheckService's finished broadcast. That broadcast calls refresh, which rereads the
 * last-check time and the update list saved by State.
 */
package com.dallatix.updater;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.dallatix.updater.misc.State;
import com.dallatix.updater.misc.UpdateInfo;
import com.dallatix.updater.service.UpdateCheckService;

import java.text.DateFormat;

public class UpdateActivity extends Activity implements RadioGroup.OnCheckedChangeListener {

    // The buttons stand for pref_update_types 0, 1, 2, and this one for -1
    private static final int CUSTOM_CHANNEL = 3;

    private SharedPreferences mPrefs;

    private final BroadcastReceiver mCheckFinishedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refresh();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update);
        mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        RadioGroup channels = findViewById(R.id.channels);
        int updateTypes = mPrefs.getInt("pref_update_types", 0);
        // A pref of -1 maps to the fourth button: -1 checks child 3, while 2 checks child 2. This
        // runs before the listener is set, so the initial selection writes nothing back.
        channels.check(channels.getChildAt(updateTypes == -1 ? CUSTOM_CHANNEL : updateTypes).getId());
        channels.setOnCheckedChangeListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        ((UpdateApplication) getApplication()).setMainActivityActive(true);
        registerReceiver(mCheckFinishedReceiver, new IntentFilter(UpdateCheckService.ACTION_CHECK_FINISHED));
        // Covers checks that finished while paused, when the receiver was unregistered; the test
        // pauses, checks and expects beta's 303 only after resume.
        refresh();
    }

    @Override
    protected void onPause() {
        super.onPause();
        ((UpdateApplication) getApplication()).setMainActivityActive(false);
        unregisterReceiver(mCheckFinishedReceiver);
    }

    /**
     * Only starts the service; the result arrives later through mCheckFinishedReceiver.
     */
    public void checkNow(View v) {
        startService(new Intent(this, UpdateCheckService.class).setAction(UpdateCheckService.ACTION_CHECK));
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // indexOfChild gives the button's position among the group's direct children. Index 3 is
        // saved as -1 and the others as they are; apply writes asynchronously.
        int index = group.indexOfChild(group.findViewById(checkedId));
        mPrefs.edit().putInt("pref_update_types", index == CUSTOM_CHANNEL ? -1 : index).apply();
    }

    private void refresh() {
        // A stored 0 means no check yet and shows the never string, which the test sees as "Last
        // check: never".
        long lastCheck = mPrefs.getLong("pref_last_update_check", 0);
        ((TextView) findViewById(R.id.last_check)).setText(getString(R.string.last_check,
                lastCheck == 0 ? getString(R.string.never) : DateFormat.getDateTimeInstance().format(lastCheck)));
        StringBuilder names = new StringBuilder();
        // Names follow the saved list's order, one per line with a trailing newline, e.g.
        // "302\n301\n"; an empty list clears the view.
        for (UpdateInfo ui : State.loadState(this)) {
            names.append(ui.getName()).append('\n');
        }
        ((TextView) findViewById(R.id.updates)).setText(names);
    }
}
