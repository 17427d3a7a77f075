// Stand-in for the Android Image Cropper: opens the system image picker, then crops the picked image to the requested aspect ratio (centred) with no crop screen.
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.app.ActivityThread;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public final class CropImage {

    public static final int CROP_IMAGE_ACTIVITY_REQUEST_CODE = 203;
    public static final int CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE = 204;

    // The aspect ratio asked for by the last start(); 0 means keep the whole image.
    private static int aspectRatioX;
    private static int aspectRatioY;

    private CropImage() {
    }

    public static ActivityBuilder activity() {
        return new ActivityBuilder();
    }

    public static final class ActivityBuilder {
        private int aspectX;
        private int aspectY;

        private ActivityBuilder() {
        }

        public ActivityBuilder setGuidelines(CropImageView.Guidelines guidelines) {
            return this;
        }

        public ActivityBuilder setAllowFlipping(boolean allowFlipping) {
            return this;
        }

        public ActivityBuilder setAspectRatio(int aspectRatioX, int aspectRatioY) {
            this.aspectX = aspectRatioX;
            this.aspectY = aspectRatioY;
            return this;
        }

        /** Opens the system image picker; its result comes back with CROP_IMAGE_ACTIVITY_REQUEST_CODE. */
        public void start(Activity activity) {
            aspectRatioX = aspectX;
            aspectRatioY = aspectY;
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
            activity.startActivityForResult(intent, CROP_IMAGE_ACTIVITY_REQUEST_CODE);
        }
    }

    public static final class ActivityResult {
        private final Uri uri;

        private ActivityResult(Uri uri) {
            this.uri = uri;
        }

        /** The cropped image file, or null when the picked image could not be read. */
        public Uri getUri() {
            return uri;
        }
    }

    /**
     * Crops the picked image (data.getData()) to the requested aspect ratio and saves it as a
     * JPEG in the cache folder; null when nothing was picked.
     */
    public static ActivityResult getActivityResult(Intent data) {
        if (data == null || data.getData() == null) {
            return null;
        }
        Application app = ActivityThread.currentApplication();
        try {
            Bitmap picked;
            try (InputStream in = app.getContentResolver().openInputStream(data.getData())) {
                picked = BitmapFactory.decodeStream(in);
            }
            int width = picked.getWidth();
            int height = picked.getHeight();
            if (aspectRatioX > 0 && aspectRatioY > 0) {
                height = width * aspectRatioY / aspectRatioX;
                if (height > picked.getHeight()) {
                    height = picked.getHeight();
                    width = height * aspectRatioX / aspectRatioY;
                }
            }
            Bitmap cropped = Bitmap.createBitmap(picked, (picked.getWidth() - width) / 2,
                    (picked.getHeight() - height) / 2, width, height);
            File file = File.createTempFile("cropped", ".jpg", app.getCacheDir());
            try (OutputStream out = new FileOutputStream(file)) {
                cropped.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            return new ActivityResult(Uri.fromFile(file));
        } catch (Exception e) {
            // The library reports failure with CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE and
            // getError(). Here the result code is the picker's, and only getUri() is null.
            return new ActivityResult(null);
        }
    }
}
