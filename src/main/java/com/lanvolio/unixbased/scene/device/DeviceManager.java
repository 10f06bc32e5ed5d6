/*
 * Shows the saved devices in a list, opens one for live or playback viewing, and lets the user
 * add, edit, import, export, delete and reorder them. The rows live in a DeviceManagerAdapter.
 * Menu actions and long presses switch the fragment from its default state into a selection mode
 * (export or delete) or a drag-sort mode, which swaps the title buttons for cancel, export or
 * delete buttons and makes the back key cancel. Results from the edit, import and scanner screens
 * come back through onActivityResult, which reloads the shared device list and records the change
 * time. Deletions are queued in removeList and run by the worker handler, and the main handler
 * then refreshes the list.
 */
package com.lanvolio.unixbased.scene.device;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.documentfile.provider.DocumentFile;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.lanvolio.unixbased.R;
import com.lanvolio.unixbased.data.Database;
import com.lanvolio.unixbased.data.GlobalVariables;
import com.lanvolio.unixbased.data.Localization;
import com.lanvolio.unixbased.data.Preference;
import com.lanvolio.unixbased.dra.DraUtil;
import com.lanvolio.unixbased.libs.CommonUtils;
import com.lanvolio.unixbased.libs.CompatibleUtils;
import com.lanvolio.unixbased.libs.DebugUtils;
import com.lanvolio.unixbased.libs.IOUtils;
import com.lanvolio.unixbased.libs.MiscUtils;
import com.lanvolio.unixbased.scene.player.PlayStream;
import com.lanvolio.unixbased.type.DeviceInfo;
import com.lanvolio.unixbased.utils.CommonFragment;
import com.lanvolio.unixbased.utils.FileHandler;
import com.lanvolio.unixbased.utils.ShareDataUtils;
import com.lanvolio.unixbased.view.dragsort.DragSortItemTouchHelperCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Relies on CommonFragment for the title buttons, the worker and main handlers, progress display
 * and permission checks. It overrides the lifecycle and key hooks to keep the list and edit state
 * in step.
 */
public class DeviceManager extends CommonFragment {
    private static final String TAG = "3R_MngDevice";

    /**
     * Message code passed to startWorkerTask and then to startMainTask. workerProcess and
     * mainProcess both ignore any other code.
     */
    private static final int TASK_REMOVE_DEVICE = 0x4700;

    /**
     * The search bar appears only from this many devices up. With 19 devices, updateHeadLayer
     * hides it and clears any filter.
     */
    private static final int MIN_SHOW_SEARCH_COUNT = 20;

    /**
     * The edit, add and import screens all report back under REQUEST_EDIT_DEVICE, so a RESULT_OK
     * from any of them triggers the same reload.
     */
    private static final int REQUEST_EDIT_DEVICE = 0xb501;
    private static final int REQUEST_QR_CODE_SCAN = 0xb502;

    private RecyclerView listView;
    private DeviceManagerAdapter adapter;
    private ViewGroup searchLayer, selectLayer;
    private ImageButton cancelButton, exportButton, deleteButton;
    private ImageButton viewTypeButton;
    private EditText searchInput, filenameInput;
    private CheckBox selectCheck;
    private ItemTouchHelper touchHelper;

    private DraUtil draUtil;
    /**
     * Filled by the delete dialogs and drained by workerProcess. The drain loop leaves it empty,
     * so the next delete starts from nothing.
     */
    private final ArrayList<DeviceInfo> removeList = new ArrayList<>();

    /**
     * True while the drag-sort, export or delete mode is shown. It is returned from
     * isBlockBackKey, so a back press is sent to the cancel button instead of leaving the
     * fragment.
     */
    private boolean isEditMode = false;
    private boolean isForPlayback = false;
    /**
     * Cleared only while the code itself sets the select-all checkbox, so the checkbox listener
     * can tell a user tap from a sync.
     */
    private boolean isSelectByUser = true;
    /**
     * Starts true and is set from the barcode detector check in initialize.
     */
    private boolean isSupportQRcode = true;

    /**
     * Callbacks from DraUtil's background process. A token update is only stored. A firmware
     * version is stored and the list is redrawn.
     */
    private final DraUtil.OnBackgroundListener draListener = new DraUtil.OnBackgroundListener() {
        @Override
        public void onTokenUpdated(DeviceInfo device) {
            Database.updateDevice(device, false);
        }

        @Override
        public void onFirmwareVersion(DeviceInfo device) {
            Database.updateDevice(device, false);
            adapter.notifyDataSetChanged();
        }
    };

    /* Override methods */

    @Override
    public boolean isBlockBackKey() {
        return isEditMode;
    }

    @Override
    public void backKeyPressed() {
        // Reuses the cancel handler, so back leaves drag or selection mode exactly as the cancel
        // button does.
        cancelButton.performClick();
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The shared device list is reloaded and the background process started again before the
        // adapter is refreshed, so rows reflect the saved change.
        if (requestCode == REQUEST_EDIT_DEVICE && resultCode == Activity.RESULT_OK) {
            GlobalVariables.reloadDeviceList();
            draUtil.startBackgroundProcess();

            setAutoBackupFlag();
            updateDeviceList();
            return;
        }
        // permissionResult cleared temporaryDevice before the scanner started. On a successful
        // scan the edit screen opens next, and its result returns here as REQUEST_EDIT_DEVICE.
        if (requestCode == REQUEST_QR_CODE_SCAN && resultCode == Activity.RESULT_OK) {
            isIntentRequested = false;
            startActivityForResult(new Intent(getContext(), EditDevice.class), REQUEST_EDIT_DEVICE);
            return;
        }
        /* Result of the storage access framework permission request */
        if (requestCode == FileHandler.REQUEST_SAF_PRIMARY) {
            // The fragment may be detached by the time the result arrives. In that case nothing is
            // done.
            Context context = getContext();
            if (context == null) {
                return;
            }
            // On success the export is retried right away, so the user does not have to press
            // export a second time. As with the QR result, the share it starts must not be taken
            // for a repeat of the folder request, which onResume has not cleared yet.
            if (GlobalVariables.fileHandler(context).parseResult(context, requestCode, resultCode, data)) {
                isIntentRequested = false;
                execExport();
            } else {
                centerToast(Localization.string("l10n_permission_denied"), Toast.LENGTH_SHORT);
            }
        }
    }

    @Override
    public void onActivated() {
        super.onActivated();
        // Refreshes the list whenever the fragment becomes active or inactive, so it never shows
        // stale rows.
        updateDeviceList();
    }

    @Override
    public void onInactivated() {
        super.onInactivated();
        updateDeviceList();
    }

    @Override
    protected int inflateLayout() {
        return R.layout.fragment_device_manager;
    }

    @Override
    protected void initialize(ViewGroup rootView) {
        Bundle args = getArguments();
        if (args != null) {
            // Only an index of 2 selects playback. Missing arguments give -1 and any other value
            // gives live mode, which only changes the title and the argument passed to PlayStream.
            int selectedIndex = args.getInt("selectedIndex", -1);
            isForPlayback = (selectedIndex == 2);
        }

        /* Init UI components */
        if (isForPlayback) {
            titleText.setText(Localization.string("l10n_contents_title_playback"));
        } else {
            titleText.setText(Localization.string("l10n_contents_title_live"));
        }

        draUtil = DraUtil.getInstance(getContext());

        // Order matters: initList creates the adapter that initButtons and updateHeadLayer use.
        // The handler must exist before a delete task can be started.
        createHandler(true);
        initList(rootView);
        initButtons(rootView);
        updateHeadLayer();

        FragmentActivity activity = getActivity();
        // Without an activity the QR check is skipped, and isSupportQRcode keeps its default of
        // true.
        if (activity == null) {
            return;
        }

        /* Test Google Mobile Vision availability */
        BarcodeDetector detector = new BarcodeDetector.Builder(activity).build();
        isSupportQRcode = detector.isOperational();
        detector.release();
    }

    @Override
    public void onResume() {
        super.onResume();
        // While inactive, resume neither registers the listener nor reloads. The listener is
        // registered again on each resume.
        if (!isActivated) {
            return;
        }
        draUtil.setOnBackgroundListener(draListener);

        // The changed flag is consumed here: one reload, then it is cleared so later resumes skip
        // the reload.
        if (GlobalVariables.isDeviceInfoChanged()) {
            GlobalVariables.reloadDeviceList();
            GlobalVariables.setDeviceInfoChanged(false);
            adapter.reloadData();
        }
    }

    @Override
    public void hideSoftKeyboard() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            MiscUtils.hideSoftKeypad(activity);
        }
    }

    @Override
    protected void workerProcess(Message msg) {
        // Reached after startWorkerTask from a delete dialog. Any other message code is ignored.
        if (msg.what != TASK_REMOVE_DEVICE) {
            return;
        }

        // Takes from the head until empty, so every queued device is handled in one pass,
        // including any added by an earlier dialog. Each device's extra data is loaded before its
        // image, keyed by uuid, and its record are removed.
        while (!removeList.isEmpty()) {
            DeviceInfo device = removeList.remove(0);
            Database.getAdditionalInfo(device);
            Database.removeDvrImage(device.uuid);
            Database.removeDevice(device);
        }
        // Hands the same code to mainProcess so the UI is updated after the removals.
        startMainTask(TASK_REMOVE_DEVICE);
    }

    @Override
    protected void mainProcess(Message msg) {
        if (msg.what != TASK_REMOVE_DEVICE) {
            return;
        }

        // Ends the progress shown by the delete dialog, then reloads, stamps the change time and
        // refreshes the rows.
        hideProgress();
        GlobalVariables.reloadDeviceList();
        setAutoBackupFlag();
        updateDeviceList();
    }

    private void initList(ViewGroup rootView) {
        Context context = getContext();
        if (context == null) {
            return;
        }

        // The saved view type is applied before the adapter is attached, so the first layout
        // already uses it.
        int viewType = DeviceManagerAdapter.defaultViewType();

        adapter = new DeviceManagerAdapter(context);
        adapter.setItemViewType(viewType);
        adapter.setOnDeviceManagerListener(new DeviceManagerAdapter.OnDeviceManagerListener() {
            @Override
            public void onSelectDevice(DeviceInfo device) {
                // The tapped device becomes the current one before PlayStream is added. The
                // isPlayback argument is set only in playback mode, so live mode passes no
                // arguments.
                GlobalVariables.currentDevice(device);
                CommonFragment fragment = addFragment(PlayStream.class);
                if (fragment != null && isForPlayback) {
                    Bundle args = new Bundle();
                    args.putBoolean("isPlayback", true);
                    fragment.setArguments(args);
                }
            }

            @Override
            public void onEditDevice(DeviceInfo device) {
                // Extra device data is loaded lazily, only when the row has not loaded it yet. The
                // device is then handed to the edit screen through temporaryDevice.
                if (!device.isDataLoaded) {
                    Database.getAdditionalInfo(device);
                }
                GlobalVariables.temporaryDevice(device);
                Intent intent = new Intent(getContext(), EditDevice.class);
                startActivityForResult(intent, REQUEST_EDIT_DEVICE);
            }

            @Override
            public void onUpdateDevice(DeviceInfo device) {
                showUpdatePopup(device);
            }

            @Override
            public void onDeleteDevice(DeviceInfo device) {
                showDeletePopup(device);
            }

            @Override
            public void onSwipeGesture(boolean disallow) {
                // While a row is being swiped, the list is told not to intercept touches, so the
                // swipe is not turned into a scroll.
                listView.requestDisallowInterceptTouchEvent(disallow);
            }

            @Override
            public void onLongPressed(boolean isTouchEventActive) {
                // A long press enters drag-sort mode unless the adapter reports an active touch
                // event, in which case a toast says sorting is not supported.
                if (isTouchEventActive) {
                    centerToast(Localization.string("l10n_filter_sort_not_support"), Toast.LENGTH_SHORT);
                } else {
                    setSortListMode();
                }
            }

            @Override
            public void onCheckChanged(boolean isChecked) {
                // Syncs the select-all box with the rows without running its listener. For
                // example, unchecking one row after select-all unchecks the box but leaves the
                // other rows selected.
                isSelectByUser = false;
                selectCheck.setChecked(isChecked);
                isSelectByUser = true;
            }

            @Override
            public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
                // Drags start from the adapter, for example from a handle, instead of from the
                // default long-press drag.
                touchHelper.startDrag(viewHolder);
            }
        });

        Drawable divider = CompatibleUtils.getDrawable(context, R.drawable.divider_1px);
        DividerItemDecoration decoration = new DividerItemDecoration(context, DividerItemDecoration.VERTICAL);
        decoration.setDrawable(divider);

        listView = rootView.findViewById(R.id.listview);
        listView.addItemDecoration(decoration);
        listView.setHasFixedSize(true);
        listView.setLayoutManager(new LinearLayoutManager(getActivity()));
        listView.setAdapter(adapter);

        // The callback is built on the adapter, so drag moves are reported to it and it reorders
        // its rows.
        DragSortItemTouchHelperCallback callback = new DragSortItemTouchHelperCallback(adapter);
        touchHelper = new ItemTouchHelper(callback);
        touchHelper.attachToRecyclerView(listView);
    }

    private void initButtons(ViewGroup rootView) {
        titleRightButton.setOnClickListener(v -> showOptionMenu());

        searchLayer = rootView.findViewById(R.id.search_layer);

        searchInput = rootView.findViewById(R.id.search_input);
        searchInput.setHint(Localization.string("l10n_search_keyword"));
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(final CharSequence s, final int start,
                                          final int count, final int after) {
            }
            @Override
            public void onTextChanged(final CharSequence s, final int start,
                                      final int before, final int count) {
                // Filters on every keystroke. The search button runs the same filter.
                searchDevice();
            }
            @Override
            public void afterTextChanged(final Editable s) {
            }
        });

        ImageButton searchButton = rootView.findViewById(R.id.search_btn);
        searchButton.setOnClickListener(v -> searchDevice());

        selectLayer = rootView.findViewById(R.id.select_layer);

        filenameInput = rootView.findViewById(R.id.filename_input);
        filenameInput.setHint(Localization.string("l10n_export_filename"));
        filenameInput.setOnEditorActionListener((v, actionId, event) -> {
            // Send or Done on the filename field starts the export with the current selection.
            // Every editor action is consumed.
            if (actionId == EditorInfo.IME_ACTION_SEND || actionId == EditorInfo.IME_ACTION_DONE) {
                execExport();
            }
            return true;
        });

        selectCheck = rootView.findViewById(R.id.select_all_checkbox);
        selectCheck.setText(Localization.string("l10n_select_all"));
        selectCheck.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // Only a real tap selects or clears all rows. Syncs from onCheckChanged are skipped
            // through isSelectByUser.
            if (isSelectByUser) {
                adapter.selectAll(isChecked);
                adapter.notifyDataSetChanged();
            }
        });

        cancelButton = rootView.findViewById(R.id.cancel_btn);
        cancelButton.setOnClickListener(v -> {
            // Leaves both selection and drag mode. setDefaultButtonState then restores the title
            // buttons, clears isEditMode and unchecks select-all.
            adapter.setEditMode(false);
            adapter.setDragMode(false);
            adapter.notifyDataSetChanged();
            setDefaultButtonState();
            hideSoftKeyboard();
        });

        exportButton = rootView.findViewById(R.id.export_btn);
        exportButton.setOnClickListener(v -> checkAndExport());

        deleteButton = rootView.findViewById(R.id.delete_btn);
        deleteButton.setOnClickListener(v -> showDeleteListPopup());

        viewTypeButton = rootView.findViewById(R.id.view_type_btn);
        viewTypeButton.setOnClickListener(v -> {
            Context context = getContext();
            if (context == null) {
                return;
            }
            // Switches to the next view type and saves the type reported for position 0 under
            // devListViewType, the same preference read by defaultViewType.
            adapter.switchViewType();
            adapter.notifyDataSetChanged();
            updateHeadLayer();

            Preference.getPreference(context).edit()
                    .putInt("devListViewType", adapter.getItemViewType(0)).apply();
        });
        viewTypeButton.setVisibility(View.INVISIBLE);
    }

    @Override
    public void permissionResult(String permission, boolean result) {
        if (Manifest.permission.CAMERA.equals(permission)) {
            // Camera granted: temporaryDevice is cleared so the scan starts with no device, then
            // the scanner opens. Storage granted, used only below Android Q, runs the export
            // directly.
            if (result) {
                GlobalVariables.temporaryDevice(null);
                startActivityForResult(new Intent(getContext(), QRScanner.class), REQUEST_QR_CODE_SCAN);
            } else {
                centerToast(Localization.string("l10n_permission_denied"), Toast.LENGTH_SHORT);
            }
        } else if (Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permission)) {
            if (result) {
                execExport();
            } else {
                centerToast(Localization.string("l10n_permission_denied"), Toast.LENGTH_SHORT);
            }
        }
    }

    private void showOptionMenu() {
        PopupMenu popupMenu = new PopupMenu(getActivity(), titleRightButton);
        popupMenu.inflate(R.menu.device_manager);
        popupMenu.setOnMenuItemClickListener(item -> {
            int id = item.getItemId();
            if (id == R.id.menu_add_manual) {
                addDeviceByManual();

            } else if (id == R.id.menu_add_qr_code) {
                addDeviceByQrCode();

            } else if (id == R.id.menu_export) {
                setExportListMode();

            } else if (id == R.id.menu_import) {
                // Import shares the edit request code, so a successful import reloads the list the
                // same way an edit does.
                startActivityForResult(new Intent(getContext(), ImportDevice.class), REQUEST_EDIT_DEVICE);

            } else if (id == R.id.menu_delete) {
                setDeleteListMode();

            } else if (id == R.id.menu_refresh) {
                refreshDeviceList();

            } else if (id == R.id.menu_sort_by_name) {
                showSortByNamePopup();
            }
            return true;
        });

        // Titles are set by position, so the order of items in the menu resource must match
        // indices 0 to 6. Export and delete need at least one device, and sort by name needs at
        // least two.
        Menu menu = popupMenu.getMenu();
        menu.getItem(0).setTitle(Localization.string("l10n_add_device_manual"));
        menu.getItem(1).setTitle(Localization.string("l10n_add_device_qr"));
        menu.getItem(2).setTitle(Localization.string("l10n_export_device"));
        menu.getItem(3).setTitle(Localization.string("l10n_import_device"));
        menu.getItem(4).setTitle(Localization.string("l10n_delete_device"));
        menu.getItem(5).setTitle(Localization.string("l10n_refresh_device_list"));
        menu.getItem(6).setTitle(Localization.string("l10n_sort_by_name"));
        menu.getItem(2).setEnabled(!adapter.isEmpty());
        menu.getItem(4).setEnabled(!adapter.isEmpty());
        menu.getItem(6).setEnabled(adapter.deviceCount() > 1);

        if (!isSupportQRcode) {
            menu.getItem(1).setEnabled(false);
        }
        // Removed only after titling by index. Removing it first would shift the sort item from
        // index 6 and break the lookups above.
        menu.removeItem(R.id.menu_refresh);

        hideSoftKeypad();
        popupMenu.show();
    }

    /**
     * Drag mode shows only the cancel button. updateHeadLayer then hides search and clears the
     * filter, so the full list is what gets reordered.
     */
    private void setSortListMode() {
        isEditMode = true;
        adapter.setDragMode(true);
        adapter.notifyDataSetChanged();

        viewTypeButton.setVisibility(View.INVISIBLE);
        titleLeftButton.setVisibility(View.INVISIBLE);
        titleRightButton.setVisibility(View.INVISIBLE);
        cancelButton.setVisibility(View.VISIBLE);

        updateHeadLayer();
    }

    /**
     * Export mode adds the export button and an empty filename field, so a name from a previous
     * export is not reused.
     */
    private void setExportListMode() {
        isEditMode = true;
        adapter.setEditMode(true);
        adapter.notifyDataSetChanged();

        viewTypeButton.setVisibility(View.INVISIBLE);
        titleLeftButton.setVisibility(View.INVISIBLE);
        titleRightButton.setVisibility(View.INVISIBLE);
        cancelButton.setVisibility(View.VISIBLE);
        exportButton.setVisibility(View.VISIBLE);

        updateHeadLayer();

        filenameInput.setVisibility(View.VISIBLE);
        filenameInput.setText(null);
    }

    /**
     * The filename field is hidden with INVISIBLE, not GONE, so the layout keeps its space.
     */
    private void setDeleteListMode() {
        isEditMode = true;
        adapter.setEditMode(true);
        adapter.notifyDataSetChanged();

        viewTypeButton.setVisibility(View.INVISIBLE);
        titleLeftButton.setVisibility(View.INVISIBLE);
        titleRightButton.setVisibility(View.INVISIBLE);
        cancelButton.setVisibility(View.VISIBLE);
        deleteButton.setVisibility(View.VISIBLE);

        updateHeadLayer();

        filenameInput.setVisibility(View.INVISIBLE);
    }

    /**
     * An empty selection is rejected before any permission prompt. Below Q the runtime storage
     * permission is requested and its answer arrives in permissionResult. From Q on, the
     * FileHandler folder permission is used, and if missing, the rationale dialog starts a request
     * answered in onActivityResult.
     */
    private void checkAndExport() {
        if (adapter.getSelectedList().isEmpty()) {
            centerToast(Localization.string("l10n_no_selected_device"), Toast.LENGTH_SHORT);
            return;
        }

        Context context = getContext();
        if (context == null) {
            return;
        }

        FileHandler fileHandler = GlobalVariables.fileHandler(context);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            checkPermission(
                    Manifest.permission.WRITE_EXTERNAL_STORAGE, Localization.string("l10n_permission_desc_export"),
                    "permissionStorage");

        } else {
            if (fileHandler.isPermitted()) {
                execExport();
            } else {
                showSafRationale();
            }
        }
    }

    private void execExport() {
        Context context = getContext();
        if (context == null) {
            return;
        }

        List<DeviceInfo> list = adapter.getSelectedList();
        // Devices whose extra data was never loaded are filled in first, so the JSON contains
        // their full information.
        for (DeviceInfo eachDevice : list) {
            if (!eachDevice.isDataLoaded) {
                Database.getAdditionalInfo(eachDevice);
            }
        }

        // The typed name is passed through getValidFilename, then ".pion" is appended. A blank or
        // fully rejected name becomes "export.pion".
        String filename = IOUtils.getValidFilename(filenameInput.getText().toString());
        if (filename.isEmpty()) {
            filename = "export";
        }
        filename += ".pion";

        FileHandler fileHandler = GlobalVariables.fileHandler(context);
        fileHandler.saveStringToFile(context, ShareDataUtils.createJsonString(list), filename);

        // The file is looked up again to confirm it was written. If it is missing, the export
        // stops, with a log only in debug mode.
        DocumentFile exportFile = fileHandler.getDocumentFile(filename);
        if (exportFile == null || !exportFile.exists()) {
            if (DebugUtils.isDebugMode) {
                Log.e(TAG, "Failed to save export list file");
            }
            return;
        }
        Uri uri = exportFile.getUri();

        if (uri.toString().startsWith("file")) {
            File authorizedFile = FileHandler.openLegacyFileFromUri(uri.toString());
            if (authorizedFile != null) {
                uri = FileProvider.getUriForFile(
                        context, context.getPackageName() + ".provider", authorizedFile);
            } else {
                CommonUtils.centerToast(context, Localization.string("l10n_error"), Toast.LENGTH_SHORT);
                Log.e(TAG, "Failed to get export list file");
                return;
            }
        }

        // Shares the file as generic binary through a chooser, so the user picks the target app.
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("application/octet-stream");
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
        startActivity(Intent.createChooser(shareIntent, Localization.string("l10n_share_title")));
    }

    private void addDeviceByManual() {
        GlobalVariables.temporaryDevice(null);
        startActivityForResult(new Intent(getContext(), EditDevice.class), REQUEST_EDIT_DEVICE);
    }

    private void addDeviceByQrCode() {
        // The menu item is already disabled without barcode support. This also stops a call from
        // any other path.
        if (!isSupportQRcode) {
            return;
        }
        // The permission answer arrives in permissionResult, which opens the scanner.
        checkPermission(
                Manifest.permission.CAMERA, Localization.string("l10n_permission_desc_camera"),
                "permissionCamera");
    }

    private void showSafRationale() {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        // Not cancelable, so the only way out is OK, which starts the folder permission request
        // whose result comes back as REQUEST_SAF_PRIMARY.
        new AlertDialog.Builder(activity)
                .setTitle(Localization.string("l10n_permission_title"))
                .setMessage(Localization.string("l10n_permission_saf"))
                .setPositiveButton(Localization.string("l10n_okay"), (dialog, which) -> {
                    Context context = getContext();
                    if (context == null) {
                        return;
                    }
                    GlobalVariables.fileHandler(context).requestPermission(this);
                    dialog.dismiss();
                })
                .setCancelable(false)
                .show();
    }

    private void showUpdatePopup(DeviceInfo device) {
        // Shows the device's release note as the body of the firmware update dialog.
        new AlertDialog.Builder(getActivity())
                .setTitle(Localization.string("l10n_firmware_update"))
                .setMessage(device.releaseNote)
                .setPositiveButton(Localization.string("l10n_okay"), (dialog, which) -> dialog.dismiss())
                .setCancelable(true)
                .show();
    }

    private void showDeletePopup(final DeviceInfo removeDevice) {
        String msg = Localization.string("l10n_remove_device", removeDevice.name);
        new AlertDialog.Builder(getActivity())
                .setTitle(Localization.string("l10n_info"))
                .setMessage(msg)
                .setPositiveButton(Localization.string("l10n_delete"), (dialog, which) -> {
                    // Queues one device and shows progress before the worker runs, so the dialog
                    // returns at once.
                    removeList.add(removeDevice);
                    showProgress(Localization.string("l10n_progress_default"));
                    startWorkerTask(TASK_REMOVE_DEVICE);
                    dialog.dismiss();
                })
                .setNegativeButton(Localization.string("l10n_cancel"), (dialog, which) -> dialog.dismiss())
                .setCancelable(false)
                .show();
    }

    private void showDeleteListPopup() {
        // The selection is captured when the dialog opens. The positive button checks it again and
        // queues the whole list in one worker task.
        final List<DeviceInfo> list = adapter.getSelectedList();
        if (list.isEmpty()) {
            centerToast(Localization.string("l10n_no_selected_device"), Toast.LENGTH_SHORT);
            return;
        }
        String msg = Localization.string("l10n_remove_device_list", list.size());
        new AlertDialog.Builder(getActivity())
                .setTitle(Localization.string("l10n_info"))
                .setMessage(msg)
                .setPositiveButton(Localization.string("l10n_delete"), (dialog, which) -> {
                    if (!list.isEmpty()) {
                        showProgress(Localization.string("l10n_progress_default"));
                        removeList.addAll(list);
                        startWorkerTask(TASK_REMOVE_DEVICE);
                    }
                    dialog.dismiss();
                })
                .setNegativeButton(Localization.string("l10n_cancel"), (dialog, which) -> dialog.dismiss())
                .setCancelable(false)
                .show();
    }

    /* Public methods */

    public void updateDeviceList() {
        // Null before initList has run. Called from lifecycle hooks that may fire that early.
        if (adapter == null) {
            return;
        }

        // The filter is applied again after the reload so a search in progress keeps showing only
        // matching rows. If no devices remain, for example after deleting the last one, selection
        // mode is left and the buttons are reset.
        adapter.reloadData();
        searchDevice();
        updateHeadLayer();

        if (adapter.deviceCount() < 1) {
            adapter.setEditMode(false);
            adapter.notifyDataSetChanged();
            setDefaultButtonState();
        }
    }

    private void setAutoBackupFlag() {
        Context context = getContext();
        if (context == null) {
            return;
        }

        // Stores the current time in milliseconds under latestDeviceChangedTime after adds, edits,
        // imports and deletes.
        Preference.getPreference(context).edit()
                .putLong("latestDeviceChangedTime", System.currentTimeMillis()).apply();
    }

    private void searchDevice() {
        String filter = searchInput.getText().toString();
        // Passes the raw text, including an empty string, to the adapter's filter and redraws.
        adapter.setConsonantFilter(filter);
        adapter.notifyDataSetChanged();
    }

    private void updateHeadLayer() {
        int totalCount = adapter.deviceCount();
        // This local reads the adapter's selection mode and hides the field. Drag mode sets the
        // field but not the adapter's edit mode, so the select layer does not appear while
        // sorting.
        boolean isEditMode = adapter.isEditMode();

        if (adapter.isDragMode()) {
            // In drag mode search is hidden and its filter cleared, while the select layer is left
            // as it was.
            adapter.setConsonantFilter(null);
            searchLayer.setVisibility(View.GONE);
        } else {
            // Below 20 devices the search text is also cleared, and that change runs searchDevice
            // through the text watcher, so no hidden filter stays active.
            if (totalCount < MIN_SHOW_SEARCH_COUNT) {
                adapter.setConsonantFilter(null);
                searchInput.setText("");
                searchLayer.setVisibility(View.GONE);
                hideSoftKeyboard();
            } else {
                searchLayer.setVisibility(View.VISIBLE);
            }

            if (isEditMode) {
                selectLayer.setVisibility(View.VISIBLE);
            } else {
                selectLayer.setVisibility(View.GONE);
            }
        }

        // The icon follows the type reported for position 0: 1 shows the small icon, 2 the large
        // one, and anything else the simple one.
        int viewType = adapter.getItemViewType(0);
        if (viewType == 1) {
            viewTypeButton.setImageResource(R.drawable.view_type_small);
        } else if (viewType == 2) {
            viewTypeButton.setImageResource(R.drawable.view_type_large);
        } else {
            viewTypeButton.setImageResource(R.drawable.view_type_simple);
        }
    }

    private void setDefaultButtonState() {
        // Unchecking select-all here is a user-flagged change, so its listener also clears every
        // row's selection through selectAll(false).
        isEditMode = false;
        titleLeftButton.setVisibility(View.VISIBLE);
        titleRightButton.setVisibility(View.VISIBLE);
        cancelButton.setVisibility(View.INVISIBLE);
        exportButton.setVisibility(View.INVISIBLE);
        deleteButton.setVisibility(View.INVISIBLE);
        selectCheck.setChecked(false);
        updateHeadLayer();
    }

    private void refreshDeviceList() {
        // Reloads the shared list, redraws, and starts DraUtil's background process again so
        // device data is fetched anew.
        GlobalVariables.reloadDeviceList();
        adapter.reloadData();
        adapter.notifyDataSetChanged();
        draUtil.startBackgroundProcess();
    }

    private void showSortByNamePopup() {
        // Asks for confirmation first, and setSortByName runs only on OK.
        new AlertDialog.Builder(getActivity())
                .setTitle(Localization.string("l10n_warning"))
                .setMessage(Localization.string("l10n_sort_by_name_warning"))
                .setPositiveButton(Localization.string("l10n_okay"), (dialog, which) -> {
                    setSortByName();
                    dialog.dismiss();
                })
                .setNegativeButton(Localization.string("l10n_cancel"), (dialog, which) -> dialog.dismiss())
                .setCancelable(false)
                .show();
    }

    private void setSortByName() {
        // The reload with true returns the list whose order is saved. Null leaves the database and
        // rows untouched. The new order is written with updateDevices before the adapter is
        // rebuilt.
        List<DeviceInfo> list = GlobalVariables.reloadDeviceList(true);
        if (list == null) {
            return;
        }
        Database.updateDevices(list, false);

        adapter.reloadData();
        adapter.notifyDataSetChanged();
    }
}
