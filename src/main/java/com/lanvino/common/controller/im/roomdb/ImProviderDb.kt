package com.lanvino.common.controller.im.roomdb

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import com.lanvino.common.controller.im.roomdb.entities.ChatRoom
import com.lanvino.common.controller.im.roomdb.entities.Message
import com.lanvino.common.controller.im.roomdb.entities.RoomMessageCrossRef
import com.lanvino.common.util.Log

private const val TAG = "ImProviderDb"

/**
 * The chat room database of one owner: rooms (ChatRoom_Table), their messages (Message_Table) and
 * which room each message belongs to (RoomMessageCrossRef).
 */
@Database(entities = [ChatRoom::class, Message::class, RoomMessageCrossRef::class], version = 1, exportSchema = false)
abstract class ImProviderDb : RoomDatabase() {
    abstract fun chatRoomDao(): ChatRoomDao
    abstract fun messageDao(): MessageDao

    companion object {
        /** "chatrooms.db", or "chatrooms{owner}.db" for an owner. */
        fun create(context: Context, owner: String): ImProviderDb {
            Log.d(TAG, "owner: $owner")
            val name = if (owner.isEmpty()) "chatrooms.db" else "chatrooms{$owner}.db"
            return Room.databaseBuilder(context, ImProviderDb::class.java, name)
                .allowMainThreadQueries()
                .build()
        }
    }
}
