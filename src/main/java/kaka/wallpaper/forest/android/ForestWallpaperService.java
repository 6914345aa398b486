package kaka.wallpaper.forest.android;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

import java.util.Locale;

import kaka.wallpaper.forest.core.Weather;

/**
 * The live wallpaper. Its drawing is a plain stand-in for the forest scene's renderer, which is not
 * part of this program: a frame is one solid colour with a line of the weather that Weather reports.
 */
public class ForestWallpaperService extends WallpaperService {

    @Override
    public Engine onCreateEngine() {
        return new ForestEngine();
    }

    class ForestEngine extends Engine {
        private final Paint paint = new Paint();

        ForestEngine() {
            paint.setColor(Color.WHITE);
            paint.setTextSize(32);
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            // Only becoming visible refreshes the weather; the frame drawn right after shows
            // whatever Weather holds at that moment.
            if (visible) {
                Weather.INSTANCE.update();
                drawFrame();
            }
        }

        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            drawFrame();
        }

        private void drawFrame() {
            SurfaceHolder holder = getSurfaceHolder();
            // lockCanvas gives null while no surface is ready; that frame is skipped, and unlock
            // is called only after a successful lock.
            Canvas canvas = holder.lockCanvas();
            if (canvas != null) {
                draw(canvas);
                holder.unlockCanvasAndPost(canvas);
            }
        }

        /**
         * Package-private so that a test can draw onto a canvas of its own.
         */
        void draw(Canvas canvas) {
            Weather weather = Weather.INSTANCE;
            canvas.drawColor(Color.rgb(0x1B, 0x5E, 0x20));
            // Locale.US keeps a dot as the decimal mark on any device, e.g. "wind 11.5 m/s".
            canvas.drawText(String.format(Locale.US, "wind %.1f m/s, rain %.2f, snow %.2f, clouds %.2f",
                    weather.getWindSpeed(), weather.getRainDownpour(), weather.getSnowfall(), weather.getCloudiness()),
                    32, 64, paint);
        }
    }
}
