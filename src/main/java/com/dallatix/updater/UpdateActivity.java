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
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.dallatix.updater.misc.State;
import com.dallatix.updater.misc.UpdateInfo;
import com.dallatix.updater.service.UpdateCheckService;

import java.text.DateFormat;
import java.util.Date;

/**
 * Shows the last check and the updates it found, and lets the user pick the channel and check now
 */
public class UpdateActivity extends Activity implements View.OnClickListener, RadioGroup.OnCheckedChangeListener {

    private static final int CUSTOM_CHANNEL_INDEX = 3;

    private SharedPreferences mPrefs;
    private TextView mLastCheck;
    private ArrayAdapter<String> mUpdates;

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
        mLastCheck = (TextView) findViewById(R.id.last_check);
        mUpdates = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        ((ListView) findViewById(R.id.update_list)).setAdapter(mUpdates);

        RadioGroup channels = (RadioGroup) findViewById(R.id.channels);
        int updateTypes = mPrefs.getInt("pref_update_types", 0);
        ((RadioButton) channels.getChildAt(updateTypes == -1 ? CUSTOM_CHANNEL_INDEX : updateTypes)).setChecked(true);
        channels.setOnCheckedChangeListener(this);
        findViewById(R.id.check_now).setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        ((UpdateApplication) getApplication()).setMainActivityActive(true);
        registerReceiver(mCheckFinishedReceiver, new IntentFilter(UpdateCheckService.ACTION_CHECK_FINISHED));
        refresh();
    }

    @Override
    protected void onPause() {
        super.onPause();
        ((UpdateApplication) getApplication()).setMainActivityActive(false);
        unregisterReceiver(mCheckFinishedReceiver);
    }

    @Override
    public void onClick(View v) {
        startService(new Intent(this, UpdateCheckService.class).setAction(UpdateCheckService.ACTION_CHECK));
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        int index = group.indexOfChild(group.findViewById(checkedId));
        mPrefs.edit().putInt("pref_update_types", index == CUSTOM_CHANNEL_INDEX ? -1 : index).apply();
    }

    private void refresh() {
        long lastCheck = mPrefs.getLong("pref_last_update_check", 0);
        mLastCheck.setText(getString(R.string.last_check, lastCheck == 0 ? getString(R.string.never)
                : DateFormat.getDateTimeInstance().format(new Date(lastCheck))));
        mUpdates.clear();
        for (UpdateInfo ui : State.loadState(this)) {
            mUpdates.add(ui.getName());
        }
    }
}
