package com.cydalor.axact;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;

class PermissionUtils {

    /**
     * Asks only for storage, phone-state and location permissions. The network and wake-lock
     * permissions that CydalorService checks are not requested here.
     */
    public static boolean validate(Activity context) {
        ArrayList<String> toRemove = new ArrayList<>();
        ArrayList<String> permissions = new ArrayList<>();
        permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        permissions.add(Manifest.permission.READ_PHONE_STATE);
        permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);

        // Skip permissions that are already granted or need a rationale; request the rest and return true if any were requested.
        for (String p: permissions) {
            // A permission the user denied before needs a rationale, so it is also dropped from the
            // request.
            boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(context,p);
            if (showRationale || (ContextCompat.checkSelfPermission(context,p) == PackageManager.PERMISSION_GRANTED)) {
                toRemove.add(p);
            }
        }

        if (toRemove.size()>0)
                permissions.removeAll(toRemove);

        if (permissions.size()>0)
        {
            String[] p = new String[permissions.size()];
            permissions.toArray(p);
            // The activity's onRequestPermissionsResult receives request code 1. This returns
            // before the user answers.
            ActivityCompat.requestPermissions(context,p,1);
            return true;
        }
        return false;
    }
}
