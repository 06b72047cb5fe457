/*
 * Room data-access contract for favorite_table: insert or replace a Favorite, list every row, or
 * fetch one row whose client_app matches a LIKE pattern.
 */
package com.belvomex.ble.data;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.List;

@Dao
public interface FavoriteDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void addFavorite(Favorite favorite);

    @Query("Select * from favorite_table")
    List<Favorite> retrieveFavorites();

    @Query("Select * from favorite_table where client_app like :client_app")
    Favorite retrieveFavorites(String client_app);
}
