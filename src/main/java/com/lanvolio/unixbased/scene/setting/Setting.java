/*
 * Builds the settings screen as a list fragment. initialize creates a SettingAdapter, wires the
 * ListView's click handler and fills the adapter through setAdapter, which reads current
 * preferences into each row's meta text. Clicks are routed by each item's menuId to a dialog, an
 * activity launch or a preference toggle. Toggles rebuild the whole list through reloadSettingMenu
 * so the rows show the new values. The color, position and control-button dialogs share the single
 * dialog field, which keeps a second one from opening until the shown one is closed, and onResume
 * and onActivated rebuild the list once initialize has created the adapter.
 */
package com.lanvolio.unixbased.scene.setting;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvolio.unixbased.R;
import com.lanvolio.unixbased.data.GlobalVariables;
import com.lanvolio.unixbased.data.Localization;
import com.lanvolio.unixbased.data.Preference;
import com.lanvolio.unixbased.dra.DraUtil;
import com.lanvolio.unixbased.libs.CommonUtils;
import com.lanvolio.unixbased.libs.CompatibleUtils;
import com.lanvolio.unixbased.utils.AppUtils;
import com.lanvolio.unixbased.utils.CommonFragment;

public class Setting extends CommonFragment {
    private static final String TAG = "3R_Setting";
    /**
     * Snapshot of the latest setting-change time in GlobalVariables, taken when the fragment is
     * constructed; onResume and onActivated only ever move it forward to a newer value.
     */
    private long lastSettingStateMs = GlobalVariables.getLatestSettingStateChangedTime();

    // For menu
    private static final int MENU_ID_VERSION = 0;
    /**
     * Menu ids are stored in each SettingItem and matched in the ListView click switch, so a row's
     * behavior depends on its id, not on its position in the list; the ids need only be distinct.
     */
    private static final int MENU_ID_COLOR = 1;
    private static final int MENU_ID_POS = 2;
    private static final int MENU_ID_CONTROL_BUTTON = 3;
    private static final int MENU_ID_TIME_FORMAT = 4;
    private static final int MENU_ID_AUTO_BACKUP = 5;
    private static final int MENU_ID_FW_UPDATE_CHECK = 6;
    private static final int MENU_ID_NOTIFICATION = 7;
    private static final int MENU_ID_INSTALLER = 8;

    /**
     * Created in initialize and null before that, which is why onResume and onActivated check it
     * before rebuilding.
     */
    private SettingAdapter adapter;
    /**
     * The open color, position or control-button dialog, or null when none is open; every button
     * and cancel path of those dialogs sets it back to null, otherwise none of them could be
     * opened again.
     */
    private AlertDialog dialog;

    @Override
    public int getFragmentId() {
        return 5;
    }

    @Override
    protected int inflateLayout() {
        return R.layout.fragment_setting;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Skips the refresh while the fragment is not activated; onActivated performs the same
        // refresh when it becomes active.
        if (!isActivated) return;

        // Advances the snapshot only when the global timestamp is newer, so the value never moves
        // backward.
        if (lastSettingStateMs < GlobalVariables.getLatestSettingStateChangedTime()) {
            lastSettingStateMs = GlobalVariables.getLatestSettingStateChangedTime();
        }

        // Rebuilding re-reads preferences, so rows reflect changes made while this screen was
        // away.
        if (adapter != null) {
            reloadSettingMenu();
        }
    }

    @Override
    public void onActivated() {
        super.onActivated();

        if (lastSettingStateMs < GlobalVariables.getLatestSettingStateChangedTime()) {
            lastSettingStateMs = GlobalVariables.getLatestSettingStateChangedTime();
        }

        if (adapter != null) {
            reloadSettingMenu();
        }
    }

    @Override
    protected void initialize(ViewGroup viewGroup) {
        Context context = getContext();
        // Without a context nothing is built and adapter stays null, which also stops onResume and
        // onActivated from rebuilding.
        if (context == null) return;

        // Set home layer title
        titleText.setText(Localization.string("l10n_contents_title_setting"));

        // Created before initListView attaches it and setAdapter fills it, since both use it.
        adapter = new SettingAdapter(context);

        createHandler(true);
        initListView(viewGroup);
        setAdapter();
    }

    /**
     * Adds rows in display order: color, position, control buttons, auto backup, then version.
     * Only the auto-backup and version rows carry meta text; the others show a label alone because
     * SettingAdapter hides the meta view when meta is null.
     */
    private void setAdapter() {
        // Add settings
        SettingAdapter.SettingItem item;

        // Color
        item = new SettingAdapter.SettingItem(MENU_ID_COLOR);
        item.name = Localization.string("l10n_setting_color");
        adapter.add(item);

        // Position
        item = new SettingAdapter.SettingItem(MENU_ID_POS);
        item.name = Localization.string("l10n_setting_pos");
        adapter.add(item);

        // Control button setting
        item = new SettingAdapter.SettingItem(MENU_ID_CONTROL_BUTTON);
        item.name = Localization.string("l10n_setting_control_button");
        adapter.add(item);

        // Auto backup
        item = new SettingAdapter.SettingItem(MENU_ID_AUTO_BACKUP);
        item.name = Localization.string("l10n_setting_use_auto_backup");
        // Meta reflects the stored flag at build time, so a toggle needs a rebuild to show the new
        // on/off text.
        item.meta = getUseAutoBackupString();
        adapter.add(item);

        try {
            Context context = getContext();
            // A missing context here leaves the list without the version row.
            if (context == null) return;

            // Version
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            item = new SettingAdapter.SettingItem(MENU_ID_VERSION);
            item.name = Localization.string("l10n_version");
            // Joins the version name and version code with a dot; for example, name 2.1 with code
            // 45 shows as 2.1.45.
            item.meta = packageInfo.versionName + "." + CompatibleUtils.versionCode(packageInfo);
            adapter.add(item);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    private void initListView(ViewGroup viewGroup) {
        ListView listView = viewGroup.findViewById(R.id.listview);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(
                (parent, view, position, id) -> {
                    // The item is fetched by position but acted on by menuId, so reordering rows
                    // in setAdapter needs no change here.
                    SettingAdapter.SettingItem item = (SettingAdapter.SettingItem) adapter.getItem(position);

                    // Ids with no branch fall to default and do nothing.
                    switch (item.menuId) {
                        case MENU_ID_VERSION:
                            moveToPlayStore();
                            break;
                        case MENU_ID_COLOR:
                            setColors();
                            break;
                        case MENU_ID_POS:
                            setPosColorSize();
                            break;
                        case MENU_ID_CONTROL_BUTTON:
                            setControlButtons();
                            break;
                        case MENU_ID_TIME_FORMAT:
                            toggleTimeFormat();
                            break;
                        case MENU_ID_AUTO_BACKUP:
                            toggleAutoBackup();
                            break;
                        case MENU_ID_NOTIFICATION:
                            setNotification();
                            break;
                        case MENU_ID_FW_UPDATE_CHECK:
                            toggleFwUpdateCheck();
                            break;
                        case MENU_ID_INSTALLER:
                            setInstallerMenu();
                            break;
                        default:
                            break;
                    }
                });
    }

    /**
     * Clears and refills instead of updating single rows, so every meta string is re-read from
     * preferences; notifyDataSetChanged then makes the ListView redraw, since the adapter's add
     * and clear do not notify it.
     */
    private void reloadSettingMenu() {
        adapter.clear();
        setAdapter();
        adapter.notifyDataSetChanged();
    }

    private void setColors() {
        // Allows only one settings dialog at a time: if one is already held in the field, the
        // click does nothing.
        if (dialog != null) return;

        final Context context = getContext();
        if (context == null) return;

        SettingColorPicker picker = new SettingColorPicker(context);
        View view = picker.getView();
        // Fixed 320 by 560 dp, converted to pixels through CommonUtils.dp and applied to the
        // window after show().
        int width = (int)CommonUtils.dp(320.0F);
        int height = (int)CommonUtils.dp(560.0F);
        dialog = new AlertDialog.Builder(getActivity())
            .setTitle(Localization.string("l10n_setting_color"))
            .setView(view)
            .setPositiveButton(Localization.string("l10n_okay"), (dialogInterface, i) -> {
                // Only OK persists the picker's choices; Cancel and back-dismiss discard them.
                picker.save(context);
                dialogInterface.dismiss();
                dialog = null;
            })
            .setNegativeButton(Localization.string("l10n_cancel"), (dialogInterface, i) -> {
                dialogInterface.dismiss();
                dialog = null;
            })
            .setOnCancelListener(dialogInterface -> {
                dialogInterface.dismiss();
                dialog = null;
            })
            .setCancelable(true)
            .show();
        // Size is applied once the dialog has been shown; a null window keeps the default size.
        Window window = dialog.getWindow();
        if(window != null) {
            window.setLayout(width, height);
        }
    }

    private void setPosColorSize() {
        // Same flow as setColors with a SettingPosPicker: guarded by the shared dialog field,
        // saved only on OK, and every close path clears the field.
        if (dialog != null) return;

        final Context context = getContext();
        if (context == null) return;

        SettingPosPicker picker = new SettingPosPicker(context);
        View view = picker.getView();
        int width = (int)CommonUtils.dp(320.0F);
        int height = (int)CommonUtils.dp(560.0F);
        dialog = new AlertDialog.Builder(getActivity())
                .setTitle(Localization.string("l10n_setting_pos"))
                .setView(view)
                .setPositiveButton(Localization.string("l10n_okay"), (dialogInterface, i) -> {
                    picker.save(context);
                    dialogInterface.dismiss();
                    dialog = null;
                })
                .setNegativeButton(Localization.string("l10n_cancel"), (dialogInterface, i) -> {
                    dialogInterface.dismiss();
                    dialog = null;
                })
                .setOnCancelListener(dialogInterface -> {
                    dialogInterface.dismiss();
                    dialog = null;
                })
                .setCancelable(true)
                .show();
        Window window = dialog.getWindow();
        if(window != null) {
            window.setLayout(width, height);
        }
    }

    private void setControlButtons() {
        final Context context = getContext();
        if (context == null) return;

        // Checked after the context guard; an open dialog makes the click do nothing.
        if (dialog != null) return;

        // Make UI
        View view = View.inflate(context, R.layout.popup_control_buttons, null);

        TextView liveButtonText1 = view.findViewById(R.id.live_buttons_1_text);
        TextView playButtonText  = view.findViewById(R.id.play_buttons_text);
        liveButtonText1.setText(Localization.string("l10n_setting_live_button_text"));
        playButtonText.setText(Localization.string("l10n_setting_play_button_text"));

        // Three live-button rows and two play-button rows, each handed to the state object below.
        ViewGroup liveGroup1 = view.findViewById(R.id.live_buttons_1_layer);
        ViewGroup liveGroup2 = view.findViewById(R.id.live_buttons_2_layer);
        ViewGroup liveGroup3 = view.findViewById(R.id.live_buttons_3_layer);
        ViewGroup playGroup1 = view.findViewById(R.id.play_buttons_1_layer);
        ViewGroup playGroup2 = view.findViewById(R.id.play_buttons_2_layer);

        // Make state
        SettingToolbarButton state = new SettingToolbarButton(context);
        // Index ranges are consecutive, each end equal to the next start: 0–4, 4–8 and 8–12 for
        // the three live rows, and 0–4 and 4–8 for the two play rows.
        state.setLiveButtons(liveGroup1, 0, 4);
        state.setLiveButtons(liveGroup2, 4, 8);
        state.setLiveButtons(liveGroup3, 8, 12);
        state.setPlayButtons(playGroup1, 0, 4);
        state.setPlayButtons(playGroup2, 4, 8);

        int width = (int)CommonUtils.dp(320.0F);
        dialog = new AlertDialog.Builder(getActivity())
                .setTitle(Localization.string("l10n_setting_control_button"))
                .setView(view)
                .setPositiveButton(Localization.string("l10n_okay"), (dialogInterface, i) -> {
                    // OK saves the button state before clearing it; Cancel clears it without
                    // saving.
                    state.saveButtonState(context);
                    state.clear();
                    dialogInterface.dismiss();
                    dialog = null;
                })
                .setNegativeButton(Localization.string("l10n_cancel"), (dialogInterface, i) -> {
                    state.clear();
                    dialogInterface.dismiss();
                    dialog = null;
                })
                .setOnCancelListener(dialogInterface -> {
                    dialogInterface.dismiss();
                    dialog = null;
                })
                .setCancelable(true)
                .show();
        // Width is fixed at 320 dp while the height wraps the rows' content.
        Window window = dialog.getWindow();
        if(window != null) {
            window.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    /**
     * Flips the stored 24-hour flag and treats a missing key as true, so with no saved value the
     * first toggle writes false; the list is then rebuilt.
     */
    private void toggleTimeFormat() {
        Context context = getContext();
        if (context == null) return;

        SharedPreferences preference = Preference.getPreference(context);
        boolean show24h = preference.getBoolean("show24hForCalendar", true);
        boolean newValue = !show24h;
        preference.edit().putBoolean("show24hForCalendar", newValue).apply();
        reloadSettingMenu();
    }

    private void toggleAutoBackup() {
        Context context = getContext();
        if (context == null) return;

        SharedPreferences preference = Preference.getPreference(context);
        // A missing key counts as on, so the first toggle turns auto backup off; the rebuild
        // updates the row's on/off meta.
        boolean use = preference.getBoolean("useAutoDeviceBackup", true);
        boolean newValue = !use;
        preference.edit().putBoolean("useAutoDeviceBackup", newValue).apply();
        reloadSettingMenu();
    }

    private void toggleFwUpdateCheck() {
        Context context = getContext();
        if (context == null) return;

        SharedPreferences preference = Preference.getPreference(context);
        boolean check = preference.getBoolean("checkFwUpdateBackground", true);
        boolean newValue = !check;
        preference.edit().putBoolean("checkFwUpdateBackground", newValue).apply();
        reloadSettingMenu();
        // Besides being stored and shown, the new value is passed directly to the DraUtil
        // instance.
        DraUtil.getInstance(getContext()).setUseBackgroundFwUpdateCheck(newValue);
    }


    private void setInstallerMenu() {
        startActivity(new Intent(getContext(), SettingInstaller.class));
    }

    private void setNotification() {
        // Below Android O this opens the app's own NotificationSetting screen, gated by an in-app
        // allowFcm consent flag that defaults to false. From O on, it opens the system's per-app
        // notification settings page instead, an action that exists only from API 26.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            final Context context = getContext();
            if (context == null) return;

            SharedPreferences pref = Preference.getPreference(context);
            boolean allowFcm = pref.getBoolean("allowFcm", false);
            if (allowFcm) {
                startActivity(new Intent(getContext(), NotificationSetting.class));
            } else {
                // Without consent the dialog is shown first; accepting it stores the flag and
                // calls back into this method.
                showFcmDialog();
            }
        } else {
            // The flags start the system page in a new task kept out of history and recents;
            // EXTRA_APP_PACKAGE names this app so the page opens on its entry.
            Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
            startActivity(intent);
        }
    }

    /**
     * The dialog cannot be cancelled, so it closes only through Yes or No. Yes stores
     * allowFcm=true before re-entering setNotification, so the re-entry takes the
     * NotificationSetting branch instead of showing this dialog again; No leaves the flag unset.
     */
    private void showFcmDialog() {
        final Context context = getContext();
        if (context == null) return;

        new AlertDialog.Builder(context)
                .setTitle(Localization.string("l10n_fcm_dialog_title"))
                .setMessage(Localization.string("l10n_fcm_dialog_message", getString(R.string.app_name)))
                .setPositiveButton(Localization.string("l10n_yes"), (dialogInterface, i) -> {
                    Preference.getPreference(context).edit()
                              .putBoolean("allowFcm", true)
                              .apply();
                    dialogInterface.dismiss();

                    setNotification();
                })
                .setNegativeButton(Localization.string("l10n_no"), (dialogInterface, i) -> dialogInterface.dismiss())
                .setCancelable(false)
                .show();
    }

    private void moveToPlayStore() {
        String appPackageName = getPackageName();
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The market: URI is resolved by an installed app store; with none, startActivity throws
        // ActivityNotFoundException, which is printed and otherwise ignored.
        String url = "market://details?id=" + appPackageName;
        intent.setData(Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null without a context, and a null meta hides the meta text in SettingAdapter; a
     * missing key counts as 24-hour.
     */
    private String getTimeFormatString() {
        if (getContext() == null) return null;

        if (Preference.getPreference(getContext()).getBoolean("show24hForCalendar", true)) {
            return Localization.string("l10n_setting_time_format_24h");
        } else {
            return Localization.string("l10n_setting_time_format_am_pm");
        }
    }

    private String getUseAutoBackupString() {
        Context context = getContext();
        if (context == null) return null;

        SharedPreferences preference = Preference.getPreference(context);
        if (preference.getBoolean("useAutoDeviceBackup", true)) {
            return Localization.string("l10n_setting_on");
        } else {
            return Localization.string("l10n_setting_off");
        }
    }

    /**
     * Same on/off mapping as getUseAutoBackupString for the firmware-update flag, with a missing
     * key reading as on.
     */
    private String getCheckFwUpdateString() {
        Context context = getContext();
        if (context == null) return null;

        SharedPreferences preference = Preference.getPreference(context);
        if (preference.getBoolean("checkFwUpdateBackground", true)) {
            return Localization.string("l10n_setting_on");
        } else {
            return Localization.string("l10n_setting_off");
        }
    }

    /**
     * Queries the current notification permission through AppUtils instead of a stored preference,
     * and caches the result in GlobalVariables before mapping it to on/off text.
     */
    private String getNotificationString() {
        Context context = getContext();
        if (context == null) return null;

        boolean allowed = AppUtils.checkNotificationAllowed(context);
        GlobalVariables.setNotificationAllowed(allowed);
        if (allowed) {
            return Localization.string("l10n_setting_on");
        } else {
            return Localization.string("l10n_setting_off");
        }
    }

}
