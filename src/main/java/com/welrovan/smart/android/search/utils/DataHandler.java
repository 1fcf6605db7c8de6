/*
 * A process-wide singleton that holds the application context and closes the theme database on
 * request.
 */
package com.welrovan.smart.android.search.utils;

import android.content.Context;

import com.welrovan.smart.android.dytheme.db.DyThemesDatabase;

/**
 * The app's open data connections.
 */
public class DataHandler {
    /**
     * Created on the first get call and kept for the life of the process.
     */
    private static DataHandler INSTANCE;
    private final Context mContext;

    private DataHandler(Context context) {
        // Keeping the application context means the singleton never holds on to an activity.
        mContext = context.getApplicationContext();
    }

    public static synchronized DataHandler get(Context context) {
        if (INSTANCE == null) INSTANCE = new DataHandler(context);
        return INSTANCE;
    }

    public void disconnectAll() {
        DyThemesDatabase.getInstance(mContext).close();
    }
}
