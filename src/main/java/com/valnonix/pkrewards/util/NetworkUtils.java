/*
 * Checks for a usable connection in two ways that share one test: the network state, Wi-Fi state
 * and Internet permissions must be granted, and the active network must be connected. checkNetwork
 * also tells the user why the test failed with a toast, while isNetworkAvailable only returns the
 * result.
 */
package com.valnonix.pkrewards.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

import com.bfusion.pkrewards.R;

public class NetworkUtils {

    /**
     * Returns true only with all three permissions granted and a connected active network.
     * Otherwise it shows a long toast saying either that permission is denied or that there is no
     * connection, and returns false. A null context returns false with no toast.
     */
    public static boolean checkNetwork(Context context) {
        String message;

        if (context != null) {
            if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_NETWORK_STATE) == PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_WIFI_STATE) == PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(context, android.Manifest.permission.INTERNET) == PackageManager.PERMISSION_GRANTED) {
                ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo activeNetwork;
                if (connectivityManager != null) {
                    activeNetwork = connectivityManager.getActiveNetworkInfo();
                    if (activeNetwork != null && activeNetwork.isConnected())
                        return true;
                    else
                        message = context.getString(R.string.no_internet_connection);
                } else
                    message = context.getString(R.string.no_internet_connection);
            } else
                message = context.getString(R.string.permission_denied);

            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
        }

        return false;
    }

    /**
     * Runs the same test without a toast or a null check on context; missing permissions or a
     * missing connection manager give false.
     */
    public static boolean isNetworkAvailable(Context context) {
        boolean check = false;
        if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_NETWORK_STATE) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_WIFI_STATE) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(context, android.Manifest.permission.INTERNET) == PackageManager.PERMISSION_GRANTED) {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork;
            if (connectivityManager != null) {
                activeNetwork = connectivityManager.getActiveNetworkInfo();
                check = activeNetwork != null && activeNetwork.isConnected();
            }
        }
        return check;
    }
}
