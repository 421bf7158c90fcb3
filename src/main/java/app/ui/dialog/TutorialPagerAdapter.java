/*
 * Supplies tutorial pages to a ViewPager, one TutorialPageFragment per drawable id in the list.
 * getItem puts the id in the new fragment's argument bundle under "image_resource_id". The
 * fragment reads the id back when it builds its view and shows that image.
 */
package app.ui.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.tallevex.tippy.R;

import java.util.List;

public class TutorialPagerAdapter extends FragmentPagerAdapter {

    private List<Integer> images;

    public TutorialPagerAdapter(FragmentManager fragmentManager, List<Integer> images) {
        // With this behavior only the visible page is resumed, and neighboring pages stay at most
        // started.
        super(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);

        this.images = images;
    }

    @Override
    public int getCount() {
        return this.images.size();
    }

    @Override
    public Fragment getItem(int position) {
        // The image id travels in the arguments rather than a field, so it survives when the
        // system recreates the fragment through its no-argument constructor.
        TutorialPageFragment fragment = new TutorialPageFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("image_resource_id", this.images.get(position));
        fragment.setArguments(bundle);
        return fragment;
    }

    public static class TutorialPageFragment extends Fragment {

        /**
         * A public no-argument constructor is needed so the fragment framework can re-instantiate
         * this class.
         */
        public TutorialPageFragment() {

        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View currentView = inflater.inflate(R.layout.tutorial_image_fragment_layout, container, false);
            ImageView image = currentView.findViewById(R.id.tutorial_image_fragment_layout_image);

            // If there are no arguments the id stays 0, and setImageResource(0) leaves the image
            // empty.
            int imageResourceId = 0;

            Bundle bundle = getArguments();

            if(bundle != null) {
                imageResourceId = bundle.getInt("image_resource_id");
            }

            image.setImageResource(imageResourceId);

            return currentView;
        }
    }
}
