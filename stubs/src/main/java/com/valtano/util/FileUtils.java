/*
 * Stand-in for the maker's library, which cannot be had: written from the calls in com.valtano.base,
 * called members only.
 */
package com.valtano.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * File helpers.
 */
public class FileUtils {

    /**
     * Deletes a file, or a directory with all it holds. A missing file is not an error.
     */
    public static void deleteFile(File file) throws IOException {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteFile(child);
            }
        }
        Files.deleteIfExists(file.toPath());
    }

    public static void putStringToFile(File file, String content, String encoding) throws IOException {
        Files.write(file.toPath(), content.getBytes(encoding));
    }
}
