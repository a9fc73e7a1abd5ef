/*
 * Fetches the latest stored readings for a serial by passing it to the service's get_last_data,
 * with true and the thread's db_w handle.
 */
package pro.daltatro.daltatro_avto_n_demo

import pro.daltatro.daltatro_avto_n_demo.main_Service.HttpResponseThread

suspend fun getLastData(service: main_Service,
                        s_serial: String,
                        thread: HttpResponseThread
): ArrayList<String> {
    return service.get_last_data(s_serial, true, thread.db_w)
}
