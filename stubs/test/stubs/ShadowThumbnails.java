/*
 * Stand-in for the device's image thumbnail service, which Robolectric lacks: decodes the image stored in
 * the Images row and scales it to the MINI_KIND size.
 */
package stubs;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.MediaStore.Images;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.InputStream;

@Implements(Images.Thumbnails.class)
public class ShadowThumbnails {
	@Implementation
	protected static Bitmap getThumbnail(ContentResolver cr, long origId, int kind, BitmapFactory.Options options) {
		try (InputStream in = cr.openInputStream(ContentUris.withAppendedId(Images.Media.EXTERNAL_CONTENT_URI, origId))) {
			Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
			return bitmap == null ? null : Bitmap.createScaledBitmap(bitmap, 512, 384, true);
		} catch (Exception e) {
			return null;
		}
	}
}
