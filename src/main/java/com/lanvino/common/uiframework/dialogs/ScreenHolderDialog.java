/*
 * Hosts a screen in a FrameLayout that is the dialog's content. The builder collects the placement
 * and size options, and the constructor copies them. The first onStart has the activity's
 * ScreenManager create the screen into that container, and each start then lays out the window.
 * dismiss hides the screen before closing. The result receiver is handed over only when the screen
 * is created, so it has to be set before the dialog is first shown.
 */
package com.lanvino.common.uiframework.dialogs;

import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.lanvino.common.uiframework.activities.AbstractActivity;
import com.lanvino.common.uiframework.screens.AbstractScreen;
import com.lanvino.common.uiframework.screens.IScreenEnum;
import com.lanvino.common.uiframework.screens.ScreenManager;

/**
 * A dialog that shows a screen. The screen is created by the activity's ScreenManager when the
 * dialog is shown and destroyed when it is dismissed.
 */
public class ScreenHolderDialog extends Dialog {

    private final AbstractActivity mActivity;
    private final IScreenEnum mScreenEnum;
    private final Bundle mBundle;
    private final int mStyle;
    private final boolean mShowTitle;
    private final boolean mBottomSheet;
    private final View mAnchorView;
    private final int mGravity;
    private final int mArrowColor;
    private final int mArrowDirection;
    /**
     * When this is null, the window keeps its themed background. Only a set colour replaces it.
     */
    private final Integer mBackgroundColor;
    /**
     * Only positive values are applied, so MATCH_PARENT and WRAP_CONTENT cannot be passed this way
     * because they are negative.
     */
    private final int mWidth;
    private final int mHeight;
    private final FrameLayout mContainer;
    /**
     * Created on the first onStart and cleared on dismiss. A dialog that is shown again after a
     * dismissal therefore gets a new screen.
     */
    private AbstractScreen<?> mScreen;
    private AbstractScreen<?> mResultReceiver;

    private ScreenHolderDialog(Builder.ScreenBuilder b) {
        super(b.mActivity);
        mActivity = b.mActivity;
        mScreenEnum = b.mScreen;
        mBundle = b.mBundle;
        mStyle = b.mStyle;
        mShowTitle = b.mShowTitle;
        mBottomSheet = b.mBottomSheet;
        mAnchorView = b.mAnchorView;
        mGravity = b.mGravity;
        mArrowColor = b.mArrowColor;
        mArrowDirection = b.mArrowDirection;
        mBackgroundColor = b.mBackgroundColor;
        mWidth = b.mWidth;
        mHeight = b.mHeight;
        mContainer = new FrameLayout(mActivity);
        // requestWindowFeature has to come before setContentView, which is why the title is turned
        // off before the container is set.
        if (!mShowTitle) {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        setContentView(mContainer);
    }

    public static Builder builder(AbstractActivity activity) {
        return new Builder(activity);
    }

    /**
     * The screen that gets this screen's results.
     */
    public void setResultReceiver(AbstractScreen<?> receiver) {
        // Read only when the screen is created in onStart. A receiver set after that point never
        // reaches the current screen.
        mResultReceiver = receiver;
    }

    public AbstractScreen<?> getScreen() {
        return mScreen;
    }

    public IScreenEnum getScreenEnum() {
        return mScreenEnum;
    }

    public int getStyle() {
        return mStyle;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The null check keeps a restart, an onStart after onStop, from creating the screen a
        // second time.
        if (mScreen == null) {
            ScreenManager manager = mActivity.getNewScreenManager();
            mScreen = manager.createDialogScreen(mScreenEnum, mContainer, mBundle, this, mResultReceiver);
            // The manager may return no screen, so the title step checks for one first.
            if (mShowTitle && mScreen != null && mScreen.getTitle() != null) {
                setTitle(mScreen.getTitle());
            }
        }
        // Runs on every start, so an anchor that has moved is measured again each time the dialog
        // shows.
        applyWindowLayout();
    }

    private void applyWindowLayout() {
        Window window = getWindow();
        if (window == null) {
            return;
        }
        if (mBackgroundColor != null) {
            window.setBackgroundDrawable(new ColorDrawable(mBackgroundColor));
        }
        WindowManager.LayoutParams lp = window.getAttributes();
        // A bottom sheet ignores the given gravity and spans the full width. Its width may still
        // be overridden by mWidth, and its gravity by an anchor.
        if (mBottomSheet) {
            lp.gravity = Gravity.BOTTOM;
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        } else if (mGravity != Gravity.NO_GRAVITY) {
            lp.gravity = mGravity;
        }
        if (mAnchorView != null) {
            // The dialog is placed next to the anchor, below it unless the gravity says otherwise.
            int[] location = new int[2];
            mAnchorView.getLocationOnScreen(location);
            // Anchor placement replaces any earlier gravity, including the bottom-sheet one, so x
            // and y become offsets from the top start corner.
            lp.gravity = Gravity.TOP | Gravity.START;
            lp.x = location[0];
            // Example: an anchor at y 300 that is 48 high puts the dialog's top at 348. Only a
            // gravity of exactly TOP keeps it at 300; TOP combined with START still places it
            // below.
            lp.y = location[1] + (mGravity == Gravity.TOP ? 0 : mAnchorView.getHeight());
        }
        if (mWidth > 0) {
            lp.width = mWidth;
        }
        if (mHeight > 0) {
            lp.height = mHeight;
        }
        // The changed attributes are written back so that they apply to the window.
        window.setAttributes(lp);
    }

    @Override
    public void dismiss() {
        if (mScreen != null) {
            // The screen goes with the dialog.
            mActivity.getNewScreenManager().hide(mContainer);
            // Clearing the reference lets a later show create a fresh screen in onStart.
            mScreen = null;
        }
        super.dismiss();
    }

    public static final class Builder {
        private final AbstractActivity mActivity;

        Builder(AbstractActivity activity) {
            mActivity = activity;
        }

        /**
         * Starts the options for one screen. A dialog can only be built from a ScreenBuilder.
         */
        public ScreenBuilder screen(IScreenEnum screen) {
            return new ScreenBuilder(mActivity, screen);
        }

        public static final class ScreenBuilder {
            private final AbstractActivity mActivity;
            private final IScreenEnum mScreen;
            private Bundle mBundle;
            /**
             * -1 means no style was chosen. The dialog only stores this value and returns it from
             * getStyle.
             */
            private int mStyle = -1;
            private boolean mShowTitle = true;
            private boolean mBottomSheet;
            private View mAnchorView;
            /**
             * NO_GRAVITY leaves the window's gravity as the theme sets it.
             */
            private int mGravity = Gravity.NO_GRAVITY;
            private int mArrowColor;
            private int mArrowDirection;
            /**
             * Boxed so that null can mean no colour was chosen.
             */
            private Integer mBackgroundColor;
            private int mWidth;
            private int mHeight;

            ScreenBuilder(AbstractActivity activity, IScreenEnum screen) {
                mActivity = activity;
                mScreen = screen;
            }

            public ScreenBuilder bundle(Bundle bundle) {
                mBundle = bundle;
                return this;
            }

            public ScreenBuilder style(int style) {
                mStyle = style;
                return this;
            }

            public ScreenBuilder showTitle(boolean showTitle) {
                mShowTitle = showTitle;
                return this;
            }

            public ScreenBuilder bottomSheet() {
                mBottomSheet = true;
                return this;
            }

            public ScreenBuilder anchorView(View anchorView) {
                mAnchorView = anchorView;
                return this;
            }

            public ScreenBuilder gravity(int gravity) {
                mGravity = gravity;
                return this;
            }

            public ScreenBuilder arrowColor(int color) {
                mArrowColor = color;
                return this;
            }

            public ScreenBuilder arrowDirection(int direction) {
                mArrowDirection = direction;
                return this;
            }

            public ScreenBuilder backgroundColor(int color) {
                mBackgroundColor = color;
                return this;
            }

            public ScreenBuilder width(int width) {
                mWidth = width;
                return this;
            }

            public ScreenBuilder height(int height) {
                mHeight = height;
                return this;
            }

            /**
             * Each call makes a new dialog from the current options.
             */
            public ScreenHolderDialog build() {
                return new ScreenHolderDialog(this);
            }
        }
    }
}
