/*
 * Shows the photos saved in the app's own image cache directory as a grid grouped by day, newest
 * first, and lets the user add photos from the camera or the device gallery. Adding a photo runs
 * decode and scale on a worker thread, then saves it as a timestamped PNG on the UI thread and
 * reloads the grid. Reloading lists the files, builds thumbnails off the UI thread in
 * displayImageAsync, then updateGallery sorts and groups them. A long press enters a selection
 * mode whose action menu selects, deselects or deletes items. When built with a request code, the
 * fragment instead returns the tapped file's path to its activity.
 */
package com.prinotec.road.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.s2b.roadsdk.model.OrderImage;
import com.prinotec.road.L;
import com.prinotec.road.R;
import com.prinotec.road.activity.MainActivity;
import com.prinotec.road.activity.MainGallerySelectorActivity;
import com.prinotec.road.activity.OrderImageGalleryViewerActivity;
import com.prinotec.road.adapter.GridTitleListviewAdapter;
import com.prinotec.road.adapter.MainGalleryGridAdapter;
import com.prinotec.road.fragment.dialog.DialogSelectorFragment;
import com.prinotec.road.image.ImageFileCache;
import com.prinotec.road.listeners.OnListItemButtonClickListener;
import com.prinotec.road.model.OrderImageViewerPageItem;
import com.prinotec.road.utils.DeviceUtils;
import com.prinotec.road.utils.ImageUtils;
import com.prinotec.road.utils.Utils;
import com.prinotec.road.view.ABHListView;
import com.prinotec.road.view.ActionBarHybrid;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

public class MainGalleryFragment extends BaseFragment {
    public static final String TAG = "MainGalleryFragment";
    /**
     * Saved photos are named prefix + millisecond timestamp + this suffix, and
     * getDateMillsFromFileName reverses that to recover each photo's date for sorting and
     * grouping.
     */
    public static final String PHOTO_NAME__PREFIX = "road_driver__";
    public static final String PHOTO_NAME__FORMAT = ".png";
    /**
     * Fixed name of the camera output file inside the temp directory; the camera result handler
     * reads this exact file back.
     */
    public static final String PHOTO_TEMP_NAME = "temp_gallery_img.png";
    /**
     * Longest side, in pixels, that imported photos are scaled to before they are saved.
     */
    public static final int PHOTO__SIZE = 1024;
    /**
     * Longest side, in pixels, of the grid thumbnails built in displayImageAsync.
     */
    public static final int PHOTO_THUMBS__SIZE = 300;

    /**
     * Created in onCreateView on the UI thread, so runnables posted from the worker threads run on
     * the UI thread where views and the action bar may be touched.
     */
    private Handler mUiHandler;

    private ABHListView mList;
    private MainGalleryGridAdapter mListAdapter;

    private ImageButton mFloatingBtn;
    private RelativeLayout mActionMenuContainer;
    private LinearLayout mActionMenuListContainer;
    private Button mActionMenuBgBtn;
    private LinearLayout mEmptyListContainer;
    private RelativeLayout mFloatingMenuContainer;
    private LinearLayout mFloatingMenuListContainer;
    private Button mFloatingMenuBgBtn;

    /**
     * True whenever the fragment has arguments, which only newInstance(int) sets; in that mode a
     * tap returns a file path instead of opening the viewer.
     */
    private boolean isGallerySelector;
    private int mGallerySelectorReqCode;

    /**
     * Set by enableSelectionMode and cleared by disableSelectionMode; it changes what taps, long
     * presses, the floating button and Back do.
     */
    private boolean isSelectionModeEnabled;

    private final int GALLERY_REQ_CODE = 1022;
    private final int CAMERA_REQ_CODE = 1023;

    public MainGalleryFragment() {}

    public static MainGalleryFragment newInstance() {
        MainGalleryFragment fragment = new MainGalleryFragment();
        return fragment;
    }

    /**
     * The request code is stored under "REQ_CODE"; merely having arguments switches the fragment
     * into selector mode in onCreateView.
     */
    public static MainGalleryFragment newInstance(int requestCode) {
        MainGalleryFragment fragment = newInstance();
        Bundle args = new Bundle();
        args.putInt("REQ_CODE", requestCode);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Builds the grid, menus and action bar, then starts the first asynchronous load; the
        // menus must be set up before any item is added to them, because the add methods write
        // into containers found during setup.
        View view = inflater.inflate(R.layout.fragment__main_photos, container, false);

        // Arguments are read here rather than in onCreate, so selector mode is decided again each
        // time the view is recreated.
        isGallerySelector = getArguments() != null;
        if (isGallerySelector) {
            mGallerySelectorReqCode = getArguments().getInt("REQ_CODE", 0);
        }

        mUiHandler = new Handler();

        mEmptyListContainer = (LinearLayout) view.findViewById(R.id.empty_list_container);
        mEmptyListContainer.setVisibility(View.GONE);
        // The retry button on the empty placeholder runs the same reload as the initial load.
        Button repBtn = (Button) view.findViewById(R.id.empty_list_btn);
        repBtn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                updateGalleryAsync();
            }
        });
        mFloatingBtn = (ImageButton) view.findViewById(R.id.floating_btn);
        mFloatingBtn.setOnClickListener(onClickListener);
        // In selector mode the floating add button is hidden, so photos can only be picked, not
        // added.
        if (isGallerySelector) {
            RelativeLayout btnContainer = (RelativeLayout) view.findViewById(R.id.floating_btn__layout);
            btnContainer.setVisibility(View.GONE);
        }

        int paddingSize = getResources().getDimensionPixelSize(R.dimen.main_gallery__container_padding);
        LinearLayout.LayoutParams params = DeviceUtils.getFullScreenLayoutParams(getActivity());
        GridTitleListviewAdapter.Options options = new GridTitleListviewAdapter.Options();
        // Column width is the screen width minus padding on both sides, split evenly and truncated
        // by integer division. For example, a 1080 px wide phone with 16 px padding gives (1080 -
        // 32) / 3 = 349 px square cells. On a tablet the sliding side panel is also subtracted:
        // 1920 wide, a 400 px panel and 16 px padding give (1920 - 400 - 32) / 5 = 297 px.
        if (!DeviceUtils.isTabletDevice(getActivity())) {
            options.columns = 3;
            options.itemWidth = (params.width - paddingSize * 2)/options.columns;
            options.itemHeight = options.itemWidth;
        } else {
            int sPanelW = getResources().getDimensionPixelSize(R.dimen.inf__slidingmenu_left_pane__large_width);
            options.columns = 5;
            options.itemWidth = (params.width - sPanelW - paddingSize * 2)/options.columns;
            options.itemHeight = options.itemWidth;
        }
        // The adapter starts empty; rows are filled later by updateGallery once thumbnails are
        // built.
        mListAdapter = new MainGalleryGridAdapter(getActivity(), R.layout.griditem__main_gallery, new ArrayList<MainGalleryGridAdapter.GridItem>(), options);
        mListAdapter.setOnListItemButtonClickListener(onListItemButtonClickListener);
        mListAdapter.setOnLongListItemButtonClickListener(onLongListItemButtonClickListener);

        mList = (ABHListView) view.findViewById(R.id.list);
        mList.addHeaderView(getHeaderView());
        mList.addFooterView(getFooterView());
        mList.setAdapter(mListAdapter);

        // Loads asynchronously; the action bar loading flag stays set until updateGallery runs,
        // and the click listeners ignore input while it is set.
        updateGalleryAsync();

        onContentShown();

        //Action Bar ---------------
        getActionBarHybrid().setBgSecondResId(R.drawable.abh__main_bg_no_line);
        getActionBarHybrid().setActionBtnVisibility(false);

        //Action Menu ----------------
        setupActionMenu(view);
        // onActionItemClickListener tells these entries apart by their text, so the three labels
        // must differ from one another.
        addActionMenuItem(getString(R.string.main_gallery__multichoice_mode__action_menu__select_all));
        addActionMenuItem(getString(R.string.main_gallery__multichoice_mode__action_menu__deselect_all));
        addActionMenuItem(getString(R.string.main_gallery__multichoice_mode__action_menu__delete));

        //Floating Menu -----------
        setupFloatingMenu(view);

        FloatMenuItem menuItem = new FloatMenuItem();
        menuItem.title = getString(R.string.img_source_selector__photo_camera);
        menuItem.logoResId = R.drawable.ic__menu_camera_black;
        menuItem.onClickListener = new View.OnClickListener() {
            @Override public void onClick(View view) {
                setFloatingMenuVisibility(false);

                // The temp directory is deleted first so that no file from an earlier capture
                // remains under the output name. The camera result comes back under
                // CAMERA_REQ_CODE, and the result handler reads the file from this same path.
                String filePath = "Pictures/RoadDriverImages/temp";
                com.prinotec.road.image.ImageLoader.deleteDirectory(ImageFileCache.getOwnCacheDirectory(getActivity(), filePath));
                File file = new File(ImageFileCache.getOwnCacheDirectory(getActivity(), filePath), PHOTO_TEMP_NAME);
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
                getActivity().startActivityForResult(intent, CAMERA_REQ_CODE);
            }
        };
        addFloatingMenuItem(menuItem);

        menuItem = new FloatMenuItem();
        menuItem.title = getString(R.string.img_source_selector__device);
        menuItem.logoResId = R.drawable.ic__menu_folder_black;
        menuItem.onClickListener = new View.OnClickListener() {
            @Override public void onClick(View view) {
                setFloatingMenuVisibility(false);
                // The picker result arrives under GALLERY_REQ_CODE and is handled in
                // onActivityResult.
                DeviceUtils.getImageFromGallery(getActivity(), GALLERY_REQ_CODE);
            }
        };
        addFloatingMenuItem(menuItem);

        return view;
    }

    @Override
    public void onContentShown() {
        super.onContentShown();

        // Swiping of the sliding pane is enabled only when hosted by MainActivity as a normal
        // screen; in selector mode getMainActivity is never called.
        if (!isGallerySelector) {
            getMainActivity().getSlidingPaneLayout().enableSwiping();
        }

        getActionBarHybrid().setShowShadowBottom(true);
        getActionBarHybrid().setTitle(getString(R.string.main_dashboard__photo_item__title));
        getActionBarHybrid().setLoadingTitle(getString(R.string.updating_vs_dots));
    }

    @Override
    public boolean onBackPressed() {
        // In selection mode, Back clears every selection and leaves selection mode, returning
        // false; otherwise the base class decides.
        boolean result;
        if (isSelectionModeEnabled) {
            disableAllItems();
            disableSelectionMode();
            result = false;
        } else {
            result = super.onBackPressed();
        }
        return result;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result can arrive after the fragment has been detached; in that case getActivity and
        // the action bar are not touched.
        if (!isAdded()) {
            return;
        }

        switch(requestCode) {
            // This request code is only logged, together with the "FILE" extra when the result is
            // OK.
            case 5555:
                L.d("MainGalleryFragment onActivityResult() 5555");
                if (resultCode == Activity.RESULT_OK) {
                    L.d("MainGalleryFragment onActivityResult() FILE: " + data.getStringExtra("FILE"));
                }
                break;
            case GALLERY_REQ_CODE:
                if (resultCode == Activity.RESULT_OK) {
                    // The loading flag blocks taps and the floating button until either the reload
                    // or the failure path clears it.
                    getActionBarHybrid().setLoading(true);
                    final Uri fileUri = data.getData();
                    Thread thread = new Thread(new Runnable() {
                        @Override public void run() {
                            // Decoding and scaling run on a plain thread. Saving runs in the
                            // posted runnable on the UI thread, and the isAdded check there guards
                            // against a detach that happens while the thread works.
                            try {
                                InputStream stream = getActivity().getContentResolver().openInputStream(fileUri);
                                Bitmap bitmap = BitmapFactory.decodeStream(stream);
                                stream.close();

                                final Bitmap bitmapScaled = ImageUtils.getBitmapWithMaxSide(bitmap, PHOTO__SIZE);
                                mUiHandler.post(new Runnable() {
                                    @Override public void run() {
                                        if (isAdded()) {
                                            File fImg = saveGalleryImage(getActivity(), bitmapScaled);
                                            // A null file means saveGalleryImage could not produce
                                            // a scaled bitmap. The spinner is then cleared here,
                                            // because no reload will clear it.
                                            if (fImg != null) {
                                                updateGalleryAsync();
                                            } else {
                                                getActionBarHybrid().setLoading(false);
                                            }
                                        }
                                    }
                                });
                            } catch (Exception ex) {
                                L.ex(ex);
                                mUiHandler.post(new Runnable() {
                                    @Override public void run() {
                                        if (isAdded()) {
                                            getActionBarHybrid().setLoading(false);
                                        }
                                    }
                                });
                            }
                        }
                    });
                    thread.start();
                }
                break;
            case CAMERA_REQ_CODE:
                if (resultCode == Activity.RESULT_OK) {
                    getActionBarHybrid().setLoading(true);
                    Thread thread = new Thread(new Runnable() {
                        @Override public void run() {
                            // Reads the photo the camera wrote to the temp file set up by the
                            // camera menu item, scales it to PHOTO__SIZE, and deletes the temp
                            // directory before the save is posted to the UI thread.
                            String filePath = "Pictures/RoadDriverImages/temp";
                            File fileDir = ImageFileCache.getOwnCacheDirectory(getActivity(), filePath);
                            File outFile = new File(fileDir, PHOTO_TEMP_NAME);
                            final Bitmap bitmapScaled = ImageUtils.getBitmapWithMaxSide(BitmapFactory.decodeFile(outFile
                                    .getAbsolutePath()), PHOTO__SIZE);

                            // The temp directory is removed once the bitmap is in memory, so the
                            // next capture starts from an empty directory.
                            com.prinotec.road.image.ImageLoader.deleteDirectory(ImageFileCache.getOwnCacheDirectory(getActivity(), filePath));
                            mUiHandler.post(new Runnable() {
                                @Override public void run() {
                                    if (isAdded()) {
                                        File fImg = saveGalleryImage(getActivity(), bitmapScaled);
                                        if (fImg != null) {
                                            updateGalleryAsync();
                                        } else {
                                            getActionBarHybrid().setLoading(false);
                                        }
                                    }
                                }
                            });
                        }
                    });
                    thread.start();
                }
                break;
        }
    }

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override public void onClick(View view) {
            switch(view.getId()) {
                case R.id.floating_btn:
                    // While loading, the floating button does nothing. Otherwise it first leaves
                    // selection mode, clearing every selection, and then toggles the floating
                    // menu.
                    if (!getActionBarHybrid().isLoading()) {
                        if (isSelectionModeEnabled) {
                            disableAllItems();
                            disableSelectionMode();
                        }
                        boolean isVisible = mFloatingMenuContainer.getVisibility() == View.VISIBLE;
                        setFloatingMenuVisibility(!isVisible);
                    }
                break;
            }
        }
    };

    private OnListItemButtonClickListener onListItemButtonClickListener = new OnListItemButtonClickListener() {
        // Taps are ignored while loading. In selector mode the tapped file's path is set as the OK
        // result and the host activity finishes. In selection mode the tap toggles the item and
        // refreshes the count. Otherwise it opens the full-screen viewer.
        @Override public void onListItemButtonClick(BaseAdapter adapter, int itemPosition, Object item, View btnView, int btnId) {
            if (!getActionBarHybrid().isLoading()) {
                MainGalleryGridAdapter.GridItem gridItem = (MainGalleryGridAdapter.GridItem) item;
                if (isGallerySelector) {
                    Intent intent = new Intent();
                    MainGallerySelectorActivity.setIntentFileAbsolutePath(intent, gridItem.image.fileAbsolutePath);
                    getActivity().setResult(Activity.RESULT_OK, intent);
                    getActivity().finish();
                } else {
                    if (isSelectionModeEnabled) {
                        // The flag is flipped on the same object, which is then removed and
                        // reinserted at its own index so its position stays the same before the
                        // adapter is notified. enableSelectionMode is called again only to refresh
                        // the title count.
                        gridItem.selected = !gridItem.selected;

                        mListAdapter.getData().remove(itemPosition);
                        mListAdapter.getData().add(itemPosition, gridItem);
                        mListAdapter.notifyDataSetChanged();
                        enableSelectionMode();
                    } else {
                        // Every grid item with an image becomes a viewer page carrying its path
                        // and date. Only the page whose path equals the tapped one is marked
                        // selected, which gives the viewer its starting page.
                        ArrayList<MainGalleryGridAdapter.GridItem> dataArr = mListAdapter.getData();

                        ArrayList<OrderImageViewerPageItem> pageItems = new ArrayList<OrderImageViewerPageItem>(dataArr.size());
                        for (int i = 0; i < dataArr.size(); i++) {
                            MainGalleryGridAdapter.GridItem gItm = dataArr.get(i);
                            if (gItm.image != null) {
                                OrderImageViewerPageItem pageItm = new OrderImageViewerPageItem();
                                pageItm.orderImage = new OrderImage();
                                L.d("MainGalleryFragment gItm.image is null - " + (gItm.image == null));
                                pageItm.orderImage.fileAbsolutePath = gItm.image.fileAbsolutePath;
                                pageItm.orderImage.date = gItm.image.date;
                                if (gItm.image.fileAbsolutePath.equals(gridItem.image.fileAbsolutePath)) {
                                    pageItm.selected = true;
                                }
                                pageItems.add(pageItm);
                            }
                        }
                        getActivity().startActivity(OrderImageGalleryViewerActivity.getIntent(getActivity(), pageItems, null));
                    }
                }
            }
        }
    };

    private OnListItemButtonClickListener onLongListItemButtonClickListener = new OnListItemButtonClickListener() {
        @Override public void onListItemButtonClick(BaseAdapter adapter, int itemPosition, Object item, View btnView, int btnId) {
            L.d("MainGalleryFragment onLongListItemButtonClickListener!");
            // A long press on an unselected item outside selection mode selects it and enters the
            // mode. A long press on a selected item in the mode leaves the mode and clears every
            // selection. The other two combinations do nothing.
            if (!getActionBarHybrid().isLoading() && !isGallerySelector) {
                MainGalleryGridAdapter.GridItem gridItem = (MainGalleryGridAdapter.GridItem) item;
                if (isSelectionModeEnabled && gridItem.selected) {
                    disableSelectionMode();
                    disableAllItems();
                } else if (!isSelectionModeEnabled && !gridItem.selected) {
                    gridItem.selected = !gridItem.selected;

                    mListAdapter.getData().remove(itemPosition);
                    mListAdapter.getData().add(itemPosition, gridItem);
                    mListAdapter.notifyDataSetChanged();
                    enableSelectionMode();
                }
            }
        }
    };


    /*
    Utils:
     */
    public static File saveGalleryImage(FragmentActivity activity, Bitmap bitmap) {
        // Writes the bitmap, scaled to at most PHOTO__SIZE on its longest side, as a full-quality
        // PNG named with the current millisecond timestamp, for example road_driver__12345.png.
        // The scaled copy is recycled after writing. If no scaled bitmap was produced, the method
        // returns null; callers use that null to skip the reload.
        File outFile = null;
        Bitmap bitmapScaled = null;
        String fileName = PHOTO_NAME__PREFIX + System.currentTimeMillis() + PHOTO_NAME__FORMAT;
        String filePath = "Pictures/RoadDriverImages";
        try {
            File fileDir = ImageFileCache.getOwnCacheDirectory(activity, filePath);
            outFile = new File(fileDir, fileName);
            FileOutputStream fOut = new FileOutputStream(outFile);
            bitmapScaled = ImageUtils.getBitmapWithMaxSide(bitmap, PHOTO__SIZE);
            bitmapScaled.compress(Bitmap.CompressFormat.PNG, 100, fOut);
            fOut.flush();
            fOut.close();
            // The returned File is built again from the directory and the same name, so it points
            // at the file that was just written.
            outFile = new File(ImageFileCache.getOwnCacheDirectory(activity, filePath), fileName);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        if (bitmapScaled != null) {
            bitmapScaled.recycle();
        } else {
            outFile = null;
        }
        return outFile;
    }

    /**
     * Deletes the file at the given path; the result of delete is ignored, and any exception is
     * only printed.
     */
    public static void removeGalleryImage(String fileAbsolutePath) {
        try {
            File file = new File(fileAbsolutePath);
            file.delete();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private View getHeaderView() {
        View view = getActivity().getLayoutInflater().inflate(R.layout.layout__main_gallery_grid_header, null);
        return view;
    }

    private View getFooterView() {
        View view = getActivity().getLayoutInflater().inflate(R.layout.layout__main_gallery_grid_footer, null);
        return view;
    }

    /**
     * The container lookup and the backdrop listener run only the first time, while the container
     * field is still null. Tapping the backdrop closes the menu.
     */
    private void setupActionMenu(View view) {
        if (mActionMenuContainer == null) {
            mActionMenuContainer = (RelativeLayout) view.findViewById(R.id.action_menu_container);
            mActionMenuContainer.setVisibility(View.GONE);

            mActionMenuListContainer = (LinearLayout) view.findViewById(R.id.action_menu_list_container);

            mActionMenuBgBtn = (Button) view.findViewById(R.id.action_menu_bg_btn);
            mActionMenuBgBtn.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    setActionMenuVisibility(false);
                }
            });
        }
    }

    /**
     * Each branch runs only on an actual state change, so the fade animation plays just once for a
     * show or hide.
     */
    public void setActionMenuVisibility(boolean visible) {
        if (visible && mActionMenuContainer.getVisibility() != View.VISIBLE) {
            mActionMenuContainer.setVisibility(View.VISIBLE);
            Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in);
            mActionMenuContainer.startAnimation(anim);
        } else if (!visible && mActionMenuContainer.getVisibility() != View.GONE) {
            mActionMenuContainer.setVisibility(View.GONE);
            Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out);
            mActionMenuContainer.startAnimation(anim);
        }
    }

    /**
     * Each entry is a Button whose text is both its label and the key that
     * onActionItemClickListener matches on.
     */
    public void addActionMenuItem(String text) {
        View view = getActivity().getLayoutInflater().inflate(R.layout.layout__action_list_item, null);
        Button title = (Button) view.findViewById(R.id.item_text);
        title.setText(text);
        title.setOnClickListener(onActionItemClickListener);
        mActionMenuListContainer.addView(view);
    }

    private void setupFloatingMenu(View view) {
        mFloatingMenuContainer = (RelativeLayout) view.findViewById(R.id.floating_menu_container);
        mFloatingMenuContainer.setVisibility(View.GONE);

        mFloatingMenuListContainer = (LinearLayout) view.findViewById(R.id.floating_menu_list_container);

        mFloatingMenuBgBtn = (Button) view.findViewById(R.id.floating_menu_bg_btn);
        // Tapping the backdrop toggles the menu; since the backdrop sits inside the container, in
        // practice this hides it.
        mFloatingMenuBgBtn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                boolean isVisible = mFloatingMenuContainer.getVisibility() == View.VISIBLE;
                setFloatingMenuVisibility(!isVisible);
            }
        });
    }

    /**
     * The floating button icon switches between close and add along with the menu, and each branch
     * runs only on an actual change, so the fade animation plays just once per change.
     */
    public void setFloatingMenuVisibility(boolean visible) {
        if (visible && mFloatingMenuContainer.getVisibility() != View.VISIBLE) {
            mFloatingBtn.setImageResource(R.drawable.ic__android_close_white);
            mFloatingMenuContainer.setVisibility(View.VISIBLE);
            Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in);
            mFloatingMenuContainer.startAnimation(anim);
        } else if (!visible && mFloatingMenuContainer.getVisibility() != View.GONE) {
            mFloatingBtn.setImageResource(R.drawable.ic__android_add_white);
            mFloatingMenuContainer.setVisibility(View.GONE);
            Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out);
            mFloatingMenuContainer.startAnimation(anim);
        }
    }

    /**
     * Inflates one row of the floating menu; the row's button, not the whole row, carries the
     * item's click listener.
     */
    public void addFloatingMenuItem(FloatMenuItem item) {
        View view = getActivity().getLayoutInflater().inflate(R.layout.layout__floating_list_item, null);
        TextView title = (TextView) view.findViewById(R.id.item_title);
        title.setText(item.title);
        ImageView image = (ImageView) view.findViewById(R.id.item_icon);
        image.setImageResource(item.logoResId);
        Button btn = (Button) view.findViewById(R.id.item_btn);
        btn.setOnClickListener(item.onClickListener);
        mFloatingMenuListContainer.addView(view);
    }

    private View.OnClickListener onActionItemClickListener = new View.OnClickListener() {
        @Override public void onClick(View v) {
            // The tapped entry is identified by comparing its text with the three string
            // resources. Every entry closes the menu afterwards, whether or not the text matched.
            String text = ((Button) v).getText().toString();
            if (text.equals(getString(R.string.main_gallery__multichoice_mode__action_menu__select_all))) {
                enableAllItems();
                updateSelectedItemsCount();
            } else if (text.equals(getString(R.string.main_gallery__multichoice_mode__action_menu__deselect_all))) {
                disableAllItems();
                updateSelectedItemsCount();
            } else if (text.equals(getString(R.string.main_gallery__multichoice_mode__action_menu__delete))) {
                // Delete removes each selected item's file from disk, then rebuilds the grid from
                // the survivors in memory without listing the directory again. Group fields are
                // cleared so updateGallery can assign them afresh. With nothing selected the grid
                // is left unchanged, and selection mode ends in both cases.
                boolean notify = false;
                ArrayList<MainGalleryGridAdapter.GridItem> itemsData = new ArrayList<MainGalleryGridAdapter.GridItem>();
                for (int i = 0; i < mListAdapter.getData().size(); i++) {
                    MainGalleryGridAdapter.GridItem item = (MainGalleryGridAdapter.GridItem) mListAdapter.getData().get(i);
                    if (item.selected) {
                        notify = true;
                        removeGalleryImage(item.image.fileAbsolutePath);
                    } else {
                        if (item.image != null) {
                            item.groupId = 0;
                            item.groupName = null;
                            itemsData.add(item);
                        }
                    }
                }
                if (notify) {
                    updateGallery(itemsData);
                } else {
                    if (itemsData.size() != 0) {
                        itemsData.clear();
                    }
                }
                disableSelectionMode();
            }
            setActionMenuVisibility(false);
        }
    };

    /**
     * Plain holder for one floating menu row: its label, its icon resource and the listener
     * attached to the row's button.
     */
    public static class FloatMenuItem {
        public String title;
        public int logoResId;
        public View.OnClickListener onClickListener;
    }

    /**
     * Dialog variant of the two floating menu actions. Choice 0 opens the device picker, and any
     * other choice starts the camera using the same temp-file steps as the camera menu item.
     */
    private void showImageSourceSelector() {
        final FragmentActivity mActivity = getActivity();
        final CharSequence device = mActivity.getString(R.string.img_source_selector__device);
        final CharSequence camera = mActivity.getString(R.string.img_source_selector__photo_camera);
        DialogSelectorFragment.showDialog(mActivity, null, mActivity.getString(R.string.img_source_selector__title),
                new CharSequence[] {device, camera},
                new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        FragmentActivity mActivity = getActivity();
                        if (which == 0) {
                            DeviceUtils.getImageFromGallery(mActivity, GALLERY_REQ_CODE);
                        } else {
                            String filePath = "Pictures/RoadDriverImages/temp";
                            com.prinotec.road.image.ImageLoader.deleteDirectory(ImageFileCache.getOwnCacheDirectory(mActivity, filePath));
                            File file = new File(ImageFileCache.getOwnCacheDirectory(mActivity, filePath), PHOTO_TEMP_NAME);
                            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
                            mActivity.startActivityForResult(intent, CAMERA_REQ_CODE);
                        }
                    }
                });
    }

    //gallery
    private void updateGalleryFiles() {
        // Synchronous load: items get only a path and an index id, with no date or thumbnail, and
        // no grouping is done. A null file list shows the empty placeholder.
        if (mListAdapter.getData().size() != 0) {
            mListAdapter.clear();
        }
        File[] fImages = getGalleryImageFiles();
        if (fImages != null) {
            for (int i = 0; i < fImages.length; i++) {
                File file = fImages[i];
                MainGalleryGridAdapter.GridItem gridItem = new MainGalleryGridAdapter.GridItem();
                OrderImage result = new OrderImage();
                result.id = String.valueOf(i);
                result.fileAbsolutePath = file.getAbsolutePath();
                gridItem.image = result;
                mListAdapter.add(gridItem);
            }
            mEmptyListContainer.setVisibility(View.GONE);
        } else {
            mEmptyListContainer.setVisibility(View.VISIBLE);
        }
    }

    private void updateGalleryAsync() {
        // The file listing runs on the calling thread; only the thumbnail decoding moves to a
        // worker thread in displayImageAsync. A null listing still passes through, so the empty
        // placeholder appears once the worker posts back.
        File[] fImages = getGalleryImageFiles();
        if (fImages != null) {
            L.d("MainGalleryFragment updateGalleryAsync() fImages.length: " +  fImages.length);
        }
        displayImageAsync(fImages);
    }

    /**
     * Clears the adapter, then either shows the empty placeholder or adds the items sorted newest
     * first, with a group id and label per calendar day.
     */
    private void updateGallery(ArrayList<MainGalleryGridAdapter.GridItem> gridItems) {
        if (mListAdapter.getData().size() != 0) {
            mListAdapter.clear();
        }
        if (gridItems == null || gridItems.size() == 0) {
            mEmptyListContainer.setVisibility(View.VISIBLE);
        } else {
            // The comparator orders by ascending date, and reverseOrder flips it so the newest
            // photo comes first.
            Collections.sort(gridItems, Collections.reverseOrder(new SortByDateComparator()));
            String datePattern = "d MMM yyyy";
            // Group ids start at 0 and go up by one each time an item's calendar day, in the
            // device's default time zone, differs from the previous item's. For example, dates on
            // day A, A, B, B, C give ids 0, 0, 1, 1, 2. Since the list is already sorted, each id
            // forms one contiguous run.
            int lastGroupId = 0;
            long lastGroupDate = 0;
            for (int i = 0; i < gridItems.size(); i++) {
                MainGalleryGridAdapter.GridItem gridItem = gridItems.get(i);
                if (i > 0) {
                    Calendar clImg = Calendar.getInstance();
                    clImg.setTime(new Date(gridItem.image.date));
                    Calendar clImgLast = Calendar.getInstance();
                    clImgLast.setTime(new Date(lastGroupDate));
                    boolean sameDate = (clImg.get(Calendar.YEAR) == clImgLast.get(Calendar.YEAR)) &&
                            (clImg.get(Calendar.MONTH) == clImgLast.get(Calendar.MONTH)) &&
                            (clImg.get(Calendar.DAY_OF_MONTH) == clImgLast.get(Calendar.DAY_OF_MONTH));
                    if (!sameDate) {
                        lastGroupId++;
                    }
                } else {
                    lastGroupId = 0;
                }
                lastGroupDate = gridItem.image.date;
                L.d("MainGalleryFragment lastGroupId - " + lastGroupId);
                gridItem.groupId = lastGroupId;
                // The group label is the item's own date formatted as, for example, "3 Mar 2020";
                // every item in a group shares the same day, so they share the label.
                gridItem.groupName = Utils.formatDateToString(gridItem.image.date, new SimpleDateFormat(datePattern));
                mListAdapter.add(gridItem);
            }
            mEmptyListContainer.setVisibility(View.GONE);
        }
    }

    private File[] getGalleryImageFiles() {
        String filePath = "Pictures/RoadDriverImages";
        File fileDir = ImageFileCache.getOwnCacheDirectory(getActivity(), filePath);
        // Only names ending in .jpg or .png are listed, in whatever order the file system returns
        // them.
        File[] fImages = fileDir.listFiles(new FilenameFilter() {
            public boolean accept(File dir, String filename) {
                return filename.endsWith(".jpg") || filename.endsWith(".png");
            }
        });
        // A missing directory and an empty one are both turned into null, so callers test only for
        // null.
        if (fImages == null || fImages.length == 0) {
            fImages = null;
        }
        return fImages;
    }

    /**
     * Switches the action bar into selection styling: the custom view is hidden, the overflow
     * button is shown and opens the action menu, and the background turns red with a white title.
     * The title then shows the selected count.
     */
    private void enableSelectionMode() {
        isSelectionModeEnabled = true;
        ActionBarHybrid abh = getActionBarHybrid();
        abh.setCustomViewVisibility(false, false);
        abh.setActionBtnIconResId(R.drawable.ic_action_circle_overflow_dark);
        abh.setActionBtnVisibility(true);
        abh.setOnActionBtnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                setActionMenuVisibility(true);
            }
        });
        abh.setBgSecondResId(R.drawable.abh__main_bg_red);
        abh.setBackBtnIconResId(R.drawable.ic_drawer_white);
        abh.setTitleColor(getResources().getColor(R.color.white));
        updateSelectedItemsCount();
    }

    /**
     * Reverses enableSelectionMode: the action button is hidden and its listener removed, the
     * custom view and normal colours come back, and the regular gallery title is restored.
     * Selections are not cleared here; callers that need that call disableAllItems.
     */
    public void disableSelectionMode() {
        isSelectionModeEnabled = false;
        ActionBarHybrid abh = getActionBarHybrid();
        abh.setActionBtnIconResId(R.drawable.bg__transparent);
        abh.setOnActionBtnClickListener(null);
        abh.setActionBtnVisibility(false);
        abh.setCustomViewVisibility(true, false);
        abh.setBgSecondResId(R.drawable.abh__main_bg_no_line);
        abh.setBackBtnIconResId(R.drawable.ic_drawer_red);
        abh.setTitleColor(getResources().getColor(R.color.main__actionbar_bg_bottom_line));
        abh.setTitle(getString(R.string.main_dashboard__photo_item__title));
    }

    /**
     * Clears every selection, leaving items without an image untouched. Removing and reinserting
     * each item at the same index keeps the order and the loop index valid, and the adapter is
     * notified once, only if something changed.
     */
    public void disableAllItems() {
        boolean notify = false;
        for (int i = 0; i < mListAdapter.getData().size(); i++) {
            MainGalleryGridAdapter.GridItem item = (MainGalleryGridAdapter.GridItem) mListAdapter.getData().get(i);
            if (item.selected && item.image != null) {
                item.selected = false;
                mListAdapter.getData().remove(i);
                mListAdapter.getData().add(i, item);
                notify = true;
            }
        }
        if (notify) {
            mListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Mirror of disableAllItems: selects every item that has an image, and notifies the adapter
     * once if any flag changed.
     */
    public void enableAllItems() {
        boolean notify = false;
        for (int i = 0; i < mListAdapter.getData().size(); i++) {
            MainGalleryGridAdapter.GridItem item = (MainGalleryGridAdapter.GridItem) mListAdapter.getData().get(i);
            if (!item.selected && item.image != null) {
                item.selected = true;
                mListAdapter.getData().remove(i);
                mListAdapter.getData().add(i, item);
                notify = true;
            }
        }
        if (notify) {
            mListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Counts selected items across all adapter data and puts the count in the title as "<label> -
     * N", for example "<label> - 3".
     */
    public void updateSelectedItemsCount() {
        int selCount = 0;
        ArrayList<MainGalleryGridAdapter.GridItem> data = mListAdapter.getData();
        for (MainGalleryGridAdapter.GridItem item : data) {
            if (item.selected) {
                selCount++;
            }
        }
        ActionBarHybrid abh = getActionBarHybrid();
        String titleTxt = getString(R.string.main_gallery__multichoice_mode__selected_items_count) + " - " + selCount;
        abh.setTitle(titleTxt);
    }

    public boolean isSelectionModeEnabled() {
        return isSelectionModeEnabled;
    }

    private MainActivity getMainActivity() { return ((MainActivity) getActivity()); }



    /*
    Async task
     */
    public void displayImageAsync(final File[] files) {
        // Sets the loading flag, then decodes each file into a thumbnail on a new thread; a file
        // that throws is skipped. Each item's date is taken from its file name. The list is handed
        // to updateGallery on the UI thread, and only if the fragment is still added. A null or
        // empty array yields an empty list, which shows the empty placeholder.
        getActionBarHybrid().setLoading(true);
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                final ArrayList<MainGalleryGridAdapter.GridItem> itemsArr = new ArrayList<MainGalleryGridAdapter.GridItem>();
                File[] fImages = files;
                if (fImages != null && fImages.length != 0) {
                    L.d("MainGalleryFragment doInBackground() fImages.length: " + fImages.length);
                    for (int i = 0; i < fImages.length; i++) {
                        File file = fImages[i];
                        try {
                            MainGalleryGridAdapter.GridItem gridItem = new MainGalleryGridAdapter.GridItem();
                            OrderImage result = new OrderImage();
                            result.id = String.valueOf(i);
                            result.fileAbsolutePath = file.getAbsolutePath();
                            result.date = getDateMillsFromFileName(file.getName());
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                            result.fileBitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
                            // Thumbnails are scaled so their longest side is PHOTO_THUMBS__SIZE,
                            // which keeps the grid's memory use bounded by the file count rather
                            // than by photo resolution.
                            result.fileBitmap = ImageUtils.getBitmapWithMaxSide(result.fileBitmap, PHOTO_THUMBS__SIZE);
                            gridItem.image = result;
                            itemsArr.add(gridItem);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
                mUiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (isAdded()) {
                            getActionBarHybrid().setLoading(false);
                            updateGallery(itemsArr);
                        }
                    }
                });
            }
        });
        thread.start();
    }

    /**
     * Strips the prefix and the ".png" suffix and parses what is left when it is all digits. For
     * example, road_driver__12345.png gives 12345, while photo.jpg leaves "photo.jpg" and gives 0.
     * Items with date 0 sort as oldest and are grouped under that day's label.
     */
    protected long getDateMillsFromFileName(String fileName) {
        long dateMills = 0;
        try {
            String date = fileName.replace(PHOTO_NAME__PREFIX, "").replace(PHOTO_NAME__FORMAT, "");
            if (!TextUtils.isEmpty(date) && TextUtils.isDigitsOnly(date)) {
                dateMills = Long.valueOf(date);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return dateMills;
    }

    /**
     * AsyncTask form of displayImageAsync, doing the same per-file thumbnail steps. It sets the
     * loading flag in onPreExecute and calls updateGallery in onPostExecute, each time only while
     * the fragment is added. The file array is passed as the first varargs element.
     */
    public class DisplayImagesAsync extends AsyncTask<File[], Void, ArrayList<MainGalleryGridAdapter.GridItem>> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (isAdded()) {
                L.d("MainGalleryFragment onPreExecute()");
                getActionBarHybrid().setLoading(true);
            }
        }
        @Override
        protected ArrayList<MainGalleryGridAdapter.GridItem> doInBackground(File[]... files) {
            L.d("MainGalleryFragment doInBackground()");
            ArrayList<MainGalleryGridAdapter.GridItem> itemsArr = new ArrayList<MainGalleryGridAdapter.GridItem>();
            File[] fImages = files[0];
            if (fImages != null && fImages.length != 0) {
                L.d("MainGalleryFragment doInBackground() fImages.length: " + fImages.length);
                for (int i = 0; i < fImages.length; i++) {
                    File file = fImages[i];
                    try {
                        MainGalleryGridAdapter.GridItem gridItem = new MainGalleryGridAdapter.GridItem();
                        OrderImage result = new OrderImage();
                        result.id = String.valueOf(i);
                        result.fileAbsolutePath = file.getAbsolutePath();
                        result.date = getDateMillsFromFileName(file.getName());
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                        result.fileBitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
                        result.fileBitmap = ImageUtils.getBitmapWithMaxSide(result.fileBitmap, PHOTO_THUMBS__SIZE);
                        gridItem.image = result;
                        itemsArr.add(gridItem);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
            return itemsArr;
        }
        @Override
        protected void onPostExecute(ArrayList<MainGalleryGridAdapter.GridItem> gridItems) {
            super.onPostExecute(gridItems);
            if (isAdded()) {
                getActionBarHybrid().setLoading(false);
                L.d("MainGalleryFragment onPostExecute()");
                updateGallery(gridItems);
            }
        }
        /**
         * Same parsing as the outer getDateMillsFromFileName: prefix and ".png" are removed, and a
         * digits-only remainder becomes the date, otherwise 0.
         */
        protected long getDateMillsFromFileName(String fileName) {
            long dateMills = 0;
            try {
                String date = fileName.replace(PHOTO_NAME__PREFIX, "").replace(PHOTO_NAME__FORMAT, "");
                if (!TextUtils.isEmpty(date) && TextUtils.isDigitsOnly(date)) {
                    dateMills = Long.valueOf(date);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return dateMills;
        }
    }
    /**
     * Orders grid items by ascending image date; equal dates compare as 0. An exception, such as
     * from a missing image, is printed and the pair is treated as equal.
     */
    public static class SortByDateComparator implements Comparator<MainGalleryGridAdapter.GridItem> {
        public int compare(MainGalleryGridAdapter.GridItem o1, MainGalleryGridAdapter.GridItem o2) {
            int result = 0;
            try {
                long date1 = o1.image.date;
                long date2 = o2.image.date;
                if (date1 > date2) return 1;
                if (date1 < date2) return -1;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return result;
        }
    }
}
