/*
 * Lays items out as a grid inside a list. Each list row is a RowItem holding one slot per column,
 * and the base ArrayAdapter is fed one placeholder object per row, so its count equals the number
 * of rows. add fills the last row's first empty slot or opens a new row, remove rebuilds every row
 * from the remaining items, and updateItem swaps the data at one item position. getView builds one
 * equal cell per column, inflates the subclass layout into each cell, and asks the subclass
 * through getViewHolder to create or refill the holder for that slot's item. The real items live
 * in the list passed to the constructor, which getData returns.
 */
package com.prinotec.road.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.prinotec.road.R;

import java.util.ArrayList;

/**
 * Адаптер, раскладывающий элементы по строкам из нескольких колонок.
 * Свойства сетки задаются через {@link GridListviewAdapter.Options}:
 * itemWidth - ширина элемента, itemHeight - высота элемента, columns - число колонок.
 * Наследник создаёт и заполняет holder элемента в getViewHolder.
 */
public abstract class GridListviewAdapter extends BaseListArrayAdapter {
    private static final String _TAG = GridListviewAdapter.class.getSimpleName();

    private final LayoutInflater _mLayoutInflater;
    private int _mClientLayoutResourceId;
    private Options _mOptions;
    private Context _mContext;
    private ArrayList _mObjects;
    private ArrayList<RowItem> _mRowItems;

    /**
     * The base adapter gets a fresh empty list, not objects, because its entries count rows. Rows
     * are created only by add. The row count derived from objects therefore only presizes
     * _mRowItems, and items already in objects get no row until remove rebuilds the grid.
     */
    public GridListviewAdapter(final Context context, int layoutResourceId, final ArrayList objects, GridListviewAdapter.Options options) {
        super(context, R.layout.abh__grid_list_item, new ArrayList<RowItem>());
        // getRowCount throws ArithmeticException when options.columns is 0 and objects is not
        // empty.
        final int initRowsSize = GridTitleListviewAdapter.getRowCount(objects.size(), options.columns);
        _mObjects = objects;
        _mOptions = options;
        _mClientLayoutResourceId = layoutResourceId;
        _mLayoutInflater = LayoutInflater.from(context);
        _mContext = context;
        _mRowItems = new ArrayList<RowItem>(initRowsSize);
    }

    /**
     * Called with a null holder when a row view is first built, and must return the new holder for
     * that cell. On reuse it is called with the stored holder, and its return value is not kept.
     * That stored holder is null for a slot that was empty when the row was built, so the reuse
     * call must also accept null. position is the item's index in the getData list.
     */
    public abstract Object getViewHolder(int position, View row, Object holder);

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        // Here position is a row index, so it selects a RowItem, not an item.
        RowItem rowItem = _mRowItems.get(position);
        ViewHolder holder;
        if (row == null) {
            row = _mLayoutInflater.inflate(R.layout.abh__grid_list_item, parent, false);
            holder = new ViewHolder();
            holder.parent = (LinearLayout) row.findViewById(R.id.root_ll);
            // A cell is built for every column, even an empty slot, so a recycled row always has a
            // full set of cells to refill.
            holder.viewHolderItems = new ViewHolderItem[_mOptions.columns];
            for (int i = 0; i < _mOptions.columns; i++) {
                final ViewHolderItem holderItem = new ViewHolderItem();
                final LinearLayout layout = getNewLinearLayout(_mOptions.itemWidth, _mOptions.itemHeight);
                holder.parent.addView(layout, i);
                holderItem.layout = layout;
                // Inflated without a parent, so the client view is the cell layout's only child;
                // the reuse branch relies on this when it calls getChildAt(0).
                View entryView = _mLayoutInflater.inflate(_mClientLayoutResourceId, null);
                holderItem.layout.addView(entryView);
                RowItemEntry entry = rowItem.rowItemEntrys[i];
                if (entry != null) {
                    holderItem.layout.setVisibility(View.VISIBLE);
                    holderItem.holder = getViewHolder(entry.itemPosition, entryView, null);
                } else {
                    // INVISIBLE rather than GONE keeps the empty cell's share of the row, so the
                    // items in a partly filled last row stay under the columns above them.
                    holderItem.layout.setVisibility(View.INVISIBLE);
                }

                holder.viewHolderItems[i] = holderItem;
            }
            row.setTag(holder);

        } else {
            holder = (ViewHolder) row.getTag();
            // The cell count was fixed from options.columns when the row was built. It matches
            // every RowItem array, because add sizes each array the same way.
            for (int i = 0; i < holder.viewHolderItems.length; i++) {
                final ViewHolderItem vhItem = holder.viewHolderItems[i];
                final RowItemEntry entry = rowItem.rowItemEntrys[i];
                if (entry != null) {
                    vhItem.layout.setVisibility(View.VISIBLE);
                    getViewHolder(entry.itemPosition, vhItem.layout.getChildAt(0), vhItem.holder);
                } else {
                    vhItem.layout.setVisibility(View.INVISIBLE);
                }
            }
        }
        return row;
    }

    @Override
    public ArrayList getData() {
        return _mObjects;
    }

    /**
     * Example with two columns. The first add makes row 0 with A at position 0 and one base
     * placeholder. The next add puts B into row 0's empty slot at position 1 and only notifies. A
     * third add finds row 0 full at its last column and opens row 1 with C at position 2 and a
     * second placeholder.
     */
    @Override
    public void add(Object object) {
        if (_mRowItems.size() != 0) {
            final int curLastPos = _mRowItems.size() - 1;
            final RowItem lastRowItem = _mRowItems.get(curLastPos);
            for (int i = 0; i < lastRowItem.rowItemEntrys.length; i++) {
                RowItemEntry entry = lastRowItem.rowItemEntrys[i];
                if (entry == null) {
                    entry = new RowItemEntry();
                    entry.itemData = object;
                    // The new item's position is the index it gets once it is appended to
                    // _mObjects below.
                    entry.itemPosition = _mObjects.size();
                    RowItem newRowItem = new RowItem();
                    // The new RowItem shares the old entry array, so the slot is filled in place;
                    // replacing the list element only swaps the wrapper.
                    newRowItem.rowItemEntrys = lastRowItem.rowItemEntrys;
                    newRowItem.rowItemEntrys[i] = entry;
                    _mRowItems.remove(curLastPos);
                    _mRowItems.add(newRowItem);
                    _mObjects.add(object);
                    // The base row count does not change here, so the list has to be told
                    // explicitly to redraw.
                    notifyDataSetChanged();
                    return;

                } else if (i == lastRowItem.rowItemEntrys.length - 1) {
                    final RowItem rowItem = new RowItem();
                    rowItem.rowItemEntrys = new RowItemEntry[_mOptions.columns];

                    final RowItemEntry newEntry = new RowItemEntry();
                    // The last entry's position plus one equals _mObjects.size() as long as
                    // positions run without gaps.
                    newEntry.itemPosition = entry.itemPosition + 1;
                    newEntry.itemData = object;

                    rowItem.rowItemEntrys[0] = newEntry;
                    _mRowItems.add(rowItem);
                    _mObjects.add(object);
                    // The placeholder raises the base count by one row. The base add also notifies
                    // observers while notify-on-change is on, which is its default.
                    super.add(new Object());
                    return;

                }
            }

        } else {
            final RowItem rowItem = new RowItem();
            rowItem.rowItemEntrys = new RowItemEntry[_mOptions.columns];

            RowItemEntry entry = new RowItemEntry();
            // Positions start at the current size of _mObjects, which is above zero when the
            // constructor received items.
            entry.itemPosition = _mObjects.size();
            entry.itemData = object;

            rowItem.rowItemEntrys[0] = entry;
            _mRowItems.add(rowItem);
            _mObjects.add(object);
            super.add(new Object());
        }

    }


    @Override
    public void clear() {
        // The caller's list is emptied too, and super.clear resets the row count to zero and
        // notifies the list.
        _mObjects.clear();
        _mRowItems.clear();
        super.clear();
    }

    @Override
    public void remove(Object object) {
        // A copy is needed because clear below empties _mObjects; only the first equal item is
        // dropped.
        final ArrayList remaining = new ArrayList(_mObjects);
        if (!remaining.remove(object)) {
            // With no equal item, the call goes to the base adapter's remove, which searches only
            // its row placeholders.
            super.remove(object);
            return;
        }
        // Rows are rebuilt from the remaining items so positions and the base count stay in step.
        clear();
        for (Object item : remaining) {
            // Every remaining item is re-added from position 0, including any that had no row
            // before, so later items shift down. Example with two columns: removing B from A, B, C
            // leaves row 0 with A at 0 and C at 1, and one placeholder. Each add notifies
            // separately.
            add(item);
        }
    }

    // Обновление соответствующих данных
    public void updateItem(int position, Object data) {
        // Looks for the entry whose position equals the given item position. If none matches,
        // nothing changes and no notification is sent.
        for (int i = 0; i < _mRowItems.size(); i++) {
            RowItem rowItem = _mRowItems.get(i);
            if (rowItem.rowItemEntrys != null) {
                for (int iter = 0; iter < rowItem.rowItemEntrys.length; iter++) {
                    RowItemEntry entry = rowItem.rowItemEntrys[iter];
                    if (entry != null && entry.itemPosition == position) {
                        entry.itemData = data;
                        // The new RowItem keeps the same array and stores the same entry back, so
                        // the visible change comes only from entry.itemData set above.
                        RowItem newRowItem = new RowItem();
                        newRowItem.rowItemEntrys = rowItem.rowItemEntrys;
                        newRowItem.rowItemEntrys[iter] = null;
                        newRowItem.rowItemEntrys[iter] = entry;
                        _mRowItems.remove(i);
                        _mRowItems.add(i, newRowItem);
                        // Because position is an int, ArrayList.remove(int) drops by index, and
                        // the new data is inserted at that same index; the index must be valid in
                        // _mObjects.
                        _mObjects.remove(position);
                        _mObjects.add(position, data);
                        notifyDataSetChanged();
                        return;
                    }
                }
            }
        }
    }

    /**
     * A width of zero or less becomes 0, and a height of zero or less becomes WRAP_CONTENT. Every
     * cell has weight 1, so with a width of 0 the row's LinearLayout shares its space among the
     * cells in equal parts. A positive width is kept as given.
     */
    private LinearLayout getNewLinearLayout(int w, int h) {
        final int width = w <= 0 ? 0 : w;
        final int height = h <= 0 ? LinearLayout.LayoutParams.WRAP_CONTENT : h;
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);
        params.weight = 1.0f;
        LinearLayout layout = new LinearLayout(_mContext);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setLayoutParams(params);
        return layout;
    }

    /**
     * Grid settings read at construction and on every inflate. Width or height of zero or less
     * means automatic sizing. columns must be at least 1, because it sizes the slot arrays and
     * divides the item count.
     */
    public static class Options {
        public int itemWidth = -1;
        public int itemHeight = -1;
        public int columns = 2;
    }

    /**
     * One cell of an inflated row: the layout wrapping the subclass view, and the holder
     * getViewHolder returned for it. The holder stays null if the slot was empty when the row was
     * built.
     */
    private class ViewHolderItem {
        public LinearLayout layout;
        public Object holder;

        private ViewHolderItem() {
        }

        private ViewHolderItem(LinearLayout layout, Object holder) {
            this.layout = layout;
            this.holder = holder;
        }
    }

    /**
     * Stored as the row's tag; viewHolderItems holds one cell per column, from left to right.
     */
    private class ViewHolder {
        public LinearLayout parent;
        public ViewHolderItem[] viewHolderItems;
    }

    /**
     * itemData is the item and itemPosition its index in _mObjects, the value getViewHolder
     * receives.
     */
    private class RowItemEntry {
        Object itemData;
        int itemPosition;
    }

    /**
     * One list row. rowItemEntrys has options.columns slots filled from left to right, with null
     * marking an empty slot, so under add only the last row can hold nulls.
     */
    private class RowItem {
        public RowItemEntry[] rowItemEntrys;

        private RowItem() {
        }

        private RowItem(RowItemEntry[] rowItemEntrys) {
            this.rowItemEntrys = rowItemEntrys;
        }
    }
}
