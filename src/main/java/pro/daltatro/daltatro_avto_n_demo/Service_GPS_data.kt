/*
 * Requests location updates from the GPS and network providers when the service is created and
 * keeps the latest fix from each in listeners held by the companion object. onCreate gets
 * LocationManager once, then registers listener 0 for GPS and listener 1 for network, each with a
 * minimum of 1000 ms and 10 m between updates. A missing permission or provider is only logged.
 * onStartCommand returns START_STICKY so the system recreates the service after killing it, and
 * onDestroy unregisters both listeners.
 */
package pro.daltatro.daltatro_avto_n_demo

import android.app.Service
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.util.Log
import android.widget.TextView
import java.util.Date

class Service_GPS_data : Service() {
    val notif_icon = R.drawable.logo_notif
    var locationManager: LocationManager? = null
    var tvLocationGPS : TextView? = null

    companion object {
        val TAG = "LocationTrackingService"
        /**
         * Minimum time between updates in milliseconds, and minimum movement in metres below which
         * no update is delivered.
         */
        val INTERVAL : Long = 1000
        val DISTANCE : Float = 10f

        class LTRLocationListener(provider: String) : LocationListener {
            /**
             * Until the first update, this holds a blank fix with only the provider name set.
             * set() copies fields into the same object, so references to lastLocation stay
             * current.
             */
            val lastLocation = Location(provider)
            override fun onLocationChanged(location: Location) {
                lastLocation.set(location)
            }

            override fun onProviderDisabled(provider: String) {

            }

            override fun onProviderEnabled(provider: String) {
            }

            override fun onStatusChanged(provider: String, status: Int, extras: Bundle?) {

            }

            private fun formatLocation(location: Location?): String {
                return when {
                    // A null location formats as an empty string.
                    location == null -> ""
                    else -> String.format(
                        "RU", "Coordinates: lat = %1\$.4f, lon = %2\$.4f, time = %3\$tF %3\$tT",
                        location.latitude, location.longitude, Date(location.time)
                    )
                }
            }

        }

        /**
         * The order matters: onCreate and onDestroy rely on index 0 being the GPS listener and
         * index 1 the network listener. Because the array lives in the companion object, the last
         * fixes outlive any single service instance.
         */
        val locationListeners = arrayOf(
            LTRLocationListener(LocationManager.GPS_PROVIDER),
            LTRLocationListener(LocationManager.NETWORK_PROVIDER)
        )




    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)
        return Service.START_STICKY
    }

    override fun onCreate() {
        if (locationManager == null) {
            locationManager = applicationContext.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        }

        // Each provider has its own try block, so a failure registering GPS still lets the network
        // registration run.
        try {
            locationManager?.requestLocationUpdates(
                LocationManager.GPS_PROVIDER,
                INTERVAL,
                DISTANCE,
                locationListeners[0]
            )
        } catch (ex: SecurityException) {
            Log.e(TAG, "Fail to request location update", ex)
        } catch (ex: IllegalArgumentException) {
            Log.e(TAG, "GPS provider does not exist", ex)
        }

        try {
            locationManager?.requestLocationUpdates(
                LocationManager.NETWORK_PROVIDER,
                INTERVAL,
                DISTANCE,
                locationListeners[1]
            )
        } catch (ex: SecurityException) {
            Log.e(TAG, "Fail to request location update", ex)
        } catch (ex: IllegalArgumentException) {
            Log.e(TAG, "Network provider does not exist", ex)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        if (locationManager != null) {
            for (locationListener in locationListeners) {
                try {
                    // Each removal is caught on its own, so one failure does not leave the other
                    // listener registered.
                    locationManager?.removeUpdates(locationListener)
                } catch (ex: Exception) {
                    Log.w(TAG, "Failed to remove location listeners")
                }

            }

        }
    }

    /**
     * Returning null means the service cannot be bound and is only started.
     */
    override fun onBind(intent: Intent?): Nothing? {
        return null
    }


        /**
         * Ignores null locations and dispatches on the provider name; locations from any other
         * provider match no branch.
         */
        fun showLocation(location: Location?) {
            if (location == null) return
            when (location.provider) {
                LocationManager.GPS_PROVIDER -> {
                    }
                LocationManager.NETWORK_PROVIDER -> {
                    }
                }
            }

}
