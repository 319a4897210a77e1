package com.lanvino.voip.ui.main.calllog.callloglist.models;

/**
 * One row of the call log list (a group or an entry under an expanded group).
 */
public interface CallLogItemBase {

	/** The row's kind, which picks its view holder. */
	int getItemType();

	/** Time of the call (of the latest call for a group), in milliseconds. */
	long createdAt();

	/** Identifies the row across list updates. */
	String getUniqueIdentifier();

	/** A copy the list diffing can keep while this one changes. */
	CallLogItemBase clone();

	/** Same data and same state shown (contact, expanded, selected...). */
	boolean equalsByFullDataSet(CallLogItemBase other);

	/** Same call data, whatever the state shown. */
	boolean equalsByImmutableDataSet(CallLogItemBase other);
}
