/*
 * Drives a book grid in which every row is a book card except one optional feedback card at
 * adapter position 6; when that card is present, later books move down one slot. Each
 * BookViewHolder shows the title and author and queues its artwork with ImageLoader, which hands
 * the bitmap back through updateImage. It also seeds a progress bar from the stored listening
 * position and registers with PlaybackEventHub, so positionUpdated refreshes the bar. Tapping a
 * card passes the shared book list and the book's index to the main controller.
 */
package com.zalmenex.development.audiocite.ui;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalmenex.development.audiocite.Book;
import com.zalmenex.development.audiocite.BookListeningPositions;
import com.zalmenex.development.audiocite.HasImage;
import com.zalmenex.development.audiocite.ImageLoader;
import com.zalmenex.development.audiocite.PlaybackEventHub;
import com.zalmenex.development.audiocite.PlaybackEventsListener;
import com.zalmenex.development.audiocite.R;
import com.zalmenex.development.audiocite.Util;
import com.zalmenex.development.audiocite.data.BookPosition;

import java.util.ArrayList;

public class BookListViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View type codes returned by getItemViewType; onCreateViewHolder builds a book card for
     * BOOK_VIEW and a feedback card for anything else.
     */
    private final int BOOK_VIEW = 0;
    private final int FEEDBACK_VIEW = 1;

    /**
     * Held by reference and handed to every bound holder, which passes it on when opening book
     * details.
     */
    private ArrayList<Book> _books;
    private boolean _askForFeedback;

    public BookListViewAdapter(ArrayList<Book> books, boolean askForFeedback) {
        if (books == null)
            throw new IllegalArgumentException("books");

        _books = books;
        _askForFeedback = askForFeedback;
    }

    @Override
    public int getItemViewType(int position) {
        // The feedback slot is always the seventh cell, but getItemCount adds it only when there
        // are more than six books, so a list of six or fewer shows no feedback card.
        if (_askForFeedback && position == 6) {
            return FEEDBACK_VIEW;
        }
        return BOOK_VIEW;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        if (viewType == BOOK_VIEW) {
            View v = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.book_view, viewGroup, false);
            return new BookViewHolder(v);
        } else {
            View v = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.feedback_genre_view, viewGroup, false);
            return new FeedbackViewHolder(v);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // Feedback holders take no data; for book holders the adapter position is mapped to a list
        // index so the feedback slot is skipped.
        if (viewHolder instanceof BookViewHolder) {
            Book book = _books.get(getPositionShifted(position));
            ((BookViewHolder)viewHolder).bindToBook(book, _books, getPositionShifted(position));
        }
    }

    @Override
    public int getItemCount() {
        int itemCount = _books.size();
        // Example: 7 books give 8 items, with position 6 the feedback card and position 7 the
        // seventh book; 6 books give 6 items and no card.
        if (_askForFeedback && itemCount > 6) {
            itemCount++;
        }
        return itemCount;
    }

    /**
     * With feedback on, positions 0–5 map unchanged and later positions drop by one (position 7
     * becomes index 6); position 6 itself is the feedback view and is never bound as a book.
     */
    private int getPositionShifted(int position) {
        if (!_askForFeedback) {
            return position;
        }
        if (position < 6) {
            return position;
        } else {
            return position - 1;
        }
    }

    public static class FeedbackViewHolder extends RecyclerView.ViewHolder {
        public FeedbackViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * One holder is reused for different books, so its fields always describe the book from the
     * latest bindToBook call.
     */
    public static class BookViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, HasImage, PlaybackEventsListener
    {
        private ProgressBar _listen_progressBar;
        private TextView _titleTextView;
        private TextView _authorTextView;
        private ImageView _imageView;
        /**
         * Also keys the playback listener through getBookIdThatListensOn and getListenerId.
         */
        private int _bookId;
        private ArrayList<Book> _books;
        private int _position;

        public BookViewHolder(View view) {
            super(view);

            CardView cardView = view.findViewById(R.id.book_view);
            _listen_progressBar = cardView.findViewById(R.id.book_listen_progress_bar);
            _titleTextView = cardView.findViewById(R.id.book_title);
            _authorTextView = cardView.findViewById(R.id.book_author);
            _imageView = cardView.findViewById(R.id.book_artwork);

            // The whole card is the click target.
            cardView.setOnClickListener(this);
        }

        public void bindToBook(Book book, ArrayList<Book> books, int position) {
            // Set before registering as a playback listener below, because registration reads
            // _bookId through the listener methods.
            _bookId = book.getId();
            _books = books;
            _position = position;

            _titleTextView.setText(book.getTitle());
            _authorTextView.setText(book.getAuthor());

            // The image is loaded asynchronously; the transient state is cleared once it arrives
            itemView.setHasTransientState(true);

            ImageLoader.getInstance().queueImageLoadRequest(
                    book.getImageUrl(),
                    this);

            // Shows the stored position first, then subscribes for live updates.
            initializeBookListeningProgress(book);
        }

        private void initializeBookListeningProgress(Book book) {
            // The value from Util.getCurrentListeningProgress is drawn on a 0–100 scale.
            _listen_progressBar.setMax(100);
            updateBookListeningProgress(
                    BookListeningPositions.getInstance().getBookPosition(book.getId()));
            PlaybackEventHub.getInstance().registerPlaybackEventsListener(this);
        }

        private void updateBookListeningProgress(BookPosition position) {
            final int currentListenProgress = Util.getCurrentListeningProgress(position);
            // View.post runs setProgress on the UI thread, whatever thread calls this method.
            _listen_progressBar.post(new Runnable() {
                @Override
                public void run() {
                    _listen_progressBar.setProgress(currentListenProgress);
                }
            });
        }

        //
        // PlaybackEventsListener
        //

        @Override
        public int getBookIdThatListensOn() {
            return _bookId;
        }

        @Override
        public String getListenerId() {
            // The id follows the currently bound book; for example, book 42 gives
            // "BookViewHolder_42".
            return "BookViewHolder_" + _bookId;
        }

        // NOTE: this is to dispose (stop listening to playback events)
        public void recycle() {
            PlaybackEventHub.getInstance().unregisterPlaybackEventsListener(this);
        }

        @Override
        public void positionUpdated(BookPosition position) {
            updateBookListeningProgress(position);
        }

        //
        // HasImage
        //

        @Override
        public void updateImage(final Bitmap imageBitmap) {
            // The image may be delivered on any thread, so post the work to the main looper
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    _imageView.setImageBitmap(imageBitmap);
                    try {
                        // The colour is computed from the bitmap and painted behind the artwork;
                        // if memory runs out, the image still shows and the transient state is
                        // still cleared below.
                        int assumedBackgroundColor = Util.getPastelBackgroundFromBitmap(imageBitmap);
                        _imageView.setBackgroundColor(assumedBackgroundColor);
                    } catch (OutOfMemoryError e) {
                        // don't bother setting the background color
                    }
                    // Cleared only after the image is set, so RecyclerView can recycle this view
                    // again.
                    itemView.setHasTransientState(false);
                }
            });
        }

        @Override
        public void onClick(View view) {
            showDetails();
        }

        private void showDetails() {
            // Passes the whole list and the index, not the single book.
            MainControllerProvider.getMainController().navigateToBookDetails(_books, _position);
        }
    }
}
