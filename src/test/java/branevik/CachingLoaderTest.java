/*
 * Checks that a CachingLoader defines a class from a listed jar itself and returns the same Class
 * when asked again. It also checks that a name it does not define comes from the parent, and that
 * a missing jar earlier in the list does not stop the search.
 */
package branevik;

import static org.junit.Assert.assertSame;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.junit.Test;

public class CachingLoaderTest {

    @Test
    public void definesFromListedJarsAndAsksParentForTheRest() throws Exception {
        new File("cl").mkdirs();
        // The run folder's BraneVik.jar gives the loader a real jar for the second URL; no jar
        // exists for the first.
        Files.copy(Paths.get("../run/BraneVik.jar"), Paths.get("cl/stub.jar"), StandardCopyOption.REPLACE_EXISTING);
        // The URL's path /cl/stub.jar is read as ./cl/stub.jar.
        CachingLoader loader = new CachingLoader(getClass().getClassLoader(), new URL[] { new URL("file:/cl/missing.jar"), new URL("file:/cl/stub.jar") });
        Class c = loader.loadClass("branevik.server.ServerStatus");
        assertSame(loader, c.getClassLoader());
        assertSame(c, loader.loadClass("branevik.server.ServerStatus"));
        // The test's own CachingLoader class comes back, so this name was resolved through the
        // parent.
        assertSame(CachingLoader.class, loader.loadClass("branevik.CachingLoader"));
    }
}
