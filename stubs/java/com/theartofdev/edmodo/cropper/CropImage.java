/*
 * Stand-in for Android-Image-Cropper (com.theartofdev.edmodo.cropper), which no registry serves.
 * It holds only the members this app calls. As in the library, start() opens CropImageActivity for
 * a result with request code 203 (the manifest declares it). That screen has no UI: it crops the
 * picture at once to the largest centred area of the requested aspect ratio (the whole picture when
 * the ratio is not fixed), masks it to an oval for CropShape.OVAL, writes it as a PNG to the cache
 * and finishes with RESULT_OK and the file in its data.
 */
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class CropImage {

    public static final int CROP_IMAGE_ACTIVITY_REQUEST_CODE = 203;

    private static final String EXTRA_RESULT_PATH = "com.theartofdev.edmodo.cropper.RESULT_PATH";
    static final String EXTRA_ASPECT_RATIO = "com.theartofdev.edmodo.cropper.ASPECT_RATIO";
    static final String EXTRA_FIX_ASPECT_RATIO = "com.theartofdev.edmodo.cropper.FIX_ASPECT_RATIO";
    static final String EXTRA_OVAL = "com.theartofdev.edmodo.cropper.OVAL";

    /** Pictures are decoded at no more than about this size on their longer side. */
    private static final int MAX_DECODE_SIZE = 1024;

    private CropImage() {
    }

    public static ActivityBuilder activity(Uri uri) {
        return new ActivityBuilder(uri);
    }

    /** The result carried by the data of a 203 result, or null for any other intent. */
    public static ActivityResult getActivityResult(Intent data) {
        String path = data != null ? data.getStringExtra(EXTRA_RESULT_PATH) : null;
        return path != null ? new ActivityResult(Uri.fromFile(new File(path))) : null;
    }

    public static final class ActivityResult {
        private final Uri uri;

        ActivityResult(Uri uri) {
            this.uri = uri;
        }

        /** The cropped picture (a PNG file). */
        public Uri getUri() {
            return uri;
        }
    }

    public static final class ActivityBuilder {
        private final Uri source;
        private int aspectRatioX = 1;
        private int aspectRatioY = 1;
        private boolean fixAspectRatio = false;
        private CropImageView.CropShape cropShape = null;

        ActivityBuilder(Uri source) {
            this.source = source;
        }

        /** Sets the ratio of the crop and fixes it. */
        public ActivityBuilder setAspectRatio(int aspectRatioX, int aspectRatioY) {
            this.aspectRatioX = aspectRatioX;
            this.aspectRatioY = aspectRatioY;
            this.fixAspectRatio = true;
            return this;
        }

        public ActivityBuilder setFixAspectRatio(boolean fixAspectRatio) {
            this.fixAspectRatio = fixAspectRatio;
            return this;
        }

        public ActivityBuilder setCropShape(CropImageView.CropShape cropShape) {
            this.cropShape = cropShape;
            return this;
        }

        /** Opens the crop screen; its result reaches activity.onActivityResult with code 203. */
        public void start(Activity activity) {
            activity.startActivityForResult(new Intent(activity, CropImageActivity.class).setData(source)
                    .putExtra(EXTRA_ASPECT_RATIO, new int[]{aspectRatioX, aspectRatioY})
                    .putExtra(EXTRA_FIX_ASPECT_RATIO, fixAspectRatio)
                    .putExtra(EXTRA_OVAL, cropShape == CropImageView.CropShape.OVAL), CROP_IMAGE_ACTIVITY_REQUEST_CODE);
        }

        /** Crops now (in CropImageActivity) and returns the data of the 203 result, which names the PNG file. */
        Intent crop(Activity activity) throws IOException {
            Bitmap cropped = crop(activity.getContentResolver());
            File file = File.createTempFile("cropped_", ".png", activity.getCacheDir());
            try (FileOutputStream out = new FileOutputStream(file)) {
                cropped.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            return new Intent().putExtra(EXTRA_RESULT_PATH, file.getAbsolutePath());
        }

        private Bitmap crop(ContentResolver resolver) throws IOException {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            try (InputStream in = resolver.openInputStream(source)) {
                BitmapFactory.decodeStream(in, null, options);
            }
            options.inSampleSize = 1;
            while (Math.max(options.outWidth, options.outHeight) / (options.inSampleSize * 2) >= MAX_DECODE_SIZE) {
                options.inSampleSize *= 2;
            }
            options.inJustDecodeBounds = false;
            Bitmap bitmap;
            try (InputStream in = resolver.openInputStream(source)) {
                bitmap = BitmapFactory.decodeStream(in, null, options);
            }
            if (bitmap == null) {
                throw new IOException("Cannot decode " + source);
            }
            bitmap = rotateByExif(bitmap);

            // Largest centred rectangle of the requested ratio.
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            if (fixAspectRatio && aspectRatioX > 0 && aspectRatioY > 0) {
                if ((long) width * aspectRatioY > (long) height * aspectRatioX) {
                    width = Math.max(1, height * aspectRatioX / aspectRatioY);
                } else {
                    height = Math.max(1, width * aspectRatioY / aspectRatioX);
                }
            }
            Bitmap cropped = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - width) / 2, (bitmap.getHeight() - height) / 2, width, height);
            if (cropShape != CropImageView.CropShape.OVAL) {
                return cropped;
            }
            Bitmap oval = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(oval);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            canvas.drawOval(new RectF(0, 0, width, height), paint);
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            canvas.drawBitmap(cropped, 0, 0, paint);
            return oval;
        }

        /** Camera pictures often carry their orientation in EXIF only; it is applied here. */
        private Bitmap rotateByExif(Bitmap bitmap) {
            if (!ContentResolver.SCHEME_FILE.equals(source.getScheme()) || source.getPath() == null) {
                return bitmap;
            }
            int degrees;
            try {
                int orientation = new ExifInterface(source.getPath())
                        .getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                degrees = orientation == ExifInterface.ORIENTATION_ROTATE_90 ? 90
                        : orientation == ExifInterface.ORIENTATION_ROTATE_180 ? 180
                        : orientation == ExifInterface.ORIENTATION_ROTATE_270 ? 270 : 0;
            } catch (IOException e) {
                degrees = 0;
            }
            if (degrees == 0) {
                return bitmap;
            }
            Matrix matrix = new Matrix();
            matrix.postRotate(degrees);
            return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        }
    }
}
