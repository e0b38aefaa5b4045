/*
 * When both permissions are already held, the activity forwards at once; otherwise it asks for
 * them and decides in the result callback. The result callback finishes the activity in every
 * case, after starting MainActivity only when nothing was refused.
 */
package com.lorlalin.timercamera.myapplication;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.lorlalin.timercamera.R;

/**
 * Asks for the camera and storage permissions that every screen needs; once both are granted it goes
 * on to {@link MainActivity}, and when one is refused it says why.
 */
public class CameraExampleActivity extends AppCompatActivity {
    private static final int REQUEST_PERMISSIONS = 1;
    private static final String[] PERMISSIONS = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both permissions must be granted; holding only one still leads to the request.
        if (ContextCompat.checkSelfPermission(this, PERMISSIONS[0]) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this, PERMISSIONS[1]) == PackageManager.PERMISSION_GRANTED) {
            startActivity(new Intent(this, MainActivity.class));
            finish();
        } else if (savedInstanceState == null) {
            ActivityCompat.requestPermissions(this, PERMISSIONS, REQUEST_PERMISSIONS);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        String refused = "";
        // The loop builds one line per refused permission, and any permission other than CAMERA
        // gets the storage text. Refusing both, for example, gives the camera line and then the
        // storage line, in the order of the arrays.
        for (int i = 0; i < permissions.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                refused += getString(Manifest.permission.CAMERA.equals(permissions[i])
                        ? R.string.permission_CAMERA : R.string.permission_WRITE_EXTERNAL_STORAGE) + "\n";
            }
        }
        // Empty result arrays, as from an interrupted request, neither show a toast nor start
        // MainActivity; the activity just finishes.
        if (!refused.isEmpty()) {
            Toast.makeText(this, refused.trim(), Toast.LENGTH_LONG).show();
        } else if (permissions.length > 0) {
            startActivity(new Intent(this, MainActivity.class));
        }
        finish();
    }
}
