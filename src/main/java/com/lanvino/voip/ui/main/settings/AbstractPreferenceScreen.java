package com.lanvino.voip.ui.main.settings;

import android.app.FragmentManager;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.TwoStatePreference;
import android.view.View;
import android.view.ViewGroup;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.EGuiVisibility;
import com.lanvino.common.controller.settings.core.ISettingsObserver;
import com.lanvino.common.controller.settings.core.Settings;
import com.lanvino.common.controller.settings.gui.EGuiElement;
import com.lanvino.common.controller.settings.gui.IGuiElement;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.uiframework.presenters.AbstractPresenter;
import com.lanvino.common.uiframework.screens.AbstractScreen;
import com.lanvino.voip.ui.main.settings.core.CpcPreferenceFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * A settings screen made of preference pages: the first page without a parent is shown first, a
 * preference whose key names another page's GUI element opens that page, and back (or up) returns
 * to the parent page. Preferences whose GUI element stands for a global setting show and edit that
 * setting; provisioned GUI visibilities hide them or make them read-only.
 */
@SuppressWarnings("deprecation")
public abstract class AbstractPreferenceScreen<P extends AbstractPresenter> extends AbstractScreen<P> {

	private static final String KEY_CURRENT_PAGE = "AbstractPreferenceScreen.currentPage";

	/** A page: its GUI element, title, preference XML and parent page (null for the root). */
	public static class PreferencePage {
		public final IGuiElement guiElement;
		public final int titleResId;
		public final int xmlResId;
		public final PreferencePage parent;

		public PreferencePage(IGuiElement guiElement, int titleResId, int xmlResId, PreferencePage parent) {
			this.guiElement = guiElement;
			this.titleResId = titleResId;
			this.xmlResId = xmlResId;
			this.parent = parent;
		}
	}

	private List<PreferencePage> mPages = new ArrayList<>();
	private PreferencePage mCurrentPage;
	private CpcPreferenceFragment mFragment;

	private final CpcPreferenceFragment.IListener mFragmentListener = new CpcPreferenceFragment.IListener() {
		@Override
		public void onPreferencesCreated(CpcPreferenceFragment fragment) {
			applyVisibilities(fragment);
			updateValues();
		}

		@Override
		public boolean onPreferenceClick(CpcPreferenceFragment.PrefInfo prefInfo) {
			return AbstractPreferenceScreen.this.onPreferenceClick(prefInfo);
		}

		@Override
		public boolean onPreferenceChange(CpcPreferenceFragment.PrefInfo prefInfo, Object newValue) {
			return AbstractPreferenceScreen.this.onPreferenceChange(prefInfo, newValue);
		}
	};

	/** Held here because Settings keeps its observers weakly. */
	private final ISettingsObserver mSettingsObserver = new ISettingsObserver() {
		@Override
		public void onSettingsChanged(Set<ESetting> changedSettings) {
			post(() -> updateValues());
		}
	};

	/** The pages, the root page first. */
	protected abstract List<PreferencePage> getPreferencePages();

	protected Settings getSettings() {
		return BriaGraph.INSTANCE.getSettings();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mPages = getPreferencePages();
		PreferencePage page = mPages.isEmpty() ? null : mPages.get(0);
		String saved = savedInstanceState == null ? null : savedInstanceState.getString(KEY_CURRENT_PAGE);
		for (PreferencePage p : mPages) {
			if (p.guiElement.getName().equals(saved)) {
				page = p;
			}
		}
		if (page != null) {
			showPage(page);
		}
	}

	@Override
	public void onStart(Bundle bundle) {
		super.onStart(bundle);
		// The fragment's view exists once the activity has created its fragments' views.
		attachPageView();
		getPresenter().subscribe(this);
		getSettings().attachWeakObserver(mSettingsObserver);
		updateValues();
	}

	@Override
	public void onStop(boolean finishing) {
		getSettings().detachObserver(mSettingsObserver);
		getPresenter().unsubscribe();
		super.onStop(finishing);
	}

	@Override
	public void onDestroy(boolean finishing) {
		removeFragment();
		super.onDestroy(finishing);
	}

	@Override
	public void onSaveState(Bundle outState) {
		super.onSaveState(outState);
		if (mCurrentPage != null) {
			outState.putString(KEY_CURRENT_PAGE, mCurrentPage.guiElement.getName());
		}
	}

	@Override
	public boolean onBackPressed(boolean willGoToParent) {
		if (mCurrentPage != null && mCurrentPage.parent != null) {
			showPage(mCurrentPage.parent);
			return true;
		}
		return super.onBackPressed(willGoToParent);
	}

	@Override
	public void onUpNavigationClicked(View upButton) {
		if (mCurrentPage != null && mCurrentPage.parent != null) {
			showPage(mCurrentPage.parent);
		} else {
			super.onUpNavigationClicked(upButton);
		}
	}

	@Override
	public String getTitle() {
		return mCurrentPage == null ? super.getTitle() : getString(mCurrentPage.titleResId);
	}

	/** The page shown now. */
	protected PreferencePage getCurrentPage() {
		return mCurrentPage;
	}

	/** The preferences of the page shown. */
	protected List<CpcPreferenceFragment.PrefInfo> getAllPreferences() {
		return mFragment == null ? new ArrayList<>() : mFragment.getPrefInfos();
	}

	/**
	 * A click on a preference; a preference that names a page opens it.
	 *
	 * @return true when the click was handled
	 */
	protected boolean onPreferenceClick(CpcPreferenceFragment.PrefInfo prefInfo) {
		for (PreferencePage page : mPages) {
			if (page != mCurrentPage && page.guiElement == prefInfo.guiElement) {
				showPage(page);
				return true;
			}
		}
		return false;
	}

	/**
	 * A new value entered for a preference: a global setting's preference stores it in the setting.
	 *
	 * @return whether the preference takes the value
	 */
	protected boolean onPreferenceChange(CpcPreferenceFragment.PrefInfo prefInfo, Object newValue) {
		Enum<?> setting = settingOf(prefInfo);
		if (setting instanceof ESetting) {
			getSettings().set((ESetting) setting, newValue);
			updateValue(prefInfo);
			// The value shown now comes from the setting.
			return false;
		}
		return true;
	}

	/** Shows the setting's value in the preference, then lets the screen adjust it. */
	protected void updateValue(CpcPreferenceFragment.PrefInfo prefInfo) {
		Enum<?> setting = settingOf(prefInfo);
		if (setting instanceof ESetting) {
			ESetting s = (ESetting) setting;
			switch (prefInfo.type) {
				case CheckBox:
				case Switch:
					((TwoStatePreference) prefInfo.preference).setChecked(getSettings().getBool(s));
					break;
				case EditText:
					((EditTextPreference) prefInfo.preference).setText(getSettings().getStr(s));
					prefInfo.preference.setSummary(getSettings().getStr(s));
					break;
				case List:
					ListPreference list = (ListPreference) prefInfo.preference;
					list.setValue(getSettings().getStr(s));
					list.setSummary(list.getEntry());
					break;
				default:
					break;
			}
		}
		postProcessUpdateValue(prefInfo);
	}

	/**
	 * The setting a preference shows: its GUI element's, else the global setting that its key
	 * names (pages such as the codec lists have no GUI elements of their own).
	 */
	private static Enum<?> settingOf(CpcPreferenceFragment.PrefInfo prefInfo) {
		if (prefInfo.guiElement != null) {
			return prefInfo.guiElement.getSetting();
		}
		for (ESetting setting : ESetting.values()) {
			if (setting.name().equals(prefInfo.preference.getKey())) {
				return setting;
			}
		}
		return null;
	}

	/** Whether the screen leaves the element out, whatever its provisioned visibility. */
	protected boolean isHidden(EGuiElement element) {
		return false;
	}

	/** Called after each update of a preference's value. */
	protected void postProcessUpdateValue(CpcPreferenceFragment.PrefInfo prefInfo) {
	}

	protected void updateValues() {
		for (CpcPreferenceFragment.PrefInfo info : getAllPreferences()) {
			updateValue(info);
		}
	}

	private void applyVisibilities(CpcPreferenceFragment fragment) {
		for (CpcPreferenceFragment.PrefInfo info : fragment.getPrefInfos()) {
			if (!(info.guiElement instanceof EGuiElement)) {
				continue;
			}
			EGuiVisibility visibility = BriaGraph.INSTANCE.getGuiVisibilityStore().getGuiVisibility((EGuiElement) info.guiElement);
			if (visibility.getHidden() || isHidden((EGuiElement) info.guiElement)) {
				fragment.removePreference(info);
			} else if (visibility.getReadonly()) {
				info.preference.setEnabled(false);
			}
		}
	}

	private String getFragmentTag() {
		return "preferences:" + getDescriptor();
	}

	private void showPage(PreferencePage page) {
		removeFragment();
		mCurrentPage = page;
		FragmentManager fm = getActivity().getFragmentManager();
		android.app.Fragment stale = fm.findFragmentByTag(getFragmentTag());
		if (stale != null) {
			// Left from before the activity was recreated.
			fm.beginTransaction().remove(stale).commitNowAllowingStateLoss();
		}
		mFragment = CpcPreferenceFragment.newInstance(page.xmlResId);
		mFragment.setListener(mFragmentListener);
		// The fragment has no container of its own: its view is placed in the screen's layout.
		fm.beginTransaction().add(mFragment, getFragmentTag()).commitNowAllowingStateLoss();
		attachPageView();
		updateTitle();
	}

	private void attachPageView() {
		View view = mFragment == null ? null : mFragment.getView();
		ViewGroup container = (ViewGroup) getView();
		if (view == null || container == null || view.getParent() == container) {
			return;
		}
		if (view.getParent() instanceof ViewGroup) {
			((ViewGroup) view.getParent()).removeView(view);
		}
		container.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
	}

	private void removeFragment() {
		if (mFragment == null) {
			return;
		}
		View view = mFragment.getView();
		if (view != null && view.getParent() instanceof ViewGroup) {
			((ViewGroup) view.getParent()).removeView(view);
		}
		FragmentManager fm = getActivity().getFragmentManager();
		if (!fm.isDestroyed()) {
			fm.beginTransaction().remove(mFragment).commitNowAllowingStateLoss();
		}
		mFragment.setListener(null);
		mFragment = null;
	}
}
