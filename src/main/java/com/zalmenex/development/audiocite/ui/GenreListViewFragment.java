/*
 * Shows the genre list tab. onCreateView builds the view, and every onResume shows the loading
 * indicator and starts a background fetch of all genres through AsyncWorkerTask. A successful
 * fetch installs a new GenreListViewAdapter, hides the indicator and reveals the empty view when
 * no genres came back. A failed fetch only reports a connection error through ErrorReporter and
 * leaves the indicator as it is.
 */
package com.zalmenex.development.audiocite.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalmenex.development.audiocite.AsyncWorkerTask;
import com.zalmenex.development.audiocite.ErrorReporter;
import com.zalmenex.development.audiocite.Genre;
import com.zalmenex.development.audiocite.Genres;
import com.zalmenex.development.audiocite.OnError;
import com.zalmenex.development.audiocite.OnSuccess;
import com.zalmenex.development.audiocite.R;

import java.util.ArrayList;

public class GenreListViewFragment extends Fragment {
    private RecyclerView _genresView;
    private ProgressBar _loadingIndicator;
    private TextView _emptyView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_genre_list, container, false);

        _genresView = rootView.findViewById(R.id.genres_view);
        // The RecyclerView's own size does not depend on its contents, which lets it skip a full
        // layout pass when items change.
        _genresView.setHasFixedSize(true);
        // use a linear layout manager
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        _genresView.setLayoutManager(layoutManager);

        _loadingIndicator = rootView.findViewById(R.id.genres_view_loading_indicator);
        _emptyView = rootView.findViewById(R.id.genres_view_empty_view);

        return rootView;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        _loadingIndicator.setVisibility(View.VISIBLE);
        refresh();
    }

    private void refresh() {
        // The empty view is hidden before each fetch so the result of an earlier visit does not
        // linger while loading.
        _emptyView.setVisibility(View.GONE);

        AsyncWorkerTask.Worker<ArrayList<Genre>> getAllGenres = new AsyncWorkerTask.Worker<ArrayList<Genre>>() {
            @Override
            public ArrayList<Genre> getResult() {
                return Genres.getAllGenres();
            }
        };
        OnSuccess<ArrayList<Genre>> onSuccess = new OnSuccess<ArrayList<Genre>>() {
            public void call(ArrayList<Genre> genres) {
                showGenres(genres);
            }
        };
        OnError onError = new OnError() {
            @Override
            public void call(Exception ex) {
                ErrorReporter.showConnectionError();
            }
        };
        new AsyncWorkerTask<>(getAllGenres, onSuccess, onError).execute();
    }

    private void showGenres(ArrayList<Genre> genres) {
        // A fresh adapter per fetch also re-reads whether the feedback card should be shown.
        GenreListViewAdapter adapter = new GenreListViewAdapter(genres);
        _genresView.setAdapter(adapter);

        _loadingIndicator.setVisibility(View.GONE);

        if(genres.isEmpty()) {
            _emptyView.setVisibility(View.VISIBLE);
        }
    }
}
