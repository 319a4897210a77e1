package com.lanvino.voip.ui.main.settings.about

import android.net.Uri
import android.text.Html
import android.text.TextUtils
import com.lanvino.common.controller.ClientConfig
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.gui.EGuiElement
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.util.Utils
import com.lanvino.voip.R

/**
 * Presenter of the about screen: the application's name and version, the provisioned about links,
 * and in developer mode the build details.
 */
class AboutScreenPresenter : AbstractPresenter() {

    private val settings get() = BriaGraph.settings

    /** The rows of the about list; the first one is the heading. */
    var data: List<AboutText> = buildData()
        private set

    val aboutTextColor: String
        get() = settings.getStr(ESetting.ColorAboutText)

    val isUseRawLogoImages: Boolean
        get() = settings.getBool(ESetting.UseRawLogoImages)

    val socialMediaVisibility: Boolean
        get() = settings.getBool(ESetting.FeatureSocialMediaShare)

    fun shouldShow(element: EGuiElement): Boolean =
        ClientConfig.get().getGuiVisibility(element)?.hidden != true

    /** The address that the row opens, or null for a row without a link. */
    fun getUrl(item: AboutText): Uri? = item.url?.let { Uri.parse(it) }

    /** Builds the rows again (developer mode adds the build details). */
    fun reinitData() {
        data = buildData()
    }

    private fun buildData(): List<AboutText> {
        val context = context
        val rows = ArrayList<AboutText>()
        rows.add(AboutText(getString(R.string.app_name)))
        rows.add(AboutText(getString(R.string.tVersion) + " " + Utils.Build.getVersion(context)))
        for (setting in listOf(ESetting.AboutUrl0, ESetting.AboutUrl1, ESetting.AboutUrl2)) {
            val url = settings.getStr(setting)
            if (!TextUtils.isEmpty(url)) {
                val link = Html.fromHtml("<a href=\"" + TextUtils.htmlEncode(url) + "\">" + TextUtils.htmlEncode(url) + "</a>",
                    Html.FROM_HTML_MODE_LEGACY)
                rows.add(AboutText(url, link, false, url))
            }
        }
        if (ClientConfig.get().isDebugMode) {
            rows.add(AboutText(Utils.Build.getFullVersion(context), alignStart = true))
            rows.add(AboutText(Utils.Build.getBrandName(context) + " " + Utils.Build.getBuildType(context), alignStart = true))
            rows.add(AboutText(Utils.Build.getBuildDate(context), alignStart = true))
        }
        return rows
    }
}
