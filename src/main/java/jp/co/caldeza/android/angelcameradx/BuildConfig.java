package jp.co.caldeza.android.angelcameradx;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
