package com.lanvino.common.controller.im.filetransfer

/** How a file transfer item ended, from the SDK's end reason. */
enum class FileTransferEndReason(val sdkValue: Int) {
    Complete(1300),
    Interrupted(1310),
    Failed(1320),
    LocalCancel(1330),
    RemoteCancel(1340),
    BadFile(1350),
    BadConnection(1360),
    FileTooLarge(1370),
    Unknown(1399);

    companion object {
        /** Unknown for a value the SDK does not document. */
        @JvmStatic
        fun fromSdkValue(value: Int): FileTransferEndReason = values().firstOrNull { it.sdkValue == value } ?: Unknown
    }
}
