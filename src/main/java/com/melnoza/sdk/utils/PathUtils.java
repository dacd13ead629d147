/*
 * Turns a picker Uri into a file path: file URIs give their path directly, and content URIs are
 * looked up through the content resolver's DATA column.
 */
package com.melnoza.sdk.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

public class PathUtils {
    //file: 取路径，content: 取 MediaStore 的 DATA 列，其他返回 null
    public static String getPath(Context context, Uri uri) {
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        if ("content".equalsIgnoreCase(uri.getScheme())) {
            String[] projection = {MediaStore.MediaColumns.DATA};
            try (Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null)) {
                // A null cursor or an empty result falls through to null; a provider without a
                // DATA column throws from getColumnIndexOrThrow.
                if (cursor != null && cursor.moveToFirst()) {
                    return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
                }
            }
        }
        return null;
    }
}
