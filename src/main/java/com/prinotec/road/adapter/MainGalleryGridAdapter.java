/*
 * Feeds a grid of order images, grouped under row titles, to GridTitleListviewAdapter. add keeps
 * groups row-aligned: when an item's group differs from the previous item's, it pads the last row
 * with image-less stub items and records a GroupTitle keyed by the row where the new group begins,
 * which getRowTitleViewHolder looks up later. getViewHolder binds each cell, taking the picture
 * from a URL through ImageLoader, from a bitmap already in memory, or by decoding a file on a
 * background thread, and hides everything for stub cells. Clicks and long presses go to two
 * separately registered listeners, and clear empties the data and the title map together.
 */
package com.prinotec.road.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.s2b.roadsdk.model.OrderImage;
import com.prinotec.road.L;
import com.prinotec.road.R;
import com.prinotec.road.image.ImageLoader;
import com.prinotec.road.image.ImageLoaderListener;
import com.prinotec.road.listeners.OnListItemButtonClickListener;
import com.prinotec.road.utils.ImageUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class MainGalleryGridAdapter extends GridTitleListviewAdapter {

	public static final String TAG = "MainGalleryGridAdapter";
	
	/**
	 * Pixel padding applied to all four sides of a selected cell's main container, read once from
	 * a dimension resource in the constructor.
	 */
	private final int ITEM_PADDING_SELECTED;
	
	private Context mContext;
	private Handler mUiHandler;	
	
	private GridTitleListviewAdapter.Options mOptions;
	private ArrayList<GridItem> mData;	
	
	/**
	 * Row titles keyed by the grid row index where each group starts; filled by addGroupTitle,
	 * read by getRowTitleViewHolder and emptied by clear.
	 */
	private HashMap<Integer, GroupTitle> mGroupTitleMap = new HashMap<Integer, GroupTitle>();
	
	private Typeface mRobotoCondensedFont;	
	private OnListItemButtonClickListener onListItemButtonClickListener;	
	private OnListItemButtonClickListener onLongListItemButtonClickListener;	
	
	public static class GroupTitle {
		public int id;
		public String text;
		public int rowPosition;
	}
	
	/**
	 * One grid cell; an item whose image is null is a filler stub that add inserts to finish a
	 * group's last row, and getViewHolder draws it as an empty, unclickable cell.
	 */
	public static class GridItem {
		public int groupId;
		public String groupName;
		public int position;
		public OrderImage image;		
		public boolean selected;
	}	

	public MainGalleryGridAdapter(Context applicationContext, int layoutResourceId, ArrayList<GridItem> data, GridTitleListviewAdapter.Options options) {
		super(applicationContext, layoutResourceId, data, options);
		mOptions = options;
		mContext = applicationContext;
		mData = data;
		
		mRobotoCondensedFont = Typeface.createFromAsset(mContext.getAssets(), "RobotoCondensed-Regular.ttf");
		
		// Bound to the thread that builds the adapter; the file-decoding thread posts its results
		// through it so the views are touched only on that thread.
		this.mUiHandler = new Handler();
		ITEM_PADDING_SELECTED = mContext.getResources().getDimensionPixelSize(R.dimen.main_gallery__grid_item_selected_padding);
	}	 		

	@Override
	public String getRowTitleViewHolder(int rowPosition) {
		// Returns null when no title is registered for this row, whether the map is empty or only
		// holds other rows.
		GroupTitle groupTitle = (mGroupTitleMap.size() != 0) ? mGroupTitleMap.get(rowPosition) : null;		
    	String rowTitleText = (groupTitle != null) ? groupTitle.text : null; 	
    	
    	return rowTitleText;
	}

	@Override
	public Object getViewHolder(final int position, View row, Object holder) {
		ViewHolder mHolder;

		if (holder == null) {
			mHolder = new ViewHolder();						
			
			mHolder.mainContainer = (RelativeLayout) row.findViewById(R.id.main_image_container);			
			
			mHolder.iconContainer = (LinearLayout) row.findViewById(R.id.order_image_container);
			mHolder.icon = (ImageView) row.findViewById(R.id.order_image);			
			
			mHolder.textContainer = (RelativeLayout) row.findViewById(R.id.order_image_name_container);			
			mHolder.text = (TextView) row.findViewById(R.id.order_image_name);
			mHolder.text.setTypeface(mRobotoCondensedFont);			
			
			mHolder.btn = (Button) row.findViewById(R.id.order_image_btn);
			
			mHolder.selector = (ImageView) row.findViewById(R.id.item_selector_icon);
			
			holder = mHolder;
		} else {
			mHolder = (ViewHolder) holder;
		}		

		final GridItem gridItem = mData.get(position);		
		// Records which item this holder now shows; the background file decode compares against it
		// before setting a bitmap into a view that may have been recycled.
		mHolder.boundItem = gridItem;
		
		if (gridItem.image != null) {
			
			// Title
			mHolder.textContainer.setVisibility(View.VISIBLE);
			mHolder.text.setText(gridItem.image.descName);
			mHolder.text.setVisibility(View.VISIBLE);					
			
			// Selector
			if (gridItem.selected) {
				mHolder.selector.setVisibility(View.VISIBLE);
				// Recycled cells may have been selected before, so padding is set in both
				// branches: ITEM_PADDING_SELECTED on every side when selected, zero otherwise.
				mHolder.mainContainer.setPadding(ITEM_PADDING_SELECTED, ITEM_PADDING_SELECTED, ITEM_PADDING_SELECTED, ITEM_PADDING_SELECTED);
			} else {
				mHolder.selector.setVisibility(View.GONE);
				mHolder.mainContainer.setPadding(0, 0, 0, 0);
			}
			
			// Image
			mHolder.iconContainer.setVisibility(View.VISIBLE);
			mHolder.icon.setVisibility(View.VISIBLE);
			
			// URL
			if (!TextUtils.isEmpty(gridItem.image.url)) {
				// The loading stub is shown at once so a reused cell does not keep the previous
				// item's picture while the download runs.
				mHolder.icon.setImageResource(R.drawable.ic__androd_loading_image_stub);				
								
				// The loader calls back with the target view; on success the bitmap is set and a
				// fade-in started, and an error while animating is only printed.
				ImageLoader.getInstance().loadImage(gridItem.image.url, mHolder.icon, new ImageLoaderListener() {					
					
					@Override
					public void onImgLoadingComplete(String url, View icon, Bitmap iconBitmap) {
						if (icon != null) {							
							ImageView _icon = (ImageView) icon;																							
							_icon.setImageBitmap(iconBitmap);
							try {
								Animation animFadeIn = AnimationUtils.loadAnimation(icon.getContext(), R.anim.fade_in); 
				            	_icon.startAnimation(animFadeIn);
				            	
							} catch(Exception e) {
								e.printStackTrace();
							}
						}						
					}
					
					@Override
					public void onImgLoadingFailed(String imgUrl, View icon) {
						if (icon != null) {
							
							ImageView _icon = (ImageView) icon;
							L.d("MainGalleryGridAdapter onImgLoadingFailed() try repeat! +++++++++++++++++++++++++++++++++");
							// Retry loading once before showing the "no image" stub
							ImageLoader.getInstance().loadImage(imgUrl, _icon, new ImageLoaderListener() {					
								
								@Override
								public void onImgLoadingComplete(String url, View icon, Bitmap iconBitmap) {
									if (icon != null) {							
										ImageView _icon = (ImageView) icon;																							
										_icon.setImageBitmap(iconBitmap);
										try {
											Animation animFadeIn = AnimationUtils.loadAnimation(icon.getContext(), R.anim.fade_in); 
							            	_icon.startAnimation(animFadeIn);
							            	
										} catch(Exception e) {
											e.printStackTrace();
										}
									}						
								}
								
								@Override
								public void onImgLoadingFailed(String imgUrl, View icon) {
									if (icon != null) {
										ImageView _icon = (ImageView) icon;
										_icon.setImageResource(R.drawable.ic__androd_no_image_stub);
									}
								}
							});
						}						
					}
				});
			
			// FILE
			} else if (gridItem.image.fileBitmap != null) {
				// A bitmap already held in memory is set directly, with no loading stub.
				mHolder.icon.setImageBitmap(gridItem.image.fileBitmap);
								
			// FILE PATH
			} else if (!TextUtils.isEmpty(gridItem.image.fileAbsolutePath)) {
									
				// Decoding a file may be slow, so it runs on a new thread while the cell shows the
				// loading stub.
				mHolder.icon.setImageResource(R.drawable.ic__androd_loading_image_stub);
				
				final ImageView iconView = mHolder.icon;
				final ViewHolder boundHolder = mHolder;
				final String filePathName = gridItem.image.fileAbsolutePath;				
				Thread thread = new Thread(new Runnable(){
				    @Override
				    public void run() {
			        	Bitmap bitmap = null;
			        	try {
			        		BitmapFactory.Options options = new BitmapFactory.Options();
			                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
			                // Decodes as ARGB_8888, then passes the result through
			                // ImageUtils.getBitmapWithMaxSide with a limit of 300; an exception is
			                // printed, and one raised by the decode itself leaves bitmap null so
			                // the no-image stub is shown.
			                bitmap = BitmapFactory.decodeFile(filePathName, options);
			                bitmap = ImageUtils.getBitmapWithMaxSide(bitmap, 300);
						} catch (Exception e) {	
							e.printStackTrace();
						}	                      

			            if (bitmap != null) {
			            	final Bitmap imgBitmap = bitmap;
			                mUiHandler.post(new Runnable() {	                	
			                	
			                	@Override
			                	public void run() {
			                		// The cell may have been rebound to another item while
			                		// decoding ran; comparing boundItem with the captured item
			                		// drops the stale result instead of painting it into the wrong
			                		// cell.
			                		if (iconView != null && boundHolder.boundItem == gridItem) {
			                			iconView.setImageBitmap(imgBitmap);
			                		}
			                	}					              
			                });
			                
			            } else {
			            	mUiHandler.post(new Runnable() {	                	
			                	
			                	@Override
			                	public void run() {
			                		// The same check guards the failure stub, so a rebound cell is
			                		// left alone.
			                		if (iconView != null && boundHolder.boundItem == gridItem) {
			                			iconView.setImageResource(R.drawable.ic__androd_no_image_stub);
			                		}
			                	}					              
			                });
			            }				                
				    }
				});
				
				thread.start();
			
			// NO IMAGE
			} else {
				// No URL, bitmap or file path is set, so the no-image stub is shown.
				mHolder.icon.setImageResource(R.drawable.ic__androd_no_image_stub);
			}
			
			// Click button
			mHolder.btn.setVisibility(View.VISIBLE);
			// Listeners are reattached on every bind so they report this call's position and item.
			mHolder.btn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (onListItemButtonClickListener != null) {
						onListItemButtonClickListener.onListItemButtonClick(MainGalleryGridAdapter.this, position, gridItem, v, v.getId());
					}
				}
			});
			
			// Long Click
			mHolder.btn.setOnLongClickListener(new View.OnLongClickListener() {
				
				@Override
				public boolean onLongClick(View v) {
					if (onLongListItemButtonClickListener != null) {
						onLongListItemButtonClickListener.onListItemButtonClick(MainGalleryGridAdapter.this, position, gridItem, v, v.getId());
					}	
					// Returning false leaves the long press unconsumed, so Android still delivers
					// the ordinary click when the finger lifts.
					return false;
				}
			});
			
		} else {
			
			// Title
			mHolder.textContainer.setVisibility(View.GONE);
			mHolder.text.setVisibility(View.GONE);
			
			// Image
			mHolder.iconContainer.setVisibility(View.GONE);
			// Setting the transparent color drops any bitmap left in the view from the cell's
			// previous item.
			mHolder.icon.setImageResource(R.color.transparent);
			mHolder.icon.setVisibility(View.GONE);
			
			// Click button
			mHolder.btn.setVisibility(View.GONE);
			// Stub cells are not clickable: the button is hidden and its click listener removed.
			mHolder.btn.setOnClickListener(null);
			
			// Selector
			mHolder.selector.setVisibility(View.GONE);
			mHolder.mainContainer.setPadding(0, 0, 0, 0);
		}	

		return holder;
	}	
	
	@Override
	public GridItem getItem(int position) {
		return mData.get(position);
	}
	
	@Override
	public void add(Object object) {		
		// The cast requires callers to add only GridItem objects; anything else throws
		// ClassCastException.
		GridItem gridItemToAdd = (GridItem) object;		
		
		// First item always starts a new group
		if (mData.size() != 0) {	
			
			// Position is taken from the list size before this call appends anything.
			gridItemToAdd.position = mData.size();
			
			int lastItemPos = mData.size() - 1;
			GridItem gridItemLast = mData.get(lastItemPos);
					
			// A groupId differing from the last stored item's starts a new group; items of the
			// same group are simply appended.
			if (gridItemToAdd.groupId != gridItemLast.groupId) {
				
				// Add "stub" placeholders to fill the last row of previous group				
				int lastRowItemPos = getRowItems().size() - 1;				
				// lastRowItemPos is the base class's last row; once it is padded, the new group's
				// first item begins row lastRowItemPos + 1, which is where its title is registered
				// below.
				RowItem gridRowItem = getRowItems().get(lastRowItemPos);				
				// Each null slot in rowItemEntrys is an empty cell of that row and gets a stub
				// carrying the old group's id and name; e.g. with three slots of which one is
				// filled, two stubs are added.
				for (int i = 0; i < gridRowItem.rowItemEntrys.length; i++) {
					if (gridRowItem.rowItemEntrys[i] == null) {
						GridItem gridItemStub = new GridItem();
						gridItemStub.groupId = gridItemLast.groupId;
						gridItemStub.groupName = gridItemLast.groupName;
						gridItemStub.image = null;
						super.add(gridItemStub);
					}				
				}									
				
				// Add group title
				addGroupTitle(lastRowItemPos + 1, gridItemToAdd.groupId, gridItemToAdd.groupName);
								
				// Add actual group item
				super.add(gridItemToAdd);
				
			} else {				
				super.add(gridItemToAdd);
			}						
		} else {
			// The first item's title goes on row 0; there is no earlier row to pad.
			addGroupTitle(0, gridItemToAdd.groupId, gridItemToAdd.groupName);
			
			gridItemToAdd.position = 0;			
			super.add(gridItemToAdd);
		}		
	}
	
	@Override
	public ArrayList getData() {
		return this.mData;
	}
	
	/**
	 * A second title for the same row replaces the first, because the map is keyed by row
	 * position.
	 */
	public void addGroupTitle(int rowPosition, int groupId, String text) {		
	    GroupTitle groupTitle = new GroupTitle();
	    groupTitle.id = groupId;
	    groupTitle.text = text;
	    groupTitle.rowPosition = rowPosition;
	    
	    mGroupTitleMap.put(rowPosition, groupTitle);		
	}	
	
	@Override
	public void clear() {
		// Besides the base class's clear, the list and the title map are emptied here so no titles
		// from old data remain for rows of new data.
		super.clear();  
		mData.clear();				
		mGroupTitleMap.clear();
	}	
	
	public GridTitleListviewAdapter.Options getOptions() {
		return this.mOptions;
	}
	
	private class ViewHolder {
		public LinearLayout iconContainer;
		public RelativeLayout textContainer;
		public RelativeLayout mainContainer;		
		public ImageView icon;
		public TextView text;
		public Button btn;
		public ImageView selector;
		public GridItem boundItem;
	}		

	
	public void setOnListItemButtonClickListener(OnListItemButtonClickListener onListItemButtonClickListener) {
		this.onListItemButtonClickListener = onListItemButtonClickListener;		
	}	
	
	/**
	 * Receives the same arguments as the click listener but is invoked on long press.
	 */
	public void setOnLongListItemButtonClickListener(OnListItemButtonClickListener onListItemButtonClickListener) {
		this.onLongListItemButtonClickListener = onListItemButtonClickListener;		
	}	
}
