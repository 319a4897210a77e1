package com.lanvino.common.pushtotalk

/**
 * A provisioned range of IP addresses (first and last address, as text) that push-to-talk unicast
 * traffic is sent to.
 */
class PttUnicastIpRange {
    var start: String? = null
    var end: String? = null
}
