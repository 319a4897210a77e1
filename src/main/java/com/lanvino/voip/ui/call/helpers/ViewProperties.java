/*
 * Snapshot of a View's displayed state that can be captured from a live view, changed through
 * chained setters and written back with apply. Which properties are read and written depends on
 * the view's runtime type, checked with instanceof: TextView, Toolbar, ImageView,
 * TwoStateImageView, AnswerView, DrawerLayout, DragDropFrameLayout or WebView. Each setter raises
 * mIsUpdated only when the value really changes, so isUpdated tells whether anything differs since
 * the snapshot was captured or last applied. The View constructor and apply both clear the flag.
 * apply mostly touches a property only when the view's value differs. Image, content description,
 * two-state icons, AnswerView options, drawer lock mode, drag-drop next position and WebView URL
 * are pushed on every call.
 */
package com.lanvino.voip.ui.call.helpers;

import android.graphics.PointF;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.opengl.GLSurfaceView;
import android.text.TextUtils;
import android.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import com.lanvino.common.customelements.answer.AnswerView;
import com.lanvino.common.customelements.internal.views.buttons.TwoStateImageView;
import com.lanvino.common.uireusable.DragDropFrameLayout;
import com.lanvino.common.util.AndroidUtils;
import com.lanvino.common.util.Utils;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.call.screens.CallScreenAvatar;

public class ViewProperties {

    private int mViewId;
    private boolean mIsUpdated;
    private int mVisibility;
    private boolean mEnabled;
    private String mText;
    private int mTextColor;
    private int mBackgroundColor;
    private boolean mUseBackgroundColor;
    private boolean mChecked;
    private int mImageResource;
    private Drawable mImageInstance;
    private Pair<Integer, Integer> mTwoStateDrawables;
    private String mContentDescription;
    private boolean mIsArtificial;
    private boolean mMessagingEnabled;
    private int mDeclineWithMessageVisibility;
    private boolean mUsesAbsolutePosition;
    private PointF mAbsolutePosition;
    private PointF mNextAbsolutePosition;
    private boolean mIsMaximized;
    private String mURL;

    /**
     * Once setCallScreenAvatar turns this on, nothing turns it off, and apply then ignores
     * mImageResource and mImageInstance.
     */
    private boolean mUseCallScreenAvatar = false;
    private CallScreenAvatar mCallScreenAvatar = new CallScreenAvatar.ResourceDrawable(R.drawable.default_avatar);

    /**
     * Alpha that apply sets when the enabled state changes: 0.3 for disabled, 1.0 for enabled.
     */
    private static final float ALPHA_DIMMED = 0.3F;
    private static final float ALPHA_FULL = 1.0F;

    /**
     * Visibility 0 (View.VISIBLE) and enabled true are set first so that setVisibility(GONE) and
     * setEnabled(false) see a change and raise mIsUpdated. An id-only snapshot therefore starts
     * GONE, disabled, with empty text, and counts as updated.
     */
    public ViewProperties(int viewId) {
        mVisibility = 0;
        mEnabled = true;
        mText = "";
        mBackgroundColor = 0;

        mViewId = viewId;
        setVisibility(View.GONE);
        setEnabled(false);
    }

    /**
     * Starts from the id-only defaults, copies the view's state, and finally clears mIsUpdated, so
     * a fresh capture counts as matching the view.
     */
    public ViewProperties(View view) {
        this(view.getId());

        setVisibility(view.getVisibility());
        setEnabled(view.isEnabled());

        // For a drawer, enabled comes from the START lock mode rather than isEnabled(): unlocked
        // or undefined means enabled, and any locked mode means disabled.
        boolean isDrawer = view instanceof DrawerLayout;
        if(isDrawer){
            int lockMode = ((DrawerLayout) view).getDrawerLockMode(Gravity.START);
            setEnabled(lockMode == DrawerLayout.LOCK_MODE_UNLOCKED || lockMode == DrawerLayout.LOCK_MODE_UNDEFINED);
        }

        // "Checked" means active for a TwoStateImageView and open START drawer for a DrawerLayout.
        // apply reads it back with the same meaning.
        if (view instanceof TwoStateImageView) {
            setChecked(((TwoStateImageView) view).isActive());
        } else if (isDrawer){
            setChecked(((DrawerLayout) view).isDrawerOpen(Gravity.START));
        }

        if (view instanceof TextView) {
            setText(((TextView)view).getText().toString());
            setTextColor(((TextView)view).getCurrentTextColor());
        }

        // Toolbar titles share mText with TextView text. A null title is stored as "" to match the
        // constructor default.
        if (view instanceof Toolbar) {
            CharSequence title = ((Toolbar) view).getTitle();
            setText(title == null ? "" : title.toString());
        }

        // Only the current drawable is captured. mImageResource stays 0, so apply falls back to
        // setImageDrawable with this instance.
        if (view instanceof ImageView) {
            setImageInstance(((ImageView) view).getDrawable());
        }

        // Only the flag and maximized state are captured. The positions stay null, and apply then
        // skips setPosition.
        if (view instanceof DragDropFrameLayout) {
            setUsesAbsolutePosition(true);
            setMaximized(((DragDropFrameLayout)view).isMaximized());
        }

        if (view instanceof WebView) {
            setURL(((WebView) view).getUrl());
        }

        mIsUpdated = false;
    }

    public void apply(View view) {
        if (view.getVisibility() != mVisibility) {
            view.setVisibility(mVisibility);
        }

        // Drawers are skipped here because their enabled state is expressed through the lock mode
        // further down. GLSurfaceView gets setEnabled but no alpha change.
        if (view.isEnabled() != mEnabled && !(view instanceof DrawerLayout)) {
            view.setEnabled(mEnabled);
            if (!(view instanceof GLSurfaceView)) {
                view.setAlpha(mEnabled ? ALPHA_FULL : ALPHA_DIMMED);
            }
        }

        // Without braces, the else belongs to the inner instanceof check. With mUseBackgroundColor
        // false nothing happens. With it true, the colour is set when the background is not a
        // ColorDrawable or its colour differs.
        if (getUseBackgroundColor()) if (view.getBackground() instanceof ColorDrawable) {
            if (getBackgroundColor() != ((ColorDrawable) view.getBackground()).getColor()) {
                view.setBackgroundColor(getBackgroundColor());
            }
        } else {
            view.setBackgroundColor(getBackgroundColor());
        }

        if (view instanceof TwoStateImageView) {
            TwoStateImageView imageView = (TwoStateImageView) view;
            if (imageView.isActive() != mChecked) {
                imageView.setActive(mChecked);
            }
        }

        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            // TextUtils.equals compares character content, so a styled CharSequence with the same
            // characters is left alone.
            if (!TextUtils.equals(textView.getText(), mText)) {
                textView.setText(mText);
            }
            if (textView.getCurrentTextColor() != mTextColor) {
                textView.setTextColor(mTextColor);
            }
        }

        if (view instanceof Toolbar) {
            Toolbar toolbar = (Toolbar) view;
            if (!TextUtils.equals(toolbar.getTitle(), mText)) {
                toolbar.setTitle(mText);
            }
        }

        boolean isImage = view instanceof ImageView;

        // Image source priority: avatar if set, else the resource id if nonzero, else
        // mImageInstance. A null instance clears the image. This runs on every apply without
        // comparing to the current image.
        if(isImage) {
            if (mUseCallScreenAvatar) {
                mCallScreenAvatar.loadInto((ImageView) view);
            } else if (mImageResource != 0) {
                ((ImageView) view).setImageResource(mImageResource);
            } else {
                ((ImageView) view).setImageDrawable(mImageInstance);
            }
        }

        // A null or empty description leaves the view's existing content description in place.
        if (isImage && !TextUtils.isEmpty(mContentDescription)) {
            ((ImageView) view).setContentDescription(mContentDescription);
        }

        boolean isTwoState = view instanceof TwoStateImageView;
        // first is the idle icon and second the active icon. A null pair leaves both icons as they
        // are.
        if (isTwoState && mTwoStateDrawables != null) {
            final TwoStateImageView twoStateImageView = (TwoStateImageView)view;
            twoStateImageView.setIdleIcon(mTwoStateDrawables.first);
            twoStateImageView.setActiveIcon(mTwoStateDrawables.second);
        }

        if(view instanceof AnswerView){
            AnswerView answerView = (AnswerView) view;
            answerView.setTopOptionEnabled(mMessagingEnabled);
            // Only VISIBLE shows the top option; INVISIBLE and GONE both hide it.
            answerView.setTopOptionVisible(mDeclineWithMessageVisibility == View.VISIBLE);
        }

        if(view instanceof DrawerLayout){
            DrawerLayout drawerLayout = (DrawerLayout) view;
            boolean isOpen = drawerLayout.isDrawerOpen(Gravity.START);

            // When enabled, the drawer is unlocked and its START side opened or closed to match
            // mChecked. When disabled, it is locked closed and mChecked is not used.
            if(mEnabled) {
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                if(mChecked && !isOpen) {
                    drawerLayout.openDrawer(Gravity.START);
                } else if(!mChecked && isOpen){
                    drawerLayout.closeDrawer(Gravity.START);
                }
            } else {
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            }
        }

        // Runs only when usesAbsolutePosition was set, which the View constructor does for
        // DragDropFrameLayout.
        if(usesAbsolutePosition() &&  view instanceof DragDropFrameLayout) {
            DragDropFrameLayout itemView = (DragDropFrameLayout) view;
            PointF point = getAbsolutePosition();
            if(isMaximized())
            {
                if(point != null) {
                    itemView.setPosition(point);
                }
                // When maximizing, a null or (0,0) point is treated as unset. Example: point (0,0)
                // and next position (120,40) give setNextPosition((120,40)). Point (50,60) gives
                // setNextPosition((50,60)).
                itemView.setNextPosition(point == null || point.equals(0F, 0F) ? getNextAbsolutePosition() : point);
                if(!itemView.isMaximized()) {
                    itemView.maximize();
                }
            }
            else
            {
                if(point != null) {
                    itemView.setPosition(point);
                }
                itemView.setNextPosition(getNextAbsolutePosition());
                // Minimizes only when the minimized size is positive on both axes. For example, a
                // minimized size of (0,180) keeps the view maximized.
                if(itemView.isMaximized() && itemView.getMinimizedSize().x > 0 && itemView.getMinimizedSize().y > 0){
                    itemView.minimize();
                }
            }
        }

        // loadUrl is called on every apply, even if the URL is unchanged.
        if (view instanceof WebView){
            ((WebView)view).loadUrl(getURL());
        }

        // Clearing the flag here means isUpdated stays false until a setter changes a value again.
        mIsUpdated = false;
    }

    //getters, setters
    public boolean isUpdated() {
        return mIsUpdated;
    }

    public int getViewId() {
        return mViewId;
    }

    public int getVisibility() {
        return mVisibility;
    }

    /**
     * Every setter follows this pattern: store and raise mIsUpdated only on a real change, then
     * return this for chaining.
     */
    public ViewProperties setVisibility(int visibility) {
        if (mVisibility != visibility) {
            mVisibility = visibility;
            mIsUpdated = true;
        }
        return this;
    }

    public boolean isEnabled() {
        return mEnabled;
    }

    public ViewProperties setEnabled(boolean enabled) {
        if (mEnabled != enabled) {
            mEnabled = enabled;
            mIsUpdated = true;
        }
        return this;
    }

    public boolean isChecked() {
        return mChecked;
    }

    public ViewProperties setChecked(boolean checked) {
        if (mChecked != checked) {
            mChecked = checked;
            mIsUpdated = true;
        }
        return this;
    }

    public boolean isArtificial() {
        return mIsArtificial;
    }

    public ViewProperties setArtificial(boolean isArtificial) {
        if (mIsArtificial != isArtificial) {
            mIsArtificial = isArtificial;
            mIsUpdated = true;
        }
        return this;
    }

    public String getText() {
        return mText;
    }

    public ViewProperties setText(String text) {
        if (!TextUtils.equals(text, mText)) {
            this.mText = text;
            mIsUpdated = true;
        }
        return this;
    }

    public int getTextColor() {
        return mTextColor;
    }

    public ViewProperties setTextColor(int textColor) {
        if (mTextColor != textColor) {
            this.mTextColor = textColor;
            mIsUpdated = true;
        }
        return this;
    }

    public int getBackgroundColor() {
        return mBackgroundColor;
    }

    public ViewProperties setBackgroundColor(int color) {
        if (mBackgroundColor != color) {
            this.mBackgroundColor = color;
            mIsUpdated = true;
        }
        return this;
    }

    public boolean getUseBackgroundColor() {
        return mUseBackgroundColor;
    }

    public ViewProperties setUseBackgroundColor(boolean useBackgroundColor) {
        if (mUseBackgroundColor != useBackgroundColor) {
            this.mUseBackgroundColor = useBackgroundColor;
            mIsUpdated = true;
        }
        return this;
    }

    public int getImageResource() {
        return mImageResource;
    }

    public ViewProperties setImageResource(int imageResource) {
        if (mImageResource != imageResource) {
            this.mImageResource = imageResource;
            mIsUpdated = true;
        }
        return this;
    }

    public Drawable getImageInstance() {
        return mImageInstance;
    }

    public ViewProperties setImageInstance(Drawable imageInstance) {
        // Drawables are compared with AndroidUtils.drawableEquals rather than by reference.
        if (!AndroidUtils.drawableEquals(mImageInstance, imageInstance)) {
            this.mImageInstance = imageInstance;
            mIsUpdated = true;
        }
        return this;
    }

    public String getContentDescription() {
        return mContentDescription;
    }

    public ViewProperties setContentDescription(String contentDescription) {
        // null is ignored, so this setter cannot clear a description once one is stored.
        if (contentDescription != null && !contentDescription.equals(mContentDescription)) {
            this.mContentDescription = contentDescription;
            mIsUpdated = true;
        }
        return this;
    }

    /**
     * Unlike the other setters, it raises mIsUpdated even for the same avatar and switches apply's
     * image source to the avatar.
     */
    public ViewProperties setCallScreenAvatar(CallScreenAvatar avatar) {
        mUseCallScreenAvatar = true;
        this.mCallScreenAvatar = avatar;
        mIsUpdated = true;
        return this;
    }

    public boolean isMessagingEnabled() {
        return mMessagingEnabled;
    }

    public ViewProperties setMessagingEnabled(boolean enabled) {
        if(mMessagingEnabled != enabled) {
            mMessagingEnabled = enabled;
            mIsUpdated = true;
        }
        return this;
    }

    public int getDeclineWithMessageVisibility() {
        return mDeclineWithMessageVisibility;
    }

    public ViewProperties setDeclineWithMessageVisibility(int visibility) {
        if(mDeclineWithMessageVisibility != visibility) {
            mDeclineWithMessageVisibility = visibility;
            mIsUpdated = true;
        }
        return this;
    }

    public boolean usesAbsolutePosition() {
        return mUsesAbsolutePosition;
    }

    public ViewProperties setUsesAbsolutePosition(boolean isUsingAbsolutePositions) {
        if (isUsingAbsolutePositions != mUsesAbsolutePosition) {
            this.mUsesAbsolutePosition = isUsingAbsolutePositions;
            mIsUpdated = true;
        }
        return this;
    }

    public PointF getAbsolutePosition() {
        return mAbsolutePosition;
    }

    public ViewProperties setAbsolutePosition(PointF position) {
        if (!Utils.equals(position, mAbsolutePosition)) {
            this.mAbsolutePosition = position;
            mIsUpdated = true;
        }

        return this;
    }

    public PointF getNextAbsolutePosition() {
        return mNextAbsolutePosition;
    }

    public ViewProperties setNextAbsolutePosition(PointF nextPosition) {
        if (!Utils.equals(nextPosition, mNextAbsolutePosition)) {
            this.mNextAbsolutePosition = nextPosition;
            mIsUpdated = true;
        }

        return this;
    }

    public boolean isMaximized() {
        return mIsMaximized;
    }

    public ViewProperties setMaximized(boolean isMaximized) {
        if(isMaximized != mIsMaximized) {
            this.mIsMaximized = isMaximized;
            mIsUpdated = true;
        }

        return this;
    }

    public String getURL() {
        return mURL;
    }

    public ViewProperties setURL(String url) {
        if (!Utils.equals(url, mURL)) {
            mURL = url;
            mIsUpdated = true;
        }

        return this;
    }

    public Pair<Integer, Integer> getTwoStateDrawables() {
        return mTwoStateDrawables;
    }

    public ViewProperties setTwoStateDrawables(Pair<Integer, Integer> drawable_pair) {
        // A null pair always raises mIsUpdated, even when the stored pair is already null.
        // Non-null pairs are compared with Pair.equals, so equal Integer ids do not count as a
        // change.
        if (drawable_pair == null || !drawable_pair.equals(mTwoStateDrawables)) {
            this.mTwoStateDrawables = drawable_pair;
            mIsUpdated = true;
        }
        return this;
    }

}
