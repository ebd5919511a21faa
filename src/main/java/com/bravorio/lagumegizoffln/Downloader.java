/*
 * Performs a blocking HTTP GET of fromUri into toFile. It rejects non-2xx responses and blocked
 * MIME types, then streams the body into a temporary file one buffer at a time, reporting
 * cumulative progress. Only a complete, uncancelled body is renamed to toFile. Any failure is
 * thrown as an IOException after the connection and temporary file are released.
 */
package com.bravorio.lagumegizoffln;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Downloads a URI over HTTP or HTTPS to a file.
 */
public class Downloader {
    public interface ProgressListener {
        void setTotalBytes(long totalBytes);

        int getBufferSize();

        /**
         * @return true to stop the download
         */
        boolean onProgress(long progressBytes);
    }

    /**
     * The body goes to a temporary file beside toFile, which becomes toFile only once complete, so
     * a failed or cancelled download leaves no file behind.
     */
    public static void download(String fromUri, File toFile, String acceptHeader, Collection<String> unacceptableMimeTypes, ProgressListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            if (acceptHeader != null)
                connection.setRequestProperty("Accept", acceptHeader);
            int responseCode = connection.getResponseCode();
            if ((responseCode < 200) || (responseCode > 299))
                throw new IOException("HTTP " + responseCode + " " + connection.getResponseMessage() + ": " + fromUri);
            String contentType = connection.getContentType();
            // Parameters after the semicolon are dropped, so "audio/mpeg; charset=x" is checked as
            // "audio/mpeg". A missing header is checked as "".
            String mimeType = (contentType != null) ? contentType.split(";")[0].trim() : "";
            if ((unacceptableMimeTypes != null) && unacceptableMimeTypes.contains(mimeType))
                throw new IOException("Unacceptable content type " + mimeType + ": " + fromUri);
            // getContentLength gives -1 when the length is unknown.
            listener.setTotalBytes(connection.getContentLength());

            // Creating the temporary file in toFile's own directory lets the final renameTo stay
            // within one directory.
            File tempFile = File.createTempFile("download", ".part", toFile.getAbsoluteFile().getParentFile());
            try {
                InputStream in = connection.getInputStream();
                OutputStream out = new FileOutputStream(tempFile);
                boolean cancelled = false;
                try {
                    byte[] buffer = new byte[listener.getBufferSize()];
                    long progressBytes = 0;
                    int chunkBytes;
                    do {
                        // fill a whole chunk, or read up to the end
                        chunkBytes = 0;
                        // A single read may return fewer bytes than asked for. Looping until the
                        // buffer is full makes a short chunk mean the end of the stream.
                        for (int n; (chunkBytes < buffer.length) && ((n = in.read(buffer, chunkBytes, buffer.length - chunkBytes)) != -1); )
                            chunkBytes += n;
                        out.write(buffer, 0, chunkBytes);
                        progressBytes += chunkBytes;
                        // Progress is the running total. With an 8192-byte buffer and a 20000-byte
                        // body, it reports 8192, 16384, then 20000. With a 16384-byte body, an
                        // empty last chunk reports 16384 twice before the loop ends.
                        cancelled = listener.onProgress(progressBytes);
                    } while (!cancelled && (chunkBytes == buffer.length));
                } finally {
                    in.close();
                    out.close();
                }
                // A cancelled download returns normally without renaming, and the finally block
                // then deletes the partial file.
                if (!cancelled && !tempFile.renameTo(toFile))
                    throw new IOException("Unable to write " + toFile);
            } finally {
                // once renamed, nothing is left here to delete
                tempFile.delete();
            }
        } finally {
            connection.disconnect();
        }
    }
}
