/*
 * Room database holding the favorite table, built once per process on the application context
 * through a double-checked singleton.
 */
package com.belvomex.ble.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database (entities = arrayOf(Favorite::class), version = 1)
abstract class CaptureDatabase : RoomDatabase() {

    companion object {
        /**
         * Volatile lets threads that skip the lock see a published instance, and the second null
         * check under the lock stops two threads from each building a database.
         */
        @Volatile
        private var mInstance: CaptureDatabase? = null
        fun getCaptureDatabase(context: Context): CaptureDatabase {
            return mInstance ?: synchronized(this) {
                val instance = mInstance ?: Room.databaseBuilder(
                    context.applicationContext,
                    CaptureDatabase::class.java, "capture_database"
                ).build()
                mInstance = instance
                instance
            }
        }
    }

    abstract fun favoriteDao(): FavoriteDao

}
