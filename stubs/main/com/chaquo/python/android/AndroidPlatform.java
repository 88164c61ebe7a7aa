/*
 * Stand-in for Chaquopy's com.chaquo.python.android.AndroidPlatform, which is not served here: it
 * tells Python where the app's files folder is, which becomes HOME.
 */
package com.chaquo.python.android;

import android.content.Context;

public class AndroidPlatform {
    private final Context contesto;

    public AndroidPlatform(Context contesto) {
        this.contesto = contesto.getApplicationContext();
    }

    public String getHome() {
        return contesto.getFilesDir().getAbsolutePath();
    }
}
