/*
 * Gives the gallery screen a GalleryListDataProvider, a sender name and a title that shows the
 * active folder, or the gallery label when that folder is null or blank.
 */
package com.lanvino.voip.ui.main.im.filetransfer

import com.lanvino.common.controller.im.dataprovider.GalleryListDataProvider
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.voip.R

class GalleryPresenter: AbstractPresenter(){

    val dataProvider: GalleryListDataProvider =
            GalleryListDataProvider(context)
    var senderName: String? = ""

    val title: String
        get() = if (dataProvider.activeFolder.isNullOrBlank()) getString(R.string.tGallery) else dataProvider.activeFolder
}
