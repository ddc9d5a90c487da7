package ir.norbevik.tamasgoo2;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
