/*
 * Holds a genre's id and display title, and both must be non-null. The id is fixed once the object
 * is built. setTitle can replace the title but rejects null with IllegalArgumentException, as the
 * constructor does.
 */
package com.zalmenex.development.audiocite;

public class Genre {
    private String _id;

    private String _title;

    public Genre(String id, String title) {
        if (id == null) throw new IllegalArgumentException("id");
        if (title == null) throw new IllegalArgumentException("title");

        _id = id;
        _title = title;
    }

    public String getId() {
        return _id;
    }

    public void setTitle(String value) {
        if (value == null) throw new IllegalArgumentException("value");

        _title = value;
    }

    public String getTitle() {
        return _title;
    }
}
