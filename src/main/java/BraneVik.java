/*
 * Entry point that takes an optional leading -d home directory and strips it from the arguments.
 * It then starts either the loopback HTTP jar loader on its own thread or the jar-copying loader
 * loop, and passes the remaining arguments on.
 */
import branevik.HttpLocalhostLoader;
import branevik.JarCopyClassLoader;

public class BraneVik {

    public static void main(String[] args) {
        String home = "./";
        // For example, [-d, /opt/x/, a] gives home /opt/x/ and args [a].
        if ((args != null && args.length > 1) && args[0].equals("-d")) {
            home = args[1];
            String[] args2 = new String[args.length - 2];
            for (int x = 0; x < args2.length; x++)
                args2[x] = args[x + 2];
            args = args2;
        }
        // With branevik.http_loader=true the jars are loaded through CachingLoader and served on 127.0.0.1.
        if (System.getProperty("branevik.http_loader", "false").equals("true"))
            new Thread(new HttpLocalhostLoader(home, args)).start();
        else
            JarCopyClassLoader.initClassloader(home, args);
    }
}
