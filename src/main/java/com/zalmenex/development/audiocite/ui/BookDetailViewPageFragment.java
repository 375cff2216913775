/*
 * Shows one book's details as a pager page, with share, play, download and context-menu controls.
 * It takes its book id from the shared id list and its position argument. It renders from
 * BookCache at once when the book is loaded, or else fetches the details from book storage first.
 * Rendering registers the page with DownloadManager and PlaybackEventHub; download callbacks
 * update the chapter counters, compute whole-book progress and post a redraw of the download bar
 * and label to the main thread, and position updates move the listening bar. onDestroyView
 * unregisters both listeners and clears the remembered download state.
 */
package com.zalmenex.development.audiocite.ui;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalmenex.development.audiocite.Book;
import com.zalmenex.development.audiocite.BookCache;
import com.zalmenex.development.audiocite.BookListeningPositions;
import com.zalmenex.development.audiocite.DownloadEventsListener;
import com.zalmenex.development.audiocite.DownloadManager;
import com.zalmenex.development.audiocite.DownloadUtil;
import com.zalmenex.development.audiocite.ErrorReporter;
import com.zalmenex.development.audiocite.HasImage;
import com.zalmenex.development.audiocite.ImageLoader;
import com.zalmenex.development.audiocite.MyApplication;
import com.zalmenex.development.audiocite.OnError;
import com.zalmenex.development.audiocite.OnSuccess;
import com.zalmenex.development.audiocite.PlaybackEventHub;
import com.zalmenex.development.audiocite.PlaybackEventsListener;
import com.zalmenex.development.audiocite.R;
import com.zalmenex.development.audiocite.Util;
import com.zalmenex.development.audiocite.data.BookPosition;
import com.zalmenex.development.audiocite.data.BookStorageProvider;

import java.util.ArrayList;

public class BookDetailViewPageFragment extends Fragment implements HasImage, DownloadEventsListener, PlaybackEventsListener {
    /**
     * Argument keys shared with BookDetailViewPagerAdapter, which writes them, and
     * BookDetailViewFragment, which reads them.
     */
    public static final String BOOK_IDS_ARGUMENT_NAME = "bookids";
    public static final String POSITION_ARGUMENT_NAME = "pos";

    private ProgressBar _loadingIndicator;
    private ImageView _imageView;
    private ImageView _shareImageView;
    private ImageButton _menuButton;

    private ProgressBar _download_progressBar;
    /**
     * The active drawable is used when the book is fully downloaded or queued, the inactive one
     * when it is only partly downloaded and not queued.
     */
    private Drawable _activeProgressDrawable;
    private Drawable _inactiveProgressDrawable;
    private TextView _download_TextView;

    private ProgressBar _listen_progressBar;

    /**
     * Set from the arguments in onCreateView and used for playback, the queue check and both
     * listener identity methods.
     */
    private int _bookId;
    /**
     * Assigned only in showDownloadButton, so it stays null until the details have been rendered;
     * getBookCurrentProgress and shareBook read it.
     */
    private Book _book;
    /**
     * Counters for the chapter currently downloading; every reset writes 0 and Integer.MAX_VALUE,
     * and chapterDownloadProgressUpdated overwrites them with reported values.
     */
    private int _chapterCurrentProgress = 0;
    private int _chapterTotalProgress = Integer.MAX_VALUE;
    /**
     * Null for each new view, so the first updateDownloadButtonState call always sets the label and
     * the drawable.
     */
    private DownloadState _lastDownloadState = null;

    /**
     * updateDownloadButtonState maps each value to one label and one progress drawable.
     */
    private enum DownloadState {
        FullyDownloaded,
        PartiallyDownloadedScheduled,
        PartiallyDownloadedNotScheduled
    }

    /**
     * Guards _lastDownloadState, which updateDownloadButtonState and onDestroyView both touch.
     */
    private Object _downloadStateSync = new Object();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_book_detail_view, container, false);

        _loadingIndicator = rootView.findViewById(R.id.book_view_loading_indicator);

        _listen_progressBar = rootView.findViewById(R.id.book_view_listen_progress_bar);
        // Listening progress is drawn on a 0 to 100 scale; ProgressBar clamps anything outside it.
        _listen_progressBar.setMax(100);

        _imageView = rootView.findViewById(R.id.book_view_artwork);

        _shareImageView = rootView.findViewById(R.id.book_view_share);
        _shareImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareBook();
            }
        });

        _download_progressBar = rootView.findViewById(R.id.book_view_download_progress_bar);
        // Same scale that updateDownloadButtonState uses as the fully-downloaded threshold.
        _download_progressBar.setMax(DownloadUtil.MAX_PROGRESS);

        _download_TextView = rootView.findViewById(R.id.book_view_download_button);

        // Loaded once per view; updateDownloadButtonState swaps them into the download bar.
        _activeProgressDrawable = ContextCompat.getDrawable(MyApplication.getGlobalApplicationContext(), R.drawable.button_progress_bar);
        _inactiveProgressDrawable = ContextCompat.getDrawable(MyApplication.getGlobalApplicationContext(), R.drawable.button_progress_bar_inactive);

        FloatingActionButton playButton = rootView.findViewById(R.id.play_book);
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                play();
            }
        });

        // The list and position are read without checks, so a page must be built with both
        // arguments, as the pager adapter does; getInt defaults to 0 here.
        Bundle arguments = getArguments();
        ArrayList<Integer> bookIds = arguments.getIntegerArrayList(BOOK_IDS_ARGUMENT_NAME);
        int pos = arguments.getInt(POSITION_ARGUMENT_NAME);
        // With ids [12, 40, 7] and position 1, this page shows book 40.
        _bookId = bookIds.get(pos);
        Book book = BookCache.getInstance().getBook(_bookId);
        // A book already loaded renders synchronously; otherwise the details are fetched and
        // rendered when they arrive.
        if (book.getIsLoaded()) {
            renderBookInfo(book, rootView);
        }
        else {
            renderBookInfoAsync(book, rootView);
        }

        // Counted each time a view is created for this page, not once per fragment.
        FeedbackController.getInstance().countUsagePoints(FeedbackController.POINTS_OPEN_BOOK);

        return rootView;
    }

    private void shareBook() {
        MainControllerProvider.getMainController().shareBook(_book);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // These undo the registrations made while rendering, so a destroyed view gets no more
        // download or playback callbacks.
        DownloadManager.getInstance().unregisterDownloadEventsListener(this);
        PlaybackEventHub.getInstance().unregisterPlaybackEventsListener(this);
        // The pager may give this page a new view later, which shows none of the last state.
        synchronized (_downloadStateSync) {
            _lastDownloadState = null;
        }
    }

    private void renderBookInfoAsync(final Book book, final View bookDetailView) {
        _loadingIndicator.setVisibility(View.VISIBLE);
        OnSuccess<Book> onSuccess = new OnSuccess<Book>() {
            @Override
            public void call(Book result) {
                // The page lost this view before the details came, and its listeners were
                // unregistered then; rendering would register them again.
                if (getView() != bookDetailView) {
                    return;
                }
                _loadingIndicator.setVisibility(View.GONE);
                // Storing the fresh details means a later page for this id takes the synchronous
                // branch in onCreateView.
                BookCache.getInstance().updateBook(result);
                renderBookInfo(result, bookDetailView);
            }
        };
        OnError onError = new OnError() {
            @Override
            public void call(Exception ex) {
                ErrorReporter.showConnectionError();
            }
        };

        BookStorageProvider.getBookStorage().getBookDetails(book.getId(), onSuccess, onError);
    }

    /**
     * The book is captured when the menu button is wired, and each item hands it to the main
     * controller; unknown item ids return false so the click is not consumed.
     */
    public void handleContextMenuImageButtonClick(final View v, final Book book) {
        PopupMenu popup = new PopupMenu(getActivity(), v);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.share_book:
                        MainControllerProvider.getMainController().shareBook(book);
                        return true;

                    case R.id.books_by_author:
                        MainControllerProvider.getMainController().navigateToBookOfSameAuthor(book.getAuthor());
                        return true;

                    case R.id.books_by_reader:
                        MainControllerProvider.getMainController().navigateToBookOfSameReader(book.getReader());
                        return true;

                    default:
                        return false;
                }
            }
        });
        popup.inflate(R.menu.menu_book_detail_view_actions);
        popup.show();
    }

    private void renderBookInfo(final Book book, View bookDetailView) {
        TextView titleTextView = bookDetailView.findViewById(R.id.book_view_title);
        titleTextView.setText(book.getTitle());

        TextView authorTextView = bookDetailView.findViewById(R.id.book_view_author);
        authorTextView.setText(book.getAuthor());

        TextView durationTextView = bookDetailView.findViewById(R.id.book_view_duration);
        durationTextView.setText(book.getDuration());

        TextView registeredByLabel = bookDetailView.findViewById(R.id.book_view_registeredby_label);
        registeredByLabel.setVisibility(View.VISIBLE);
        TextView registeredByTextView = bookDetailView.findViewById(R.id.book_view_registeredby);
        registeredByTextView.setText(book.getRegisteredBy());

        TextView readerLabel = bookDetailView.findViewById(R.id.book_view_reader_label);
        readerLabel.setVisibility(View.VISIBLE);
        TextView readerTextView = bookDetailView.findViewById(R.id.book_view_reader);
        readerTextView.setText(book.getReader());

        TextView descriptionTextView = bookDetailView.findViewById(R.id.book_view_description);
        descriptionTextView.setText(book.getDescription());

        TextView descriptionExTextView = bookDetailView.findViewById(R.id.book_view_description_ex);
        descriptionExTextView.setText(book.getDescriptionEx());

        TextView licenseTextView = bookDetailView.findViewById(R.id.book_view_license);
        licenseTextView.setText(book.getLicense());

        TextView donateLinkTextView = bookDetailView.findViewById(R.id.book_view_donate_link);
        donateLinkTextView.setText(Html.fromHtml("<a href=https://donate.example/support>SOUTENEZ-NOUS</a>", Html.FROM_HTML_MODE_LEGACY));
        // LinkMovementMethod makes the anchor in the HTML text clickable.
        donateLinkTextView.setMovementMethod(LinkMovementMethod.getInstance());
        donateLinkTextView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only ACTION_DOWN is reported, so one tap counts once.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    MainControllerProvider.getMainController().onDonateButtonClick();
                }
                // Returning false leaves the touch to LinkMovementMethod, which still opens the
                // link.
                return false;
            }
        });

        // The bitmap arrives later through updateImage, which this class implements for HasImage.
        ImageLoader.getInstance().queueImageLoadRequest(book.getImageUrl(), this);

        // showDownloadButton must run before any download event can be handled, because it sets
        // _book, which every progress computation reads.
        showDownloadButton(book);
        initializeBookListeningProgress(book);

        // The share icon becomes visible only now, after _book is set for shareBook.
        _shareImageView.setVisibility(View.VISIBLE);

        _menuButton = bookDetailView.findViewById(R.id.book_view_context_menu_button);
        _menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleContextMenuImageButtonClick(v, book);
            }
        });
    }

    @Override
    public void updateImage(final Bitmap imageBitmap) {
        // Posting to the main looper lets updateImage be called from any thread while the
        // ImageView changes only on the UI thread.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                _imageView.setImageBitmap(imageBitmap);

                try {
                    _imageView.setBackgroundColor(Util.getPastelBackgroundFromBitmap(imageBitmap));
                }
                catch (OutOfMemoryError ex) {
                    // keep the image without a background color
                }
            }
        });
    }

    public void play() {
        // Always starts from the beginning, whatever the stored listening position.
        MainControllerProvider.getMainController().startPlaybackFromBeginning(_bookId);
    }

    private void showDownloadButton(final Book book) {
        // _book is assigned before the listener is registered, so a download callback arriving
        // right away computes progress with this book.
        _book = book;
        _download_progressBar.setVisibility(View.VISIBLE);
        _download_TextView.setVisibility(View.VISIBLE);
        DownloadManager.getInstance().registerDownloadEventsListener(this);

        // _lastDownloadState is null for a new view, so this first call always sets the label and
        // the drawable.
        updateDownloadButtonState(getBookCurrentProgress());

        _download_TextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Progress is recomputed at click time: anything below MAX_PROGRESS, a partial
                // download included, schedules a download, and a full download is removed instead.
                int currentDownloadProgress = DownloadUtil.getCurrentDownloadProgress(book, _chapterCurrentProgress, _chapterTotalProgress);
                if (currentDownloadProgress != DownloadUtil.MAX_PROGRESS) {
                    MainControllerProvider.getMainController().scheduleDownload(book);
                }
                else {
                    MainControllerProvider.getMainController().removeDownload(book, getActivity());
                }
            }
        });
    }

    private void initializeBookListeningProgress(final Book book) {
        // Draws the stored position once; the hub registration that follows delivers later changes
        // through positionUpdated.
        BookPosition bookPosition = BookListeningPositions.getInstance().getBookPosition(book.getId());
        updateBookListeningProgress(bookPosition);

        PlaybackEventHub.getInstance().registerPlaybackEventsListener(this);
    }

    private void updateBookListeningProgress(BookPosition bookPosition) {
        // The value is computed on the calling thread; post queues only the bar change on the
        // bar's UI thread.
        final int currentListenProgress = Util.getCurrentListeningProgress(bookPosition);
        _listen_progressBar.post(new Runnable() {
            @Override
            public void run() {
                _listen_progressBar.setProgress(currentListenProgress);
            }
        });
    }

    /**
     * Only the progress bar update is posted; the label and drawable are set directly, so callers
     * run this on the main thread, as the download callbacks and showDownloadButton do.
     */
    private void updateDownloadButtonState(final int bookCurrentProgress) {
        _download_progressBar.post(new Runnable() {
            @Override
            public void run() {
                _download_progressBar.setProgress(bookCurrentProgress);
            }
        });

        DownloadState downloadState;
        // For example, progress one below MAX_PROGRESS with the book queued gives
        // PartiallyDownloadedScheduled, the downloading label and the active drawable.
        if (bookCurrentProgress < DownloadUtil.MAX_PROGRESS) {
            if (DownloadManager.getInstance().isQueued(_bookId)) {
                downloadState = DownloadState.PartiallyDownloadedScheduled;
            }
            else {
                downloadState = DownloadState.PartiallyDownloadedNotScheduled;
            }
        }
        else {
            downloadState = DownloadState.FullyDownloaded;
        }

        // Compare-and-set under the lock; repeated progress events in the same state only move the
        // bar and leave the label and drawable alone.
        boolean doUpdate = false;
        synchronized (_downloadStateSync) {
            if (downloadState != _lastDownloadState) {
                _lastDownloadState = downloadState;
                doUpdate = true;
            }
        }

        if (doUpdate) {
            switch (downloadState) {
                case FullyDownloaded:
                    _download_TextView.setText(R.string.downloaded);
                    _download_progressBar.setProgressDrawable(_activeProgressDrawable);
                    break;
                case PartiallyDownloadedScheduled:
                    _download_TextView.setText(R.string.downloading);
                    _download_progressBar.setProgressDrawable(_activeProgressDrawable);
                    break;
                case PartiallyDownloadedNotScheduled:
                    _download_TextView.setText(R.string.download);
                    _download_progressBar.setProgressDrawable(_inactiveProgressDrawable);
                    break;
                default:
                    // Reached only if a value is added to the enum without a case here.
                    throw new IllegalStateException ("State " + downloadState + " is not expected");
            }
        }
    }

    @Override
    public int getBookIdThatListensOn() {
        return _bookId;
    }


    @Override
    public String getListenerId() {
        // For book 40 this gives "BookDetailViewPageFragment_40".
        return "BookDetailViewPageFragment_" + _bookId;
    }

    @Override
    public void chapterDownloadStarted() {
        // A new chapter resets the counters, so whole-book progress is computed without a partial
        // chapter; progress is computed on the calling thread and only the redraw is posted.
        _chapterCurrentProgress = 0;
        _chapterTotalProgress = Integer.MAX_VALUE;
        final int bookCurrentProgress = getBookCurrentProgress();
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                updateDownloadButtonState(bookCurrentProgress);
            }
        });
    }

    @Override
    public void chapterDownloadProgressUpdated(int currentProgress, int totalProgress) {
        // The latest reported counts are kept, so the next whole-book computation and the download
        // click both include this chapter's share.
        _chapterCurrentProgress = currentProgress;
        _chapterTotalProgress = totalProgress;
        final int bookCurrentProgress = getBookCurrentProgress();
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                updateDownloadButtonState(bookCurrentProgress);
            }
        });
    }

    @Override
    public void chapterDownloaded() {
        _chapterCurrentProgress = 0;
        _chapterTotalProgress = Integer.MAX_VALUE;
        final int bookCurrentProgress = getBookCurrentProgress();
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                updateDownloadButtonState(bookCurrentProgress);
            }
        });
    }

    @Override
    public void chapterDownloadFailed() {
        // A failed chapter drops its partial counts, shows the connection error, then redraws from
        // the remaining progress.
        _chapterCurrentProgress = 0;
        _chapterTotalProgress = Integer.MAX_VALUE;
        final int bookCurrentProgress = getBookCurrentProgress();
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                ErrorReporter.showConnectionError();
                updateDownloadButtonState(bookCurrentProgress);
            }
        });
    }

    @Override
    public void downloadScheduled() {
        _chapterCurrentProgress = 0;
        _chapterTotalProgress = Integer.MAX_VALUE;
        final int bookCurrentProgress = getBookCurrentProgress();
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                updateDownloadButtonState(bookCurrentProgress);
            }
        });
    }

    @Override
    public void downloadCancellationScheduled() {
        // Unlike the other download events, the chapter counters are left as they are; only the
        // state is recomputed, since the queue status may have changed.
        final int bookCurrentProgress = getBookCurrentProgress();
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                updateDownloadButtonState(bookCurrentProgress);
            }
        });
    }

    @Override
    public void downloadCancelled() {
        _chapterCurrentProgress = 0;
        _chapterTotalProgress = Integer.MAX_VALUE;
        final int bookCurrentProgress = getBookCurrentProgress();
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                updateDownloadButtonState(bookCurrentProgress);
            }
        });
    }

    @Override
    public void downloadRemoved() {
        _chapterCurrentProgress = 0;
        _chapterTotalProgress = Integer.MAX_VALUE;
        final int bookCurrentProgress = getBookCurrentProgress();
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                updateDownloadButtonState(bookCurrentProgress);
            }
        });
    }

    @Override
    public void downloadRemovalFailed() {
        // Only the error is shown; the counters and the button state stay unchanged.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                ErrorReporter.showConnectionError();
            }
        });
    }

    @Override
    public void positionUpdated(BookPosition bookPosition) {
        updateBookListeningProgress(bookPosition);
    }

    private int getBookCurrentProgress() {
        // Whole-book progress on the MAX_PROGRESS scale, from the book plus the counters of the
        // chapter downloading now.
        return DownloadUtil.getCurrentDownloadProgress(_book, _chapterCurrentProgress, _chapterTotalProgress);
    }
}
