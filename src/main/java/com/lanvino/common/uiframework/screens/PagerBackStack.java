package com.lanvino.common.uiframework.screens;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * History of the screens shown in a tabbed pager, for back navigation across the tabs.
 */
public class PagerBackStack {

    private final int mTabCount;
    private final ArrayList<IScreenEnum> mStack = new ArrayList<>();

    public PagerBackStack(int tabCount) {
        mTabCount = tabCount;
    }

    public void push(IScreenEnum screen) {
        // The same screen twice in a row is kept once.
        if (screen != null && screen != peek()) {
            mStack.add(screen);
        }
    }

    /**
     * @return the top screen, or null when empty
     */
    public IScreenEnum pop() {
        return mStack.isEmpty() ? null : mStack.remove(mStack.size() - 1);
    }

    /**
     * @return the top screen, or null when empty
     */
    public IScreenEnum peek() {
        return mStack.isEmpty() ? null : mStack.get(mStack.size() - 1);
    }

    public boolean isEmpty() {
        return mStack.isEmpty();
    }

    /**
     * The latest screen of each screen set in the stack, at most one per tab, newest first; null
     * when the stack is empty.
     */
    public IScreenEnum[] peekAllInteractive() {
        if (mStack.isEmpty()) {
            return null;
        }
        Set<IScreenSetEnum> seen = new LinkedHashSet<>();
        List<IScreenEnum> result = new ArrayList<>();
        for (int i = mStack.size() - 1; i >= 0 && result.size() < mTabCount; i--) {
            IScreenEnum screen = mStack.get(i);
            if (seen.add(screen.getScreenSet())) {
                result.add(screen);
            }
        }
        return result.toArray(new IScreenEnum[0]);
    }

    public PagerBackStackState saveState() {
        return new PagerBackStackState(new ArrayList<>(mStack));
    }

    public void restoreState(PagerBackStackState state) {
        mStack.clear();
        if (state != null) {
            mStack.addAll(state.mScreens);
        }
    }

    public static final class PagerBackStackState implements Serializable {
        private final ArrayList<IScreenEnum> mScreens;

        PagerBackStackState(ArrayList<IScreenEnum> screens) {
            mScreens = screens;
        }
    }
}
