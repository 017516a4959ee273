/*
 * Renders an animated live wallpaper in which a head image bobs on a spring over a fixed
 * background and body image. When the wallpaper becomes visible, the engine starts a drawing
 * thread and registers for sensor events; when it is hidden, both stop. The sensor callback stores
 * the latest accelerometer readings in engine fields. Each frame, the drawing thread reads those
 * fields, and the head's update step turns them into velocities pulled back toward the rest
 * position and damped. onSurfaceCreated must run before startBobble, because it sets the sensor
 * manager, accelerometer, holder and face that the later steps use.
 */
package com.TalreDex;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.service.wallpaper.WallpaperService;
import android.util.Log;
import android.view.SurfaceHolder;

import java.util.HashSet;
import java.util.Random;
import java.util.Set;

public class SnowService extends WallpaperService {
	
    public SensorManager mSensorManager;
	@Override
    public Engine onCreateEngine() {
        return new SnowEngine();
    }
    

    /**
     * Drawing and sensor state live in the engine, so the sensor callback thread writes fields
     * that the drawing thread reads without locking.
     */
    public class SnowEngine extends Engine implements SensorEventListener {
    	
        private SnowThread thread;
        private SurfaceHolder holder;
        Canvas canvas = null;
        
        /**
         * Velocities are shared with Face.update and carried from frame to frame, which gives the
         * head momentum.
         */
        float xVelocity = 1;
        float yVelocity = 1;
        
        /**
         * weight scales the spring pull per frame and decay keeps 90% of the velocity each frame,
         * so a displacement dies out over time rather than oscillating forever.
         */
        float weight = .4f;
        float decay = .9f;
        
        private Random random = new Random();
        
        private Set<Bitmap> floatingImages = new HashSet<Bitmap>();
        
        private Bitmap flakeImage = BitmapFactory.decodeResource(getResources(), R.drawable.guitarright);
        private Bitmap flakeImageRotated = BitmapFactory.decodeResource(getResources(), R.drawable.guitarleft45);
        private Bitmap flakeImageAngled = BitmapFactory.decodeResource(getResources(), R.drawable.guitarright43);
        
        
        private Bitmap backgroundImage;
     
        private Bitmap bobbleHeadBottom;
        private Bitmap bobbleHead;
        
       private Sensor mAccelerometer;
       private long mSensorTimeStamp;
       private long mCpuTimeStamp;
       
		private float mSensorX;
		
		private float mSensorY;
		
		private float mSensorZ;
	    
		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}
		 /**
		  * Holds the head's resting rectangle and a moving copy of it; drawing uses the moving
		  * copy, and the spring measures the offset between the two.
		  */
		 class Face{
	        public float posX;
			public float posY;
			private Bitmap faceCurr;
	        private RectF rec;
	        private final float maxRot = 20;
	        private float rot;
	        private double t;
	        private RectF faceRectOrig;
	        private RectF faceRectCurr;
	        private final Bitmap faceOrig;
	        private  float width;
	        private  float height;
	        
	        
	        public Face(RectF box){
	        		rec = box;
	        		float left = rec.left;
	        		float top = rec.top;
	        		float right = rec.right;
	        		float bottom = rec.bottom;
	        		t = 0;
	        		width = right - left;
	        		height = bottom - top;
	        		 // Two separate RectF copies are needed; sharing one object would make the
	        		 // spring offset always zero.
	        		 faceRectCurr = new RectF(left, top, right, bottom);
	                 faceRectOrig = new RectF(left, top, right, bottom);
	                 
	    	         faceOrig = BitmapFactory.decodeResource(getResources(), R.drawable.boyhead);
	        }
	        /**
	         * Worked example: with the head 10 px right of rest, xVelocity 0 and sx 0, the spring
	         * gives -10*0.4 = -4 and the damping gives -4*0.9 = -3.6, so the rectangle moves 3.6
	         * px left. An sx of 1 would add 2 to the velocity before the spring is applied.
	         */
	        public void update(float sx, float sy, long timestamp) {
	        	int bitmapWidth = faceOrig.getWidth();
	        	int bitmapHeight = faceOrig.getHeight();
	        	
	        	Matrix matrix = new Matrix();
	        	// The pivot is the bottom centre of the bitmap, so the head would tilt around its
	        	// neck. A new rotated bitmap is built on every call.
	        	matrix.setRotate(rot, bitmapWidth / 2, bitmapHeight);
				faceCurr = Bitmap.createBitmap(faceOrig, 0, 0, bitmapWidth, bitmapHeight, matrix, true );
				xVelocity += sx * 2;
				// The vertical push combines the z and y accelerometer axes, scaled by 1.5, while
				// the horizontal push scales the x axis by 2.
				yVelocity +=  (mSensorZ + sy) * 1.5;
				// Spring force pulling the face back towards its resting position
				double springForceX = (faceRectOrig.centerX() - faceRectCurr.centerX())*weight;
				double springForceY = (faceRectOrig.centerY() - faceRectCurr.centerY())*weight;
				xVelocity = (float) ((xVelocity + springForceX) * decay);
				yVelocity = (float) ((yVelocity + springForceY) * decay);
				faceRectCurr.left += xVelocity; 
				faceRectCurr.right += xVelocity; 
				faceRectCurr.top += yVelocity; 
				faceRectCurr.bottom += yVelocity; 
	        }
			/**
			 * Adds a sine wobble with t stepping by 0.5: 4 px amplitude horizontally and 6 px
			 * vertically, applied on top of any spring motion.
			 */
			public void computePhysics(float sx, float sy) {
				t = t + .5;
				faceRectCurr.left += (Math.sin(t*2) * 4);
				faceRectCurr.right += (Math.sin(t*2) * 4);
				faceRectCurr.top += (Math.sin(t*2) * 6);
				faceRectCurr.bottom += (Math.sin(t*2) * 6);
			}
	    }
		private Face face;
		{
			floatingImages.add(flakeImage);
			floatingImages.add(flakeImageAngled);
			floatingImages.add(flakeImageRotated);
			
			backgroundImage = BitmapFactory.decodeResource(getResources(), R.drawable.boybackground);
			bobbleHeadBottom = BitmapFactory.decodeResource(getResources(), R.drawable.boybody);
			bobbleHead = BitmapFactory.decodeResource(getResources(), R.drawable.boyhead);
		}

		
        @SuppressLint("NewApi")
		@Override
        public void onVisibilityChanged(boolean visible) {
            super.onVisibilityChanged(visible);
            
            Log.d("snow", "visibilityChanged to " + visible);
            
            // A fresh thread is created each time the wallpaper is shown, because a finished
            // Thread cannot be started again. The old thread stops through its flag and is not
            // joined here.
            if (visible) {
                thread = new SnowThread();
                thread.start();
                startBobble();
            } else {
                thread.stopSnowing();
                stopBobble();
            }
        }

        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            // Always report portrait dimensions
            if (width > height) {
                super.onSurfaceChanged(holder, format, height, width);
            } else {
                super.onSurfaceChanged(holder, format, width, height);
            }
        }
        
        @Override
        public void onSurfaceCreated(SurfaceHolder holder) {
            mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
            mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            Log.d("snow", "surfaceCreated");
            this.holder = holder; 
            // The face's rest box is the whole surface frame, so the head bitmap is stretched over
            // the full surface.
            this.face = new Face(new RectF(holder.getSurfaceFrame()));
            
        }

        @Override
        public void onSurfaceDestroyed(SurfaceHolder holder) {

        	Log.d("snow", "surfaceDestroyed");
        	
        	boolean retry = true;
    		// The body runs once, since retry is cleared unconditionally, and not at all when the
    		// wallpaper was never shown (no thread, no listener). The join waits for the
    		// drawing thread to finish before the surface goes away.
    		while (retry && thread != null) {
    			thread.stopSnowing();

    			try {
    				thread.join();
    			} catch (InterruptedException e) {
    				e.printStackTrace();
    			}
    			Log.d("snow", "snowThread died");
                stopBobble();
                retry = false;

    		}

        }
        
        public void startBobble()
        {
        	 // The same listener receives both accelerometer and gravity events, and
        	 // onSensorChanged tells them apart by sensor type.
        	 mSensorManager.registerListener(this, mAccelerometer, SensorManager.SENSOR_DELAY_NORMAL);
             mSensorManager.registerListener(this, 
     				mSensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY),
					SensorManager.SENSOR_DELAY_GAME);
        }
        public void stopBobble()
        {
        	 // Unregistering without a sensor argument removes this listener from every sensor it
        	 // was registered for.
        	 mSensorManager.unregisterListener(this);
        }
       
        @Override
        public void onSensorChanged(SensorEvent event)
        {
        // Only accelerometer values are stored; gravity events still update the timestamps below.
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
        		mSensorX = event.values[0];
                mSensorY = event.values[1];
                mSensorZ = event.values[2];
                System.out.println(mSensorX + ":" + mSensorY);
            }
        mSensorTimeStamp = event.timestamp;
        // Pairing the sensor timestamp with the CPU time lets the drawing thread extrapolate the
        // current sensor time.
        mCpuTimeStamp = System.nanoTime();
       
        	
        }
        private Rect rectFtoRect(RectF r) {
        	// Casting truncates toward zero, so fractional edges are dropped.
        	return new Rect((int)r.left, (int)r.top, (int)r.right, (int)r.bottom);
        }
        
        public class SnowThread extends Thread {
            /**
             * Volatile so that stopSnowing, called from another thread, is seen by the run loop.
             */
            private volatile boolean isSnowing = true;
            
            private void update(Canvas c) {
            	
            	// Order matters: clear, then background, then body, then head, so that each layer
            	// is painted over the one before it.
            	c.drawRGB(0,0,0);
            	RectF rectBG = new RectF(0, 0, c.getWidth(), c.getHeight());
                c.drawBitmap(backgroundImage, null, rectBG, null);
                // The event time plus the CPU nanoseconds elapsed since that event estimates the
                // sensor clock at draw time.
                long now = mSensorTimeStamp + (System.nanoTime() - mCpuTimeStamp);
                float sx = mSensorX;
                float sy = mSensorY;
                c.drawBitmap(bobbleHeadBottom, null, rectBG, null);
                face.update(sx, sy, now);
                c.drawBitmap(face.faceCurr, null, face.faceRectCurr, null);
            }
            
            @Override
            public void run() {
                Log.d("snow", "SnowThread started");

                while (isSnowing) {
                    Canvas canvas = null;
                    try {
                        // A 20 ms sleep caps drawing at about 50 frames per second, plus the
                        // drawing time.
                        Thread.sleep(20);
                        canvas = holder.lockCanvas();
                        // lockCanvas can return null while the surface is unavailable, in which
                        // case the frame is skipped and the loop goes on.
                        if (canvas != null) update(canvas);
                    } catch (InterruptedException e) {
                    } finally {
                        // Unlocking in finally posts the canvas even if drawing throws, so the
                        // surface is not left locked.
                        if (canvas != null) holder.unlockCanvasAndPost(canvas);
                    }
                }
            }
            public boolean isSnowing() {
                return isSnowing;
            }
            
            public void stopSnowing() {
                isSnowing = false;
            }
        }

      

        class Snowflake {
            public Bitmap bitmap;
			float x;
            float y;
            int bias = 0;
            int biasTime = 0;
            boolean interBias = false;

            Snowflake(float x, float y, Bitmap bitmap) {
                this.x = x;
                this.y = y;
                this.bitmap = bitmap;
            }
            void update(int wind) {
            	// When the countdown passes zero, the flake alternates between a random drift of
            	// -1, 0 or 1 and a zero-drift pause, and each phase lasts 0 to 29 more updates.
            	if (biasTime < 0) {
            		if (interBias) {
            			bias = Integer.valueOf(random.nextInt(3)).compareTo(1);
                		interBias = false;
            		} else {
            			bias = 0;
            			interBias = true;
            		}
            		biasTime = random.nextInt(30);
            	}
            	biasTime--;
                x += bias + wind;
                // Flakes fall a fixed 3 px per update, while the horizontal move combines their
                // drift with the wind.
                y += 3;
            }
        }

    }
}
