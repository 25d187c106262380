/*
 * Loads the server from copies of its jars rather than from the jars themselves. buildUrls copies
 * each jar into ./backup/_tmp/ under a name prefixed with its modification time, and
 * initClassloader runs a once-a-second loop that creates a URLClassLoader over those copies and
 * starts BraneVikLauncher in it. The loop unloads and reloads when an update_now file appears
 * under home. copy does the file copy and carries the source's modification time over to the
 * destination.
 */
package branevik;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Vector;

public class JarCopyClassLoader {
	/**
	 * Published as branevik.log.append so other code can read the same list. The loop clears it
	 * once it passes 100000 entries.
	 */
	static Vector log = new Vector();

	public static URL[] buildUrls(String home) {
		Vector all = new Vector();
		File[] files = null;
		try {
			if (!new File(home + "plugins/lib/").exists()) {
				System.out.println("plugins/lib folder not found, BraneVik WILL NOT WORK CORRECTLY!!!");
				// With no plugins/lib this returns null, newInstance then throws, and the load
				// is retried a second later.
				return null;
			} else {
				// This runs after the previous loader has been closed, so old copies are no longer
				// held by it. Only names ending in lower-case .jar are removed, and a failed
				// delete is ignored.
				new File("./backup/_tmp/").mkdirs();
				files = (new File("./backup/_tmp/")).listFiles();
				// listFiles can return null, which the null check in the loop condition covers.
				for (int x = 0; (files != null) && (x < files.length); x++) {
					if (files[x].isFile() && files[x].getName().endsWith(".jar"))
						files[x].delete();
				}
				// If ./BraneVik.jar or ./WebInterface/CrushTunnel.jar is missing, opening the
				// source in copy throws. buildUrls then returns null, and newInstance fails for
				// that pass.
				File f = new File("./BraneVik.jar");
				// The copy name is mtime plus name, e.g. 1234_BraneVik.jar; a changed jar gets a
				// new name, and an existing copy is kept as is since overwrite is false.
				copy(f.getPath(), "./backup/_tmp/" + f.lastModified() + "_" + f.getName(), false);
				all.addElement(new File("./backup/_tmp/" + f.lastModified() + "_" + f.getName()).toURI().toURL());

				f = new File("./WebInterface/CrushTunnel.jar");
				copy(f.getPath(), "./backup/_tmp/" + f.lastModified() + "_" + f.getName(), false);
				all.addElement(new File("./backup/_tmp/" + f.lastModified() + "_" + f.getName()).toURI().toURL());

				// Uses the same filters as HttpLocalhostLoader.buildUrls. A jar in plugins/lib and
				// one in plugins with the same name and mtime map to a single copy, which then
				// appears twice in the list.
				files = new File(home + "plugins/lib/").listFiles();
				for (int x = 0; x < files.length; x++) {
					if (files[x].isFile() && files[x].getName().toUpperCase().endsWith(".JAR") && (!files[x].isFile() || !files[x].getName().toUpperCase().startsWith("BRANEVIK"))) {
						f = files[x];
						copy(f.getPath(), "./backup/_tmp/" + f.lastModified() + "_" + f.getName(), false);
						all.addElement(new File("./backup/_tmp/" + f.lastModified() + "_" + f.getName()).toURI().toURL());
					}
				}

				files = new File(home + "plugins/").listFiles();
				for (int x = 0; x < files.length; x++) {
					if (files[x].isFile() && files[x].getName().toUpperCase().endsWith(".JAR")) {
						f = files[x];
						copy(f.getPath(), "./backup/_tmp/" + f.lastModified() + "_" + f.getName(), false);
						all.addElement(new File("./backup/_tmp/" + f.lastModified() + "_" + f.getName()).toURI().toURL());
					}
				}

				URL[] urls = new URL[all.size()];
				for (int x = 0; x < all.size(); x++) {
					try {
						urls[x] = (URL) all.elementAt(x);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				return urls;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Returns at once after publishing the log and starting the loop thread, which keeps home and
	 * args for its whole lifetime.
	 */
	public static void initClassloader(final String home, final String[] args) {
		System.getProperties().put("branevik.log.append", log);
		System.getProperties().put("branevik.jarproxy", "true");

		log.addElement(new java.util.Date() + "|Started BraneVikJarProxy.");
		new Thread(new Runnable() {
			public void run() {
				Thread.currentThread().setName("BraneVik JarProxy and class refresh unloader");
				URLClassLoader loader = null;
				while (true) {
					try {
						// The check runs every second before the sleep, so the log is cleared
						// about a second after it passes 100000 entries.
						if (log.size() > 100000)
							log.clear();
						Thread.sleep(1000);

						boolean update_now = false;
						// This is the same update_now trigger as in HttpLocalhostLoader. The
						// reload goes ahead only if the file was actually deleted.
						if (new File(home + "update_now").exists() && !System.getProperty("branevik.remote_job_broker", "false").equals("true")) {
							System.out.println(new java.util.Date() + "|Detected udpate_now...deleting...");
							new File(home + "update_now").delete();
							update_now = !new File(home + "update_now").exists();
							System.out.println(new java.util.Date() + "|Detected udpate_now...SUCCESS:" + update_now + ":loader=" + loader);
						}

						if (loader != null && !update_now)
							continue;

						if (loader != null) {
							System.out.println(new java.util.Date() + "|Attempting unloadBraneVik...");
							// Shutdown runs through the old loader before close releases its jars; the
							// old loader is closed and dropped even if shutdown throws, so a new one is
							// loaded, a second later if this load fails.
							try {
								loader.loadClass("branevik.server.ServerStatus").getMethod("unloadBraneVik").invoke(null);
							} finally {
								loader.close();
								loader = null;
							}
							System.out.println(new java.util.Date() + "|Attempting unloadBraneVik...SUCCESS!");
						}
						// The loader reads the copies, so the originals under home can be replaced
						// while it runs. A replaced jar gets a new mtime prefix and a new copy on
						// the next build.
						URL[] urls = buildUrls(home);
						try {
							loader = URLClassLoader.newInstance(urls);
							// The URLClassLoader is used directly here, with no CachingLoader in
							// front of it.
							final ClassLoader loader_f = loader;
							Thread t = null;
							try {
								t = new Thread(new Runnable() {
									public void run() {// start BraneVikLauncher inside the new class loader
										try {

											System.out.println(new java.util.Date() + "|Starting BraneVikLauncher...");
											loader_f.loadClass("BraneVikLauncher").getConstructor(new Class[] { Object.class }).newInstance(new Object[] { args });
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
							// Up to 120 attempts one second apart. After that the loader stays
							// set, and nothing is retried until update_now.
							while (loops++ < 120) {
								try {
									System.out.println(new java.util.Date() + "|Attempting setClassLoader with BraneVik...");
									loader_f.loadClass("branevik.server.ServerStatus").getMethod("setClassLoader", new Class[] { ClassLoader.class }).invoke(null, new Object[] { loader_f });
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
							log.addElement(new java.util.Date() + "|Error: " + e + "...");
							System.out.println(new java.util.Date() + "|Error: " + e + "...");
							e.printStackTrace();
						}
					} catch (Exception e) {
						log.addElement(new java.util.Date() + "|Error: " + e + "...");
						System.out.println(new java.util.Date() + "|Error: " + e + "...");
						e.printStackTrace();
					}
				}
			}
		}).start();
	}

	/**
	 * A directory source only creates dst as a directory. An existing dst is kept unless overwrite
	 * is true, which lets buildUrls reuse a copy whose mtime-prefixed name already exists.
	 */
	public static void copy(String src, String dst, boolean overwrite) throws Exception {
		if (new File(src).isDirectory()) {
			new File(dst).mkdirs();
			return;
		}
		if (new File(dst).exists() && overwrite == false) {
			return;
		}

		RandomAccessFile in = null;
		RandomAccessFile out = null;
		try {
			in = new RandomAccessFile(new File(src), "r");

			// Transfer bytes from in to out
			out = new RandomAccessFile(new File(dst), "rw");
			// Truncates an existing dst so an overwrite of a longer file leaves no trailing bytes.
			out.setLength(0);
			byte[] b = new byte[32768];
			int bytesRead = 0;

			while (bytesRead >= 0) {
				bytesRead = in.read(b);
				// read returns -1 at end of file, which ends the loop. A count of 0 writes
				// nothing.
				if (bytesRead >= 0)
					out.write(b, 0, bytesRead);
			}
			in.close();
			out.close();
		} finally {
			if (in != null)
				in.close();
			if (out != null)
				out.close();
		}
		// The timestamp is copied only after a full copy. A directory source or a kept dst returns
		// earlier and skips it.
		new File(dst).setLastModified(new File(src).lastModified());
	}
}
