package com.belvomex.ble.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * client_app is the primary key, so each client app has at most one row; id is not unique.
 */
@Entity(tableName = "favorite_table")
data class Favorite (
    val id: Int,
    @PrimaryKey val client_app: String,
    val favorite: String
)
