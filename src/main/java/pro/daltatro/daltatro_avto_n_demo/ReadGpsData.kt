/*
 * Passes the time and the thread's db_w connection straight to main_Service.read_gps_data.
 */
package pro.daltatro.daltatro_avto_n_demo

/**
 * Reads GPS data for time t through the thread's db_w connection.
 */
suspend fun readGpsData(mainService: main_Service, t: Long, thread: main_Service.HttpResponseThread):List<String>  {
    return mainService.read_gps_data(t, thread.db_w)
}
