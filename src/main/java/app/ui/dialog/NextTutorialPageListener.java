package app.ui.dialog;

import android.view.View;

public final class NextTutorialPageListener implements View.OnClickListener {

    private final TutorialDialog fragment;

    public NextTutorialPageListener(TutorialDialog fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View v) {
        TutorialDialog dialog = this.fragment;
        int nextPage = dialog.currentPage;

        // Advances until the last image, then dismisses instead. With 3 images, pages 0 and 1
        // advance.
        if (dialog.currentPage < dialog.pageImages.size() - 1) {
            // Go to the next page
            dialog.pager.setCurrentItem(nextPage + 1, true);
        } else {
            dialog.dismiss();
        }
    }
}
