/*
 * Turns accelerometer and magnetic field readings into device orientation angles in degrees.
 * resume gets the sensor service and registers this listener at the UI rate for whichever of the
 * two sensors exist, and pause unregisters it. onSensorChanged keeps the latest vector from each
 * sensor and, once both have arrived, recomputes the three angles that the getters return. The
 * angles keep their last values after pause.
 */
package com.syverel.dpm;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * 端末の向き.
 * Between resume and pause it follows the accelerometer and the magnetic field sensor and keeps
 * the latest azimuth, pitch and roll in degrees. Without those sensors the values stay 0.
 */
public class OrientationService implements SensorEventListener {

	/**
	 * Set by resume and used by pause. It stays null until resume runs, or when the service is
	 * unavailable.
	 */
	private SensorManager sensorManager = null;
	private final float[] gravity = new float[3];
	private final float[] geomagnetic = new float[3];
	/**
	 * Both flags must be true before an angle is computed. Until then one of the two vectors would
	 * still be unset.
	 */
	private boolean hasGravity = false;
	private boolean hasGeomagnetic = false;

	private float azimuth = 0f;
	private float pitch = 0f;
	private float roll = 0f;

	public void resume(Activity activity) {
		sensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
		if (sensorManager == null) return;
		Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		Sensor magneticField = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
		if (accelerometer != null) {
			sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI);
		}
		if (magneticField != null) {
			sensorManager.registerListener(this, magneticField, SensorManager.SENSOR_DELAY_UI);
		}
	}

	public void pause() {
		if (sensorManager != null) {
			sensorManager.unregisterListener(this);
		}
	}

	public float getAzimuth() {
		return azimuth;
	}

	public float getPitch() {
		return pitch;
	}

	public float getRoll() {
		return roll;
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
			System.arraycopy(event.values, 0, gravity, 0, 3);
			hasGravity = true;
		} else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
			System.arraycopy(event.values, 0, geomagnetic, 0, 3);
			hasGeomagnetic = true;
		}
		if (!hasGravity || !hasGeomagnetic) return;

		float[] rotation = new float[9];
		// getRotationMatrix returns false when it cannot form a matrix from the two vectors. In
		// that case the previous angles stay.
		if (SensorManager.getRotationMatrix(rotation, null, gravity, geomagnetic)) {
			float[] orientation = new float[3];
			SensorManager.getOrientation(rotation, orientation);
			// getOrientation gives radians; for example, π/2 becomes 90 degrees.
			azimuth = (float) Math.toDegrees(orientation[0]);
			pitch = (float) Math.toDegrees(orientation[1]);
			roll = (float) Math.toDegrees(orientation[2]);
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
}
