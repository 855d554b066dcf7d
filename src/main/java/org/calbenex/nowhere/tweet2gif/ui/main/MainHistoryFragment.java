/*
 * Shows the download history as a list that follows the database. The view model's LiveData is
 * observed with the fragment view's lifecycle, and each emitted list gets a new
 * MainHistoryListAdapter on the history view.
 */
package org.calbenex.nowhere.tweet2gif.ui.main;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import java.util.List;

import org.calbenex.nowhere.tweet2gif.R;
import org.calbenex.nowhere.tweet2gif.Tweet2gif;
import org.calbenex.nowhere.tweet2gif.historydata.HistoryEntity;
import org.calbenex.nowhere.tweet2gif.historydata.HistoryViewModel;

public class MainHistoryFragment extends Fragment {

    private HistoryViewModel mViewModel;
    private LiveData<List<HistoryEntity>> liveHistory;
    private Tweet2gif tweet2gif;
    private ListViewInsideScrollView listViewHistory;

    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_main_history, container, false);
    }

    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        tweet2gif = (Tweet2gif) getActivity().getApplication();

        // Scoped to this fragment, so the same view model instance is returned across
        // configuration changes of this fragment.
        mViewModel = new ViewModelProvider(this).get(HistoryViewModel.class);
        liveHistory = mViewModel.getLiveHistory();
        // Found through the activity, so the fragment's layout must already be attached when this
        // runs.
        listViewHistory = getActivity().findViewById(R.id.listHistory);
        // The observer is tied to the fragment view's lifecycle. Every change creates a fresh
        // adapter instead of updating the old one.
        liveHistory.observe(getViewLifecycleOwner(), new Observer<List<HistoryEntity>>() {
            @Override
            public void onChanged(List<HistoryEntity> history_entities) {
                // This is when we actually initialize showing the whole history
                MainHistoryListAdapter arrayAdapter =
                        new MainHistoryListAdapter(history_entities, tweet2gif, getActivity());
                listViewHistory.setAdapter(arrayAdapter);

                // Logs the number of entries shown; an empty history gives n=0 and an empty list.
                tweet2gif.debug("Showing history items n=" + history_entities.size());
            }
        });

    }
}
