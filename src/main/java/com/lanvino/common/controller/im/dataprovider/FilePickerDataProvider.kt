package com.lanvino.common.controller.im.dataprovider

import android.content.Context
import android.os.Environment
import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject
import java.io.File

/** A folder ([TYPE_FOLDER]) or file ([TYPE_FILE]) offered for sending. */
data class FilePickerData(
    val name: String,
    val path: String,
    val type: Int,
    val size: Long,
    val childrenCount: Int,
) {
    companion object {
        const val TYPE_FOLDER = 2
        const val TYPE_FILE = 3
    }
}

/**
 * The folders and files of the shared storage's current folder, folders first, by name; and
 * which files are selected.
 */
class FilePickerDataProvider(private val context: Context) {
    private val root: File = Environment.getExternalStorageDirectory()
    private var folder: File = root
    private val selected = LinkedHashSet<String>()
    private val subject = BehaviorSubject.create<List<FilePickerData>>()

    /** The listing of the current folder, again after each [reload]. */
    val source: Observable<List<FilePickerData>> get() = subject.hide()

    /** The current folder below the storage root, "" at the root. */
    val relativeFolderPath: String get() = folder.absolutePath.removePrefix(root.absolutePath)

    val selectedCount: Int @Synchronized get() = selected.size

    /** The paths of the selected files, in the order they were selected. */
    val selectedFiles: List<String> @Synchronized get() = selected.toList()

    @Synchronized
    fun isSelected(item: FilePickerData): Boolean = item.path in selected

    /** Selects or unselects a file. */
    @Synchronized
    fun toggleSelection(item: FilePickerData) {
        if (!selected.remove(item.path)) selected.add(item.path)
    }

    /** Makes a folder of the listing the current folder; [reload] lists it. */
    fun openFolder(item: FilePickerData) {
        folder = File(item.path)
    }

    /** Makes the parent folder the current one; false at the storage root. */
    fun goUp(): Boolean {
        if (folder == root) return false
        folder = folder.parentFile ?: root
        return true
    }

    /** Lists the current folder again, in the background. */
    fun reload() {
        Schedulers.io().scheduleDirect {
            val entries = folder.listFiles().orEmpty()
                .filter { !it.isHidden }
                .map {
                    if (it.isDirectory) {
                        FilePickerData(it.name, it.absolutePath, FilePickerData.TYPE_FOLDER, 0, it.list()?.size ?: 0)
                    } else {
                        FilePickerData(it.name, it.absolutePath, FilePickerData.TYPE_FILE, it.length(), 0)
                    }
                }
                .sortedWith(compareBy<FilePickerData> { it.type }.thenBy { it.name.lowercase() })
            subject.onNext(entries)
        }
    }
}
