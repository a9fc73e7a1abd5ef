package pro.daltatro.daltatro_avto_n_demo

/**
 * Shared string keys; the writer and the reader must use the identical constant.
 */
const val FROM_TIME = "from_time"
const val TILL_TIME = "till_time"
const val S_ID = "id"
const val S_NAME = "name"
const val S_SERIAL = "serial"
const val S_SERIAL_R = "serial_r"
const val HUMID_TRUE = "device_with_humid"
const val NOW_TIME = "now_time"
