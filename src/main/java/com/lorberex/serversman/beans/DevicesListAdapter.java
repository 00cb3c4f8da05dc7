/*
 * Shows several child adapters as one list, each section being a header row followed by its items.
 * Every lookup walks the sections in insertion order and subtracts each section's item count plus
 * one until the position falls inside a section. View types are offset the same way, so headers
 * and each child keep separate types. addSection and clear do not notify observers, so callers
 * must call notifyDataSetChanged afterwards.
 */
package com.lorberex.serversman.beans;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lorberex.serversman.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class DevicesListAdapter extends BaseAdapter {
    public final Map<String, Adapter> sections = new LinkedHashMap<String, Adapter>();
    private LayoutInflater inflater;
    private Context mContext;
    /**
     * Read by index in getView, so it lines up with the map's keys only while section names are
     * distinct: a repeated name replaces the adapter in place but appends a second header.
     */
    public final ArrayList<String> headers = new ArrayList<String>();
    public final static int TYPE_SECTION_HEADER = 0;

    public DevicesListAdapter(Context context, LayoutInflater inflater) {
        super();
        this.mContext = context;
        this.inflater = inflater;
    }

    public void addSection(String section, Adapter adapter) {
        headers.add(section);
        sections.put(section, adapter);
    }

    public void clear() {
        sections.clear();
        headers.clear();
    }

    /**
     * Take section A with 2 items and section B with 1 item. Position 4 first skips A's 3 rows and
     * becomes 1 inside B, so the call returns B's item 0. Position 0 of any section returns that
     * section's name.
     */
    public Object getItem(int position) {
        for (Object section : this.sections.keySet()) {
            Adapter adapter = sections.get(section);
            int size = adapter.getCount() + 1;

            if (position == 0)
                return section;
            if (position < size)
                return adapter.getItem(position - 1);

            // otherwise jump into next section
            position -= size;
        }
        return null;
    }

    public int getCount() {
        // total together all sections, plus one for each section header
        int total = 0;
        for (Adapter adapter : this.sections.values())
            total += adapter.getCount() + 1;
        return total;
    }

    public int getViewTypeCount() {
        // assume that headers count as one, then total all sections
        int total = 1;
        for (Adapter adapter : this.sections.values())
            total += adapter.getViewTypeCount();
        return total;
    }

    public int getItemViewType(int position) {
        // Starts at 1 and grows by the type count of each section passed. If A has 2 types and B
        // has 1, A's rows get 1 or 2 and B's rows get 3, all below getViewTypeCount's 4.
        int type = 1;
        for (Object section : this.sections.keySet()) {
            Adapter adapter = sections.get(section);
            int size = adapter.getCount() + 1;

            if (position == 0)
                return TYPE_SECTION_HEADER;
            if (position < size)
                return type + adapter.getItemViewType(position - 1);

            // otherwise jump into next section
            position -= size;
            type += adapter.getViewTypeCount();
        }
        return -1;
    }

    public boolean areAllItemsSelectable() {
        return false;
    }

    public boolean isEnabled(int position) {
        return (getItemViewType(position) != TYPE_SECTION_HEADER);
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        int sectionnum = 0;
        for (Object section : this.sections.keySet()) {
            Adapter adapter = sections.get(section);
            int size = adapter.getCount() + 1;

            if (position == 0) {
                View view = inflater.inflate(R.layout.device_separator, null);
                // sectionnum counts the sections already skipped, so it matches this header's
                // index in headers.
                String header = headers.get(sectionnum);
                ((TextView)view.findViewById(R.id.device_header)).setText(header);
                return view;
            }
            // The list recycles views per type, and each child's types are unique, so any
            // convertView passed on here came from this same child.
            if (position < size)
                return adapter.getView(position - 1, convertView, parent);

            // otherwise jump into next section
            position -= size;
            ++sectionnum;
        }
        return null;
    }

    public long getItemId(int position) {
        return position;
    }
}
