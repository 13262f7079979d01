/*
 * Lets a host activity pick files, take a photo or video, or record audio, and reports the outcome
 * as a Uri array (or null) through a Callback. show2 builds one instance and stores it in a static
 * field, so further calls are ignored until an option is dispatched or the sheet is dismissed.
 * showChooserOptions turns the mode bits into an action sheet, or dispatches directly when only
 * one option remains. The file and capture options first ask the host for runtime permissions,
 * then start an activity for result or hand off to a plugin. The host routes the result to
 * onActivityResult, which unregisters the listener, collects Uris, tries to take persistable read
 * grants and calls deliverResult.
 */
package com.lt.app.filechooser;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.webkit.WebChromeClient;
import android.widget.Toast;

import com.lianrunzhenxuan.R;
import com.lt.app.App;
import com.lt.app.FileUtils;
import com.lt.plugin.IAudioRecorder;
import com.lt.plugin.MultiFileChooser;
import com.lt.plugin.PluginActivity;
import com.lt.plugin.PluginRegistry;
import com.lt.plugin.PluginToast;

import com.baoyz.actionsheet.ActionSheet;

import java.util.ArrayList;
import java.util.List;

public class FileChooser implements ActionSheet.ActionSheetListener, PluginActivity.ActivityResultListener {
    /**
     * Called with null when the user cancels, a permission is denied, starting an activity fails
     * or the result code is not RESULT_OK.
     */
    public interface Callback {
        /**
         * @param uris nullable
         */
        void onChosen(Uri[] uris);
    }


    /**
     * Guards against overlapping choosers: it is non-null while an instance waits for the user to
     * pick an option, and it is cleared in dispatchOption and onDismiss, not when the result
     * arrives.
     */
    private static FileChooser instance = null;

    private final PluginActivity host;
    private final int mode;
    private final Intent intent;
    private final String[] acceptTypes;
    private final Callback callback;
    /**
     * Maps each action sheet row index to its mode bit (1, 2, 4 or 8), in the order the rows were
     * added; refilled on every showChooserOptions call.
     */
    private final ArrayList<Integer> requestCodes = new ArrayList<>(2);
    /**
     * Content Uri of the MediaStore entry created before the camera starts; onActivityResult
     * returns this Uri itself rather than reading the result Intent.
     */
    private Uri captureUri = null;

    private void requestImageCapture() {
        String[] permissions = buildPermissions();

        // On denial the callback gets null and no activity starts.
        host.requestPermissions(ok -> {
            if (!ok) {
                deliverResult(null);
                return;
            }

            startImageCapture();
        }, R.string.file_choose_perm_capture_f, permissions);
    }

    private void startImageCapture() {
        // Registers for the result before launching, so the host forwards request code 5174 here.
        host.setActivityResultListener(this);

        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        cameraIntent.addCategory(Intent.CATEGORY_DEFAULT);
        ContentValues values = new ContentValues(2);
        values.put(MediaStore.Images.Media.DISPLAY_NAME, System.currentTimeMillis() + ".jpg");
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        // Inserts an empty JPEG entry into external MediaStore images, named by the current time
        // in milliseconds, so the camera app has a target to write into.
        captureUri = host.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, captureUri);
        host.startActivityForResult(cameraIntent, 5174);
    }

    /**
     * Camera is always requested; below API 33 (TIRAMISU) storage read and write are added, giving
     * three permissions, otherwise only one.
     */
    private String[] buildPermissions() {
        List<String> perms = new ArrayList<>(3);
        perms.add(android.Manifest.permission.CAMERA);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            perms.add(android.Manifest.permission.READ_EXTERNAL_STORAGE);
            perms.add(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        String[] permissions = new String[perms.size()];
        perms.toArray(permissions);
        return permissions;
    }

    private void requestVideoCapture() {
        String[] permissions = buildPermissions();

        host.requestPermissions(ok -> {
            if (!ok) {
                deliverResult(null);
                return;
            }

            startVideoCapture();
        }, R.string.file_choose_perm_capture_v_f, permissions);
    }

    private void startVideoCapture() {
        host.setActivityResultListener(this);

        // No output Uri is supplied, so the video's location is read from the result Intent's
        // data.
        Intent cameraIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        host.startActivityForResult(cameraIntent, 5176);
    }

    private void requestFilePermission() {
        //选择文件要申请存储读权限
        String[] permissions;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            String accept = intent != null ? intent.getType() : null;
            if (TextUtils.isEmpty(accept) && acceptTypes != null && acceptTypes.length > 0) {
                accept = String.join(",", acceptTypes);
            }
            List<String> perms = new ArrayList<>(1);
            if (!TextUtils.isEmpty(accept)) {
                // Substring checks, so any type string containing "video" counts, including
                // combined lists.
                if (accept.contains("video")) {
                    perms.add(android.Manifest.permission.READ_MEDIA_VIDEO);
                }
                if (accept.contains("audio")) {
                    perms.add(android.Manifest.permission.READ_MEDIA_AUDIO);
                }
            }
            if (perms.size() == 0) {
                //未指定类型则只能默认选择图片
                perms.add(android.Manifest.permission.READ_MEDIA_IMAGES);
            }
            permissions = new String[perms.size()];
            perms.toArray(permissions);
        } else {
            permissions = new String[]{
                    android.Manifest.permission.READ_EXTERNAL_STORAGE
            };
        }
        host.requestPermissions(new PluginActivity.PermissionResultListener() {
            @Override
            public synchronized void onPermissionResult(boolean ok) {
                if (!ok) {
                    deliverResult(null);
                    return;
                }
                startFileChooser();
            }
        }, R.string.perm_no_rw, permissions);
    }

    private void startFileChooser() {
        // Registered before either launch path so that results with code 5173 or 5175 reach
        // onActivityResult.
        host.setActivityResultListener(this);

        Intent intent;
        try {
            // A caller-supplied intent is launched as is, apart from the type fallback, skipping
            // FileUtils.buildChooseIntent and the plugin chooser; the fallback changes the stored
            // intent itself.
            if (this.intent != null) {
                //已自定义ACTION和TYPE的intent直接启动
                List<ResolveInfo> resInfo = host.getPackageManager().queryIntentActivities(this.intent, PackageManager.MATCH_DEFAULT_ONLY);
                if (resInfo == null || resInfo.size() == 0) {
                    //有指定ACTION和TYPE，但是找不到可用的文件管理器，这时把TYPE置为*/*这样能找到系统文件管理器
                    this.intent.setType("*/*");
                }
                host.startActivityForResult(this.intent, 5173);
                return;
            }
            // this.intent is null on this path, so the chooser intent is built from the accept
            // types alone.
            intent = FileUtils.buildChooseIntent(this.intent, acceptTypes);
            List<ResolveInfo> resInfo = host.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            if (resInfo == null || resInfo.size() == 0) {
                //有指定ACTION和TYPE，但是找不到可用的文件管理器，这时把TYPE置为*/*这样能找到系统文件管理器
                intent.setType("*/*");
            }

            // When a multi-file plugin is registered it replaces the system picker; it gets type
            // 36 instead of 1 when the intent allows multiple selection, and its result comes back
            // under 5175.
            if (FileUtils.getSelectType(intent.getType()) == 1) {
                //是选择文件而非选择目录，那么如果有插件就强制使用插件处理
                MultiFileChooser c = PluginRegistry.getMultiFileChooser();
                if (c != null) {
                    int type = 1;
                    if (intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false)) {
                        //支持多选
                        type = 36;
                    }

                    c.choose(host, type, 5175);
                    return;
                }
            }
            host.startActivityForResult(intent, 5173);
        } catch (Exception ex) {
            ex.printStackTrace();

            deliverResult(null);
            Toast.makeText(host, R.string.file_choose_fail, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Rows are added in the fixed order photo, video, audio, file. File is also added when no
     * known bit is set, so mode 0 still offers the picker. Example: mode 3 gives rows photo then
     * file with requestCodes [2, 1]; mode 2 alone leaves one option, which is dispatched at once
     * without a sheet.
     */
    private void showChooserOptions() {
        ArrayList<Integer> list = new ArrayList<>(2);
        requestCodes.clear();

        // mode 位: 1 选择文件, 2 拍照, 4 录音, 8 录像
        if ((mode & 2) == 2) {
            list.add(R.string.file_choose_capture);
            requestCodes.add(2);
        }
        if ((mode & 8) == 8) {
            list.add(R.string.file_choose_capture_video);
            requestCodes.add(8);
        }
        if ((mode & 4) == 4) {
            list.add(R.string.file_choose_capture_audio);
            requestCodes.add(4);
        }
        if ((mode & 1) == 1
                || list.size() == 0) {
            list.add(R.string.file_choose_choose);
            requestCodes.add(1);
        }

        if (requestCodes.size() == 1) {
            dispatchOption(0);
            return;
        }

        String[] options = new String[list.size()];
        for (int i = 0; i < options.length; i++) {
            options[i] = host.getString(list.get(i));
        }
        // This object is the sheet's listener, so row taps arrive in onOtherButtonClick and
        // dismissal in onDismiss.
        ActionSheet.Builder dialog = ActionSheet.createBuilder(host, host.getSupportFragmentManager());
        dialog.setCancelButtonTitle(R.string.cancel);
        dialog.setOtherButtonTitles(options);
        dialog.setCancelableOnTouchOutside(true);
        dialog.setListener(this);
        dialog.show();
    }

    /**
     * With a null callback every outcome is dropped.
     */
    private void deliverResult(Uri[] uris) {
        if (callback != null) {
            callback.onChosen(uris);
        }
    }

    private void dispatchOption(int which) {
        // Clears the guard before the chosen flow starts, so a new show2 call can run while
        // permission dialogs or the picker are still open.
        instance = null;
        switch (requestCodes.get(which)) {
            case 1:
                requestFilePermission();
                break;
            case 2:
                requestImageCapture();
                break;
            case 8:
                requestVideoCapture();
                break;
            case 4:
                startAudioRecording();
                break;
        }
    }

    @Override
    public void onDismiss(ActionSheet sheet, boolean isCancel) {
        // Only a cancel reports null here; otherwise the chosen row's flow is left to report its
        // own result.
        instance = null;
        if (isCancel) {
            deliverResult(null);
        }
    }

    @Override
    public void onOtherButtonClick(ActionSheet sheet, int which) {
        dispatchOption(which);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Unregistered first so a later, unrelated activity result is not routed here; unknown
        // request codes fall through without calling the callback.
        host.setActivityResultListener(null);

        // 5173 选择文件, 5174 拍照, 5175 插件选择文件, 5176 录像
        switch (requestCode) {
            case 5175:
            case 5173:
            case 5174:
            case 5176:
                Uri[] results = null;
                // Any other result code leaves results null, which the callback receives.
                if (resultCode == Activity.RESULT_OK) {
                    if (requestCode == 5174) {
                        // The Uri inserted before launch is used, since the camera wrote to it.
                        results = new Uri[]{captureUri};
                    } else if (requestCode == 5176) {
                        Uri uri = intent != null ? intent.getData() : null;
                        if (uri != null) {
                            results = new Uri[]{uri};
                        }
                    } else if (requestCode == 5175) {
                        MultiFileChooser c = PluginRegistry.getMultiFileChooser();
                        if (c != null) {
                            results = c.parseResult(intent);
                        }

                        // A missing plugin leaves results null, in which case grantUriPermissions
                        // does nothing.
                        grantUriPermissions(intent, results);
                        results = passThrough(results);
                    } else {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            ClipData clipData = intent != null ? intent.getClipData() : null;
                            // Multiple picks arrive in ClipData and each item's Uri is copied in
                            // order; a single pick falls back to FileChooserParams.parseResult,
                            // which reads the data Uri.
                            if (clipData != null && clipData.getItemCount() > 0) {
                                results = new Uri[clipData.getItemCount()];
                                for (int i = 0; i < clipData.getItemCount(); i++) {
                                    results[i] = clipData.getItemAt(i).getUri();
                                }
                            } else {
                                results = WebChromeClient.FileChooserParams.parseResult(resultCode, intent);
                            }
                        } else {
                            if (intent != null) {
                                // Before Lollipop only the single data Uri is read, and it may be
                                // a null element inside the array.
                                results = new Uri[]{intent.getData()};
                            }
                        }

                        //授予持久化权限
                        grantUriPermissions(intent, results);

                        results = passThrough(results);
                    }
                }

                deliverResult(results);
                break;
        }
    }

    /**
     * Only the read bit of the result Intent's flags is kept, so a write grant is never persisted;
     * each Uri is tried on its own, so one failure does not stop the rest.
     */
    private void grantUriPermissions(Intent intent, Uri[] results) {
        if (intent != null && results != null && results.length != 0
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            int flags = intent.getFlags();
            flags &= Intent.FLAG_GRANT_READ_URI_PERMISSION;
            for (Uri uri : results) {
                //获得长期uri权限(容错：有可能这些uri已经不是Document uri了)
                try {
                    host.getContentResolver().takePersistableUriPermission(uri, flags);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    private Uri[] passThrough(Uri[] input) {
        return input;
    }

    /**
     * Unlike the other flows no runtime permission is requested here; the recorder hands back a
     * File, turned into a Uri by PluginToast.fileToUri, or null when nothing was recorded.
     */
    private void startAudioRecording() {
        if (!App.hasPlugin(87, true)) {
            PluginToast.showToast(host, "没有选购录音插件");
            return;
        }

        IAudioRecorder recorder = PluginRegistry.getAudioRecorder();
        if (recorder == null) {
            deliverResult(null);
            PluginToast.showPluginMissing(host);
            return;
        }

        recorder.record(host, file -> {
            if (file != null) {
                Uri uri = PluginToast.fileToUri(host, file);
                deliverResult(new Uri[]{uri});
            } else {
                deliverResult(null);
            }
        });
    }

    private FileChooser(PluginActivity host, int mode, Intent intent, String[] acceptTypes, Callback callback) {
        this.host = host;
        this.mode = mode;
        this.intent = intent;
        this.acceptTypes = acceptTypes;
        this.callback = callback;
    }

    /**
     * Synchronized with a static guard: while an earlier instance is still non-null the call
     * returns at once and the new callback is never called.
     */
    public synchronized static void show2(PluginActivity host, int mode, Intent intent, String[] acceptTypes, Callback callback) {
        if (instance != null) return;
        instance = new FileChooser(host, mode, intent, acceptTypes, callback);
        instance.showChooserOptions();
    }
}
