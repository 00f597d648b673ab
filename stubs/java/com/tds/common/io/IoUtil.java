/*
 * Stand-in for the common layer's com.tds.common.io.IoUtil: stream helpers.
 */
package com.tds.common.io;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class IoUtil {
    /** Copies the whole stream into the file and closes the stream. */
    public static void copy(InputStream in, File file) throws IOException {
        try (InputStream input = in; OutputStream out = new FileOutputStream(file)) {
            copy(input, out);
        }
    }

    public static String readString(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream input = in) {
            copy(input, out);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }
}
