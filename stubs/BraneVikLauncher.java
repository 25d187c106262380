/**
 * Stand-in for the BraneVik server's launcher, which is not part of this project: it only reports
 * that it started, the jar it was loaded from and the args it got.
 */
public class BraneVikLauncher {

    public BraneVikLauncher(Object args) {
        System.out.println("BraneVik started from " + getClass().getProtectionDomain().getCodeSource().getLocation() + " with args " + java.util.Arrays.asList((String[]) args));
    }
}
