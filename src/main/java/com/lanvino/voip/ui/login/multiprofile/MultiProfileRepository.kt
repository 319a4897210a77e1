package com.lanvino.voip.ui.login.multiprofile

import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.branding.ProfileInfo
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.util.rx.SettingRxObservable
import io.reactivex.Observable

/**
 * The stored login profiles (server, user name, and the password when it is kept), held in the
 * StoredProfiles setting. A profile is known by its server and user name.
 */
class MultiProfileRepository(private val settings: Settings) {

    /** The stored profiles now, then after each change. */
    val observableList: Observable<List<ProfileInfo>> =
        SettingRxObservable(settings, ESetting.StoredProfiles) { readProfiles() }.observable

    /** Stores the profile, in place of a stored one with the same server and user name. */
    fun storeProfile(profileInfo: ProfileInfo) {
        val profiles = readProfiles().filterNot { it.isSameAs(profileInfo) } + profileInfo
        writeProfiles(profiles)
    }

    /** Removes the profile with the same server and user name. */
    fun deleteProfile(profileInfo: ProfileInfo) {
        writeProfiles(readProfiles().filterNot { it.isSameAs(profileInfo) })
    }

    /** Keeps or forgets the profile's password; a forgotten password is removed. */
    fun setKeepPassword(profileInfo: ProfileInfo, keepPassword: Boolean) {
        writeProfiles(readProfiles().map {
            if (it.isSameAs(profileInfo)) {
                it.keepPassword = keepPassword
                if (!keepPassword) it.password = null
            }
            it
        })
    }

    private fun ProfileInfo.isSameAs(other: ProfileInfo) =
        serverUrl == other.serverUrl && username == other.username

    private fun readProfiles(): List<ProfileInfo> =
        settings.getList(ESetting.StoredProfiles, Any::class.java).mapNotNull { stored ->
            (stored as? Map<*, *>)?.let { map ->
                ProfileInfo().apply {
                    serverUrl = map[KEY_SERVER_URL] as String?
                    username = map[KEY_USERNAME] as String?
                    password = map[KEY_PASSWORD] as String?
                    keepPassword = map[KEY_KEEP_PASSWORD] == true || map[KEY_KEEP_PASSWORD] == "true"
                }
            }
        }

    private fun writeProfiles(profiles: List<ProfileInfo>) {
        settings.set(ESetting.StoredProfiles, profiles.map {
            mapOf(
                KEY_SERVER_URL to it.serverUrl,
                KEY_USERNAME to it.username,
                KEY_PASSWORD to if (it.keepPassword) it.password else null,
                KEY_KEEP_PASSWORD to it.keepPassword
            )
        })
    }

    private companion object {
        const val KEY_SERVER_URL = "serverUrl"
        const val KEY_USERNAME = "username"
        const val KEY_PASSWORD = "password"
        const val KEY_KEEP_PASSWORD = "keepPassword"
    }
}
