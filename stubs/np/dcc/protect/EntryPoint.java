package np.dcc.protect;

/**
 * Stand-in for the code protector's runtime. The real one registers the native methods that it
 * moved out of Java; MainActivity.onCreate is Java again here, so stub(int) has nothing to register.
 */
public final class EntryPoint {
    private EntryPoint() {}

    public static void stub(int index) {
    }
}
