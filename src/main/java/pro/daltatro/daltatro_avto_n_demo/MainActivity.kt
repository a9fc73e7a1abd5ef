package pro.daltatro.daltatro_avto_n_demo

const val HOTSPOT_SETTINGS_CLASS = "com.android.settings.TetherSettings"
const val SETTINGS_PACKAGE = "com.android.settings"
const val numberOfDevices = 10
const val size_params = 30f
const val renew_period = 10_000L
/**
 * Thirty-one days in milliseconds: 86400 × 31 × 1000 = 2,678,400,000, which fits in Long.
 */
const val millis_month = 86400L * 31 * 1000
