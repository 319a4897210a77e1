/*
 * Reads a file's display name and byte size, either from the media content provider or from the
 * local file system, and holds them in one of two sealed subclasses. Each subclass constructor
 * calls read(). read() branches on the runtime subclass: ContentUri queries the content resolver
 * for the display-name and size columns, while FilePath builds a File through the IO factory and
 * also derives a lowercased extension. exists(), toString() and path branch the same way, so they
 * rely on read() having filled name and size first.
 */
package com.lanvino.common.controller.im.filetransfer

import android.content.ContentResolver
import android.net.Uri
import android.provider.MediaStore

import com.lanvino.common.mdm.Factories
import com.lanvino.common.modules.BriaGraph

import java.io.File
import java.util.Locale

/**
 * Convenience class to help reading file information from a content Uri
 * or regular file path.
 */
sealed class FileInfo private constructor() {
    /**
     * Both fields keep their empty and zero defaults when no uri can be built or the query returns
     * no row, which makes exists() report false.
     */
    var name: String = ""
    var size: Long = 0

    /**
     * Create a FileInfo from a content Uri object.
     */
    class ContentUri(contentUri: Uri? = null, uriPath: String = "") : FileInfo() {
        var uri: Uri? = null

        init {
            if (contentUri != null) uri = contentUri
            else {
                // Rebuild the content Uri from the part of the path after the prefix
                if (uriPath.length > URI_PREFIX.length)
                    // The part of the path after URI_PREFIX becomes the encoded path. For example,
                    // URI_PREFIX followed by external/images/media/42 gives a content Uri with the
                    // MediaStore authority and the path external/images/media/42.
                    uri = Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT).authority(URI_AUTHORITY)
                        .encodedPath(uriPath.substring(URI_PREFIX.length)).build()
            }

            // A path no longer than URI_PREFIX leaves uri null, so read() is skipped here; read()
            // dereferences uri with !!, so it must not run while uri is null.
            uri?.let { read() }
        }
    }

    /**
     * Create a FileInfo from a regular file path.
     */
    class FilePath(val filePath: String) : FileInfo() {
        /**
         * Assigned by read() from the init block, so it is set before construction returns.
         */
        lateinit var file: File

        lateinit var extension: String

        init {
            read()
        }
    }

    fun read() {
        if (this is ContentUri) {
            BriaGraph.contentResolver
                .query(uri!!, arrayOf(MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.SIZE),
                    null, null, null)?.use { cursor ->
                    if (cursor.moveToFirst()) {
                        name = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME))
                        size = cursor.getLong(cursor.getColumnIndex(MediaStore.MediaColumns.SIZE))
                    }
                }
        } else if (this is FilePath) {
            file = Factories.getIOFactory().newFile(filePath)
            name = file.name
            // The text after the last dot, lowercased: Photo.JPG gives jpg. A name with no dot
            // yields the whole name, because split returns a single element.
            extension = (name.split(".").lastOrNull() ?: "").lowercase(Locale.getDefault())
            size = file.length()
        }
    }

    /**
     * A zero-byte file counts as missing, the same as one whose name could not be read.
     */
    fun exists(): Boolean = name.isNotEmpty() && size > 0


    override fun toString(): String {
        return if (this is ContentUri) {
            "ContentUri: [$name] ($size bytes) '$uri'"
        } else {
            "FilePath: [$name] ($size bytes) '${(this as FilePath).filePath}'"
        }
    }

    val path : String
        get() = if (this is ContentUri) uri.toString() else (this as FilePath).file.path

    companion object {
        /**
         * FileTransferUtils.isContentUri matches paths against this prefix, ignoring case.
         */
        const val URI_PREFIX = "content://${MediaStore.AUTHORITY}/"
        const val URI_AUTHORITY = MediaStore.AUTHORITY
    }
}
