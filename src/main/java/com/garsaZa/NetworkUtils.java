/*
 * Reports whether the active network is connected, using the static application context, which
 * must be set before isOnline is first called.
 */
package com.garsaZa;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtils {

    // The application context, handed over by AudioplayerApplication at start-up.
    static Context context;

    public static boolean isOnline() {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }
}
