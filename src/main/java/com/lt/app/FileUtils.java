package com.lt.app;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.OpenableColumns;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public final class FileUtils {
    private FileUtils() {
    }

    /**
     * @param intent      the intent to fill, or null for a new one
     * @param acceptTypes MIME types the page accepts; none means any
     * @return a GET_CONTENT intent for openable files of the accepted types
     */
    public static Intent buildChooseIntent(Intent intent, String[] acceptTypes) {
        // A new GET_CONTENT intent is made only for null; a passed-in intent keeps its own action.
        if (intent == null) {
            intent = new Intent(Intent.ACTION_GET_CONTENT);
        }
        intent.addCategory(Intent.CATEGORY_OPENABLE);

        List<String> types = new ArrayList<>();
        if (acceptTypes != null) {
            for (String type : acceptTypes) {
                if (!TextUtils.isEmpty(type)) {
                    // Blank entries are dropped and the rest trimmed, e.g. {"", " image/png "}
                    // leaves just "image/png".
                    types.add(type.trim());
                }
            }
        }
        if (types.size() == 1) {
            intent.setType(types.get(0));
        } else {
            intent.setType("*/*");
            if (types.size() > 1) {
                intent.putExtra(Intent.EXTRA_MIME_TYPES, types.toArray(new String[0]));
            }
        }
        return intent;
    }

    /**
     * @return 2 when the type asks for a directory, 1 when files are chosen
     */
    public static int getSelectType(String mimeType) {
        // Any other type, null included, gives 1.
        return DocumentsContract.Document.MIME_TYPE_DIR.equals(mimeType) ? 2 : 1;
    }

    /**
     * @return the file behind a file: URI, or a copy in the cache of a content: URI's data; null
     * when it can't be read
     */
    public static File uriToFile(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        // file: URIs are used in place with no copy, as long as they can be read.
        if ("file".equals(uri.getScheme())) {
            File file = new File(uri.getPath());
            return file.canRead() ? file : null;
        }
        if (!"content".equals(uri.getScheme())) {
            return null;
        }

        String name = null;
        try (Cursor cursor = context.getContentResolver().query(uri,
                new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                name = cursor.getString(0);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Used when the provider gives no display name.
        if (TextUtils.isEmpty(name)) {
            name = uri.getLastPathSegment();
        }

        // getName keeps only the last part, so the copy always lands directly in the cache dir; a
        // copy with the same name replaces the earlier one.
        File file = new File(context.getCacheDir(), new File(name).getName());
        try (InputStream in = context.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[1024 * 4];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return file;
        } catch (Exception ex) {
            ex.printStackTrace();
            // A partial copy is removed so a failed read leaves no file behind.
            file.delete();
            return null;
        }
    }
}
