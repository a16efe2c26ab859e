/*
 * Turns light, proximity and accelerometer events into one-shot gesture callbacks. A caller arms
 * it with setGestureToDetect, giving a gesture code and a listener; onSensorChanged then stores
 * light and proximity readings and sends each non-light event to the check for the armed code.
 * When a check succeeds it sets the gesture to GESTURE_NONE, marks it detected and notifies the
 * listener, so later events are ignored until it is armed again. Readings and angles persist in
 * fields between events, so results depend on the order in which events arrive.
 */
package id.telepon.android.util;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.os.SystemClock;

/**
 * The gesture detector. Detects shake, on-ear, off-ear and close proximity gestures from sensor events.
 * 
 */
public class GestureDetector implements SensorEventListener {
	/** The constant TAG */
    private static final String TAG = GestureDetector.class.getSimpleName();

    private Context ctx;

    /**
     * Marks a light or proximity field that has no reading yet; being negative, it never counts as
     * close.
     */
    private static final float NO_SENSOR_VALUE_YET = -1;
	/** The threshold light value to determine whether it's dark or not */
	private static final float DARKNESS_LIMIT = 10;

	/**
	 * Proximity values assumed from light when no proximity reading exists: dark gives CLOSE,
	 * otherwise FAR.
	 */
	private static final float PROXIMITY_FAR = 10;
	private static final float PROXIMITY_CLOSE = 0;
	private static final float PROXIMITY_CLOSE_LIMIT = 1;

    /**
     * Codes passed to setGestureToDetect; only shake, on-ear, close-proximity and off-ear have
     * checks, and other codes reach the switch default and never fire.
     */
    public static final int GESTURE_NONE = 0;
    public static final int GESTURE_SHAKE = 1;
    public static final int GESTURE_ON_EAR = 2;
	public static final int GESTURE_POWER_DOUBLE_PRESS = 3;
	public static final int GESTURE_POWER_SINGLE_PRESS = 4;
	public static final int GESTURE_OFF_EAR = 5;
	public static final int GESTURE_CLOSE_PROXIMITY = 6;

	private long lastTime = -1;
	private float x = 0;
    private float y = 0;
    private float z = 0;
    private float lastX = 0;
    private float lastY = 0;
    private float lastZ = 0;
    /**
     * Shake hits collected so far; rises on each hit and drops by one on slow non-hit events.
     */
    private int counter = 0;

    private float proximity = NO_SENSOR_VALUE_YET;
    private float lastProximity = NO_SENSOR_VALUE_YET;
    private float light = NO_SENSOR_VALUE_YET;
    private float lastLight = NO_SENSOR_VALUE_YET;
    private double lastRotationAngle = 0;
    private double lastTiltAngle = 0;

	// Only one gesture is detected at a time
    private boolean gestureDetected = false;
    private int gesture = GESTURE_NONE;

    private GestureDetectedListener listener = null;

    /**
     * Set once an on-ear pose is seen; off-ear detection waits for it, and reset leaves it set.
     */
    private boolean wasOnEar = false;

	public GestureDetector(Context context) {
        this.ctx = context;
	}
	
	/**
	 * Requires the current proximity in close range and the previous reading above 0, so 5 then 0
	 * fires while 0 then 0 does not.
	 */
	private void detectCloseProximity(SensorEvent event) {
        Log.d(TAG, "detectCloseProximity");
        if (event.sensor.getType() == Sensor.TYPE_PROXIMITY) {
            if (isAtCloseProximity() && lastProximity > 0) {
                setGesture(GESTURE_NONE);
                gestureDetected = true;
                if (listener != null)
                    listener.onGestureDetected(GESTURE_CLOSE_PROXIMITY, ctx);
            }
        }
	}

    private void detectOffEar(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER || event.sensor.getType() == Sensor.TYPE_PROXIMITY) {
            offEarDetectionLogic(event);
        }
    }

	private void detectOnEar(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER || event.sensor.getType() == Sensor.TYPE_PROXIMITY) {
            onEarDetectionLogicSimple(event);
        }
	}

    private void detectShake(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            shakeDetectionLogic(event);
        }
    }

    /**
     * Close proximity means a value from the close value up to, but not including, the close limit.
     * The limit is a threshold to avoid false positives.
     */
    private boolean isAtCloseProximity() {
        if (proximity < PROXIMITY_CLOSE) return false;
        return proximity < PROXIMITY_CLOSE_LIMIT;
    }

	private boolean isDark() {
		// Inclusive, so a light reading of exactly 10 counts as dark.
		return light <= DARKNESS_LIMIT;
	}
	
	/**
	 * On accelerometer events, derives rotation from x and y and tilt from z, in degrees; other
	 * events reuse the previous angles. The pose is valid when proximity is close with a previous
	 * reading above 0, rotation lies strictly between 10 and 90, tilt is under 40, and both moved
	 * less than 10 since the last call. Example: x=3, y=6, z=2 gives rotation about 26.6 and tilt
	 * about 18.4.
	 */
	private boolean isOnEar(SensorEvent event) {
		double rotationAngle = lastRotationAngle;
        double tiltAngle = lastTiltAngle;
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            x = event.values[0];
            y = event.values[1];
            z = event.values[2];
            rotationAngle = Math.atan2(x, y) * 180/3.14159;

            if (Math.abs(y) > Math.abs(x)) { // mostly vertical: tilt measured against y
                tiltAngle = Math.atan2(z, y) * 180/3.14159;
            } else {
                tiltAngle = Math.atan2(z, Math.abs(x)) * 180/3.14159;
            }
        }

        boolean valid = false;
        if (isAtCloseProximity() && lastProximity > 0) {
            if (Math.abs(rotationAngle) > 10 && Math.abs(rotationAngle) < 90
                    && Math.abs(tiltAngle)<40
                    &&  Math.abs(rotationAngle - lastRotationAngle) < 10
                    &&  Math.abs(tiltAngle - lastTiltAngle) < 10) {
                valid = true;
            }
        }

        // Stored even when invalid, so each call compares against the immediately preceding event.
        lastRotationAngle = rotationAngle;
        lastTiltAngle = tiltAngle;
        return valid;
	}

    private void offEarDetectionLogic(SensorEvent event) {
        if (!wasOnEar) {
            wasOnEar = isOnEar(event);
        } else {
            // Leaving the ear means the previous reading was below 1 and the current one is 1 or
            // more, e.g. 0 then 5.
            boolean right = !isAtCloseProximity() && proximity > 0 && lastProximity < PROXIMITY_CLOSE_LIMIT;
            if (right) {
                setGesture(GESTURE_NONE);
                gestureDetected = true;
                if (listener != null) listener.onGestureDetected(GESTURE_OFF_EAR, ctx);
            }
        }
    }

    private void onEarDetectionLogicSimple(SensorEvent event) {
        boolean right = isOnEar(event);
        if (right) {
            setGesture(GESTURE_NONE);
            gestureDetected = true;
            wasOnEar = true;
            if (listener != null) listener.onGestureDetected(GESTURE_ON_EAR, ctx);
        }
    }

	/**
	 * Clears only shake state; proximity, light, angles and wasOnEar carry over between armings.
	 */
	private void reset() {
		lastTime = -1;
        x = 0;
        y = 0;
        z = 0;
        lastX = 0;
        lastY = 0;
        lastZ = 0;

        counter = 0;
	}

	/**
	 * Clears gestureDetected, so callers reporting a detection must set it to true after this
	 * call.
	 */
	private void setGesture(int gesture) {
		this.gesture = gesture;
		gestureDetected = false;
	}

    /**
     * Counts a hit when the distance between this and the previous acceleration vector exceeds 16,
     * nothing is close, and not every axis is positive in both readings; the fifth hit fires the
     * shake. Example: (0, 9.8, 0) then (12, -5, 3) gives sqrt(144 + 219.04 + 9), about 19.3, a
     * hit.
     */
    private void shakeDetectionLogic(SensorEvent event) {
        x = event.values[0];
        y = event.values[1];
        z = event.values[2];

        long curTime = SystemClock.elapsedRealtime();

        boolean notClose = !isAtCloseProximity();

        double diff = Math.sqrt(Math.pow(lastX - x, 2)
                + Math.pow(lastY - y, 2)
                + Math.pow(lastZ - z, 2));

        // true unless every axis is positive in both the current and the last reading
        boolean notAllAxesPositive = !(x > 0 && lastX > 0
                && y > 0 && lastY > 0
                && z > 0 && lastZ > 0);

        if (notClose && notAllAxesPositive
                && diff > 16) {
            counter ++;
            lastTime = curTime;
            if (counter > 4) {
                counter = 0;
                setGesture(GESTURE_NONE);
                gestureDetected = true;
                if (listener != null) {
                    listener.onGestureDetected(GESTURE_SHAKE, ctx);
                    return;
                }
            }
        } else if (curTime > (lastTime + 200) && counter > 0) {
            counter--;
        }

        lastX = x;
        lastY = y;
        lastZ = z;
    }

	@Override
	public void onAccuracyChanged(Sensor arg0, int arg1) {
	}

	/**
	 * Light events only update light and may seed proximity, and only proximity events update
	 * proximity. Detection runs only for non-light events and only while a gesture is pending.
	 */
	public void onSensorChanged(SensorEvent event) {
		if (event.sensor.getType()==Sensor.TYPE_LIGHT) {
			if (light != NO_SENSOR_VALUE_YET && lastLight != light)
				lastLight = light;
			light = event.values[0];
		
			// without a proximity reading yet, proximity is simulated from the light value
			if (proximity == NO_SENSOR_VALUE_YET)
				proximity = isDark() ? PROXIMITY_CLOSE : PROXIMITY_FAR; // quick guess, assuming reverse behavior to light
		} else {
			if (event.sensor.getType() == Sensor.TYPE_PROXIMITY) {
				// On the first proximity reading lastProximity keeps its sentinel unless light
				// readings had already set proximity.
				if (proximity != NO_SENSOR_VALUE_YET)
					lastProximity = proximity;
				proximity = event.values[0];
			}

            // After a detection the gesture is GESTURE_NONE, so every check is skipped until the
            // detector is armed again.
            if (!gestureDetected && gesture != GESTURE_NONE) {
                switch(gesture) {
                    case GESTURE_SHAKE:
                        detectShake(event);
                        break;
                    case GESTURE_ON_EAR:
                        detectOnEar(event);
                        break;
                    case GESTURE_CLOSE_PROXIMITY:
                        detectCloseProximity(event);
                        break;
                    case GESTURE_OFF_EAR:
                        detectOffEar(event);
                        break;
                    default :
                        break;
                }
            }
		}
	}
	
	/**
	 * Arms detection: setGesture clears the detected flag, then reset zeroes the shake counters.
	 */
	public void setGestureToDetect(int gesture, GestureDetectedListener listener) {
		setGesture(gesture);
		this.listener = listener;
		reset();
	}
}
