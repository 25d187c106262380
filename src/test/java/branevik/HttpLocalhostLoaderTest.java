/*
 * Lays out a run folder, writes a nine-byte jar under srv/plugins and runs a HttpLocalhostLoader
 * rooted at srv/ on its own thread. Each test sends a raw GET over a fresh socket and reads the
 * whole reply. The tests check three kinds of reply: full headers and body for a served jar, 404
 * for a missing one, and no bytes at all for other targets. Conditional requests get 304 until the
 * jar's modification time changes.
 */
package branevik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.Socket;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.junit.BeforeClass;
import org.junit.Test;

/** The jar server of a HttpLocalhostLoader run on a thread, as BraneVik.main runs it. */
public class HttpLocalhostLoaderTest {
    /**
     * One server is shared by every test; get reads its port from the server's socket.
     */
    static HttpLocalhostLoader server = null;
    static File jar = new File("srv/plugins/served.jar");
    /**
     * The US locale keeps day and month names in the English form HTTP dates use.
     */
    SimpleDateFormat sdf_rfc1123 = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);

    @BeforeClass
    public static void startServer() throws Exception {
        StartTest.layRunFolder(".");
        new File("srv/plugins/lib").mkdirs();
        Files.write(jar.toPath(), "jar bytes".getBytes("UTF8"));
        server = new HttpLocalhostLoader("srv/", new String[0]);
        new Thread(server).start();
    }

    static String get(String target, String headers) throws Exception {
        try (Socket sock = new Socket("127.0.0.1", server.ss.getLocalPort())) {
            // The trailing CRLF after the headers ends the request; readAllBytes returns once the
            // server closes the connection.
            sock.getOutputStream().write(("GET " + target + " HTTP/1.1\r\n" + headers + "\r\n").getBytes("UTF8"));
            return new String(sock.getInputStream().readAllBytes(), "UTF8");
        }
    }

    @Test
    public void servesJarsAndRejectsOtherTargets() throws Exception {
        // Content-Length 9 is the length of "jar bytes", and the ETag is the file's modification
        // time in milliseconds.
        assertEquals("HTTP/1.0 200 OK\r\nConnection: close\r\nLast-Modified: " + sdf_rfc1123.format(new Date(jar.lastModified())) + "\r\nETag: " + jar.lastModified() + "\r\nContent-Length: 9\r\n\r\njar bytes", get("/plugins/served.jar", ""));
        assertEquals("HTTP/1.0 404 Jar Not Found\r\nConnection: close\r\nContent-Length: 0\r\n\r\n", get("/plugins/missing.jar", ""));
        // A dot-dot segment, a percent escape and a non-jar name each get the connection closed
        // without a reply.
        assertEquals("", get("/plugins/../plugins/served.jar", ""));
        assertEquals("", get("/plugins/%73erved.jar", ""));
        assertEquals("", get("/plugins/served.txt", ""));
    }

    @Test
    public void answersConditionalRequests() throws Exception {
        // A date one minute after the jar's time counts as unchanged, so the server answers 304.
        String later = "If-Modified-Since: " + sdf_rfc1123.format(new Date(jar.lastModified() + 60000)) + "\r\n";
        assertTrue(get("/plugins/served.jar", later).startsWith("HTTP/1.1 304 Not Modified\r\n"));
        assertTrue(get("/plugins/missing.jar", later).startsWith("HTTP/1.0 404 "));
        String etag = "If-None-Match: " + jar.lastModified() + "\r\n";
        assertTrue(get("/plugins/served.jar", etag).startsWith("HTTP/1.1 304 Not Modified\r\n"));
        // Moving the file time by one second makes the old ETag stale, so the full 200 reply comes
        // back.
        jar.setLastModified(jar.lastModified() + 1000);
        assertTrue(get("/plugins/served.jar", etag).startsWith("HTTP/1.0 200 OK\r\n"));
    }
}
