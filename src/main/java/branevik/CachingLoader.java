/*
 * Class loader that defines classes itself by reading .class entries out of the given jar URLs. It
 * caches each defined Class by name and asks its parent only when no jar yields the name. Each URL
 * is mapped to a file by prefixing its path with ".", so it resolves against the working
 * directory. Jars are tried in array order, and the first readable entry wins.
 */
package branevik;

import java.io.DataInputStream;
import java.io.File;
import java.net.URL;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class CachingLoader extends ClassLoader {
    /**
     * Maps a class name to the Class defined for it, so a name found once is returned from here
     * and never defined a second time by this loader.
     */
    Properties cache = new Properties();
    Properties negative_cache = new Properties();
    URL[] urls = null;

    public CachingLoader(ClassLoader parent, URL[] urls) {
        super(parent);
        this.urls = urls;
    }

    @Override
    public Class loadClass(String name) throws ClassNotFoundException {
        Class c = (Class) cache.get(name);
        if (c == null && !negative_cache.containsKey(name)) {
            for (int x = 0; x < urls.length; x++) {
                ZipEntry entry;
                try {
                    // A jar that doesn't exist at the mapped path is skipped silently. An
                    // unreadable jar or bad class bytes are printed, and the search moves on to
                    // the next URL.
                    if (new File("." + urls[x].getPath()).exists()) {
                        ZipFile zipFile = new ZipFile(new File("." + urls[x].getPath()));
                        try {
                            // The class name becomes an entry path, e.g. a.b.C becomes
                            // a/b/C.class.
                            entry = zipFile.getEntry(name.replace('.', '/') + ".class");
                            if (entry == null)
                                continue;
                            DataInputStream stream = new DataInputStream(zipFile.getInputStream(entry));
                            byte[] b = new byte[(int) entry.getSize()];
                            stream.readFully(b);
                            stream.close();
                            // The class is defined and cached before the break, so later calls for
                            // this name return from the cache at once.
                            c = defineClass(name, b, 0, b.length);
                            cache.put(name, c);
                            break;
                        } catch (Exception e) {
                            e.printStackTrace();
                            continue;
                        } finally {
                            zipFile.close();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (c == null) {
                // not found in any jar, fall back to the parent loader
                c = super.loadClass(name);
                System.out.println("SYSTEM LOADER:" + name);
            }
            if (c == null) {
                negative_cache.put(name, "");
                return c;
            } else {
                cache.put(name, c);
                return c;
            }
        }
        return c;
    }
}
