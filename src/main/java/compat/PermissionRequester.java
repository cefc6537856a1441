/*
 * Forwards a runtime-permission request to the activity unchanged; requestCode comes back with the
 * result so the caller can match it.
 */
package compat;

import android.app.Activity;

public final class PermissionRequester {
    /**
     * Asks for runtime permissions; the answer arrives in onRequestPermissionsResult.
     */
    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
