/*
 * Draws snowflakes that shift with device tilt to give a parallax effect. start posts the view as
 * a Runnable that invalidates it and reposts itself about 60 times a second until stop clears
 * running. Orientation sensor events received while running add tilt to mX and mY. onDraw then
 * offsets each flake by an amount scaled with its depth. Flakes are created in onMeasure once the
 * view has a nonzero size.
 */
package eu.talrelor.xmastree;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

public class SnowView extends View implements SensorEventListener, Runnable {
	public boolean                       running   = false;
	private        Handler               handler   = new Handler();
	/**
	 * One slot per flake, sized at 20% of the longer screen side: 1920 pixels gives 384 slots.
	 */
	private        Snowflake[]               flakes;
	private        Paint                 paint;
	private        float                 lastTimestamp;
	private        float                 diffX;
	private        float                 diffY;
	private        float                 mX;
	private        float                 mY;
	private        int                   parallaxX;
	private        int                   parallaxY;
	private        float                 roll;
	/**
	 * Input range for a flake's baseScale when drawFlakes spreads the parallax shift by depth.
	 */
	private static float                 minDepth  = 2;
	private static float                 maxDepth  = 7;
	private final  float[]               rotationVector = new float[4]; // size is 4 for quaternion
	private        String                debugText = "??";
	private        Point                 screenSize;
	private        float                 baseAngleX, baseAngleY;
	private        float                 prevAngleX, prevAngleY;

	public SnowView(Context context, AttributeSet attr) {
		super(context, attr);
		this.screenSize = AppUtils.getScreenSizeForContext(MyApp.getAppContext());
		final int i = Math.max(screenSize.x, screenSize.y);
		flakes = new Snowflake[Math.round(i * 0.2f)];
		this.paint = new Paint();
	}

	public void stop() {
		running = false;
	}
	
	public void start() {
		running = true;
		handler.post(this); //logically start the loop
		// Resetting the accumulated tilt re-centres the parallax each time the loop starts.
		mX = 0; mY = 0;
	}

	private void updateOrientation(SensorEvent event) {
		if (event.sensor.getType() != Sensor.TYPE_ORIENTATION) {
			// we only care about orientation sensor values
			return;
		}

		// The first event only records starting angles; later events are measured against the
		// previous reading. Timestamps are in nanoseconds, so the interval is scaled to seconds.
		if (lastTimestamp != 0) {
			final float interval = (event.timestamp - lastTimestamp) * (1.0f / 1000000000.0f);
			final float z = event.values[2];
			float readingX = event.values[0];
			float readingY = event.values[1];
			// Negative angles are wrapped into 0..360, so -30 becomes 330 and the deltas compare
			// values from one range.
			if (readingX < 0) {
				readingX = 360 + readingX;
			}
			if (readingY < 0) {
				readingY = 360 + readingY;
			}

			// change against the previous reading, to not trigger a jump
			diffX = AppUtils.getAngleDelta(prevAngleY, readingX);
			diffY = AppUtils.getAngleDelta(prevAngleX, readingY);

			// filter out noise data too small
			if (Math.abs(diffX) >= 0.1f || Math.abs(diffY) >= 0.1f) {
				prevAngleY = readingX;
				prevAngleX = readingY;
				roll = z;
				mX += diffX;
				mY += diffY;
			}
			// mX and mY stay in degrees for drawFlakes; the mapped values are for the debug text only.
			float mappedX = AppUtils.mapRangeInt(mX, 0.0f, 360.0f, 0, 300);
			float mappedY = AppUtils.mapRangeInt(mY, -180.0f, 180.0f, 0, 300);
			debugText = "mX: " + (int)mappedX + " mY: " + (int)mappedY + " xDiff: " + diffX + " yDiff: " + diffY;

			// rotate delta on any axis
			final float magnitude = sqrt(readingX * readingX + readingY * readingY + z * z);
			final float magnitudeTimesHalfInterval = magnitude * interval / 2.0f;
			final float sin = sin(magnitudeTimesHalfInterval);
			final float cos = cos(magnitudeTimesHalfInterval);
			// Quaternion components x, y, z, w, matching the four-element rotationVector.
			rotationVector[0] = readingX / magnitude * sin;
			rotationVector[1] = readingY / magnitude * sin;
			rotationVector[2] = sin * (z / magnitude);
			rotationVector[3] = cos;

		} else {
			float readingX = event.values[0];
			float readingY = event.values[1];
			if (readingY < 0) {
				readingY = 360 + readingY;
			}

			if (readingX < 0) {
				readingX = 360 + readingX;
			}
			prevAngleY = readingX;
			prevAngleX = readingY;
			baseAngleX = readingY;
			baseAngleY = readingX;
		}
		lastTimestamp = event.timestamp;
		float[] deltaRotationMatrix = new float[9];
		SensorManager.getRotationMatrixFromVector(deltaRotationMatrix, rotationVector);
	}

	private void initFlakes(int width, int height) {
		// Flakes get the view size from the first measure with a nonzero size; later measures keep
		// the existing flakes.
		if (width != 0 && height != 0) {
			for (int i = 0; i < flakes.length; i++) {
				if (flakes[i] == null) {
					flakes[i] = new Snowflake(width, height);
				}
			}
		}
	}

// ---------------
// private methods

	private float sqrt(double v) {
		return (float)Math.sqrt(v);
	}

	private float cos(float v) {
		return (float)Math.cos(v);
	}

	private float sin(float v) {
		return (float)Math.sin(v);
	}

	// View methods

	@Override
	public void onDraw(Canvas canvas) {
		if (canvas != null) {
			drawFlakes(canvas);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int width = getMeasuredWidth();
		int height = getMeasuredHeight();
		initFlakes(width, height);
	}

	/**
	 * Maps a linearly from a1..a2 onto b1..b2 without clamping, so values outside the input range
	 * extrapolate past the output range.
	 */
	public static float mapRange(float a, float a1, float a2, int b1, int b2) {
		return (a - a1) / (a2 - a1) * (b2 - b1) + b1;
	}

	private void drawFlakes(Canvas canvas) {
		canvas.save();

		for (int i = 0; i < flakes.length; i++) {
			Snowflake flake = flakes[i];
			if (flake != null) {
				// Each flake's translation is undone by its own restore, so offsets do not build
				// up from flake to flake.
				canvas.save();
				// we are interpolating different values depending on depth, do it with integers
				int depth = (int)flake.baseScale;
				int maxShift;

				// With baseScale 4.5, depth is 4 and maxShift starts at 180, which maps from 2..7
				// onto 4..180 to give 92. An mX of 0 then maps from -90..90 onto 4..92, a shift of
				// 48, rising to 92 at mX 90.
				maxShift = Math.round(flake.baseScale * 40);
				maxShift = Math.round(mapRange(flake.baseScale, minDepth, maxDepth, depth, maxShift));
				parallaxX = Math.round(mapRange(mX, -90, 90, depth, maxShift));
				parallaxY = Math.round(mapRange(mY, -60, 60, depth, maxShift));
				// Y is negated, so a positive mY moves flakes up.
				canvas.translate(parallaxX, -parallaxY);
				flake.draw(canvas);
				canvas.restore();
			}
		}
		canvas.restore();
	}

	// SensorEventListener methods

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		synchronized (this) {
			// Events that arrive while the loop is not running are dropped.
			if (running) {
				updateOrientation(event);
			}
			return;
		}
	}

	// -----------------
	// Runnable methods

	@Override
	public void run() {
		if (running) {
			invalidate();
			// loops the loop
			handler.postDelayed(this, 1000/60);
		}
	}
}
