/*
 * Room generates the SQL access for the history table from these annotations.
 */
package org.calbenex.nowhere.tweet2gif.historydata;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;

import java.util.List;

@Dao
public interface HistoryDao {

    @Insert
    void insert(HistoryEntity item);

    /** Newest first; ids grow with each insert. */
    @Query("SELECT * FROM history ORDER BY id DESC")
    LiveData<List<HistoryEntity>> getAll();

    @Query("DELETE FROM history")
    void deleteAll();

    /**
     * With ids 1 to 5 and limit 2, the subquery keeps ids 5 and 4, and rows 1 to 3 are deleted.
     */
    @Query("DELETE FROM history WHERE id NOT IN (SELECT id FROM history ORDER BY id DESC LIMIT :limit)")
    void keepNewest(int limit);
}
