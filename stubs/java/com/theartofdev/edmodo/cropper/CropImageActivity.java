/*
 * Stand-in for Android-Image-Cropper's crop screen (see CropImage): no UI; it crops the picture it
 * is given as soon as it starts and finishes with the result (RESULT_OK, or RESULT_CANCELED when the
 * picture cannot be read).
 */
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.io.IOException;

public class CropImageActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent request = getIntent();
        int[] ratio = request.getIntArrayExtra(CropImage.EXTRA_ASPECT_RATIO);
        CropImage.ActivityBuilder builder = CropImage.activity(request.getData())
                .setAspectRatio(ratio[0], ratio[1])
                .setFixAspectRatio(request.getBooleanExtra(CropImage.EXTRA_FIX_ASPECT_RATIO, false))
                .setCropShape(request.getBooleanExtra(CropImage.EXTRA_OVAL, false) ? CropImageView.CropShape.OVAL : null);
        try {
            setResult(RESULT_OK, builder.crop(this));
        } catch (IOException e) {
            e.printStackTrace();
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
