package com.TalreDex;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Stand-in for the surface that the system hands a wallpaper engine: a SurfaceHolder over a
 * Bitmap. lockCanvas gives a Canvas on the bitmap (held until the frame is posted, as a real
 * surface is), getSurfaceFrame its bounds, and unlockCanvasAndPost counts the frame. While
 * valid is false, lockCanvas gives null, as a surface that is not ready does.
 */
public class BitmapSurfaceHolder implements SurfaceHolder {
    final Bitmap bitmap;
    final AtomicInteger frames = new AtomicInteger();
    private final ReentrantLock lock = new ReentrantLock();
    volatile boolean valid = true;

    BitmapSurfaceHolder(int width, int height) {
        bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    }

    /** A copy of the last posted frame, never one that is half drawn. */
    Bitmap frame() {
        lock.lock();
        try {
            return bitmap.copy(Bitmap.Config.ARGB_8888, false);
        } finally {
            lock.unlock();
        }
    }

    @Override public Canvas lockCanvas() {
        // Returns null without taking the lock, so a caller that gets null must not call
        // unlockCanvasAndPost, or ReentrantLock throws IllegalMonitorStateException.
        if (!valid) return null;
        // Held until unlockCanvasAndPost, which must run on this same thread; meanwhile frame()
        // blocks.
        lock.lock();
        return new Canvas(bitmap);
    }
    /**
     * The dirty rect is ignored: the whole bitmap is always handed out.
     */
    @Override public Canvas lockCanvas(Rect dirty) { return lockCanvas(); }
    @Override public void unlockCanvasAndPost(Canvas canvas) {
        // Counted before the unlock, so a reader that sees the new count and calls frame() waits
        // for this frame to finish.
        frames.incrementAndGet();
        lock.unlock();
    }
    @Override public Rect getSurfaceFrame() { return new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()); }

    @Override public void addCallback(Callback callback) {}
    @Override public void removeCallback(Callback callback) {}
    @Override public boolean isCreating() { return false; }
    @Override public void setType(int type) {}
    @Override public void setFixedSize(int width, int height) {}
    @Override public void setSizeFromLayout() {}
    @Override public void setFormat(int format) {}
    @Override public void setKeepScreenOn(boolean screenOn) {}
    @Override public Surface getSurface() { return null; }
}
