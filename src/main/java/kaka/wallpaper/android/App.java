/*
 * Keeps the running Application in a static field so that code without a Context can read
 * resources, strings, connectivity and permission state, and can show short toasts. Each static
 * helper goes through the instance that onCreate stores, so none of them should be called before
 * the application has been created.
 */
package kaka.wallpaper.android;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

/**
 * The application, kept as the static context that the rest of the code reaches for.
 */
public class App extends Application {
    private static App instance;

    @Override
    public void onCreate() {
        super.onCreate();
        // Until this runs, context() returns null and the other helpers throw
        // NullPointerException.
        instance = this;
    }

    public static Context context() {
        return instance;
    }

    public static Resources resources() {
        return instance.getResources();
    }

    public static String string(int id) {
        return instance.getString(id);
    }

    public static boolean networkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) instance.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // When there is no active network the info is null, which counts as offline, and so does a
        // known network that is not connected.
        return info != null && info.isConnected();
    }

    public static boolean hasPermission(String permission) {
        return instance.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Android delivers the answer to this activity's onRequestPermissionsResult with the same
     * requestCode.
     */
    public static void requestPermission(Activity activity, int requestCode, String permission) {
        activity.requestPermissions(new String[] { permission }, requestCode);
    }

    public static void toast(String text) {
        Toast.makeText(instance, text, Toast.LENGTH_SHORT).show();
    }

    public static void toast(int id) {
        toast(string(id));
    }
}
