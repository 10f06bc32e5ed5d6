/*
 * Feeds a ListView from an ordered list of rows, each either an image given as a resource id or a
 * decoded bitmap, or a title with an optional description. Rows are appended in display order by
 * the add methods and are only removed all at once by release, which also recycles the bitmaps.
 * expand flips a row so getView shows its description instead of its title, and the caller must
 * then call notifyDataSetChanged.
 */
package com.lanvolio.unixbased.scene.setting;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvolio.unixbased.R;

import java.util.ArrayList;

public class ManualAdapter extends BaseAdapter {
    /**
     * One list row; each add method fills only its own fields, and getView decides what to show
     * from which fields are set.
     */
    private static class ManualItem {
        private boolean expand = false;
        private int resId = 0;
        private Bitmap image = null;
        private String text = null;
        private String desc = null;
    }

    private final ArrayList<ManualItem> data;
    private final Context context;
    public ManualAdapter(Context context) {
        this.context = context;
        this.data = new ArrayList<>();
    }

    /**
     * The id must be positive, because getView treats 0 as having no resource image.
     */
    public void addImage(int resId) {
        ManualItem item = new ManualItem();
        item.resId = resId;
        data.add(item);
    }

    public void addImage(Bitmap image) {
        ManualItem item = new ManualItem();
        item.image = image;
        data.add(item);
    }

    public void addText(String text) {
        ManualItem item = new ManualItem();
        item.text = text;
        data.add(item);
    }

    public void addText(String text, String desc) {
        ManualItem item = new ManualItem();
        item.text = text;
        item.desc = desc;
        data.add(item);
    }

    /**
     * Afterwards the adapter is empty and its bitmaps are unusable, so callers must not keep
     * drawing them.
     */
    public void release(){
        for(ManualItem item : data) {
            if (item.image != null) {
                item.image.recycle();
            }
        }
        data.clear();
    }

    /**
     * A position at or past the end is ignored because getItem returns null for it.
     */
    public void expand(int position){
        ManualItem item = (ManualItem)getItem(position);
        if(item != null){
            item.expand = !item.expand;
        }
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        if(position < data.size()) {
            return data.get(position);
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // Views are recycled between rows, so every branch below sets both visibilities to clear
        // whatever state the previous row left behind.
        if(view == null){
            view = View.inflate(context, R.layout.item_manual, null);
        }
        ImageView imageView = view.findViewById(R.id.image);
        TextView textView = view.findViewById(R.id.text);
        ManualItem item = (ManualItem)getItem(position);
        if(item == null)
            return view;

        // Checks run in order: resource image, then bitmap, then description only if expanded and
        // present; an expanded row with no description still shows its title.
        if(item.resId > 0){
            imageView.setImageResource(item.resId);
            imageView.setVisibility(View.VISIBLE);
            textView.setVisibility(View.GONE);
        }else if(item.image != null) {
            imageView.setImageBitmap(item.image);
            imageView.setVisibility(View.VISIBLE);
            textView.setVisibility(View.GONE);
        }else if(item.expand && item.desc != null){
            imageView.setVisibility(View.GONE);
            textView.setVisibility(View.VISIBLE);
            textView.setText(item.desc);
        }else{
            imageView.setVisibility(View.GONE);
            textView.setVisibility(View.VISIBLE);
            textView.setText(item.text);
        }
        return view;
    }
}
