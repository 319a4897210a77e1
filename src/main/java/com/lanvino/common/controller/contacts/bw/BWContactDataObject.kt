package com.lanvino.common.controller.contacts.bw

/**
 * An entry of the BroadWorks enterprise directory. Entries sort by first name, then last name,
 * ignoring case.
 */
data class BWContactDataObject(
    val userID: String?,
    val firstName: String?,
    val lastName: String?,
    val groupId: String?,
    val number: String?,
    val extension: String?,
    val mobileNumber: String?,
    val email: String,
    val department: String?,
    val impId: String?,
    val title: String?,
    val location: String?
) : Comparable<BWContactDataObject> {

    override fun compareTo(other: BWContactDataObject): Int {
        val result = firstName.orEmpty().compareTo(other.firstName.orEmpty(), ignoreCase = true)
        if (result != 0) return result
        return lastName.orEmpty().compareTo(other.lastName.orEmpty(), ignoreCase = true)
    }
}
