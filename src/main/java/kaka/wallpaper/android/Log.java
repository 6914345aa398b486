package kaka.wallpaper.android;

/**
 * android.util.Log with tags that are either a String or the object whose class names the tag.
 */
public class Log {

    /**
     * A String is used as given; any other object is tagged by its class's simple name, so a null
     * tag throws.
     */
    private static String tag(Object tag) {
        return tag instanceof String ? (String) tag : tag.getClass().getSimpleName();
    }

    public static void i(Object tag, String msg) {
        android.util.Log.i(tag(tag), msg);
    }

    /**
     * Formats only when arguments are given: plain messages may carry a literal '%'.
     */
    public static void d(Object tag, String msg, Object... args) {
        android.util.Log.d(tag(tag), args.length == 0 ? msg : String.format(msg, args));
    }

    public static void e(Object tag, String msg, Throwable t) {
        android.util.Log.e(tag(tag), msg, t);
    }
}
