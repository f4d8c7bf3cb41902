/*
 * Spinner-style adapter that lists the names of the selections in the Property a subclass
 * supplies. When removeFirst returns true, the first selection is hidden. Visible positions are
 * then shifted by one in getItem, getCount and getSelected, and getSelected maps the first
 * selected entry back to its visible position.
 */
package com.priverix.sportlinked.util.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.priverix.navajo.document.Property;
import com.priverix.navajo.document.Selection;
import com.priverix.sportlinked.R;

public abstract class NavajoSelectionAdapter extends BaseAdapter {

    public NavajoSelectionAdapter(Context context) {
        this.context = context;
    }

    private Context context;

    public int getSelected() {
        // Returns the index of the first selected entry, minus one when the first entry is hidden,
        // and 0 when nothing is selected. Example: selections a, b and c with c selected and
        // removeFirst true give 2 - 1 = 1.
        int selected = 0;

        for (int i = 0; i < getProperty().getAllSelections().size(); i ++) {
            Selection selection = (Selection) getProperty().getAllSelections().get(i);

            if (!selection.isSelected())
                continue;

            if (removeFirst())
                selected = 1;

            selected = i - selected;
            break;
        }

        return selected;
    }

    public boolean removeFirst() {
        return false;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    public abstract Property getProperty();

    @Override
    public Object getItem(int position) {
        // Adds one to the position when the first selection is hidden, so visible row 0 is the
        // second selection.
        return getProperty().getAllSelections().get((removeFirst() ? 1 : 0) + position);
    }

    @Override
    public int getCount() {
        return getProperty().getAllSelections().size() - (removeFirst() ? 1 : 0);
    }

    /**
     * Reuses convertView when one is given. The closed spinner row uses the app's layout, and the
     * dropdown rows use the platform list item with grey text.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null)
            convertView = LayoutInflater.from(context).inflate(R.layout.simple_spinner_item_normal, parent, false);

        ((TextView) convertView.findViewById(android.R.id.text1)).setText(((Selection) getItem(position)).getName());

        return convertView;
    }

    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        if (convertView == null)
            convertView = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, parent, false);

        ((TextView) convertView.findViewById(android.R.id.text1)).setTextColor(context.getResources().getColor(R.color.grey_text_johan));

        ((TextView) convertView.findViewById(android.R.id.text1)).setText(((Selection) getItem(position)).getName());

        return convertView;
    }

}
