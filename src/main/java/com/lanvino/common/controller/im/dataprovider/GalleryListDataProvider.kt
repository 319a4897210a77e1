package com.lanvino.common.controller.im.dataprovider

import android.content.Context
import android.net.Uri
import android.provider.MediaStore
import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject
import java.io.File

/**
 * The pictures offered for sending, by folder; [activeFolder] is the folder shown, "" for the
 * list of folders. Which pictures are selected is kept here across folders.
 */
class GalleryListDataProvider(private val context: Context) {

    /** A folder of pictures (shown with its newest picture) or a picture; [uri] is a file uri. */
    data class GalleryItem(val isFolder: Boolean, val name: String, val uri: Uri)

    var activeFolder: String = ""
        private set

    private val selected = LinkedHashMap<Uri, GalleryItem>()
    private val subject = BehaviorSubject.create<List<GalleryItem>>()

    /** The folders, or the pictures of the active folder, again after each [reload]. */
    val source: Observable<List<GalleryItem>> get() = subject.hide()

    /** The selected pictures, in the order they were selected. */
    val selectedItems: List<GalleryItem> @Synchronized get() = selected.values.toList()

    @Synchronized
    fun isSelected(item: GalleryItem): Boolean = item.uri in selected

    /** Selects or unselects a picture. */
    @Synchronized
    fun toggleSelection(item: GalleryItem) {
        if (selected.remove(item.uri) == null) selected[item.uri] = item
    }

    /** Shows the pictures of a folder. */
    fun openFolder(item: GalleryItem) {
        activeFolder = item.name
        reload()
    }

    /** Goes back to the list of folders; false when it is shown already. */
    fun goUp(): Boolean {
        if (activeFolder.isEmpty()) return false
        activeFolder = ""
        reload()
        return true
    }

    /** Reads the pictures of the media store again, in the background, newest first. */
    fun reload() {
        val folder = activeFolder
        Schedulers.io().scheduleDirect {
            val pictures = queryPictures()
            val items = if (folder.isEmpty()) {
                pictures.groupBy { it.first }.map { (bucket, inBucket) ->
                    GalleryItem(true, bucket, inBucket.first().second)
                }
            } else {
                pictures.filter { it.first == folder }.map { GalleryItem(false, File(it.second.path.orEmpty()).name, it.second) }
            }
            subject.onNext(items)
        }
    }

    /** Folder name and file uri of every picture, newest first. */
    @Suppress("DEPRECATION")
    private fun queryPictures(): List<Pair<String, Uri>> {
        val result = ArrayList<Pair<String, Uri>>()
        val projection = arrayOf(MediaStore.Images.Media.DATA, MediaStore.Images.Media.BUCKET_DISPLAY_NAME)
        context.contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null,
                MediaStore.Images.Media.DATE_ADDED + " DESC")?.use { cursor ->
            while (cursor.moveToNext()) {
                val path = cursor.getString(0) ?: continue
                result.add(Pair(cursor.getString(1).orEmpty(), Uri.fromFile(File(path))))
            }
        }
        return result
    }
}
