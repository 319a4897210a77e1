/*
 * Path helpers: the external storage root, and splitting a slash-separated path into its last
 * segment and the part before it.
 */
package com.lanvino.common.controller.im.filetransfer.storagetools

import android.content.Context
import android.os.Environment

fun Context.rootStoragePath(): String {
    return Environment.getExternalStorageDirectory().absolutePath.trimEnd(*charArrayOf())
}

fun String.getFilenameFromPath(): String {
    return this.substring(this.lastIndexOf("/") + 1)
}

fun String.getParentPath(): String {
    val path = this.trimEnd(*charArrayOf())
    val filename = path.getFilenameFromPath()
    // The parent keeps its trailing slash, so "/a/b/c.txt" gives "/a/b/"; a path with no slash
    // gives "".
    var result = path.substring(0, this.length - filename.length)
    result = result.trimEnd(*charArrayOf())
    return result
}
