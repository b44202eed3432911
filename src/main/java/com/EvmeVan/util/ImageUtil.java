package com.EvmeVan.util;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.io.InputStream;
import java.net.URLConnection;

/**
 * Helpers for the profile picture: picked images, their orientation and type.
 */
public class ImageUtil {

    /**
     * The file path of a picked image: a file uri's own path, or the path the media store holds
     * for a content uri. Null when there is none.
     */
    public static String getPath(Context context, Uri uri) {
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return uri.getPath();
        }
        String[] projection = {MediaStore.MediaColumns.DATA};
        try (Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
            }
        } catch (Exception e) {
            Log.e("ImageUtil", "No path for " + uri, e);
        }
        return null;
    }

    /**
     * Turns the bitmap decoded from the image at uri upright, as the image's EXIF orientation
     * says (camera photos are often stored sideways). Returns the bitmap itself when no turn is
     * needed.
     */
    public static Bitmap rotateBitmap(Context context, Uri uri, Bitmap bitmap) {
        int orientation;
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            orientation = new ExifInterface(in).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        } catch (Exception e) {
            return bitmap;
        }
        int degrees = orientation == ExifInterface.ORIENTATION_ROTATE_90 ? 90
                : orientation == ExifInterface.ORIENTATION_ROTATE_180 ? 180
                : orientation == ExifInterface.ORIENTATION_ROTATE_270 ? 270 : 0;
        if (degrees == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * The image saved under this name in the app's files, or null if there is none.
     */
    public static Bitmap getImageBitmap(Activity activity, String fileName) {
        File file = new File(activity.getFilesDir(), fileName);
        return file.exists() ? BitmapFactory.decodeFile(file.getPath()) : null;
    }

    /**
     * The mime type of an image file, read from its content (the upload file has no extension),
     * else guessed from its name.
     */
    public static String getMimeType(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        return options.outMimeType != null ? options.outMimeType : URLConnection.guessContentTypeFromName(path);
    }
}
