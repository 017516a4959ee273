/*
 * Tests SnowService's wallpaper engine as a system host would drive it: WallpaperHost binds the
 * service, hands the engine a BitmapSurfaceHolder and sends sensor events through Robolectric's
 * sensor manager. Tests read private engine state by reflection through field, and wait for the
 * drawing thread with await. After each test, the engine's drawing thread is stopped and joined so
 * that it cannot keep drawing into the next test.
 */
package com.TalreDex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.WallpaperInfo;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.service.wallpaper.WallpaperService;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** One test a job of the wallpaper, through SnowService and its engine as WallpaperHost runs them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SnowServiceTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own host, surface and
     * sensors.
     */
    private final WallpaperHost host = new WallpaperHost();
    private SnowService.SnowEngine engine;

    @Before
    public void bind() {
        host.bind();
        engine = host.engine;
    }

    @After
    public void stopDrawing() throws Exception {
        // The thread is null when the wallpaper was never shown, so there is nothing to stop.
        SnowService.SnowEngine.SnowThread thread = field(engine, "thread");
        if (thread != null) {
            thread.stopSnowing();
            thread.join();
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> T field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(owner);
    }

    /**
     * Polls every 10 ms and fails the test with "timed out" after 20 seconds.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    /**
     * Checks what a wallpaper picker needs: the service answers the wallpaper intent and requires
     * the bind permission, and its metadata gives a label, description and thumbnail.
     */
    @Test
    public void pickerFindsTheWallpaper() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        PackageManager pm = context.getPackageManager();
        ResolveInfo found = null;
        for (ResolveInfo info : pm.queryIntentServices(
                new Intent(WallpaperService.SERVICE_INTERFACE), PackageManager.GET_META_DATA)) {
            if (info.serviceInfo.name.equals(SnowService.class.getName())) found = info;
        }
        assertNotNull(found);
        assertEquals(android.Manifest.permission.BIND_WALLPAPER, found.serviceInfo.permission);
        WallpaperInfo wallpaper = new WallpaperInfo(context, found);
        assertEquals(context.getString(R.string.app_name), wallpaper.loadLabel(pm).toString());
        assertEquals(context.getString(R.string.description), wallpaper.loadDescription(pm).toString());
        assertNotNull(wallpaper.loadThumbnail(pm));
    }

    @Test
    public void framesShowBackgroundAndHead() throws Exception {
        host.surface.valid = false; // not ready yet: the thread must outlive a null canvas
        engine.onVisibilityChanged(true);
        Thread.sleep(100);
        host.surface.valid = true;
        // Waiting for three frames makes sure the copied frame was drawn after the surface became
        // valid.
        await(() -> host.surface.frames.get() >= 3);
        Bitmap frame = host.surface.frame();
        assertEquals(0xFF3060A0, frame.getPixel(10, 10));
        // The head's centre pixel must carry the face colour, while (10, 10) shows the background.
        RectF head = field(field(engine, "face"), "faceRectCurr");
        assertEquals(0xFFF0C040, frame.getPixel((int) head.centerX(), (int) head.centerY()));
    }

    @Test
    public void tiltMovesTheHeadAndLevelBringsItBack() throws Exception {
        engine.onVisibilityChanged(true);
        // The RectF is fetched once, so the awaits below only pass if the engine moves this same
        // object.
        RectF head = field(field(engine, "face"), "faceRectCurr");
        host.send(host.accelerometer, 5, 0, 0);
        await(() -> head.centerX() > 250);
        host.send(host.accelerometer, 0, 0, 0);
        // 240 is the resting centre, half of the 480 pixel surface width.
        await(() -> Math.abs(head.centerX() - 240) < 1);

        // The test expects a gravity event to leave the stored x and z readings at the zeros of
        // the last accelerometer event, while still recording its timestamp.
        long timestamp = host.send(host.gravity, 5, 5, 5);
        assertEquals(0f, (float) field(engine, "mSensorX"), 0);
        assertEquals(0f, (float) field(engine, "mSensorZ"), 0);
        assertEquals(timestamp, (long) field(engine, "mSensorTimeStamp"));
    }

    /**
     * The head starts centred at x = 240 and is pushed to 250; one update with zero velocity moves
     * it back by 3.6, to 246.4, while y stays at 400.
     */
    @Test
    public void springMovesTheHeadThreePointSixTowardRest() throws Exception {
        SnowService.SnowEngine.Face face = engine.new Face(new RectF(0, 0, 480, 800));
        RectF head = field(face, "faceRectCurr");
        head.offset(10, 0);
        engine.xVelocity = 0;
        engine.yVelocity = 0;
        face.update(0, 0, 0);
        assertEquals(246.4f, head.centerX(), 1e-3);
        assertEquals(400f, head.centerY(), 1e-3);
    }

    @Test
    public void hidingStopsDrawingAndShowingResumesIt() throws Exception {
        engine.onVisibilityChanged(true);
        await(() -> host.surface.frames.get() > 0);
        engine.onVisibilityChanged(false);
        SnowService.SnowEngine.SnowThread first = field(engine, "thread");
        first.join(20_000);
        assertFalse(first.isAlive());
        // The count is taken after the thread has ended, so 100 ms later it must be unchanged.
        int hidden = host.surface.frames.get();
        Thread.sleep(100);
        assertEquals(hidden, host.surface.frames.get());
        assertFalse(host.device.hasListener(engine));

        engine.onVisibilityChanged(true);
        await(() -> host.surface.frames.get() > hidden);
        assertTrue(host.device.hasListener(engine, host.accelerometer));

        // Destroying the surface must also end the thread and drop the sensor listener.
        engine.onSurfaceDestroyed(host.surface);
        assertFalse(((Thread) field(engine, "thread")).isAlive());
        assertFalse(host.device.hasListener(engine));

        host.bind(); // a surface destroyed before it is ever shown
        host.engine.onSurfaceDestroyed(host.surface);
        assertFalse(host.device.hasListener(host.engine));
    }

    /**
     * One physics step from rest shifts both edges of each axis by the same amount, about 3.366 px
     * horizontally and 5.049 px vertically, so the head moves without changing size.
     */
    @Test
    public void faceWobblesBySinTwoT() throws Exception {
        SnowService.SnowEngine.Face face = engine.new Face(new RectF(0, 0, 480, 800));
        RectF head = field(face, "faceRectCurr");
        face.computePhysics(0, 0);
        assertEquals(Math.sin(1) * 4, head.left, 1e-4);
        assertEquals(480 + Math.sin(1) * 4, head.right, 1e-4);
        assertEquals(Math.sin(1) * 6, head.top, 1e-4);
        assertEquals(800 + Math.sin(1) * 6, head.bottom, 1e-4);
    }

    /**
     * Each update(2) moves the flake down by exactly 3, while its sideways drift per step is 1, 2
     * or 3 and, over 1000 steps, takes more than one of those values.
     */
    @Test
    public void snowflakeFallsAndDriftsInPhases() {
        SnowService.SnowEngine.Snowflake flake = engine.new Snowflake(0, 0, null);
        Set<Float> drifts = new HashSet<>();
        for (int i = 0; i < 1000; i++) {
            float x = flake.x, y = flake.y;
            flake.update(2);
            assertEquals(y + 3, flake.y, 0);
            drifts.add(flake.x - x);
        }
        assertTrue(Set.of(1f, 2f, 3f).containsAll(drifts));
        assertTrue(drifts.size() > 1);
    }
}
