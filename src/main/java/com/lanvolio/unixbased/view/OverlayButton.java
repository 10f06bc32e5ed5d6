/*
 * Pops groups of buttons out of an anchor view inside a full-frame overlay. show() pads the frame
 * so that its children start at the anchor's screen position. Upper buttons then animate upward in
 * stacks and lower buttons animate downward below the anchor, while the whole frame fades in.
 * hide() slides every button back to the anchor and fades the frame out. AnimListener reads the
 * shared isShowAnim flag to make the frame invisible after a hide and to report which animation
 * ended. An anchor must be set before show() or hide() does anything, and clear() removes it
 * again.
 */
package com.lanvolio.unixbased.view;

import android.animation.Animator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnticipateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;

import com.lanvolio.unixbased.libs.CommonUtils;

public class OverlayButton extends FrameLayout {

    private static final String TAG = "DS_OverlayButton";
    /**
     * Used as the overshoot tension when showing and as the anticipate tension when hiding, so
     * both animations bounce by the same amount.
     */
    private static final float BOUNCE_TENSION = 2.0f;
    private static final int ROW_COUNT_PORTRAIT = 10;
    /**
     * Most upper buttons stacked in one column before showUpperButtons restarts at the anchor's
     * top; show() passes this value as its row count.
     */
    private static final int ROW_COUNT_LANDSCAPE = 10;

    public interface OnOverlayListener {
        public void onButtonClicked(View button);
        public void onAnimationFinished(boolean isShowAnim);
    }

    private View anchor = null;
    private OnOverlayListener listener;
    private Button[] upperButtons;
    private Button[] lowerButtons;
    private ClickListener clickListener;
    /**
     * Written by show() and hide() just before the frame's alpha animation starts, so AnimListener
     * can tell which animation has ended.
     */
    private boolean isShowAnim = false;

    /**
     * Pixel value added to the left padding in show() and subtracted from each upper button's X
     * translation.
     */
    private int indentOffset = 0;
    /**
     * Pixel gap left between consecutive stacked buttons, both above and below the anchor.
     */
    private int buttonOffset = 0;

    public OverlayButton(Context context) {
        super(context);
        initialize();
    }

    public OverlayButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public OverlayButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize();
    }

    public OverlayButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initialize();
    }

    /**
     * The listener and the 200 ms duration are set once on this view's own ViewPropertyAnimator,
     * which show() and hide() both reuse. The touch listener returns true, so the overlay consumes
     * every touch that reaches it, and lifting a finger anywhere on it hides the overlay.
     */
    private void initialize() {
        this.setClipToPadding(false);
        clickListener = new ClickListener();

        AnimListener animListener = new AnimListener();
        this.animate().setListener(animListener).setDuration(200);
        this.setOnTouchListener((v, event) -> {
            if(event.getAction() == MotionEvent.ACTION_UP) {
                hide();
            }
            return true;
        });
    }

    public void setOnOverlayListener(OnOverlayListener listener) {
        this.listener = listener;
    }

    public void setAnchor(View anchor) {
        this.anchor = anchor;
    }

    /**
     * The buttons become children of this frame with wrap-content size, and the array is kept for
     * later layout and renaming.
     */
    public void setUpperButtons(Button... buttons) {
        upperButtons = buttons;
        LayoutParams param = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        for(Button button : buttons) {
            addView(button, param);
            button.setOnClickListener(clickListener);
        }
    }

    public void setLowerButtons(Button... buttons) {
        lowerButtons = buttons;
        LayoutParams param = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        for(Button button : buttons) {
            addView(button, param);
            button.setOnClickListener(clickListener);
        }
    }

    /**
     * Titles are matched by index: extra titles are ignored, and buttons without a matching title
     * keep their current text.
     */
    public void renameUpperButtons(String... titles) {
        if(upperButtons == null) return;

        for(int i = 0; i < upperButtons.length; i++) {
            if(i < titles.length) {
                upperButtons[i].setText(titles[i]);
            }
        }
    }

    public void renameLowerButtons(String... titles) {
        if(lowerButtons == null) return;

        for(int i = 0; i < lowerButtons.length; i++) {
            if(i < titles.length) {
                lowerButtons[i].setText(titles[i]);
            }
        }
    }

    /**
     * Each upper button's tag must be an Integer, because the cast and unboxing run on every
     * button; every button whose tag equals tagNum is updated, not only the first.
     */
    public void selectUpperButton(int tagNum, boolean selected) {
        if(upperButtons == null) return;

        for(Button button : upperButtons) {
            if((Integer)button.getTag() == tagNum) {
                button.setSelected(selected);
            }
        }

    }

    public void selectLowerButton(int tagNum, boolean selected) {
        if(lowerButtons == null) return;

        for(Button button : lowerButtons) {
            if((Integer)button.getTag() == tagNum) {
                button.setSelected(selected);
            }
        }
    }

    /**
     * The dp value is converted with CommonUtils.dp and truncated to whole pixels.
     */
    public void setIndentOffsetDp(int dp) {
        indentOffset = (int) CommonUtils.dp(dp);
    }

    public void setButtonOffsetDp(int dp) {
        buttonOffset = (int) CommonUtils.dp(dp);
    }

    /**
     * A group that was never set counts as zero.
     */
    public int size() {

        int length = 0;

        if(upperButtons != null) {
            length += upperButtons.length;
        }

        if(lowerButtons != null) {
            length += lowerButtons.length;
        }

        return length;
    }

    /**
     * With the anchor gone, show() and hide() return at once until setAnchor is called again.
     */
    public void clear() {
        anchor = null;
        upperButtons = null;
        lowerButtons = null;
        removeAllViews();
    }

    /**
     * The padding moves the children's origin onto the anchor's top-left corner. For example, with
     * the anchor on screen at (300, 800), this view at (0, 100) and an indentOffset of 10, the
     * padding becomes left 310 and top 700.
     */
    public void show() {
        if(anchor == null) return;

        int[] anchorPoint = new int[2];
        anchor.getLocationOnScreen(anchorPoint);

        int[] point = new int[2];
        getLocationOnScreen(point);
        this.setPadding(anchorPoint[0] - point[0] + indentOffset, anchorPoint[1] - point[1], 0, 0);

        int current = getContext().getResources().getConfiguration().orientation;
        int rowCount = ROW_COUNT_LANDSCAPE;

        float alignWidth = CommonUtils.dp(160);
        alignHorizontal(rowCount, alignWidth, upperButtons);

        OvershootInterpolator interpolator = new OvershootInterpolator(BOUNCE_TENSION);
        // The flag is set before any animation starts, so the end listener will treat this run as
        // a show.
        isShowAnim = true;

        showUpperButtons(interpolator, rowCount);
        showLowerButtons(interpolator);

        // Alpha is reset to 0 before the view becomes visible so the fade starts fully
        // transparent.
        setAlpha(0);
        setVisibility(VISIBLE);
        animate().setInterpolator(interpolator).alpha(1).start();
    }

    public void hide() {
        if(anchor == null) return;

        AnticipateInterpolator interpolator = new AnticipateInterpolator(BOUNCE_TENSION);
        isShowAnim = false;

        hideUpperButtons(interpolator);
        hideLowerButtons(interpolator);

        animate().setInterpolator(interpolator).alpha(0).start();
    }

    /**
     * Each button is measured and then animated upward from the anchor's top, with stacks growing
     * by the button height plus buttonOffset. For example, with 40 px buttons and a 5 px offset,
     * the tops are -40, -85 and -130. After rowCount buttons, currentTop returns to 0 and the next
     * button starts again just above the anchor.
     */
    private void showUpperButtons(Interpolator interpolator, int rowCount) {
        if(upperButtons == null || upperButtons.length < 1) return;

        int screenWidth = getResources().getDisplayMetrics().widthPixels;
        int screenHeight = getResources().getDisplayMetrics().heightPixels;

        int count = rowCount;
        float alignWidth = CommonUtils.dp(50);
        int currentTop = 0;
        for(int i = 0, length = upperButtons.length; i < length; i++) {
            Button button = upperButtons[i];
            button.measure(screenWidth, screenHeight);

            int top = currentTop - button.getMeasuredHeight();
            button.setTranslationX(-button.getMeasuredWidth() - indentOffset + alignWidth);
            button.setTranslationY(0);
            button.animate().setInterpolator(interpolator).setDuration(200).translationY(top).start();

            currentTop = top - buttonOffset;
            count--;
            // start a new column once the current one is full
            if(count < 1) {
                count = rowCount;
                currentTop = 0;
            }
        }
    }

    /**
     * The first button lands at the anchor's height, just below it. Each later button sits lower
     * by the previous button's measured height plus buttonOffset; for example, with a 60 px
     * anchor, 40 px buttons and a 5 px offset, the targets are 60, 105 and 150.
     */
    private void showLowerButtons(Interpolator interpolator) {
        if(lowerButtons == null || lowerButtons.length < 1) return;

        int screenWidth = getResources().getDisplayMetrics().widthPixels;
        int screenHeight = getResources().getDisplayMetrics().heightPixels;

        int currentTop = anchor.getHeight();
        for(int i = 0, length = lowerButtons.length; i < length; i ++) {
            Button button = lowerButtons[i];
            button.setTranslationY(0);
            button.animate().setInterpolator(interpolator).setDuration(200).translationY(currentTop).start();

            button.measure(screenWidth, screenHeight);
            currentTop += button.getMeasuredHeight() + buttonOffset;
        }
    }

    /**
     * Returning to translationY 0 places the buttons back at the anchor's top, so they collapse
     * onto the anchor while the frame fades.
     */
    private void hideUpperButtons(Interpolator interpolator) {
        if(upperButtons == null || upperButtons.length < 1) return;

        for(Button button : upperButtons) {
            button.animate().setInterpolator(interpolator).setDuration(200).translationY(0).start();
        }
    }

    private void hideLowerButtons(Interpolator interpolator) {
        if(lowerButtons == null || lowerButtons.length < 1) return;

        for(Button button : lowerButtons) {
            button.animate().setInterpolator(interpolator).setDuration(200).translationY(0).start();
        }
    }

    /**
     * Walks the views from last to first and gives each group of maxBtnInRow views the same X,
     * which grows by alignDistance for every group. For example, with a maximum of 2, a distance
     * of 100 and five views, views[4] and views[3] get 0, views[2] and views[1] get 100, and
     * views[0] gets 200.
     */
    private void alignHorizontal(int maxBtnInRow, float alignDistance, View... views) {
        if(views == null) return;

        int count = maxBtnInRow;
        float currentLeft = 0;
        for(int i = views.length; i > 0; i--) {
            View v = views[i - 1];
            v.setTranslationX(currentLeft);
            count--;
            if(count < 1) {
                count = maxBtnInRow;
                currentLeft += alignDistance;
            }
        }
    }

    /**
     * Attached only to the frame's own animator, so it fires on the fade, not on the individual
     * button animations.
     */
    private class AnimListener implements Animator.AnimatorListener {

        @Override
        public void onAnimationStart(Animator animation) {

        }

        @Override
        public void onAnimationEnd(Animator animation) {
            // The frame turns INVISIBLE only after a hide; an invisible view is not drawn and
            // receives no touches, but it still keeps its place in the layout.
            if(!isShowAnim) {
                setVisibility(INVISIBLE);
            }

            if(listener != null) {
                listener.onAnimationFinished(isShowAnim);
            }
        }

        @Override
        public void onAnimationCancel(Animator animation) {

        }

        @Override
        public void onAnimationRepeat(Animator animation) {

        }

        @Override
        public void onAnimationStart(Animator animation, boolean isReverse) {

        }

        @Override
        public void onAnimationEnd(Animator animation, boolean isReverse) {

        }
    }

    /**
     * Reports the tapped button first and then hides the overlay, so every button tap also closes
     * it.
     */
    private class ClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            if(listener != null) {
                listener.onButtonClicked(v);
            }
            hide();
        }
    }
}
