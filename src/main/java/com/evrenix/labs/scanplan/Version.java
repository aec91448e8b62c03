/*
 * Builds a version label from this package's PackageInfo; for example, versionName 2.1 with
 * versionCode 14 gives "ver. 2.1 rev. 14".
 */
package com.evrenix.labs.scanplan;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class Version {
    public String getVersionInfo(Context context) {
        String version = "";
        // If the package lookup fails, the label keeps an empty name and -1, giving "ver.  rev.
        // -1".
        int versionCode = -1;
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = pInfo.versionName;
            versionCode = pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return String.format("ver. %s rev. %d", version, versionCode);
    }
}
