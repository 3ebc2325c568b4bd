/*
 * Checks static file serving from the static folder in the app's files dir. It covers the page
 * body and content type, a 304 on a matching ETag, and 206 and 416 for byte ranges. Paths that
 * escape the static folder get 403, and so do missing files.
 */
package com.renrenor.pps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Test;

public class WebFilesTest extends RunningApp {
    @Test
    public void servesStaticFilesWithETagAndRanges() throws Exception {
        File pageFile = launch();
        String page = Files.readString(pageFile.toPath());
        // Puts note.txt beside the page, inside the static folder.
        Files.writeString(new File(pageFile.getParentFile(), "note.txt").toPath(), "note");

        Answer full = get("/btcontrol.html");
        assertEquals(200, full.status);
        assertEquals(page, full.body);
        assertEquals("text/html", full.connection.getContentType());
        // Both a path under the page's name and the root path give the note.
        assertEquals("note", get("/btcontrol.html/note.txt").body);
        assertEquals("note", get("/note.txt").body);

        String etag = full.connection.getHeaderField("ETag");
        // A matching If-None-Match gets 304 with no body.
        assertEquals(304, http("GET", "/btcontrol.html", null, Map.of("If-None-Match", etag)).status);

        Answer part = http("GET", "/btcontrol.html", null, Map.of("Range", "bytes=2-6"));
        assertEquals(206, part.status);
        // Ranges are inclusive: bytes 2-6 are five bytes, substring(2, 7).
        assertEquals(page.substring(2, 7), part.body);
        assertEquals("bytes 2-6/" + page.length(), part.connection.getHeaderField("Content-Range"));

        // A start equal to the length is past the last byte.
        Answer beyond = http("GET", "/btcontrol.html", null, Map.of("Range", "bytes=" + page.length() + "-"));
        assertEquals(416, beyond.status);
        assertEquals("bytes */" + page.length(), beyond.connection.getHeaderField("Content-Range"));
    }

    @Test
    public void refusesPathsOutsideStaticAndMissingFiles() throws Exception {
        // secret.txt lies in the files dir, one level above the static folder.
        File secret = new File(launch().getParentFile().getParentFile(), "secret.txt");
        Files.writeString(secret.toPath(), "secret");
        assertEquals(403, get("/btcontrol.html/../secret.txt").status);
        assertEquals(403, get("/static/../secret.txt").status);
        // A missing file also gets 403, not 404.
        assertEquals(403, get("/missing.html").status);
        // Proves the file existed, so the 403 answers were not due to a missing file.
        assertTrue(secret.delete());
    }
}
