/*
 * A swipeable gallery of a module's pictures, with wrap-around previous and next buttons and a
 * continue button. onViewCreated builds an empty list and adapter, then, when a module is present,
 * copies the module's pictures, drops null entries, sorts them by ascending order and hands the
 * list to the adapter. The page indicator and arrow buttons are shown only when there are two or
 * more pictures. PicturePagerAdapter inflates one page per picture, loading its image and showing
 * caption and credits only when they are non-empty. The activity orientation follows the full
 * sensor.
 */
package net.melvirix.android.jade.ui.fragments.modules;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import net.melvirix.android.jade.R;
import net.melvirix.android.jade.models.Picture;
import net.melvirix.android.jade.models.Resource;
import net.melvirix.android.jade.models.modules.GalleryModule;
import net.melvirix.android.jade.provider.DataProvider;
import net.melvirix.android.jade.provider.ResourceLoader;
import net.melvirix.android.jade.ui.Theme;
import net.melvirix.android.jade.ui.widgets.CirclePageIndicator;

public class GalleryModuleFragment extends ModuleFragment<GalleryModule> implements View.OnClickListener {

    /**
     * The adapter's mPictures field is reassigned once the sorted list is ready, so the adapter
     * reads the same list this fragment holds.
     */
    private PicturePagerAdapter mAdapter;
    private ArrayList<Picture> mPictures;

    private ViewPager mViewPager;
    private CirclePageIndicator mViewPagerIndicator;
    private FloatingActionButton mFabPrevious;
    private FloatingActionButton mFabNext;
    private FloatingActionButton mFabContinue;

    public static ModuleFragment newInstance(net.melvirix.android.jade.models.modules.Module module) {
        GalleryModuleFragment fragment = new GalleryModuleFragment();
        Bundle args = new Bundle();
        args.putParcelable("module", module);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_gallery_module, container, false);
    }

    @Override
    public void onViewCreated(View rootView, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(rootView, savedInstanceState);

        mViewPager = (ViewPager) rootView.findViewById(R.id.viewpager);
        mViewPagerIndicator = (CirclePageIndicator) rootView.findViewById(R.id.viewpager_indicator);
        mFabPrevious = (FloatingActionButton) rootView.findViewById(R.id.fab_previous);
        mFabNext = (FloatingActionButton) rootView.findViewById(R.id.fab_next);
        mFabContinue = (FloatingActionButton) rootView.findViewById(R.id.fab_continue);

        mPictures = new ArrayList<>();
        // The adapter gets an empty list first, so the pager and indicator can be wired even when
        // mModule is null.
        mAdapter = new PicturePagerAdapter(getActivity(), mPictures);

        mViewPager.setAdapter(mAdapter);
        mViewPagerIndicator.setViewPager(mViewPager);

        mFabPrevious.setOnClickListener(this);
        mFabNext.setOnClickListener(this);
        mFabContinue.setOnClickListener(this);

        if (mModule == null) {
            return;
        }

        playMusic();

        // set and show pictures
        if (mModule.pictures != null)
            mPictures = (ArrayList<Picture>) mModule.pictures.clone();
        // Null entries are removed before sorting because the comparator reads each picture's
        // order field.
        mPictures.removeAll(Collections.singleton(null));
        // Sorts ascending by order; pictures with orders 3, 1, 2 are shown as 1, 2, 3.
        Collections.sort(mPictures, new Comparator<Picture>() {
            @Override
            public int compare(Picture p1, Picture p2) { return p1.order - p2.order; }
        });
        // The adapter is pointed at the new list and then notified, since the clone replaced the
        // list it was built with.
        mAdapter.mPictures = mPictures;

        // With zero or one picture, none of these three views is made visible here.
        if (mPictures.size() > 1) {
            mViewPagerIndicator.setVisibility(View.VISIBLE);
            mFabPrevious.setVisibility(View.VISIBLE);
            mFabNext.setVisibility(View.VISIBLE);
        }

        mAdapter.notifyDataSetChanged();

        // Theme colours are applied after the views are bound and the visibility set.
        applyTheme();
    }

    @Override
    protected void applyTheme() {
        super.applyTheme();

        Theme.getInstance().apply(mFabContinue);
        Theme.getInstance().applyPrimary(mFabPrevious);
        Theme.getInstance().applyPrimary(mFabNext);
    }

    @Override
    protected void setOrientation() {
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.fab_previous) {
            loadPreviousPicture();
        } else if (v.getId() == R.id.fab_next) {
            loadNextPicture();
        } else if (v.getId() == R.id.fab_continue) {
            loadNextModule();
        }
    }

    /**
     * Goes back one page, wrapping from the first to the last: on page 0 of 4 pictures it moves to
     * page 3.
     */
    private void loadPreviousPicture() {
        if (mAdapter != null && mViewPager != null) {
            int page = mViewPager.getCurrentItem();
            if (page <= 0) {
                page = mAdapter.getCount() - 1;
            } else {
                page--;
            }
            mViewPager.setCurrentItem(page);
        }
    }

    /**
     * Goes forward one page, wrapping from the last to the first: on page 3 of 4 pictures it moves
     * to page 0.
     */
    private void loadNextPicture() {
        if (mAdapter != null && mViewPager != null) {
            int page = mViewPager.getCurrentItem();
            if (page >= mAdapter.getCount() - 1) {
                page = 0;
            } else {
                page++;
            }
            mViewPager.setCurrentItem(page);
        }
    }

    /**
     * Each page is the inflated view itself, which is why isViewFromObject compares by identity
     * and destroyItem removes the object as a view.
     */
    public static class PicturePagerAdapter extends PagerAdapter {

        private Context mContext;
        private LayoutInflater mLayoutInflater;
        /**
         * Public so the fragment can swap in the sorted list after construction; getCount and
         * instantiateItem read it on every call.
         */
        public List<Picture> mPictures;

        public PicturePagerAdapter (Context context, ArrayList<Picture> pictures) {
            mContext = context;
            mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mPictures = pictures;
        }

        @Override
        public int getCount() {
            return mPictures.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View itemView = mLayoutInflater.inflate(R.layout.pager_gallery_picture_item, container, false);
            final Picture picture = mPictures.get(position);

            TextView captionView = (TextView) itemView.findViewById(R.id.caption);
            TextView creditsView = (TextView) itemView.findViewById(R.id.credits);
            ImageView imageView = (ImageView) itemView.findViewById(R.id.picture);
            // The image is loaded only when the file key maps to a resource, so an unknown file
            // leaves the image view empty.
            Resource resource = DataProvider.getResource(picture.file);
            if (resource != null) {
                ResourceLoader.loadPictureResource(mContext, resource, imageView);
            }

            if (!Strings.isNullOrEmpty(picture.caption)) {
                captionView.setText(picture.caption);
                captionView.setVisibility(View.VISIBLE);
                // The caption background uses the theme's transparent primary colour so the
                // caption stays legible over the picture.
                captionView.setBackgroundColor(Theme.getInstance().colorPrimaryTransparent);
            }

            if (!Strings.isNullOrEmpty(picture.credits)) {
                creditsView.setText(picture.credits);
                creditsView.setVisibility(View.VISIBLE);
            }

            // The page must be added to the container before it is returned.
            container.addView(itemView);

            return itemView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }
}
