/*
 * Reads the whole file at a given path into memory and returns its bytes decoded as UTF-8 text;
 * read failures propagate to the caller.
 */
package com.torravio.common;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Utilitarios de archivos
 */
public final class FileHelper {

    private FileHelper() {
    }

    public static String readFile(String pPath) throws Exception {
        return new String(Files.readAllBytes(Paths.get(pPath)), StandardCharsets.UTF_8);
    }

}
