package pro.daltatro.daltatro_avto_n_demo

/**
 * i must be a valid index into every per-device list passed here.
 */
private suspend fun MainActivity.runParam(i: Int) {
    getParam(
        l_s_id[i],
        l_s_serial[i],
        i,
        l_b_rs485[i],
        l_alert_connection[i],
        l_i_allfine[i],
    )
}

/**
 * Fills card i of main_creation with its newest stored reading.
 */
suspend fun device_task(activity: MainActivity, i: Int) = activity.runParam(i)
