// Stand-in for the native SIP/XMPP SDK protobuf messages pb.Xmppfiletransfer (XMPP file
// transfer events), as plain Java classes.
package com.counterpath.sdk.pb;

import java.util.ArrayList;
import java.util.List;

public final class Xmppfiletransfer {
    private Xmppfiletransfer() {}

    /** NewFileTransferEvent.fileTransferType values. */
    public static final int FileTransferType_Incoming = 1200;
    public static final int FileTransferType_Outgoing = 1210;

    /** End reasons of items and transfers. */
    public static final int EndReason_Complete = 1300;
    public static final int EndReason_Interrupted = 1310;
    public static final int EndReason_Failed = 1320;
    public static final int EndReason_LocalCancel = 1330;
    public static final int EndReason_RemoteCancel = 1340;
    public static final int EndReason_BadFile = 1350;
    public static final int EndReason_Unknown = 1399;

    public static class FileItem {
        private int fileTransferItemHandle;
        private String remotefileName = "";
        private long fileSizeBytes;

        public int getFileTransferItemHandle() { return fileTransferItemHandle; }
        public void setFileTransferItemHandle(int v) { fileTransferItemHandle = v; }
        public String getRemotefileName() { return remotefileName; }
        public void setRemotefileName(String v) { remotefileName = v; }
        public long getFileSizeBytes() { return fileSizeBytes; }
        public void setFileSizeBytes(long v) { fileSizeBytes = v; }
    }

    public static final class XmppFileTransferEvents {
        private XmppFileTransferEvents() {}

        public static class ServiceAvailabilityEvent {
            private final com.counterpath.sdk.pb.nano.Xmppfiletransfer.XmppFileTransferEvents.ServiceAvailabilityEvent nano;

            public ServiceAvailabilityEvent(com.counterpath.sdk.pb.nano.Xmppfiletransfer.XmppFileTransferEvents.ServiceAvailabilityEvent nano) {
                this.nano = nano;
            }

            public String getXEP0363_service() { return nano.XEP0363_service; }
            public boolean getXEP0363_available() { return nano.XEP0363_available; }
            public long getXEP0363_maxFileSize() { return nano.XEP0363_maxFileSize; }
        }

        public static class NewFileTransferEvent {
            private int fileTransferType;
            private String remoteAddress = "";
            private String remoteDisplayName = "";
            private List<FileItem> fileItems = new ArrayList<>();

            public int getFileTransferType() { return fileTransferType; }
            public void setFileTransferType(int v) { fileTransferType = v; }
            public String getRemoteAddress() { return remoteAddress; }
            public void setRemoteAddress(String v) { remoteAddress = v; }
            public String getRemoteDisplayName() { return remoteDisplayName; }
            public void setRemoteDisplayName(String v) { remoteDisplayName = v; }
            public List<FileItem> getFileItemsList() { return fileItems; }
            public void setFileItemsList(List<FileItem> v) { fileItems = v; }
        }

        public static class FileTransferEndedEvent {
            private int endReason;

            public int getEndReason() { return endReason; }
            public void setEndReason(int v) { endReason = v; }
        }

        public static class FileTransferItemEndedEvent {
            private int fileTransferItemHandle;
            private int endReason;
            private String remoteFileURI = "";

            public int getFileTransferItemHandle() { return fileTransferItemHandle; }
            public void setFileTransferItemHandle(int v) { fileTransferItemHandle = v; }
            public int getEndReason() { return endReason; }
            public void setEndReason(int v) { endReason = v; }
            /** Where an uploaded file can be fetched; empty for peer-to-peer transfers. */
            public String getRemoteFileURI() { return remoteFileURI; }
            public void setRemoteFileURI(String v) { remoteFileURI = v; }
        }

        public static class FileTransferItemProgressEvent {
            private int fileTransferItemHandle;
            private int percent;

            public int getFileTransferItemHandle() { return fileTransferItemHandle; }
            public void setFileTransferItemHandle(int v) { fileTransferItemHandle = v; }
            public int getPercent() { return percent; }
            public void setPercent(int v) { percent = v; }
        }

        public static class ErrorEvent {
            private String errorText = "";

            public String getErrorText() { return errorText; }
            public void setErrorText(String v) { errorText = v; }
        }
    }
}
