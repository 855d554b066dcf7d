/*
 * Hands the UI the repository's single LiveData of history rows, newest first, so every observer
 * sees the same query.
 */
package org.calbenex.nowhere.tweet2gif.historydata;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;

import java.util.List;

import org.calbenex.nowhere.tweet2gif.Tweet2gif;

public class HistoryViewModel extends AndroidViewModel {

    private final LiveData<List<HistoryEntity>> liveHistory;

    public HistoryViewModel(@NonNull Application application) {
        super(application);
        // The cast requires the Application to be Tweet2gif, otherwise construction throws.
        liveHistory = ((Tweet2gif) application).getHistoryRepository().getLiveHistory();
    }

    public LiveData<List<HistoryEntity>> getLiveHistory() {
        return liveHistory;
    }
}
