package com.lanvino.common.util.broadworks

import com.lanvino.common.controller.contacts.bw.BWContactDataObject
import com.lanvino.common.util.broadworks.`object`.Enterprise

/**
 * Turns XSI objects into the application's data objects.
 */
object BroadWorksObjectConversion {

    /** The users of an enterprise directory page (XSI gives no department or title here). */
    @JvmStatic
    fun toDataObjects(enterprise: Enterprise): List<BWContactDataObject> =
        enterprise.enterpriseDirectory?.directoryDetails.orEmpty().map {
            BWContactDataObject(
                userID = it.userId,
                firstName = it.firstName,
                lastName = it.lastName,
                groupId = it.groupId,
                number = it.number,
                extension = it.extension,
                mobileNumber = it.mobileNumber,
                email = it.email ?: "",
                department = null,
                impId = it.impId,
                title = null,
                location = it.location
            )
        }
}
