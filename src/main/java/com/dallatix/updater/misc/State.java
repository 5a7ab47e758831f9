/*
 * Persists the list of known updates by Java-serializing it to updater.state in the app's files
 * directory. Each save replaces the whole file, and each load builds a new list from it.
 */
package com.dallatix.updater.misc;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.LinkedList;

public class State {

    private static final String TAG = "State";
    private static final String FILENAME = "updater.state";

    /**
     * Failures are only logged; the caller is not told.
     */
    public static void saveState(Context context, LinkedList<UpdateInfo> updates) {
        try (ObjectOutputStream oos = new ObjectOutputStream(
                new FileOutputStream(new File(context.getFilesDir(), FILENAME)))) {
            oos.writeObject(updates);
        } catch (IOException e) {
            Log.e(TAG, "Could not save state", e);
        }
    }

    @SuppressWarnings("unchecked")
    public static LinkedList<UpdateInfo> loadState(Context context) {
        try (ObjectInputStream ois = new ObjectInputStream(
                new FileInputStream(new File(context.getFilesDir(), FILENAME)))) {
            return (LinkedList<UpdateInfo>) ois.readObject();
        } catch (IOException | ClassNotFoundException e) {
            return new LinkedList<>();
        }
    }
}
