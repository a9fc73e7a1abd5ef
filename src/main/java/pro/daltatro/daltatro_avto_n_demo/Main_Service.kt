package pro.daltatro.daltatro_avto_n_demo

import android.content.SharedPreferences
import android.net.wifi.WifiManager

val APP_SETTINGS = "app_settings"
var appSettings: SharedPreferences? = null

val try_connection_times = 3
val time_period_between_connect = 30000L
val connect_google = 8000
val chek_wifi_period = 20000L
val get_gps_period = 30000L
val chek_device_time = 25000L
val min_before_chek_start = 2L
val time_find_gps = 300000
val get_device_log_time = 30000L
val devices_connect_time = 15000
val start_send_time = 10000L
val start_receive_time = 1000L
val start_send_server_time = 4000L
val login = "daltatro"
val pass = "YOUR_PASSWORD"
/**
 * The values ascend, so index 0 gives 0 and index 4 gives 30.
 */
val i_sp_otsr = arrayOf(0, 5, 10, 15, 30, 60, 120)
var vib = longArrayOf(1000L, 500L, 0L, 0L, 0L)
/**
 * Starts as null and stays null until a reservation is stored here.
 */
var mReservation: WifiManager.LocalOnlyHotspotReservation? = null
