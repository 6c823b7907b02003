/*
 * Shows one order image as a page of a gallery viewer, loading it either from a remote address
 * built from the item's url or from its local file, and lets the user zoom, rotate and edit the
 * image's attributes. The page item comes in through newInstance's arguments and is read in
 * onCreateView, which picks the loading path. Both paths show the loading container, put the
 * bitmap into the ImageView, wrap it in a PhotoViewAttacher and fade the container out.
 * onPageSelected fills the action bar from the item and wires the rotate button to a
 * handler-driven animation that needs the attacher to exist. Editing runs from onEditButtonClick
 * through a dialog and a change check to a server call, whose success pushes the new data to the
 * gallery fragment and to this page.
 */
package com.prinotec.road.fragment.order;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.s2b.roadsdk.RoadSdk;
import com.s2b.roadsdk.hendlers.JsonRpcObjectResponseHandler;
import com.s2b.roadsdk.model.JsonRpcObjectMessage;
import com.s2b.roadsdk.model.OrderImage;
import com.s2b.roadsdk.model.OrderImageCategory;
import com.prinotec.road.L;
import com.prinotec.road.R;
import com.prinotec.road.activity.BaseActivity;
import com.prinotec.road.activity.OrderImageGalleryViewerActivity;
import com.prinotec.road.fragment.BaseFragment;
import com.prinotec.road.fragment.dialog.DialogOrderImageUploadFragment;
import com.prinotec.road.fragment.dialog.DialogProgressFragment;
import com.prinotec.road.fragment.dialog.DialogTextFragment;
import com.prinotec.road.image.ImageLoader;
import com.prinotec.road.image.ImageLoaderListener;
import com.prinotec.road.model.DialogConfig;
import com.prinotec.road.model.OrderImageViewerPageItem;
import com.prinotec.road.utils.AppUtils;
import com.prinotec.road.utils.ImageUtils;
import com.prinotec.road.utils.NetworkUtils;
import com.prinotec.road.utils.Utils;
import com.prinotec.road.view.ActionBarHybrid;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

import uk.co.senab.photoview.PhotoViewAttacher;

public class OrderImageGalleryViewerPageFragment extends BaseFragment {

    public static final String TAG = "OrderImageGalleryViewerPageFragment";

    /**
     * Longest-side limit in pixels, passed both to the image loader and to the local-file scaling,
     * so both loading paths cap the bitmap with the same value.
     */
    public static final int PHOTO_MAX__SIZE = 1000;

    // ui
    private OrderImageViewerPageItem mPageItem;
    private LinearLayout mLoadingContainer;
    private ImageView mImage;

    /**
     * Created in onCreateView on the UI thread, so runnables posted to it from the file-decoding
     * thread run back on the UI thread.
     */
    private Handler mUiHandler;
    /**
     * Carries the rotation animation: rotateImageRunnable is posted here and removed from here by
     * stopRotateImage.
     */
    private Handler mRotateImageHandler;

    /**
     * Set only once a bitmap has been shown; rotation is applied through it, and while it is null
     * startRotateImage just shows a load-error toast.
     */
    private PhotoViewAttacher mAttacher;


    /**
     * Target angle of the last rotate tap, cycling 0, 90, 180, 270 and back to 0; these are the
     * only values with a case in the click switch.
     */
    private int lastImageRotation = 0;

    // FIXME: KOSTYL DYA URL IZOBRAJENIY
    public String imageHash;
    /**
     * Built in onCreateView from urlOriginalMask and imageHash; while it stays null or empty the
     * page loads from the local file instead.
     */
    public String urlOriginalKostyl;
    /**
     * Static and non-final, so one value is shared by every page and is the prefix of each built
     * address.
     */
    public static String urlOriginalMask = "http://photos.example/cache/order_img_web_origin/uploaded/";

    // fragment args
    public static OrderImageGalleryViewerPageFragment newInstance(OrderImageViewerPageItem pageItem) {
        OrderImageGalleryViewerPageFragment fragment = new OrderImageGalleryViewerPageFragment();

        // The item travels as a Parcelable under this key, so it comes back with the fragment's
        // arguments; onCreateView reads it with the same key.
        Bundle args = new Bundle();
        args.putParcelable("ORDER_IMAGE_PAGE_ITEM", pageItem);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        L.d(TAG + " onAttach()");
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(
                R.layout.fragment__order_image_viewer_page, container, false);


        // handlers
        mUiHandler = new Handler();
        mRotateImageHandler = new Handler();


        // data
        mPageItem = getArguments().getParcelable("ORDER_IMAGE_PAGE_ITEM");

        // ui
        mLoadingContainer = (LinearLayout) view.findViewById(R.id.dialog_progress__bar_container);

        mImage = (ImageView) view.findViewById(R.id.gallery_image);

        // A local file has no url, and then its file branch runs below.
        if (!TextUtils.isEmpty(mPageItem.orderImage.url)) {
            // FIXME: KOSTYL DYA URL IZOBRAJENIY Определяем хэш имя изображения
            imageHash = mPageItem.orderImage.url.substring(91);
            // FIXME: KOSTYL DYA URL IZOBRAJENIY Формируем нужный url
            urlOriginalKostyl = urlOriginalMask + imageHash;
        }

        // set image
        Log.d(TAG, " image hash: " + imageHash);
        Log.d(TAG, " urlOriginalKostyl: " + urlOriginalKostyl);
        // When the item has a non-empty url, urlOriginalKostyl is non-empty (mask plus the url's
        // tail after a fixed offset), so a url sends the page to the remote path even if a file
        // path is also set.
        if (!TextUtils.isEmpty(urlOriginalKostyl)) {
            displayImageFromUrl();
        } else {
            displayImageFromFile(mPageItem.orderImage.fileAbsolutePath);
        }

        return view;
    }


    /**
     * Shows the loading container directly, without the fade of setLoadingVisibility, then asks
     * the shared ImageLoader for the built address capped at PHOTO_MAX__SIZE.
     */
    private void displayImageFromUrl() {
        mLoadingContainer.setVisibility(View.VISIBLE);

        // load straight from the origin folder, retrying once on failure
        ImageLoader.getInstance().loadImage(urlOriginalKostyl, mImage, PHOTO_MAX__SIZE,
                new ImageLoaderListener() {
                    @Override
                    public void onImgLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        // mImage is nulled in onDestroyView, so a load finishing after the view is
                        // gone does nothing at all, not even hiding the loader.
                        if (mImage != null) {
                            mImage.setImageBitmap(loadedImage);
                            // A new attacher per shown bitmap enables zoom and pan on it and is
                            // what the rotate button later drives.
                            mAttacher = new PhotoViewAttacher(mImage);

                            // The fade-in is cosmetic: any exception from loading or starting it
                            // is only printed, so the loader is still hidden below.
                            try {
                                Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in);
                                mImage.startAnimation(anim);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            setLoadingVisibility(false);
                        }
                    }

                    @Override
                    public void onImgLoadingFailed(String imageUri, View view) {
                        // The first failure is not shown to the user; it only issues the second
                        // request, whose success branch repeats the steps of the first.
                        if (mImage != null) {
                            ImageLoader.getInstance().loadImage(urlOriginalKostyl, mImage, PHOTO_MAX__SIZE,
                                    new ImageLoaderListener() {
                                        @Override
                                        public void onImgLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                            if (mImage != null) {
                                                mImage.setImageBitmap(loadedImage);
                                                mAttacher = new PhotoViewAttacher(mImage);

                                                try {
                                                    Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in);
                                                    mImage.startAnimation(anim);
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                                setLoadingVisibility(false);
                                            }
                                        }

                                        @Override
                                        public void onImgLoadingFailed(String imageUri, View view) {
                                            if (mImage != null) {
                                                // After the second failure the loader is hidden with
                                                // a toast, and mAttacher stays null, so a rotate tap
                                                // later reports a load error.
                                                Toast.makeText(getContext(), getString(R.string.image_load_error), Toast.LENGTH_LONG).show();
                                                setLoadingVisibility(false);
                                            }
                                        }
                                    });
                        }
                    }
                });
    }


    /**
     * Decodes the file on a new background thread and hands the result back through mUiHandler,
     * since views may only be touched on the UI thread.
     */
    private void displayImageFromFile(String fileAbsolutePath) {
        mLoadingContainer.setVisibility(View.VISIBLE);
        // load image
        final String filePathName = fileAbsolutePath;
        Thread t = new Thread(new Runnable() {
            public void run() {
                Bitmap bmp = null;
                try {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // ARGB_8888 keeps full colour per pixel; the decoded bitmap is then passed to
                    // ImageUtils with PHOTO_MAX__SIZE as the side limit.
                    options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                    bmp = BitmapFactory.decodeFile(filePathName, options);
                    bmp = ImageUtils.getBitmapWithMaxSide(bmp, PHOTO_MAX__SIZE);
                } catch (Exception e) {
                    e.printStackTrace();
                } catch (OutOfMemoryError e) {
                    e.printStackTrace();
                    bmp = null;
                }

                // Without a bitmap the loader is only hidden: no message is shown and mAttacher
                // stays null.
                if (bmp != null) {
                    final Bitmap imgBitmap = bmp;
                    mUiHandler.post(new Runnable() {
                        public void run() {
                            if (mImage != null) {
                                mImage.setImageBitmap(imgBitmap);
                                mAttacher = new PhotoViewAttacher(mImage);

                                try {
                                    Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in);
                                    mImage.startAnimation(anim);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                setLoadingVisibility(false);
                            }
                        }
                    });
                } else {
                    mUiHandler.post(new Runnable() {
                        public void run() {
                            if (mImage != null) {
                                setLoadingVisibility(false);
                            }
                        }
                    });
                }
            }
        });

        // The thread is neither kept nor interrupted; if it finishes after onDestroyView, the
        // mImage checks in the posted runnables make it a no-op.
        t.start();
    }


    /**
     * Refreshes the action bar for this page: title and subtitle from the item, then the rotate
     * button. If the action bar can't be reached yet, it tries once more later.
     */
    public void onPageSelected() {
        L.d("OrderImageGalleryViewerPageFragment onPageSelected() getActivity: "+getActivity());
        L.d("OrderImageGalleryViewerPageFragment onPageSelected() getActivity() != null: "+(getActivity() != null));
        L.d("OrderImageGalleryViewerPageFragment onPageSelected() isAdded: "+isAdded());
        L.d("OrderImageGalleryViewerPageFragment onPageSelected() isAddedToParent: "+isAddedToParent());
        L.d("OrderImageGalleryViewerPageFragment onPageSelected() getActionBarHybrid() != null: "+(getActionBarHybrid() != null));


        if (getActionBarHybrid() != null) {
            // A non-empty file path alone decides the local-file branch here.
            boolean isFile = false;
            if (!TextUtils.isEmpty(mPageItem.orderImage.fileAbsolutePath)) {
                isFile = true;
            }
            L.d("OrderImageGalleryViewerPageFragment pageItem.orderImage.url: "+mPageItem.orderImage.url);
            L.d("OrderImageGalleryViewerPageFragment mPageItem.orderImage.urlOriginal: "+mPageItem.orderImage.urlOriginal);
            L.d("OrderImageGalleryViewerPageFragment pageItem selected: "+mPageItem.selected);
            L.d("OrderImageGalleryViewerPageFragment pageItem isFile: "+isFile);

            ActionBarHybrid abh = getActionBarHybrid();

            L.d("OrderImageGalleryViewerPageFragment mPageItem.orderImage.descName: "+mPageItem.orderImage.descName);
            // Empty server name or description falls back to the no_data string, so the bar shows
            // a placeholder rather than a blank line.
            if (!isFile) { // image from server
                // title
                abh.setTitle((!TextUtils.isEmpty(mPageItem.orderImage.descName) ? mPageItem.orderImage.descName : getActivity().getString(R.string.no_data)));

                // subtitle
                abh.setSubTitle((!TextUtils.isEmpty(mPageItem.orderImage.descDesc) ? mPageItem.orderImage.descDesc : getActivity().getString(R.string.no_data)));

                if (mPageItem.orderImage.category != null) {
                    // info btn
                    StringBuilder categTxt = new StringBuilder();
                    categTxt.append(getActivity().getString(R.string.current_order__image_loader__upload_dialog__img_category_title));
                    categTxt.append(": ");
                    categTxt.append((mPageItem.orderImage.category != null ? mPageItem.orderImage.category.name : getActivity().getString(R.string.no_data) ));
                }
            } else { // image from file
                // title
                if (mPageItem.orderImage.date != 0) {
                    // A date of 0 gives an empty title; any other value is formatted with the
                    // pattern day, short month name, four-digit year and unpadded 24-hour time.
                    String date = Utils.formatDateToString(mPageItem.orderImage.date, new SimpleDateFormat("d MMM yyyy H:mm"));
                    abh.setTitle(date);
                } else {
                    abh.setTitle("");
                }

                // subtitle
                abh.setSubTitle("");
            }

            // rotate btn
            abh.setActionBtnVisibility(true);
            abh.setActionBtnBgVisible(false);
            abh.setActionBtnIconResId(R.drawable.ic__android_action_rotete_right_white);
            abh.setOnActionBtnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each tap moves the target on by 90 degrees and animates from the previous
                    // angle; for the last step the target is stored as 0, but startRotateImage
                    // turns that into 360, so the picture keeps turning the same way instead of
                    // spinning back.
                    switch (lastImageRotation) {
                        case 0:
                            lastImageRotation = 90;
                            startRotateImage(0, lastImageRotation);
                            break;
                        case 90:
                            lastImageRotation = 180;
                            startRotateImage(90, lastImageRotation);
                            break;
                        case 180:
                            lastImageRotation = 270;
                            startRotateImage(180, lastImageRotation);
                            break;
                        case 270:
                            lastImageRotation = 0;
                            startRotateImage(270, lastImageRotation);
                            break;
                    }
                }
            });
        } else {
            // The delayed call re-enters onPageSelected only if the action bar exists by then, so
            // a single call makes at most one retry, after 500 ms, and stays silent if it is still
            // missing.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (getActionBarHybrid() != null) {
                        onPageSelected();
                    }
                }
            }, 500);
        }

    }


    /**
     * State of one running rotation: the end angle and the angle reached so far; stopRotateImage
     * resets both to 0.
     */
    private int _maxRotateImgValue = 0;
    private int _currentRotateImgValue = 0;

    /**
     * Cancels any running animation, snaps the attacher to valueFrom and starts ticking toward
     * valueTo, so a tap during an animation jumps straight to the start angle of the next step.
     */
    private void startRotateImage(int valueFrom, int valueTo) {
        stopRotateImage();

        if (mAttacher == null) {
            Toast.makeText(getContext(), getString(R.string.image_load_error), Toast.LENGTH_LONG).show();
            return;
        }

        // set start value
        mAttacher.setRotationTo(valueFrom);
        _currentRotateImgValue = valueFrom;

        // set end value
        _maxRotateImgValue = valueTo;
        // A target of 0 means a full turn: 360 is used because the tick loop only counts upward
        // and could never reach 0 from 270.
        if (_maxRotateImgValue == 0) {
            _maxRotateImgValue = 360;
        }

        // The first tick runs on the next pass of the UI loop; later ticks are spaced 15 ms apart.
        mRotateImageHandler.post(rotateImageRunnable);
    }

    /**
     * Pending ticks are removed before the counters are zeroed; a tick left queued would see
     * current 0 and max 0 and snap the image back to 0 degrees.
     */
    private void stopRotateImage() {
        mRotateImageHandler.removeCallbacks(rotateImageRunnable);
        _maxRotateImgValue = 0;
        _currentRotateImgValue = 0;
    }

    /**
     * Degrees added per tick of rotateImageRunnable.
     */
    private static final int ROTATION_VALUE = 4;

    /**
     * Turns the image 4 degrees per tick until the next step would reach the target, then snaps to
     * the exact target. From 0 to 90: ticks at 0, 4 … 84 each add 4, reaching 88; the next tick
     * sees 88 + 4 = 92 >= 90, sets 90 and stops, so 22 increments and one snap take about 330 ms.
     */
    private Runnable rotateImageRunnable = new Runnable() {
        @Override
        public void run() {
            // If the fragment lost its activity, the tick does nothing and posts no further tick,
            // leaving the image at the angle already reached.
            if (isAddedToParent() && mAttacher != null) {
                // check rotation is correct
                if (_currentRotateImgValue <= _maxRotateImgValue) {
                    // change rotation
                    int max = _currentRotateImgValue + ROTATION_VALUE;
                    // Snapping to the exact target keeps the final angle a multiple of 90 even
                    // though 90 is not a multiple of the 4-degree step.
                    if (max >= _maxRotateImgValue) {
                        // подровняем если пришелец выше нужного числа
                        mAttacher.setRotationTo(_maxRotateImgValue);
                        stopRotateImage();
                    } else {
                        mAttacher.setRotationBy(ROTATION_VALUE);
                        L.d(TAG + " _currentRotateImgValue: " + _currentRotateImgValue);
                        _currentRotateImgValue += ROTATION_VALUE;
                        if (_currentRotateImgValue >= 360) {
                            mAttacher.setRotationTo(360);
                            // STOP
                            stopRotateImage();
                        } else {
                            // repeat
                            mRotateImageHandler.postDelayed(rotateImageRunnable, 15);
                        }
                    }
                }
            }
        }
    };

    /**
     * The edit ends in a server call, so the dialog opens only with a network connection;
     * otherwise only a toast is shown.
     */
    public void onEditButtonClick() {
        if (NetworkUtils.isConnected(getActivity())) {
            showEditImageDialog(mPageItem.orderImage);
        } else {
            Toast.makeText(getActivity(), getActivity().getString(R.string.no_internet_connection), Toast.LENGTH_LONG).show();
        }
    }


    @Override
    public void onDestroyView() {
        // Rotation is stopped before the attacher is cleaned up, so no queued tick runs against it
        // afterwards.
        stopRotateImage();

        if (mAttacher != null) {
            mAttacher.cleanup();
        }
        // Nulling mImage is what pending image-loader callbacks and the decoding thread check to
        // skip their work.
        mImage = null;

        super.onDestroyView();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }


    /*
		PRIVATE METHODS
	 */
    private void setLoadingVisibility(boolean visible) {
        // Animates only on an actual change: showing is skipped when already visible, hiding when
        // already GONE. Hiding fades out and sets GONE in onAnimationEnd; if the animation can't
        // be set up, the container is hidden at once.
        if (mLoadingContainer != null) {
            if (visible && mLoadingContainer.getVisibility() != View.VISIBLE) {
                mLoadingContainer.setVisibility(View.VISIBLE);

                Animation fadeIn = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in);
                mLoadingContainer.startAnimation(fadeIn);
            } else if (!visible && mLoadingContainer.getVisibility() != View.GONE) {
                try {
                    Animation fadeIn = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out);
                    fadeIn.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            if (mLoadingContainer != null) {
                                mLoadingContainer.setVisibility(View.GONE);
                            }
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }
                    });
                    mLoadingContainer.startAnimation(fadeIn);
                } catch (Exception e) {
                    e.printStackTrace();
                    if (mLoadingContainer != null) {
                        mLoadingContainer.setVisibility(View.GONE);
                    }
                }
            }
        }
    }

    /**
     * Posts the dialog 250 ms later on the UI handler; Repeat closes it and then runs
     * onClickListener, Cancel only closes it. The listener is called without a null check, so
     * callers must pass one.
     */
    private void showDialogErrorFragment(final String text, final View.OnClickListener onClickListener) {
        mUiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                DialogConfig config = new DialogConfig();
                config.setTitle(getString(R.string.dialog_error_title));
                config.setCancelable(true);
                config.setText(text);
                config.setOkBtnText(getString(R.string.repeat));
                config.setOkBtnOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DialogTextFragment.hideDialog(getActivity());
                        onClickListener.onClick(v);
                    }
                });
                config.setCancelBtnText(getString(R.string.cancel));
                config.setCancelBtnOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DialogTextFragment.hideDialog(getActivity());
                    }
                });
                DialogTextFragment.showDialog(getActivity(), config);
            }
        }, 250);
    }

    /**
     * Sends the image's category id, name and description for its id to the server; it uploads no
     * picture data. orderImage.category must be non-null, because its id is read directly.
     */
    public void startUploadUserPicAndDisplay(final OrderImage orderImage) {
        // Without a connection an error dialog opens whose Repeat calls this method again, so the
        // user can keep retrying until connected or until they cancel.
        if (!NetworkUtils.isConnected(getActivity())) {
            showDialogErrorFragment(getString(R.string.no_internet_connection), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // try upload image again
                    startUploadUserPicAndDisplay(orderImage);
                }
            });
        } else {
            // The handler's callbacks drive the progress dialog and the result handling below.
            RoadSdk.getInstance().editOrderImageAttributes(orderImage.id, orderImage.category.id, orderImage.descName, orderImage.descDesc, new JsonRpcObjectResponseHandler() {
                @Override
                public void onStart() {
                    super.onStart();

                    // The progress dialog is tagged PROG_TAG so onFinish hides that same dialog;
                    // both steps are skipped once the page is detached.
                    if (isAddedToParent()) {
                        DialogProgressFragment.showDialog(getActivity(), "PROG_TAG", null, null);
                    }
                }

                @Override
                public void onFinish() {
                    super.onFinish();

                    if (isAddedToParent()) {
                        DialogProgressFragment.hideDialog(getActivity(), "PROG_TAG");
                    }
                }

                @Override
                public void onSuccess(String action, JsonRpcObjectMessage response) {
                    if (isAddedToParent()) {
                        L.d(TAG + " startUploadUserPicAndDisplay() onSuccess() ");
                        Toast.makeText(getActivity(), getString(R.string.current_order__image_loader__upload_dialog__image_uploaded), Toast.LENGTH_LONG).show();

                        /**
                         * notify viewer
                         */

                        // get top parent activity -> fragment -> invoke updatePageItemData with new data
                        OrderImageGalleryViewerActivity activity = getGalleryViewerActivity();
                        // The gallery's content fragment gets the new data first, then this page's
                        // own item is replaced, so the pager's data and this page's action bar
                        // match.
                        OrderImageGalleryViewerFragment fragment = (OrderImageGalleryViewerFragment) activity.getContentFragment();

                        L.d(TAG + " startUploadUserPicAndDisplay() onSuccess() getActivity() != null: "+(getActivity() != null));
                        L.d(TAG + " startUploadUserPicAndDisplay() onSuccess() activity != null: "+(activity != null));
                        L.d(TAG + " startUploadUserPicAndDisplay() onSuccess() fragment != null: "+(fragment != null));

                        fragment.updatePageItemData(orderImage);

                        // and self
                        mPageItem.orderImage = orderImage;

                        /**
                         * apply new data to current page
                         */
                        L.d(TAG + " startUploadUserPicAndDisplay() onSuccess() getActivity() != null: "+(getActivity() != null));

                        // Re-running onPageSelected redraws title and subtitle from the new item;
                        // RESULT_OK is then set on the hosting activity.
                        onPageSelected();
                        getActivity().setResult(Activity.RESULT_OK);
                    }
                }

                @Override
                public void onFailure(String action, JsonRpcObjectMessage response, Throwable e) {
                    // Error codes are matched as plain numbers: 32800 and 32802 each log the user
                    // out and show their own message, 1003 is ignored silently, and any other code
                    // shows the server message with a Repeat that resends the same data.
                    int code = response.getErrorCode();
                    L.d(TAG + " startUploadUserPicAndDisplay() onFailure() " + response.getErrorMessage() + " CODE: " + code);

                    if (code == 32800) {
                        // logout
                        AppUtils.logoutAppUser(getActivity(), false);
                        // show error
                        Toast.makeText(getActivity(), getString(R.string.error_32800), Toast.LENGTH_LONG).show();
                    } else if (code == 32802) {
                        // logout
                        AppUtils.logoutAppUser(getActivity(), false);
                        // show error
                        Toast.makeText(getActivity(), getString(R.string.error_32802), Toast.LENGTH_LONG).show();
                    } else if (code != 1003) {
                        showDialogErrorFragment(response.getErrorMessage(), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // try upload image again
                                startUploadUserPicAndDisplay(orderImage);
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Captures name, description and category id before the dialog opens, so the values returned
     * on confirm can be compared with them and the server is called only when something changed.
     */
    private void showEditImageDialog(final OrderImage orderImg) {
        ArrayList<OrderImageCategory> categories = getGalleryViewerActivity().getOrderImageCategories();
        final String descName = orderImg.descName;
        final String descDesc = orderImg.descDesc;
        final String catId = (orderImg.category != null ? orderImg.category.id : null);
        DialogOrderImageUploadFragment.showDialog(getActivity(), categories, orderImg, new DialogOrderImageUploadFragment.OnClickListener() {
            @Override
            public void onClick(View v, OrderImage orderImage) {
                L.d(TAG + " showEditImageDialog() onClick() orderId: " + orderImage.orderId);
                L.d(TAG + " showEditImageDialog() onClick() descName: " + descName);
                L.d(TAG + " showEditImageDialog() onClick() newDescName: " + orderImage.descName);
                L.d(TAG + " showEditImageDialog() onClick() descDesc: " + descDesc);
                L.d(TAG + " showEditImageDialog() onClick() newDescDesc:  " + orderImage.descDesc);
                L.d(TAG + " showEditImageDialog() onClick() catId:  " + catId);
                L.d(TAG + " showEditImageDialog() onClick() new category id:  " + orderImage.category.id);

                // Empty and null count as equal: a null original with an empty new name gives
                // true, as do two equal non-empty names; one empty and one filled gives false.
                boolean isSameName = true;
                if ((TextUtils.isEmpty(descName) && TextUtils
                        .isEmpty(orderImage.descName))
                        || (!TextUtils.isEmpty(descName)
                        && !TextUtils.isEmpty(orderImage.descName) && descName
                        .equals(orderImage.descName))) {
                    isSameName = true;
                } else {
                    isSameName = false;
                }

                // Same comparison rule as for the name, applied to the description.
                boolean isSameDesc = true;
                if ((TextUtils.isEmpty(descDesc) && TextUtils
                        .isEmpty(orderImage.descDesc))
                        || (!TextUtils.isEmpty(descDesc)
                        && !TextUtils.isEmpty(orderImage.descDesc) && descDesc
                        .equals(orderImage.descDesc))) {
                    isSameDesc = true;
                } else {
                    isSameDesc = false;
                }

                // The edited image must have a category, because its id is dereferenced directly.
                boolean isSameCategory = TextUtils
                        .equals(catId, orderImage.category.id);

                // All three must match for the server call to be skipped; for example, changing
                // only the category still sends the edit.
                boolean isSameData = (isSameCategory && isSameName && isSameDesc);

                L.d(TAG + " showEditImageDialog() onClick() isSameName: " + isSameName);
                L.d(TAG + " showEditImageDialog() onClick() isSameDesc: " + isSameDesc);
                L.d(TAG + " showEditImageDialog() onClick() isSameCategory: " + isSameCategory);
                L.d(TAG + " showEditImageDialog() onClick() isSameData: " + isSameData);

                if (!isSameData) {
                    startUploadUserPicAndDisplay(orderImage);
                }
            }
        });
    }

    /**
     * Unchecked cast, so this page must be hosted by OrderImageGalleryViewerActivity; when
     * getActivity() is null, this returns null.
     */
    private OrderImageGalleryViewerActivity getGalleryViewerActivity() {
        return (OrderImageGalleryViewerActivity) getActivity();
    }

    /**
     * Returns null until the view exists and while no activity is attached, which is the condition
     * onPageSelected's delayed retry waits on.
     */
    @Override
    public ActionBarHybrid getActionBarHybrid() {
        return (isAddedToParent() ? ((BaseActivity) getActivity()).getActionBarHybrid() : null);
    }

    /**
     * True once onCreateView has set mLoadingContainer and while an activity is attached; the
     * network callbacks and rotation ticks use it to skip work on a detached page.
     */
    public boolean isAddedToParent() {
        return (getActivity() != null && mLoadingContainer != null);
    }

}
