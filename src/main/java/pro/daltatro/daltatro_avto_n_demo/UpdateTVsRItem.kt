/*
 * Reads the serial and status entries at index i and passes both to getParam.
 */
package pro.daltatro.daltatro_avto_n_demo

suspend fun updateTVsRItem(deviceMainRadio: device_main_radio, i: Int) {
    val sid = deviceMainRadio.l_s_serial_r[i]
    val idev = deviceMainRadio.l_i_allfine[i]
    deviceMainRadio.getParam(sid, i, idev)
}
