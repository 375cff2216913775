/*
 * Computes a book's download state from the shared audio file cache. The progress method returns a
 * rounded 0 to 100 percentage: the share of parts fully cached, taken in file order, plus the
 * fraction of the part being downloaded now. The size method adds up the bytes of every part
 * already cached.
 */
package com.zalmenex.development.audiocite;

public final class DownloadUtil {
    public static final int MAX_PROGRESS = 100;

    public static int getCurrentDownloadProgress(Book book, int currentPartProgress, int partProgressMax) {
        AudioFileCache fileCache = AudioFileCache.getInstance();
        String[] files = book.getFiles();
        int totalFiles = files.length;

        int complete = 0;
        // Counting stops at the first part that is not cached, so parts cached after a gap add
        // nothing. For example, with 4 files, the first cached, and the current part at 50 of 200,
        // the result is 1*100/4 + 50*25/200 = 25 + 6.25 = 31.25, which rounds to 31.
        for (String file : files) {
            if (fileCache.isCached(book.getId(), file)) {
                complete++;
            }
            else {
                break;
            }
        }
        // A book with no files also lands here, since 0 equals 0, and reports full progress.
        if (complete == totalFiles) {
            return MAX_PROGRESS;
        }
        else {
            // Add current part progress
            float partShare = 100.0f / totalFiles;
            // A maximum of zero or less gives the current part no share instead of dividing by
            // zero.
            float currentPartShare = partProgressMax > 0 ? currentPartProgress * partShare / partProgressMax : 0.0f;
            float progress = complete * 100.0f / files.length + currentPartShare;
            return Math.round(progress);
        }
    }

    public static long getDownloadedFilesSize(Book book) {
        AudioFileCache fileCache = AudioFileCache.getInstance();
        String[] files = book.getFiles();

        long totalSize = 0;
        // Unlike the progress count, this loop counts every cached part, including those after a
        // gap.
        for (String file : files) {
            if (fileCache.isCached(book.getId(), file)) {
                totalSize += fileCache.getFileSize(book.getId(), file);
            }
        }
        return totalSize;
    }
}
