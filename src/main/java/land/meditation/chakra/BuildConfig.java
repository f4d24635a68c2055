package land.meditation.chakra;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
