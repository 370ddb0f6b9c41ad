// Stand-in for the AsymmetricGridView library's adapter (see AsymmetricGridView). It wraps an
// adapter of AsymmetricItems and packs them, in order, into rows of the grid's column count; each
// item's view is sized columnSpan x rowSpan cells, and a row is as tall as its tallest item.
package com.felipecsl.asymmetricgridview.library.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

import com.felipecsl.asymmetricgridview.library.model.AsymmetricItem;

import java.util.ArrayList;
import java.util.List;

public class AsymmetricGridViewAdapter extends BaseAdapter {
    private final Context context;
    private final AsymmetricGridView listView;
    private final ListAdapter wrappedAdapter;
    private final List<List<Integer>> rows = new ArrayList<List<Integer>>();

    public AsymmetricGridViewAdapter(Context context, AsymmetricGridView listView, ListAdapter adapter) {
        this.context = context;
        this.listView = listView;
        this.wrappedAdapter = adapter;
        adapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }

            @Override
            public void onInvalidated() {
                notifyDataSetInvalidated();
            }
        });
        buildRows();
    }

    public ListAdapter getWrappedAdapter() {
        return wrappedAdapter;
    }

    /**
     * Packs items greedily in adapter order, each span clamped to 1..columns: with two columns,
     * spans 1, 2, 1 give rows [0], [1], [2]. Unlike the library, an item spanning two rows never
     * lets later items fill the cells beside its lower part.
     */
    private void buildRows() {
        rows.clear();
        int columns = listView.getNumColumns();
        List<Integer> row = new ArrayList<Integer>();
        int used = 0;
        for (int i = 0; i < wrappedAdapter.getCount(); i++) {
            int span = Math.min(Math.max(((AsymmetricItem) wrappedAdapter.getItem(i)).getColumnSpan(), 1), columns);
            if (used + span > columns) {
                rows.add(row);
                row = new ArrayList<Integer>();
                used = 0;
            }
            row.add(i);
            used += span;
        }
        if (!row.isEmpty()) rows.add(row);
    }

    @Override
    public void notifyDataSetChanged() {
        buildRows();
        super.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return rows.size();
    }

    @Override
    public Object getItem(int position) {
        return rows.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LinearLayout rowLayout = new LinearLayout(context);
        rowLayout.setOrientation(LinearLayout.HORIZONTAL);
        int cell = listView.getColumnWidth();
        for (int index : rows.get(position)) {
            AsymmetricItem item = (AsymmetricItem) wrappedAdapter.getItem(index);
            View child = wrappedAdapter.getView(index, null, rowLayout);
            rowLayout.addView(child, new LinearLayout.LayoutParams(cell * item.getColumnSpan(), cell * item.getRowSpan()));
        }
        return rowLayout;
    }
}
