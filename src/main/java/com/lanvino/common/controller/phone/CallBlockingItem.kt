package com.lanvino.common.controller.phone

/**
 * One entry of the call blocking list: the blocked number (or address), and whether it came from
 * provisioning (true) or was added by the user (false).
 */
data class CallBlockingItem(val number: String, val provisioned: Boolean)
