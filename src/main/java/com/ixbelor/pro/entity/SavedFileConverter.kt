package com.ixbelor.pro.entity

import androidx.room.TypeConverter

/** Stores a [SavedFileType] by its name. */
class SavedFileConverter {
    @TypeConverter
    fun fromType(type: SavedFileType?): String? = type?.name

    /**
     * valueOf throws IllegalArgumentException on an unknown name, so renaming a constant breaks
     * rows already stored.
     */
    @TypeConverter
    fun toType(name: String?): SavedFileType? = name?.let { SavedFileType.valueOf(it) }
}
