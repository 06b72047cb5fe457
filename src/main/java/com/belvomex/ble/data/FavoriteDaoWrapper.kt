/*
 * Gives non-suspending entry points over the favorite DAO. Writes are launched on the IO
 * dispatcher in the global scope and return at once, while reads block the calling thread until
 * the query finishes. Every call fetches the shared database singleton.
 */
package com.belvomex.ble.data

import android.content.Context
import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

class FavoriteDaoWrapper {

    private val TAG = FavoriteDaoWrapper::class.java.simpleName

    private suspend fun invokeAddFavorite(context: Context, favorite: Favorite) {
        val dao = CaptureDatabase.getCaptureDatabase(context).favoriteDao()
        dao.addFavorite(favorite)
    }

    private suspend fun invokeRetrieveFavoriteForApp(context: Context, appId: String): Favorite? {
        val dao = CaptureDatabase.getCaptureDatabase(context).favoriteDao()
        val favorite = dao.retrieveFavorites(appId)
        Log.d(TAG, "AppId: $appId :  Favorite: $favorite")
        return favorite
    }

    private suspend fun invokeRetrieveFavorites(context: Context): List<Favorite>? {
        val dao = CaptureDatabase.getCaptureDatabase(context).favoriteDao()
        return dao.retrieveFavorites()
    }

    /**
     * Returns before the insert runs, so an immediate read may not see the new row, and a failure
     * inside the coroutine never reaches the caller.
     */
    fun addFavorite(context: Context, favorite: Favorite) {
        GlobalScope.launch(Dispatchers.IO) {
            invokeAddFavorite(context, favorite)
        }
    }

    /**
     * Blocks the calling thread until the query completes, so calling it on the main thread stalls
     * the UI for that time.
     */
    fun retrieveFavoriteForApp(context: Context, appId: String): Favorite? {
        return runBlocking {
            invokeRetrieveFavoriteForApp(context, appId)
        }
    }

    fun retrieveFavorites(context: Context): List<Favorite>? {
        return runBlocking {
            invokeRetrieveFavorites(context)
        }
    }
}
