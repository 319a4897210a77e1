package com.lanvino.common.notification;

import android.app.Notification;
import androidx.core.app.NotificationManagerCompat;
import android.content.Context;

import androidx.core.app.NotificationCompat;

import com.lanvino.common.controller.notifications.NotificationParams.ENotificationType;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsReader;
import com.lanvino.common.uiframework.coloring.Coloring;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Shared bookkeeping of the posted notifications: their ids by type (the active map), the ids
 * derived from calls and file transfers, and the builders kept to update a notification.
 */
public final class NotificationHelper {

    /** Builders of posted notifications by notification id, kept to update them later. */
    public static final Map<Integer, NotificationCompat.Builder> mCachedBuilders = new HashMap<>();

    private static final Map<ENotificationType, Set<Integer>> sActiveMap = new EnumMap<>(ENotificationType.class);

    /** File transfer (message or conversation) id by the notification id made from it. */
    private static final Map<Integer, Long> sFileTransferIds = new HashMap<>();

    private static final int INCOMING_CALL_ID_BASE = 0x10000;
    private static final int FILE_TRANSFER_ID_BASE = 0x20000000;

    private NotificationHelper() {
    }

    /** The notification id of an incoming call's notification. */
    public static int generateIncomingCallNotificationId(int callId) {
        return INCOMING_CALL_ID_BASE + callId;
    }

    /** The notification id of a file transfer's notification; the transfer id can be read back. */
    public static synchronized int generateFileTransferNotificationId(long fileTransferId) {
        int id = FILE_TRANSFER_ID_BASE + (int) (fileTransferId & 0xFFFFFFF);
        sFileTransferIds.put(id, fileTransferId);
        return id;
    }

    /** The file transfer id a notification id was made from, or null when it is unknown. */
    public static synchronized Long getFileTransferIdByNotificationId(int notificationId) {
        return sFileTransferIds.get(notificationId);
    }

    public static void postNotification(int id, Notification notification, NotificationManagerCompat notificationManager) {
        notificationManager.notify(id, notification);
    }

    /** Records a posted notification under its type, for cancelNotifications. */
    public static synchronized void addToActiveMap(ENotificationType type, int id) {
        Set<Integer> ids = sActiveMap.get(type);
        if (ids == null) {
            ids = new HashSet<>();
            sActiveMap.put(type, ids);
        }
        ids.add(id);
    }

    /** Cancels one notification and drops it from the active map. */
    public static synchronized void cancelNotifications(int id, ENotificationType type, NotificationManagerCompat notificationManager) {
        notificationManager.cancel(id);
        Set<Integer> ids = sActiveMap.get(type);
        if (ids != null) {
            ids.remove(id);
        }
    }

    /** Cancels every active notification of a type. */
    public static synchronized void cancelNotifications(ENotificationType type, NotificationManagerCompat notificationManager) {
        Set<Integer> ids = sActiveMap.remove(type);
        if (ids != null) {
            for (int id : ids) {
                notificationManager.cancel(id);
            }
        }
    }

    /** Cancels every active notification. */
    public static synchronized void cancelNotifications(NotificationManagerCompat notificationManager) {
        for (Set<Integer> ids : sActiveMap.values()) {
            for (int id : ids) {
                notificationManager.cancel(id);
            }
        }
        sActiveMap.clear();
    }

    /** Turns the notification light on in the brand colour. */
    public static void setLightsOn(NotificationCompat.Builder builder, ISettingsReader<ESetting> settings, Context context) {
        builder.setLights(Coloring.decodeColor(settings.getStr(ESetting.ColorBrandTint)), 1000, 1000);
    }
}
