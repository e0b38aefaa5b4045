package com.veinhorn.scrollgalleryview;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Replacement for the scroll gallery library, which no registry serves: a ViewPager whose pages show
 * the added bitmaps, above a horizontal strip of their thumbnails. A swipe or a thumbnail's click
 * selects a page; setImagePosition follows the selected page.
 */
public class ScrollGalleryView extends LinearLayout {
    public ViewPager viewPager;
    public List<Bitmap> images = new ArrayList<Bitmap>();
    public PagerAdapter pagerAdapter;
    public LinearLayout thumbnailsContainer;
    public int setImagePosition;
    private int thumbnailSize = 100;
    private boolean zoom;

    public ScrollGalleryView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        viewPager = new ViewPager(context);
        viewPager.setId(View.generateViewId());
        addView(viewPager, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
        thumbnailsContainer = new LinearLayout(context);
        HorizontalScrollView strip = new HorizontalScrollView(context);
        strip.addView(thumbnailsContainer);
        addView(strip, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                setImagePosition = position;
            }
        });
    }

    public ScrollGalleryView setThumbnailSize(int size) {
        thumbnailSize = size;
        return this;
    }

    public ScrollGalleryView setZoom(boolean zoom) {
        this.zoom = zoom;
        return this;
    }

    public ScrollGalleryView setFragmentManager(FragmentManager fragmentManager) {
        pagerAdapter = new FragmentStatePagerAdapter(fragmentManager) {
            @Override
            public Fragment getItem(int position) {
                ImageFragment page = new ImageFragment();
                page.bitmap = images.get(position);
                page.zoom = zoom;
                return page;
            }

            @Override
            public int getCount() {
                return images.size();
            }
        };
        viewPager.setAdapter(pagerAdapter);
        return this;
    }

    public ScrollGalleryView addImage(Bitmap image) {
        images.add(image);
        LayoutParams lp = new LayoutParams(thumbnailSize, thumbnailSize);
        lp.setMargins(10, 10, 10, 10);
        ImageView thumbnail = createThumbnailView(lp, createThumbnail(image));
        thumbnail.setTag(images.size() - 1);
        thumbnailsContainer.addView(thumbnail);
        if (pagerAdapter != null) pagerAdapter.notifyDataSetChanged();
        return this;
    }

    public Bitmap createThumbnail(Bitmap image) {
        return Bitmap.createScaledBitmap(image, thumbnailSize, thumbnailSize, false);
    }

    /** A thumbnail whose click selects the page whose index is in its tag. */
    public ImageView createThumbnailView(LayoutParams lp, Bitmap thumbnail) {
        ImageView view = new ImageView(getContext());
        view.setLayoutParams(lp);
        view.setImageBitmap(thumbnail);
        view.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                viewPager.setCurrentItem((Integer) v.getTag(), true);
            }
        });
        return view;
    }

    /** One page: the picture, which a double tap zooms to twice its size and back when zoom is on. */
    public static class ImageFragment extends Fragment {
        Bitmap bitmap;
        boolean zoom;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            final ImageView view = new ImageView(getActivity());
            view.setImageBitmap(bitmap);
            if (zoom) {
                final GestureDetector detector = new GestureDetector(getActivity(),
                        new GestureDetector.SimpleOnGestureListener() {
                            @Override
                            public boolean onDoubleTap(MotionEvent e) {
                                // Only a double tap zooms, to a fixed 2x; the library's zoom is
                                // PhotoView's pinch zoom.
                                float scale = view.getScaleX() > 1f ? 1f : 2f;
                                view.setScaleX(scale);
                                view.setScaleY(scale);
                                return true;
                            }
                        });
                view.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        detector.onTouchEvent(event);
                        return true;
                    }
                });
            }
            return view;
        }
    }
}
