/*
 * Shows a full-screen tutorial of five images in a ViewPager, with a row of indicator bars below
 * it. onCreateView creates one bar per image and tags it "TAG_" plus its index.
 * updatePageIndicators finds the bars again through those tags and colors the bar for currentPage.
 * A page-change listener keeps currentPage in step with the pager and repaints the bars. The next
 * button is handled by a NextTutorialPageListener given this dialog.
 */
package app.ui.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.viewpager.widget.ViewPager;

import com.tallevex.tippy.R;

import java.util.ArrayList;
import java.util.List;

public class TutorialDialog extends DialogFragment {
    ViewPager pager;
    int currentPage = 0;
    /**
     * Listing order is page order. The size of this list also sets the number of indicator bars
     * and pager pages.
     */
    final List<Integer> pageImages = new ArrayList<Integer>(){
        {
            add(R.drawable.tut_help_1);
            add(R.drawable.tut_help_2);
            add(R.drawable.tut_help_3);
            add(R.drawable.tut_help_4);
            add(R.drawable.tut_help_5);
        }
    };

    private void updatePageIndicators(View root) {
        // The current page's bar is colored primary and all others grey. An index whose tagged
        // view is not found is skipped.
        for (int i = 0; i < pageImages.size(); i++) {
            View view = root.findViewWithTag("TAG_" + i);
            if (view != null) {
                view.setBackgroundColor(i == this.currentPage ? getResources().getColor(R.color.primary) : getResources().getColor(R.color.grey_500));
            }
        }
    }

    public TutorialDialog() {

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The full-screen platform theme with no title makes the tutorial cover the screen instead
        // of a small dialog.
        setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragment = inflater.inflate(R.layout.fragment_tutorial_dialog, container, false);
        TutorialPagerAdapter pagerAdapter = new TutorialPagerAdapter(getChildFragmentManager(), this.pageImages);

        LinearLayout indicatorContainer = fragment.findViewById(R.id.fragmentHelp_pageCounterContainer);

        if(this.pageImages == null) {
            return fragment;
        }

        for (int i = 0; i < this.pageImages.size(); i++) {
            ImageView view = new ImageView(getActivity());
            // Converts dp to pixels for the current density. At density 2.0 a bar is 8 px tall
            // with 4 px side margins.
            float heightPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getActivity().getResources().getDisplayMetrics());
            float marginPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getActivity().getResources().getDisplayMetrics());

            // Weight 1 on each bar makes them share the row's width equally, so five bars each get
            // about a fifth.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    (int) heightPx,
                    1);

            layoutParams.setMargins((int) marginPx,0, (int) marginPx, 0);
            view.setLayoutParams(layoutParams);
            view.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            // The tag is how updatePageIndicators finds this bar later, so both must build it the
            // same way.
            view.setTag("TAG_" + i);

            indicatorContainer.addView(view);
        }

        // Resetting to page 0 before the first repaint matches the pager, which starts on its
        // first page when the adapter is set.
        this.currentPage = 0;

        updatePageIndicators(fragment);

        TextView nextButton = fragment.findViewById(R.id.fragmentHelp_text);
        nextButton.setOnClickListener(new NextTutorialPageListener(this));

        this.pager = fragment.findViewById(R.id.fragmentHelp_pager);

        ViewPager.OnPageChangeListener viewPagerPageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                TutorialDialog.this.currentPage = position;
                updatePageIndicators(fragment);
            }
        };

        // The listener is registered before the adapter is set, so every page the pager selects
        // updates the bars.
        pager.addOnPageChangeListener(viewPagerPageChangeListener);

        pager.setAdapter(pagerAdapter);

        return fragment;
    }



    @Override
    public void onDismiss(final DialogInterface dialog) {
        super.onDismiss(dialog);
    }
}
