package com.lanvino.common.controller.presence

/**
 * Where the user's own presence is kept between runs. The presence in use is the one of
 * [OwnPresenceManager]; the notifications are handed this beside the manager and read nothing
 * from it.
 */
class OwnPresenceRepository
