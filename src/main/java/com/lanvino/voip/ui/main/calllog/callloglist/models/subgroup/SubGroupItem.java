package com.lanvino.voip.ui.main.calllog.callloglist.models.subgroup;

import com.lanvino.voip.ui.main.calllog.callloglist.models.CallLogItemBase;

/**
 * An entry shown under an expanded group: one call of the group. Its unique identifier is the
 * call log row's id.
 */
public interface SubGroupItem extends CallLogItemBase {
}
