/*
 * Stand-in for Android-Image-Cropper (com.theartofdev.edmodo.cropper), which no registry serves.
 * Only the crop-shape type this app passes to CropImage.ActivityBuilder.setCropShape; there is no
 * view (see CropImage).
 */
package com.theartofdev.edmodo.cropper;

public final class CropImageView {

    private CropImageView() {
    }

    public enum CropShape {
        OVAL
    }
}
