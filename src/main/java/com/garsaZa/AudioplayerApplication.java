/*
 * Hands the application context to NetworkUtils as the app starts.
 */
package com.garsaZa;

import android.app.Application;

public class AudioplayerApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        NetworkUtils.context = getApplicationContext();
    }
}
