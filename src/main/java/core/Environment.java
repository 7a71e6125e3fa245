/*
 * Static helpers that query device state through the application context: the first account name
 * that looks like an email, airplane mode, network connectivity and this package's own
 * PackageInfo. The connectivity manager and content resolver are fetched lazily and cached in
 * static fields. Every helper therefore needs AntiSpyApplication.onCreate to have run first.
 */
package core;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.util.Patterns;

import java.util.regex.Pattern;

public class Environment {

    private static ConnectivityManager mConnectivityManager;
    private static ContentResolver mContentResolver;

    public static String getUserEmail() {
        // Three outcomes are possible. It returns "" when GET_ACCOUNTS is not granted, the first
        // account name matching the email pattern, or "none" when no account matches or there are
        // no accounts.
        String user_email = "none";
        Pattern emailPattern = Patterns.EMAIL_ADDRESS;

        if (ContextCompat.checkSelfPermission(AntiSpyApplication.getContext(), Manifest.permission.GET_ACCOUNTS) == PackageManager.PERMISSION_GRANTED) {
            Account[] accounts = AccountManager.get(AntiSpyApplication.getContext()).getAccounts();

            for (Account account : accounts) {
                if (emailPattern.matcher(account.name).matches()) {
                    user_email = account.name;
                    break;
                }
            }
        } else {
            return "";
        }
        return user_email;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private static boolean isAirplaneModeOn() {
        // Before API 17 the flag lives in Settings.System, and from API 17 in Settings.Global; an
        // absent setting reads as 0, meaning off.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return Settings.System.getInt(getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0) != 0;
        } else {
            return Settings.Global.getInt(getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
        }
    }

    public static boolean isOnline() {
        android.net.NetworkInfo networkInfo = getConnectivityManager().getActiveNetworkInfo();
        // A null network means no active connection; a link that is still connecting also counts
        // as online.
        return networkInfo != null && networkInfo.isConnectedOrConnecting();
    }

    public static PackageInfo getPackageInfo() {
        PackageInfo info;
        try {
            info = AntiSpyApplication.getContext().getPackageManager().getPackageInfo(AntiSpyApplication.getContext().getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            // Returns null if the package manager cannot resolve this app's own package name, so
            // callers must handle null.
            info = null;
        }
        return info;
    }

    //==============================================================================================
    //region static property
    private static ConnectivityManager getConnectivityManager() {
        // Fetched on first use and kept in the static field for later calls.
        if (mConnectivityManager == null) {
            mConnectivityManager = (ConnectivityManager) AntiSpyApplication.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        }
        return mConnectivityManager;
    }

    private static ContentResolver getContentResolver() {
        if (mContentResolver == null) {
            mContentResolver = AntiSpyApplication.getContext().getContentResolver();
        }
        return mContentResolver;
    }
    //endregion
}
