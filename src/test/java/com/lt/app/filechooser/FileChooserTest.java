/*
 * Checks FileChooser.show2 in Robolectric by playing both the user and the system. Each test
 * starts the chooser in one mode, answers the permission request or the started activity, and
 * checks the intent, request code, toast and what reached the callback. show idles the main looper
 * so the chooser's posted work runs before a test looks. answerPermissions and answerStarted then
 * deliver their answers through the host's own handlers.
 */
package com.lt.app.filechooser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import com.lt.plugin.PluginActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FileChooserTest {
    private PluginActivity host;
    private ShadowActivity shadow;
    /**
     * One entry per callback call, in order, where null marks a cancel or refusal; an empty list
     * means the callback never ran.
     */
    private final List<Uri[]> results = new ArrayList<>();

    @Before
    public void setUp() {
        host = Robolectric.buildActivity(PluginActivity.class).setup().get();
        shadow = shadowOf(host);
    }

    private void show(int mode, String... acceptTypes) {
        FileChooser.show2(host, mode, null, acceptTypes, results::add);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void answerPermissions(boolean granted) {
        // Answers the latest request with every permission granted or every one denied, calling
        // the host's handler as the system would.
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        int[] grants = new int[request.requestedPermissions.length];
        Arrays.fill(grants, granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        host.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, grants);
    }

    private ShadowActivity.IntentForResult answerStarted(int resultCode, Intent data) {
        // Takes the next activity started for a result and answers it; the returned record lets
        // the test check the intent and request code.
        ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
        shadow.receiveResult(started.intent, resultCode, data);
        return started;
    }

    @Test
    public void choosesFilesAfterReadPermission() {
        Intent picker = new Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE).setType("video/*");
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "files";
        info.activityInfo.name = "Picker";
        shadowOf(host.getPackageManager()).addResolveInfoForIntent(picker, info);

        show(1, "video/*");
        assertArrayEquals(new String[]{Manifest.permission.READ_MEDIA_VIDEO},
                shadow.getLastRequestedPermission().requestedPermissions);
        answerPermissions(true);

        Uri first = Uri.parse("content://files/1");
        Uri second = Uri.parse("content://files/2");
        Intent data = new Intent();
        // Both URIs in the clip data must reach the callback, in order, as one array.
        data.setClipData(new ClipData("picked", new String[]{"video/mp4"}, new ClipData.Item(first)));
        data.getClipData().addItem(new ClipData.Item(second));
        ShadowActivity.IntentForResult started = answerStarted(Activity.RESULT_OK, data);

        assertEquals(5173, started.requestCode);
        assertEquals(Intent.ACTION_GET_CONTENT, started.intent.getAction());
        assertEquals("video/*", started.intent.getType());
        assertEquals(1, results.size());
        assertArrayEquals(new Uri[]{first, second}, results.get(0));
    }

    @Test
    public void choosingFilesFallsBackToAnyTypeAndSinglePick() {
        // With this permission granted beforehand, mode 0 starts its picker without asking.
        shadowOf(host.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        show(0);

        Uri picked = Uri.parse("content://files/3");
        ShadowActivity.IntentForResult started = answerStarted(Activity.RESULT_OK, new Intent().setData(picked));

        assertEquals("*/*", started.intent.getType());
        assertArrayEquals(new Uri[]{picked}, results.get(0));
    }

    @Test
    public void refusedPermissionGivesNull() {
        show(1);
        answerPermissions(false);

        // After a refusal no picker is started; the callback gets null and the toast shows the
        // message passed for the request.
        assertNotEquals(Intent.ACTION_GET_CONTENT, shadow.getNextStartedActivity().getAction());
        assertEquals(1, results.size());
        assertNull(results.get(0));
        assertEquals(host.getString(com.lianrunzhenxuan.R.string.perm_no_rw), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void takesPhotoIntoNewMediaStoreRow() {
        show(2);
        assertArrayEquals(new String[]{Manifest.permission.CAMERA},
                shadow.getLastRequestedPermission().requestedPermissions);
        answerPermissions(true);

        // The camera answers with no data, since it writes to the output URI it was given.
        ShadowActivity.IntentForResult started = answerStarted(Activity.RESULT_OK, null);

        assertEquals(5174, started.requestCode);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, started.intent.getAction());
        Uri output = started.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The output URI lies under the external images table, and that same URI is what the
        // callback receives.
        assertTrue(output.toString().startsWith(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString()));
        assertArrayEquals(new Uri[]{output}, results.get(0));
    }

    @Test
    public void cancelledCaptureGivesNull() {
        shadowOf(host.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        show(2);
        // Cancelling the capture yields a single null, just as a refused permission does.
        answerStarted(Activity.RESULT_CANCELED, null);

        assertEquals(1, results.size());
        assertNull(results.get(0));
    }

    @Test
    public void recordsVideo() {
        shadowOf(host.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Mode 8 starts video capture under request code 5176, and the callback gets the data URI
        // of the answer.
        show(8);

        Uri video = Uri.parse("content://media/video/7");
        ShadowActivity.IntentForResult started = answerStarted(Activity.RESULT_OK, new Intent().setData(video));

        assertEquals(5176, started.requestCode);
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, started.intent.getAction());
        assertArrayEquals(new Uri[]{video}, results.get(0));
    }

    @Test
    public void audioStaysBehindThePurchaseCheck() {
        // Mode 4 only shows this toast: nothing is started and the callback never runs.
        show(4);

        assertEquals("没有选购录音插件", ShadowToast.getTextOfLatestToast());
        assertNull(shadow.getNextStartedActivityForResult());
        assertTrue(results.isEmpty());
    }

    @Test
    public void sheetListsEntriesInOrderAndRunsTheTappedOne() {
        shadowOf(host.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        show(15);

        AlertDialog sheet = ShadowAlertDialog.getLatestAlertDialog();
        // Mode 15 lists four sheet entries in this order; tapping index 1 starts video capture,
        // and the callback waits for that capture's answer.
        assertArrayEquals(new CharSequence[]{"拍照", "录像", "录音", "选择文件"}, shadowOf(sheet).getItems());
        shadowOf(sheet).clickOnItem(1);
        shadowOf(Looper.getMainLooper()).idle();

        ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, started.intent.getAction());
        assertTrue(results.isEmpty());
    }

    @Test
    public void cancelledSheetGivesNullAndBlocksSecondChooserWhilePending() {
        show(3);
        List<Uri[]> second = new ArrayList<>();
        // A second show2 while the first sheet is still open is ignored: its callback never runs
        // and no permission is asked.
        FileChooser.show2(host, 1, null, null, second::add);
        shadowOf(Looper.getMainLooper()).idle();

        // Cancelling the sheet gives the first callback a single null.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, results.size());
        assertNull(results.get(0));
        assertTrue(second.isEmpty());
        assertNull(shadow.getLastRequestedPermission());
    }
}
