package com.lanvino.common.controller.collaboration.utils;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;

import androidx.annotation.DrawableRes;
import androidx.core.content.ContextCompat;

/**
 * The mute button of a conference call, which covers two mutes: the local microphone ("red") and
 * the network mute at the conference bridge ("blue"). It works out the icon for a mute state
 * and, on a click, the next state and which of the two mutes must be sent.
 * A click mutes both when nothing is muted and unmutes both otherwise; while the moderator has
 * locked the network mute, a click toggles only the microphone.
 */
public class MuteRoulette {

	/** The icons of a mute state and the mutes to send after a click. */
	public static class MuteInfo {
		public final Drawable muteIcon;
		public final Drawable overlayIcon;
		public final boolean shouldSendLocal;
		public final boolean localMuteState;
		public final boolean shouldSendNetwork;
		public final boolean networkMuteState;

		MuteInfo(Drawable muteIcon, Drawable overlayIcon, boolean shouldSendLocal, boolean localMuteState,
		         boolean shouldSendNetwork, boolean networkMuteState) {
			this.muteIcon = muteIcon;
			this.overlayIcon = overlayIcon;
			this.shouldSendLocal = shouldSendLocal;
			this.localMuteState = localMuteState;
			this.shouldSendNetwork = shouldSendNetwork;
			this.networkMuteState = networkMuteState;
		}
	}

	public static class Builder {
		private final Context mContext;
		private int mCutoutNone, mCutoutRedBlue, mCutoutAll, mCutoutLocked, mCutoutRed, mCutoutBlue;
		private int mOverlayLocked, mOverlayRedBlue, mOverlayAll, mOverlayRed, mOverlayBlue;
		private int mTextColor, mCutoutColor, mOverlayBackground;

		Builder(Context context) {
			mContext = context;
		}

		public Builder setCutoutNone(@DrawableRes int id) { mCutoutNone = id; return this; }
		public Builder setCutoutRedBlue(@DrawableRes int id) { mCutoutRedBlue = id; return this; }
		public Builder setCutoutAll(@DrawableRes int id) { mCutoutAll = id; return this; }
		public Builder setCutoutLocked(@DrawableRes int id) { mCutoutLocked = id; return this; }
		public Builder setCutoutRed(@DrawableRes int id) { mCutoutRed = id; return this; }
		public Builder setCutoutBlue(@DrawableRes int id) { mCutoutBlue = id; return this; }
		public Builder setOverlayLocked(@DrawableRes int id) { mOverlayLocked = id; return this; }
		public Builder setOverlayRedBlue(@DrawableRes int id) { mOverlayRedBlue = id; return this; }
		public Builder setOverlayAll(@DrawableRes int id) { mOverlayAll = id; return this; }
		public Builder setOverlayRed(@DrawableRes int id) { mOverlayRed = id; return this; }
		public Builder setOverlayBlue(@DrawableRes int id) { mOverlayBlue = id; return this; }

		/** Colours of the icon (text), of its cut-out part, and of the overlay. */
		public Builder setColors(int textColor, int cutoutColor, int overlayBackground) {
			mTextColor = textColor;
			mCutoutColor = cutoutColor;
			mOverlayBackground = overlayBackground;
			return this;
		}

		public MuteRoulette create() {
			return new MuteRoulette(this);
		}
	}

	public static Builder builder(Context context) {
		return new Builder(context);
	}

	private final Builder mB;

	private MuteRoulette(Builder builder) {
		mB = builder;
	}

	/** The icons for a mute state that changed elsewhere; nothing is to be sent. */
	public MuteInfo onMuteStateChanged(boolean micMuted, boolean networkMuted, boolean muteLocked) {
		return info(micMuted, networkMuted, muteLocked, false, false);
	}

	/** The next mute state after a click on the button, and which mutes to send for it. */
	public MuteInfo onMuteClicked(boolean micMuted, boolean networkMuted, boolean muteLocked) {
		if (muteLocked) {
			return info(!micMuted, networkMuted, true, true, false);
		}
		boolean mute = !micMuted && !networkMuted;
		return info(mute, mute, false, micMuted != mute, networkMuted != mute);
	}

	private MuteInfo info(boolean mic, boolean net, boolean locked, boolean sendLocal, boolean sendNetwork) {
		int cutout, overlay;
		if (locked) {
			cutout = mic ? mB.mCutoutRedBlue : mB.mCutoutLocked;
			overlay = mic ? mB.mOverlayRedBlue : mB.mOverlayLocked;
		} else if (mic && net) {
			cutout = mB.mCutoutAll;
			overlay = mB.mOverlayAll;
		} else if (mic) {
			cutout = mB.mCutoutRed;
			overlay = mB.mOverlayRed;
		} else if (net) {
			cutout = mB.mCutoutBlue;
			overlay = mB.mOverlayBlue;
		} else {
			cutout = mB.mCutoutNone;
			overlay = 0;
		}
		return new MuteInfo(tinted(cutout, mB.mCutoutColor), tinted(overlay, mB.mOverlayBackground),
				sendLocal, mic, sendNetwork, net);
	}

	private Drawable tinted(@DrawableRes int id, int color) {
		if (id == 0) return null;
		Drawable d = ContextCompat.getDrawable(mB.mContext, id);
		if (d == null) return null;
		d = d.mutate();
		d.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
		return d;
	}
}
