/*
 * Returns get_lasttimesended for the serial with the key sentserver2.
 */
package pro.daltatro.daltatro_avto_n_demo

import android.database.sqlite.SQLiteDatabase

suspend fun getLastSentServer2(service: main_Service, serial: String, db: SQLiteDatabase): String =
    service.get_lasttimesended(serial, "sentserver2", db)
