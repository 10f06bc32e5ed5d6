/*
 * Backs the settings ListView with an in-memory list of SettingItem rows. Setting fills it with
 * add and empties it with clear, and must call notifyDataSetChanged itself because neither method
 * notifies the view. Each row shows its name and, when present, its meta text.
 */
package com.lanvolio.unixbased.scene.setting;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lanvolio.unixbased.R;

import java.util.ArrayList;

public class SettingAdapter extends BaseAdapter {
    private final Context context;
    private final ArrayList<SettingAdapter.SettingItem> data = new ArrayList<>();

    public SettingAdapter(Context context) {
        this.context = context;
    }

    public void add(SettingAdapter.SettingItem item) {
        data.add(item);
    }

    public void clear() {
        data.clear();
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids do not stay with an item across a clear and
        // refill.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        // Reuses the recycled row when the ListView passes one in; otherwise a new row is
        // inflated.
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.item_setting, null);
        }

        SettingItem item = (SettingAdapter.SettingItem)getItem(position);
        TextView labelText = convertView.findViewById(R.id.label_text);
        labelText.setText(item.name);

        TextView metaText = convertView.findViewById(R.id.meta_text);
        // Visibility is set in both branches because a recycled row may carry the previous item's
        // state; a null meta collapses the meta view with GONE.
        if (item.meta != null) {
            metaText.setText(item.meta);
            metaText.setVisibility(View.VISIBLE);
        } else {
            metaText.setVisibility(View.GONE);
        }

        return convertView;
    }

    static public class SettingItem {
        public final int menuId;
        public       String name;
        public       String meta;

        public SettingItem(int menuId) {
            this.menuId = menuId;
        }
    }
}
