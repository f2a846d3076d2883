package omd.android.events;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Listens to the accelerometer between resume() and pause() and calls the ShakeListener when the
 * device is shaken, at most once per second.
 */
public class ShakeSensor implements SensorEventListener {

	/** Acceleration, in multiples of gravity, that counts as a shake. */
	private static final float THRESHOLD = 2.5f;
	/**
	 * The minimum number of milliseconds between two reported shakes.
	 */
	private static final long GAP = 1000;

	private final SensorManager sensorManager;
	private final Sensor accelerometer;
	private ShakeListener listener;
	private long lastShake;

	public ShakeSensor(Context context) {
		sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		if (accelerometer == null) {
			// Callers must handle this exception on devices without an accelerometer.
			throw new UnsupportedOperationException("No accelerometer");
		}
	}

	public void setOnShakeListener(ShakeListener listener) {
		this.listener = listener;
	}

	public void resume() {
		sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI);
	}

	public void pause() {
		// Removes this listener from every sensor. Until pause is called, events keep arriving
		// after resume.
		sensorManager.unregisterListener(this);
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		float x = event.values[0], y = event.values[1], z = event.values[2];
		// The magnitude in g, which is about 1 at rest. For example, x=20, y=15, z=0 m/s² gives
		// 25/9.81 ≈ 2.55, just above THRESHOLD.
		double g = Math.sqrt(x * x + y * y + z * z) / SensorManager.GRAVITY_EARTH;
		long now = System.currentTimeMillis();
		if (g > THRESHOLD && now - lastShake > GAP) {
			// lastShake is updated even when there is no listener, so a shake before
			// setOnShakeListener still starts the gap.
			lastShake = now;
			if (listener != null) {
				listener.onShake();
			}
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
}
