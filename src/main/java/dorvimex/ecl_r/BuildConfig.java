package dorvimex.ecl_r;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
