/*
 * Request codes passed when starting activities for a result. All ten values are distinct, so each
 * returned result can be matched to the request that produced it.
 */
package com.lanvino.common.uiframework.activities

// intent request codes must be smaller than 65536

object StartActivityForResultRequestCode {
    const val DRAW_OVERLAYS_CALL_HEADS_SCREEN: Int = 2
    const val DRAW_OVERLAYS_CALL_PREFERENCES_SCREEN: Int = 3
    const val DRAW_OVERLAYS_PTT_COORDINATOR_SCREEN: Int = 4
    const val DRAW_OVERLAYS_CONTACT_LIST_PTT: Int = 5

    const val GET_CONTACT_PHOTO_GALLERY: Int = 210
    const val GET_CONTACT_PHOTO_CAMERA: Int = 211
    const val GET_CONTACT_PHOTO_CROP: Int = 69

    const val INTENT_CODE_VOICE_INPUT_IM: Int = 524
    const val REQ_CODE_DOZE_PERMISSION: Int = 1
    const val REQ_CODE_PICK_SOUNDFILE: Int = 33
}
