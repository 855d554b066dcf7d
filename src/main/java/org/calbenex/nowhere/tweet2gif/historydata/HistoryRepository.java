/*
 * One repository per process opens the Room database "history.db" once and shares the DAO's live
 * list of rows. Inserts, trimming and deletes are queued on the app's disk executor rather than
 * run on the caller's thread. Observers of getLiveHistory() see those writes after the executor
 * has run them.
 */
package org.calbenex.nowhere.tweet2gif.historydata;

import androidx.lifecycle.LiveData;
import androidx.room.Room;

import java.util.List;
import java.util.concurrent.Executor;

import org.calbenex.nowhere.tweet2gif.Tweet2gif;

/**
 * Single app-wide access to the history database; writes run on the app's disk executor.
 */
public class HistoryRepository {

    private static HistoryRepository instance;
    private final HistoryDao dao;
    private final Executor diskIO;
    private final LiveData<List<HistoryEntity>> liveHistory;

    /**
     * Synchronized so that two threads calling at once cannot build two database instances.
     */
    public static synchronized HistoryRepository getInstance(Tweet2gif app) {
        if (instance == null) {
            instance = new HistoryRepository(app);
        }
        return instance;
    }

    private HistoryRepository(Tweet2gif app) {
        dao = Room.databaseBuilder(app, HistoryDatabase.class, "history.db").build().historyDao();
        diskIO = app.getAppExecutors().diskIO();
        liveHistory = dao.getAll();
    }

    /**
     * Inserts the item, then drops all but the newest limit rows.
     */
    public void addHistoryItem(HistoryEntity item, int limit) {
        // Insert and trim run in one task, so the trim always sees the new row. With limit 3 and
        // three rows stored, the insert makes four and the trim leaves three.
        diskIO.execute(() -> {
            dao.insert(item);
            dao.keepNewest(limit);
        });
    }

    public void deleteAllHistory() {
        diskIO.execute(dao::deleteAll);
    }

    public LiveData<List<HistoryEntity>> getLiveHistory() {
        return liveHistory;
    }
}
