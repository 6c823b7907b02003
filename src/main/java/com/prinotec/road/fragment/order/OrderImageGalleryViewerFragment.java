/*
 * Shows a full-screen gallery of order images, one pager page per OrderImageViewerPageItem passed
 * in the arguments. The item marked selected decides the starting page and the action bar title
 * and subtitle. Each page is an OrderImageGalleryViewerPageFragment that the adapter builds from
 * its item on demand. Page selection, activity results and the floating edit button are passed to
 * the page fragment at the current position. updatePageItemData swaps in a changed OrderImage and
 * gives that page a new factory, so later page creation uses the new data.
 */
package com.prinotec.road.fragment.order;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.s2b.roadsdk.model.OrderImage;
import com.prinotec.road.L;
import com.prinotec.road.R;
import com.prinotec.road.adapter.MainStatePagerAdapter;
import com.prinotec.road.fragment.BaseFragment;
import com.prinotec.road.model.OrderImageViewerPageItem;
import com.prinotec.road.view.NonSwipeableViewPager;

import java.util.ArrayList;

public class OrderImageGalleryViewerFragment extends BaseFragment {
    public static final String TAG = OrderImageGalleryViewerFragment.class.getSimpleName();
    
    private NonSwipeableViewPager mPager;
    private MainStatePagerAdapter mPagerAdapter;
    /**
     * Page items from the arguments. updatePageItemData edits this same list, so positions stay
     * aligned with the adapter pages.
     */
    private ArrayList<OrderImageViewerPageItem> mPageItems;
    private RelativeLayout mEditBtnContainer;
    private ImageButton mEditBtn;

    public static OrderImageGalleryViewerFragment newInstance(
            ArrayList<OrderImageViewerPageItem> pageItems) {
        OrderImageGalleryViewerFragment fragment = new OrderImageGalleryViewerFragment();
        Bundle args = new Bundle();
        args.putParcelableArrayList("ORDER_IMAGE_PAGE_ITEMS", pageItems);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment__order_image_viewer, container, false);
        // RESULT_CANCELED is the host activity's result until something sets a different one.
        getActivity().setResult(Activity.RESULT_CANCELED);

        mPageItems = getArguments().getParcelableArrayList(
                "ORDER_IMAGE_PAGE_ITEMS");

        mEditBtnContainer = (RelativeLayout)view.findViewById(R.id.floating_btn__layout);
        // Needs at least one page item. The edit button is hidden when the first image's orderId
        // is null or empty, and shown otherwise.
        mEditBtnContainer.setVisibility(TextUtils.isEmpty(
                mPageItems.get(0).orderImage.orderId) ? View.GONE : View.VISIBLE);

        mEditBtn = (ImageButton)view.findViewById(R.id.floating_btn);
        mEditBtn.setOnClickListener(onClickListener);

        // Index of the page to open first. It stays 0 if no item is selected; if several are
        // selected the last one wins. For example, with b and d of a, b, c, d selected it ends at
        // 3, and the title comes from d.
        int currSelected = 0;
        mPagerAdapter = new MainStatePagerAdapter(getActivity(), getChildFragmentManager(), true);
        for (int i = 0; i < mPageItems.size(); i++) {
            final OrderImageViewerPageItem pageItem = mPageItems.get(i);
            L.d(TAG + " pageItem.orderImage.url: " + pageItem.orderImage.url);
            L.d(TAG + " pageItem selected: " + pageItem.selected);
            if (pageItem.selected) {
                // Set the title & subtitle
                getActionBarHybrid().setTitle(pageItem.orderImage.descName);
                getActionBarHybrid().setSubTitle(pageItem.orderImage.descDesc);
                currSelected = i;
            }

            // Tag and title are both PAGE_ plus the index, for example PAGE_2 for the third item.
            // The final pageItem copy lets each factory build its page from its own item.
            mPagerAdapter.addPage("PAGE_" + i, "PAGE_" + i,
                    new MainStatePagerAdapter.OnNewItemListener() {
                @Override
                public Fragment onNewItem(MainStatePagerAdapter.PageInfo info) {
                    L.d("OrderImageGalleryViewerFragment onNewItem() info.getTag: " + info.getTag());
                    return OrderImageGalleryViewerPageFragment.newInstance(pageItem);
                }
            });
        }

        mPager = (NonSwipeableViewPager) view.findViewById(R.id.pager);
        mPager.setOffscreenPageLimit(3);
        mPager.setAdapter(mPagerAdapter);
        // Passing false skips the scroll animation, so the pager opens directly on the selected
        // image.
        mPager.setCurrentItem(currSelected, false);
        mPager.setOnPageChangeListener(onPageChangeListener);
        
        final int curItm = currSelected;
        // The page fragments may not yet be created and registered when this runs, so the
        // selection and onPageSelected are repeated 150 ms later. The null check covers a page
        // that is still missing by then.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Reapply the selection after a short delay and notify the shown page
                mPager.setCurrentItem(curItm, false);
                OrderImageGalleryViewerPageFragment pageFragment = 
                        (OrderImageGalleryViewerPageFragment) mPagerAdapter.getRegisteredFragment(mPager.getCurrentItem());
                if (pageFragment != null) {
                    pageFragment.onPageSelected();
                }
            }
        }, 150);

        return view;
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode,
            Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards the result to the page on screen; a result that arrives while the pager is
        // absent or empty goes nowhere.
        if (mPager != null && mPagerAdapter.getCount() != 0) {
            BaseFragment f = (BaseFragment)mPagerAdapter.getRegisteredFragment(mPager.getCurrentItem());
            f.onActivityResult(requestCode, resultCode, data);
        }
    }

    private ViewPager.OnPageChangeListener onPageChangeListener = 
            new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            OrderImageGalleryViewerPageFragment pageFragment = 
                    (OrderImageGalleryViewerPageFragment) mPagerAdapter.getRegisteredFragment(position);
            pageFragment.onPageSelected();
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    };
    
    private View.OnClickListener onClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // The listener dispatches by view id; only floating_btn is handled, and any other id
            // does nothing.
            switch(v.getId()) {
                case R.id.floating_btn:
                    int mCurrentPagePosition = mPager.getCurrentItem();
                    OrderImageGalleryViewerPageFragment pageFragment = 
                        (OrderImageGalleryViewerPageFragment) 
                            mPagerAdapter.getRegisteredFragment(mCurrentPagePosition);
                    L.d(TAG + " OnClickListener() mCurrentPagePosition: " + mCurrentPagePosition);
                    L.d(TAG + " OnClickListener() getTag: " + mPagerAdapter.getPage(mCurrentPagePosition).getTag());
                    L.d(TAG + " OnClickListener() pageFragment != null: " + (pageFragment != null));
                    if (pageFragment != null) {
                        // The page on screen does the editing; the pager's current item is used to
                        // find it.
                        pageFragment.onEditButtonClick();
                    }
                    break;
            }
            
        }
    };
    
    /**
     * Matches by image id and updates only the first item with that id; nothing changes if no item
     * matches. orderImage.id must be non-null, because equals is called on it.
     */
    public void updatePageItemData(final OrderImage orderImage) {
        for (int i = 0; i < mPageItems.size(); i++) {
            final OrderImageViewerPageItem pi = mPageItems.get(i);
            if (orderImage.id.equals(pi.orderImage.id)) {
                L.d(TAG + " updatePageItemData() pos: " + i);
                // Removing and then adding at the same index keeps the item at position i. For
                // example, updating index 2 of five items leaves it at 2 and the list size at
                // five.
                mPageItems.remove(i);
                pi.orderImage = orderImage;
                mPageItems.add(i, pi);
                MainStatePagerAdapter.PageInfo pageInfo = mPagerAdapter.getPage(i);
                // A fresh PageInfo keeps the old tag and title and gets a factory that builds the
                // page from the updated item; updatePage then puts it at position i.
                MainStatePagerAdapter.PageInfo newPageInfo = 
                        new MainStatePagerAdapter.PageInfo(
                                pageInfo.getTag(), pageInfo.getTitle(), 
                                    new MainStatePagerAdapter.OnNewItemListener() {
                    @Override
                    public Fragment onNewItem(MainStatePagerAdapter.PageInfo pageInfo) {
                        return OrderImageGalleryViewerPageFragment.newInstance(pi);
                    }
                });
                mPagerAdapter.updatePage(i, newPageInfo);
                break;
            }
        }
    }
}
