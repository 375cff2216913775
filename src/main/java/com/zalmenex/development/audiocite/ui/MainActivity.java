/*
 * Hosts the app's main screen: a single fragment container for catalog, list and book-detail
 * views, a navigation drawer, a search action, and a sliding player panel wired to a background
 * playback service through a media browser. Navigation methods swap fragments and push back-stack
 * entries with fixed names; syncUiState and syncFavoriteState read the top entry's name to decide
 * the toolbar title, search visibility and favorite buttons. Playback commands go through the
 * media controller once the browser connects, or straight to the player and queue singletons, and
 * the queue calls back here to update the panel. Intents are stored on arrival and handled in
 * onResume.
 */
package com.zalmenex.development.audiocite.ui;

import android.annotation.SuppressLint;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.support.design.widget.NavigationView;
import android.support.v4.app.FragmentManager;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zalmenex.development.audiocite.Book;
import com.zalmenex.development.audiocite.BookCache;
import com.zalmenex.development.audiocite.BookListeningPositions;
import com.zalmenex.development.audiocite.DownloadManager;
import com.zalmenex.development.audiocite.ErrorReporter;
import com.zalmenex.development.audiocite.Genres;
import com.zalmenex.development.audiocite.HasImage;
import com.zalmenex.development.audiocite.ImageLoader;
import com.zalmenex.development.audiocite.JourneyConnectorProvider;
import com.zalmenex.development.audiocite.OnError;
import com.zalmenex.development.audiocite.OnSuccess;
import com.zalmenex.development.audiocite.PlaybackEventHub;
import com.zalmenex.development.audiocite.PlaybackQueueStateListener;
import com.zalmenex.development.audiocite.PlaybackQueueStateListenerProvider;
import com.zalmenex.development.audiocite.R;
import com.zalmenex.development.audiocite.SleepTimerCoordinator;
import com.zalmenex.development.audiocite.data.BookPosition;
import com.zalmenex.development.audiocite.data.BookStorageProvider;
import com.zalmenex.development.audiocite.playback.BookMediaPlayer;
import com.zalmenex.development.audiocite.playback.BookMediaPlayerQueue;
import com.zalmenex.development.audiocite.playback.MediaPlaybackService;
import com.kaboomreport.KaboomClient;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.util.ArrayList;

public class MainActivity extends AppCompatActivity implements MainController, PlaybackQueueStateListener, NavigationView.OnNavigationItemSelectedListener {
    /**
     * Top-level section chosen from the drawer; syncUiState uses it to choose titles and to hide
     * search in the new-books section.
     */
    public enum NavigationBranch {
        NEW_BOOKS,
        FULL_CATALOG,
    }

    private MediaBrowserCompat _mediaBrowser;
    /**
     * Set only by resetNavigationAtFullCatalog and resetNavigationAtNewBooks; stays set while
     * deeper entries are pushed, so titles keep following the section the user started from.
     */
    private NavigationBranch _currentBranch;
    /**
     * Id of the book whose details are shown, set by setCurrentBook; the favorite menu actions
     * read it.
     */
    private int _currentBookId;
    /**
     * Genre of the last genre list opened; syncUiState clears it whenever the back stack becomes
     * empty, so catalog titles fall back to the app name.
     */
    private String _lastGenreId;
    /**
     * Query of the last search, or author from a search suggestion; used to refill the search view
     * and as the title of search-result details.
     */
    private String _lastSearchString;
    /**
     * Author or reader whose related books are listed; used as the title of the similar-books
     * entries.
     */
    private String _similarityTrait;
    private MenuItem _searchItem;
    private SearchView _searchView;
    private MenuItem _favoriteItem;
    private MenuItem _unfavoriteItem;
    private SeekBar _playerSeekBar;
    private ImageView _playPauseImageView;
    private ImageView _playPauseBigImageView;
    private ImageView _replay10ImageView;
    private ImageView _forward30ImageView;
    private ImageView _prevImageView;
    private ImageView _nextImageView;
    private ImageView _sleepTimerImageView;
    private ProgressBar _bufferingIndicator;
    private SlidingUpPanelLayout _slidingUpPanel;
    private TextView _currentPosition;
    private TextView _duration;
    private TextView _chapterNumber;
    private TextView _annotation;

    /**
     * Intent waiting to be handled; onCreate and onNewIntent only store it, and onResume
     * dispatches and clears it so each intent is handled once, after the activity is running.
     */
    private Intent _intentToDispatch;

    /**
     * Nothing is written to outState, so no fragment state from this activity is carried into a
     * later onCreate, which always builds the first screen itself.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // No call for super().
    }

    /**
     * Builds the UI, registers this activity as controller and queue listener, starts the initial
     * catalog screen, and prepares the media browser; the browser connects in onStart, not here.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Registered before any fragment is committed below, so the fragments created in this
        // method can reach this controller.
        MainControllerProvider.initialize(this);
        PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
        // Lets the playback queue report start, clear and position changes to this activity's
        // player panel.
        PlaybackQueueStateListenerProvider.initialize(this);

        // Toolbar and menu drawer
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        DrawerLayout drawerLayout = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar,
                R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawerLayout.addDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = findViewById(R.id.nav_drawer_view);
        navigationView.setNavigationItemSelectedListener(this);

        // Play button
        _playPauseImageView = findViewById(R.id.book_play_view_playpause);
        _playPauseImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playPause();
            }
        });
        _playPauseBigImageView = findViewById(R.id.book_play_view_playpause_big);
        _playPauseBigImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playPause();
            }
        });

        _replay10ImageView = findViewById(R.id.book_play_view_replay10);
        _replay10ImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                replay10sec();
            }
        });

        _forward30ImageView = findViewById(R.id.book_play_view_forward30);
        _forward30ImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                forward30sec();
            }
        });

        _prevImageView = findViewById(R.id.book_play_view_prev);
        _prevImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                skipToPrevious();
            }
        });

        _nextImageView = findViewById(R.id.book_play_view_next);
        _nextImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                skipToNext();
            }
        });

        // The listener keeps only the latest progress and seeks once when the finger lifts, so
        // dragging does not fire a seek for each step; setProgress calls from position updates
        // also change _position but never seek by themselves.
        _playerSeekBar = findViewById(R.id.position_seek_bar);
        _playerSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            int _position = 0;

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress is in the same unit as the max set in onPlaybackPositionUpdated,
                // milliseconds of the current track.
                _position = progress;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                adjustPosition(_position);
            }
        });

        _bufferingIndicator = findViewById(R.id.book_play_view_buffering);

        _slidingUpPanel = findViewById(R.id.sliding_layout);
        _currentPosition = findViewById(R.id.book_play_current_position);
        _duration = findViewById(R.id.book_play_duration);
        _chapterNumber = findViewById(R.id.book_play_chapter_number);
        _annotation = findViewById(R.id.book_play_view_annotation);

        _sleepTimerImageView=findViewById(R.id.book_play_view_sleep_timer);
        _sleepTimerImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setSleepTimer();
            }
        });

        // The panel stays hidden until a playback queue exists; onPlaybackQueueInitialized
        // collapses it into view.
        _slidingUpPanel.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);

        // Set up the view
        getSupportFragmentManager().addOnBackStackChangedListener(
                new FragmentManager.OnBackStackChangedListener() {
                    @Override
                    public void onBackStackChanged() {
                        syncUiState();
                    }
                }
        );

        // Initialize required singletons
        DownloadedBooks.getInstance().initialize();
        JourneyConnectorProvider.initialize(this);
        MyBooks.getInstance().initialize();
        BookListeningPositions.getInstance().initialize();

        // Every launch starts at the full catalog; a pending search or link intent is applied on
        // top of it in onResume.
        resetNavigationAtFullCatalog();

        _intentToDispatch = getIntent();
        // Called before the options menu exists, so the menu helpers it uses must cope with null
        // items.
        syncUiState();

        // Set up media browser
        _mediaBrowser = new MediaBrowserCompat(this,
                new ComponentName(this, MediaPlaybackService.class), _connectionCallbacks, null);

        // Create in-app notification channels
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

            CharSequence downloadsName = "Téléchargements";
            String downloadsDescription = "Notifications concernant téléchargements";
            int downloadsImportance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel downloadsChannel =
                    new NotificationChannel(DOWNLOADS_NOTIFICATION_CHANNEL_ID, downloadsName, downloadsImportance);
            downloadsChannel.setDescription(downloadsDescription);
            notificationManager.createNotificationChannel(downloadsChannel);

            CharSequence playbackName = "Lecture";
            String playbackDescription = "Notifications concernant lecture";
            int playbackImportance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel playbackChannel =
                    new NotificationChannel(PLAYBACK_NOTIFICATION_CHANNEL_ID, playbackName, playbackImportance);
            playbackChannel.setDescription(playbackDescription);
            notificationManager.createNotificationChannel(playbackChannel);
        }

        // Initialize Kaboom client
        KaboomClient.configure("YOUR_KABOOM_APP_ID");
    }

    /**
     * Refreshes the player panel from the queue, because updates may have been missed while the
     * activity was not visible.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // To make sure we get the state of the player
        BookMediaPlayerQueue queue = BookMediaPlayerQueue.getInstance();
        // An empty queue means nothing to show, and the panel keeps the state onCreate gave it.
        if(!queue.isEmpty()) {
            onPlaybackQueueInitialized(queue.getImageUrl(), queue.getAuthor(), queue.getTitle());
            updatePlaybackState(queue.getPlaybackState());
        }

        // Handle the pending intent, if any
        if (_intentToDispatch != null) {
            dispatchIntentToHandler(_intentToDispatch);
            _intentToDispatch = null;
            // Dispatching can push or clear back-stack entries, so the toolbar state is recomputed
            // afterwards.
            syncUiState();
        }
    }

    /**
     * Connection is paired with the disconnect in onStop; the media controller is only attached
     * once the callback's onConnected runs.
     */
    @Override
    public void onStart() {
        super.onStart();
        _mediaBrowser.connect();
    }

    @Override
    public void onStop() {
        super.onStop();
        // The controller is attached only after a successful connection, so it may still be null
        // if the activity stops before connecting.
        if (MediaControllerCompat.getMediaController(MainActivity.this) != null) {
            MediaControllerCompat.getMediaController(MainActivity.this)
                    .unregisterCallback(_mediaControllerCallback);
        }
        _mediaBrowser.disconnect();
    }

    /**
     * getIntent() still returns the launching intent because setIntent is not called; the new one
     * is only queued, and onResume, which follows, dispatches it.
     */
    @Override
    protected void onNewIntent(Intent intent){
        _intentToDispatch = intent;
    }

    /**
     * Keeps references to the search, favorite and unfavorite items so syncUiState and
     * syncFavoriteState can show or hide them later.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_book_list, menu);

        _searchItem = menu.findItem(R.id.action_search);

        // Collapsing the search action while search results are on top pops that entry, returning
        // to the screen that was open before the search.
        MenuItem.OnActionExpandListener onActionExpandListener = new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                if(searchIsActive()) {
                    // User closes search view
                    getSupportFragmentManager().popBackStack();
                }

                return true;
            }

            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                // Do nothing
                return true;
            }
        };
        _searchItem.setOnActionExpandListener(onActionExpandListener);
        _searchView = (SearchView) _searchItem.getActionView();

        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        _searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        // Without an unbounded max width the expanded search view would not fill the toolbar.
        _searchView.setMaxWidth(Integer.MAX_VALUE);

        _favoriteItem = menu.findItem(R.id.action_favorite);
        _unfavoriteItem = menu.findItem(R.id.action_unfavorite);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Only the favorite actions are handled here; other items, such as the drawer toggle, go
        // to the superclass.
        switch(id) {
            case R.id.action_favorite:
                addCurrentBookToFavorites();
                FeedbackController.getInstance().countUsagePoints(FeedbackController.POINTS_ADD_TO_FAVORITE);
                return true;
            case R.id.action_unfavorite:
                removeCurrentBookFromFavorites();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Each drawer entry either resets the fragment stack to a section or opens
     * OverlappingActivity; any other id throws, so a new drawer entry needs a branch here.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        if (id == R.id.nav_new) {
            resetNavigationAtNewBooks();
        } else if (id == R.id.nav_catalog) {
            resetNavigationAtFullCatalog();
        } else if (id == R.id.nav_credits) {
            openCredits();
        } else if (id == R.id.nav_downloads) {
            openDownloads();
        } else if (id == R.id.settings_menu_item) {
            openSettings();
        } else {
            // Should never happen
            throw new IllegalStateException("unknown menu item");
        }

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);

        // Menu selection changes the current fragment
        syncUiState();

        return true;
    }

    /**
     * When the player panel is fully expanded, Back collapses it instead of popping the fragment
     * stack.
     */
    @Override
    public void onBackPressed() {
        if (_slidingUpPanel.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED) {
            _slidingUpPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        }
        else {
            super.onBackPressed();
        }
    }

    /**
     * Empties the back stack and puts the main view at the root without adding an entry, so the
     * stack count is zero and Back from here leaves the activity.
     */
    @Override
    public void resetNavigationAtFullCatalog() {
        JourneyConnectorProvider.getInstance().reportNavigateToFullCatalog(this);

        clearBackStack();

        MainViewFragment mainViewFragment = new MainViewFragment();
        // commitAllowingStateLoss lets the swap happen even after the activity state has been
        // saved, as when this runs from onCreate or a late callback.
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.fragment_container, mainViewFragment)
                .commitAllowingStateLoss();
        _currentBranch = NavigationBranch.FULL_CATALOG;
    }

    /**
     * Same root reset as the full catalog, but with a list fragment told to show new books;
     * setting NEW_BOOKS makes syncUiState hide search.
     */
    @Override
    public void resetNavigationAtNewBooks() {
        JourneyConnectorProvider.getInstance().reportNavigateToNewBooks(this);

        clearBackStack();

        Bundle newBooksArgs = new Bundle();
        newBooksArgs.putString(ARGUMENT_NAME_BOOK_LIST_SOURCE, ARGUMENT_NAME_BOOK_LIST_SOURCE_NEW);
        BookListViewFragment newBooksFragment = new BookListViewFragment();
        newBooksFragment.setArguments(newBooksArgs);

        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.fragment_container, newBooksFragment)
                .commitAllowingStateLoss();

        _currentBranch = NavigationBranch.NEW_BOOKS;

        FeedbackController.getInstance().countUsagePoints(FeedbackController.POINTS_OPEN_NEW_BOOKS);
    }

    /**
     * Downloads, settings and credits open in OverlappingActivity; the extra tells it which screen
     * to show, and CLEAR_TOP reuses an existing instance instead of stacking another.
     */
    @Override
    public void openDownloads() {
        JourneyConnectorProvider.getInstance().reportNavigateToDownloads(this);

        Intent intent = new Intent(this, OverlappingActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra(OVERLAPPING_ACTIVITY_FRAGMENT, OVERLAPPING_ACTIVITY_FRAGMENT_DOWNLOADS);
        startActivity(intent);
    }

    @Override
    public void openSettings() {
        JourneyConnectorProvider.getInstance().reportNavigateToSettings(this);

        Intent intent = new Intent(this, OverlappingActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra(OVERLAPPING_ACTIVITY_FRAGMENT, OVERLAPPING_ACTIVITY_FRAGMENT_SETTINGS);
        startActivity(intent);
    }

    @Override
    public void openCredits() {
        JourneyConnectorProvider.getInstance().reportNavigateToCredits(this);

        Intent intent = new Intent(this, OverlappingActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra(OVERLAPPING_ACTIVITY_FRAGMENT, OVERLAPPING_ACTIVITY_FRAGMENT_CREDITS);
        startActivity(intent);
    }

    /**
     * Search always starts from the root: the stack is cleared and one entry named
     * STATE_SEARCH_RESULT is pushed, which is what searchIsActive looks for.
     */
    @Override
    public void navigateToSearchResults(String query) {
        JourneyConnectorProvider.getInstance().reportNavigateToSearchResults(this);

        clearBackStack();

        Bundle listArgs = new Bundle();
        listArgs.putString(ARGUMENT_NAME_BOOK_LIST_SOURCE, ARGUMENT_NAME_BOOK_LIST_SOURCE_SEARCH);
        listArgs.putString(ARGUMENT_NAME_SEARCH_STRING, query);
        BookListViewFragment listFragment = new BookListViewFragment();
        listFragment.setArguments(listArgs);

        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.fragment_container, listFragment)
                .addToBackStack(STATE_SEARCH_RESULT)
                .commitAllowingStateLoss();

        _lastSearchString = query;

        FeedbackController.getInstance().countUsagePoints(FeedbackController.POINTS_SEARCH);
    }

    /**
     * Unlike search, the genre list is pushed on top of the current stack, so Back returns to the
     * catalog; the id is lower-cased only for the journey report and stored as given.
     */
    @Override
    public void navigateToBooksInGenre(String genreId) {
        JourneyConnectorProvider.getInstance().reportNavigateToBooksInGenre(genreId.toLowerCase(), this);

        Bundle listArgs = new Bundle();
        listArgs.putString(ARGUMENT_NAME_BOOK_LIST_SOURCE, ARGUMENT_NAME_BOOK_LIST_SOURCE_GENRE);
        listArgs.putString(ARGUMENT_NAME_GENRE_ID, genreId);
        BookListViewFragment listFragment = new BookListViewFragment();
        listFragment.setArguments(listArgs);

        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.fragment_container, listFragment)
                .addToBackStack(STATE_BOOK_LIST)
                .commitAllowingStateLoss();

        _lastGenreId = genreId;

        FeedbackController.getInstance().countUsagePoints(FeedbackController.POINTS_OPEN_GENRE);
    }

    /**
     * Passes the ids of the whole visible list plus the tapped index, so the details view can page
     * through neighbors. The entry name tells later screens where details came from: with search
     * results on top it is STATE_SEARCH_BOOK_DETAILS, with a similar-books list on top
     * STATE_SIMILAR_BOOKS_DETAILS, otherwise STATE_BOOK_DETAILS.
     */
    @Override
    public void navigateToBookDetails(ArrayList<Book> books, int bookPosition) {
        JourneyConnectorProvider.getInstance().reportNavigateToBookDetails(this);

        Bundle detailsArgs = new Bundle();
        detailsArgs.putIntegerArrayList(ARGUMENT_NAME_BOOK_IDS, getBookIdList(books));
        detailsArgs.putInt(ARGUMENT_NAME_POSITION, bookPosition);
        // getTopFragmentName returns an empty string for an empty stack, so equals never sees null
        // here.
        String backStackName =
                searchIsActive() ? STATE_SEARCH_BOOK_DETAILS :
                        getTopFragmentName().equals(STATE_SIMILAR_BOOKS) ? STATE_SIMILAR_BOOKS_DETAILS :
                                STATE_BOOK_DETAILS;

        BookDetailViewFragment detailsFragment = new BookDetailViewFragment();
        detailsFragment.setArguments(detailsArgs);
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.fragment_container, detailsFragment)
                .addToBackStack(backStackName)
                .commitAllowingStateLoss();
    }

    /**
     * Used for links and shortcuts: the stack is cleared and a one-book list at position 0 is
     * shown, so Back returns to the root screen.
     */
    @Override
    public void navigateToBookDetailsOutOfContext(int bookId) {
        JourneyConnectorProvider.getInstance().reportNavigateToBookDetails(this);

        // Over all previous navigation regardless of what it is
        clearBackStack();

        ArrayList<Integer> books = new ArrayList<>();
        books.add(bookId);
        Bundle detailsArgs = new Bundle();
        detailsArgs.putIntegerArrayList(ARGUMENT_NAME_BOOK_IDS, books);
        detailsArgs.putInt(ARGUMENT_NAME_POSITION, 0);
        BookDetailViewFragment detailsFragment = new BookDetailViewFragment();
        detailsFragment.setArguments(detailsArgs);
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.fragment_container, detailsFragment)
                .addToBackStack(STATE_BOOK_DETAILS)
                .commitAllowingStateLoss();
    }

    /**
     * Opens the list of books by one author as a similar-books entry, keeping at most one
     * related-books list on the stack.
     */
    @Override
    public void navigateToBookOfSameAuthor(String author) {
        JourneyConnectorProvider.getInstance().reportNavigateToBookOfSameAuthor(this);

        Bundle listArgs = new Bundle();
        listArgs.putString(ARGUMENT_NAME_BOOK_LIST_SOURCE, ARGUMENT_NAME_BOOK_LIST_SOURCE_BY_AUTHOR);
        listArgs.putString(ARGUMENT_NAME_AUTHOR, author);

        // Coming from details opened inside a related list, both that details entry and the list
        // under it are popped first. Example: [STATE_BOOK_LIST, STATE_BOOK_DETAILS,
        // STATE_SIMILAR_BOOKS, STATE_SIMILAR_BOOKS_DETAILS] becomes [STATE_BOOK_LIST,
        // STATE_BOOK_DETAILS], and the new list is pushed on that.
        if(getTopFragmentName().equals(STATE_SIMILAR_BOOKS_DETAILS)) {
            // Removing SIMILAR_BOOK_DETAILS and SIMILAR_BOOKS
            getSupportFragmentManager().popBackStackImmediate();
            getSupportFragmentManager().popBackStackImmediate();
        }

        BookListViewFragment listFragment = new BookListViewFragment();
        listFragment.setArguments(listArgs);

        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.fragment_container, listFragment)
                .addToBackStack(STATE_SIMILAR_BOOKS)
                .commitAllowingStateLoss();

        _similarityTrait = author;

        FeedbackController.getInstance().countUsagePoints(FeedbackController.POINTS_OPEN_RELATED_BOOKS);
    }

    /**
     * Shows an author's books as if they were search results: the entry is named
     * STATE_SEARCH_RESULT and the author becomes the last search string, so the search view is
     * refilled with the author name.
     */
    @Override
    public void navigateToSearchByAuthorFromSearchSuggest(String author) {
        clearBackStack();

        Bundle listArgs = new Bundle();
        listArgs.putString(ARGUMENT_NAME_BOOK_LIST_SOURCE, ARGUMENT_NAME_BOOK_LIST_SOURCE_BY_AUTHOR);
        listArgs.putString(ARGUMENT_NAME_AUTHOR, author);
        BookListViewFragment listFragment = new BookListViewFragment();
        listFragment.setArguments(listArgs);

        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.fragment_container, listFragment)
                .addToBackStack(STATE_SEARCH_RESULT)
                .commitAllowingStateLoss();

        _lastSearchString = author;

        FeedbackController.getInstance().countUsagePoints(FeedbackController.POINTS_SEARCH);
    }

    /**
     * Mirrors navigateToBookOfSameAuthor for readers, using the same pop rule and the same
     * STATE_SIMILAR_BOOKS entry name.
     */
    @Override
    public void navigateToBookOfSameReader(String reader) {
        JourneyConnectorProvider.getInstance().reportNavigateToBookOfSameReader(this);

        Bundle listArgs = new Bundle();
        listArgs.putString(ARGUMENT_NAME_BOOK_LIST_SOURCE, ARGUMENT_NAME_BOOK_LIST_SOURCE_BY_READER);
        listArgs.putString(ARGUMENT_NAME_READER, reader);

        if(getTopFragmentName().equals(STATE_SIMILAR_BOOKS_DETAILS)) {
            // Removing SIMILAR_BOOK_DETAILS and SIMILAR_BOOKS
            getSupportFragmentManager().popBackStackImmediate();
            getSupportFragmentManager().popBackStackImmediate();
        }

        BookListViewFragment listFragment = new BookListViewFragment();
        listFragment.setArguments(listArgs);

        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.fragment_container, listFragment)
                .addToBackStack(STATE_SIMILAR_BOOKS)
                .commitAllowingStateLoss();

        _similarityTrait = reader;

        FeedbackController.getInstance().countUsagePoints(FeedbackController.POINTS_OPEN_RELATED_BOOKS);
    }

    /**
     * Called when a details page shows a book; refreshes the favorite buttons for that id.
     */
    @Override
    public void setCurrentBook(int bookId) {
        _currentBookId = bookId;

        syncFavoriteState();
    }

    /**
     * Does nothing until the media browser has connected and attached a controller; the service
     * receives the book id as a string media id.
     */
    @Override
    public void startPlaybackFromBeginning(int bookId) {
        JourneyConnectorProvider.getInstance().reportStartPlaybackFromBeginning(this);

        MediaControllerCompat controller = MediaControllerCompat.getMediaController(this);
        if (controller == null) {
            return;
        }

        String mediaId = Integer.toString(bookId);
        controller.getTransportControls().playFromMediaId(mediaId, null);

        FeedbackController.getInstance().countUsagePoints(FeedbackController.POINTS_PLAY);
    }

    /**
     * Toggles by current session state: playing pauses, paused or error plays, and buffering,
     * stopped or no state sends nothing. Usage points are still counted when a state is present
     * but no command is sent.
     */
    @SuppressLint("SwitchIntDef")
    @Override
    public void playPause() {
        JourneyConnectorProvider.getInstance().reportPlayPause(this);

        MediaControllerCompat controller = MediaControllerCompat.getMediaController(this);
        if (controller == null) {
            return;
        }
        PlaybackStateCompat stateObj = controller.getPlaybackState();
        if (stateObj == null) {
            return;
        }

        final int state = stateObj.getState();

        if (state == PlaybackStateCompat.STATE_PLAYING) {
            controller.getTransportControls().pause();
        } else if (state == PlaybackStateCompat.STATE_PAUSED) {
            controller.getTransportControls().play();
        } else if (state == PlaybackStateCompat.STATE_ERROR) {
            controller.getTransportControls().play();
        }

        FeedbackController.getInstance().countUsagePoints(FeedbackController.POINTS_PLAY_CONTROL);
    }

    /**
     * Unlike playPause this only ever pauses; calling it when not playing sends no command.
     */
    @Override
    public void pause() {
        JourneyConnectorProvider.getInstance().reportPlayPause(this);

        MediaControllerCompat controller = MediaControllerCompat.getMediaController(this);
        if (controller == null) {
            return;
        }
        PlaybackStateCompat stateObj = controller.getPlaybackState();
        if (stateObj == null) {
            return;
        }
        final int state = stateObj.getState();

        if (state == PlaybackStateCompat.STATE_PLAYING) {
            controller.getTransportControls().pause();
        }

        FeedbackController.getInstance().countUsagePoints(FeedbackController.POINTS_PLAY_CONTROL);
    }

    /**
     * Reads state from the queue singleton rather than the media controller, so it works before
     * the browser connects; the jump is only made while playing or paused.
     */
    @Override
    public void replay10sec() {
        JourneyConnectorProvider.getInstance().reportJumpBack(this);

        BookMediaPlayerQueue queue = BookMediaPlayerQueue.getInstance();
        int state = queue.getPlaybackState();
        if (state == PlaybackStateCompat.STATE_PLAYING || state == PlaybackStateCompat.STATE_PAUSED) {
            BookMediaPlayer.getInstance().replay10sec();
        }

        FeedbackController.getInstance().countUsagePoints(FeedbackController.POINTS_PLAY_CONTROL);
    }

    @Override
    public void forward30sec() {
        JourneyConnectorProvider.getInstance().reportJumpForward(this);

        BookMediaPlayerQueue queue = BookMediaPlayerQueue.getInstance();
        int state = queue.getPlaybackState();
        if (state == PlaybackStateCompat.STATE_PLAYING || state == PlaybackStateCompat.STATE_PAUSED) {
            BookMediaPlayer.getInstance().forward30sec();
        }

        FeedbackController.getInstance().countUsagePoints(FeedbackController.POINTS_PLAY_CONTROL);
    }

    /**
     * Skipping is only allowed while playing or paused; with no controller or no state the method
     * returns before counting usage points.
     */
    @Override
    public void skipToPrevious() {
        JourneyConnectorProvider.getInstance().reportSkipToPrevious(this);

        MediaControllerCompat controller = MediaControllerCompat.getMediaController(this);
        if (controller == null || controller.getPlaybackState() == null) {
            return;
        }
        int state = controller.getPlaybackState().getState();
        if (state == PlaybackStateCompat.STATE_PLAYING || state == PlaybackStateCompat.STATE_PAUSED) {
            MediaControllerCompat.getMediaController(this).getTransportControls().skipToPrevious();
        }

        FeedbackController.getInstance().countUsagePoints(FeedbackController.POINTS_PLAY_CONTROL);
    }

    @Override
    public void skipToNext() {
        JourneyConnectorProvider.getInstance().reportSkipToNext(this);

        MediaControllerCompat controller = MediaControllerCompat.getMediaController(this);
        if (controller == null || controller.getPlaybackState() == null) {
            return;
        }
        int state = controller.getPlaybackState().getState();
        if (state == PlaybackStateCompat.STATE_PLAYING || state == PlaybackStateCompat.STATE_PAUSED) {
            MediaControllerCompat.getMediaController(this).getTransportControls().skipToNext();
        }

        FeedbackController.getInstance().countUsagePoints(FeedbackController.POINTS_PLAY_CONTROL);
    }

    @Override
    public void setSleepTimer() {
        JourneyConnectorProvider.getInstance().reportSetSleepTimer(this);

        SleepTimerDialogFragment fragment = new SleepTimerDialogFragment();
        fragment.show(getSupportFragmentManager(), "SleepTimerDialogFragment");

        FeedbackController.getInstance().countUsagePoints(FeedbackController.POINTS_SLEEP_TIMER);
    }

    /**
     * Receives the seek bar progress in milliseconds of the current track and seeks only while
     * playing or paused.
     */
    @Override
    public void adjustPosition(int progress) {
        BookMediaPlayerQueue queue = BookMediaPlayerQueue.getInstance();
        int state = queue.getPlaybackState();
        if(state == PlaybackStateCompat.STATE_PLAYING || state == PlaybackStateCompat.STATE_PAUSED) {
            BookMediaPlayer.getInstance().adjustPosition(progress);
        }

        FeedbackController.getInstance().countUsagePoints(FeedbackController.POINTS_PLAY_CONTROL);
    }

    /**
     * Registers the book as downloaded right when the download is scheduled, not when it finishes.
     */
    @Override
    public void scheduleDownload(Book book) {
        JourneyConnectorProvider.getInstance().reportDownload(this);

        DownloadManager.getInstance().scheduleDownload(book);
        DownloadedBooks.getInstance().add(book);

        FeedbackController.getInstance().countUsagePoints(FeedbackController.POINTS_DOWNLOAD);
    }

    /**
     * Nothing is removed until the user confirms; the dialog uses the caller's context so it
     * attaches to the caller's window, while strings come from this activity.
     */
    @Override
    public void removeDownload(final Book book, Context context) {
        JourneyConnectorProvider.getInstance().reportRemoveDownload(this);

        Resources resources = getResources();
        new AlertDialog.Builder(context)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(R.string.remove_download_action)
                .setMessage(resources.getString(R.string.remove_download_confirmation, book.getTitle()))
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        DownloadManager.getInstance().removeDownloadedContent(book);
                        DownloadedBooks.getInstance().remove(book.getId());
                    }
                })
                .setNegativeButton(R.string.no, null).show();
    }

    /**
     * Only forwards to the download manager; the downloaded-books list is not changed here.
     */
    @Override
    public void scheduleDownloadCancellation(Book book) {
        DownloadManager.getInstance().scheduleDownloadCancellation(book);
    }

    /**
     * Opens the store page through the market scheme when some app can handle it, otherwise
     * through a web address; then restarts this activity.
     */
    @Override
    public void askForFeedback() {
        JourneyConnectorProvider.getInstance().reportAskedForFeedback(this);

        Uri uri = Uri.parse("market://details?id=" + getPackageName());
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);

        // Set only when the market intent actually started, so a failure of either the check or
        // the launch falls through to the web address.
        boolean goneToMarket = false;
        if (getPackageManager().queryIntentActivities(goToMarket, 0).size() > 0) {
            try {
                startActivity(goToMarket);
                goneToMarket = true;
            } catch (ActivityNotFoundException e) {
                // Ignore
            }
        }

        if (!goneToMarket) {
            Uri playUri = Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName());
            Intent intent = new Intent(Intent.ACTION_VIEW, playUri);
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                // Ideally should never happen
                Log.e("FeedbackView", "Could not ask for feedback", e);
            }
        }

        // Refreshing main view
        finish();
        startActivity(getIntent());
    }

    @Override
    public void dismissFeedbackForm() {
        // Refreshing main view
        finish();
        startActivity(getIntent());
    }

    /**
     * Shares a plain-text book-page address built from the book id, with author and title as the
     * subject.
     */
    @Override
    public void shareBook(Book book) {
        JourneyConnectorProvider.getInstance().reportShareBook(this);

        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, "https://www.audiocite.net/livre-direct/" + book.getId() + ".html");
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, book.getAuthor() + " - " + book.getTitle());
        startActivity(sendIntent);
    }

    /**
     * Only records the click; no navigation happens here.
     */
    @Override
    public void onDonateButtonClick() {
        JourneyConnectorProvider.getInstance().reportDonateLinkClick(this);
    }

    /**
     * Fills the player panel for a newly loaded queue and makes it visible collapsed; position
     * texts are blanked until the first position update arrives.
     */
    @Override
    public void onPlaybackQueueInitialized(String imageUri, String author, String title) {
        TextView authorTextView = this.findViewById(R.id.book_play_view_author);
        authorTextView.setText(author);
        TextView titleTextView = this.findViewById(R.id.book_play_view_title);
        titleTextView.setText(title);

        final ImageView bookArtworkImageView = findViewById(R.id.book_play_view_artwork);
        final ImageView bookArtworkBigImageView = findViewById(R.id.book_play_view_artwork_big);
        // The image loader may call back on another thread, so the bitmap is posted to the main
        // looper before touching views.
        HasImage imageLoadCallback = new HasImage() {
            @Override
            public void updateImage(final Bitmap imageBitmap) {
                // Set image
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        bookArtworkImageView.setImageBitmap(imageBitmap);
                        bookArtworkBigImageView.setImageBitmap(imageBitmap);
                    }
                });
            }
        };
        ImageLoader.getInstance().queueImageLoadRequest(imageUri, imageLoadCallback);

        _currentPosition.setText("");
        _duration.setText("");
        _chapterNumber.setText("");

        _slidingUpPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
    }

    @Override
    public void onPlaybackQueueCleared() {
        // Hiding book on play view from UI
        _slidingUpPanel.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
    }

    /**
     * May be called from a playback thread: view updates are posted to the main thread, while the
     * position event is sent on the caller's thread.
     */
    @Override
    public void onPlaybackPositionUpdated(final int bookId,
                                          final int currentTrackPosition,
                                          final int currentTrackDuration,
                                          final int currentTrackNumber,
                                          final int tracksTotal) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Max and progress share the millisecond scale, so the seek bar's progress maps
                // straight to a position within the track.
                _playerSeekBar.setMax(currentTrackDuration);
                _playerSeekBar.setProgress(currentTrackPosition);
                // Milliseconds are cut to whole seconds for formatting; 125,900 ms gives 125 s,
                // shown as 02:05.
                _currentPosition.setText(DateUtils.formatElapsedTime(currentTrackPosition / 1000));
                _duration.setText(DateUtils.formatElapsedTime(currentTrackDuration / 1000));
                // The track number is zero-based, so track 0 of 12 shows chapter 1/12.
                _chapterNumber.setText("Chapitre " + (currentTrackNumber + 1) + "/" + tracksTotal);
                SleepTimerCoordinator sleepTimerCoordinator = SleepTimerCoordinator.getInstance();
                // An active sleep timer takes priority in the annotation line; checkIfTime is
                // driven by these position ticks, so the timer is only checked while positions are
                // reported.
                if (sleepTimerCoordinator.isTimerActivated()) {
                    sleepTimerCoordinator.checkIfTime();
                    _annotation.setText("Sommeil après: " + sleepTimerCoordinator.timeUntilSleep());
                } else if (BookMediaPlayer.getInstance().isFromCache()){
                    _annotation.setText(R.string.from_cache);
                } else {
                    _annotation.setText("");
                }
            }
        });

        BookPosition position = new BookPosition(
                bookId,
                currentTrackNumber,
                currentTrackPosition,
                currentTrackDuration,
                tracksTotal);
        PlaybackEventHub.getInstance().notifyPositionUpdated(position);
    }

    /**
     * onConnected attaches a controller to the activity, which the controller-based playback
     * methods need before they do anything; suspension and failure leave no controller attached.
     */
    private final MediaBrowserCompat.ConnectionCallback _connectionCallbacks =
            new MediaBrowserCompat.ConnectionCallback() {
                @Override
                public void onConnected() {
                    try {
                        MediaSessionCompat.Token token = _mediaBrowser.getSessionToken();

                        MediaControllerCompat mediaController =
                                new MediaControllerCompat(MainActivity.this, token);
                        MediaControllerCompat.setMediaController(MainActivity.this, mediaController);

                        // Register a Callback to stay in sync
                        mediaController.registerCallback(_mediaControllerCallback);

                        // To force update of the playback state
                        BookMediaPlayerQueue queue = BookMediaPlayerQueue.getInstance();
                        updatePlaybackState(queue.getPlaybackState());
                    } catch (RemoteException e) {
                        // ignore
                    }
                }

                @Override
                public void onConnectionSuspended() {
                }

                @Override
                public void onConnectionFailed() {
                }
            };

    /**
     * Takes the last path segment without .html as a book id; a segment such as abc.html fails to
     * parse and the link is ignored.
     */
    private void openAppLink(Uri data) {
        // Example:
        // https://www.audiocite.net/livre-direct/82.html

        String lastPart = data.getLastPathSegment().replace(".html", "");
        try {
            int id = Integer.parseInt(lastPart);
            navigateToBookDetailsOutOfContext(id);
        } catch (NumberFormatException ex) {
            // Nothing to do, if cannot get the ID
        }
    }

    /**
     * Routes a stored intent by action: search, view with data as app link, view without data as
     * shortcut carrying a book id string, author search suggestion, or downloads; other actions do
     * nothing.
     */
    private void dispatchIntentToHandler(Intent intent) {
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            String searchString = intent.getStringExtra(SearchManager.QUERY);
            navigateToSearchResults(searchString);
        }
        else if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            // App link
            Uri data = intent.getData();
            if(data != null) {
                openAppLink(data);
            }
            // Shortcut link
            else {
                String bookId = intent.getStringExtra(SearchManager.EXTRA_DATA_KEY);
                navigateToBookDetailsOutOfContext(Integer.parseInt(bookId));
            }
        }
        else if (INTENT_SEARCH_BY_AUTHOR.equals(intent.getAction())) {
            String query = intent.getStringExtra(SearchManager.QUERY);
            navigateToSearchByAuthorFromSearchSuggest(query);
        }
        else if (INTENT_VIEW_DOWNLOADS.equals(intent.getAction())) {
            openDownloads();
        }
    }

    /**
     * Forwards every session state change to the panel buttons; registered in onConnected and
     * removed in onStop.
     */
    private final MediaControllerCompat.Callback _mediaControllerCallback =
            new MediaControllerCompat.Callback() {
                @Override
                public void onPlaybackStateChanged(PlaybackStateCompat state) {
                    updatePlaybackState(state.getState());
                }
            };

    /**
     * Keeps list order, so index i of the result matches index i of the book list; for books with
     * ids 7, 3, 9 it returns [7, 3, 9].
     */
    private ArrayList<Integer> getBookIdList(ArrayList<Book> books) {
        ArrayList<Integer> ids = new ArrayList<>();
        for (int i = 0; i < books.size(); i++) {
            ids.add(books.get(i).getId());
        }
        return ids;
    }

    /**
     * Maps session state to panel widgets; buffering replaces the small button with a spinner and
     * leaves the big button unchanged, and any state not listed changes nothing.
     */
    @SuppressLint("SwitchIntDef")
    private void updatePlaybackState(int state) {
        switch(state) {
            case PlaybackStateCompat.STATE_PLAYING:
                _bufferingIndicator.setVisibility(View.GONE);
                _playPauseImageView.setImageResource(R.drawable.ic_action_pause_black);
                _playPauseImageView.setVisibility(View.VISIBLE);
                _playPauseBigImageView.setImageResource(R.drawable.ic_pause_circle_outline);
                break;
            case PlaybackStateCompat.STATE_PAUSED:
                _bufferingIndicator.setVisibility(View.GONE);
                _playPauseImageView.setImageResource(R.drawable.ic_action_play_black);
                _playPauseImageView.setVisibility(View.VISIBLE);
                _playPauseBigImageView.setImageResource(R.drawable.ic_play_circle_outline);
                break;
            case PlaybackStateCompat.STATE_ERROR:
                _bufferingIndicator.setVisibility(View.GONE);
                _playPauseImageView.setImageResource(R.drawable.ic_error_red);
                _playPauseImageView.setVisibility(View.VISIBLE);
                _playPauseBigImageView.setImageResource(R.drawable.ic_error_red);
                break;
            case PlaybackStateCompat.STATE_STOPPED:
                _bufferingIndicator.setVisibility(View.GONE);
                _playPauseImageView.setImageResource(R.drawable.ic_action_play_black);
                _playPauseImageView.setVisibility(View.VISIBLE);
                _playPauseBigImageView.setImageResource(R.drawable.ic_play_circle_outline);
                break;
            case PlaybackStateCompat.STATE_BUFFERING:
                _playPauseImageView.setVisibility(View.GONE);
                _bufferingIndicator.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * The count is read once, then each pop runs immediately so it takes effect before the next;
     * with 3 entries this pops 3 times and leaves an empty stack.
     */
    private void clearBackStack() {
        FragmentManager fm = getSupportFragmentManager();
        int count = fm.getBackStackEntryCount();
        for(int i = 0; i < count; ++i) {
            fm.popBackStackImmediate();
        }
    }

    /**
     * Menu fields stay null until onCreateOptionsMenu runs, so both are checked.
     */
    private void enableSearch() {
        if(_searchItem != null) {
            _searchItem.setVisible(true);
        }
        if (_searchView != null) {
            _searchView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Collapsing before hiding closes an open search view; on search results that collapse pops
     * the results through the expand listener.
     */
    private void disableSearch() {
        if(_searchItem != null) {
            _searchItem.collapseActionView();
            _searchItem.setVisible(false);
        }
        if (_searchView != null) {
            _searchView.setVisibility(View.GONE);
        }
    }

    private void disableFavorite() {
        if(_favoriteItem != null) {
            _favoriteItem.setVisible(false);
        }
        if(_unfavoriteItem != null) {
            _unfavoriteItem.setVisible(false);
        }
    }

    /**
     * True only when search results themselves are on top; details opened from results carry a
     * different name and do not count.
     */
    private boolean searchIsActive() {
        if(getTopFragmentName().equals(STATE_SEARCH_RESULT)) {
            return true;
        }
        return false;
    }

    /**
     * Expands the search action with the last query without submitting it, and drops focus so the
     * keyboard does not open.
     */
    private void restoreSearchState(){
        if(_lastSearchString != null) {
            _searchItem.expandActionView();
            _searchView.setQuery(_lastSearchString, false);
            _searchView.clearFocus();
        }
    }

    /**
     * Returns the name of the newest back-stack entry, or an empty string when the stack is empty;
     * with 2 entries it reads the one at index 1.
     */
    private String getTopFragmentName() {
        String name = "";
        FragmentManager fm = getSupportFragmentManager();
        int count = fm.getBackStackEntryCount();
        if(count > 0) {
            FragmentManager.BackStackEntry entry = getSupportFragmentManager().getBackStackEntryAt(count - 1);
            name = entry.getName();
        }
        return name;
    }

    /**
     * Recomputes toolbar state from the current branch and the top entry name; it runs on every
     * back-stack change, drawer selection and intent dispatch.
     */
    private void syncUiState() {
        // Reset last location in some case
        if(getSupportFragmentManager().getBackStackEntryCount() == 0) {
            _lastGenreId = null;
        }

        disableFavorite();

        // Switch on/off search
        if (getTopFragmentName().equals(STATE_BOOK_DETAILS)
                || getTopFragmentName().equals(STATE_SEARCH_BOOK_DETAILS)
                || getTopFragmentName().equals(STATE_SIMILAR_BOOKS_DETAILS)
                || _currentBranch == NavigationBranch.NEW_BOOKS) {
            disableSearch();
        } else {
            enableSearch();
        }

        if(searchIsActive()) {
            restoreSearchState();
        }

        // In the new-books section, related lists and their details use the author or reader as
        // title, details from search use the query, and other screens use the new-books title.
        if(_currentBranch == NavigationBranch.NEW_BOOKS) {
            if(getTopFragmentName().equals(STATE_SEARCH_BOOK_DETAILS)){
                setTitle(_lastSearchString);
            } else if(getTopFragmentName().equals(STATE_SIMILAR_BOOKS)) {
                setTitle(_similarityTrait);
            } else if(getTopFragmentName().equals(STATE_SIMILAR_BOOKS_DETAILS)) {
                setTitle(_similarityTrait);
            }
            else if(getTopFragmentName().equals(STATE_BOOK_DETAILS)) {
                setTitle(R.string.new_books_menu_item);
            } else {
                setTitle(R.string.new_books_menu_item);
            }
        } else if(_currentBranch == NavigationBranch.FULL_CATALOG) {
            if(getTopFragmentName().equals(STATE_SEARCH_BOOK_DETAILS)){
                setTitle(_lastSearchString);
            } else if(getTopFragmentName().equals(STATE_SIMILAR_BOOKS)) {
                setTitle(_similarityTrait);
            } else if(getTopFragmentName().equals(STATE_SIMILAR_BOOKS_DETAILS)) {
                setTitle(_similarityTrait);
            } else if(getTopFragmentName().equals(STATE_BOOK_LIST)) {
                if(_lastGenreId == null) {
                    setTitle(R.string.app_name);
                } else {
                    setTitle(Genres.getGenreTitle(_lastGenreId));
                }
            } else if(getTopFragmentName().equals(STATE_BOOK_DETAILS)) {
                if(_lastGenreId == null) {
                    setTitle(R.string.app_name);
                } else {
                    setTitle(Genres.getGenreTitle(_lastGenreId));
                }
            } else {
                setTitle(R.string.app_name);
            }
        } else {
            setTitle(R.string.app_name);
        }
    }

    /**
     * A fully loaded cached book is added at once; otherwise its details are fetched first, so
     * favorites never store a partly loaded book.
     */
    private void addCurrentBookToFavorites() {
        JourneyConnectorProvider.getInstance().reportAddBookToFavorites(this);

        BookCache cache = BookCache.getInstance();
        Book book = cache.getBook(_currentBookId);
        if (book.getIsLoaded()) {
            MyBooks.getInstance().add(book);
            syncFavoriteState();
        } else {
            addCurrentBookToFavoritesAsync(book);
        }
    }

    /**
     * On success the cache is updated with the full book before it is added to favorites; on
     * failure only a connection error is shown and nothing is added.
     */
    private void addCurrentBookToFavoritesAsync(final Book book) {
        // We need to get the full book details.
        OnSuccess<Book> successCallback = new OnSuccess<Book>() {
            @Override
            public void call(Book actualBook) {
                BookCache cache = BookCache.getInstance();
                cache.updateBook(actualBook);
                MyBooks.getInstance().add(actualBook);
                syncFavoriteState();
            }
        };
        OnError errorCallback = new OnError() {
            @Override
            public void call(Exception e) {
                ErrorReporter.showConnectionError();
            }
        };
        BookStorageProvider.getBookStorage().getBookDetails(book.getId(), successCallback, errorCallback);
    }

    /**
     * Removal works by id and needs no loaded details.
     */
    private void removeCurrentBookFromFavorites() {
        JourneyConnectorProvider.getInstance().reportRemoveCurrentBookFromFavorites(this);

        MyBooks.getInstance().remove(_currentBookId);
        syncFavoriteState();
    }

    /**
     * Posted to the main looper so it can be called from background callbacks, such as the
     * book-details fetch, and runs after work already queued, such as a pending fragment change.
     */
    private void syncFavoriteState() {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {

                // Show favorite/unfavorite
                if (getTopFragmentName().equals(STATE_BOOK_DETAILS)
                        || getTopFragmentName().equals(STATE_SEARCH_BOOK_DETAILS)
                        || getTopFragmentName().equals(STATE_SIMILAR_BOOKS_DETAILS)) {
                    if (MyBooks.getInstance().contains(_currentBookId)) {
                        if (_unfavoriteItem != null) {
                            _favoriteItem.setVisible(false);
                            _unfavoriteItem.setVisible(true);
                        }
                    } else {
                        if (_favoriteItem != null) {
                            _favoriteItem.setVisible(true);
                            _unfavoriteItem.setVisible(false);
                        }
                    }
                } else {
                    disableFavorite();
                }
            }
        });
    }
}
