package com.synotra.synotra;

import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;

/**
 * Base of the full-screen scanner: onCameraPermissionGranted runs once the camera permission is
 * held, at once or after the user grants it. After a refusal it is not asked for again.
 */
public abstract class CameraPermissionActivity extends AppCompatActivity {

    private static final int CAMERA_REQUEST = 2;
    private boolean refused = false;

    public abstract void onCameraPermissionGranted();

    protected void requestCameraPermission() {
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            onCameraPermissionGranted();
        } else if (!refused) {
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.CAMERA}, CAMERA_REQUEST);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == CAMERA_REQUEST) {
            refused = grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED;
            if (!refused) {
                onCameraPermissionGranted();
            }
        }
    }
}
