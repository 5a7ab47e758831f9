/*
 * Holds one in-memory flag, set by UpdateActivity while it is resumed, which other components read
 * through isMainActivityActive.
 */
package com.dallatix.updater;

import android.app.Application;

public class UpdateApplication extends Application {

    private boolean mMainActivityActive;

    public boolean isMainActivityActive() { return mMainActivityActive; }

    public void setMainActivityActive(boolean active) { mMainActivityActive = active; }
}
