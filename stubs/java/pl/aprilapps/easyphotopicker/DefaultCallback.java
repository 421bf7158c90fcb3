/*
 * Stand-in for the EasyImage library (pl.aprilapps.easyphotopicker), which no registry serves.
 * Receiver of EasyImage.handleActivityResult; only the members this app overrides.
 */
package pl.aprilapps.easyphotopicker;

public abstract class DefaultCallback {

    public abstract void onMediaFilesPicked(MediaFile[] imageFiles, MediaSource source);

    public void onImagePickerError(Throwable error, MediaSource source) {
    }
}
