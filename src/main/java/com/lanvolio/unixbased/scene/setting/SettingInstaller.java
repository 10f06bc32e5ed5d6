/*
 * Lets the user edit five installer contact fields (name, phone, address, email, web site) and
 * stores them in shared preferences. onCreate builds the screen in a fixed order: first the back
 * and save buttons, then the fields filled from preferences with one shared change watcher, then
 * the localized labels. The isSettingChanged flag is set by that watcher. It decides whether
 * leaving the screen closes it at once or first asks in a dialog whether to save. Saving writes
 * all five fields together, clears the flag, signals GlobalVariables and finishes the activity.
 */
package com.lanvolio.unixbased.scene.setting;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvolio.unixbased.R;
import com.lanvolio.unixbased.data.GlobalVariables;
import com.lanvolio.unixbased.data.Localization;
import com.lanvolio.unixbased.data.Preference;
import com.lanvolio.unixbased.libs.CommonUtils;
import com.lanvolio.unixbased.libs.CompatibleUtils;
import com.lanvolio.unixbased.utils.DSActivity;

/**
 * Setting Installer information class
 */

public class SettingInstaller extends DSActivity {
    /**
     * The five inputs match the preference keys installerName, installerPhone, installerEmail,
     * installerAddress and installerWebSite, which initInfo reads and saveInstallerInfo writes.
     */
    private EditText inputName = null;
    private EditText inputPhone = null;
    private EditText inputEmail = null;
    private EditText inputAddress = null;
    private EditText inputWebSite = null;
    private Button saveButton = null;
    /**
     * Set by any text edit in the five fields and cleared only after a save; while it is true,
     * leaving the screen goes through showSavePopup instead of closing.
     */
    private boolean isSettingChanged;

    @Override
    public void onBackPressed() {
        // The hardware back key follows the same rule as the on-screen back button set up in
        // initButton.
        if (isSettingChanged)
            showSavePopup();
        else
            super.onBackPressed();
    }

    /*
     * initialize
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_installer);
        CommonUtils.setLandscapeSupport(this);
        CompatibleUtils.setIndicatorColorRes(this, R.color.indicator_color_light);
        isSettingChanged = false;
        // When checkStaticInvalidation reports true, the application is restarted and the method
        // returns before any button, field or listener is set up.
        if (checkStaticInvalidation()) {
            restartApplication();
            return;
        }
        initButton();
        initInfo();
        uiLocalization();
    }

    /*
     * UI functions
     */
    private void initButton() {
        ImageButton backButton = findViewById(R.id.back_btn);
        backButton.setOnClickListener(v -> {
            if (isSettingChanged)
                showSavePopup();
            else
                finish();
        });
        // Save button
        saveButton = findViewById(R.id.save_btn);
        saveButton.setText(Localization.string("l10n_save"));
        // All saving goes through this button: the positive choice in showSavePopup clicks it in
        // code, so both routes run saveInstallerInfo.
        saveButton.setOnClickListener(v -> saveInstallerInfo());
    }

    private void initInfo() {
        // One watcher instance is shared by all five fields and sets the flag on any change, even
        // one that restores the original text.
        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                isSettingChanged = true;
            }

            @Override
            public void afterTextChanged(Editable s) {}
        };
        // A missing key yields null, which setText shows as an empty field; after a save the key
        // holds an empty string instead.
        SharedPreferences preference = Preference.getPreference(getBaseContext());
        String inputNameString = preference.getString("installerName", null);
        String inputPhoneString = preference.getString("installerPhone", null);
        String inputAddressString = preference.getString("installerAddress", null);
        String inputEmailString = preference.getString("installerEmail", null);
        String inputWebSiteString = preference.getString("installerWebSite", null);
        inputName = findViewById(R.id.name_input);
        inputName.setHint(Localization.string("l10n_name_hint"));
        inputName.setText(inputNameString);
        // setText runs before the watcher is attached to each field, so filling in stored values
        // does not mark the screen as changed.
        inputName.addTextChangedListener(textWatcher);
        inputPhone = findViewById(R.id.phone_input);
        inputPhone.setHint(Localization.string("l10n_phone_hint"));
        inputPhone.setText(inputPhoneString);
        // The platform's phone formatting watcher is added before the change watcher, and its
        // reformatting edits also set the flag.
        inputPhone.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
        inputPhone.addTextChangedListener(textWatcher);
        inputAddress = findViewById(R.id.address_input);
        inputAddress.setHint(Localization.string("l10n_address_hint"));
        inputAddress.setText(inputAddressString);
        inputAddress.addTextChangedListener(textWatcher);
        inputEmail = findViewById(R.id.email_input);
        inputEmail.setHint(Localization.string("l10n_email_hint"));
        inputEmail.setText(inputEmailString);
        inputEmail.addTextChangedListener(textWatcher);
        inputWebSite = findViewById(R.id.website_input);
        inputWebSite.setHint(Localization.string("l10n_website_hint"));
        inputWebSite.setText(inputWebSiteString);
        inputWebSite.addTextChangedListener(textWatcher);
    }

    // Setting UI localization
    private void uiLocalization() {
        TextView heading = findViewById(R.id.title_text);
        heading.setText(Localization.string("l10n_installer_info"));
        TextView name = findViewById(R.id.name_text);
        name.setText(Localization.string("l10n_name_hint"));
        TextView phone = findViewById(R.id.phone_text);
        phone.setText(Localization.string("l10n_phone_hint"));
        TextView address = findViewById(R.id.address_text);
        address.setText(Localization.string("l10n_address_hint"));
        TextView email = findViewById(R.id.email_text);
        email.setText(Localization.string("l10n_email_hint"));
        TextView webSite = findViewById(R.id.website_text);
        webSite.setText(Localization.string("l10n_website_hint"));
        TextView hint = findViewById(R.id.installer_info_hint);
        hint.setText(Localization.string("l10n_installer_desc"));
    }

    private void showSavePopup() {
        new AlertDialog.Builder(this)
                .setTitle(Localization.string("l10n_modify_member_info"))
                .setMessage(Localization.string("l10n_save_member_info"))
                .setPositiveButton(Localization.string("l10n_okay"),
                        (dialog, which) -> {
                            // The click runs saveInstallerInfo, which stores the values and
                            // finishes the activity; the popup only appears while the flag is
                            // true, so the no-change branch is not reached from here.
                            saveButton.performClick();
                            dialog.dismiss();
                        })
                .setNegativeButton(Localization.string("l10n_cancel"),
                        (dialog, which) -> {
                            // Cancel discards the edits: the activity finishes without writing any
                            // preference.
                            dialog.dismiss();
                            finish();
                        })
                .show();
    }

    // Save installer info
    private void saveInstallerInfo() {
        // With nothing changed, the method only shows a toast and returns, and the activity stays
        // open.
        if (!isSettingChanged) {
            CommonUtils.centerToast(getBaseContext(),
                    Localization.string("l10n_no_setting_changed"), Toast.LENGTH_SHORT);
            return;
        }
        // Save changed information
        Preference.getPreference(getBaseContext()).edit()
                .putString("installerName", inputName.getText().toString())
                .putString("installerPhone", inputPhone.getText().toString())
                .putString("installerAddress", inputAddress.getText().toString())
                .putString("installerEmail", inputEmail.getText().toString())
                .putString("installerWebSite", inputWebSite.getText().toString()).apply();
        // The five values above are written in one batch with apply(), which updates the in-memory
        // preferences at once and persists them in the background.
        CommonUtils.centerToast(getBaseContext(),
                Localization.string("l10n_setting_changed"), Toast.LENGTH_SHORT);
        // Clearing the flag before finishing keeps the back paths from showing the popup again;
        // the change is then recorded through GlobalVariables.
        isSettingChanged = false;
        GlobalVariables.setSettingStateChanged();
        finish();
    }
}
