/*
 * Shows a form for adding or editing one device and saves it to the database. When push
 * notifications apply, it then runs a step-by-step push setup against the device. The device
 * arrives through GlobalVariables.temporaryDevice and is copied into editDevice, which the form
 * views read from and write back to. On save, updateValues copies the form into editDevice,
 * checkRequirements validates it, and saveDevice stores it. saveDevice then calls
 * updateInfoIntoDevice, which starts the sequence. Each sequence step is a delayed Handler message
 * that reaches execDvrProcess; that method makes one DraUtil call, and the matching OnDraListener
 * callback calls startNextProcess to schedule the next step. Callbacks act only on the device
 * whose uuid matches GlobalVariables.currentDevice, and hasExitFlag lets the end of the sequence
 * close the screen.
 */
package com.lanvolio.unixbased.scene.device;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvolio.unixbased.R;
import com.lanvolio.unixbased.data.Database;
import com.lanvolio.unixbased.data.GlobalVariables;
import com.lanvolio.unixbased.data.Localization;
import com.lanvolio.unixbased.data.Preference;
import com.lanvolio.unixbased.dra.Dra2JniLib;
import com.lanvolio.unixbased.dra.DraUtil;
import com.lanvolio.unixbased.dra.OnDraListener;
import com.lanvolio.unixbased.libs.CommonUtils;
import com.lanvolio.unixbased.libs.CompatibleUtils;
import com.lanvolio.unixbased.libs.ConvertUtils;
import com.lanvolio.unixbased.libs.DebugUtils;
import com.lanvolio.unixbased.type.DeviceInfo;
import com.lanvolio.unixbased.type.PushSettingInfo;
import com.lanvolio.unixbased.utils.AppUtils;
import com.lanvolio.unixbased.utils.DSActivity;
import com.lanvolio.unixbased.utils.PasswordWatcher;
import com.lanvolio.unixbased.utils.ShareDataUtils;

public class EditDevice extends DSActivity
        implements OnDraListener, Dra2JniLib.DraStreamListener {
    private static final String TAG = "3R_EditDevice";
    /**
     * Value of Message.what that onDraMessage sends to execDvrProcess; startNextProcess puts it on
     * every step message.
     */
    private static final int TASK_DVR_PROCESS = 0xC01;
    /**
     * Delay in milliseconds between sequence steps, used by sendMessageDelayed in
     * startNextProcess.
     */
    private static final int PROCESS_INTERVAL = 500;
    /**
     * The working copy that the form edits. onCreate fills it with set from the handed-over
     * device, and every save, validation and push step reads this object.
     */
    private final DeviceInfo editDevice = new DeviceInfo();
    
    private DraUtil draUtil;
    private Handler handler;
    /**
     * Set by edits to address or port, by the magic IP toggle and by the HDD error box, and forced
     * for new devices. Only when it is true does updateValues replace the stored address and port.
     */
    private boolean isConnInfoChanged = false;
    /**
     * Raised by setPushNotiSettingValue before it moves the spinners, so the next selection
     * callback is taken as programmatic and not counted as a user change. It is package-private
     * because both spinner listener classes read and clear it.
     */
    boolean isDefaultSet = false;
    /**
     * True while the password field holds a password that was loaded already encrypted.
     * updateValues then skips encryptPassword, and the first edit or turning encryption off
     * empties the field.
     */
    private boolean isPasswordEncrypted = false;
    /**
     * Set when the user changes a push spinner or a schedule time. onPushSendModeChanged shows the
     * new mode as a toast only when it is set.
     */
    boolean isPushNotiChanged = false;
    /**
     * Set by saveDevice for a device without a uuid. It selects the new-device messages in
     * onPushSupport and onPushTokenSet.
     */
    private boolean isRegisterNewOne = false;
    /**
     * Set after a successful database save. From then on, the ends of the push sequence (the
     * disconnect callbacks, the early exits in execDvrProcess, and cancelling the login dialog)
     * finish the activity with RESULT_OK.
     */
    private boolean hasExitFlag = false;
    /**
     * Set when a connection fails with a login reason code and cleared in onConnecting. While it
     * is set, the disconnect callbacks do not finish the screen.
     */
    private boolean hasLoginFlag = false;

    /**
     * Held only while the change-password dialog is open; the dialog's dismiss listener resets
     * both fields to null.
     */
    private AlertDialog passwordPopup = null;
    private PasswordWatcher passwordWatcher = null;

    private TextView addressLabel;
    private EditText addressInput;
    private TextView optionLabel;
    private ViewGroup optionLayer;

    private CheckBox autoLoginCheck;
    private CheckBox cryptoCheck;

    private EditText idInput;
    private TextView pushNotiEndTimeText;
    private TextView pushNotiLabel;
    private TextView pushNotiStartTimeText;
    private Spinner intervalSpinner;

    private Spinner pushNotiSpinner;
    private CheckBox advSearchCheck;

    private ViewGroup portLayer;
    private CheckBox primaryCheck;
    private CheckBox eventRecCheck;
    private CheckBox hddErrorCheck;
    private EditText passwordInput;
    private CheckBox highRes1DivCheck;
    private EditText nameInput;
    private EditText portInput;
    private CheckBox magicIpCheck;
    private View optionSplitLine;

    /**
     * Shared by the address and port inputs. Any text change marks the connection info as changed
     * and sets isPushSupport to true, so updateInfoIntoDevice runs the push sequence again for the
     * new address.
     */
    private final TextWatcher addressChangeListener = new TextWatcher() {
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
            EditDevice.this.isConnInfoChanged = true;
            EditDevice.this.editDevice.isPushSupport = true;
        }

        public void afterTextChanged(Editable s) {

        }
    };

    /**
     * The order of the init calls matters. updateMagicIpState and updateAutoLoginState touch views
     * that initServerInfo and initLoginInfo look up, and initDraUtils may post the first sequence
     * step, which needs the handler it creates.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_device);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        CompatibleUtils.setIndicatorColorRes(this, R.color.indicator_color_light);
        // The hand-over slot is read and then cleared, so a later screen does not pick up this
        // device. If nothing was handed over, editDevice keeps its freshly constructed values.
        DeviceInfo tmp = GlobalVariables.temporaryDevice();
        GlobalVariables.temporaryDevice(null);
        if (tmp != null) {
            editDevice.set(tmp);
        }
        // Extra database fields are loaded only once; the flag stops a second load.
        if (!editDevice.isDataLoaded) {
            Database.getAdditionalInfo(editDevice);
            editDevice.isDataLoaded = true;
        }
        initTitleBar();
        initServerInfo();
        initLoginInfo();
        initPushNotification();
        initOptions();
        initQrCode();
        initDraUtils();
        // userPort 0 is how a magic IP device is stored (see updateValues), so it decides the
        // initial address and port layout.
        updateMagicIpState(editDevice.userPort == 0);
        updateAutoLoginState(editDevice.useAutoLogin);
        // The background process is paused while this screen is open; onDestroy restarts it.
        if (draUtil != null) {
            draUtil.stopBackgroundProcess();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Listeners are registered only between onResume and onPause, so DraUtil and stream
        // callbacks reach this screen only while it is in the foreground.
        if (draUtil != null) {
            draUtil.setOnDraListener(this);
            Dra2JniLib.setStreamListener(this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (draUtil != null) {
            draUtil.resetOnDraListener(this);
            Dra2JniLib.resetStreamListener(this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes the connection the push sequence opened. It then passes the stored FCM token
        // change time (0 if none was ever stored) to draUtil before restarting the background
        // process.
        if (draUtil != null) {
            draUtil.disconnectDevice(editDevice);
            SharedPreferences preferences = Preference.getPreference(getBaseContext());
            long tokenUpdateTime = preferences.getLong("fcmTokenChangedTime", 0);
            draUtil.setTokenUpdateFlag(tokenUpdateTime);
            draUtil.startBackgroundProcess();
        }
    }

    private void initTitleBar() {
        TextView titleText = findViewById(R.id.title_text);
        // A non-null uuid marks an existing record; the same test chooses save behaviour and
        // whether the QR code is shown.
        if (editDevice.uuid != null) {
            titleText.setText(Localization.string("l10n_edit_device"));
        } else {
            titleText.setText(Localization.string("l10n_add_device"));
        }
        ((ImageButton) findViewById(R.id.close_btn)).setOnClickListener(view -> {
            finish();
        });
        Button saveBtn = findViewById(R.id.save_btn);
        saveBtn.setText(Localization.string("l10n_save"));
        // checkRequirements returns true when something is missing, and it shows its own toast, so
        // the save goes ahead only when it returns false.
        saveBtn.setOnClickListener(view -> {
            if (!updateValues()) {
                showSimplePopup(Localization.string("l10n_info"),
                        Localization.string("l10n_invalid_device_port"));
            } else if (!checkRequirements()) {
                // Existing records skip the duplicate check. saveDevice returns false both on a
                // failed save and when the push sequence has started, and in the second case the
                // screen closes later from the sequence callbacks.
                if (editDevice.uuid != null) {
                    if (saveDevice()) {
                        finish();
                    }
                    return;
                }
                // New devices are checked against the saved list; a match asks the user before
                // saving anyway.
                DeviceInfo duplicatedDevice = ShareDataUtils.checkDuplication(editDevice, false);
                if (duplicatedDevice != null) {
                    showDuplicationPopup(duplicatedDevice);
                } else if (saveDevice()) {
                    finish();
                }
            }
        });
    }

    /**
     * The magic IP box starts checked when userPort is 0.
     */
    private void initServerInfo() {
        ((TextView) findViewById(R.id.server_section_text)).setText(Localization.string("l10n_server_info"));
        View nameLayer = findViewById(R.id.device_name_layer);
        ((TextView) nameLayer.findViewById(R.id.label_text)).setText(Localization.string("l10n_name"));
        nameInput = nameLayer.findViewById(R.id.input);
        nameInput.setText(editDevice.name);
        nameInput.setHint(Localization.string("l10n_input_required"));
        nameInput.setInputType(InputType.TYPE_TEXT_VARIATION_URI);
        View magicIpLayer = findViewById(R.id.magic_ip_layer);
        ((CheckBox) magicIpLayer.findViewById(R.id.checkbox)).setText(Localization.string("l10n_magic_ip"));
        magicIpCheck = magicIpLayer.findViewById(R.id.checkbox);
        magicIpCheck.setChecked(editDevice.userPort == 0);
        // Toggling magic IP swaps the address label, shows or hides the port row, and counts as a
        // connection change.
        magicIpCheck.setOnCheckedChangeListener((button, isChecked) -> {
            updateMagicIpState(isChecked);
            isConnInfoChanged = true;
            editDevice.isPushSupport = true;
        });
        View addressLayer = findViewById(R.id.address_layer);
        addressLabel = addressLayer.findViewById(R.id.label_text);
        addressInput = addressLayer.findViewById(R.id.input);
        addressInput.setText(editDevice.userAddr);
        addressInput.setHint(Localization.string("l10n_input_required"));
        addressInput.setInputType(InputType.TYPE_TEXT_VARIATION_URI);
        // The listener is attached after setText, so filling in the stored address does not mark
        // the connection as changed.
        addressInput.addTextChangedListener(addressChangeListener);
        portLayer = findViewById(R.id.port_layer);
        ((TextView) portLayer.findViewById(R.id.label_text)).setText(Localization.string("l10n_port"));
        portInput = portLayer.findViewById(R.id.input);
        portInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        // A port is shown only when one is stored; magic IP devices keep the port field empty.
        if (editDevice.userPort > 0) {
            portInput.setText(String.valueOf(editDevice.userPort));
        }
        portInput.addTextChangedListener(addressChangeListener);
    }

    private void initLoginInfo() {
        ((TextView) findViewById(R.id.login_section_text)).setText(Localization.string("l10n_login_info"));
        View idLayer = findViewById(R.id.id_layer);
        ((TextView) idLayer.findViewById(R.id.label_text)).setText(Localization.string("l10n_id"));
        idInput = idLayer.findViewById(R.id.input);
        idInput.setInputType(InputType.TYPE_TEXT_VARIATION_URI);
        // The ID and password are filled in only for auto-login devices. The ID goes through
        // decryptID, while the password is shown as stored.
        if (editDevice.useAutoLogin) {
            idInput.setText(editDevice.decryptID());
        }
        View passwordLayer = findViewById(R.id.password_layer);
        ((TextView) passwordLayer.findViewById(R.id.label_text)).setText(Localization.string("l10n_password"));
        passwordInput = passwordLayer.findViewById(R.id.input);
        if (editDevice.useAutoLogin) {
            passwordInput.setText(editDevice.password);
            // Records whether the shown password is the stored encrypted form, so updateValues
            // does not encrypt it again.
            isPasswordEncrypted = editDevice.isEncrypt;
        }
        passwordInput.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The flag is cleared before setText(""), so the change event that the clear
                // itself fires does not enter this branch again. An already empty field gets no
                // popup.
                if (isPasswordEncrypted) {
                    isPasswordEncrypted = false;
                    if (passwordInput.getText().length() > 0) {
                        passwordInput.setText("");
                        showSimplePopup(Localization.string("l10n_info"),
                                Localization.string("l10n_modify_encrypt_pass"));
                    }
                }
            }

            public void afterTextChanged(Editable s) {

            }
        });
        View changePasswordLayer = findViewById(R.id.change_password_layer);
        changePasswordLayer.setOnClickListener(view -> {
            showChangePasswordPopup();
        });
        ((TextView) changePasswordLayer.findViewById(R.id.label_text)).setText(Localization.string("l10n_change_password"));
        // The row is wired to showChangePasswordPopup but hidden from the start.
        changePasswordLayer.setVisibility(View.GONE);
    }

    /**
     * Called from onCreate and again from onPushTokenSet. Each call installs fresh adapters and
     * listeners and then reapplies the stored push settings.
     */
    private void initPushNotification() {
        pushNotiLabel = findViewById(R.id.push_noti_section_text);
        pushNotiLabel.setText(Localization.string("l10n_push_setting"));
        pushNotiLabel.setOnClickListener(this::onPushNotiLabelClick);
        View typeLayer = findViewById(R.id.push_noti_type_layer);
        ((TextView) typeLayer.findViewById(R.id.label_text)).setText(Localization.string("l10n_receive_push"));
        pushNotiSpinner = typeLayer.findViewById(R.id.data_spinner);
        // Positions 0, 1 and 2 are pushAlarmFlag never, always and scheduled.
        pushNotiSpinner.setAdapter(new ArrayAdapter<>(this, R.layout.item_spinner_right, new String[]{
                Localization.string("l10n_set_push_never"), Localization.string("l10n_set_push_always"),
                Localization.string("l10n_set_push_timer")}));
        // Mode changes come through SpinnerSelectionListener, which marks a user change and
        // refreshes the schedule rows.
        pushNotiSpinner.setOnItemSelectedListener(new SpinnerSelectionListener(this));
        // One item per minute of eventInterval, from 0.
        String[] minutes = new String[11];
        for (int i = 0; i < minutes.length; i++) {
            minutes[i] = String.valueOf(i);
        }
        View intervalLayer = findViewById(R.id.push_noti_interval_layer);
        ((TextView) intervalLayer.findViewById(R.id.label_text)).setText(Localization.string("l10n_push_interval"));
        intervalSpinner = intervalLayer.findViewById(R.id.data_spinner);
        // Position n stands for n minutes. updateInfoIntoDevice stores n * 60 seconds, and
        // setPushNotiSettingValue divides by 60 to get the position back.
        intervalSpinner.setAdapter(new ArrayAdapter<>(this, R.layout.item_spinner_right, minutes));
        intervalSpinner.setOnItemSelectedListener(new SpinnerSelectionListener2(this));
        View startTimeLayer = findViewById(R.id.push_noti_start_time_layer);
        ((TextView) startTimeLayer.findViewById(R.id.label_text)).setText(Localization.string("l10n_push_start_time"));
        // The start and end rows open a time picker only in scheduled mode (position 2).
        startTimeLayer.setOnClickListener(this::onPushNotiStartTimeClick);
        pushNotiStartTimeText = startTimeLayer.findViewById(R.id.meta_text);
        View endTimeLayer = findViewById(R.id.push_noti_end_time_layer);
        ((TextView) endTimeLayer.findViewById(R.id.label_text)).setText(Localization.string("l10n_push_end_time"));
        endTimeLayer.setOnClickListener(this::onPushNotiEndTimeClick);
        pushNotiEndTimeText = endTimeLayer.findViewById(R.id.meta_text);
        // The HDD error box mirrors bit 0 of pushSettingInfo.systemConfig.
        hddErrorCheck = findViewById(R.id.push_noti_hdd_layer).findViewById(R.id.checkbox);
        hddErrorCheck.setText(Localization.string("l10n_push_hdd_error"));
        hddErrorCheck.setOnCheckedChangeListener(this::onHddErrorCheckChanged);
        View sensorLayer = findViewById(R.id.push_noti_sensor_layer);
        ((TextView) sensorLayer.findViewById(R.id.label_text)).setText(Localization.string("l10n_set_push_sensor"));
        // The sensor and video rows open EditDevicePush with settingType 1 or 2, passing
        // editDevice through GlobalVariables.temporaryDevice.
        sensorLayer.setOnClickListener(this::onPushSettingOneClick);
        View videoLayer = findViewById(R.id.push_noti_video_layer);
        ((TextView) videoLayer.findViewById(R.id.label_text)).setText(Localization.string("l10n_set_push_video"));
        videoLayer.setOnClickListener(this::onPushSettingTwoClick);
        // Pushes stored settings into the views first, then sets the schedule text and enabled
        // states.
        setPushNotiSettingValue();
        updatePushNotificationStatus(false);
    }

    private void onPushNotiLabelClick(View view) {
        // Flips the section header's selected state and redraws the push rows.
        pushNotiLabel.setSelected(!pushNotiLabel.isSelected());
        updatePushNotificationStatus(false);
    }

    private void onPushNotiStartTimeClick(View view) {
        // timerType 0 edits the start time, and the current text is parsed to seed the picker.
        if (pushNotiSpinner.getSelectedItemPosition() == 2) {
            showTimerPopup(pushNotiStartTimeText.getText().toString(), 0);
        }
    }

    private void onPushNotiEndTimeClick(View view) {
        // timerType 1 edits the end time.
        if (pushNotiSpinner.getSelectedItemPosition() == 2) {
            showTimerPopup(pushNotiEndTimeText.getText().toString(), 1);
        }
    }

    private void onPushSettingOneClick(View view) {
        // The HDD box is disabled after a failed connection (updatePushNotificationStatus(true)),
        // so its enabled state gates opening the detail screens.
        if (hddErrorCheck.isEnabled()) {
            GlobalVariables.temporaryDevice(editDevice);
            Intent intent = new Intent(getBaseContext(), EditDevicePush.class);
            intent.putExtra("settingType", 1);
            startActivity(intent);
        }
    }

    private void onPushSettingTwoClick(View view) {
        if (hddErrorCheck.isEnabled()) {
            GlobalVariables.temporaryDevice(editDevice);
            Intent intent = new Intent(getBaseContext(), EditDevicePush.class);
            intent.putExtra("settingType", 2);
            startActivity(intent);
        }
    }

    private void onHddErrorCheckChanged(CompoundButton button, boolean isChecked) {
        // Changes count only while the box is enabled, and they make updateValues rewrite the
        // connection info on save.
        if (hddErrorCheck.isEnabled()) {
            isConnInfoChanged = true;
        }
    }

    private void initOptions() {
        optionLabel = findViewById(R.id.option_section_text);
        optionLabel.setText(Localization.string("l10n_options"));
        // Tapping the header collapses or expands the option rows.
        optionLabel.setOnClickListener(view -> {
            optionLabel.setSelected(!optionLabel.isSelected());
            updateOptionStatus();
        });
        optionLayer = findViewById(R.id.option_section_layer);
        optionSplitLine = findViewById(R.id.option_split_line);
        SharedPreferences preferences = Preference.getPreference(getBaseContext());
        String primaryDeviceID = preferences.getString("primaryDeviceID", null);
        View primaryDeviceLayer = findViewById(R.id.primary_device_layer);
        ((CheckBox) primaryDeviceLayer.findViewById(R.id.checkbox))
                .setText(Localization.string("l10n_primary_device"));
        TextView descText = primaryDeviceLayer.findViewById(R.id.desc_text);
        descText.setText(Localization.string("l10n_primary_device_desc"));
        descText.setVisibility(View.VISIBLE);
        primaryCheck = primaryDeviceLayer.findViewById(R.id.checkbox);
        // The box is checked only when this record's uuid equals the stored primaryDeviceID; new
        // devices always start unchecked.
        primaryCheck.setChecked(editDevice.uuid != null && editDevice.uuid.equals(primaryDeviceID));
        View eventRecordLayer = findViewById(R.id.event_record_layer);
        ((CheckBox) eventRecordLayer.findViewById(R.id.checkbox))
                .setText(Localization.string("l10n_event_record_only"));
        eventRecCheck = eventRecordLayer.findViewById(R.id.checkbox);
        eventRecCheck.setChecked(editDevice.onlyEventRecords);
        View enhancedSearchLayer = findViewById(R.id.adv_search_layer);
        ((CheckBox) enhancedSearchLayer.findViewById(R.id.checkbox))
                .setText(Localization.string("l10n_enhanced_search"));
        advSearchCheck = enhancedSearchLayer.findViewById(R.id.checkbox);
        advSearchCheck.setChecked(editDevice.useEnhancedSearch);
        View useHighResLayer = findViewById(R.id.highres_1div_layer);
        ((CheckBox) useHighResLayer.findViewById(R.id.checkbox))
                .setText(Localization.string("l10n_highres_channel"));
        highRes1DivCheck = useHighResLayer.findViewById(R.id.checkbox);
        highRes1DivCheck.setChecked(editDevice.useHighRes1Div);
        View autoLoginLayer = findViewById(R.id.auto_login_layer);
        ((CheckBox) autoLoginLayer.findViewById(R.id.checkbox))
                .setText(Localization.string("l10n_auto_login"));
        autoLoginCheck = autoLoginLayer.findViewById(R.id.checkbox);
        autoLoginCheck.setChecked(editDevice.useAutoLogin);
        autoLoginCheck.setOnCheckedChangeListener((button, isChecked) -> {
            updateAutoLoginState(isChecked);
        });
        View encryptionLayer = findViewById(R.id.crypto_layer);
        ((CheckBox) encryptionLayer.findViewById(R.id.checkbox))
                .setText(Localization.string("l10n_encryption"));
        cryptoCheck = encryptionLayer.findViewById(R.id.checkbox);
        cryptoCheck.setChecked(editDevice.isEncrypt);
        encryptionLayer.setVisibility(View.VISIBLE);
        cryptoCheck.setOnCheckedChangeListener((button, isChecked) -> {
            // Turning encryption off while the field holds an encrypted password empties the
            // field, so the encrypted text is not saved as a plain password.
            if (!isChecked && isPasswordEncrypted) {
                isPasswordEncrypted = false;
                if (passwordInput.getText().length() > 0) {
                    passwordInput.setText("");
                    showSimplePopup(Localization.string("l10n_info"),
                            Localization.string("l10n_decrypt_password"));
                }
            }
        });
        // Applies the header's initial selected state; the option rows start hidden unless the
        // header is selected.
        updateOptionStatus();
    }

    private void initQrCode() {
        TextView qrSectionText = findViewById(R.id.qr_section_text);
        qrSectionText.setText(Localization.string("l10n_qr_export"));
        ImageView qrCodeImageView = findViewById(R.id.qr_code_image);
        // Only saved devices get a QR code, drawn as a 180 dp square from the device's export
        // data; otherwise the section is hidden.
        if (editDevice.uuid != null) {
            int qrSize = (int) CommonUtils.dp(180.0f);
            String qrCodeData = ShareDataUtils.generateQrCodeData(editDevice);
            Bitmap qrBitmap = ShareDataUtils.generateQrCodeImage(qrCodeData, qrSize, qrSize, false);
            qrCodeImageView.setImageBitmap(qrBitmap);
            return;
        }
        qrSectionText.setVisibility(View.GONE);
        qrCodeImageView.setVisibility(View.GONE);
    }

    private boolean onDraMessage(Message message) {
        // Handler callback for the main-looper handler. It returns false for every message, and
        // only TASK_DVR_PROCESS does any work.
        if (message.what == TASK_DVR_PROCESS) {
            execDvrProcess(message);
            return false;
        }
        return false;
    }

    private void setPushNotiSettingValue() {
        // Without push settings the views keep their defaults and the header stays unselected.
        if (editDevice.pushSettingInfo == null) {
            return;
        }
        isDefaultSet = true;
        pushNotiLabel.setSelected(true);
        // pushAlarmFlag is used directly as the spinner position: 0 never, 1 always, 2 scheduled.
        pushNotiSpinner.setSelection(editDevice.pushSettingInfo.pushAlarmFlag);
        // eventInterval is in seconds; for example, 300 selects position 5.
        intervalSpinner.setSelection(editDevice.pushSettingInfo.eventInterval / 60);
        hddErrorCheck.setChecked((editDevice.pushSettingInfo.systemConfig & 0x1) != 0);
    }

    private void updateMagicIpState(boolean isChecked) {
        // With magic IP the port row is hidden and disabled; otherwise the port is shown as
        // required.
        if (isChecked) {
            addressLabel.setText(Localization.string("l10n_magic_ip_name"));
            portLayer.setVisibility(View.GONE);
            portInput.setHint(null);
            portInput.setEnabled(false);
            return;
        }
        addressLabel.setText(Localization.string("l10n_ip_address"));
        portLayer.setVisibility(View.VISIBLE);
        portInput.setHint(Localization.string("l10n_input_required"));
        portInput.setEnabled(true);
    }

    private void updateAutoLoginState(boolean isChecked) {
        if (isChecked) {
            idInput.setHint(Localization.string("l10n_input_required"));
            passwordInput.setHint(Localization.string("l10n_input_optional"));
        } else {
            idInput.setHint(null);
            passwordInput.setHint(null);
        }
        // When auto-login is off, the ID and password fields are disabled, and updateValues saves
        // both as empty strings.
        idInput.setEnabled(isChecked);
        passwordInput.setEnabled(isChecked);
    }

    /**
     * Package-private and final because the spinner listener classes call it. A true argument
     * marks a failed connection and disables the push controls.
     */
    final void updatePushNotificationStatus(boolean hasFailureFlag) {
        // Does nothing but log if called before initPushNotification or while the device has no
        // push settings.
        if (pushNotiSpinner != null && editDevice.pushSettingInfo != null) {
            // Either failure source shows "unknown" times. Only the argument, not
            // device.hasFailureFlag, decides whether the controls are disabled.
            if (hasFailureFlag || editDevice.hasFailureFlag) {
                pushNotiStartTimeText.setEnabled(false);
                pushNotiEndTimeText.setEnabled(false);
                String unknownTime = Localization.string("l10n_push_send_unknown");
                pushNotiStartTimeText.setText(unknownTime);
                pushNotiEndTimeText.setText(unknownTime);
            } else if (pushNotiSpinner.getSelectedItemPosition() == 2) {
                pushNotiStartTimeText.setEnabled(true);
                pushNotiEndTimeText.setEnabled(true);
                // Schedule values are seconds and are converted to milliseconds for formatting;
                // for example, scheduleFrom 3600 becomes 3,600,000 ms.
                String startTimeString = AppUtils.convertMillisToString(getBaseContext(), true, editDevice.pushSettingInfo.scheduleFrom * 1000L);
                pushNotiStartTimeText.setText(startTimeString);
                String endTimeString = AppUtils.convertMillisToString(getBaseContext(), true, editDevice.pushSettingInfo.scheduleTo * 1000L);
                pushNotiEndTimeText.setText(endTimeString);
            } else {
                pushNotiStartTimeText.setEnabled(false);
                pushNotiEndTimeText.setEnabled(false);
                pushNotiStartTimeText.setText("-- : --");
                pushNotiEndTimeText.setText("-- : --");
            }
            hddErrorCheck.setEnabled(!hasFailureFlag);
            intervalSpinner.setEnabled(!hasFailureFlag);
            pushNotiSpinner.setEnabled(!hasFailureFlag);
            // Cleared here as well, so a programmatic selection that did not fire its callback
            // cannot swallow the user's next real selection.
            isDefaultSet = false;
            return;
        }
        Log.w(TAG, "Push notification related view does not initialized");
    }

    private void updateOptionStatus() {
        // The split line shows only when the option rows are collapsed.
        if (optionLabel.isSelected()) {
            optionLayer.setVisibility(View.VISIBLE);
            optionSplitLine.setVisibility(View.GONE);
        } else {
            optionLayer.setVisibility(View.GONE);
            optionSplitLine.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns false only when magic IP is off and the port is outside 1 to 65535. Everything else
     * is copied into editDevice, whose other requirements checkRequirements tests afterwards.
     */
    private boolean updateValues() {
        // A device without a uuid is always treated as new connection info and as push-capable, so
        // saving it runs the push sequence.
        if (editDevice.uuid == null || editDevice.uuid.isEmpty()) {
            editDevice.isPushSupport = true;
            isConnInfoChanged = true;
        }
        boolean useMagicIp = magicIpCheck.isChecked();
        // -1 is the fallback passed to ConvertUtils.toInteger, so an empty field fails the range
        // test. For example, "" gives -1 and "70000" exceeds 65535; both return false.
        int userPort = ConvertUtils.toInteger(portInput.getText().toString(), -1);
        if (!useMagicIp && (userPort < 1 || userPort > 65535)) {
            return false;
        }
        editDevice.onlyEventRecords = eventRecCheck.isChecked();
        editDevice.useEnhancedSearch = advSearchCheck.isChecked();
        editDevice.useHighRes1Div = highRes1DivCheck.isChecked();
        editDevice.useAutoLogin = autoLoginCheck.isChecked();
        editDevice.isEncrypt = cryptoCheck.isChecked();
        editDevice.name = nameInput.getText().toString().trim();
        // Connection data is replaced only after a change. clearConnectionInfo runs first, then
        // the new address is set, with port 0 for magic IP.
        if (isConnInfoChanged) {
            String userAddr = addressInput.getText().toString().trim();
            int port = useMagicIp ? 0 : userPort;
            editDevice.clearConnectionInfo();
            editDevice.userAddr = userAddr;
            editDevice.userPort = port;
        }
        if (editDevice.useAutoLogin) {
            editDevice.id = idInput.getText().toString().trim();
            editDevice.password = passwordInput.getText().toString();
        } else {
            editDevice.id = "";
            editDevice.password = "";
        }
        // Clears any credentials entered earlier in the login dialog.
        editDevice.tempId = null;
        editDevice.tempPw = null;
        // The ID is encrypted on every save, because it is always re-read as plain text from the
        // field. The password is encrypted only if it was not loaded already encrypted.
        if (editDevice.isEncrypt) {
            editDevice.encryptID();
            if (!isPasswordEncrypted) {
                editDevice.encryptPassword();
            }
        }
        return true;
    }

    private boolean checkRequirements() {
        // Checks run in order: name, address, port (only without magic IP), then the ID when
        // auto-login is on. Each failure shows a toast and returns true; the password may stay
        // empty.
        if (editDevice.name == null || editDevice.name.isEmpty()) {
            CommonUtils.centerToast(getBaseContext(), Localization.string("l10n_no_device_name"), 0);
            return true;
        } else if (editDevice.userAddr == null || editDevice.userAddr.isEmpty()) {
            CommonUtils.centerToast(getBaseContext(), Localization.string("l10n_no_device_address"), 0);
            return true;
        } else if (!magicIpCheck.isChecked() && editDevice.userPort < 1) {
            CommonUtils.centerToast(getBaseContext(), Localization.string("l10n_no_device_port"), 0);
            return true;
        } else if (!editDevice.useAutoLogin || (editDevice.id != null && !editDevice.id.isEmpty())) {
            // All requirements are met.
            return false;
        } else {
            CommonUtils.centerToast(getBaseContext(), Localization.string("l10n_no_device_id"), 0);
            return true;
        }
    }

    private void showDuplicationPopup(DeviceInfo duplicatedDevice) {
        String title = Localization.string("l10n_info");
        String message = Localization.string("l10n_device_already_register", duplicatedDevice.name);
        // Confirming saves the device despite the duplicate; cancelling leaves the form open.
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(Localization.string("l10n_okay"), (dialogInterface, i) -> {
                    dialogInterface.dismiss();
                    if (EditDevice.this.saveDevice()) {
                        EditDevice.this.finish();
                    }
                })
                .setNegativeButton(Localization.string("l10n_cancel"), (dialogInterface, i) -> {
                    dialogInterface.dismiss();
                })
                .setCancelable(true)
                .show();
    }

    private void showTimerPopup(String timeString, final int timerType) {
        SharedPreferences preferences = Preference.getPreference(getBaseContext());
        // Defaults to 24-hour display when the preference is missing.
        boolean is24h = preferences.getBoolean("show24hForCalendar", true);
        try {
            // If parsing the shown time throws one of the caught exceptions, no picker opens.
            int[] timeValues = AppUtils.convertStringToHourAndMinute(timeString);
            new TimePickerDialog(this, (view, hourOfDay, minute) -> {
                String resultTimeString = AppUtils.convertTimeToString(getBaseContext(), hourOfDay, minute);
                long timeUnix = ConvertUtils.timeToMillis(true, hourOfDay, minute, 0);
                // Without push settings the picked time is dropped and the label is left
                // unchanged.
                if (editDevice.pushSettingInfo == null) {
                    return;
                }
                if (timerType == 0) {
                    pushNotiStartTimeText.setText(resultTimeString);
                    // Only the edited end is passed; the other argument is -1.
                    editDevice.pushSettingInfo.setTimeMillis(timeUnix, -1L);
                } else {
                    pushNotiEndTimeText.setText(resultTimeString);
                    editDevice.pushSettingInfo.setTimeMillis(-1L, timeUnix);
                }
                // Marks a user change, so onPushSendModeChanged reports the mode that was applied.
                EditDevice.this.isPushNotiChanged = true;
            }, timeValues[0], timeValues[1], is24h).show();
        } catch (IndexOutOfBoundsException | NumberFormatException e) {
            e.printStackTrace();
        }
    }

    private void showChangePasswordPopup() {
        String title = Localization.string("l10n_change_password");
        ViewGroup passwordLayer = (ViewGroup) View.inflate(getBaseContext(), R.layout.popup_password, null);
        EditText passwordInput = passwordLayer.findViewById(R.id.new_pw_input);
        EditText confirmPasswordInput = passwordLayer.findViewById(R.id.confirm_input);
        passwordInput.setHint(Localization.string("l10n_new_password"));
        confirmPasswordInput.setHint(Localization.string("l10n_confirm_password"));
        // The dismiss listener below resets this watcher and the dialog reference to null.
        passwordWatcher = new PasswordWatcher(passwordInput, confirmPasswordInput);
        passwordWatcher.setPasswordLevel(false, true, false, true, true);
        passwordPopup = new AlertDialog.Builder(this)
                .setTitle(title)
                .setView(passwordLayer)
                .setPositiveButton(Localization.string("l10n_okay"), null)
                .setNegativeButton(Localization.string("l10n_cancel"), (dialog, which) -> {
                    dialog.dismiss();
                })
                .setOnDismissListener(dialog -> {
                    passwordPopup = null;
                    passwordWatcher = null;
                })
                .setCancelable(false)
                .show();
        // Replacing the positive button's handler after show() means tapping it does not dismiss
        // the dialog; only this empty handler runs.
        passwordPopup.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(view -> {

        });
    }

    /**
     * Returns true only when the save worked and the device does not use push, so the caller can
     * close at once. When the push sequence starts, it returns false and the screen closes later
     * from the sequence.
     */
    private boolean saveDevice() {
        // New devices go to the end of the list, one past the highest sort index.
        if (editDevice.uuid == null) {
            editDevice.sortIndex = GlobalVariables.getLastSortIndex() + 1;
            isRegisterNewOne = true;
        }
        editDevice.isDataLoaded = true;
        editDevice.isRelayWarning = true;
        editDevice.setUpdateTime();
        editDevice.nullStringToEmpty();
        // On a failed database write the form stays open with a toast.
        if (!Database.updateDevice(editDevice, true)) {
            CommonUtils.centerToast(getBaseContext(), Localization.string("l10n_failed_to_save_device"), 0);
            return false;
        }
        setResult(Activity.RESULT_OK);
        GlobalVariables.reloadDeviceList();
        updatePrimaryDevice();
        // From here on, the end of the push sequence closes the screen.
        hasExitFlag = true;
        // A true result means the push sequence was started.
        if (updateInfoIntoDevice()) {
            return false;
        }
        setResult(Activity.RESULT_OK);
        return true;
    }

    private void updatePrimaryDevice() {
        SharedPreferences preferences = Preference.getPreference(getBaseContext());
        String primaryDeviceID = preferences.getString("primaryDeviceID", null);
        // The stored primary device is removed only if it was this device and the box is now
        // unchecked. Checking the box makes this device primary in place of any other, and an
        // unchecked box leaves another device's entry alone.
        if (primaryDeviceID != null && primaryDeviceID.equals(editDevice.uuid) && !primaryCheck.isChecked()) {
            preferences.edit()
                    .remove("primaryDeviceID")
                    .apply();
        } else if (primaryCheck.isChecked()) {
            preferences.edit()
                    .putString("primaryDeviceID", editDevice.uuid)
                    .apply();
        }
    }

    private void startNextProcess(DeviceInfo param) {
        // Every sequence step runs on the main looper PROCESS_INTERVAL ms after it is scheduled;
        // the device travels in message.obj.
        Message message = Message.obtain();
        message.what = TASK_DVR_PROCESS;
        message.obj = param;
        handler.sendMessageDelayed(message, PROCESS_INTERVAL);
    }

    // Runs one step of the push setup sequence per call; each callback schedules the next step.
    private void execDvrProcess(Message message) {
        // A message whose obj is not a DeviceInfo throws inside the try, leaving device null, and
        // nothing runs.
        DeviceInfo device = null;
        try {
            device = (DeviceInfo) message.obj;
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (device == null) {
            return;
        }
        if (draUtil == null) {
            return;
        }
        // Callbacks compare their device's uuid with this current device to decide whether to act.
        GlobalVariables.currentDevice(device);
        // End of the sequence for devices without push or after a failure. A live connection is
        // closed first, and onDisconnected then finishes the screen if it was saved.
        if (!device.isPushSupport || device.hasFailureFlag) {
            if (device.liveConnected) {
                draUtil.disconnectDevice(device);
            } else if (hasExitFlag) {
                setResult(Activity.RESULT_OK);
                finish();
            }
            return;
        }
        if (!device.isDataLoaded) {
            Database.getAdditionalInfo(device);
        }
        // Connects first; onConnected schedules the next step.
        if (!device.liveConnected) {
            draUtil.connectDevice(device, true, false);
            return;
        }
        // tokenSetTime 0 means support was never checked. onPushSupport sets it to 1 and schedules
        // the next step.
        if (device.tokenSetTime == 0) {
            draUtil.checkSupportPushNotification(device);
            return;
        }
        // Reads the device's push settings once. A return of 0 waits for onPushSendModeReceived;
        // any other value falls through.
        if (device.hasGetPushSettingFlag) {
            device.hasGetPushSettingFlag = false;
            if (draUtil.getPushSendMode(device) == 0) {
                return;
            }
        }
        // Sends the form's push settings when hasPushNotiSettingFlag is set. A return of 0 waits
        // for onPushSendModeChanged; otherwise the sequence goes on to token registration.
        if (!device.hasPushNotiSettingFlag
                || draUtil.setPushEventSetting(device) != 0) {
            // Registration is skipped if a token was set within the last 60 s. For example,
            // tokenSetTime 1 from onPushSupport is far older, so it registers; after
            // onPushTokenSet stamps the current time, the next pass skips it and ends the
            // sequence.
            if (device.tokenSetTime >= System.currentTimeMillis() - 60000
                    || draUtil.registerPushToken(device, GlobalVariables.fcmToken(), GlobalVariables.oldToken()) != 0) {
                if (device.liveConnected) {
                    draUtil.disconnectDevice(device);
                } else if (hasExitFlag) {
                    setResult(Activity.RESULT_OK);
                    finish();
                }
            }
        }
    }

    /**
     * Asks for the credentials a connection needs. Called after a login failure without
     * auto-login, or when the device requests connection info.
     */
    public void showLoginMenu(final DeviceInfo device) {
        View loginPopup = View.inflate(this, R.layout.popup_login, null);
        final EditText idText = loginPopup.findViewById(R.id.id_input);
        final EditText passwordText = loginPopup.findViewById(R.id.pw_input);
        idText.setHint(Localization.string("l10n_id"));
        passwordText.setHint(Localization.string("l10n_password"));
        new AlertDialog.Builder(this)
                .setTitle(device.name)
                .setMessage(Localization.string("l10n_input_push_account"))
                .setView(loginPopup)
                .setPositiveButton(Localization.string("l10n_okay"), (dialog, which) -> {
                    // The entered values go to the temporary ID and password fields, not the saved
                    // ones, and are encrypted when the device uses encryption before reconnecting.
                    device.tempId = idText.getText().toString();
                    device.tempPw = passwordText.getText().toString();
                    if (device.isEncrypt) {
                        device.encryptTemporaryIdPass();
                    }
                    if (draUtil != null) {
                        draUtil.connectDevice(device, true, false);
                    }
                    dialog.dismiss();
                })
                .setNegativeButton(Localization.string("l10n_cancel"), (dialog, which) -> {
                    dialog.dismiss();
                    CommonUtils.centerToast(getBaseContext(),
                            Localization.string("l10n_failed_to_connect_device"),
                            Toast.LENGTH_SHORT);
                    // Cancelling ends the attempt, and a saved form then closes the screen.
                    if (hasExitFlag) {
                        setResult(Activity.RESULT_OK);
                        finish();
                    }
                })
                .setCancelable(false)
                .show();
    }

    @Override
    public void onLiveAv(long handle, int channel, int avType, int size, int codec,
                         int fps, int bitrate, int timestamp, int captureMode, int width, int height, boolean decodeSucceeded) {
        // Only frames from the device the sequence is working on are used.
        DeviceInfo device = GlobalVariables.findLiveDevice(handle);
        if (device == null || device != GlobalVariables.currentDevice()) {
            if (DebugUtils.isDebugMode) {
                Log.i(TAG, "[Live AV] Device not matched, ignore");
            }
            return;
        }
        // The stream stops at its first frame; it exists only to capture one thumbnail.
        if (draUtil != null) {
            draUtil.stopStream(device);
        }
        // The flag limits capture to one per device and also stops onConnected from starting
        // another stream.
        if (device.isThumbnailUpdated) {
            return;
        }
        device.isThumbnailUpdated = true;
        // The bitmap takes the frame's size and is filled by captureFrame, then stored in the
        // database for saved devices.
        device.thumbnail = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Dra2JniLib.captureFrame(device.thumbnail, captureMode);
        if (device.uuid != null && device.thumbnail != null) {
            Database.addDvrImage(device.uuid, device.thumbnail);
        }
    }

    @Override
    public void onConnecting(DeviceInfo device) {
        if (DebugUtils.isDebugMode) {
            Log.i(TAG, "[CONN - EDIT] " + device.name + " device connecting");
        }
        DeviceInfo currentDevice = GlobalVariables.currentDevice();
        // Callbacks for a device without a uuid never match, because the current device's uuid
        // must be non-null.
        if (currentDevice != null && currentDevice.uuid != null && currentDevice.uuid.equals(device.uuid)) {
            showProgress(Localization.string("l10n_progress_default"));
            // A new connection attempt clears an earlier login failure.
            hasLoginFlag = false;
        } else if (DebugUtils.isDebugMode) {
            Log.v(TAG, "[Connecting] Device not matched, ignore");
        }
    }

    @Override
    public void onConnected(DeviceInfo device) {
        if (DebugUtils.isDebugMode) {
            Log.i(TAG, "[CONN - EDIT] " + device.name + " device connected");
        }
        // Callbacks can still arrive after the activity is destroyed; they are ignored then.
        if (isDestroyed()) {
            return;
        }
        DeviceInfo currentDevice = GlobalVariables.currentDevice();
        if (currentDevice != null && currentDevice.uuid != null
                && currentDevice.uuid.equals(device.uuid)) {
            // Starts a short live stream so onLiveAv can capture a thumbnail, unless one was
            // already taken.
            if (draUtil != null && !device.isThumbnailUpdated) {
                draUtil.startLiveStream(device, 0, -1);
            }
            startNextProcess(device);
        } else if (DebugUtils.isDebugMode) {
            Log.v(TAG, "[Connected] Device not matched, ignore");
        }
    }

    @Override
    public void onConnectFailed(DeviceInfo device) {
        if (DebugUtils.isDebugMode) {
            Log.i(TAG, "[CONN - EDIT] " + device.name + " device connect failed");
        }
        if (isDestroyed()) {
            return;
        }
        DeviceInfo currentDevice = GlobalVariables.currentDevice();
        if (currentDevice != null && currentDevice.uuid != null
                && currentDevice.uuid.equals(device.uuid)) {
            // Failure does not schedule another step. The sequence continues only if the login
            // dialog reconnects.
            hideProgress();
            // Reason codes 24-26 are login failures
            if (device.draReasonCode == 24
                    || device.draReasonCode == 25
                    || device.draReasonCode == 26) {
                CommonUtils.centerToast(getBaseContext(),
                        Localization.string("l10n_failed_to_connect_login"),
                        Toast.LENGTH_SHORT);
                // Stops the disconnect callbacks from closing the screen after a failed login.
                hasLoginFlag = true;
                if (!device.useAutoLogin) {
                    showLoginMenu(device);
                }
            } else {
                CommonUtils.centerToast(getBaseContext(),
                        Localization.string("l10n_failed_to_connect_device"),
                        Toast.LENGTH_SHORT);
            }
            // Shows unknown schedule times and disables the push controls.
            updatePushNotificationStatus(true);
        } else if (DebugUtils.isDebugMode) {
            Log.v(TAG, "[Connect failed] Device not matched, ignore");
        }
    }

    @Override
    public void onDisconnecting(DeviceInfo device) {
        if (DebugUtils.isDebugMode) {
            Log.i(TAG, "[CONN - EDIT] " + device.name + " device disconnecting");
        }
    }

    @Override
    public void onDisconnected(DeviceInfo device) {
        if (DebugUtils.isDebugMode) {
            Log.i(TAG, "[CONN - EDIT] " + device.name + " device disconnected");
        }
        if (isDestroyed()) {
            return;
        }
        DeviceInfo currentDevice = GlobalVariables.currentDevice();
        if (currentDevice != null && currentDevice.uuid != null
                && currentDevice.uuid.equals(device.uuid)) {
            hideProgress();
            // The screen closes only once the form was saved and no login failure is pending.
            if (hasExitFlag && !hasLoginFlag) {
                setResult(Activity.RESULT_OK);
                finish();
            }
        } else if (DebugUtils.isDebugMode) {
            Log.v(TAG, "[Disconnected] Device not matched, ignore");
        }
    }

    @Override
    public void onDisconnectByError(DeviceInfo device, int onDraReason) {
        if (DebugUtils.isDebugMode) {
            Log.i(TAG, "[CONN - EDIT] " + device.name + " device disconnected by error: " + onDraReason);
        }
        if (isDestroyed()) {
            return;
        }
        DeviceInfo currentDevice = GlobalVariables.currentDevice();
        if (currentDevice != null && currentDevice.uuid != null
                && currentDevice.uuid.equals(device.uuid)) {
            // Same exit rule as onDisconnected.
            hideProgress();
            if (hasExitFlag && !hasLoginFlag) {
                setResult(Activity.RESULT_OK);
                finish();
            }
        } else if (DebugUtils.isDebugMode) {
            Log.v(TAG, "[Disconnect by error] Device not matched, ignore");
        }
    }

    @Override
    public void onConnectInfoRequested(DeviceInfo device) {
        if (DebugUtils.isDebugMode) {
            Log.i(TAG, "[CONN - EDIT] " + device.name + " device has no connection info, requested");
        }
        if (isDestroyed()) {
            return;
        }
        DeviceInfo currentDevice = GlobalVariables.currentDevice();
        if (currentDevice != null && currentDevice.uuid != null
                && currentDevice.uuid.equals(device.uuid)) {
            // Hides progress and asks the user for the credentials the device requested.
            hideProgress();
            showLoginMenu(device);
        } else if (DebugUtils.isDebugMode) {
            Log.v(TAG, "[Request connect info] Device not matched, ignore");
        }
    }

    @Override
    public void onPushSupport(DeviceInfo device, boolean isPushSupport) {
        if (DebugUtils.isDebugMode) {
            Log.i(TAG, "[CONN - EDIT] " + device.name + " supports push notification: " + isPushSupport);
        }
        if (isDestroyed()) {
            return;
        }
        DeviceInfo currentDevice = GlobalVariables.currentDevice();
        if (currentDevice != null && currentDevice.uuid != null
                && currentDevice.uuid.equals(device.uuid)) {
            // Only a new registration is told that the device lacks push support.
            if (isRegisterNewOne && !isPushSupport) {
                CommonUtils.centerToast(getBaseContext(), Localization.string("l10n_push_not_support"), 1);
            }
            device.isPushSupport = isPushSupport;
            // A nonzero value marks the support check as done. The value 1 is far in the past, so
            // execDvrProcess still registers the token.
            device.tokenSetTime = 1;
            // Exactly one P2P server flag is set: the new server with push support, the old one
            // without.
            device.useOldP2pServer = !isPushSupport;
            device.useNewP2pServer = isPushSupport;
            Database.updateDevice(device, true);
            setResult(Activity.RESULT_OK);
            // Without support, the next step takes the early exit in execDvrProcess and ends the
            // sequence.
            startNextProcess(device);
        } else if (DebugUtils.isDebugMode) {
            Log.v(TAG, "[Push support] Device not matched, ignore");
        }
    }

    @Override
    public void onPushTokenSet(DeviceInfo device, String deviceId, boolean succeeded) {
        if (DebugUtils.isDebugMode) {
            Log.i(TAG, "[CONN - EDIT] " + device.name + " token set: " + deviceId + " (" + succeeded + ")");
        }
        if (isDestroyed()) {
            return;
        }
        DeviceInfo currentDevice = GlobalVariables.currentDevice();
        if (currentDevice != null && currentDevice.uuid != null
                && currentDevice.uuid.equals(device.uuid)) {
            boolean hasDifferentID = false;
            // A non-empty ID from the device counts as a successful registration and clears any
            // failure; a different earlier ID suggests another device now answers at this address.
            if (deviceId != null && !deviceId.isEmpty()) {
                if (device.deviceId != null
                        && !device.deviceId.isEmpty()
                        && !device.deviceId.equals(deviceId)) {
                    if (DebugUtils.isDebugMode) {
                        Log.i(TAG, "Device may changed");
                    }
                    hasDifferentID = true;
                }
                device.deviceId = deviceId;
                device.tokenSetTime = System.currentTimeMillis();
                device.hasFailureFlag = false;
            } else {
                // A missing ID is stored as the text "null" and marks a failure, which ends the
                // sequence on the next step.
                device.deviceId = "null";
                device.hasFailureFlag = true;
            }
            Database.updateDevice(device, true);
            // Rebuilds the push rows so they show the new failure state.
            initPushNotification();
            // Only one message is shown, in this order of priority: failure popup,
            // new-registration toast, changed-device popup.
            if (!succeeded || device.hasFailureFlag) {
                showSimplePopup(Localization.string("l10n_info"), Localization.string("l10n_register_token_failed"));
            } else if (isRegisterNewOne) {
                CommonUtils.centerToast(getBaseContext(), Localization.string("l10n_register_token_succeed"), 1);
            } else if (hasDifferentID) {
                String message = Localization.string("l10n_detect_device_changed", device.name);
                showSimplePopup(Localization.string("l10n_info"), message);
            }
            // After a success the recent tokenSetTime makes the next step skip registration and
            // end the sequence.
            startNextProcess(device);
        } else if (DebugUtils.isDebugMode) {
            Log.v(TAG, "[Push token] Device not matched, ignore");
        }
    }

    @Override
    public void onPushSendModeChanged(DeviceInfo device, boolean succeeded) {
        if (DebugUtils.isDebugMode) {
            Log.i(TAG, "[CONN - EDIT] " + device.name + " push send mode changed: " + succeeded);
        }
        if (isDestroyed()) {
            return;
        }
        DeviceInfo currentDevice = GlobalVariables.currentDevice();
        if (currentDevice != null && currentDevice.uuid != null
                && currentDevice.uuid.equals(device.uuid)) {
            // On failure the flag is cleared so the next step moves on to token registration
            // instead of resending.
            if (!succeeded) {
                CommonUtils.centerToast(getBaseContext(), Localization.string("l10n_set_push_failed"), 0);
                device.hasPushNotiSettingFlag = false;
                startNextProcess(device);
                return;
            }
            if (device.pushSettingInfo == null) {
                device.pushSettingInfo = new PushSettingInfo(null);
            }
            // Shows the applied mode only when the user changed it on this screen.
            if (isPushNotiChanged) {
                if (device.pushSettingInfo.pushAlarmFlag == 0) {
                    CommonUtils.centerToast(getBaseContext(), Localization.string("l10n_set_push_never"), 0);
                } else if (device.pushSettingInfo.pushAlarmFlag == 1) {
                    CommonUtils.centerToast(getBaseContext(), Localization.string("l10n_set_push_always"), 0);
                } else {
                    CommonUtils.centerToast(getBaseContext(), Localization.string("l10n_set_push_timer"), 0);
                }
            }
            // Cleared so the next step does not send the same settings again.
            device.hasPushNotiSettingFlag = false;
            startNextProcess(device);
        } else if (DebugUtils.isDebugMode) {
            Log.v(TAG, "[Push set mode] Device not matched, ignore");
        }
    }

    @Override
    public void onPushSendModeReceived(DeviceInfo device, PushSettingInfo pushSettingInfo) {
        if (DebugUtils.isDebugMode) {
            Log.i(TAG, "[CONN - EDIT] " + device.name + " push send mode received: " + pushSettingInfo.isValid());
        }
        if (isDestroyed()) {
            return;
        }
        DeviceInfo currentDevice = GlobalVariables.currentDevice();
        if (currentDevice != null && currentDevice.uuid != null
                && currentDevice.uuid.equals(device.uuid)) {
            // Invalid settings are reported and the sequence continues without them.
            if (!pushSettingInfo.isValid()) {
                CommonUtils.centerToast(getBaseContext(), Localization.string("l10n_get_push_failed"), 0);
                startNextProcess(device);
                return;
            }
            // The received settings replace the form's settings.
            editDevice.pushSettingInfo = pushSettingInfo;
            DeviceInfo savedDevice = GlobalVariables.getDeviceByUUID(editDevice.uuid);
            if (savedDevice != null) {
                savedDevice.hasGetPushSettingFlag = false;
                // The matching entry in the global device list gets a clone rather than the same
                // object, and its read flag is cleared.
                savedDevice.pushSettingInfo = pushSettingInfo.clone();
            }
            // Only refreshes views that initPushNotification has already built.
            if (pushNotiSpinner != null) {
                setPushNotiSettingValue();
                updatePushNotificationStatus(false);
            }
            startNextProcess(device);
        } else if (DebugUtils.isDebugMode) {
            Log.v(TAG, "[Push get mode] Device not matched, ignore");
        }
    }

    /**
     * Empty: this screen does not react to alarm changes.
     */
    @Override
    public void onAlarmStateChanged(DeviceInfo device) {

    }

    @Override
    public void onAudioBackChannelUpdated(DeviceInfo device) {

    }

    /**
     * Firmware updates are saved at once, with false as the second argument to updateDevice.
     */
    @Override
    public void onFirmwareVersionUpdated(DeviceInfo device) {
        Database.updateDevice(device, false);
    }

    @Override
    public void onEndOfStream(DeviceInfo device) {

    }

    @Override
    public void onPanicStateChanged(DeviceInfo device, boolean isPanic) {

    }

    /**
     * Empty: this screen does not use playback frames.
     */
    @Override
    public void onPlayAv(long handle, int channel, int avType, int size, int codec,
                         int fps, int bitrate, int timestamp, int captureMode, int width, int height, boolean decodeSucceeded) {

    }

    @Override
    public void onPosTextReceived(DeviceInfo device, boolean isPannel, int language, String text) {

    }

    @Override
    public void onRecordStateChanged(DeviceInfo device, boolean isRecord) {

    }

    @Override
    public void onSearchDiEnd(DeviceInfo device) {

    }

    @Override
    public void onSearchReiEnd(DeviceInfo device) {

    }

    @Override
    public void onVideoLoss(DeviceInfo device, int cvbsLossState) {

    }

    private void initDraUtils() {
        // Creates the handler before any step can be posted, so startNextProcess always has one.
        draUtil = DraUtil.getInstance(getBaseContext());
        handler = new Handler(Looper.getMainLooper(), this::onDraMessage);
        // A saved device that supports push reads its current push settings from the device.
        if (editDevice.uuid != null && editDevice.isPushSupport) {
            // Makes the first step read the current push settings from the device.
            editDevice.hasGetPushSettingFlag = true;
            startNextProcess(editDevice);
        }
    }

    /**
     * Copies the push form into the device and starts the push sequence. Returns false when the
     * device does not support push, so the screen closes at once.
     */
    private boolean updateInfoIntoDevice() {
        if (!editDevice.isPushSupport) {
            return false;
        }
        // The form is copied only when valid push settings exist; otherwise the sequence only
        // connects and registers the token.
        if (editDevice.pushSettingInfo != null && editDevice.pushSettingInfo.isValid()) {
            editDevice.pushSettingInfo.pushAlarmFlag = pushNotiSpinner.getSelectedItemPosition();
            // The interval position is in minutes and stored in seconds; for example, position 3
            // gives 180.
            editDevice.pushSettingInfo.eventInterval = intervalSpinner.getSelectedItemPosition() * 60;
            // Only bit 0 changes and the other bits are kept. For example, 0x06 with the box
            // checked becomes 0x07, and 0x07 unchecked becomes 0x06.
            editDevice.pushSettingInfo.systemConfig = (byte) ((editDevice.pushSettingInfo.systemConfig & ~0x1)
                    | (hddErrorCheck.isChecked() ? 0x1 : 0));
            // Tells execDvrProcess to send these settings with setPushEventSetting.
            editDevice.hasPushNotiSettingFlag = true;
        }
        startNextProcess(editDevice);
        return true;
    }
}
