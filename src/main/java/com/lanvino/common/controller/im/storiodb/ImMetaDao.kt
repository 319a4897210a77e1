/*
 * Reads and adds im_meta rows; getMetaData needs both Name and Value to match. Insert uses OR
 * ABORT, which overrides the table's REPLACE clause, so a repeated Name throws.
 */
package com.lanvino.common.controller.im.storiodb

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

import com.lanvino.common.controller.im.storiodb.entities.ImMetaData

@Dao
interface ImMetaDao {

	@Query("SELECT * FROM im_meta WHERE Name = :name AND Value = :value")
	  fun getMetaData(name: String, value: String): ImMetaData?

	@Insert(onConflict = OnConflictStrategy.ABORT)
	  fun insert(item: ImMetaData): Long

}
