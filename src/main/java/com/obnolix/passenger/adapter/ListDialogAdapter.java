package com.obnolix.passenger.adapter;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obnolix.passenger.R;

/**
 * The rows of ListDialog, one per item of a TypedArray. The row id is the position, because
 * ListDialog's callers use it as an index into the same array.
 */
public class ListDialogAdapter extends BaseAdapter {
    Context context;
    TypedArray items;

    public ListDialogAdapter(Context context, TypedArray items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.length();
    }

    @Override
    public Object getItem(int position) {
        return items.getText(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null)
            convertView = LayoutInflater.from(context).inflate(R.layout.list_dialog_row, parent, false);
        ((TextView) convertView.findViewById(R.id.listRowTxt)).setText(items.getText(position));
        return convertView;
    }
}
