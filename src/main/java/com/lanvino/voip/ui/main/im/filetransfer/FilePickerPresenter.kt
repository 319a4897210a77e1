/*
 * Gives the file picker screen a FilePickerDataProvider and a title made of the internal storage
 * label followed by the provider's relative folder path.
 */
package com.lanvino.voip.ui.main.im.filetransfer

import com.lanvino.common.controller.im.dataprovider.FilePickerDataProvider
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.voip.R

class FilePickerPresenter: AbstractPresenter(){

    val dataProvider: FilePickerDataProvider =
            FilePickerDataProvider(context)

    val title: String
        get() = getString(R.string.tInternalStorage) + dataProvider.relativeFolderPath
}
