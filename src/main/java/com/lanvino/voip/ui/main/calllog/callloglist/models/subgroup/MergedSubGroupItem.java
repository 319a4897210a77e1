package com.lanvino.voip.ui.main.calllog.callloglist.models.subgroup;

import android.content.Context;

import com.lanvino.common.controller.calllog.db.calllogtable.CallType;

import io.reactivex.Completable;

/**
 * A call of a SIP call log group: a plain call or a recorded one.
 */
public interface MergedSubGroupItem extends SubGroupItem {

	CallType getCallType();

	/** The id of the call at an external call history (empty when none). */
	String getExternalId();

	/** Work to do before the call's row is deleted (e.g. removing its recording). */
	Completable onDeleteRequested(Context context);
}
