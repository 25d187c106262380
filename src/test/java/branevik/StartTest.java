/*
 * Runs BraneVikJarProxy in a separate JVM whose working folder is a fresh copy of the run folder.
 * Its class path is the location the test's own classes came from. stdout and stderr are merged
 * and read line by line. Each test calls start, then waitFor to block until an expected line
 * appears. The @After hook destroys the process, so a failed or timed-out test does not leave it
 * running. The tests cover four cases: a first start from a timestamped copy, a reload when
 * update_now is created, a reload held back until plugins/lib returns, and the HTTP loader path.
 */
package branevik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Vector;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Test;

/**
 * Starts BraneVikJarProxy as a user does, in a copy of the run folder the build lays out, and reads
 * what the stand-in BraneVik from stubs/ prints.
 */
public class StartTest {
    /**
     * Set by start; stop destroys it after each test.
     */
    Process proc = null;
    BufferedReader out = null;

    /** Copies the run folder (../run from the tests' working folder) into dir. */
    static void layRunFolder(String dir) throws IOException {
        // The path is relative to the tests' working folder.
        Path run = Paths.get("../run");
        try (Stream<Path> paths = Files.walk(run)) {
            // Files.walk yields each folder before its contents, so the target folders exist
            // before files are copied into them.
            for (Path p : (Iterable<Path>) paths::iterator) {
                // Relativizing against ../run and resolving under dir maps ../run/plugins/lib to
                // dir/plugins/lib.
                Path to = Paths.get(dir).resolve(run.relativize(p).toString());
                if (Files.isDirectory(p))
                    Files.createDirectories(to);
                else
                    Files.copy(p, to, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    void start(String dir, String... jvmArgs) throws IOException {
        layRunFolder(dir);
        // A leftover update_now from an earlier run in the same folder is removed first.
        new File(dir + "/update_now").delete();
        // The folder or jar holding the compiled classes serves as the child JVM's whole class
        // path.
        String classes = JarCopyClassLoader.class.getProtectionDomain().getCodeSource().getLocation().getPath();
        Vector command = new Vector(List.of(System.getProperty("java.home") + "/bin/java"));
        command.addAll(List.of(jvmArgs));
        // The stub launcher prints the trailing "one" and "two" back as [one, two].
        command.addAll(List.of("-cp", classes, "BraneVikJarProxy", "-d", "./", "one", "two"));
        // Merging stderr into stdout lets waitFor see every message in one stream, whichever
        // stream it was printed on.
        proc = new ProcessBuilder(command).directory(new File(dir)).redirectErrorStream(true).start();
        out = new BufferedReader(new InputStreamReader(proc.getInputStream()));
    }

    /**
     * Lines before the first one starting with text are read and dropped. If the stream ends
     * first, fail throws, so the return null is never reached.
     */
    String waitFor(String text) throws IOException {
        String line;
        while ((line = out.readLine()) != null) {
            if (line.startsWith(text))
                return line;
        }
        fail("the proxy ended before printing " + text);
        return null;
    }

    @After
    public void stop() {
        if (proc != null)
            proc.destroy();
    }

    @Test(timeout = 60000)
    public void startsBraneVikFromTimestampedCopy() throws Exception {
        start("start");
        // With "-d ./" the expected copy path is the absolute folder, then /./backup/_tmp/, then
        // the jar's time, an underscore and the name.
        String copy = new File("start").getAbsolutePath() + "/./backup/_tmp/" + new File("start/BraneVik.jar").lastModified() + "_BraneVik.jar";
        assertEquals("BraneVik started from file:" + copy + " with args [one, two]", waitFor("BraneVik started"));
    }

    @Test(timeout = 60000)
    public void reloadsNewJarOnUpdateNow() throws Exception {
        start("reload");
        waitFor("BraneVik started");
        File jar = new File("reload/BraneVik.jar");
        // A time one second later gives the reloaded copy a name that differs from the first
        // copy's.
        long time = jar.lastModified() + 1000;
        byte[] old = Files.readAllBytes(jar.toPath());
        // The old bytes are read first, because opening the FileOutputStream truncates the jar. It
        // is rewritten with the same entries plus an empty update.txt.
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(old)); ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(jar))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null;) {
                zip.putNextEntry(new ZipEntry(e.getName()));
                in.transferTo(zip);
            }
            zip.putNextEntry(new ZipEntry("update.txt"));
        }
        // The time is set after the stream closes, since the writes would otherwise leave the time
        // at now.
        jar.setLastModified(time);
        new File("reload/update_now").createNewFile();
        waitFor("BraneVik stopped.");
        String started = waitFor("BraneVik started");
        assertFalse(new File("reload/update_now").exists());
        // The restarted launcher must report the copy named with the new time.
        assertEquals("/./backup/_tmp/" + time + "_BraneVik.jar with args [one, two]", started.substring(started.indexOf("/./backup/")));
    }

    @Test(timeout = 60000)
    public void reloadsOncePluginsLibIsBackAfterMissingAtUpdateNow() throws Exception {
        start("nolib");
        waitFor("BraneVik started");
        File lib = new File("nolib/plugins/lib");
        File away = new File("nolib/lib_away");
        // With plugins/lib renamed away when update_now appears, the proxy prints that the folder
        // is missing. It starts BraneVik again only after the rename back.
        lib.renameTo(away);
        new File("nolib/update_now").createNewFile();
        waitFor("plugins/lib folder not found");
        away.renameTo(lib);
        waitFor("BraneVik started");
    }

    @Test(timeout = 60000)
    public void httpLoaderStartsAndReloadsOnUpdateNow() throws Exception {
        start("http", "-Dbranevik.http_loader=true");
        // With the HTTP loader, the launcher reports the run folder's BraneVik.jar itself rather
        // than a copy in backup/_tmp.
        assertEquals("BraneVik started from file:" + new File("http").getAbsolutePath() + "/./BraneVik.jar with args [one, two]", waitFor("BraneVik started"));
        new File("http/update_now").createNewFile();
        waitFor("BraneVik stopped.");
        waitFor("BraneVik started");
        assertFalse(new File("http/update_now").exists());
    }
}
