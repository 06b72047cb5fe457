package com.belvomex.ble.data;

import java.util.List;

public interface FavoriteDao {

    void addFavorite(Favorite favorite);

    List<Favorite> retrieveFavorites();

    /**
     * Matches with SQL LIKE and returns the first matching row, or null when none matches.
     */
    Favorite retrieveFavorites(String client_app);
}
