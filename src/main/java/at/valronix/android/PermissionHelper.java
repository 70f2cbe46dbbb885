/*
 * Static helpers for the fine location permission: checking it, requesting it with
 * LOCATION_PERMISSION_REQUEST_CODE, and showing a rationale dialog whose OK button requests it
 * again.
 */
package at.valronix.android;

import android.app.Activity;
import android.content.Context;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

public class PermissionHelper {
    /**
     * onRequestPermissionsResult compares this code to pick out the location request.
     */
    public static final int LOCATION_PERMISSION_REQUEST_CODE = 42;

    public static boolean isLocationPermissionGranted(Context ctx) {
        return ctx.checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) ==
                android.content.pm.PackageManager.PERMISSION_GRANTED;
    }

    public static void requestLocationPermission(Activity ctx) {
        ctx.requestPermissions(new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, LOCATION_PERMISSION_REQUEST_CODE);
    }

    /**
     * Treats a false rationale flag as permanent denial; the platform also returns false before
     * any request, so this is meaningful only after a denial.
     */
    public static boolean isLocationPermissionPermanentlyDenied(Activity ctx) {
        return !ctx.shouldShowRequestPermissionRationale(android.Manifest.permission.ACCESS_FINE_LOCATION);
    }

    public static void showLocationPermissionRationale(Activity ctx) {
        AlertDialog dialog = new MaterialAlertDialogBuilder(ctx).setCancelable(true)
                .setTitle(R.string.location_permission_needed_title)
                .setMessage(R.string.location_permission_needed_message)
                .setPositiveButton(R.string.ok, (dialogInterface, i) -> {
                    PermissionHelper.requestLocationPermission(ctx);
                }).setNegativeButton(R.string.cancel, (dialogInterface, i) -> {
                    dialogInterface.cancel();
                }).create();
        dialog.show();
    }
}
