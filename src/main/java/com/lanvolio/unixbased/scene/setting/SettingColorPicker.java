/*
 * Builds the color dialog content and keeps two color choices, one for the viewer background and
 * one for the OSD, each held as a base picker color plus a brightness offset (bar progress minus
 * 100). The radio buttons choose which target the color image and the brightness bar edit.
 * Touching the image sets the base color, moving the bar sets the offset, and both refresh the
 * previews through getPickerColor. Construction loads saved values, and save writes back both the
 * blended final colors and the base/offset pairs so the next dialog can restore them.
 */
package com.lanvolio.unixbased.scene.setting;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.SeekBar;

import com.lanvolio.unixbased.R;
import com.lanvolio.unixbased.data.Localization;
import com.lanvolio.unixbased.data.OEMSetting;
import com.lanvolio.unixbased.data.Preference;
import com.lanvolio.unixbased.libs.DebugUtils;

public class SettingColorPicker {
    private static final String TAG = "3R_Setting";

    private final View view;
    private RadioButton backgroundRadio;
    private SeekBar brightnessBar;
    private View bgPreview;
    private ImageView osdPreview;

    private int bgPickColor;
    private int bgPickBrightness;
    private int osdPickColor;
    private int osdPickBrightness;

    private class PickerListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Reads the pixel under the finger from the image's bitmap, using the touch
            // coordinates as bitmap coordinates; a touch outside the bitmap is not consumed.
            Bitmap bitmap = ((BitmapDrawable)((ImageView)v).getDrawable()).getBitmap();
            if (bitmap == null) return false;

            int x = (int)event.getX();
            int y = (int)event.getY();
            if (x < 0 || x >= bitmap.getWidth() || y < 0 || y >= bitmap.getHeight()) return false;

            int c = bitmap.getPixel(x, y);
            // Ignore fully transparent pixels
            if ((c & ~0xffffff) == 0) return true;
            // Pure white becomes mid gray 0xff808080 with the bar at 200 (offset +100), which
            // getPickerColor blends back to white: 128 + 127 × 1.0 = 255 per channel. Any other
            // pixel is made opaque and the bar is reset to 100, the neutral offset.
            if (c == 0xffffffff) {
                c = 0xff808080;
                brightnessBar.setProgress(200);
            } else {
                c = 0xff000000 | c;
                brightnessBar.setProgress(100);
            }

            // The touch edits whichever target the background radio selects.
            if (backgroundRadio.isChecked()) {
                bgPickColor = c;
            } else {
                osdPickColor = c;
            }

            // The bar's gradient is recolored for the new base before the previews are redrawn.
            updateBrightness();
            updatePreview();
            return true;
        }
    }

    private class BrightnessListener implements SeekBar.OnSeekBarChangeListener {
        @Override
        public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
            // Subtracting 100 from the progress gives the offset: progress 100 is neutral, 0 gives
            // -100 and 200 gives +100.
            if (backgroundRadio.isChecked()) {
                bgPickBrightness = i -100;
            } else {
                osdPickBrightness = i -100;
            }
            updatePreview();
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    }

    /**
     * Order matters: initColorPicker reads the radio set up by initRadioButtons and the values
     * loaded by initPreview.
     */
    public SettingColorPicker(Context context) {
        view = View.inflate(context, R.layout.popup_color_picker, null);
        initRadioButtons();
        initPreview(context);
        initColorPicker();
    }

    private void initRadioButtons() {
        // Check listener
        CompoundButton.OnCheckedChangeListener listener = (buttonView, isChecked) -> {
            if (backgroundRadio.isChecked()) {
                brightnessBar.setProgress(bgPickBrightness + 100);
            } else {
                brightnessBar.setProgress(osdPickBrightness + 100);
            }
            updateBrightness();
        };

        // Init radio button
        backgroundRadio = view.findViewById(R.id.bg_color_check);
        RadioButton osdRadio = view.findViewById(R.id.osd_color_check);
        backgroundRadio.setText(Localization.string("l10n_setting_bg_color"));
        backgroundRadio.setOnCheckedChangeListener(listener);
        osdRadio.setText(Localization.string("l10n_setting_osd_color"));
        osdRadio.setOnCheckedChangeListener(listener);
    }

    private void initPreview(Context context) {
        SharedPreferences preference = Preference.getPreference(context);
        // The final colors feed the previews, while the picker base and offset seed the editable
        // state; offsets default to 90 for the background and 100 for the OSD.
        int bgColor          = preference.getInt("viewerBackgroundColor", OEMSetting.DEFAULT_BACKGROUND_COLOR);
        int textColor        = preference.getInt("viewerOsdColor", OEMSetting.DEFAULT_OSD_COLOR);
        int bgPickerColor    = preference.getInt("viewerBackgroundPicker", OEMSetting.DEFAULT_BACKGROUND_PICKER);
        int bgPickerBright   = preference.getInt("viewerBackgroundBright", 90);
        int textPickerColor  = preference.getInt("viewerOsdPicker", OEMSetting.DEFAULT_OSD_PICKER);
        int textPickerBright = preference.getInt("viewerOsdBright", 100);

        // Make preview view
        bgPreview = view.findViewById(R.id.preview_bg_color);
        osdPreview = view.findViewById(R.id.preview_text_color);
        // Alpha is forced to opaque on the loaded colors.
        bgPreview.setBackgroundColor(0xff000000 | bgColor);
        // The OSD preview is tinted with MULTIPLY, so the image's light areas take on the OSD
        // color.
        osdPreview.setColorFilter(0xff000000 | textColor, android.graphics.PorterDuff.Mode.MULTIPLY);

        bgPickColor = bgPickerColor;
        bgPickBrightness = bgPickerBright;
        osdPickColor = textPickerColor;
        osdPickBrightness = textPickerBright;

    }

    private void initColorPicker() {
        // Init color picker
        ImageView colorPicker = view.findViewById(R.id.color_picker);
        colorPicker.setOnTouchListener(new PickerListener());

        // Init brightness bar
        brightnessBar = view.findViewById(R.id.brightness_bar);
        // The initial position comes from whichever radio the layout leaves checked.
        if (backgroundRadio.isChecked()) {
            brightnessBar.setProgress(bgPickBrightness + 100);
        } else {
            brightnessBar.setProgress(osdPickBrightness + 100);
        }
        brightnessBar.setOnSeekBarChangeListener(new BrightnessListener());

        // The gradient runs black, base color, white, matching getPickerColor: progress 0 gives
        // black, 100 the base color and 200 white.
        int[] colors = new int[]{ 0xff000000, bgPickColor, 0xffffffff};
        GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, colors);
        brightnessBar.setProgressDrawable(gradient);
    }

    public View getView() {
        return view;
    }

    /**
     * Stores each final blended color together with the base and offset that produced it, under
     * the six keys initPreview reads; apply() writes asynchronously.
     */
    public void save(Context context) {
        SharedPreferences preference = Preference.getPreference(context);
        int bgColor     = getPickerColor(bgPickColor, bgPickBrightness);
        int textColor   = getPickerColor(osdPickColor, osdPickBrightness);

        if (DebugUtils.isDebugMode) {
            Log.i(TAG, "Save colors");
            Log.v(TAG, "Background color: " + bgColor);
            Log.v(TAG, "Background picker: " + bgPickColor);
            Log.v(TAG, "Background bright: " + bgPickBrightness);
            Log.v(TAG, "OSD color: " + textColor);
            Log.v(TAG, "OSD picker: " + osdPickColor);
            Log.v(TAG, "OSD bright: " + osdPickBrightness);
        }

        preference.edit()
                .putInt("viewerBackgroundColor", bgColor).putInt("viewerBackgroundPicker", bgPickColor).putInt("viewerBackgroundBright", bgPickBrightness)
                .putInt("viewerOsdColor", textColor).putInt("viewerOsdPicker", osdPickColor).putInt("viewerOsdBright", osdPickBrightness)
                .apply();
    }

    /**
     * Recolors the bar's existing gradient for the selected target and sets it back on the bar.
     */
    private void updateBrightness() {
        int[] colors = new int[] {0xff000000, backgroundRadio.isChecked() ? bgPickColor : osdPickColor, 0xffffffff};
        GradientDrawable gradient = (GradientDrawable) brightnessBar.getProgressDrawable();
        gradient.setColors(colors);
        brightnessBar.setProgressDrawable(gradient);
    }

    private void updatePreview() {
        int bgColor  = getPickerColor(bgPickColor, bgPickBrightness);
        int txtColor = getPickerColor(osdPickColor, osdPickBrightness);
        bgPreview.setBackgroundColor(bgColor);
        osdPreview.setColorFilter(txtColor, android.graphics.PorterDuff.Mode.MULTIPLY);
    }

    // Positive brightness blends toward white, negative toward black
    private int getPickerColor(int pickerColor, int bright) {
        // The input's alpha is dropped and the result is opaque. With offset +50 on 0x4080c0, red
        // is 64 + 191 × 0.5 = 159, green 128 + 127 × 0.5 = 191 and blue 192 + 63 × 0.5 = 223 after
        // truncation. With -50 the factor becomes 0.5 and each channel is halved. Channels stay
        // within 0..255 only while the offset is within -100..100.
        int r = (pickerColor & 0xff0000) >> 16;
        int g = (pickerColor & 0xff00  ) >>  8;
        int b = (pickerColor & 0xff    )      ;

        int danger_r = 0xff - r;
        int danger_g = 0xff - g;
        int danger_b = 0xff - b;
        float weak = ((float)bright) * 0.01F;

        if (weak > 0) {
            r =(int)(r + (danger_r) * weak);
            g =(int)(g + (danger_g) * weak);
            b =(int)(b + (danger_b) * weak);
        } else if (weak < 0) {
            weak = 1F + weak;
            r =(int)(r * weak);
            g =(int)(g * weak);
            b =(int)(b * weak);
        }

        return 0xff000000 | (r << 16) | (g << 8) | b;
    }

}
