/*
 * Holds one ChannelItem for each channel, with three boolean columns, and draws them as rows of
 * checkboxes, showing only the first columnCount columns. Row clicks and the column-wide selectAll
 * both treat the third column as exclusive of the first two: checking the third clears the first
 * two, and checking either of those clears the third. After each change it reports through
 * OnSelectAllListener whether every row has each column checked, so the owning activity can update
 * its header boxes. The activity reads the check arrays back through getItem.
 */
package com.lanvolio.unixbased.scene.device;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.lanvolio.unixbased.R;

import java.util.ArrayList;

public class EditDevicePushAdapter extends BaseAdapter {
    private final Context context;
    private final ArrayList<ChannelItem> data;

    /**
     * Defaults to 3; a smaller value only hides trailing checkboxes in getView, and the stored
     * check values are kept.
     */
    private int columnCount = 3;

    private EditDevicePushAdapter.OnSelectAllListener listener = null;

    public EditDevicePushAdapter(Context context) {
        this.context = context;
        data = new ArrayList<>();
    }

    public void setOnSelectAllListener(EditDevicePushAdapter.OnSelectAllListener l) {
        listener = l;
    }

    public void setColumnCount(int count) {
        columnCount = count;
    }

    public void addChannel(String ch, boolean sensor, boolean motion, boolean sensorAndMotion) {
        ChannelItem item = new ChannelItem();
        item.label = ch;
        item.check[0] = sensor;
        item.check[1] = motion;
        item.check[2] = sensorAndMotion;

        data.add(item);
    }

    /**
     * column indexes the check array, so it must be 0 to 2. selectAll(2, true) sets column 2 and
     * clears columns 0 and 1 on every row, while selectAll(0, false) clears only column 0.
     */
    public void selectAll(int column, boolean isChecked) {
        for (ChannelItem item : data) {
            item.check[column] = isChecked;
            if (isChecked) {
                if (column < 2) item.check[2] = false;
                else {
                    item.check[0] = false;
                    item.check[1] = false;
                }
            }
        }

        // The refresh redraws rows whose boxes were cleared; updateSelectAll then reports the new
        // column totals.
        notifyDataSetChanged();
        updateSelectAll();
    }

    /**
     * Stops at the first unchecked row; an empty list gives false, so a header box is not shown
     * checked when there are no channels.
     */
    public boolean isSelectAll(int column) {
        boolean isAllSelected = true;
        for (ChannelItem item : data) {
            if (!item.check[column]) {
                isAllSelected = false;
                break;
            }
        }

        return (isAllSelected && data.size() > 0);
    }

    private void updateSelectAll() {
        if (listener != null) {
            listener.onCheckChanged(isSelectAll(0), isSelectAll(1), isSelectAll(2));
        }
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        // Positions past the end give null instead of throwing; applyChanges relies on this.
        if (position < data.size()) {
            return data.get(position);
        }

        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Row views are recycled, so the label, tag, listener, visibility and checked state are
        // all set again on every call.
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.item_triple_check, null);
        }

        ChannelItem item = (ChannelItem) getItem(position);
        if (item == null) return convertView;

        TextView labelText = convertView.findViewById(R.id.label_text);
        CheckBox firstCheck = convertView.findViewById(R.id.first_check);
        CheckBox secondCheck = convertView.findViewById(R.id.second_check);
        CheckBox thirdCheck = convertView.findViewById(R.id.third_check);

        labelText.setText(item.label);

        // The position is stored as the tag so the three shared listeners can tell which item a
        // click belongs to.
        firstCheck.setTag(position);
        firstCheck.setOnClickListener(firstListener);
        secondCheck.setTag(position);
        secondCheck.setOnClickListener(secondListener);
        thirdCheck.setTag(position);
        thirdCheck.setOnClickListener(thirdListener);

        // For example, with columnCount 2 the first and second boxes are shown and the third is
        // set to GONE.
        if (columnCount > 0) {
            firstCheck.setVisibility(View.VISIBLE);
            firstCheck.setChecked(item.check[0]);
        } else {
            firstCheck.setVisibility(View.GONE);
        }
        if (columnCount > 1) {
            secondCheck.setVisibility(View.VISIBLE);
            secondCheck.setChecked(item.check[1]);
        } else {
            secondCheck.setVisibility(View.GONE);
        }
        if (columnCount > 2) {
            thirdCheck.setVisibility(View.VISIBLE);
            thirdCheck.setChecked(item.check[2]);
        } else {
            thirdCheck.setVisibility(View.GONE);
        }

        return convertView;
    }

    /**
     * Each shared listener reads the box's new state after the toggle, stores it in the tagged
     * item, and applies the exclusivity rule. It then reports the column totals and refreshes the
     * rows so that any cleared boxes are redrawn.
     */
    private final View.OnClickListener firstListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Integer tag = (Integer) v.getTag();
            if (tag == null) return;

            boolean isChecked = ((CheckBox) v).isChecked();
            data.get(tag).check[0] = isChecked;
            if (isChecked) data.get(tag).check[2] = false;

            updateSelectAll();
            notifyDataSetChanged();
        }
    };

    private final View.OnClickListener secondListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Integer tag = (Integer) v.getTag();
            if (tag == null) return;

            boolean isChecked = ((CheckBox) v).isChecked();
            data.get(tag).check[1] = isChecked;
            if (isChecked) data.get(tag).check[2] = false;

            updateSelectAll();
            notifyDataSetChanged();
        }
    };

    private final View.OnClickListener thirdListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Integer tag = (Integer) v.getTag();
            if (tag == null) return;

            boolean isChecked = ((CheckBox) v).isChecked();
            data.get(tag).check[2] = isChecked;
            if (isChecked) {
                data.get(tag).check[0] = false;
                data.get(tag).check[1] = false;
            }

            updateSelectAll();
            notifyDataSetChanged();
        }
    };

    /**
     * check[0..2] match the three columns; the array is final, so items are changed in place.
     */
    public static class ChannelItem {
        public String label = null;
        public final boolean[] check = new boolean[]{false, false, false};
    }

    /**
     * Called with each column's all-checked state after selectAll or a row click.
     */
    public interface OnSelectAllListener {
        void onCheckChanged(boolean allFirstChecked, boolean allSecondChecked, boolean allThirdChecked);
    }
}
