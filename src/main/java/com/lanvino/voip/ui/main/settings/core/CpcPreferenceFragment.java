package com.lanvino.voip.ui.main.settings.core;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;

import com.lanvino.common.controller.settings.gui.EGuiElement;
import com.lanvino.common.controller.settings.gui.IGuiElement;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of a preference screen: the preferences inflated from the page's XML, each with the GUI
 * element named by its key. Clicks and value changes go to the listener (the screen).
 */
@SuppressWarnings("deprecation")
public class CpcPreferenceFragment extends PreferenceFragment
		implements Preference.OnPreferenceClickListener, Preference.OnPreferenceChangeListener {

	private static final String KEY_XML = "CpcPreferenceFragment.xml";

	/** The kind of a preference, from its class. */
	public enum EPrefType {
		Preference,
		CheckBox,
		Switch,
		EditText,
		List,
		Category,
		Screen
	}

	/** A preference of the page with its GUI element (null when its key names none) and kind. */
	public static class PrefInfo {
		public final Preference preference;
		public final IGuiElement guiElement;
		public final EPrefType type;

		public PrefInfo(Preference preference, IGuiElement guiElement, EPrefType type) {
			this.preference = preference;
			this.guiElement = guiElement;
			this.type = type;
		}
	}

	/** Told when the page's preferences exist, when one is clicked and when one is changed. */
	public interface IListener {
		void onPreferencesCreated(CpcPreferenceFragment fragment);

		boolean onPreferenceClick(PrefInfo prefInfo);

		/** Returns whether the new value is taken. */
		boolean onPreferenceChange(PrefInfo prefInfo, Object newValue);
	}

	private final List<PrefInfo> mPrefInfos = new ArrayList<>();
	private IListener mListener;

	public static CpcPreferenceFragment newInstance(int xmlResId) {
		CpcPreferenceFragment fragment = new CpcPreferenceFragment();
		Bundle args = new Bundle();
		args.putInt(KEY_XML, xmlResId);
		fragment.setArguments(args);
		return fragment;
	}

	public void setListener(IListener listener) {
		mListener = listener;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(getArguments().getInt(KEY_XML));
		mPrefInfos.clear();
		collect(getPreferenceScreen());
		if (mListener != null) {
			mListener.onPreferencesCreated(this);
		}
	}

	private void collect(PreferenceGroup group) {
		for (int i = 0; i < group.getPreferenceCount(); i++) {
			Preference preference = group.getPreference(i);
			String key = preference.getKey();
			IGuiElement element = key == null ? null : EGuiElement.getValue(key);
			mPrefInfos.add(new PrefInfo(preference, element, typeOf(preference)));
			preference.setOnPreferenceClickListener(this);
			preference.setOnPreferenceChangeListener(this);
			if (preference instanceof PreferenceGroup) {
				collect((PreferenceGroup) preference);
			}
		}
	}

	private static EPrefType typeOf(Preference preference) {
		if (preference instanceof CheckBoxPreference) {
			return EPrefType.CheckBox;
		} else if (preference instanceof SwitchPreference) {
			return EPrefType.Switch;
		} else if (preference instanceof EditTextPreference) {
			return EPrefType.EditText;
		} else if (preference instanceof ListPreference) {
			return EPrefType.List;
		} else if (preference instanceof PreferenceCategory) {
			return EPrefType.Category;
		} else if (preference instanceof PreferenceScreen) {
			return EPrefType.Screen;
		}
		return EPrefType.Preference;
	}

	/** The page's preferences, in the order of the XML. */
	public List<PrefInfo> getPrefInfos() {
		return new ArrayList<>(mPrefInfos);
	}

	/** Takes the preference out of the page (a hidden element). */
	public void removePreference(PrefInfo prefInfo) {
		PreferenceGroup parent = findParent(getPreferenceScreen(), prefInfo.preference);
		if (parent != null) {
			parent.removePreference(prefInfo.preference);
		}
		mPrefInfos.remove(prefInfo);
	}

	private static PreferenceGroup findParent(PreferenceGroup group, Preference preference) {
		for (int i = 0; i < group.getPreferenceCount(); i++) {
			Preference p = group.getPreference(i);
			if (p == preference) {
				return group;
			}
			if (p instanceof PreferenceGroup) {
				PreferenceGroup found = findParent((PreferenceGroup) p, preference);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private PrefInfo find(Preference preference) {
		for (PrefInfo info : mPrefInfos) {
			if (info.preference == preference) {
				return info;
			}
		}
		return null;
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		PrefInfo info = find(preference);
		return info != null && mListener != null && mListener.onPreferenceClick(info);
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		PrefInfo info = find(preference);
		return info == null || mListener == null || mListener.onPreferenceChange(info, newValue);
	}
}
