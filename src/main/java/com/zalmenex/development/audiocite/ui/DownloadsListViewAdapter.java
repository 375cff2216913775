/*
 * Lists books in a RecyclerView, each row with download controls that follow live download events.
 * onBindViewHolder gives each row's DownloadViewHolder its book, the adapter's shared _books list
 * and the adapter itself. bindToBook queues the artwork load and, through setupProgressAndButtons,
 * registers the holder with DownloadManager as the listener for that book. Each download callback
 * recomputes book progress and megabytes on the calling thread, then posts a refresh to the main
 * looper, where updateDownloadControlsState redraws the bar and changes button visibility only
 * when the state changes. onViewRecycled unregisters the listener, and a downloadRemoved event
 * takes the book out of the shared list and refreshes the whole adapter.
 */
package com.zalmenex.development.audiocite.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalmenex.development.audiocite.Book;
import com.zalmenex.development.audiocite.DownloadCancellationPendingRequests;
import com.zalmenex.development.audiocite.DownloadEventsListener;
import com.zalmenex.development.audiocite.DownloadManager;
import com.zalmenex.development.audiocite.DownloadUtil;
import com.zalmenex.development.audiocite.ErrorReporter;
import com.zalmenex.development.audiocite.HasImage;
import com.zalmenex.development.audiocite.ImageLoader;
import com.zalmenex.development.audiocite.MyApplication;
import com.zalmenex.development.audiocite.R;

import java.util.ArrayList;

public class DownloadsListViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context _context;
    private ArrayList<Book> _books;

    /**
     * Keeps the caller's list itself rather than a copy, so removals made through
     * removeDownloadFromList change that same list; null arguments are rejected before anything is
     * stored.
     */
    public DownloadsListViewAdapter(ArrayList<Book> books, Context context) {
        if (books == null)
            throw new IllegalArgumentException("books");
        if (context == null)
            throw new IllegalArgumentException("context");

        _books = books;
        _context = context;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // attachToRoot is false because RecyclerView adds the row view to the parent itself.
        View view = inflater.inflate(R.layout.download_view, parent, false);
        return new DownloadViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Book book = _books.get(position);
        DownloadViewHolder h = (DownloadViewHolder)holder;
        // The holder gets the shared list and this adapter so that a removal event in that row can
        // later take the book out of the list.
        h.bindToBook(book, _books, position, this, _context);
    }

    @Override
    public int getItemCount() {
        return _books.size();
    }

    /**
     * The caller passes the book's index in _books at removal time; notifyDataSetChanged rebinds
     * every visible row, so each holder's stored book and _position match the shortened list
     * again.
     */
    private void removeDownloadFromList(int position) {
        _books.remove(position);
        notifyDataSetChanged();
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        // Stops download events from reaching a holder that is about to show another book;
        // bindToBook registers it again on its next bind.
        DownloadViewHolder h = (DownloadViewHolder)holder;
        h.recycle();

        super.onViewRecycled(holder);
    }

    /**
     * One row per book; it is also the ImageLoader callback for the artwork and the
     * DownloadManager listener for its book, so its fields are written from event callbacks and
     * read in runnables posted to the main thread.
     */
    public static class DownloadViewHolder extends RecyclerView.ViewHolder implements HasImage, DownloadEventsListener {
        /**
         * Derived in updateDownloadControlsState from progress, queue membership and pending
         * cancellation, and each value maps to one fixed button layout.
         */
        private enum DownloadState { FullyDownloaded, PartiallyDownloadedScheduled,
            PartiallyDownloadedPendingCancellation, PartiallyDownloadedNotScheduled }

        private Book _book;
        private int _bookId;

        private ArrayList<Book> _books;
        private int _position;
        private DownloadsListViewAdapter _adapter;
        private Context _context;

        /**
         * Progress of the chapter in flight as last reported by chapterDownloadProgressUpdated; 0
         * paired with Integer.MAX_VALUE as the total is the value every reset in this class writes
         * when no partial chapter is held.
         */
        private int _chapterCurrentProgress = 0;
        private int _chapterTotalProgress = Integer.MAX_VALUE;
        private DownloadState _lastDownloadState = null; // do not apply the same state twice or more in a row
        /**
         * Lock for the compare-and-store of _lastDownloadState.
         */
        private Object _downloadStateSync = new Object();

        /**
         * The active drawable is used for the fully downloaded, scheduled and pending-cancellation
         * states; the inactive one is used only for a partial download that is not scheduled.
         */
        private final Drawable _activeProgressDrawable = ContextCompat.getDrawable(MyApplication.getGlobalApplicationContext(), R.drawable.button_progress_bar);
        private final Drawable _inactiveProgressDrawable = ContextCompat.getDrawable(MyApplication.getGlobalApplicationContext(), R.drawable.button_progress_bar_inactive);

        private TextView _titleTextView;
        private TextView _authorTextView;
        private ImageView _imageView;

        private Button _continueButton;
        private Button _removeButton;
        private Button _cancelButton;
        private ProgressBar _download_pending_progressBar;
        private ProgressBar _download_progressBar;
        private TextView _download_TextView;

        public DownloadViewHolder(View view) {
            super(view);

            CardView cardView = view.findViewById(R.id.download_view);

            _titleTextView = cardView.findViewById(R.id.book_title);
            _authorTextView = cardView.findViewById(R.id.book_author);
            _imageView = cardView.findViewById(R.id.book_artwork);

            _continueButton = cardView.findViewById(R.id.download_continue_button);
            _removeButton = cardView.findViewById(R.id.download_remove_button);
            _cancelButton = cardView.findViewById(R.id.download_cancel_button);
            _download_pending_progressBar = view.findViewById(R.id.download_cancel_pending_indicator);

            _download_progressBar = view.findViewById(R.id.download_view_download_progress_bar);
            _download_TextView = view.findViewById(R.id.download_view_download_button);
        }

        public void bindToBook(Book book, ArrayList<Book> books, int position, DownloadsListViewAdapter adapter, Context context) {
            _adapter = adapter;
            _context = context;
            _book = book;
            // On a rebind to the same book, the partial chapter figures carry over, so the row
            // keeps showing the chapter in flight.
            if (_bookId != book.getId()) {
                // A chapter in flight belonged to the book this holder showed before.
                _chapterCurrentProgress = 0;
                _chapterTotalProgress = Integer.MAX_VALUE;
            }
            _bookId = book.getId();

            _books = books;
            _position = position;

            _titleTextView.setText(book.getTitle());
            _authorTextView.setText(book.getAuthor());

            // The view stays transient until the artwork has been set in updateImage
            itemView.setHasTransientState(true);
            // While the view has transient state, RecyclerView does not recycle it, so a pending
            // image request cannot land on a row that was reused for another book.
            ImageLoader.getInstance().queueImageLoadRequest(book.getImageUrl(), this);

            // Runs after _book and _bookId are set, because the listener id and both progress
            // helpers read them.
            setupProgressAndButtons(book);
        }

        public void recycle() {
            DownloadManager.getInstance().unregisterDownloadEventsListener(this);
        }

        @Override
        public void updateImage(final Bitmap imageBitmap) {
            // Post to the UI thread's message queue to update the view on the UI thread
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    _imageView.setImageBitmap(imageBitmap);
                    // Clearing the flag lets RecyclerView recycle this row again.
                    itemView.setHasTransientState(false);
                }
            });
        }

        private void setupProgressAndButtons(final Book book) {

            // The bar's maximum is DownloadUtil.MAX_PROGRESS, the same bound
            // updateDownloadControlsState uses to call a book fully downloaded.
            _download_progressBar.setMax(DownloadUtil.MAX_PROGRESS);

            DownloadManager.getInstance().registerDownloadEventsListener(this);
            // Initial state uses whatever chapter progress the holder holds for this book.
            updateDownloadControlsState(getBookCurrentProgress(), getBookMBytesDownloaded());

            _continueButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Each listener captures the book passed to this bind; setOnClickListener
                    // replaces the previous listener, so after a rebind the buttons act on the new
                    // book.
                    MainControllerProvider.getMainController().scheduleDownload(book);
                }
            });

            _removeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    MainControllerProvider.getMainController().removeDownload(book, _context);
                }
            });

            _cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    MainControllerProvider.getMainController().scheduleDownloadCancellation(book);
                }
            });
        }

        /**
         * Runs on the main thread, called directly from setupProgressAndButtons and through posted
         * runnables from the events. Progress and the "Mo" text are set on every call, while the
         * visibility switch runs only when the state changes.
         */
        private void updateDownloadControlsState(int currentProgress, int mBytesDownloaded) {
            _download_progressBar.setProgress(currentProgress);
            _download_TextView.setText(mBytesDownloaded + "Mo");

            // Below MAX_PROGRESS the book is partial. A partial book that is queued is
            // PendingCancellation if a cancellation request for its id exists, otherwise
            // Scheduled. A partial book that is not queued is NotScheduled. For example, a queued
            // book with a pending cancellation shows only the pending spinner.
            DownloadState currentDownloadState = currentProgress < DownloadUtil.MAX_PROGRESS
                    ? (DownloadManager.getInstance().isQueued(_bookId)
                        ? (DownloadCancellationPendingRequests.getInstance().contains(_bookId)
                            ? DownloadState.PartiallyDownloadedPendingCancellation
                            : DownloadState.PartiallyDownloadedScheduled
                      )
                        : DownloadState.PartiallyDownloadedNotScheduled
                   )
                    : DownloadState.FullyDownloaded;

            boolean shouldUpdate;
            // The check and the store happen as one step under the lock, so two calls cannot both
            // see the same old state and both apply it.
            synchronized (_downloadStateSync) {
                if (currentDownloadState != _lastDownloadState) {
                    shouldUpdate = true;
                    _lastDownloadState = currentDownloadState;
                } else {
                    shouldUpdate = false;
                }
            }

            if (shouldUpdate) {
                switch (currentDownloadState) {
                    case FullyDownloaded:
                        _download_progressBar.setProgressDrawable(_activeProgressDrawable);
                        _continueButton.setVisibility(View.GONE);
                        _removeButton.setVisibility(View.VISIBLE);
                        _cancelButton.setVisibility(View.GONE);
                        _download_pending_progressBar.setVisibility(View.GONE);
                        break;
                    case PartiallyDownloadedScheduled:
                        _download_progressBar.setProgressDrawable(_activeProgressDrawable);
                        _continueButton.setVisibility(View.GONE);
                        _removeButton.setVisibility(View.GONE);
                        _cancelButton.setVisibility(View.VISIBLE);
                        _download_pending_progressBar.setVisibility(View.GONE);
                        break;
                    case PartiallyDownloadedPendingCancellation:
                        _download_progressBar.setProgressDrawable(_activeProgressDrawable);
                        _continueButton.setVisibility(View.GONE);
                        _removeButton.setVisibility(View.GONE);
                        _cancelButton.setVisibility(View.GONE);
                        _download_pending_progressBar.setVisibility(View.VISIBLE);
                        break;
                    case PartiallyDownloadedNotScheduled:
                        // A paused partial download gets the inactive bar plus Continue and
                        // Remove.
                        _download_progressBar.setProgressDrawable(_inactiveProgressDrawable);
                        _continueButton.setVisibility(View.VISIBLE);
                        _removeButton.setVisibility(View.VISIBLE);
                        _cancelButton.setVisibility(View.GONE);
                        _download_pending_progressBar.setVisibility(View.GONE);
                        break;
                    default:
                        // All four enum values have a case, so this branch is reached only if
                        // DownloadState gains a value without a matching case.
                        throw new IllegalStateException("State " + currentDownloadState + " is not expected");
                }
            }
        }

        //region Implementation of the DownloadEventsListener

        @Override
        public int getBookIdThatListensOn() { return _bookId; }

        /**
         * The id is built from the book id, so a holder rebound to another book reports a
         * different listener id.
         */
        @Override
        public String getListenerId() { return "DownloadViewHolder_" + _bookId; }

        @Override
        public void chapterDownloadStarted() {
            // A new chapter starts with no partial progress held. The figures are computed here
            // and captured as finals, so the posted runnable draws this event's values even if
            // later events change the fields first.
            _chapterCurrentProgress = 0;
            _chapterTotalProgress = Integer.MAX_VALUE;

            final int currentProgress = getBookCurrentProgress();
            final int mBytesDownloaded = getBookMBytesDownloaded();
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    updateDownloadControlsState(currentProgress, mBytesDownloaded);
                }
            });
        }

        @Override
        public void chapterDownloadProgressUpdated(int currentProgress, int totalProgress) {
            // Storing the reported pair means later computations, including the first draw after a
            // rebind to this book, include the partial chapter.
            _chapterCurrentProgress = currentProgress;
            _chapterTotalProgress = totalProgress;

            final int bookCurrentProgress = getBookCurrentProgress();
            final int bookMBytesDownloaded = getBookMBytesDownloaded();
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    updateDownloadControlsState(bookCurrentProgress, bookMBytesDownloaded);
                }
            });
        }

        @Override
        public void chapterDownloaded() {
            // Reset after the chapter ends so its partial progress is no longer added in
            // getBookMBytesDownloaded.
            _chapterCurrentProgress = 0;
            _chapterTotalProgress = Integer.MAX_VALUE;

            final int currentProgress = getBookCurrentProgress();
            final int mBytesDownloaded = getBookMBytesDownloaded();
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    updateDownloadControlsState(currentProgress, mBytesDownloaded);
                }
            });
        }

        @Override
        public void chapterDownloadFailed() {
            // A failed chapter drops its partial figures; the runnable shows the connection error
            // before redrawing the controls.
            _chapterCurrentProgress = 0;
            _chapterTotalProgress = Integer.MAX_VALUE;

            final int currentProgress = getBookCurrentProgress();
            final int mBytesDownloaded = getBookMBytesDownloaded();
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    ErrorReporter.showConnectionError();
                    updateDownloadControlsState(currentProgress, mBytesDownloaded);
                }
            });
        }

        @Override
        public void downloadScheduled() {
            // Redrawing after scheduling turns NotScheduled into Scheduled once
            // DownloadManager.isQueued reports the book.
            _chapterCurrentProgress = 0;
            _chapterTotalProgress = Integer.MAX_VALUE;

            final int currentProgress = getBookCurrentProgress();
            final int mBytesDownloaded = getBookMBytesDownloaded();
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    updateDownloadControlsState(currentProgress, mBytesDownloaded);
                }
            });
        }

        @Override
        public void downloadCancellationScheduled() {
            // Chapter progress is left as it is, so the bar keeps the partial chapter while the
            // cancellation is pending.
            final int currentProgress = getBookCurrentProgress();
            final int mBytesDownloaded = getBookMBytesDownloaded();
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    updateDownloadControlsState(currentProgress, mBytesDownloaded);
                }
            });
        }

        @Override
        public void downloadCancelled() {
            // After cancellation the partial chapter is dropped, so the Mo text counts only
            // getDownloadedFilesSize.
            _chapterCurrentProgress = 0;
            _chapterTotalProgress = Integer.MAX_VALUE;

            final int currentProgress = getBookCurrentProgress();
            final int mBytesDownloaded = getBookMBytesDownloaded();
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    updateDownloadControlsState(currentProgress, mBytesDownloaded);
                }
            });
        }

        @Override
        public void downloadRemoved() {
            _chapterCurrentProgress = 0;
            _chapterTotalProgress = Integer.MAX_VALUE;

            final int currentProgress = getBookCurrentProgress();
            final int mBytesDownloaded = getBookMBytesDownloaded();
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    updateDownloadControlsState(currentProgress, mBytesDownloaded);
                    // The book's current place in the list: an earlier removal may have shifted it
                    // since bind time. The row leaves the list after its controls show the final
                    // state.
                    DownloadViewHolder.this._adapter.removeDownloadFromList(_books.indexOf(_book));
                }
            });
        }

        @Override
        public void downloadRemovalFailed() {
            // A failed removal only reports the error; the controls and the list are left
            // unchanged.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    ErrorReporter.showConnectionError();
                }
            });
        }

        private int getBookCurrentProgress() {
            // Book-level progress comes from DownloadUtil, given the book and the current partial
            // chapter pair.
            return DownloadUtil.getCurrentDownloadProgress(_book, _chapterCurrentProgress, _chapterTotalProgress);
        }
        private int getBookMBytesDownloaded() {
            // Adds the chapter's current progress to the downloaded files' size as a byte count
            // and rounds up to whole 1048576-byte units. For example, 3,000,000 + 200,000 =
            // 3,200,000 bytes, which is about 3.05, so the result is 4.
            return (int)Math.ceil((DownloadUtil.getDownloadedFilesSize(_book) + _chapterCurrentProgress) / 1048576.0);
        }

        //endregion
    }
}
