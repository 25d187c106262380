/*
 * Runs a loopback HTTP server that answers requests for .jar paths under home with 200, 304 or
 * 404, one thread per connection. A companion thread builds a list of jar file URLs and starts the
 * server code inside a CachingLoader whose parent is a URLClassLoader over the same URLs. run
 * starts that loader thread first and then accepts connections forever. buildUrls and the loader
 * thread share the urls field. The log Vector is exposed to other code through a system property.
 */
package branevik;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLClassLoader;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Properties;
import java.util.Vector;

/**
 * Serves jars under home over HTTP on loopback, and runs the loop that loads and reloads BraneVik
 * in fresh class loaders.
 */
public class HttpLocalhostLoader implements Runnable {
    /**
     * Used as a plain prefix, e.g. home + "plugins/lib/", so it needs a trailing separator.
     */
    String home = "./";
    String[] args = null;
    /**
     * Bound in the constructor. If binding fails it stays null, and every accept in run then
     * throws and is retried after a one-second pause.
     */
    ServerSocket ss = null;
    /**
     * Starts empty. buildUrls replaces it only after a complete listing, so a missing plugins/lib
     * or a failed listing keeps the previous list.
     */
    URL[] urls = new URL[0];
    /**
     * Error and request lines are appended here. The same Vector object is published as
     * branevik.log.append, so code reading that property sees these entries.
     */
    Vector log = new Vector();

    public HttpLocalhostLoader(String home, String[] args) {
        this.home = home;
        this.args = args;

        // Properties is a Hashtable, so the Vector itself is stored as the value and later appends
        // show through the property.
        System.getProperties().put("branevik.log.append", log);
        System.getProperties().put("branevik.jarproxy", "true");

        log.addElement(new java.util.Date() + "|Started BraneVikJarProxy.");

        try {
            // Port 0 lets the system choose a free port, with a backlog of 100, bound to loopback
            // only.
            ss = new ServerSocket(0, 100, InetAddress.getByName("127.0.0.1"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Only direct files of each folder are listed, without recursion. Within a folder the order is
     * whatever listFiles returns. The two fixed entries are added whether or not those files
     * exist.
     */
    public void buildUrls() {
        Vector all = new Vector();
        File[] files = null;
        try {
            if (!new File(home + "plugins/lib/").exists()) {
                System.out.println("plugins/lib folder not found, BraneVik may not be able to start...");
            } else {
                // Search order follows this list: BraneVik.jar, CrushTunnel.jar, plugins/lib, then
                // plugins. These two are relative to the working directory, not home.
                all.addElement(new File("./BraneVik.jar").toURI().toURL());
                all.addElement(new File("./WebInterface/CrushTunnel.jar").toURI().toURL());

                // If the folder disappears after the exists check, listFiles returns null. The
                // loop then throws, the outer catch prints it, and urls keeps its old value.
                files = new File(home + "plugins/lib/").listFiles();
                for (int x = 0; x < files.length; x++) {
                    // Takes files ending in .JAR and not starting with BRANEVIK, both compared in
                    // any case.
                    if (files[x].isFile() && files[x].getName().toUpperCase().endsWith(".JAR") && (!files[x].isFile() || !files[x].getName().toUpperCase().startsWith("BRANEVIK")))
                        all.addElement(files[x].toURI().toURL());
                }

                // Unlike plugins/lib, this folder has no BRANEVIK name filter. A missing plugins
                // folder makes listFiles return null, and the exception leaves urls unchanged,
                // since the array is filled only after both loops.
                files = new File(home + "plugins/").listFiles();
                for (int x = 0; x < files.length; x++) {
                    if (files[x].isFile() && files[x].getName().toUpperCase().endsWith(".JAR")) {
                        all.addElement(files[x].toURI().toURL());
                    }
                }

                urls = new URL[all.size()];
                for (int x = 0; x < all.size(); x++) {
                    try {
                        urls[x] = (URL) all.elementAt(x);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts a thread that polls once a second. On the first pass it builds and starts the server.
     * After that it reloads only when a file named update_now appears in home and can be deleted,
     * and never while branevik.remote_job_broker is true.
     */
    public void initClassloader() {
        new Thread(new Runnable() {
            public void run() {
                Thread.currentThread().setName("BraneVik JarProxy and class refresh unloader");
                URLClassLoader loader = null;
                while (true) {
                    try {
                        Thread.sleep(1000);

                        boolean update_now = false;
                        if (new File(home + "update_now").exists() && !System.getProperty("branevik.remote_job_broker", "false").equals("true")) {
                            System.out.println(new java.util.Date() + "|Detected udpate_now...deleting...");
                            new File(home + "update_now").delete();
                            // The reload counts only if the delete took effect. If the file can't
                            // be removed, update_now stays false, the current loader is kept, and
                            // the check repeats each second.
                            update_now = !new File(home + "update_now").exists();
                            System.out.println(new java.util.Date() + "|Detected udpate_now...SUCCESS:" + update_now + ":loader=" + loader);
                        }

                        // Once a loader has been created it is kept, and this skips all further
                        // work until a reload is triggered.
                        if (loader != null && !update_now)
                            continue;

                        if (loader != null) {
                            System.out.println(new java.util.Date() + "|Attempting unloadBraneVik...");
                            // The old server is shut down through its own loader before that
                            // loader's jars are closed; the old loader is closed and dropped even
                            // if shutdown throws, so a new one is loaded.
                            try {
                                // If loading ServerStatus or invoking unloadBraneVik throws, the
                                // exception still reaches the outer catch after the finally, so
                                // the SUCCESS line is skipped.
                                loader.loadClass("branevik.server.ServerStatus").getMethod("unloadBraneVik").invoke(null);
                            } finally {
                                loader.close();
                                loader = null;
                            }
                            System.out.println(new java.util.Date() + "|Attempting unloadBraneVik...SUCCESS!");
                        }
                        // On a first pass with plugins/lib missing, urls is still empty. The
                        // loaders then hold no jars, and every lookup falls through to the
                        // URLClassLoader's parents.
                        buildUrls();
                        try {
                            // loader is assigned before anything else here can fail. A failure
                            // further down leaves it set, so the next pass skips the load until
                            // update_now.
                            loader = URLClassLoader.newInstance(urls);
                            // The CachingLoader defines the classes it can read from the jars
                            // itself and asks the URLClassLoader only for the rest. loader_f is
                            // the loader handed to the launcher and to ServerStatus.
                            final ClassLoader loader_f = new CachingLoader(loader, urls);
                            Thread t = null;
                            try {
                                t = new Thread(new Runnable() {
                                    public void run() {// start BraneVikLauncher inside the new class loader
                                        try {

                                            System.out.println(new java.util.Date() + "|Starting BraneVikLauncher...");
                                            // BraneVikLauncher needs a public constructor taking
                                            // one Object, and the whole String[] args is passed as
                                            // that one argument. Running it on its own thread
                                            // means a constructor that blocks doesn't hold up the
                                            // setClassLoader attempts below.
                                            loader_f.loadClass("BraneVikLauncher").getConstructor(new Class[]{Object.class}).newInstance(new Object[]{args});
                                            System.out.println(new java.util.Date() + "|Starting BraneVikLauncher...SUCCESS!");
                                        } catch (Exception e) {
                                            log.addElement(new java.util.Date() + "|Error: " + e + "...");
                                            System.out.println(new java.util.Date() + "|Error: " + e + "...");
                                            e.printStackTrace();
                                        }
                                    }
                                });
                            } catch (Exception ee) {
                            }
                            t.start();
                            int loops = 0;
                            // The post-increment allows 120 attempts (loops 0 through 119), one
                            // second apart after each failure. After the last failure the loop
                            // simply ends and this loader stays in place.
                            while (loops++ < 120) {
                                try {
                                    System.out.println(new java.util.Date() + "|Attempting setClassLoader with BraneVik...");
                                    // The static setClassLoader(ClassLoader) is invoked with a
                                    // null receiver and is given loader_f. A
                                    // ClassNotFoundException or NoSuchMethodException here counts
                                    // as a failed attempt.
                                    loader_f.loadClass("branevik.server.ServerStatus").getMethod("setClassLoader", new Class[]{ClassLoader.class}).invoke(null, new Object[]{loader_f});
                                    System.out.println(new java.util.Date() + "|Attempting setClassLoader with BraneVik...SUCCESS!");
                                    break;
                                } catch (Exception e) {
                                    log.addElement(new java.util.Date() + "|Error: " + e + "...");
                                    System.out.println(new java.util.Date() + "|Error: " + e + "...");
                                    e.printStackTrace();
                                    Thread.sleep(1000);
                                }
                            }
                        } catch (Exception e) {
                            // Errors go both to the shared log and to standard output, so code
                            // reading the log property sees them too.
                            log.addElement(new java.util.Date() + "|Error: " + e + "...");
                            System.out.println(new java.util.Date() + "|Error: " + e + "...");
                            e.printStackTrace();
                        }
                    } catch (Exception e) {
                        // Any failure that escapes the inner handling lands here, such as
                        // unloadBraneVik throwing or the sleep being interrupted. The polling loop
                        // keeps running.
                        log.addElement(new java.util.Date() + "|Error: " + e + "...");
                        System.out.println(new java.util.Date() + "|Error: " + e + "...");
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }

    /**
     * Each connection is read up to the first blank line, answered once, and closed. There is no
     * keep-alive.
     */
    public void run() {
        initClassloader();
        while (true) {
            try {
                // An accept failure, including a null ss after a failed bind, is caught below and
                // retried a second later.
                final Socket sock = ss.accept();
                new Thread(new Runnable() {
                    public void run() {
                        // SimpleDateFormat isn't thread-safe, so each connection thread makes its
                        // own. The US locale keeps day and month names in English.
                        SimpleDateFormat sdf_rfc1123 = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
                        try {
                            Thread.currentThread().setName("jar plugin loader:http proxy:" + ss.getLocalPort());
                            BufferedReader in = new BufferedReader(new InputStreamReader(sock.getInputStream()));
                            OutputStream out = new BufferedOutputStream(sock.getOutputStream());
                            Properties headers = new Properties();
                            String data = "";
                            String jar_file = "";
                            int line = 0;
                            while ((data = in.readLine()) != null) {
                                if (line++ == 0) {
                                    // The path is the text between the first and last space. For
                                    // example, "GET /plugins/lib/a.jar HTTP/1.1" gives
                                    // /plugins/lib/a.jar. With one space or none the end index
                                    // comes before the start, so substring throws and the socket
                                    // is closed without a response.
                                    jar_file = data.substring(data.indexOf(" ") + 1, data.lastIndexOf(" ")).trim();
                                    Thread.currentThread().setName("jar plugin loader:http proxy:" + ss.getLocalPort() + ":" + jar_file);
                                    // The two checks run in turn. A path containing % or .., or
                                    // one not starting with / or not ending in .jar in any case,
                                    // is emptied.
                                    if (jar_file.indexOf("%") >= 0 || jar_file.indexOf("..") >= 0) {
                                        jar_file = "";
                                    }
                                    if (!jar_file.startsWith("/") || !jar_file.toUpperCase().endsWith(".JAR")) {
                                        jar_file = "";
                                    }
                                } else if (data.indexOf(":") >= 0) {
                                    // Header names are trimmed and upper-cased and values are
                                    // trimmed. A repeated header keeps its last value, and lines
                                    // without a colon are ignored.
                                    headers.put(data.substring(0, data.indexOf(":")).trim().toUpperCase(), data.substring(data.indexOf(":") + 1).trim());
                                }
                                // The blank line that ends the headers stops the reading, so a
                                // request body is never read.
                                if (data.trim().equals(""))
                                    break;
                            }
                            // The leading / is dropped, so /plugins/a.jar maps to home +
                            // "plugins/a.jar". If the path was emptied, or no request line
                            // arrived, substring(1) on the empty string throws and the connection
                            // closes with no response.
                            File f = new File(home + jar_file.substring(1));

                            // If-Modified-Since is parsed as an RFC 1123 date, and an unparsable
                            // one throws and drops the connection. If-None-Match is the ETag, the
                            // time in ms, and wins. 0 means no condition.
                            String ifnonematch = "0";
                            if (headers.containsKey("IF-MODIFIED-SINCE")) {
                                ifnonematch = headers.getProperty("IF-MODIFIED-SINCE");
                                ifnonematch = "" + sdf_rfc1123.parse(ifnonematch).getTime();
                            }
                            if (headers.containsKey("IF-NONE-MATCH")) {
                                ifnonematch = headers.getProperty("IF-NONE-MATCH");
                            }

                            long checkDate = 0;
                            try {
                                // A non-numeric ETag, or no condition at all, leaves checkDate at
                                // 0, so the file is sent in full.
                                checkDate = Long.parseLong(ifnonematch);
                            } catch (Exception ee) {
                            }
                            // HTTP dates carry whole seconds, so a file modified at 1000500 ms
                            // against a header of 1000000 gets a full 200 again. A missing file
                            // gets the 404 below.
                            if (checkDate > 0 && checkDate >= f.lastModified() && f.exists()) {
                                log.addElement(new java.util.Date() + "|Cached and ignored " + jar_file + "...");
                                out.write(("HTTP/1.1 304 Not Modified\r\n").getBytes("UTF8"));
                                out.write(("Last-Modified: " + sdf_rfc1123.format(new java.util.Date(f.lastModified())) + "\r\n").getBytes("UTF8"));
                                // The ETag is the raw mtime in milliseconds, so a client that
                                // echoes it in If-None-Match gets an exact comparison.
                                out.write(("ETag: " + f.lastModified() + "\r\n").getBytes("UTF8"));
                                out.write(("Connection: close\r\n").getBytes("UTF8"));
                                out.write(("Content-Length: 0\r\n").getBytes("UTF8"));
                                out.write(("\r\n").getBytes("UTF8"));
                            } else if (f.exists() && f.isFile()) {
                                log.addElement(new java.util.Date() + "|Loading " + jar_file + "...");
                                out.write(("HTTP/1.0 200 OK\r\n").getBytes("UTF8"));
                                out.write(("Connection: close\r\n").getBytes("UTF8"));
                                out.write(("Last-Modified: " + sdf_rfc1123.format(new java.util.Date(f.lastModified())) + "\r\n").getBytes("UTF8"));
                                out.write(("ETag: " + f.lastModified() + "\r\n").getBytes("UTF8"));
                                // Content-Length is taken from the file before copying. If the
                                // file changes during the send, the body may not match it.
                                out.write(("Content-Length: " + f.length() + "\r\n").getBytes("UTF8"));
                                out.write(("\r\n").getBytes("UTF8"));
                                // copyStreams flushes and then closes both the file stream and
                                // out. Closing out also closes the socket's stream, so this
                                // happens before the close calls below run.
                                HttpLocalhostLoader.copyStreams(new FileInputStream(f), out, true, true);
                            } else {
                                log.addElement(new java.util.Date() + "|Failed to find " + jar_file + "...(probably not needed.)");
                                out.write(("HTTP/1.0 404 Jar Not Found\r\n").getBytes("UTF8"));
                                out.write(("Connection: close\r\n").getBytes("UTF8"));
                                out.write(("Content-Length: 0\r\n").getBytes("UTF8"));
                                out.write(("\r\n").getBytes("UTF8"));
                            }
                            out.close();
                            in.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            try {
                                // Runs on every path, including request-line parse failures, so
                                // each connection thread ends with its socket closed.
                                sock.close();
                            } catch (Exception ee) {
                            }
                        }
                    }
                }).start();
            } catch (Exception e) {
                e.printStackTrace();

                try {
                    Thread.sleep(1000);
                } catch (Exception ee) {
                }
            }
        }
    }

    /**
     * Copies in to out through a 32 KB buffer until end of stream, then flushes. The streams are
     * closed only as the flags request, and in the finally block, so they close even when a read
     * or write throws.
     */
    public static void copyStreams(InputStream in, OutputStream out, boolean closeInput, boolean closeOutput) throws IOException {
        try {
            BufferedInputStream inStream = new BufferedInputStream(in);

            byte[] b = new byte[32768];
            int bytesRead = 0;

            while (bytesRead >= 0) {
                // read returns -1 only at end of stream, which ends the loop. A count of 0 writes
                // nothing and reads again.
                bytesRead = inStream.read(b);
                if (bytesRead > 0)
                    out.write(b, 0, bytesRead);
            }

            out.flush();
        } finally {
            if (closeInput)
                in.close();
            if (closeOutput)
                out.close();
        }
    }
}
