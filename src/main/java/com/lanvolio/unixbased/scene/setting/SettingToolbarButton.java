/*
 * Builds the toggle buttons for a settings screen that chooses which toolbar options are hidden in
 * live view and in playback, and saves those choices. The constructor reads each mode's saved
 * order list and hide count from preferences and treats the first hide-count entries of the order
 * as hidden. It then inflates the buttons, with the selected state meaning hidden. Click listeners
 * keep the hide lists in step with the selection, callers attach slices of the buttons with
 * setLiveButtons/setPlayButtons, and saveButtonState writes back the same order-plus-count form
 * that the constructor reads.
 */
package com.lanvolio.unixbased.scene.setting;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.lanvolio.unixbased.R;
import com.lanvolio.unixbased.data.Localization;
import com.lanvolio.unixbased.data.Preference;
import com.lanvolio.unixbased.libs.ConvertUtils;

import java.util.ArrayList;
import java.util.List;

public class SettingToolbarButton {
    /**
     * Option ids (button tags) currently marked hidden for each mode; seeded from preferences,
     * then edited by the click listeners.
     */
    private final ArrayList<Integer> liveHide;
    private final ArrayList<Integer> playHide;
    /**
     * Buttons in their fixed build order; the indices passed to setLiveButtons/setPlayButtons
     * refer to positions in these lists.
     */
    private final ArrayList<View> liveButtons;
    private final ArrayList<View> playButtons;

    /**
     * The hide lists must be filled before prepareLiveButtons/preparePlayButtons run, because
     * those calls set each button's initial selection from isLiveDisabled/isPlayDisabled.
     */
    public SettingToolbarButton(Context context) {
        liveHide = new ArrayList<>();
        playHide = new ArrayList<>();
        liveButtons = new ArrayList<>();
        playButtons = new ArrayList<>();

        SharedPreferences pref = Preference.getPreference(context);
        List<Integer> liveSort = getLiveOptionSortOrder(pref);
        List<Integer> playSort = getPlayOptionSortOrder(pref);
        int liveHideOption = getLiveOptionHideCount(pref);
        int playHideOption = getPlayOptionHideCount(pref);

        // Takes the first N ids of the stored order as hidden, so the stored hide count must not
        // exceed that list's length or get throws IndexOutOfBoundsException.
        for (int i = 0; i < liveHideOption; i++) {
            liveHide.add(liveSort.get(i));
        }
        for (int i = 0; i < playHideOption; i++) {
            playHide.add(playSort.get(i));
        }
        prepareLiveButtons(context);
        preparePlayButtons(context);
    }

    public static List<Integer> getLiveOptionSortOrder(SharedPreferences pref) {
        // Ids are stored as one string and decoded by ConvertUtils; the empty default is used when
        // nothing has been saved yet.
        return ConvertUtils.toIntArray(pref.getString("liveOptionOrder", ""));
    }

    public static List<Integer> getPlayOptionSortOrder(SharedPreferences pref) {
        return ConvertUtils.toIntArray(pref.getString("playOptionOrder", ""));
    }

    public static int getLiveOptionHideCount(SharedPreferences pref) {
        // A missing key gives 0, so nothing is hidden and the loop in the constructor takes no
        // entries.
        return pref.getInt("liveOptionHideCount", 0);
    }

    public static int getPlayOptionHideCount(SharedPreferences pref) {
        return pref.getInt("playOptionHideCount", 0);
    }

    /**
     * Only empties the lists; buttons already added to a parent stay there, and a later
     * saveButtonState would write empty orders and zero counts.
     */
    public void clear() {
        liveHide.clear();
        playHide.clear();
        liveButtons.clear();
        playButtons.clear();
    }

    private void prepareLiveButtons(Context context) {
        // Selected means hidden: clicking a selected button removes its id from liveHide, and
        // clicking an unselected one adds it.
        View.OnClickListener click = v -> {
            final int item = (Integer) v.getTag();
            if (v.isSelected()) {
                for (int i = 0; i < liveHide.size(); i++) {
                    // item is an int, so the Integer element is unboxed and compared by value
                    // rather than by reference.
                    if (liveHide.get(i) == item) {
                        // remove(int) removes by index, and i-- steps back so the element shifted
                        // into slot i is rechecked; e.g. [2,5,5] with item 5 removes both 5s.
                        liveHide.remove(i--);
                    }
                }
            } else {
                liveHide.add(item);
            }
            // Flipped only after the list update, because the branch above reads the old selection
            // state.
            v.setSelected(!v.isSelected());
        };

        // PTZ Control
        Button btn = (Button) View.inflate(context, R.layout.item_setting_control_button, null);
        btn.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.setting_control_ptz, 0, 0);
        btn.setText(Localization.string("l10n_ptz_control"));
        btn.setOnClickListener(click);
        // The tag is the option id that is stored in preferences and looked up in liveHide; each
        // option's id is fixed here.
        btn.setTag(2);
        btn.setSelected(isLiveDisabled((Integer) btn.getTag()));
        liveButtons.add(btn);

        // Speaker Control
        btn = (Button) View.inflate(context, R.layout.item_setting_control_button, null);
        btn.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.setting_control_speaker, 0, 0);
        btn.setText(Localization.string("l10n_speaker"));
        btn.setOnClickListener(click);
        btn.setTag(3);
        btn.setSelected(isLiveDisabled((Integer) btn.getTag()));
        liveButtons.add(btn);

        // Talk back Control
        btn = (Button) View.inflate(context, R.layout.item_setting_control_button, null);
        btn.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.setting_control_talk, 0, 0);
        btn.setText(Localization.string("l10n_talk"));
        btn.setOnClickListener(click);
        btn.setTag(4);
        btn.setSelected(isLiveDisabled((Integer) btn.getTag()));
        liveButtons.add(btn);

        // OSD Control
        btn = (Button) View.inflate(context, R.layout.item_setting_control_button, null);
        btn.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.setting_control_osd, 0, 0);
        btn.setText(Localization.string("l10n_osd"));
        btn.setOnClickListener(click);
        btn.setTag(5);
        btn.setSelected(isLiveDisabled((Integer) btn.getTag()));
        liveButtons.add(btn);

        // Capture
        btn = (Button) View.inflate(context, R.layout.item_setting_control_button, null);
        btn.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.setting_control_capture, 0, 0);
        btn.setText(Localization.string("l10n_capture"));
        btn.setOnClickListener(click);
        btn.setTag(6);
        btn.setSelected(isLiveDisabled((Integer) btn.getTag()));
        liveButtons.add(btn);

        // Record
        btn = (Button) View.inflate(context, R.layout.item_setting_control_button, null);
        btn.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.setting_control_record, 0, 0);
        btn.setText(Localization.string("l10n_record"));
        btn.setOnClickListener(click);
        btn.setTag(7);
        btn.setSelected(isLiveDisabled((Integer) btn.getTag()));
        liveButtons.add(btn);

        // Iframe
        btn = (Button) View.inflate(context, R.layout.item_setting_control_button, null);
        btn.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.setting_control_iframe, 0, 0);
        btn.setText(Localization.string("l10n_iframe"));
        btn.setOnClickListener(click);
        btn.setTag(8);
        btn.setSelected(isLiveDisabled((Integer) btn.getTag()));
        liveButtons.add(btn);

        // Alarm
        btn = (Button) View.inflate(context, R.layout.item_setting_control_button, null);
        btn.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.setting_control_alert, 0, 0);
        btn.setText(Localization.string("l10n_alarm"));
        btn.setOnClickListener(click);
        btn.setTag(9);
        btn.setSelected(isLiveDisabled((Integer) btn.getTag()));
        liveButtons.add(btn);

        // Panic
        btn = (Button) View.inflate(context, R.layout.item_setting_control_button, null);
        btn.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.setting_control_panic, 0, 0);
        btn.setText(Localization.string("l10n_panic"));
        btn.setOnClickListener(click);
        btn.setTag(10);
        btn.setSelected(isLiveDisabled((Integer) btn.getTag()));
        liveButtons.add(btn);

        // Stretch
        btn = (Button) View.inflate(context, R.layout.item_setting_control_button, null);
        btn.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.setting_control_scale, 0, 0);
        btn.setText(Localization.string("l10n_stretch"));
        btn.setOnClickListener(click);
        // Stretch uses id 22 but is built before POS (11); the buttons appear in this build order,
        // not in id order.
        btn.setTag(22);
        btn.setSelected(isLiveDisabled((Integer) btn.getTag()));
        liveButtons.add(btn);

        // POS
        btn = (Button) View.inflate(context, R.layout.item_setting_control_button, null);
        btn.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.setting_control_pos, 0, 0);
        btn.setText(Localization.string("l10n_pos"));
        btn.setOnClickListener(click);
        btn.setTag(11);
        btn.setSelected(isLiveDisabled((Integer) btn.getTag()));
        liveButtons.add(btn);
    }

    private void preparePlayButtons(Context context) {
        View.OnClickListener click = v -> {
            final int item = (Integer) v.getTag();
            if (v.isSelected()) {
                for (int i = 0; i < playHide.size(); i++) {
                    if (playHide.get(i) == item) {
                        playHide.remove(i--);
                    }
                }
            } else {
                playHide.add(item);
            }
            v.setSelected(!v.isSelected());
        };

        // Speaker
        Button btn = (Button) View.inflate(context, R.layout.item_setting_control_button, null);
        btn.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.setting_control_speaker, 0, 0);
        btn.setText(Localization.string("l10n_speaker"));
        btn.setOnClickListener(click);
        btn.setTag(3);
        btn.setSelected(isPlayDisabled((Integer) btn.getTag()));
        playButtons.add(btn);

        // OSD
        btn = (Button) View.inflate(context, R.layout.item_setting_control_button, null);
        btn.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.setting_control_osd, 0, 0);
        btn.setText(Localization.string("l10n_osd"));
        btn.setOnClickListener(click);
        btn.setTag(5);
        btn.setSelected(isPlayDisabled((Integer) btn.getTag()));
        playButtons.add(btn);

        // Capture
        btn = (Button) View.inflate(context, R.layout.item_setting_control_button, null);
        btn.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.setting_control_capture, 0, 0);
        btn.setText(Localization.string("l10n_capture"));
        btn.setOnClickListener(click);
        btn.setTag(6);
        btn.setSelected(isPlayDisabled((Integer) btn.getTag()));
        playButtons.add(btn);

        // Record
        btn = (Button) View.inflate(context, R.layout.item_setting_control_button, null);
        btn.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.setting_control_record, 0, 0);
        btn.setText(Localization.string("l10n_record"));
        btn.setOnClickListener(click);
        btn.setTag(7);
        btn.setSelected(isPlayDisabled((Integer) btn.getTag()));
        playButtons.add(btn);

        // Iframe
        btn = (Button) View.inflate(context, R.layout.item_setting_control_button, null);
        btn.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.setting_control_iframe, 0, 0);
        btn.setText(Localization.string("l10n_iframe"));
        btn.setOnClickListener(click);
        btn.setTag(8);
        btn.setSelected(isPlayDisabled((Integer) btn.getTag()));
        playButtons.add(btn);

        // Stretch
        btn = (Button) View.inflate(context, R.layout.item_setting_control_button, null);
        btn.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.setting_control_scale, 0, 0);
        btn.setText(Localization.string("l10n_stretch"));
        btn.setOnClickListener(click);
        btn.setTag(22);
        btn.setSelected(isPlayDisabled((Integer) btn.getTag()));
        playButtons.add(btn);

        // POS
        btn = (Button) View.inflate(context, R.layout.item_setting_control_button, null);
        btn.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.setting_control_pos, 0, 0);
        btn.setText(Localization.string("l10n_pos"));
        btn.setOnClickListener(click);
        btn.setTag(11);
        btn.setSelected(isPlayDisabled((Integer) btn.getTag()));
        playButtons.add(btn);
    }

    /**
     * Linear scan over the hidden ids; the lists are short, and each element is unboxed for a
     * value comparison.
     */
    private boolean isLiveDisabled(int type) {
        for (Integer x : liveHide) {
            if (x == type) {
                return true;
            }
        }
        return false;
    }

    private boolean isPlayDisabled(int type) {
        for (Integer x : playHide) {
            if (x == type) {
                return true;
            }
        }
        return false;
    }

    /**
     * Adds buttons with index from (inclusive) to to (exclusive), silently skipping indices at or
     * past the list size. from must not be negative, and each button must not already have a
     * parent, or Android's addView throws.
     */
    public void setLiveButtons(ViewGroup parent, int from, int to) {
        for (int i = from; i < to; i++) {
            if (i < liveButtons.size()) {
                parent.addView(liveButtons.get(i));
            }
        }
    }

    public void setPlayButtons(ViewGroup parent, int from, int to) {
        for (int i = from; i < to; i++) {
            if (i < playButtons.size()) {
                parent.addView(playButtons.get(i));
            }
        }
    }

    /**
     * Rebuilds each mode's order from the current selection: hidden ids are inserted at the front,
     * so they end up in reverse build order, and visible ids are appended in build order. For
     * example, live tags 2, 3, 4 with 2 and 4 selected give [4, 2, 3] and a count of 2, which the
     * constructor reads back as hidden {4, 2}.
     */
    public void saveButtonState(Context context) {
        int countHide = 0;
        ArrayList<Integer> liveSort = new ArrayList<>();
        for (View v : liveButtons) {
            if (v.isSelected()) {
                countHide++;
                int item = (Integer) v.getTag();
                liveSort.add(0, item);
            } else {
                int item = (Integer) v.getTag();
                liveSort.add(item);
            }
        }
        // Counted separately for the playback list; the same front-insert rule applies.
        int countHide2 = 0;
        ArrayList<Integer> playSort = new ArrayList<>();
        for (View v : playButtons) {
            if (v.isSelected()) {
                countHide2++;
                int item = (Integer) v.getTag();
                playSort.add(0, item);
            } else {
                int item = (Integer) v.getTag();
                playSort.add(item);
            }
        }
        // Both counts and both orders go into one editor, so they are committed together; apply
        // writes them to disk asynchronously.
        Preference.getPreference(context).edit()
                .putInt("liveOptionHideCount", countHide)
                .putInt("playOptionHideCount", countHide2)
                .putString("liveOptionOrder", ConvertUtils.intArrToString(liveSort))
                .putString("playOptionOrder", ConvertUtils.intArrToString(playSort))
                .apply();
    }
}
