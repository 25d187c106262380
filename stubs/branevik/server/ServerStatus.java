package branevik.server;

/**
 * Stand-in for the BraneVik server's status class, which is not part of this project: it keeps the
 * class loader it is handed and reports when BraneVik is stopped.
 */
public class ServerStatus {
    static ClassLoader loader = null;

    public static void setClassLoader(ClassLoader loader) {
        ServerStatus.loader = loader;
    }

    public static void unloadBraneVik() {
        System.out.println("BraneVik stopped.");
    }
}
