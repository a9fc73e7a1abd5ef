/*
 * Names a broadcast action, built by appending LocationBroadcast to Service_GPS_data's class name,
 * and two extra keys.
 */
package pro.daltatro.daltatro_avto_n_demo

val ACTION_LOCATION_BROADCAST = Service_GPS_data::class.java.getName() + "LocationBroadcast"
val EXTRA_LATITUDE = "extra_latitude"
val EXTRA_LONGITUDE = "extra_longitude"
