/*
 * Holds one book's catalog fields and details, keyed by an id that is fixed at construction. Every
 * String and array setter, and the full constructor, rejects null with IllegalArgumentException.
 * The one-argument constructor makes a stub that has only the id and _isLoaded false, so until the
 * setters run, the other getters return null, or 0 for downloads.
 */
package com.zalmenex.development.audiocite;

public class Book {
    /**
     * Leaves every field except the id and _isLoaded at its default; BookCache uses this to create
     * placeholder entries.
     */
    public Book(int id) {
        _id = id;
        _isLoaded = false;
    }

    /**
     * Checks each argument in order and throws on the first null, naming that parameter.
     */
    public Book(int id, String genreId, String title, String author, String imageUrl) {
        this(id);

        if (genreId == null) {
            throw new IllegalArgumentException("genreId");
        }
        if (title == null) {
            throw new IllegalArgumentException("title");
        }
        if (author == null) {
            throw new IllegalArgumentException("author");
        }
        if (imageUrl == null) {
            throw new IllegalArgumentException("imageUrl");
        }

        _genreId = genreId;
        _title = title;
        _author = author;
        _imageUrl = imageUrl;
    }

    public int getId() {
        return _id;
    }

    public String getGenreId() {
        return _genreId;
    }

    public void setTitle(String value) {
        if (value == null) {
            throw new IllegalArgumentException("value");
        }
        _title = value;
    }

    public String getTitle() {
        return _title;
    }

    public void setAuthor(String value) {
        if (value == null) {
            throw new IllegalArgumentException("value");
        }
        _author = value;
    }

    public String getAuthor() {
        return _author;
    }

    public void setImageUrl(String value) {
        if (value == null) {
            throw new IllegalArgumentException("value");
        }
        _imageUrl = value;
    }

    public String getImageUrl() {
        return _imageUrl;
    }

    public void setDuration(String value) {
        if (value == null) {
            throw new IllegalArgumentException("value");
        }
        _duration = value;
    }

    public String getDuration() {
        return _duration;
    }

    /**
     * Unlike the other setters it takes a primitive, so there is no null check and any int is
     * accepted, including negatives.
     */
    public void setDownloads(int value) {
        _downloads = value;
    }

    public int getDownloads() {
        return _downloads;
    }

    public void setRegisteredBy(String value) {
        if (value == null) {
            throw new IllegalArgumentException("value");
        }
        _registeredBy = value;
    }

    public String getRegisteredBy() {
        return _registeredBy;
    }

    public void setReader(String value) {
        if (value == null) {
            throw new IllegalArgumentException("value");
        }
        _reader = value;
    }

    public String getReader() {
        return _reader;
    }

    /**
     * Only changed through this setter; the constructors start it at false.
     */
    public void setIsLoaded(boolean isLoaded) {
        _isLoaded = isLoaded;
    }

    public boolean getIsLoaded() {
        return _isLoaded;
    }

    /**
     * Stores the caller's array reference as is, and getFiles returns that same reference, so
     * changes to the array by either side show through.
     */
    public void setFiles(String[] value) {
        if (value == null) {
            throw new IllegalArgumentException("value");
        }
        _files = value;
    }

    public String[] getFiles() {
        return _files;
    }

    public void setDescription(String value) {
        if (value == null) {
            throw new IllegalArgumentException("value");
        }
        _description = value;
    }

    public String getDescription() {
        return _description;
    }

    public void setDescriptionEx(String value) {
        if (value == null) {
            throw new IllegalArgumentException("value");
        }
        _descriptionEx = value;
    }

    public String getDescriptionEx() {
        return _descriptionEx;
    }

    public void setLicense(String value) {
        if (value == null) {
            throw new IllegalArgumentException("value");
        }
        _license = value;
    }

    public String getLicense() {
        return _license;
    }

    /**
     * Stores and returns the array reference directly, just as setFiles does.
     */
    public void setTags(String[] value) {
        if (value == null) {
            throw new IllegalArgumentException("value");
        }
        _tags = value;
    }

    public String[] getTags() {
        return _tags;
    }

    /**
     * No setter writes this field; only the constructors assign it, which keeps the BookCache key
     * matching the book.
     */
    private int _id;
    private String _genreId;
    private String _title;
    private String _author;
    private String _imageUrl;
    private String _duration;
    private int _downloads;
    private String _registeredBy;
    private String _reader;
    private String[] _files;
    private String _description;
    private String _descriptionEx;
    private String _license;
    private String[] _tags;
    private boolean _isLoaded;
}
