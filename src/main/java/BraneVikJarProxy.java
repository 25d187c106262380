/**
 * Second entry point that passes its arguments unchanged to BraneVik.main.
 */
public class BraneVikJarProxy {

    public static void main(String[] args) {
        BraneVik.main(args);
    }
}
