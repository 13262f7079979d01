/*
 * Hosts plugins as one activity that runs one permission request at a time and forwards activity
 * results to a single listener. requestPermissions asks only for what isn't granted yet and
 * answers at once when nothing is missing. Otherwise it stores the listener and message until
 * onRequestPermissionsResult combines the grants, shows the message on refusal and calls the
 * listener once. onActivityResult passes every result, whatever its request code, to the listener
 * set last.
 */
package com.lt.plugin;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

import com.lianrunzhenxuan.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's activity. Plugins ask it for permissions and receive the results of the activities they
 * start through it.
 */
public class PluginActivity extends FragmentActivity {
    public interface PermissionResultListener {
        void onPermissionResult(boolean ok);
    }

    public interface ActivityResultListener {
        void onActivityResult(int requestCode, int resultCode, Intent data);
    }

    private static final int PERMISSION_REQUEST_CODE = 5170;

    /**
     * Holds the listener of the pending request; a later request replaces it, and it is cleared
     * before being called.
     */
    private PermissionResultListener permissionListener = null;
    private int permissionMessage = 0;
    private ActivityResultListener activityResultListener = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_plugin);
    }

    /**
     * Asks for the permissions not granted yet. The listener gets true when all are granted;
     * otherwise messageRes is shown and it gets false.
     */
    public void requestPermissions(PermissionResultListener listener, int messageRes, String... permissions) {
        List<String> missing = new ArrayList<>(permissions.length);
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            listener.onPermissionResult(true);
            return;
        }

        permissionListener = listener;
        permissionMessage = messageRes;
        ActivityCompat.requestPermissions(this, missing.toArray(new String[0]), PERMISSION_REQUEST_CODE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Results under other request codes, or arriving with no pending listener, are left alone.
        if (requestCode != PERMISSION_REQUEST_CODE || permissionListener == null) {
            return;
        }

        // An empty grant array, as when the request is interrupted, counts as refused; otherwise
        // every entry must be granted for ok to stay true.
        boolean ok = grantResults.length > 0;
        for (int result : grantResults) {
            ok &= result == PackageManager.PERMISSION_GRANTED;
        }
        PermissionResultListener listener = permissionListener;
        // Cleared before the call, so the listener may start a new request without that request's
        // listener being wiped afterwards.
        permissionListener = null;
        if (!ok) {
            Toast.makeText(this, permissionMessage, Toast.LENGTH_LONG).show();
        }
        listener.onPermissionResult(ok);
    }

    public void setActivityResultListener(ActivityResultListener listener) {
        activityResultListener = listener;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (activityResultListener != null) {
            activityResultListener.onActivityResult(requestCode, resultCode, data);
        }
    }
}
