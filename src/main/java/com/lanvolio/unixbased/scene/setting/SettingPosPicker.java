/*
 * Builds a popup view for choosing the color, brightness and size of the POS text, with a live
 * preview, and stores the choice in shared preferences. The constructor inflates the layout, loads
 * the stored pick color, brightness and size into fields, and then wires a touch listener on a
 * color image and two seek bars. Each listener updates those fields and redraws the preview
 * through getPickerColor. The caller shows getView() and must call save to persist the result;
 * nothing is written before that. Brightness is held as an offset, and the brightness bar shows it
 * as that offset plus 100.
 */
package com.lanvolio.unixbased.scene.setting;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lanvolio.unixbased.R;
import com.lanvolio.unixbased.data.Localization;
import com.lanvolio.unixbased.data.OEMSetting;
import com.lanvolio.unixbased.data.Preference;

/**
 * Popup view for picking the POS text color, brightness and size
 */
public class SettingPosPicker {

    /**
     * Font size is the size slider's progress plus this offset, so progress 0 gives size 30 and
     * progress 40 gives size 70.
     */
    private static final int MIN_FONT_SIZE = 30;

    private final View view;
    private ImageView posPreview;
    private TextView fontSizeText;
    private SeekBar brightnessBar;
    /**
     * Base color picked from the image before brightness is applied; it is saved under
     * viewerPosPicker.
     */
    private int posPickColor;
    /**
     * Brightness offset equal to bar progress minus 100: positive values blend toward white,
     * negative toward black, and 0 leaves the base color unchanged.
     */
    private int posPickBrightness;
    private int posFontSize;

    private class PickerListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent e) {
            // image should be ImageView
            ImageView iv = (ImageView) v;
            // The touch position in view coordinates is used directly as the bitmap pixel
            // position; a position outside the bitmap returns false and the event is not consumed.
            Bitmap bitmap = ((BitmapDrawable) iv.getDrawable()).getBitmap();
            if (bitmap == null)
                return false;

            int x = (int) e.getX();
            int y = (int) e.getY();
            if (x < 0 || x >= bitmap.getWidth() || y < 0 || y >= bitmap.getHeight())
                return false;

            int color = bitmap.getPixel(x, y);
            // ignore transparent pixels
            if ((color & 0xff000000) == 0)
                return true;

            // Opaque white is stored as mid gray with the bar at 200, which is brightness +100.
            // getPickerColor then gives 128 + 127 = 255 per channel, so the preview shows white
            // while the bar can still move through gray.
            if (color == Color.WHITE) {
                brightnessBar.setProgress(200);
                color = 0xff808080;
            } else {
                // Any other color is made fully opaque and the bar is reset to 100, which is
                // brightness 0, so the color shows unchanged.
                color |= 0xff000000;
                brightnessBar.setProgress(100);
            }
            // setProgress above can fire BrightnessListener, which redraws with the old
            // posPickColor; the new color is stored only after that, so this updatePreview draws
            // it, and updateBrightness recolors the bar's gradient.
            posPickColor = color;
            updateBrightness();
            updatePreview();

            return true;
        }
    }

    private class BrightnessListener implements SeekBar.OnSeekBarChangeListener {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Progress 150 gives brightness +50; progress 100 gives 0.
            posPickBrightness = progress - 100;
            updatePreview();
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    }

    private class FontSizeListener implements SeekBar.OnSeekBarChangeListener {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            posFontSize = progress + MIN_FONT_SIZE;
            // Progress 40 gives size 70, and the label shows it through a localized format string.
            fontSizeText.setText(Localization.string("l10n_setting_pos_size", posFontSize));
            updatePreview();
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    }

    public SettingPosPicker(final Context context) {
        /*
         * initialize
         */
        // inflate layout
        view = View.inflate(context, R.layout.popup_pos_picker, null);
        // initPreview must run first. It sets posPreview and loads posPickColor, posPickBrightness
        // and posFontSize, which the picker, the slider and updatePreview all read.
        initPreview(context);
        initColorPicker();
        initSizeSlider();
        updatePreview();
    }

    /*
     * functions which handle setting parameters
     */
    private void initPreview(final Context context) {
        SharedPreferences preference = Preference.getPreference(context);

        // setting background and front text color
        int bgColor = preference.getInt("viewerBackgroundColor", OEMSetting.DEFAULT_BACKGROUND_COLOR);
        int textColor = preference.getInt("viewerPosColor", OEMSetting.DEFAULT_OSD_COLOR);
        int pickColor = preference.getInt("viewerPosPicker", OEMSetting.DEFAULT_OSD_PICKER);
        int bright = preference.getInt("viewerPosBright", 100);
        posFontSize = preference.getInt("viewerPosSize", 70);
        // pos preview
        View bgPreview = view.findViewById(R.id.preview_bg_color);
        posPreview = view.findViewById(R.id.preview_text_color);
        // set initial color
        bgPreview.setBackgroundColor(0xff000000 | bgColor);
        // This filter uses the stored text color, but the constructor's final updatePreview
        // replaces it with one computed from the stored pick color and brightness.
        posPreview.setColorFilter(0xff000000 | textColor, PorterDuff.Mode.MULTIPLY);
        posPickColor = pickColor;
        posPickBrightness = bright;
    }

    private void initColorPicker() {
        // picker
        ImageView picker = view.findViewById(R.id.color_picker);
        picker.setOnTouchListener(new PickerListener());
        // brightness bar
        brightnessBar = view.findViewById(R.id.brightness_bar);
        // Progress is set before the listener is attached, so no callback fires during setup; the
        // gradient runs black, pick color, white, matching the color change along the bar.
        brightnessBar.setProgress(posPickBrightness + 100);
        brightnessBar.setOnSeekBarChangeListener(new BrightnessListener());
        int[] colors = {0xff000000, posPickColor, 0xffffffff};
        GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, colors);
        brightnessBar.setProgressDrawable(drawable);
    }

    private void initSizeSlider() {
        SeekBar bar = view.findViewById(R.id.size_slider);
        // Progress is set before the listener is added, so FontSizeListener cannot run before
        // fontSizeText is assigned below.
        bar.setProgress(posFontSize - MIN_FONT_SIZE);
        bar.setOnSeekBarChangeListener(new FontSizeListener());
        String text = Localization.string("l10n_setting_pos_size", posFontSize);
        fontSizeText = view.findViewById(R.id.size_text);
        fontSizeText.setText(text);
    }

    public View getView() {
        return view;
    }

    public void save(final Context context) {
        SharedPreferences preference = Preference.getPreference(context);
        // The saved text color is the pick color with brightness applied. Pick color and
        // brightness are also stored separately so the picker reopens in the same state.
        int textColor = getPickerColor(posPickColor, posPickBrightness);
        preference.edit()
                .putInt("viewerPosColor", textColor)
                .putInt("viewerPosPicker", posPickColor)
                .putInt("viewerPosBright", posPickBrightness)
                .putInt("viewerPosSize", posFontSize)
                .apply();
    }

    /*
     * functions which calculate color
     */
    private void updateBrightness() {
        int[] colors = {0xff000000, posPickColor, 0xffffffff};
        // The cast holds because initColorPicker installed a GradientDrawable as the progress
        // drawable; that same drawable is recolored and set again.
        GradientDrawable drawable = (GradientDrawable) brightnessBar.getProgressDrawable();
        drawable.setColors(colors);
        brightnessBar.setProgressDrawable(drawable);
    }

    private void updatePreview() {
        int color = getPickerColor(posPickColor, posPickBrightness);
        posPreview.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
        // Scale is size divided by 100: the default 70 shrinks the preview to 0.7, and the minimum
        // 30 shrinks it to 0.3.
        posPreview.setScaleX(posFontSize * 0.01f);
        posPreview.setScaleY(posFontSize * 0.01f);
    }

    // Positive brightness blends toward white, negative toward black
    private int getPickerColor(int base, int bright) {
        // Alpha in the base color is dropped, and the returned color is always opaque.
        int red = (base & 0x00ff0000) >> 16;
        int green = (base & 0x0000ff00) >> 8;
        int blue = (base & 0x000000ff);
        int redVari = 255 - red;
        int greenVari = 255 - green;
        int blueVari = 255 - blue;
        float brightness = bright * 0.01f;

        // Example for a red channel of 200: at +50 it becomes 200 + (int)(55 * 0.5) = 227, and at
        // -40 the factor is 0.6, giving 120. At +100 it becomes 255, and at -100 it becomes 0.
        if (brightness > 0) {
            red += (int) (redVari * brightness);
            green += (int) (greenVari * brightness);
            blue += (int) (blueVari * brightness);
        } else if (brightness < 0) {
            brightness += 1;
            // Each compound assignment truncates the float product back to an int, so 200 * 0.6
            // gives 120.
            red *= brightness;
            green *= brightness;
            blue *= brightness;
        }

        return 0xff000000 | (red << 16) | (green << 8) | blue;
    }
}
