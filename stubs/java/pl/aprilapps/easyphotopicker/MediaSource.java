/*
 * Stand-in for the EasyImage library (pl.aprilapps.easyphotopicker), which no registry serves.
 * Where a picked picture came from.
 */
package pl.aprilapps.easyphotopicker;

public enum MediaSource {
    CAMERA_IMAGE,
    GALLERY
}
