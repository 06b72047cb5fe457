package com.belvomex.ble.data

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * id is generated (0 asks for a new one); the unique index on client_app keeps one row per client
 * app, so storing a favorite again replaces the app's row.
 */
@Entity(tableName = "favorite_table", indices = [Index(value = ["client_app"], unique = true)])
data class Favorite (
    @PrimaryKey(autoGenerate = true) val id: Int,
    val client_app: String,
    val favorite: String
)
