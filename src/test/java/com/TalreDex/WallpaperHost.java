package com.TalreDex;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.io.FileOutputStream;

/**
 * The start: does the system's part for the wallpaper, with Robolectric as the host. It binds
 * SnowService, hands its engine a surface (BitmapSurfaceHolder), shows it, feeds it the
 * accelerometer readings of -Dtilt="x,y,z ..." through Robolectric's sensor manager (the device's
 * stand-in), saves a picture after each, then hides the wallpaper and destroys the surface.
 * Run: mvn test -Dtest=WallpaperHost -Dtilt="5,0,0 0,0,0"
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WallpaperHost {
    /**
     * Added to the sensor manager in bind, so the engine's registrations for them succeed.
     */
    final Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
    final Sensor gravity = ShadowSensor.newInstance(Sensor.TYPE_GRAVITY);
    /**
     * Same size as onSurfaceChanged below; the tests rely on its centre, 240 by 400.
     */
    final BitmapSurfaceHolder surface = new BitmapSurfaceHolder(480, 800);
    ShadowSensorManager device;
    SnowService.SnowEngine engine;

    /** Binds the service, creates its engine and hands it the surface, as the system does. */
    void bind() {
        SnowService service = Robolectric.setupService(SnowService.class);
        device = Shadows.shadowOf((SensorManager) service.getSystemService(Context.SENSOR_SERVICE));
        device.addSensor(accelerometer);
        device.addSensor(gravity);
        engine = (SnowService.SnowEngine) service.onCreateEngine();
        // The system's order: created, then changed with format and size.
        engine.onSurfaceCreated(surface);
        engine.onSurfaceChanged(surface, PixelFormat.RGBA_8888, 480, 800);
    }

    /** Sends one event of the sensor to the listeners registered for it. */
    long send(Sensor sensor, float... values) {
        // Returned so a test can compare it with the timestamp the engine stored.
        long timestamp = System.nanoTime();
        // Only listeners registered for this sensor get it, so a hidden engine gets nothing.
        device.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensor).setValues(values).setTimestamp(timestamp).build(), sensor);
        return timestamp;
    }

    @Test
    public void run() throws Exception {
        bind();
        engine.onVisibilityChanged(true);
        // Defaults to one level reading; readings are split on whitespace, each "x,y,z", and a
        // short or non-numeric one throws.
        String[] readings = System.getProperty("tilt", "0,0,0").trim().split("\\s+");
        for (int n = 1; n <= readings.length; n++) {
            String[] xyz = readings[n - 1].split(",");
            send(accelerometer, Float.parseFloat(xyz[0]), Float.parseFloat(xyz[1]), Float.parseFloat(xyz[2]));
            // Gives the head time to move before the picture is taken.
            Thread.sleep(500);
            String picture = "target/wallpaper-" + n + ".png";
            // Throws FileNotFoundException if the target directory does not exist.
            try (FileOutputStream out = new FileOutputStream(picture)) {
                surface.frame().compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("tilt " + readings[n - 1] + ": " + surface.frames.get() + " frames drawn, " + picture);
        }
        engine.onVisibilityChanged(false);
        // A further 300 ms follow; any frame in them means hiding did not stop drawing.
        Thread.sleep(200); // the frame under way when hidden still ends
        int hidden = surface.frames.get();
        Thread.sleep(300);
        boolean framesAfterHiding = surface.frames.get() > hidden;
        engine.onSurfaceDestroyed(surface);
        // Reported, not asserted, so this run never fails on either result.
        System.out.println("hidden and destroyed: frames after hiding " + framesAfterHiding
                + ", still registered for sensor events " + device.hasListener(engine));
    }
}
