/*
 * Shows a grid of the images attached to one order, fetched from the remote SDK, and lets the user
 * add new ones from the device gallery or the camera. onCreateView sizes the grid, adds a header
 * holding the add button, wires pull-to-refresh and starts the first image load. Adding runs from
 * the source selector to an external activity, then onActivityResult decodes and scales the bitmap
 * on a worker thread. The upload dialog then collects category and description, the bitmap is
 * written as PNG and hex-encoded on another worker thread, setOrderImage sends it, and the grid
 * reloads. Image categories are fetched into mCategories the first time the add button or a grid
 * tap needs them, and both paths wait for that fetch; worker threads hand results back through
 * mUiHandler.
 */
package com.prinotec.road.fragment.order;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.s2b.roadsdk.RoadSdk;
import com.s2b.roadsdk.hendlers.JsonRpcArrayResponseHandler;
import com.s2b.roadsdk.hendlers.JsonRpcObjectResponseHandler;
import com.s2b.roadsdk.model.JsonRpcArrayMessage;
import com.s2b.roadsdk.model.JsonRpcObjectMessage;
import com.s2b.roadsdk.model.Order;
import com.s2b.roadsdk.model.OrderImage;
import com.s2b.roadsdk.model.OrderImageCategory;
import com.prinotec.road.ErrorList;
import com.prinotec.road.L;
import com.prinotec.road.R;
import com.prinotec.road.activity.MainGallerySelectorActivity;
import com.prinotec.road.activity.OrderImageGalleryViewerActivity;
import com.prinotec.road.adapter.GridListviewAdapter;
import com.prinotec.road.adapter.OrderImagesGridAdapter;
import com.prinotec.road.fragment.BaseFragment;
import com.prinotec.road.fragment.dialog.DialogOrderImageUploadFragment;
import com.prinotec.road.fragment.dialog.DialogProgressFragment;
import com.prinotec.road.fragment.dialog.DialogSelectorFragment;
import com.prinotec.road.fragment.dialog.DialogTextFragment;
import com.prinotec.road.image.ImageFileCache;
import com.prinotec.road.image.ImageLoader;
import com.prinotec.road.listeners.OnListItemButtonClickListener;
import com.prinotec.road.model.DialogConfig;
import com.prinotec.road.model.OrderImageViewerPageItem;
import com.prinotec.road.utils.AppUtils;
import com.prinotec.road.utils.DeviceUtils;
import com.prinotec.road.utils.ImageUtils;
import com.prinotec.road.utils.NetworkUtils;
import com.prinotec.road.view.ABHListView;
import com.prinotec.road.view.ActionBarHybrid;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fragment arguments must carry the order under "ORDER", so instances are meant to be created
 * through newInstance.
 */
public class OrderImageGalleryFragment extends BaseFragment {

	public static final String TAG = "OrderImageGalleryFragment";
	
	/**
	 * Set just before an upload starts and reset to null when the server reports success.
	 */
	private OrderImage mCurrentUploadedOrderImage;
	
	/**
	 * Maximum width or height, in pixels, that any picked or captured bitmap is scaled to before
	 * upload.
	 */
	private final int PHOTO__SIZE = 1024;
	/**
	 * Request codes passed to startActivityForResult and matched again in onActivityResult to
	 * decide how the returned data is decoded.
	 */
	private final int GALLERY_REQ_CODE = 1022;
	private final int CAMERA_REQ_CODE = 1023;
	public static final int EDIT_FILE_REQ_CODE = 1024;
	private final int MY_PHOTOS_REQ_CODE = 1025;
	
	private Order mOrder;
	private Button mAddNewBtn;
	private OrderImagesGridAdapter mListAdapter;
	private Handler mUiHandler;
	private ArrayList<OrderImageCategory> mCategories;
	
	private ABHListView mList;
	
	/**
	 * Stores the order as a parcelable under "ORDER"; onCreateView reads it back from the same
	 * key.
	 */
	public static OrderImageGalleryFragment newInstance(Order order) {
		OrderImageGalleryFragment f = new OrderImageGalleryFragment();
		Bundle args = new Bundle();
		args.putParcelable("ORDER", order);
		f.setArguments(args);
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment__order_image_gallery, container, false);
		// Created on the UI thread, so Runnables posted to it from worker threads run on the UI
		// thread.
		mUiHandler = new Handler();
		mCategories = new ArrayList<>();
		mOrder = (Order) getArguments().getParcelable("ORDER");
		LinearLayout.LayoutParams params = DeviceUtils.getFullScreenLayoutParams(getActivity());
		GridListviewAdapter.Options options = new GridListviewAdapter.Options();
		// Cells are square: their side is the full layout width divided by the column count, using
		// integer division. With a width of 1080, phones get 3 columns of 360 px; tablets get 7
		// columns of 154 px, and the remaining 2 px stay unused.
		if (!DeviceUtils.isTabletDevice(getActivity())) {
			options.columns = 3;
			options.itemWidth = params.width / options.columns;
			options.itemHeight = options.itemWidth;
		} else {
			options.columns = 7;
			options.itemWidth = params.width / options.columns;
			options.itemHeight = options.itemWidth;
		}
		mListAdapter = new OrderImagesGridAdapter(getActivity(), R.layout.griditem__order_image_gallery_preview, new ArrayList<OrderImagesGridAdapter.GridItem>(), options);
		mListAdapter.setOnListItemButtonClickListener(new OnListItemButtonClickListener() {

			@Override
			public void onListItemButtonClick(BaseAdapter adapter, int itemPosition, Object item, View btnView, int btnId) {
				OrderImagesGridAdapter.GridItem selected = (OrderImagesGridAdapter.GridItem) item;
				final ArrayList<OrderImageViewerPageItem> pageItems = new ArrayList<>();
				ArrayList<OrderImagesGridAdapter.GridItem> data = mListAdapter.getData();
				
				for (OrderImagesGridAdapter.GridItem gridItem : data) {
					OrderImageViewerPageItem pageItem = new OrderImageViewerPageItem();
					pageItem.orderImage = gridItem.image;
					// The selected page is found by comparing URLs with case ignored, so every
					// item whose URL matches is flagged.
					if (selected.image.url.equalsIgnoreCase(pageItem.orderImage.url)) {
						pageItem.selected = true;
					}
					pageItems.add(pageItem);
				}
				// The viewer needs the category list. If it has not been loaded yet, it is fetched
				// first and the viewer opens only after a successful fetch.
				if (mCategories.size() != 0) {
					// Started from the host activity, so the EDIT_FILE_REQ_CODE result is
					// delivered to that activity first.
					getActivity().startActivityForResult(OrderImageGalleryViewerActivity.getIntent(getActivity(), pageItems, mCategories), EDIT_FILE_REQ_CODE);
				} else {
					startGetCategories(new Runnable() {
						@Override
						public void run() {
							// The category request can finish after the fragment is detached, and
							// getActivity would then return null.
							if (isAdded()) {
								getActivity().startActivityForResult(OrderImageGalleryViewerActivity.getIntent(getActivity(), pageItems, mCategories), EDIT_FILE_REQ_CODE);
							}
						}
					});
				}
			}
		});
		mList = (ABHListView) view.findViewById(R.id.list);
		mList.addHeaderView(getHeaderView());
		mList.setAdapter(mListAdapter);
		setupActionBar();
		startUpdateImagesGrid();
		return view;
	}
	
	private void setupActionBar() {
		ActionBarHybrid abh = getActionBarHybrid();
		abh.setLoading(false);
		abh.setLoadingTitle(getString(R.string.slide_to_start_update));
		abh.setAbhListView(mList);
		// Pull-to-refresh: when the action bar enters loading state the images are reloaded.
		// Without a connection, loading is cancelled straight away and a toast is shown instead.
		abh.setOnLoadingStateListener(new ActionBarHybrid.OnLoadingStateListener() {
			@Override
			public void onLoadingStateChange(TextView title, boolean isLoading) {
				if(isLoading) {
					if(!NetworkUtils.isConnected(getActivity())) {
						Toast.makeText(getActivity(), getString(R.string.no_internet_connection), Toast.LENGTH_SHORT).show();
						getActionBarHybrid().setLoading(false);
					} else {
						title.setText(getString(R.string.updating_vs_dots));
						startUpdateImagesGrid();
					}
				} else {
					title.setText(getString(R.string.slide_to_start_update));
				}
			}
		});
	}
	
	private View getHeaderView() {
		View view = getActivity().getLayoutInflater().inflate(R.layout.layout__order_img_grid_header, null);
		RelativeLayout btnContainer = (RelativeLayout) view.findViewById(R.id.order_imgs__add_new_btn_container);
		ViewGroup.LayoutParams params = btnContainer.getLayoutParams();
		// The add-button container spans two grid cells wide and one high, for example 720 x 360
		// when cells are 360 px.
		params.width = mListAdapter.getOptions().itemWidth * 2;
		params.height = mListAdapter.getOptions().itemWidth;
		btnContainer.setLayoutParams(params);
		// The font is loaded from the app assets and applied to both the button and the header
		// title.
		Typeface robotoCondensedFont = Typeface.createFromAsset(getActivity().getAssets(), "RobotoCondensed-Regular.ttf");
		mAddNewBtn = (Button) view.findViewById(R.id.order_imgs__add_new_btn);
		mAddNewBtn.setTypeface(robotoCondensedFont);
		mAddNewBtn.setOnClickListener(onClickListener);
		TextView loadedTitle = (TextView) view.findViewById(R.id.order_imgs__loaded_title);
		loadedTitle.setTypeface(robotoCondensedFont);
		return view;
	}
	
	@Override
	public void onActivityResult(final int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Each branch decodes the image on a new thread, because decoding and scaling full-size
		// photos would block the UI thread. The finished bitmap is then posted back through
		// mUiHandler to open the upload dialog.
		switch (requestCode) {
		case GALLERY_REQ_CODE:
			if (resultCode == Activity.RESULT_OK) {
				final Uri fileUri = data.getData();
				Thread thread = new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							// Gallery images arrive as a content Uri, so they are read through the
							// ContentResolver rather than as a file path.
							InputStream stream = getActivity().getContentResolver().openInputStream(fileUri);
							Bitmap bitmap = BitmapFactory.decodeStream(stream);
							stream.close();
							// The decoded bitmap is shrunk so its longer side is at most 1024 px,
							// then rotated according to the orientation stored at the file path
							// resolved from the Uri.
							final Bitmap bitmapScaled = ImageUtils.getBitmapWithMaxSide(bitmap, PHOTO__SIZE);
							final Bitmap bitmapRotate = ImageUtils.modifyOrientation(bitmapScaled, ImageUtils.getPath(getContext(), data.getData()));
							mUiHandler.post(new Runnable() {
								@Override
								public void run() {
									showDialogUploadImage(mOrder.id, bitmapRotate);
								}
							});
						} catch (Exception ex) {
							L.ex(ex);
							showDecodeErrorToast();
						}
					}
				});
				thread.start();
			}
			break;
		case CAMERA_REQ_CODE:
			if (resultCode == Activity.RESULT_OK) {
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							// The camera wrote its output to temp_upic.png in this cache
							// directory, at the location passed as EXTRA_OUTPUT in
							// showImageSourceSelector.
							String filePath = "Android/data/com.prinotec.road/cache/img/up_tmp";
							File fileDir = ImageFileCache.getOwnCacheDirectory(getActivity(), filePath);
							File outFile = new File(fileDir, "temp_upic.png");
							final Bitmap bitmapScaled = ImageUtils.getBitmapWithMaxSide(BitmapFactory.decodeFile(outFile.getAbsolutePath()), PHOTO__SIZE);
							final Bitmap bitmapRotate = ImageUtils.modifyOrientation(bitmapScaled, outFile.getAbsolutePath());
							// The temporary directory is removed only after the bitmap is decoded
							// and rotated, because both steps read the file.
							ImageLoader.deleteDirectory(ImageFileCache.getOwnCacheDirectory(getActivity(), filePath));
							mUiHandler.post(new Runnable() {
								@Override
								public void run() {
									showDialogUploadImage(mOrder.id, bitmapRotate);
								}
							});
						} catch (IOException e) {
							L.ex(e);
							showDecodeErrorToast();
						}
					}
				}).start();
			}
			break;
		case EDIT_FILE_REQ_CODE:
			if (resultCode == Activity.RESULT_OK) {
				// A successful return from the viewer reloads the grid so edits made there are
				// shown.
				startUpdateImagesGrid();
			}
			break;
		case MY_PHOTOS_REQ_CODE:
			if (resultCode == Activity.RESULT_OK) {
				final String fileAbsPath = MainGallerySelectorActivity.getIntentFileAbsolutePath(data);
				Thread thread = new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							// Images chosen here are scaled only; unlike the gallery and camera
							// branches, no orientation correction is applied.
							final Bitmap bitmapScaled = ImageUtils.getBitmapWithMaxSide(BitmapFactory.decodeFile(fileAbsPath), PHOTO__SIZE);
							mUiHandler.post(new Runnable() {
								@Override
								public void run() {
									showDialogUploadImage(mOrder.id, bitmapScaled);
								}
							});
						} catch (Exception ex) {
							L.ex(ex);
							showDecodeErrorToast();
						}
					}
				});
				thread.start();
			}
			break;
		}
	}
	
	// Toasts must be shown from the UI thread
	private void showDecodeErrorToast() {
		mUiHandler.post(new Runnable() {
			@Override
			public void run() {
				if (isAdded()) {
					Toast.makeText(getActivity(), "Decode file error", Toast.LENGTH_LONG).show();
				}
			}
		});
	}
	
	private View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			switch (view.getId()) {
			case R.id.order_imgs__add_new_btn:
				// Like a grid tap, the add button needs categories first, because the upload
				// dialog offers them for selection.
				if (mCategories.size() != 0) {
					showImageSourceSelector();
				} else {
					startGetCategories(new Runnable() {
						@Override
						public void run() {
							if (isAdded()) {
								showImageSourceSelector();
							}
						}
					});
				}
				break;
			}
		}
	};
	
	private void showImageSourceSelector() {
		FragmentActivity mActivity = getActivity();
		CharSequence device = mActivity.getString(R.string.img_source_selector__device);
		CharSequence camera = mActivity.getString(R.string.img_source_selector__photo_camera);
		DialogSelectorFragment.showDialog(mActivity, 
				null, 
				mActivity.getString(R.string.img_source_selector__title), 
				new CharSequence[]{device, camera}, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						FragmentActivity mActivity = getActivity();
						// Index 0 is the device gallery and index 1 the camera, matching the order
						// of the items array passed to the selector.
						if(which == 0) {
							DeviceUtils.getImageFromGallery(mActivity, GALLERY_REQ_CODE);
						} else if(which == 1) {
							String filePath = "Android/data/com.prinotec.road/cache/img/up_tmp";
							// The temporary directory is cleared before each capture so the result
							// read in onActivityResult can only come from this capture.
							ImageLoader.deleteDirectory(ImageFileCache.getOwnCacheDirectory(mActivity, filePath));
							File file = new File(ImageFileCache.getOwnCacheDirectory(mActivity, filePath), "temp_upic.png");
							Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
							intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
							// The camera is started from the activity, so its result reaches the
							// activity's onActivityResult first.
							mActivity.startActivityForResult(intent, CAMERA_REQ_CODE);
						}
					}
				});
	}
	
	/**
	 * Sends the prepared image to the server, showing a progress dialog for the length of the
	 * request. When offline it shows an error dialog whose repeat button calls this method again
	 * with the same image.
	 */
	public void startUploadUserPicAndDisplay(final OrderImage orderImage) {
		if(!NetworkUtils.isConnected(getActivity())) {
			showDialogErrorFragment(getString(R.string.no_internet_connection), new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					startUploadUserPicAndDisplay(orderImage);
				}
			});
		} else {
			// fileHex, fileSize and fileMimetype must already be filled in, which
			// showDialogUploadImage does on its worker thread before calling here.
			RoadSdk.getInstance().setOrderImage(orderImage.orderId, orderImage.category.id, orderImage.fileHex, orderImage.fileSize, orderImage.fileMimetype, orderImage.descName, orderImage.descDesc, new JsonRpcObjectResponseHandler() {
				@Override
				public void onStart() {
					super.onStart();
					if(isAdded()) {
						DialogProgressFragment.showDialog(getActivity(), "PROG_TAG", null, null);
					}
				}
				@Override
				public void onFinish() {
					super.onFinish();
					if(isAdded()) {
						DialogProgressFragment.hideDialog(getActivity(), "PROG_TAG");
					}
				}
				@Override
				public void onSuccess(String action, JsonRpcObjectMessage response) {
					if (isAdded()) {
						L.d(OrderImageGalleryFragment.TAG + " startUploadUserPicAndDisplay() onSuccess() ");
						// On success the pending image is forgotten and the grid is reloaded from
						// the server so the new image appears.
						mCurrentUploadedOrderImage = null;
						Toast.makeText(getActivity(), getString(R.string.current_order__image_loader__upload_dialog__image_uploaded), Toast.LENGTH_LONG).show();
						startUpdateImagesGrid();
					}
				}
				@Override
				public void onFailure(String action, JsonRpcObjectMessage response, Throwable throwable) {
					if (!isAdded()) {
						return;
					}
					int code = response.getErrorCode();
					L.d(OrderImageGalleryFragment.TAG + " startUploadUserPicAndDisplay() onFailure() " + response.getErrorMessage() + " CODE: " + code);
					// Error codes 32800 and 32802 log the user out and show their matching
					// message. Any other error shows an error dialog whose repeat button retries
					// the same upload.
					if (code == 32800) {
						AppUtils.logoutAppUser(getActivity(), false);
						Toast.makeText(getActivity(), getString(R.string.error_32800), Toast.LENGTH_LONG).show();
					} else if (code == 32802) {
						AppUtils.logoutAppUser(getActivity(), false);
						Toast.makeText(getActivity(), getString(R.string.error_32802), Toast.LENGTH_LONG).show();
					} else {
						showDialogErrorFragment(response.getErrorMessage(), new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								startUploadUserPicAndDisplay(orderImage);
							}
						});
					}
				}
			});
		}
	}

	/**
	 * Returns the whole file as lowercase hex, two characters per byte. A 1000-byte file is read
	 * as 800 bytes and then 200, producing 2000 characters.
	 */
	public static String getStringFromFile(File file) throws Exception {

		int x = 0;
		StringBuffer stringBuffer = new StringBuffer();

		FileInputStream fis = null;
		try {
			fis = new FileInputStream(file);
			// The file is read in 800-byte chunks, and each pass appends the hex of the bytes read.
			byte[] buffer = new byte[800];
			while ((x = fis.read(buffer)) != -1) {
				// Only the first x bytes of the buffer are copied, so a short final read does not
				// re-emit stale bytes left from the previous chunk.
				stringBuffer.append(toHexFromBytes(Arrays.copyOf(buffer, x)));
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			if (fis != null) {
				fis.close();
			}
		}

		String ret = stringBuffer.toString();
		return ret;
	}

	/**
	 * One hex digit covers 4 bits, so each byte is split into a high and a low nibble.
	 */
	public static final int BITS_PER_HEX_DIGIT = 4;

	/**
	 * Converts byte to hex string.
	 * @param b - input
	 * @return hex string
	 */
	public static String toHexFromByte(byte b) {
		// The unsigned shift and the 0x0f mask keep both indices in 0..15 even for negative bytes.
		// For example, byte -89 widens to 0xFFFFFFA7; shifted right by 4 and masked it gives 10,
		// and the low nibble gives 7, so the result is "a7".
		byte leftSymbol = (byte) ((b >>> BITS_PER_HEX_DIGIT) & 0x0f);
		byte rightSymbol = (byte) (b & 0x0f);
		return (hexSymbols[leftSymbol] + hexSymbols[rightSymbol]);
	}

	private static final String[] hexSymbols = new String[]{"0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "a", "b", "c", "d", "e", "f"};
	/**
	 * Converts byte array to hex string.
	 * @param bytes  - input
	 * @return hex string value
	 */
	public static String toHexFromBytes(byte[] bytes) {
		// A null or empty array yields an empty string rather than throwing.
		if ((bytes == null) || (bytes.length == 0)) {
			return "";
		}
		// Capacity is set to two characters per byte, the exact output length, so the builder
		// never needs to grow.
		StringBuilder hexBuffer = new StringBuilder(bytes.length * 2);
		for (int i = 0; i < bytes.length; i++) {
			hexBuffer.append(toHexFromByte(bytes[i]));
		}
		return hexBuffer.toString();
	}

	/**
	 * Loads the image categories into mCategories and runs the given Runnable only when at least
	 * one category was parsed. On failure, or when the list is empty, the Runnable is never run.
	 */
	public void startGetCategories(final Runnable onSuccessRunnable) {
		RoadSdk.getInstance().getOrderImagesCategories(new JsonRpcArrayResponseHandler() {
			@Override
			public void onStart() {
				super.onStart();
				if (isAdded()) {
					DialogProgressFragment.showDialog(getActivity(), "GET_CAT_PROG", 0, 0);
				}
			}
			@Override
			public void onFinish() {
				super.onFinish();
				if (isAdded()) {
					// Hiding the progress dialog is delayed by 250 ms after the request finishes.
					mUiHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							DialogProgressFragment.hideDialog(getActivity(), "GET_CAT_PROG");
						}
					}, 250);
				}
			}
			@Override
			public void onSuccess(String action, JsonRpcArrayMessage response) {
				if (isAdded()) {
					L.d(OrderImageGalleryFragment.TAG + " startGetCategories() onSuccess()");
					// The old list is cleared first, so a repeated fetch replaces the categories
					// rather than appending duplicates.
					mCategories.clear();
					JSONArray categJsonArr = response.getResult();
					if (categJsonArr != null && categJsonArr.length() != 0) {
						try {
							for (int i = 0; i < categJsonArr.length(); i++) {
								JSONObject categJson = categJsonArr.getJSONObject(i);
								OrderImageCategory category = OrderImageCategory.parse(categJson);
								mCategories.add(category);
							}
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
					if (mCategories.size() != 0) {
						// The continuation runs 300 ms later, after the progress dialog is due to
						// be hidden 250 ms after finish.
						mUiHandler.postDelayed(onSuccessRunnable, 300);
					} else {
						Toast.makeText(getActivity(), getString(R.string.current_order__image_loader__no_categories_error_msg), Toast.LENGTH_LONG).show();
					}
				}
			}
			@Override
			public void onFailure(String action, JsonRpcArrayMessage response, Throwable throwable) {
				if (isAdded()) {
					L.d(OrderImageGalleryFragment.TAG + " startGetCategories() onFailure()");
					int code = response.getErrorCode();
					ErrorList.getErrorList(code, getContext());
				}
			}
		});
	}

	/**
	 * Opens the upload dialog for a new OrderImage holding only the order id and the bitmap. The
	 * dialog fills in category and description before its click callback runs.
	 */
	private void showDialogUploadImage(String orderId, Bitmap imageBitmap) {
		OrderImage oi = new OrderImage();
		oi.orderId = orderId;
		oi.fileBitmap = imageBitmap;
		DialogOrderImageUploadFragment.showDialog(getActivity(), mCategories, oi, new DialogOrderImageUploadFragment.OnClickListener() {
			@Override
			public void onClick(View view, final OrderImage orderImage) {
				L.d(OrderImageGalleryFragment.TAG + " showDialogUploadImage() onClick() " + "orderId: " + orderImage.orderId);
				L.d(OrderImageGalleryFragment.TAG + " showDialogUploadImage() onClick() " + "imageDescName: " + orderImage.descName);
				L.d(OrderImageGalleryFragment.TAG + " showDialogUploadImage() onClick() " + "imageDescDesc: " + orderImage.descDesc);
				L.d(OrderImageGalleryFragment.TAG + " showDialogUploadImage() onClick() " + "category id: " + orderImage.category.id);
				L.d(OrderImageGalleryFragment.TAG + " showDialogUploadImage() onClick() " + "category name: " + orderImage.category.name);
				
				final Bitmap image = orderImage.fileBitmap;
				
				L.d(OrderImageGalleryFragment.TAG + " showDialogUploadImage() onClick() " + "image.getWidth(): " + image.getWidth());
				L.d(OrderImageGalleryFragment.TAG + " showDialogUploadImage() onClick() " + "image.getHeight(): " + image.getHeight());
				
				
				// Encoding runs on a worker thread because writing a PNG and hex-encoding it can
				// take long for a 1024 px image.
				final Thread thread = new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							String filePath = "Android/data/com.prinotec.road/cache/img/up_tmp";
							// The directory is cleared and recreated so the file read back below
							// contains only this bitmap.
							ImageLoader.deleteDirectory(ImageFileCache.getOwnCacheDirectory(getActivity(), filePath));
							File cacheDir = ImageFileCache.getOwnCacheDirectory(getActivity(), filePath);
							File tempfile = new File(cacheDir, "temp_upic.png");
							FileOutputStream fOut = new FileOutputStream(tempfile);
							// PNG is lossless, so the quality value 100 does not change the
							// output.
							image.compress(Bitmap.CompressFormat.PNG, 100, fOut);	
							fOut.flush();
							fOut.close();
							File file = new File(ImageFileCache.getOwnCacheDirectory(getActivity(), filePath), "temp_upic.png");
							L.d(OrderImageGalleryFragment.TAG + " showDialogUploadImage() onClick() " + "file.length(): " + file.length());
							// The bytes are read back from disk and hex-encoded, and the string
							// size of the file in bytes is recorded alongside them.
							orderImage.fileHex = getStringFromFile(file);
							orderImage.fileSize = String.valueOf(file.length());
							// getFileExtensionFromUrl returns the extension taken from the file
							// URL, which for temp_upic.png is "png".
							orderImage.fileMimetype = MimeTypeMap.getFileExtensionFromUrl(file.toURI().toURL().toString());
							mUiHandler.post(new Runnable() {
								@Override
								public void run() {
									if(isAdded()) {
										DialogProgressFragment.hideDialog(getActivity(), "PROG_TAG_1");
										// The upload starts 200 ms after the encoding progress
										// dialog is hidden, then shows its own progress dialog
										// under "PROG_TAG".
										mUiHandler.postDelayed(new Runnable() {
											@Override
											public void run() {
												mCurrentUploadedOrderImage = orderImage;
												startUploadUserPicAndDisplay(orderImage);
											}
										}, 200);
									}
								}
							});
						} catch (Exception ex) {
							L.ex(ex);
							mUiHandler.post(new Runnable() {
								@Override
								public void run() {
									if (isAdded()) {
										DialogProgressFragment.hideDialog(getActivity(), "PROG_TAG_1");
									}
								}
							});
							showDecodeErrorToast();
						}
					}
				});
				// The progress dialog is shown before the thread starts, so the hide posted from
				// the thread can never run ahead of the show.
				mUiHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (isAdded()) {
							DialogProgressFragment.showDialog(getActivity(), "PROG_TAG_1", null, null);
							thread.start();
						}
					}
				}, 200);
			}
		});
	}
	
	/**
	 * Shows an error dialog with the given text 250 ms later. Its repeat button closes the dialog
	 * and then runs the given listener; cancel only closes it.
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
					public void onClick(View view) {
						DialogTextFragment.hideDialog(getActivity());
						onClickListener.onClick(view);
					}
				});
				
				config.setCancelBtnText(getString(R.string.cancel));
				config.setCancelBtnOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						DialogTextFragment.hideDialog(getActivity());
					}
				});
				
				DialogTextFragment.showDialog(getActivity(), config);
			}
		}, 250);
	}
	
	/**
	 * Reloads every image of the current order from the server, driving the action bar's loading
	 * indicator from the request's start and finish callbacks.
	 */
	private void startUpdateImagesGrid() {
		RoadSdk.getInstance().getOrderImages(mOrder.id, new JsonRpcArrayResponseHandler() {
			@Override
			public void onStart() {
				super.onStart();
				if(isAdded()) {
					getActionBarHybrid().setLoading(true);
					getActionBarHybrid().setLoadingTitle(getString(R.string.updating_vs_dots));
				}
			}
			@Override
			public void onFinish() {
				super.onFinish();
				if(isAdded()) {
					getActionBarHybrid().setLoading(false);
					getActionBarHybrid().setLoadingTitle(getString(R.string.slide_to_start_update));
				}
			}
			@Override
			public void onSuccess(String action, JsonRpcArrayMessage response) {
				if(isAdded()) {
					L.d(OrderImageGalleryFragment.TAG + " startUpdateImagesGrid() onSuccess()");
					// The adapter is cleared before parsing, so the grid shows exactly the
					// server's current list and no leftovers from earlier loads.
					mListAdapter.clear();
					JSONArray imagesJsonArr = response.getResult();
					try {
						for (int i = 0; i < imagesJsonArr.length(); i++) {
							JSONObject imgJson = imagesJsonArr.getJSONObject(i);
							OrderImagesGridAdapter.GridItem gridItem = new OrderImagesGridAdapter.GridItem();
							gridItem.image = OrderImage.parse(imgJson);
							// Each parsed image is stamped with this fragment's order id, which
							// the viewer and later uploads read from the image.
							gridItem.image.orderId = mOrder.id;
							mListAdapter.add(gridItem);
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			}
			@Override
			public void onFailure(String action, JsonRpcArrayMessage response, Throwable throwable) {
				if (isAdded()) {
					L.d(OrderImageGalleryFragment.TAG + " startUpdateImagesGrid() onFailure()");
					int code = response.getErrorCode();
					// Failure codes are handed to ErrorList together with the context. The grid
					// keeps whatever it held before the failed request.
					ErrorList.getErrorList(code, getContext());
				}
			}
		});
	}

}
