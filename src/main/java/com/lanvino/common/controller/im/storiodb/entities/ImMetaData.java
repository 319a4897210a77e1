/*
 * Holds one name/value row of the im_meta table; the constructor takes the two required columns,
 * and the id is set apart from them.
 */
package com.lanvino.common.controller.im.storiodb.entities;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/** A name/value row of im_meta, e.g. the markers that the old database has been converted. */
@Entity(tableName = "im_meta")
public class ImMetaData {
	@PrimaryKey
	@ColumnInfo(name = "_id")
	private Long id;

	@NonNull
	@ColumnInfo(name = "Name")
	private String name;

	@NonNull
	@ColumnInfo(name = "Value")
	private String value;

	/**
	 * There are no setters for name or value, so only the id of a row changes after construction.
	 */
	public ImMetaData(@NonNull String name, @NonNull String value) {
		this.name = name;
		this.value = value;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	@NonNull
	public String getName() {
		return name;
	}

	@NonNull
	public String getValue() {
		return value;
	}
}
