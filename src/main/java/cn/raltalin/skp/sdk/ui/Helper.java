/*
 * Small UI utilities: view id generation, hiding the soft keyboard and shrinking an image file
 * into a JPEG. resizeImage first reads only the image bounds to pick a power-of-two sampling
 * factor, decodes at that reduced size, then scales and optionally rotates the bitmap through a
 * single Matrix before writing it to the target file.
 */
package cn.raltalin.skp.sdk.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class Helper {

    public static int generateViewId() {
        return View.generateViewId();
    }

    public static void hideKeyboard(Activity activity) {
        // Without a focused view there is no window token to pass, so the keyboard is left as it
        // is.
        View view = activity.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * 把图片缩小到最长边不超过maxSize, 以JPEG写入target
     *
     * @param fixOrientation 按照EXIF的方向旋转图片
     */
    public static File resizeImage(File origin, File target, int maxSize, boolean fixOrientation) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // A bounds-only decode fills outWidth and outHeight without allocating pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(origin.getAbsolutePath(), options);
        int sample = 1;
        // Doubles the factor while the halved long side still reaches maxSize, so the decoded long
        // side stays at least maxSize: 4000 px with maxSize 1000 passes at 2000 and 1000, stops at
        // 500, giving sample 4.
        while (Math.max(options.outWidth, options.outHeight) / (sample * 2) >= maxSize) {
            sample *= 2;
        }
        // Fresh options leave inJustDecodeBounds false, so this decode loads real pixels.
        options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        Bitmap bitmap = BitmapFactory.decodeFile(origin.getAbsolutePath(), options);
        // decodeFile gives null for a missing or non-image file.
        if (bitmap == null) {
            throw new IOException("无法读取图片: " + origin);
        }

        Matrix matrix = new Matrix();
        int longest = Math.max(bitmap.getWidth(), bitmap.getHeight());
        // Sampling only reaches powers of two, so the matrix finishes the job: a 1500 px side with
        // maxSize 1000 decodes at sample 1 and gets scale 0.667.
        if (longest > maxSize) {
            float scale = (float) maxSize / longest;
            matrix.postScale(scale, scale);
        }
        // Rotation is appended after scaling; quarter turns swap width and height but keep the
        // long side, so the maxSize limit still holds.
        if (fixOrientation) {
            int orientation = new ExifInterface(origin.getAbsolutePath())
                    .getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                matrix.postRotate(90);
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                matrix.postRotate(180);
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                matrix.postRotate(270);
            }
        }
        Bitmap resized = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

        OutputStream out = new FileOutputStream(target);
        try {
            // Quality 85; the stream is closed even when compress throws, and an existing target
            // file is overwritten.
            resized.compress(Bitmap.CompressFormat.JPEG, 85, out);
        } finally {
            out.close();
        }
        return target;
    }
}
