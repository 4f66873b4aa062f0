/*
 * Turns a Uri into a path: no scheme or the file scheme gives the Uri's path, the content scheme
 * is looked up in the MediaStore DATA column, and any other scheme, a null Uri, an empty cursor or
 * a missing column gives null.
 */
package com.netease.neox.media;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

public class UriUtils {
	public static String getRealFilePath(Context context, Uri uri) {
		if (uri == null)
			return null;
		String scheme = uri.getScheme();
		if (scheme == null || ContentResolver.SCHEME_FILE.equals(scheme))
			return uri.getPath();
		String path = null;
		if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
			Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
			if (cursor != null) {
				int index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
				if (cursor.moveToFirst() && index > -1)
					path = cursor.getString(index);
				cursor.close();
			}
		}
		return path;
	}
}
