package com.lanvino.common.uireusable;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import com.lanvino.common.uiframework.screens.IScreenEnum;
import com.lanvino.common.uiframework.screens.ScreenManager;

import java.util.Arrays;

/**
 * Pager adapter whose pages are screens: each page is a frame in which the ScreenManager shows
 * the page's screen.
 */
public class ScreenPagerAdapter extends PagerAdapter {

    public interface OnAdapterUpdateListener {
        void onUpdateStarted();

        void onUpdateFinished();
    }

    public interface OnDataCorruptedListener {
        void onDataCorrupted();
    }

    private final ScreenManager mScreenManager;
    private final boolean mPauseHiddenScreens;
    private IScreenEnum[] mInitialScreens;
    private IScreenEnum[] mScreens;
    private Bundle[] mArgs;
    private FrameLayout[] mPages;
    private boolean mInvalidateAll;
    private int mCurrentItem;
    private OnAdapterUpdateListener mOnAdapterUpdateListener;
    private OnDataCorruptedListener mOnDataCorruptedListener;

    /**
     * Pauses the screens of the pages not shown.
     */
    public ScreenPagerAdapter(ScreenManager screenManager, IScreenEnum[] screens, Bundle savedState) {
        this(screenManager, screens, savedState, true);
    }

    /**
     * @param savedState the coordinator's saved state; the pages' own state comes back through the
     *                   ScreenManager
     * @param pauseHiddenScreens when true, the screens of the pages not shown are paused
     */
    public ScreenPagerAdapter(ScreenManager screenManager, IScreenEnum[] screens, Bundle savedState, boolean pauseHiddenScreens) {
        mScreenManager = screenManager;
        mPauseHiddenScreens = pauseHiddenScreens;
        setScreensInternal(screens);
    }

    private void setScreensInternal(IScreenEnum[] screens) {
        mInitialScreens = screens.clone();
        mScreens = screens.clone();
        mArgs = new Bundle[screens.length];
        mPages = new FrameLayout[screens.length];
    }

    public void setOnAdapterUpdateListener(OnAdapterUpdateListener listener) {
        mOnAdapterUpdateListener = listener;
    }

    public void setOnDataCorruptedListener(OnDataCorruptedListener listener) {
        mOnDataCorruptedListener = listener;
    }

    /**
     * Replaces all pages. With "PAGES_INVALIDATED" set in args every page is rebuilt.
     */
    public void setScreens(IScreenEnum[] screens, Bundle args) {
        mInvalidateAll = args != null && args.getBoolean("PAGES_INVALIDATED", false);
        if (mInvalidateAll || screens.length != mScreens.length) {
            clean();
            setScreensInternal(screens);
            mInvalidateAll = true;
        } else {
            for (int i = 0; i < screens.length; i++) {
                if (screens[i] != mScreens[i]) {
                    putScreen(screens[i], i, args);
                }
            }
            mInitialScreens = screens.clone();
        }
        notifyDataSetChanged();
        mInvalidateAll = false;
    }

    /**
     * Shows the screen on the page at the index, in place of the page's screen.
     */
    public void putScreen(IScreenEnum screen, int index, Bundle params) {
        if (index < 0 || index >= mScreens.length) {
            dataCorrupted();
            return;
        }
        mScreens[index] = screen;
        mArgs[index] = params;
        if (mPages[index] != null) {
            mScreenManager.synchronousShow(screen, mPages[index], null, params);
        }
    }

    /**
     * @return the screen of the page, or null for an invalid position
     */
    public IScreenEnum getScreenDescriptor(int position) {
        if (position < 0 || position >= mScreens.length) {
            return null;
        }
        return mScreens[position];
    }

    /**
     * Resumes the screen of the current page and, unless told otherwise, pauses the others.
     */
    public void updateScreenStates(int currentItem) {
        mCurrentItem = currentItem;
        for (int i = 0; i < mScreens.length; i++) {
            if (mPages[i] == null) {
                continue;
            }
            if (i == currentItem) {
                mScreenManager.resumeScreen(mScreens[i], false);
            } else if (mPauseHiddenScreens) {
                mScreenManager.pauseScreen(mScreens[i], false);
            }
        }
    }

    /**
     * The tab of the current page was clicked again: the page goes back to its first screen.
     */
    public void currentItemWasClicked() {
        int i = mCurrentItem;
        if (i >= 0 && i < mScreens.length && mScreens[i] != mInitialScreens[i]) {
            putScreen(mInitialScreens[i], i, null);
        }
    }

    /**
     * Removes the screens of all pages.
     */
    public void clean() {
        for (FrameLayout page : mPages) {
            if (page != null) {
                mScreenManager.hide(page);
            }
        }
    }

    private void dataCorrupted() {
        if (mOnDataCorruptedListener != null) {
            mOnDataCorruptedListener.onDataCorrupted();
        }
    }

    @Override
    public int getCount() {
        return mScreens.length;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        if (position >= mScreens.length) {
            dataCorrupted();
            return new FrameLayout(container.getContext());
        }
        FrameLayout page = new FrameLayout(container.getContext());
        container.addView(page);
        mPages[position] = page;
        Bundle args = mArgs[position];
        mScreenManager.synchronousShow(mScreens[position], page, null, args);
        return page;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        FrameLayout page = (FrameLayout) object;
        mScreenManager.hide(page);
        container.removeView(page);
        if (position < mPages.length && mPages[position] == page) {
            mPages[position] = null;
        }
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }

    @Override
    public int getItemPosition(@NonNull Object object) {
        if (mInvalidateAll) {
            return POSITION_NONE;
        }
        int index = Arrays.asList(mPages).indexOf(object);
        return index >= 0 ? index : POSITION_NONE;
    }

    @Override
    public void startUpdate(@NonNull ViewGroup container) {
        super.startUpdate(container);
        if (mOnAdapterUpdateListener != null) {
            mOnAdapterUpdateListener.onUpdateStarted();
        }
    }

    @Override
    public void finishUpdate(@NonNull ViewGroup container) {
        super.finishUpdate(container);
        if (mOnAdapterUpdateListener != null) {
            mOnAdapterUpdateListener.onUpdateFinished();
        }
    }
}
