package kaka.wallpaper.forest;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.os.Looper;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowLocationManager;

import kaka.wallpaper.forest.android.LocationManager;

public class TestSupport {

    /**
     * The system location service that LocationManager took at its first use; being static, it
     * outlives the test that made it, so tests supply fixes and provider states through it.
     */
    public static ShadowLocationManager locationService() throws ReflectiveOperationException {
        // Reads LocationManager's private static field by name; renaming that field breaks every
        // test that uses this method.
        Field manager = LocationManager.class.getDeclaredField("manager");
        manager.setAccessible(true);
        return shadowOf((android.location.LocationManager) manager.get(null));
    }

    public static Location networkFix(double latitude, double longitude) {
        Location fix = new Location(android.location.LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        // Stamped with the current time, like a freshly taken fix.
        fix.setTime(System.currentTimeMillis());
        return fix;
    }

    /** Runs the main looper until work from another thread has posted back and done holds. */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 100 rounds of 50 ms, about five seconds. Each round runs the work posted to the
        // main looper, so results sent back from other threads arrive.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }
}
