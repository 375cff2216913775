/*
 * Maps short genre ids to French display titles, either one id at a time or as a full list of
 * Genre objects. The two methods hold the same sixteen id and title pairs written out separately.
 * Adding or renaming a genre therefore means editing both, or the lookup and the list will
 * disagree.
 */
package com.zalmenex.development.audiocite;

import android.util.Log;

import java.util.ArrayList;

public final class Genres {

    /**
     * Ids are matched exactly and case-sensitively, so "sf" does not match "SF", and a null id
     * throws NullPointerException from equals.
     */
    public static String getGenreTitle(String genreId) {
        if (genreId.equals("R")) return "Romans";
        if (genreId.equals("N")) return "Nouvelles";
        if (genreId.equals("C")) return "Contes";
        if (genreId.equals("P")) return "Poésies";
        if (genreId.equals("SF")) return "Science-fiction";
        if (genreId.equals("E")) return "Charme";
        if (genreId.equals("F")) return "Feuilletons";
        if (genreId.equals("PH")) return "Philosophies";
        if (genreId.equals("RL")) return "Religion";
        if (genreId.equals("D")) return "Documents";
        if (genreId.equals("H")) return "Histoire";
        if (genreId.equals("AN")) return "Animaux";
        if (genreId.equals("TH")) return "Théâtre";
        if (genreId.equals("JN")) return "Juniors";
        if (genreId.equals("PA")) return "Planète actuelle";
        if (genreId.equals("CS")) return "Cuisine";

        // Unknown ids are logged and get a placeholder title instead of an exception, so callers
        // always receive a displayable string.
        Log.e("ERROR", "Unknown genre");

        // Somethings not right
        return "*** Unknown genre ***";
    }

    /**
     * Builds a new list on each call, so callers may change it. The order here is the display
     * order and differs from the lookup order above.
     */
    public static ArrayList<Genre> getAllGenres() {
        ArrayList<Genre> genres = new ArrayList<>();
        genres.add(new Genre("R", "Romans"));
        genres.add(new Genre("N", "Nouvelles"));
        genres.add(new Genre("C", "Contes"));
        genres.add(new Genre("SF", "Science-fiction"));
        genres.add(new Genre("E", "Charme"));
        genres.add(new Genre("H", "Histoire"));
        genres.add(new Genre("PH", "Philosophies"));
        genres.add(new Genre("D", "Documents"));
        genres.add(new Genre("F", "Feuilletons"));
        genres.add(new Genre("PA", "Planète actuelle"));
        genres.add(new Genre("JN", "Juniors"));
        genres.add(new Genre("P", "Poésies"));
        genres.add(new Genre("RL", "Religion"));
        genres.add(new Genre("CS", "Cuisine"));
        genres.add(new Genre("TH", "Théâtre"));
        genres.add(new Genre("AN", "Animaux"));
        return genres;
    }
}
