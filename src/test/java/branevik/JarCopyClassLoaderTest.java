/*
 * Tests the static helpers of JarCopyClassLoader. buildUrls gives null for a root that does not
 * exist. For a laid-out run folder it copies the chosen jars into backup/_tmp, clears older copies
 * and returns the copies' URLs in a set order. copy leaves an existing target alone unless asked
 * to overwrite, and it gives the target the source's time.
 */
package branevik;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

public class JarCopyClassLoaderTest {

    static void write(String path, String text) throws Exception {
        new File(path).getParentFile().mkdirs();
        Files.write(Paths.get(path), text.getBytes("UTF8"));
    }

    /**
     * Builds the URL of the copy buildUrls should make: a file named a.jar, modified at 1000, maps
     * to ./backup/_tmp/1000_a.jar.
     */
    static URL copyOf(String path) throws Exception {
        File f = new File(path);
        return new File("./backup/_tmp/" + f.lastModified() + "_" + f.getName()).toURI().toURL();
    }

    @Test
    public void buildUrlsCopiesJarsInOrder() throws Exception {
        StartTest.layRunFolder(".");
        assertNull(JarCopyClassLoader.buildUrls("missing/"));

        write("jcl/plugins/lib/a.jar", "a");
        // This jar and the text file next to it are expected to stay out of the returned list.
        write("jcl/plugins/lib/BraneVikOld.jar", "skipped");
        write("jcl/plugins/lib/notes.txt", "skipped");
        write("jcl/plugins/BraneVikPlugin.jar", "taken");
        write("backup/_tmp/earlier.jar", "removed");
        URL[] urls = JarCopyClassLoader.buildUrls("jcl/");
        // The single entry of the run folder's WebInterface folder is taken as the expected second
        // jar.
        String tunnel = "./WebInterface/" + new File("WebInterface").list()[0];
        // The expected order is the main jar, the WebInterface file, then plugins/lib jars and
        // then plugins jars.
        assertArrayEquals(new URL[] { copyOf("./BraneVik.jar"), copyOf(tunnel), copyOf("jcl/plugins/lib/a.jar"), copyOf("jcl/plugins/BraneVikPlugin.jar") }, urls);
        assertEquals("taken", new String(Files.readAllBytes(Paths.get(urls[3].toURI())), "UTF8"));
        // A file already in backup/_tmp before the call is gone afterwards.
        assertFalse(new File("backup/_tmp/earlier.jar").exists());
    }

    @Test
    public void copyKeepsExistingUnlessOverwriteAndCarriesTime() throws Exception {
        write("copy/src.txt", "new");
        write("copy/dst.txt", "old and longer");
        new File("copy/src.txt").setLastModified(1000000000000L);
        // Without overwrite the longer existing text stays, even though the source is newer.
        JarCopyClassLoader.copy("copy/src.txt", "copy/dst.txt", false);
        assertEquals("old and longer", new String(Files.readAllBytes(Paths.get("copy/dst.txt")), "UTF8"));
        JarCopyClassLoader.copy("copy/src.txt", "copy/dst.txt", true);
        assertEquals("new", new String(Files.readAllBytes(Paths.get("copy/dst.txt")), "UTF8"));
        assertEquals(1000000000000L, new File("copy/dst.txt").lastModified());
    }
}
