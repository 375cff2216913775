/*
 * Feeds a RecyclerView with genre cards and can insert one feedback card at
 * FeedbackController.FEEDBACK_FORM_POSITION. The constructor decides once whether the feedback
 * card is wanted. getItemCount, getItemViewType and getPositionShifted then agree on the same
 * layout, so adapter positions map back to indexes in the genre list. GenreViewHolder shows the
 * title and artwork, loads artwork through a cache shared by all holders, and on click asks the
 * MainController to open the books of the bound genre. FeedbackViewHolder only holds its inflated
 * layout.
 */
package com.zalmenex.development.audiocite.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalmenex.development.audiocite.Genre;
import com.zalmenex.development.audiocite.ImageMemoryCache;
import com.zalmenex.development.audiocite.R;

import java.util.ArrayList;

public class GenreListViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
    /**
     * View type values returned by getItemViewType and checked in onCreateViewHolder; any type
     * other than GENRE_VIEW inflates the feedback layout.
     */
    private final int GENRE_VIEW = 0;
    private final int FEEDBACK_VIEW = 1;

    /**
     * Read once in the constructor, so a later change in FeedbackController only takes effect when
     * a new adapter is built.
     */
    private boolean _askForFeedback;
    private ArrayList<Genre> _genres;

    public GenreListViewAdapter(ArrayList<Genre> genres)
    {
        // A null list is rejected here so the other methods can call size() and get() without
        // checks.
        if(genres == null) throw new IllegalArgumentException("genres");
        _genres = genres;
        _askForFeedback = FeedbackController.getInstance().askForFeedback();
    }

    public int getItemViewType(int position)
    {
        if(_askForFeedback && position == FeedbackController.FEEDBACK_FORM_POSITION) return FEEDBACK_VIEW;
        return GENRE_VIEW;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType)
    {
        if(viewType == GENRE_VIEW)
        {
            View view = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.genre_view, viewGroup, false);
            return new GenreViewHolder(view);
        }
        else
        {
            View view = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.feedback_genre_view, viewGroup, false);
            return new FeedbackViewHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int index)
    {
        // Feedback holders need no binding. Only genre rows take data, and their adapter position
        // is first mapped back to a list index.
        if(viewHolder instanceof GenreViewHolder) {
            Genre genre = _genres.get(getPositionShifted(index));
            ((GenreViewHolder)viewHolder).bindToGenre(genre, _genres, getPositionShifted(index));
        }
    }

    @Override
    public int getItemCount()
    {
        int count = _genres.size();
        // The extra row is added only when the list is long enough to reach the form's slot.
        // Writing FEEDBACK_FORM_POSITION as P, a list of P or fewer genres gets no feedback card,
        // so position P never occurs and getItemViewType never reports it; with P+1 genres the
        // adapter has P+2 rows.
        if(_askForFeedback && count > FeedbackController.FEEDBACK_FORM_POSITION) count = count + 1;
        return count;
    }

    /**
     * Maps an adapter position to a genre index by skipping the feedback slot: positions below P
     * stay unchanged, position P+1 reads genre P, and so on. Position P itself never reaches here
     * because a feedback holder is bound there.
     */
    private int getPositionShifted(int position) {
        return _askForFeedback ?
                (position < FeedbackController.FEEDBACK_FORM_POSITION ? position : position - 1)
                : position;
    }

    public static class GenreViewHolder
            extends RecyclerView.ViewHolder
            implements View.OnClickListener
    {
        /**
         * Static, so decoded artwork is keyed by genre id and shared by every holder, across
         * adapter rebuilds as well.
         */
        private static final ImageMemoryCache _imageCache = new ImageMemoryCache();
        /**
         * Kept from the last bind so a click opens the genre this recycled holder currently shows.
         */
        private ArrayList<Genre> _genres;
        private int _position;
        private Context _context;
        private TextView _titleTextView;
        private ImageView _imageView;

        public GenreViewHolder(View view) {
            super(view);

            _context = view.getContext();
            CardView card = view.findViewById(R.id.genre_view);
            _titleTextView = card.findViewById(R.id.genre_title);
            _imageView = card.findViewById(R.id.genre_artwork);

            card.setOnClickListener(this);
        }

        public void bindToGenre(Genre genre, ArrayList<Genre> genres, int position) {
            _genres = genres;
            _position = position;
            _titleTextView.setText(genre.getTitle());

            Bitmap bitmap = _imageCache.getBitmap(genre.getId());
            // The drawable is chosen and decoded only on a cache miss; later binds of the same id
            // reuse the stored bitmap.
            if (bitmap == null) {
                // Ids not matched below keep this default artwork.
                int resource = R.drawable.genre_r;
                if ("R".equals(genre.getId())) {
                    resource = R.drawable.genre_r;
                } else if ("N".equals(genre.getId())) {
                    resource = R.drawable.genre_n;
                } else if ("C".equals(genre.getId())) {
                    resource = R.drawable.genre_c;
                } else if ("P".equals(genre.getId())) {
                    resource = R.drawable.genre_p;
                } else if ("SF".equals(genre.getId())) {
                    resource = R.drawable.genre_sf;
                } else if ("E".equals(genre.getId())) {
                    resource = R.drawable.genre_e;
                } else if ("F".equals(genre.getId())) {
                    resource = R.drawable.genre_f;
                } else if ("PH".equals(genre.getId())) {
                    resource = R.drawable.genre_ph;
                } else if ("RL".equals(genre.getId())) {
                    resource = R.drawable.genre_rl;
                } else if ("D".equals(genre.getId())) {
                    resource = R.drawable.genre_d;
                } else if ("H".equals(genre.getId())) {
                    resource = R.drawable.genre_h;
                } else if ("AN".equals(genre.getId())) {
                    resource = R.drawable.genre_an;
                } else if ("TH".equals(genre.getId())) {
                    resource = R.drawable.genre_th;
                } else if ("JN".equals(genre.getId())) {
                    resource = R.drawable.genre_jn;
                } else if ("PA".equals(genre.getId())) {
                    resource = R.drawable.genre_pa;
                } else if ("CS".equals(genre.getId())) {
                    resource = R.drawable.genre_cs;
                }
                final BitmapFactory.Options bmoptions = new BitmapFactory.Options();
                // A sample size of 2 makes the decoder return half the width and half the height,
                // a quarter of the pixels, which keeps the cached bitmaps smaller.
                bmoptions.inSampleSize = 2;
                bitmap = BitmapFactory.decodeResource(_context.getResources(), resource, bmoptions);
                _imageCache.put(genre.getId(), bitmap);
            }
            _imageView.setImageBitmap(bitmap);
        }

        @Override
        public void onClick(View v) {
            switchToGenre();
        }

        private void switchToGenre() {
            MainControllerProvider.getMainController().navigateToBooksInGenre(_genres.get(_position).getId());
        }
    }

    public static class FeedbackViewHolder extends RecyclerView.ViewHolder
    {
        public FeedbackViewHolder(View view) {
            super(view);
        }
    }
}
