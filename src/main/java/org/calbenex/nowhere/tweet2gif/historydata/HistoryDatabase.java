/*
 * Room database holding only the history table; changing HistoryEntity's columns needs a version
 * above 1 and a migration.
 */
package org.calbenex.nowhere.tweet2gif.historydata;

import androidx.room.Database;
import androidx.room.RoomDatabase;
import androidx.room.TypeConverters;

@Database(entities = {HistoryEntity.class}, version = 1, exportSchema = false)
@TypeConverters(HistoryConverters.class)
public abstract class HistoryDatabase extends RoomDatabase {

    public abstract HistoryDao historyDao();
}
