package com.lanvino.voip.ui.main.im

import com.lanvino.common.controller.im.ConversationId
import com.lanvino.common.uireusable.datatypes.ConversationListItemData

/**
 * The data of the conversation list: what it shows and the state it keeps across recreation.
 */
class ConversationListAdapter {

    /** The rows to show and the search string they were filtered with. */
    class Data(val items: List<ConversationListItemData>, val searchString: String)

    /** The conversation marked as selected (the one open beside the list on tablets), if any. */
    class AdapterState(var selectedConversationId: ConversationId?)
}
