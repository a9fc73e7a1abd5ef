package pro.daltatro.daltatro_avto_n_demo

import android.content.ContentValues
import android.content.Context
import android.content.SharedPreferences
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async

import org.json.JSONArray

/**
 * Handles one batch of RS485 sensors. On entry ids holds the radio IDs already stored. Each
 * matched ID is removed from it, and whatever is left is switched off after the loop. sensor_added
 * is set when a sensor is inserted. Returns the result of sendBroadcast.
 */
suspend fun putDataR485(scope: CoroutineScope, sensors_rs485: JSONArray, thread: main_Service.HttpResponseThread, ids: MutableList<String>, sSerial: String, mainService: main_Service, cTime: Long, mDevice: String,
                        mSettings: SharedPreferences, sensor_added: Ref.BooleanRef): Boolean {
    val count_sensors = sensors_rs485.length()
    // The hub's own status: the last sensor's, but an alarm (1) of any sensor in the batch stays.
    val hubValues = ContentValues()
    if (count_sensors>0) {
        for (i in 0 until count_sensors) {
            val sensor = sensors_rs485.getJSONObject(i)
            val id = sensor.getString("id")
            val radioName = sensor.getString("name")
            val model = thread.get_model_by_num(sensor.getInt("model"))
            // This check runs before the ids lookup, so ID "0" is neither updated nor inserted.
            if (id == "0") continue  // нулевой элемент пропускаем всегда
            if (ids.contains(id)) {     // если такой ID уже существует в таблице - то удаляем его из списка
                ids.remove(id)
                val sName = "${sSerial}settings_radio$id"
                val rSettings: SharedPreferences = mainService.getSharedPreferences(sName, Context.MODE_PRIVATE)
                val enable_alerts = rSettings.getBoolean("enable_alerts", false)
                // Converts minutes to milliseconds, e.g. 5 min → 5*1000*60 = 300000 ms. A value of
                // 0 means "no repeat".
                val alert_repeat = (rSettings.getInt("alert_repeat", 0) * 1000 * 60).toLong() // перехлдим в милисекунды из минут
                val t_alert_time = rSettings.getLong("t_alert_time", 0) // момент подачи сигнала для температуры
                val h_alert_time = rSettings.getLong("h_alert_time", 0) // момент подачи сигнала для влажности
                // подгружаем алерты
                val mSettingsEn = rSettings.edit()  // для запоминания времени уведомлений
                // When a threshold is unset, the defaults are -100..100 °C and 0..100 %RH.
                val t_j_min = rSettings.getFloat("low_tempr_alert", -100.0f)
                val t_j_max = rSettings.getFloat("hi_tempr_alert", 100.0f)
                val h_j_min = rSettings.getFloat("low_humid_alert", 0.0f)
                val h_j_max = rSettings.getFloat("hi_humid_alert", 100.0f)

                val new_t = thread.get_last_param_r(id, "temperature",thread.db_w)
                val new_h = thread.get_last_param_r(id, "humidity",thread.db_w)
                val name = thread.get_name_r(id, thread.db_w)
                val alert_t = new_t > t_j_max || new_t < t_j_min
                // Humidity is only judged when model.second is true. Otherwise alert_h stays
                // false.
                val alert_h = (model.second && (new_h > h_j_max || new_h < h_j_min))
                //устанавливаем новые данные позиции в БД
                val initialValues = ContentValues()
                if (enable_alerts) {
                    // KEY_ALLFINE values: 2 means both readings are in range, 1 means at least one
                    // is out, 3 means alerts are disabled. New sensors also get 3.
                    if (!alert_t && !alert_h) initialValues.put(DBHelper.KEY_ALLFINE, 2) else initialValues.put(DBHelper.KEY_ALLFINE, 1)
                    //если алерт температуры, подаем сигнал
                    if (alert_t) {
                        // With a repeat interval set, signal once more than alert_repeat has
                        // passed since the last signal, e.g. last 1000000 + 300000 → cTime must
                        // exceed 1300000. With repeat 0, signal only once, while t_alert_time is
                        // still 0.
                        if ((cTime > (t_alert_time + alert_repeat) && alert_repeat != 0L) || (alert_repeat == 0L && t_alert_time == 0L)) {
                            val messagesb = "Температура НЕ в норме: $new_t С"
                            // Notification ID is the serial from index 6, then "2", then id,
                            // parsed as Int. toInt throws if the result is not a valid Int. The
                            // same ID is used to cancel it when the reading returns to normal.
                            mainService.showNotification_device(
                                messagesb,
                                (thread.serial!!.substring(6) + "2" + id).toInt(),
                                name
                            )
                            mSettingsEn.putLong(
                                "t_alert_time",
                                cTime
                            ).apply()   // запоминаем время отправки оповещения для привязки следующего
                            val messagegsm =
                                "Alarm!\nt=" + new_t + "°C\n(" + t_j_min + "°С..." + t_j_max + "°С)\ns/n: " + thread.serial + "\n" + mDevice + " \n radio device: " + id + ", " + name
                            if (mSettings.getBoolean("send_sms", false)) {
                                // An SMS goes to each of tel1..tel3 that is non-empty, only when
                                // send_sms is on.
                                if (!(thread.appSettings.getString("tel1", "") == ("")))
                                    mainService.sms_send(
                                        thread.appSettings.getString("tel1", ""),
                                        messagegsm
                                    )
                                if (!(thread.appSettings.getString("tel2", "") == ("")))
                                    mainService.sms_send(
                                        thread.appSettings.getString("tel2", ""),
                                        messagegsm
                                    )
                                if (!(thread.appSettings.getString("tel3", "") == ("")))
                                    mainService.sms_send(
                                        thread.appSettings.getString("tel3", ""),
                                        messagegsm
                                    )
                            }
                        }
                    } else {
                        // Resetting to 0 lets the next breach signal at once, for both repeat
                        // modes.
                        mSettingsEn.putLong("t_alert_time", 0)
                            .apply() // температура в норме - сбрасываем время последнего сигнала
                        mainService.notificationManager?.cancel((thread.serial!!.substring(6) + "2" + id).toInt())
                    }
                    // если алерт влажности, подаем сигнал
                    if (alert_h) {
                        // Same timing rule as for temperature, using h_alert_time.
                        if ((cTime > (h_alert_time + alert_repeat) && alert_repeat != 0L) || (alert_repeat == 0L && h_alert_time == 0L)) {
                            val messagesb = "Влажность НЕ в норме: " + new_h.toInt() + " %RH"
                            // "3" keeps the humidity notification ID apart from the temperature
                            // one. It is cancelled with the same ID when the reading returns to
                            // normal.
                            mainService.showNotification_device(
                                messagesb,
                                (sSerial.substring(6) + "3" + id).toInt(),
                                mDevice
                            )
                            mSettingsEn.putLong(
                                "h_alert_time",
                                cTime
                            ).apply()   // запоминаем время для привязки следующего
                            val messagegsm =
                                "Alarm!\nRH=" + new_h.toInt() + "%\n(" + h_j_min.toInt() + "%..." + h_j_max.toInt() + "%)\ns/n: " + sSerial + "\n" + mDevice + " \n radio device: " + id + ", " + name
                            if (mSettings.getBoolean("send_sms", false)) {
                                if (!(thread.appSettings.getString("tel1", "") == ("")))
                                    mainService.sms_send(
                                        thread.appSettings.getString("tel1", ""),
                                        messagegsm
                                    )
                                if (!(thread.appSettings.getString("tel2", "") == ("")))
                                    mainService.sms_send(
                                        thread.appSettings.getString("tel2", ""),
                                        messagegsm
                                    )
                                if (!(thread.appSettings.getString("tel3", "") == ("")))
                                    mainService.sms_send(
                                        thread.appSettings.getString("tel3", ""),
                                        messagegsm
                                    )
                            }
                        }
                    } else {
                        mSettingsEn.putLong("h_alert_time", 0)
                            .apply() // влажность в норме - сбрасываем время последнего сигнала
                        mainService.notificationManager?.cancel((sSerial.substring(6) + "3" + id).toInt())
                    }
                } else initialValues.put(DBHelper.KEY_ALLFINE, 3)
                // меняем статус устройства
                if (hubValues.getAsInteger(DBHelper.KEY_ALLFINE) != 1) hubValues.put(DBHelper.KEY_ALLFINE, initialValues.getAsInteger(DBHelper.KEY_ALLFINE))
                thread.db_w.updateWithOnConflict(
                    DBHelper.TABLE_DEVICES, hubValues,
                    DBHelper.KEY_SERIAL + "=?", arrayOf(thread.serial.toString()), SQLiteDatabase.CONFLICT_IGNORE
                )
                // меняем данные о радиодатчике
                initialValues.put(DBHelper.KEY_MODEL, model.first)  // вставляем модель
                // The devices table got only KEY_ALLFINE (through hubValues); the sensor's row also
                // gets KEY_MODEL.
                thread.db_w.updateWithOnConflict(
                    DBHelper.TABLE_DEVICES_RADIO, initialValues,
                    DBHelper.KEY_SERIAL + "=? AND " + DBHelper.KEY_SERIAL_RADIO + "=?", arrayOf(thread.serial.toString(), id), SQLiteDatabase.CONFLICT_IGNORE
                )
            } else {  // если такой ID еще не существует в таблице - то добавляем
                // Finds the highest position among this serial's rows whose allfine is not '0'.
                // The new sensor goes right after it, e.g. highest 4 → 5. With no such row it gets
                // 1.
                val newQuery = "SELECT position FROM devices_radio WHERE serial = ? AND allfine != '0' order by position DESC LIMIT 1"
                val newCursor: Cursor = thread.db_w.rawQuery(newQuery, arrayOf(thread.serial.toString()))
                var pos = 0
                if (newCursor.moveToFirst()) {
                    pos = newCursor.getInt(0)
                }
                val values = ContentValues()
                values.put(DBHelper.KEY_NAME, radioName)
                values.put(DBHelper.KEY_SERIAL, sSerial)
                values.put(DBHelper.KEY_SERIAL_RADIO, id)
                values.put(DBHelper.KEY_ALLFINE, 3)
                values.put(DBHelper.KEY_DATA_W, 0)
                values.put(DBHelper.KEY_POSITION, pos + 1)
                values.put(DBHelper.KEY_MODEL, model.first)
                thread.db_w.insert(DBHelper.TABLE_DEVICES_RADIO, null, values)
                newCursor.close()
                // A new sensor changes the tile count, so the broadcast below asks for "recreate".
                sensor_added.element = true
            }
        } //конец цикла по датчикам

    } //конец массив не пустой


    // все радиодатчики которых по уникальному идентификатору не нашли - переводим в off (или другое значение)
    if (!ids.isEmpty()) {
        // These IDs were stored but absent from this batch.
        thread.make_old_ids_off(ids, thread.db_w)
    }

    //отсылаем данные для отрисовки плитки (не важно каких она для датчика, GPS или таблицы)
    val last_params:Deferred <MutableList<String>> =
        scope.async(Dispatchers.Default){
        // Runs on Dispatchers.Default. The result is awaited before the intent is sent, so
        // last_params is always filled.
        getLastData(mainService, sSerial, thread)
    }

    // если датчики не добавлялись и не пропадали - достаточно обновить таблицу, иначе её нужно пересоздать
    thread.intent.putStringArrayListExtra("last_params", last_params.await() as ArrayList<String>)
    // "yes" only when no sensor vanished and none was added. Either change requires "recreate".
    if (ids.isEmpty() && (!sensor_added.element)) {
        thread.intent.putExtra("need_update", "yes")
    } else {
        thread.intent.putExtra("need_update", "recreate")
    }
    thread.intent.putExtra("need_count", "no")
    // LocalBroadcastManager returns true only if at least one receiver matched the intent.
    return LocalBroadcastManager.getInstance(mainService.context).sendBroadcast(thread.intent)
}
