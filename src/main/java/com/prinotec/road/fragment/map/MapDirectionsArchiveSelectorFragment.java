/*
 * Lists the saved map directions from the database, newest first, with an empty-state panel and a
 * button that clears the whole archive. updateList loads the rows through TableMapDirection, sorts
 * them and fills the adapter. The initial load, the clear and each single delete all end in
 * checkStubVisibility, which switches between the empty panel and the clear button according to
 * the list size. An item's action button deletes that direction. Any other item button passes the
 * direction to the MapDirectionsSelectorFragment of the hosting MapDirectionsSelectorActivity and
 * switches it to its first page, so this fragment must live in that activity.
 */
package com.prinotec.road.fragment.map;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.prinotec.road.L;
import com.prinotec.road.R;
import com.prinotec.road.activity.MapDirectionsSelectorActivity;
import com.prinotec.road.adapter.MapDirectionsArchiveListAdapter;
import com.prinotec.road.database.TableMapDirection;
import com.prinotec.road.fragment.BaseFragment;
import com.prinotec.road.listeners.OnListItemButtonClickListener;
import com.prinotec.road.model.MapDirection;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class MapDirectionsArchiveSelectorFragment extends BaseFragment {

    public static final String TAG = "MapDirectionsArchiveSelectorFragment";

    private LinearLayout    mEmptyListContainer;
    private LinearLayout    mClearBtnContainer;
    private Button          mClearBtn;

    private MapDirectionsArchiveListAdapter             mListAdapter;
    private ListView                                    mList;



    public static MapDirectionsArchiveSelectorFragment newInstance() {
        MapDirectionsArchiveSelectorFragment f = new MapDirectionsArchiveSelectorFragment();
        return f;
    }
    /**
     * Stores reqCode in the arguments under "REQ_CODE".
     */
    public static MapDirectionsArchiveSelectorFragment newInstance(int reqCode) {
        MapDirectionsArchiveSelectorFragment f = MapDirectionsArchiveSelectorFragment.newInstance();

        Bundle args = new Bundle();
        args.putInt("REQ_CODE", reqCode);

        f.setArguments(args);

        return f;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment__main_directions_archive_selector, container, false);

        mEmptyListContainer = (LinearLayout) view.findViewById(R.id.empty_list_container);

        mClearBtnContainer  = (LinearLayout) view.findViewById(R.id.clear_btn_container);
        mClearBtn           = (Button) view.findViewById(R.id.clear_btn_1);



        // Кнопка очистки всего архива направлений.
        mClearBtn.setOnClickListener(onClickListener);


        // Настройка списка предыдущих пунктов назначения
        mListAdapter = new MapDirectionsArchiveListAdapter(getActivity(), R.layout.listitem__map_directios_archive_list, new ArrayList<MapDirectionsArchiveListAdapter.ListItem>());
        mListAdapter.setOnListItemButtonClickListener(onListItemButtonClickListener);

        mList = (ListView) view.findViewById(R.id.list);

        // The footer is added before setAdapter, because on older Android versions ListView
        // accepts footers only before an adapter is set.
        mList.addFooterView(getActivity().getLayoutInflater().inflate(R.layout.layout__map_directios_list_header, null));

        mList.setAdapter(mListAdapter);


        // The list is filled synchronously from the database while the view is being created.
        updateList();


        return view;
    }

    private View.OnClickListener onClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {

            switch (view.getId()) {
                case R.id.clear_btn_1:
                    // Database rows go first, then the adapter is emptied; the stub check then
                    // shows the empty panel and hides the clear button.
                    TableMapDirection.removeDirectionsFromDb(getActivity());

                    mListAdapter.clear();
                    checkStubVisibility();
                    break;
            }
        }
    };


    private OnListItemButtonClickListener onListItemButtonClickListener = new OnListItemButtonClickListener() {

        @Override
        public void onListItemButtonClick(BaseAdapter listAdapter, int pos, Object itemData, View viewClicked, int btnId) {
            MapDirectionsArchiveListAdapter.ListItem item = (MapDirectionsArchiveListAdapter.ListItem) itemData;

            if (btnId == R.id.action_btn) {
                // Deletes by the direction's id, then removes index pos from the adapter's backing
                // list. The footer sits after all items, so pos still indexes that list.
                TableMapDirection.removeDirectionFromDb(getActivity(), item.direction.id);
                mListAdapter.getData().remove(pos);
                mListAdapter.notifyDataSetChanged();
                checkStubVisibility();

            } else {
                L.d("MapDirectionsArchiveSelectorFragment onListItemButtonClick!!!");
                // The casts require the host to be MapDirectionsSelectorActivity with a
                // MapDirectionsSelectorFragment as its content; anything else throws
                // ClassCastException.
                MapDirectionsSelectorFragment f = (MapDirectionsSelectorFragment) ((MapDirectionsSelectorActivity) getActivity()).getContent();
                f.setMapDirectionToSelector(item.direction);
                f.showPage(0); // переключаемся в первую страницу табов: к выбору направлений.

            }

        }
    };



    /**
     * Orders directions by dateCreated in ascending order. For example, 100 against 200 gives -1,
     * and equal dates give 0.
     */
    public static class SortByDateComparator implements Comparator<MapDirection> {
        @Override
        public int compare(MapDirection p1, MapDirection p2) {
            int res = 0;

            try {
                long date1= p1.dateCreated;
                long date2= p2.dateCreated;

                if (date1 > date2) res = 1;
                else if (date1 < date2) res = -1;
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            return res;
        }
    }

    private void updateList() {
        // Clearing first stops a reload from adding the same directions twice.
        if (mListAdapter.getData().size() > 0) {
            mListAdapter.clear();
        }

        ArrayList<MapDirection> directions = TableMapDirection.getDirectionsFromDb(getActivity());

        // A null or empty result leaves the adapter empty, and the stub check then shows the empty
        // panel.
        if (directions != null && directions.size() > 0) {

            // reverseOrder turns the ascending comparator into newest-first; dates 100, 300 and
            // 200 come out as 300, 200, 100.
            Collections.sort(directions, Collections.<MapDirection>reverseOrder(new SortByDateComparator()));

            for (int i = 0; i < directions.size(); i++) {
                MapDirection direction = directions.get(i);

                MapDirectionsArchiveListAdapter.ListItem item = new MapDirectionsArchiveListAdapter.ListItem();
                item.direction = direction;
                mListAdapter.add(item);
            }

        }

        checkStubVisibility();
    }


    private void checkStubVisibility() {

        // Visibility is set only when it differs from the wanted state, so repeated calls change
        // nothing.
        if (mListAdapter.getData().size() > 0) {
            if (mEmptyListContainer.getVisibility() != View.GONE) mEmptyListContainer.setVisibility(View.GONE);
            if (mClearBtnContainer.getVisibility() != View.VISIBLE) mClearBtnContainer.setVisibility(View.VISIBLE);
        } else {
            if (mEmptyListContainer.getVisibility() != View.VISIBLE) mEmptyListContainer.setVisibility(View.VISIBLE);
            if (mClearBtnContainer.getVisibility() != View.GONE) mClearBtnContainer.setVisibility(View.GONE);
        }
    }



}
