package com.lanvino.common.controller.im.remotestorage

import com.lanvino.common.controller.im.ImLocalStorage
import com.lanvino.common.controller.im.storiodb.entities.ImConversationData
import com.lanvino.common.controller.im.storiodb.entities.InstantMessageData

/** A remote message store that [com.lanvino.common.controller.im.ImData] keeps in step. */
interface SyncModule {
    /** Gives the module the local storage of the current owner; called again when it changes. */
    fun initStorage(storage: () -> ImLocalStorage)

    fun execute(task: SyncTask)
}

/** A change of the local messages that the remote store must follow. */
sealed class SyncTask

class AddImItem(val im: InstantMessageData) : SyncTask()

class RemoveImItems(val items: List<InstantMessageData>) : SyncTask()

class RemoveConItem(val conversation: ImConversationData) : SyncTask()

class UpdateImsAsSeen(val items: List<InstantMessageData>) : SyncTask()

class UpdateConAsSeen(val conversation: ImConversationData) : SyncTask()

class FetchMoreMessages(val conversation: ImConversationData, val offset: Int, val count: Int) : SyncTask()
