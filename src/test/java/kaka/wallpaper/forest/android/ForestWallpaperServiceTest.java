/*
 * Checks the wallpaper from end to end. The manifest must register ForestWallpaperService with
 * SettingsActivity as its settings screen, and an engine that becomes visible must fetch the
 * weather for the stored place and draw it. The fetch finishes on another thread, so the test
 * waits for Weather's provider date before drawing.
 */
package kaka.wallpaper.forest.android;

import static kaka.wallpaper.forest.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.WallpaperInfo;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.service.wallpaper.WallpaperService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import kaka.wallpaper.forest.core.Weather;
import kaka.wallpaper.stubs.WebServices;

@RunWith(RobolectricTestRunner.class)
public class ForestWallpaperServiceTest {

    @Test
    public void visibleEngineFetchesTheWeatherAndDrawsIt() throws Exception {
        WebServices.start();
        // Stores the first lookup match for Bergen, so the weather is fetched for that place.
        LocationManager.setLocation(LocationManager.lookupLocation("Bergen").get(0));
        // The host finds the wallpaper and its settings screen through the manifest.
        ResolveInfo service = RuntimeEnvironment.getApplication().getPackageManager().queryIntentServices(
                new Intent(WallpaperService.SERVICE_INTERFACE), PackageManager.GET_META_DATA).get(0);
        WallpaperInfo info = new WallpaperInfo(RuntimeEnvironment.getApplication(), service);
        assertEquals(SettingsActivity.class.getName(), info.getSettingsActivity());
        // The engine comes from a service that Robolectric has created, so it has a working
        // context.
        WallpaperService.Engine engine = Robolectric.setupService(ForestWallpaperService.class).onCreateEngine();
        engine.onVisibilityChanged(true);
        // A provider date past the epoch means a reading has arrived; making the engine visible
        // started that update.
        waitFor(() -> Weather.INSTANCE.getProviderDate().getTime() > 0);

        // Robolectric gives the engine no surface, so the frame is drawn on a canvas of the test's.
        Canvas canvas = new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888));
        ((ForestWallpaperService.ForestEngine) engine).draw(canvas);
        // The expected line is draw's format applied to the reading: wind with one decimal and the
        // other values with two.
        assertEquals("wind 11.5 m/s, rain 0.30, snow 0.30, clouds 1.00", shadowOf(canvas).getDrawnTextEvent(0).text);
    }
}
