/*
 * Runs one HTTP request described by a JSON options object and reports progress and outcome as
 * small JSON messages through ResultSender to callbackContext. execute creates a task and calls
 * start, which checks the url; uploads first open FileChooser with the menuItems mode and continue
 * in onChosen, while plain requests call onChosen(null) directly. onChosen builds an Ion request
 * with method, params, headers and an optional multipart file, shows a progress dialog or loading
 * window, and keeps the Future so the dialog's cancel button can stop it. Each message carries a
 * kind in "a": 0 for progress, 1 for success, 2 for failure.
 */
package com.lt.app.filechooser;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.PopupWindow;

import com.lianrunzhenxuan.R;
import com.lt.app.FileUtils;
import com.lt.app.ViewUtils;
import com.lt.plugin.PluginActivity;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.koushikdutta.async.future.Future;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.ProgressCallback;
import com.koushikdutta.ion.builder.Builders;

import g.f.a.e_2;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.concurrent.CancellationException;

import org.json.JSONObject;

public class RequestTask implements FileChooser.Callback {
    private final PluginActivity host;
    private final boolean isUpload;
    private final JSONObject options;
    private final e_2 callbackContext;

    /**
     * Pending Ion Future; cancelling it makes the callback receive a CancellationException, which
     * is reported as "canceled".
     */
    private Future call = null;
    /**
     * Upload indicator; it gives way to loadingWindow once progress reaches 100.
     */
    private MaterialDialog progressDialog = null;
    private PopupWindow loadingWindow = null;

    /**
     * Checked in start and read later in onChosen.
     */
    private String url;

    /**
     * Any exception while building or sending is logged, and then nothing reaches the caller.
     */
    private void sendFailure(String msg) {
        try {
            JSONObject json = new JSONObject();
            json.put("a", 2);
            json.put("b", msg);
            ResultSender.send(host, 0, json.toString(), callbackContext, false);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void sendSuccess(String msg) {
        try {
            JSONObject json = new JSONObject();
            json.put("a", 1);
            json.put("b", msg);
            ResultSender.send(host, 0, json.toString(), callbackContext, false);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void start() {
        url = options.optString("url");
        if (TextUtils.isEmpty(url)
                || !(URLUtil.isHttpUrl(url) || URLUtil.isHttpsUrl(url))) {
            sendFailure("url should start with http:// or https://");
            return;
        }

        if (isUpload) {
            int menuItems = options.optInt("menuItems");
            // menuItems is the FileChooser mode bit set; a missing value reads as 0, which falls
            // back to the file picker.
            FileChooser.show2(host, menuItems, null, null, this);
        } else {
            onChosen(null);
        }
    }

    /**
     * The whole body is buffered in memory. Base64.DEFAULT inserts line breaks into the output. On
     * a read error this returns null, and the request is then reported as failed.
     */
    private String readStreamToBase64(InputStream in) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024 * 4];
            int n;
            while ((n = in.read(buffer, 0, buffer.length)) > 0) {
                out.write(buffer, 0, n);
            }

            byte[] bytes = out.toByteArray();
            return Base64.encodeToString(bytes, Base64.DEFAULT);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public void onChosen(Uri[] uris) {
        // Only uploads need a Uri; a cancelled or denied chooser arrives here as null and fails
        // the request.
        if (isUpload && (uris == null || uris.length == 0)) {
            sendFailure("no file to upload");
            return;
        }

        String method = options.optString("method");
        JSONObject headers = options.optJSONObject("headers");
        JSONObject params = options.optJSONObject("params");
        boolean showIndicator = options.optBoolean("indicator", true);

        String requestMethod;
        // Uploads use POST unless "PUT" is given exactly; other requests accept POST, PUT or
        // DELETE in upper case only and otherwise use GET, so "post" becomes GET.
        if (isUpload) {
            requestMethod = TextUtils.equals(method, "PUT") ? "PUT" : "POST";
        } else {
            if (TextUtils.equals(method, "POST")
                    || TextUtils.equals(method, "PUT")
                    || TextUtils.equals(method, "DELETE")) {
                requestMethod = method;
            } else {
                requestMethod = "GET";
            }
        }

        Builders.Any.B request = Ion.with(host).load(requestMethod, url);

        if (params != null && params.length() > 0) {
            Iterator<String> it = params.keys();
            while (it.hasNext()) {
                String key = it.next();
                // Params go to the query string for GET, to form body fields for other plain
                // requests, and to multipart fields for uploads; values are read as strings, so a
                // number 5 is sent as "5".
                if (TextUtils.equals(requestMethod, "GET")) {
                    request.addQuery(key, params.optString(key));
                } else {
                    if (!isUpload) {
                        request.setBodyParameter(key, params.optString(key));
                    } else {
                        request.setMultipartParameter(key, params.optString(key));
                    }
                }
            }
        }

        if (headers != null && headers.length() > 0) {
            Iterator<String> it = headers.keys();
            while (it.hasNext()) {
                String key = it.next();
                request.setHeader(key, headers.optString(key));
            }
        }

        if (isUpload) {
            String fileField = options.optString("name");
            if (TextUtils.isEmpty(fileField)) {
                fileField = "file";
            }

            // Only the first chosen Uri is uploaded, and it must resolve to a local File through
            // FileUtils.uriToFile.
            File target = FileUtils.uriToFile(host, uris[0]);
            if (target == null) {
                sendFailure("failed to read file");
                return;
            }

            request.setMultipartFile(fileField, target);
            request.uploadProgress(new ProgressCallback() {
                @Override
                public void onProgress(long bytesTransmitted, long totalSize) {
                    RequestTask.this.onProgress(bytesTransmitted, totalSize);
                }
            });
        }

        if (showIndicator) {
            if (isUpload) {
                MaterialDialog.Builder builder = new MaterialDialog.Builder(host);
                builder.title(R.string.uploading);
                // A determinate bar with a maximum of 100, so percentages map directly; with
                // cancelable false the cancel button is the only way to stop it.
                builder.progress(false, 100, true);
                builder.cancelable(false);
                builder.negativeText(R.string.cancel);
                builder.onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction action) {
                        if (RequestTask.this.call != null) {
                            RequestTask.this.call.cancel();
                        }
                    }
                });
                progressDialog = builder.show();
            } else {
                // Plain requests show a loading popup over the content view instead, skipped when
                // the view is missing.
                View contentView = host.findViewById(R.id.content);
                if (contentView != null) {
                    loadingWindow = ViewUtils.showLoading(contentView);
                }
            }
        }

        // dataType "stream" returns the body Base64-encoded; any other value returns it as text.
        if ("stream".equals(options.optString("dataType"))) {
            this.call = request.asInputStream();
            this.call.setCallback((FutureCallback<InputStream>) (error, inputStream) -> {
                // Indicators are dismissed before reporting, whether the request succeeded, failed
                // or was cancelled.
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                if (loadingWindow != null) {
                    loadingWindow.dismiss();
                    loadingWindow = null;
                }

                if (error != null) {
                    sendFailure(error instanceof CancellationException
                            ? "canceled" : error.getMessage());
                    error.printStackTrace();
                    return;
                }

                String response = null;
                // A null stream is reported as success with a null message.
                if (inputStream != null) {
                    response = readStreamToBase64(inputStream);
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    if (response == null) {
                        sendFailure("failed to read response");
                        return;
                    }
                }

                sendSuccess(response);
            });
        } else {
            this.call = request.asString();
            this.call.setCallback((FutureCallback<String>) (error, response) -> {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }

                if (loadingWindow != null) {
                    loadingWindow.dismiss();
                    loadingWindow = null;
                }

                if (error != null) {
                    sendFailure(error instanceof CancellationException
                            ? "canceled" : error.getMessage());
                    error.printStackTrace();
                    return;
                }

                sendSuccess(response);
            });
        }
    }

    /**
     * UI work is posted with runOnUiThread, while the progress message is sent directly from the
     * calling thread.
     */
    private void onProgress(long bytesTransmitted, long totalSize) {
        if (progressDialog != null) {
            host.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // An earlier update, a cancel or the response may have dismissed the dialog
                    // while this one was queued.
                    if (progressDialog == null) {
                        return;
                    }

                    // Example: 512 of 2048 bytes gives 25; a zero or unknown total gives 100. At
                    // 100 the dialog is swapped for the loading window while the server responds.
                    int percent = totalSize > 0
                            ? (int) (bytesTransmitted * 100.0 / totalSize)
                            : 100;
                    progressDialog.setProgress(percent);

                    if (percent == 100) {
                        progressDialog.dismiss();
                        progressDialog = null;

                        View contentView = host.findViewById(R.id.content);
                        if (contentView != null) {
                            loadingWindow = ViewUtils.showLoading(contentView);
                        }
                    }
                }
            });
        }

        try {
            JSONObject json = new JSONObject();
            json.put("a", 0);
            json.put("b", bytesTransmitted);
            json.put("c", totalSize);
            // Progress messages pass true as the last argument, whereas success and failure pass
            // false.
            ResultSender.send(host, 0, json.toString(), callbackContext, true);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Nothing else holds the task; only the FileChooser and Ion callbacks that reference it keep
     * it alive.
     */
    public static void execute(PluginActivity host,
                               boolean isUpload,
                               JSONObject options,
                               e_2 callbackContext) {
        RequestTask task = new RequestTask(host, isUpload, options, callbackContext);
        task.start();
    }

    private RequestTask(PluginActivity host,
                        boolean isUpload,
                        JSONObject options,
                        e_2 callbackContext) {
        this.host = host;
        this.isUpload = isUpload;
        this.options = options;
        this.callbackContext = callbackContext;
    }
}
