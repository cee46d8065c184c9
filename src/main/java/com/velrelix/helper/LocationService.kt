/*
 * Gets a device position from the network provider, falling back to GPS, and keeps the last
 * coordinates for later reads. updateLocation must run first. It sets the manager, registers the
 * caller's listener and fills lastLocation, which getLatitude and getLongitude read.
 * stopLocationUpdates later unregisters that same listener. The context also hosts the settings
 * prompt.
 */
package com.velrelix.helper

import android.app.Service
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.IBinder
import android.provider.Settings
import android.support.v4.app.FragmentActivity
import android.view.View
import com.mntwon.viewting.R
import com.velrelix.ui.dialog.MessageDialog

/**
 * 위치서비스 클라스
 */
class LocationService(mContext: Context) : Service() {
	companion object {
		/**
		 * Both requests use 10f metres and 60,000 ms (1000 * 60) as the minimum distance and
		 * interval between listener updates.
		 */
		private val minDistance: Long = 10
		private val minTime: Long = (1000 * 60).toLong()
	}

	private val context = mContext
	private var gpsEnabled = false
	private var networkEnabled = false
	private var locating = false
	private var lastLocation: Location? = null
	/**
	 * These hold the last non-null fix. After a refresh that finds nothing, the getters still
	 * return the previous coordinates, or 0.0 if no fix was ever found.
	 */
	private var latitude = 0.0
	private var longitude = 0.0
	private var locationManager: LocationManager? = null
	private var locationListener: LocationListener? = null

	fun setLocationListener(listener: LocationListener) {
		locationListener = listener
	}

	fun isLocating(): Boolean {
		return locating
	}

	fun getLatitude(): Double {
		lastLocation?.let { latitude = it.latitude }
		return latitude
	}

	fun getLongitude(): Double {
		lastLocation?.let { longitude = it.longitude }
		return longitude
	}

	fun updateLocation(): Location? {
		try {
			locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
			gpsEnabled = locationManager!!.isProviderEnabled(LocationManager.GPS_PROVIDER)
			networkEnabled = locationManager!!.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
			// This is cleared on each call, so a null return means neither provider had a last
			// known fix this time.
			lastLocation = null

			if (gpsEnabled || networkEnabled) // GPS 또는 네트워크가 설정되여있는 경우
			{
				locating = true
				if (networkEnabled) {
					// 위치갱신정보 요구
					locationManager!!.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, minTime, minDistance.toFloat(), locationListener)
					if (locationManager != null) {
						lastLocation = locationManager!!.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
						if (lastLocation != null) {
							latitude = lastLocation!!.latitude
							longitude = lastLocation!!.longitude
						}
					}
				}
				if (gpsEnabled) {
					// GPS is asked only when the network gave no last known fix. With both
					// providers on and a network fix present, only network updates are requested.
					if (lastLocation == null) {
						// 위치갱신정보 요구
						locationManager!!.requestLocationUpdates(LocationManager.GPS_PROVIDER, minTime, minDistance.toFloat(), locationListener!!)
						if (locationManager != null) {
							lastLocation = locationManager!!.getLastKnownLocation(LocationManager.GPS_PROVIDER)
							if (lastLocation != null) {
								latitude = lastLocation!!.latitude
								longitude = lastLocation!!.longitude
							}
						}
					}
				}
			}
		} catch (e: Exception) {
			// Any failure, such as the SecurityException thrown without location permission, is
			// printed. The method then returns whatever lastLocation holds, possibly null.
			e.printStackTrace()
		}

		return lastLocation
	}

	/**
	 * Removes the updates that updateLocation requested; call it when the listener's screen goes away.
	 */
	fun stopLocationUpdates() {
		// This does nothing when updateLocation never set the manager or no listener was given.
		locationListener?.let { locationManager?.removeUpdates(it) }
	}

	/**
	 * The context must be a FragmentActivity, because the dialog is shown through its
	 * supportFragmentManager.
	 */
	fun showGpsSettingsDialog() {
		MessageDialog.newInstance("GPS 사용", "위치서비스가 켜있지 않습니다.\n지금 켜시겠습니까?", true, object : View.OnClickListener {
			override fun onClick(v: View?) {
				// Only the OK button opens the settings; cancel and back just close the prompt.
				if (v?.id != R.id.btn_ok) return
				val intent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
				context.startActivity(intent)
			}
		}).show((context as FragmentActivity).supportFragmentManager, "")
	}

	override fun onBind(intent: Intent): IBinder? {
		return null
	}
}
