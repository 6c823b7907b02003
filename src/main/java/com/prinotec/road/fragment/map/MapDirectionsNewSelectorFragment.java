/*
 * Lets the user build a route as a list of rows: a start row kept at index 0, a finish row kept
 * last, and transit rows between them, plus one empty transit stub placed just before the finish
 * once start or finish holds an address. Row buttons open MapLocationSelectorActivity with a
 * point-type code, and the chosen Address comes back through onActivityResult and is written into
 * the matching row. Most row changes end in updateNewTransitPointStub, which re-places the stub,
 * enables the confirm button only when both start and finish have addresses, and renumbers the
 * rows. Confirming returns the non-empty addresses in row order as a MapDirection in the activity
 * result.
 */
package com.prinotec.road.fragment.map;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.s2b.roadsdk.model.Address;
import com.prinotec.road.L;
import com.prinotec.road.R;
import com.prinotec.road.activity.MapLocationSelectorActivity;
import com.prinotec.road.adapter.MapDirectionsNewListAdapter;
import com.prinotec.road.fragment.BaseFragment;
import com.prinotec.road.listeners.OnListItemButtonClickListener;
import com.prinotec.road.model.MapDirection;

import java.util.ArrayList;

/**
 * Rows are told apart only by their tag string, "start", "finish" or "transit", and a transit row
 * with a null address is the stub; the helpers below keep start at index 0 and finish last, and
 * they depend on that order.
 */
public class MapDirectionsNewSelectorFragment extends BaseFragment {
    
    public static final String TAG = "MapDirectionsNewSelectorFragment";

    /**
     * Point-type codes sent into the selector intent and read back from the result's REQ_CODE
     * extra, where they decide which row the returned Address updates.
     */
    public static final int START_POINT_REQ_CODE = 10010;
    public static final int FINISH_POINT_REQ_CODE = 10011;
    public static final int TRANSIT_POINT_REQ_CODE = 10012;

    /**
     * Request code passed to startActivityForResult on the hosting activity; onActivityResult acts
     * only on results with this code and RESULT_OK.
     */
    public static final int LOCATION_SELECTOR_ACTIVITY_REQ_CODE = 10002;
    
    /**
     * The stub is only added while the list has fewer than 9 rows. With start, seven transit
     * addresses and finish, the list is full and no stub is shown. Numbering in
     * updateAllPointsNumbs() follows whether the stub is present, not this count.
     */
    private final int ITEMS_LIMIT = 9;
    
    /**
     * Caller's code from the REQ_CODE argument, echoed back in the confirm result; it stays 0 when
     * no arguments were set.
     */
    private int mSelectorReqCode;
    
    /**
     * Adapter position of the row whose button last opened the selector, or -1 when none; it is
     * saved with the instance state so a returning transit result still knows which row to
     * replace.
     */
    private int mLocSelListItemPos = -1;
    private MapDirectionsNewListAdapter.ListItem mLocSelListItem;
    
    private ListView mList;
    private Button mConfirmBtn;
    
    private MapDirectionsNewListAdapter mListAdapter;

    public MapDirectionsNewSelectorFragment() {
    }
    
    public static MapDirectionsNewSelectorFragment newInstance() {
        return new MapDirectionsNewSelectorFragment();
    }
    
    /**
     * Stores requestCode under REQ_CODE, which onCreateView reads into mSelectorReqCode.
     */
    public static MapDirectionsNewSelectorFragment newInstance(int requestCode) {
        final MapDirectionsNewSelectorFragment fragment = newInstance();
        final Bundle args = new Bundle();
        args.putInt("REQ_CODE", requestCode);
        fragment.setArguments(args);
        return fragment;
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment__main_directions_new_selector, container, false);
        L.d("MapDirectionsNewSelectorFragment onCreateView()");
        
        final Bundle args = getArguments();
        if (args != null) {
            mSelectorReqCode = args.getInt("REQ_CODE");
        }

        // Only the selected row position is restored; the rows themselves are rebuilt below as
        // empty placeholders.
        if (savedInstanceState != null) {
            mLocSelListItemPos = savedInstanceState.getInt("LOC_SEL_LISTITEM_POS", -1);
        }

        mConfirmBtn = (Button) view.findViewById(R.id.order_action_btn_1);
        mConfirmBtn.setOnClickListener(onClickListener);
        mConfirmBtn.setEnabled(false);

        mListAdapter = new MapDirectionsNewListAdapter(getActivity(), R.layout.listitem__map_directios_list, new ArrayList<MapDirectionsNewListAdapter.ListItem>());
        mListAdapter.setOnListItemButtonClickListener(onListItemButtonClickListener);

        mList = (ListView) view.findViewById(R.id.list);
        mList.addHeaderView(getActivity().getLayoutInflater().inflate(R.layout.layout__map_directios_list_header, null));
        mList.addFooterView(getActivity().getLayoutInflater().inflate(R.layout.layout__map_directios_list_header, null));
        mList.setAdapter(mListAdapter);

        // The button and adapter must exist before these calls, since both reach
        // updateNewTransitPointStub, which reads them. Trace: the list becomes [start], then
        // [start, finish], both placeholders; with no address no stub is added, and the rows are
        // numbered 1 and 2.
        updateStartPoint(null);
        updateFinishPoint(null);
        
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt("LOC_SEL_LISTITEM_POS", mLocSelListItemPos);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only successful selector results are handled; data and its ADDRESS are dereferenced
        // without checks, so such a result must carry both.
        if (requestCode == LOCATION_SELECTOR_ACTIVITY_REQ_CODE && resultCode == Activity.RESULT_OK) {
            // An absent or unknown REQ_CODE defaults to 0 and matches no case, so the result is
            // dropped.
            final int reqCode = data.getIntExtra("REQ_CODE", 0);
            final Address address = data.getParcelableExtra("ADDRESS");
            L.d("MapDirectionsNewSelectorFragment onActivityResult() reqCode: " + reqCode);
            L.d("MapDirectionsNewSelectorFragment onActivityResult() address.address: " + address.address);
            L.d("MapDirectionsNewSelectorFragment onActivityResult() address.latitude: " + address.latitude);
            L.d("MapDirectionsNewSelectorFragment onActivityResult() address.longitude: " + address.longitude);
            switch (reqCode) {
                case START_POINT_REQ_CODE:
                    updateStartPoint(address);
                    break;
                    
                case FINISH_POINT_REQ_CODE:
                    updateFinishPoint(address);
                    break;
                    
                case TRANSIT_POINT_REQ_CODE:
                    // A transit result with no recorded row is ignored. If the recorded row is
                    // still a transit, stub or filled, it is removed and the new address is
                    // inserted just before the finish, then the stub is moved or re-added.
                    // Example: picking the stub in [start A, stub, finish] gives [start A, new,
                    // finish], then [start A, new, stub, finish].
                    if (mLocSelListItemPos != -1) {
                        // The size and tag checks keep the removal from hitting a row that moved
                        // or vanished while the selector was open.
                        if (mLocSelListItemPos < mListAdapter.getData().size()
                                && mListAdapter.getData().get(mLocSelListItemPos).tag.equals("transit")) {
                            mListAdapter.getData().remove(mLocSelListItemPos);
                            mListAdapter.notifyDataSetChanged();
                        }
                        addTransitPoint(address);
                        updateNewTransitPointStub();
                    }
                    break;
            }
        }
    }

    /**
     * Rebuilds the list from a direction and does nothing while detached. points[0] becomes the
     * start, the last point the finish, and the points between become transits in order. Example
     * with P0..P3: after the ends the list is [start, stub, finish], the transits give [start,
     * stub, P1, P2, finish], and the final stub update moves the stub, giving [start, P1, P2,
     * stub, finish].
     */
    public void setDirection(MapDirection direction) {
        if (isAdded()) {
            // Clearing and then re-adding placeholders restores the two fixed rows, which the
            // updates below then replace in place.
            mListAdapter.clear();
            
            updateStartPoint(null);
            updateFinishPoint(null);
            
            if (direction != null) {
                if (direction.points.length > 0) {
                    updateStartPoint(direction.points[0]);
                }
                
                // A single point fills only the start; the finish stays a placeholder.
                if (direction.points.length >= 2) {
                    updateFinishPoint(direction.points[direction.points.length - 1]);
                }

                // Transit points
                if (direction.points.length > 2) {
                    for (int i=1; i<direction.points.length -1; i++) {
                        addTransitPoint(direction.points[i]);
                    }
                    // addTransitPoint does not touch the stub, so the stub is re-placed once after
                    // the loop.
                    updateNewTransitPointStub();
                }
            }
        }
    }

    /**
     * Builds a start row, filled when an address is given or an add-button placeholder when it is
     * null, and puts it at index 0 by replacing the row there; on an empty list it becomes the
     * first row. Ignored while detached.
     */
    public void updateStartPoint(Address address) {
        if (isAdded()) {
            final MapDirectionsNewListAdapter.ListItem listItem = new MapDirectionsNewListAdapter.ListItem();
            listItem.tag = "start";
            listItem.address = address;
            if (address != null) {
                listItem.addBtnVisible = false;
                listItem.descTitle = getString(R.string.map_directions_selector__listitem__add_start_point__title);
                listItem.descSubTitle = address.addressText();
                listItem.iconBgDrawableResId = R.drawable.ic__map_direct_listitem__icon_bg__start_point;
                listItem.descArrowDrawableResId = R.drawable.map_direct_listitem__desc_arrow_white;
                listItem.clearBtnVisible = true;
                listItem.dotsTopVisible = false;
                listItem.dotsBottomVisible = true;
            }
            else {
                listItem.addBtnTitle = getString(R.string.map_directions_selector__listitem__add_start_point__btn);
                listItem.addBtnVisible = true;
                listItem.iconBgDrawableResId = R.drawable.ic__map_direct_listitem__icon_bg__start_point;
                listItem.descArrowDrawableResId = R.drawable.map_direct_listitem__desc_arrow_dotted;
                listItem.clearBtnVisible = true;
                listItem.dotsTopVisible = false;
                listItem.dotsBottomVisible = true;
                listItem.address = address;
            }
            
            // Replacing instead of inserting keeps exactly one row at index 0, which the code
            // treats as the start.
            if (mListAdapter.getData().size() > 0) {
                mListAdapter.getData().remove(0);
                mListAdapter.getData().add(0, listItem);
                mListAdapter.notifyDataSetChanged();
            } else {
                mListAdapter.add(listItem);
            }
            updateNewTransitPointStub();
        }
    }

    /**
     * Replaces the last row only when it is tagged finish and otherwise appends, so the first call
     * after updateStartPoint adds the finish row and later calls swap it out.
     */
    public void updateFinishPoint(Address address) {
        if (isAdded()) {
            final MapDirectionsNewListAdapter.ListItem listItem = new MapDirectionsNewListAdapter.ListItem();
            listItem.tag = "finish";
            listItem.address = address;
            if (address != null) {
                listItem.addBtnVisible = false;
                listItem.descTitle = getString(R.string.map_directions_selector__listitem__add_finish_point__title);
                listItem.descSubTitle = address.addressText();
                listItem.iconBgDrawableResId = R.drawable.ic__map_direct_listitem__icon_bg__start_point;
                listItem.descArrowDrawableResId = R.drawable.map_direct_listitem__desc_arrow_white;
                listItem.clearBtnVisible = true;
                listItem.dotsTopVisible = true;
                listItem.dotsBottomVisible = false;
            } else {
                listItem.addBtnTitle = getString(R.string.map_directions_selector__listitem__add_finish_point__btn);
                listItem.addBtnVisible = true;
                listItem.iconBgDrawableResId = R.drawable.ic__map_direct_listitem__icon_bg__start_point;
                listItem.descArrowDrawableResId = R.drawable.map_direct_listitem__desc_arrow_dotted;
                listItem.clearBtnVisible = true;
                listItem.dotsTopVisible = true;
                listItem.dotsBottomVisible = false;
                listItem.address = address;
            }
            
            final int itemsCount = mListAdapter.getData().size();
            if (itemsCount > 0) {
                final MapDirectionsNewListAdapter.ListItem ltem = mListAdapter.getData().get(itemsCount - 1);
                if (ltem.tag.equals("finish")) {
                    mListAdapter.getData().remove(itemsCount - 1);
                }
            }
            
            mListAdapter.getData().add(listItem);
            mListAdapter.notifyDataSetChanged();
            
            updateNewTransitPointStub();
        }
    }

    /**
     * Inserts a transit row just before the finish by taking off the last row and appending it
     * again after the new one, e.g. [start, A, finish] becomes [start, A, new, finish]. A null
     * address makes the stub, with an add button and a hidden icon. The last row is read
     * unconditionally, so the list must hold at least one row. It neither re-places the stub nor
     * renumbers; updateNewTransitPointStub does that.
     */
    public void addTransitPoint(Address address) {
        if (isAdded()) {
            final MapDirectionsNewListAdapter.ListItem listItem = new MapDirectionsNewListAdapter.ListItem();
            listItem.tag = "transit";
            listItem.address = address;
            if (address != null) {
                listItem.descTitle = getString(R.string.map_directions_selector__listitem__add_transit_point__title);
                listItem.descSubTitle = address.addressText();
                listItem.iconBgDrawableResId = R.drawable.ic__map_direct_listitem__icon_bg__start_point;
                listItem.iconPaddingInPx = getResources().getDimensionPixelSize(R.dimen.map_directions_list__icon_padding_small);
                listItem.iconSizeInPx = getResources().getDimensionPixelSize(R.dimen.map_directions_list__icon_size_small);
                listItem.descArrowDrawableResId = R.drawable.map_direct_listitem__desc_arrow_white;
                listItem.clearBtnVisible = true;
                listItem.dotsTopVisible = true;
                listItem.dotsBottomVisible = true;
            } else {
                listItem.addBtnTitle = getString(R.string.map_directions_selector__listitem__add_transit_point__btn);
                listItem.addBtnVisible = true;
                listItem.iconVisible = false;
                listItem.dotsTopVisible = true;
                listItem.dotsBottomVisible = true;
            }
            
            final int itemsCount = mListAdapter.getData().size();
            final MapDirectionsNewListAdapter.ListItem finishItem = mListAdapter.getData().get(itemsCount - 1);
            if (finishItem.tag.equals("finish")) {
                mListAdapter.getData().remove(itemsCount - 1);
            }
            mListAdapter.getData().add(listItem);
            mListAdapter.getData().add(finishItem);
            
            mListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Replaces the row at position with a filled transit row, using the transit icon background
     * where addTransitPoint uses the start-point one. It has no isAdded check and calls
     * address.addressText() directly, so it needs an attached fragment, a non-null address and a
     * valid position.
     */
    public void updateTransitPoint(int position, Address address) {
        final MapDirectionsNewListAdapter.ListItem listItem = new MapDirectionsNewListAdapter.ListItem();
        listItem.tag = "transit";
        listItem.address = address;
        listItem.descTitle = getString(R.string.map_directions_selector__listitem__add_transit_point__title);
        listItem.descSubTitle = address.addressText();
        listItem.iconBgDrawableResId = R.drawable.map_direct_listitem__icon_bg__transit_point;
        listItem.iconPaddingInPx = getResources().getDimensionPixelSize(R.dimen.map_directions_list__icon_padding_small);
        listItem.iconSizeInPx = getResources().getDimensionPixelSize(R.dimen.map_directions_list__icon_size_small);
        listItem.descArrowDrawableResId = R.drawable.map_direct_listitem__desc_arrow_white;
        listItem.clearBtnVisible = true;
        listItem.dotsTopVisible = true;
        listItem.dotsBottomVisible = true;
        
        mListAdapter.getData().remove(position);
        mListAdapter.getData().add(position, listItem);
        mListAdapter.notifyDataSetChanged();
        
        updateNewTransitPointStub();
    }

    /**
     * Scans the rows once to learn whether start and finish hold addresses and where the stub is,
     * then takes one of three cases: add a stub when there is none and either end is filled,
     * remove it when neither end is filled, or move it when it is not at size - 2, the slot just
     * before the finish. Afterwards it sets the confirm button and renumbers.
     */
    private void updateNewTransitPointStub() {
        boolean hasStartPointData = false;
        boolean hasFinishPointData = false;
        
        boolean hasNewTransitPoint = false;
        int newTransitPointPosition = -1;

        // Check data points (start, finish and stub for new transit point)
        for (int i=0; i<mListAdapter.getData().size(); i++) {
            final MapDirectionsNewListAdapter.ListItem listItem = mListAdapter.getData().get(i);
            if (listItem.tag.equals("start") && listItem.address != null) {
                hasStartPointData = true;
            } else if (listItem.tag.equals("finish") && listItem.address != null) {
                hasFinishPointData = true;
            } else if (listItem.tag.equals("transit") && listItem.address == null) {
                hasNewTransitPoint = true;
                newTransitPointPosition = i;
            }
        }

        // Add new transit point stub
        if (!hasNewTransitPoint && (hasStartPointData || hasFinishPointData)) {
            // Example: choosing a start gives [start A, finish] with no stub; size 2 is under
            // ITEMS_LIMIT, so the stub goes in, giving [start A, stub, finish].
            if (mListAdapter.getData().size() < ITEMS_LIMIT) {
                addTransitPoint(null);
            }
        }
        
        // Remove new transit point stub
        else if (hasNewTransitPoint && !(hasStartPointData || hasFinishPointData)) {
            // Clearing both ends leaves a stub with nothing to attach to, so [start, stub, finish]
            // goes back to [start, finish].
            for (int i=0; i<mListAdapter.getData().size(); i++) {
                final MapDirectionsNewListAdapter.ListItem listItem = mListAdapter.getData().get(i);
                if (listItem.tag.equals("transit") && listItem.address == null) {
                    L.d("MapDirectionsNewSelectorFragment updateNewTransitPointStub() getData().remove: " + i);
                    mListAdapter.getData().remove(i);
                    mListAdapter.notifyDataSetChanged();
                }
            }
        }
        
        // Move transit point stub
        else if (hasNewTransitPoint && (newTransitPointPosition != mListAdapter.getData().size() - 2)) {
            // Remove existed point    
            for (int i=0; i<mListAdapter.getData().size(); i++) {
                // This case follows a transit inserted after the stub: in [start, stub, B, finish]
                // the stub is at 1 while size - 2 is 2, so it is taken out and re-added before the
                // finish, giving [start, B, stub, finish].
                final MapDirectionsNewListAdapter.ListItem listItem = mListAdapter.getData().get(i);
                if (listItem.tag.equals("transit") && listItem.address == null) {
                    L.d("MapDirectionsNewSelectorFragment updateNewTransitPointStub() getData().remove: " + i);
                    mListAdapter.getData().remove(i);
                    mListAdapter.notifyDataSetChanged();
                }
            }

            // Add new point
            if (mListAdapter.getData().size() < ITEMS_LIMIT) {
                addTransitPoint(null);
            }
        }
        
        // Check confirmation state of 'Confirm' button
        final boolean isConfirmationState = hasStartPointData && hasFinishPointData;
        // Only the two ends count here; transit rows never change whether confirming is allowed.
        if (isConfirmationState) {
            mConfirmBtn.setEnabled(true);
        } else {
            mConfirmBtn.setEnabled(false);
        }
        
        updateAllPointsNumbs();
    }
    
    /**
     * Writes the 1-based row number into each row's iconText. While a stub is present it sits just
     * before the finish, and its icon is hidden, so the finish takes the stub's number. For
     * example, with [start, A, stub, finish] the finish shows "3", not "4". Without a stub before
     * it, the finish keeps i + 1.
     */
    private void updateAllPointsNumbs() {
        boolean notifyData = false;
        final int itemsCount = mListAdapter.getData().size();
        for (int i=0; i<itemsCount; i++) {
            final MapDirectionsNewListAdapter.ListItem listItem = mListAdapter.getData().get(i);
            final MapDirectionsNewListAdapter.ListItem prevItem = i > 0 ? mListAdapter.getData().get(i - 1) : null;
            // prevItem is non-null whenever this flag can be true, since itemsCount > 2 and i is
            // the last index, so i is at least 2.
            final boolean finishAfterStub = itemsCount > 2 && i == itemsCount - 1
                    && prevItem.tag.equals("transit") && prevItem.address == null;
            // Rows that already show the right number are skipped, so the adapter is notified only
            // when at least one number changed.
            if (!TextUtils.isEmpty(listItem.iconText) && listItem.iconText.equals(String.valueOf(finishAfterStub ? i : i + 1))) {
                continue;
            }
            if (finishAfterStub) {
                listItem.iconText = String.valueOf(i);
            } else {
                listItem.iconText = String.valueOf(i + 1);
            }
            
            mListAdapter.getData().remove(i);
            mListAdapter.getData().add(i, listItem);
            
            notifyData = true;
        }
        if (notifyData) {
            mListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Dispatches row button clicks by button id and row tag. The description and add buttons both
     * record the row position and open the selector with the tag's point-type code; the
     * description button also passes the row's current address so it can be edited. The action
     * button clears a row: start and finish go back to placeholders, and a transit row is removed.
     */
    public OnListItemButtonClickListener onListItemButtonClickListener = new OnListItemButtonClickListener() {

        @Override
        public void onListItemButtonClick(BaseAdapter adapter, int itemPosition, Object item, View btnView, int btnId) {
            final MapDirectionsNewListAdapter.ListItem listItem = (MapDirectionsNewListAdapter.ListItem) item;
            switch (btnId) {
                case R.id.desc__btn: {
                    if (listItem.tag.equals("start")) {
                        mLocSelListItemPos = itemPosition;
                        final Intent intent = MapLocationSelectorActivity.getIntent(getActivity(), START_POINT_REQ_CODE, listItem.address);
                        getActivity().startActivityForResult(intent, LOCATION_SELECTOR_ACTIVITY_REQ_CODE);
                    }
                    else if (listItem.tag.equals("finish")) {
                        mLocSelListItemPos = itemPosition;
                        final Intent intent = MapLocationSelectorActivity.getIntent(getActivity(), FINISH_POINT_REQ_CODE, listItem.address);
                        getActivity().startActivityForResult(intent, LOCATION_SELECTOR_ACTIVITY_REQ_CODE);
                    }
                    else if (listItem.tag.equals("transit")) {
                        mLocSelListItemPos = itemPosition;
                        final Intent intent = MapLocationSelectorActivity.getIntent(getActivity(), TRANSIT_POINT_REQ_CODE, listItem.address);
                        getActivity().startActivityForResult(intent, LOCATION_SELECTOR_ACTIVITY_REQ_CODE);
                    }
                    } break;

                case R.id.desc_action_btn: {
                    if (listItem.tag.equals("start")) {
                        updateStartPoint(null);
                    }
                    else if (listItem.tag.equals("finish")) {
                        updateFinishPoint(null);
                    }
                    else if (listItem.tag.equals("transit")) {
                        // The removal bypasses the helpers, so the stub update after it re-places
                        // the stub and renumbers the rows that followed the removed one.
                        mListAdapter.getData().remove(itemPosition);
                        mListAdapter.notifyDataSetChanged();
                        updateNewTransitPointStub();
                    }
                    } break;
                    
                case R.id.desc_add_btn: {
                if (listItem.tag.equals("start")) {
                    mLocSelListItemPos = itemPosition;
                    getActivity().startActivityForResult(MapLocationSelectorActivity.getIntent(getActivity(), START_POINT_REQ_CODE), LOCATION_SELECTOR_ACTIVITY_REQ_CODE);
                }
                else if (listItem.tag.equals("finish")) {
                    mLocSelListItemPos = itemPosition;
                    getActivity().startActivityForResult(MapLocationSelectorActivity.getIntent(getActivity(), FINISH_POINT_REQ_CODE), LOCATION_SELECTOR_ACTIVITY_REQ_CODE);
                }
                else if (listItem.tag.equals("transit")) {
                    mLocSelListItemPos = itemPosition;
                    getActivity().startActivityForResult(MapLocationSelectorActivity.getIntent(getActivity(), TRANSIT_POINT_REQ_CODE), LOCATION_SELECTOR_ACTIVITY_REQ_CODE);
                }
                } break;
            }
        }
    };

    private View.OnClickListener onClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.order_action_btn_1:
                    
                    // Rows without an address, meaning the stub and any empty end, are skipped, so
                    // the points come out in row order: start, transits, finish.
                    if (mConfirmBtn.isEnabled()) {
                        final ArrayList<Address> points = new ArrayList<Address>();
                        for (int i=0; i<mListAdapter.getData().size(); i++) {
                            final MapDirectionsNewListAdapter.ListItem listItem = mListAdapter.getData().get(i);
                            if (listItem.address != null) {
                                points.add(listItem.address);
                            }
                        }
                        
                        final MapDirection mapDirection = new MapDirection();
                        mapDirection.points = new Address[points.size()];
                        // directionPosition is written onto the Address objects held by the rows,
                        // counting from 0; e.g. [start A, B, stub, finish C] gives A=0, B=1, C=2.
                        for (int i=0; i<points.size(); i++) {
                            final Address adrr = points.get(i);
                            adrr.directionPosition = i;
                            mapDirection.points[i] = points.get(i);
                        }

                        final Intent intent = new Intent();
                        // The caller's code is returned under REQ_CODE so the receiver can match
                        // this direction to its request; the hosting activity then finishes.
                        intent.putExtra("REQ_CODE", mSelectorReqCode);
                        intent.putExtra("MAP_DIRECTION", mapDirection);
                        getActivity().setResult(Activity.RESULT_OK, intent);
                        getActivity().finish();
                    } 
                    
                    else {
                        // Reached only while the start or the finish lacks an address, since those
                        // two decide the button's enabled state.
                        Toast.makeText(getActivity(), getString(R.string.map_directions_selector__new_direction__confirm_btn_error), 
                                Toast.LENGTH_SHORT).show();
                    }
                    
                    break;
            }
        }
    };

}
