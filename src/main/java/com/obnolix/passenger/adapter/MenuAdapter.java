package com.obnolix.passenger.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obnolix.passenger.R;

/**
 * The rows of the drawer menu. MapActivity adds the profile header above them, so row i is list
 * position i + 1 there, and MapActivity.onItemClick depends on this order.
 */
public class MenuAdapter extends BaseAdapter {
    Context context;
    String[] titles;
    static final int[] titleIds = {R.string.menu_finance, R.string.menu_reserves, R.string.menu_trips,
            R.string.menu_paths_places, R.string.menu_invite, R.string.menu_offers, R.string.menu_about,
            R.string.menu_messages, R.string.menu_support, R.string.menu_settings, R.string.menu_exit};

    public MenuAdapter(Context context) {
        this.context = context;
        loadTitles();
    }

    void loadTitles() {
        titles = new String[titleIds.length];
        for (int i = 0; i < titleIds.length; i++)
            titles[i] = context.getString(titleIds[i]);
    }

    /**
     * Reads the labels again in the context's current language.
     */
    public void changedLang() {
        loadTitles();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return titles.length;
    }

    @Override
    public Object getItem(int position) {
        return titles[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null)
            convertView = LayoutInflater.from(context).inflate(R.layout.menu_row, parent, false);
        ((TextView) convertView.findViewById(R.id.menuTitleTxt)).setText(titles[position]);
        return convertView;
    }
}
