/*
 * Stateless helpers for file transfer, exposed as static methods so that Java callers can use
 * them. getFileInfoFromFilePath picks the FileInfo subclass by matching the string against the
 * MediaStore content prefix. getUriFromFilePath looks up an external image row by its data path to
 * build a content Uri, and readableFileSize turns a byte count into short text with a 1024-based
 * unit.
 */
package com.lanvino.common.controller.im.filetransfer

import android.content.ContentUris
import android.net.Uri
import android.provider.MediaStore

import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.util.Log

import java.text.DecimalFormat
import java.util.Locale
import kotlin.math.log10
import kotlin.math.pow

/**
 * Helpers for file transfer.
 */
class FileTransferUtils {
    companion object {
        @JvmStatic
        fun getFileInfoFromFilePath(filePath: String): FileInfo {
            return when {
                // The prefix match ignores case. Any other string, including a content Uri with
                // another authority, is treated as a plain file path.
                isContentUri(filePath) -> {
                    FileInfo.ContentUri(null, filePath)
                }
                else -> {
                    FileInfo.FilePath(filePath)
                }
            }
        }

        @JvmStatic
        fun isContentUri(path: String): Boolean =
            path.startsWith(FileInfo.URI_PREFIX, true)

        @JvmStatic
        fun getUriFromFilePath(filePath: String): Uri? {
            // Only external image rows are searched. When no row matches, moveToFirst() leaves the
            // cursor before the first row and getLong throws; the exception is logged and the
            // method returns null.
            BriaGraph.contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                arrayOf(MediaStore.Images.ImageColumns._ID, MediaStore.Images.ImageColumns.DATA),
                MediaStore.Images.ImageColumns.DATA + "=?",
                arrayOf(filePath),
                null)?.use { cursor ->
                cursor.moveToFirst()
                try {
                    val id: Long = cursor.getLong(cursor.getColumnIndex(MediaStore.MediaColumns._ID))
                    cursor.close()
                    return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id)
                } catch (e: Exception) {
                    Log.w("FileTransferUtils", "", e)
                }
            }
            return null
        }

        @JvmStatic
        fun readableFileSize(size: Long): String {
            // Zero and negative sizes return a bare 0 with no unit, which also keeps log10 away
            // from non-positive input.
            if (size <= 0) return "0"
            val units = arrayOf("B", "kB", "MB", "GB", "TB")
            // digitGroups is the floor of log base 1024 of the size. For 1500 it is 1, and 1500 /
            // 1024 ≈ 1.46 prints as 1.5 kB; for 1023 it is 0, which prints 1,023 B.
            val digitGroups = (log10(size.toDouble()) / log10(1024.0)).toInt()
            return DecimalFormat("#,##0.#").format(
                size / 1024.0.pow(digitGroups.toDouble())
            ) + " " + units[digitGroups]
        }

        /**
         * Only the extension is checked, ignoring case, against four image types; the file
         * contents are never inspected.
         */
        fun isImageByExtension(extension: String): Boolean =
            extension.lowercase(Locale.getDefault()) in listOf("png", "jpg", "jpeg", "gif")
    }
}
