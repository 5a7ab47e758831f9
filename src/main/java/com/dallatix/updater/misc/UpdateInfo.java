/*
 * Describes one update offered by the server: its file name, timestamp in seconds, download and
 * changelog URLs, MD5 and incremental. It is Serializable so that State can store lists of it. Its
 * Parcelable form simply wraps that serialized form so that it can ride in intent extras, as
 * DownloadReceiver reads it. Two updates are equal when both file name and MD5 match.
 */
package com.dallatix.updater.misc;

import android.content.Context;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.io.File;
import java.io.Serializable;

public class UpdateInfo implements Parcelable, Serializable {

    private final String mFileName;
    private final long mTimestamp;
    private final String mDownloadUrl;
    private final String mMd5;
    private final String mIncremental;
    private final String mChangeLogUrl;

    public UpdateInfo(String fileName, long timestamp, int apiLevel, String downloadUrl, String md5,
            String incremental, String changeLogUrl, long size) {
        mFileName = fileName;
        mTimestamp = timestamp;
        mDownloadUrl = downloadUrl;
        mMd5 = md5;
        mIncremental = incremental;
        mChangeLogUrl = changeLogUrl;
    }

    public String getFileName() { return mFileName; }

    public String getIncremental() { return mIncremental; }

    public String getChangeLogUrl() { return mChangeLogUrl; }

    public long getDate() { return mTimestamp; }

    /**
     * The name shown in lists and used as the download title is the incremental string.
     */
    public String getName() { return mIncremental; }

    public String getDownloadUrl() { return mDownloadUrl; }

    /**
     * The timestamp is in seconds and Build.TIME is in milliseconds. With Build.TIME 10500, a
     * timestamp of 10 (10000 ms) is not newer and 11 is; the test's NOW, Build.TIME / 1000, rounds
     * down and so never counts as newer.
     */
    public boolean isNewerThanInstalled(Context context) {
        return mTimestamp * 1000 > Build.TIME;
    }

    /**
     * Changelogs live in the cache directory under the update's file name plus .changelog, e.g.
     * incremental-0-202.zip.changelog.
     */
    public File getChangeLogFile(Context context) {
        return new File(context.getCacheDir(), mFileName + ".changelog");
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof UpdateInfo && TextUtils.equals(mFileName, ((UpdateInfo) o).mFileName)
                && TextUtils.equals(mMd5, ((UpdateInfo) o).mMd5);
    }

    @Override
    public int hashCode() {
        // Built from the same two fields as equals, so equal objects hash alike; null fields
        // concatenate as "null".
        return (mFileName + mMd5).hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeSerializable(this);
    }

    public static final Parcelable.Creator<UpdateInfo> CREATOR = new Parcelable.Creator<UpdateInfo>() {
        @Override
        public UpdateInfo createFromParcel(Parcel in) {
            // Reads back exactly what writeToParcel stored, so both ends rely on the same
            // serialized form.
            return (UpdateInfo) in.readSerializable();
        }

        @Override
        public UpdateInfo[] newArray(int size) {
            return new UpdateInfo[size];
        }
    };
}
