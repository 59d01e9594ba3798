/*
 * Stand-in for the configurator SDK's AR sensors (the SDK can't be had): the device's sensors of
 * the asked types, whose readings go to the listener while started.
 */
package com.vendor.suite.ar.sensor

import android.app.Activity
import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager

interface SensorListener {
    enum class SensorType(val androidType: Int) {
        ROTATION(Sensor.TYPE_ROTATION_VECTOR), ACCELEROMETER(Sensor.TYPE_ACCELEROMETER), GYROSCOPE(Sensor.TYPE_GYROSCOPE)
    }

    fun onSensorChanged(type: SensorType, values: FloatArray)
}

interface SensorInterface {
    fun start()
    fun stop()
}

class DeviceSensors(
    activity: Activity,
    private val listener: SensorListener,
    private vararg val sensorTypes: SensorListener.SensorType
) : SensorInterface, SensorEventListener {
    private val manager = activity.getSystemService(Context.SENSOR_SERVICE) as SensorManager

    override fun start() {
        sensorTypes.forEach { type ->
            manager.getDefaultSensor(type.androidType)?.let { manager.registerListener(this, it, SensorManager.SENSOR_DELAY_GAME) }
        }
    }

    override fun stop() = manager.unregisterListener(this)

    override fun onSensorChanged(event: SensorEvent) {
        sensorTypes.firstOrNull { it.androidType == event.sensor.type }?.let { listener.onSensorChanged(it, event.values.clone()) }
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
}
