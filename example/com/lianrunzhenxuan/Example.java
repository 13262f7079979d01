/*
 * Drives the file chooser and the request task by hand inside Robolectric, reading what to do from
 * system properties and printing each answer. run builds a host activity with the manifest's
 * permissions granted. It then runs the chooser when mode is set, followed by a request and an
 * upload when their properties are set, one after another. After each start, answer plays the
 * user: it taps or cancels the sheet, feeds the started picker or camera the given file, and idles
 * the main looper until a final answer or a toast arrives. The shared done flag links each
 * callback to that wait.
 */
package com.lianrunzhenxuan;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import com.lt.app.filechooser.FileChooser;
import com.lt.app.filechooser.RequestTask;
import com.lt.plugin.PluginActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.util.Arrays;

/**
 * Plays the page's part and the host's part around the chooser and the request task, with the
 * input given as system properties (see README.md): -Dmode, -Dtap, -Dfile, -Drequest, -Dupload.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    /**
     * Set by a callback once its final answer arrives and reset before each job; the wait loop in
     * answer reads it on the same main thread that runs the callbacks.
     */
    private boolean done;

    @Test
    public void run() throws Exception {
        PluginActivity host = Robolectric.buildActivity(PluginActivity.class).setup().get();
        // Grants all permissions the manifest asks for, so no permission prompt has to be answered
        // later.
        shadowOf(host.getApplication()).grantPermissions(host.getPackageManager()
                .getPackageInfo(host.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);

        if (System.getProperty("mode") != null) {
            done = false;
            // Clears toasts from an earlier job, because any shown toast ends the wait in answer.
            ShadowToast.reset();
            FileChooser.show2(host, Integer.getInteger("mode"), null, null, uris -> {
                System.out.println("chosen: " + Arrays.toString(uris));
                done = true;
            });
            answer(host);
        }
        for (String job : new String[]{"request", "upload"}) {
            if (System.getProperty(job) == null) {
                continue;
            }
            done = false;
            ShadowToast.reset();
            RequestTask.execute(host, job.equals("upload"), new JSONObject(System.getProperty(job)),
                    (status, message, keepCallback) -> {
                        System.out.println(job + ": " + message);
                        // Progress messages keep the callback, so only the final one sets done,
                        // and |= keeps it set once it is.
                        done |= !keepCallback;
                    });
            answer(host);
        }
    }

    /**
     * Taps the sheet entry -Dtap (cancels without it), answers the started picker or camera with
     * -Dfile, then waits for the answer.
     */
    private void answer(PluginActivity host) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog sheet = ShadowAlertDialog.getLatestAlertDialog();
        if (sheet != null && sheet.isShowing()) {
            if (System.getProperty("tap") != null) {
                shadowOf(sheet).clickOnItem(Integer.getInteger("tap"));
            } else {
                sheet.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            }
            shadowOf(Looper.getMainLooper()).idle();
        }

        // Null when nothing was started, for example when the chooser ended on a toast.
        ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        if (started != null) {
            File file = new File(System.getProperty("file"));
            // The camera writes into the EXTRA_OUTPUT URI and answers without data, so the file's
            // bytes are registered under that URI before the result is delivered.
            if (MediaStore.ACTION_IMAGE_CAPTURE.equals(started.intent.getAction())) {
                Uri output = started.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
                shadowOf(host.getContentResolver()).registerInputStream(output, new FileInputStream(file));
                shadowOf(host).receiveResult(started.intent, Activity.RESULT_OK, null);
            } else {
                shadowOf(host).receiveResult(started.intent, Activity.RESULT_OK,
                        new Intent().setData(Uri.fromFile(file)));
            }
        }

        // Waits at most 1000 rounds of 10 ms, about 10 seconds, and stops early on the final
        // answer or on any toast.
        for (int i = 0; i < 1000 && !done && ShadowToast.shownToastCount() == 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        if (ShadowToast.shownToastCount() > 0) {
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
    }
}
