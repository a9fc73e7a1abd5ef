/*
 * Creates and migrates the app's SQLite schema of five tables: devices, per-reading device logs,
 * GPS fixes, radio devices and radio device logs. All table and column names sit in the companion
 * object so that query code can share them. device_archive also writes some of these names as
 * literals in its SQL, so renaming a column means changing both places. onCreate builds all five
 * tables on a fresh install. onUpgrade either adds the two radio tables for a database at version
 * 3, or drops the older tables and calls onCreate again.
 */
package pro.daltatro.daltatro_avto_n_demo

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * SQLiteOpenHelper calls onCreate or onUpgrade the first time readableDatabase or writableDatabase
 * is opened, by comparing DATABASE_VERSION with the version stored in the database file.
 */
class DBHelper(context: Context) :
    SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {
    override fun onCreate(db: SQLiteDatabase) {
        // One row per device, keyed by an autoincrement _id; serial has no UNIQUE constraint, so
        // nothing stops duplicate serials, and position is NOT NULL, so every insert must supply
        // it.
        db.execSQL("create table " + TABLE_DEVICES + "(" + KEY_ID + " integer primary key AUTOINCREMENT,"
                + KEY_SERIAL + " text," +
                KEY_NAME + " text," +
                KEY_IP + " text," +
                KEY_MEASURE + " INTEGER," +
                KEY_SEND + " INTEGER," + KEY_MODEL + " text," + KEY_POSITION + " INTEGER NOT NULL," + KEY_DATA_W + " INTEGER," + KEY_ALLFINE + " INTEGER)")
        // One row per received reading; time is read back by device_archive as epoch milliseconds
        // through Date(time) and filtered there with an inclusive BETWEEN range.
        db.execSQL("create table " + TABLE_DEVICE_LOG + "(" + KEY_ID + " integer primary key AUTOINCREMENT,"
                + KEY_SERIAL + " text,"
                + KEY_MODEL + " text,"
                + KEY_TIME + " INTEGER,"
                + KEY_TEMPERATURE + " REAL,"
                + KEY_HUMIDITY + " REAL,"
                + KEY_VOLTAGE + " REAL,"
                + KEY_RSSI + " INTEGER,"
                + KEY_LONGITUDE + " REAL,"
                + KEY_LATITUDE + " REAL,"
                + KEY_ALTITUDE + " REAL,"
                + KEY_BEARING + " REAL,"
                + KEY_SPEED + " REAL,"
                + KEY_GPSTIME + " INTEGER,"
                + KEY_SENTSERVER + " INTEGER,"
                + KEY_SENTSERVER2 + " INTEGER" + ")")

        // GPS fixes stored without any serial column, so a row here is not tied to a particular
        // device.
        db.execSQL(
            "create table " + TABLE_GPS_DATA + "(" + KEY_ID + " integer primary key AUTOINCREMENT,"
                    + KEY_TIME + " INTEGER,"
                    + KEY_SIGNAL + " text,"
                    + KEY_LONGITUDE + " REAL,"
                    + KEY_LATITUDE + " REAL,"
                    + KEY_ALTITUDE + " REAL,"
                    + KEY_BEARING + " REAL,"
                    + KEY_SPEED + " REAL,"
                    + KEY_GPSTIME + " INTEGER" + ")"
        )
        // Radio sensors attached to a device: serial holds the parent device's serial
        // (device_archive counts rows by it) and serial_radio holds the sensor's own serial.
        db.execSQL(
            "create table " + TABLE_DEVICES_RADIO + "(" + KEY_ID + " integer primary key AUTOINCREMENT,"
                    + KEY_SERIAL_RADIO + " text,"
                    + KEY_SERIAL + " text,"
                    + KEY_NAME + " text,"
                    + KEY_MODEL + " text,"
                    + KEY_POSITION + " INTEGER NOT NULL,"
                    + KEY_DATA_W + " INTEGER,"
                    + KEY_ALLFINE + " INTEGER" + ")"
        )

        // Mirrors device_log with serial_radio and parent_time added and model left out, so one
        // parent reading time can link to several radio sensor rows.
        db.execSQL("create table " + TABLE_DEVICE_RADIO_LOG + "(" + KEY_ID + " integer primary key AUTOINCREMENT,"
                + KEY_SERIAL_RADIO + " text,"
                + KEY_SERIAL + " text,"
                + KEY_PARENT_TIME + " INTEGER,"
                + KEY_TIME + " INTEGER,"
                + KEY_TEMPERATURE + " REAL,"
                + KEY_HUMIDITY + " REAL,"
                + KEY_VOLTAGE + " REAL,"
                + KEY_RSSI + " INTEGER,"
                + KEY_LONGITUDE + " REAL,"
                + KEY_LATITUDE + " REAL,"
                + KEY_ALTITUDE + " REAL,"
                + KEY_BEARING + " REAL,"
                + KEY_SPEED + " REAL,"
                + KEY_GPSTIME + " INTEGER,"
                + KEY_SENTSERVER + " INTEGER,"
                + KEY_SENTSERVER2 + " INTEGER" + ")")

    }

    /**
     * Reached only when the stored version is lower than DATABASE_VERSION; the branch is chosen by
     * the old version alone.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Only an exact version 3 takes this path: the existing tables and their rows are kept,
        // and only the two radio tables are added.
        if (oldVersion == 3) {
            // This DDL repeats the radio table definitions in onCreate, so a change to one must be
            // copied to the other or upgraded and fresh installs will differ.
            db.execSQL("create table " + TABLE_DEVICES_RADIO + "(" + KEY_ID + " integer primary key AUTOINCREMENT,"
                    + KEY_SERIAL_RADIO + " text,"
                    + KEY_SERIAL + " text,"
                    + KEY_NAME + " text,"
                    + KEY_MODEL + " text,"
                    + KEY_POSITION + " INTEGER NOT NULL,"
                    + KEY_DATA_W + " INTEGER,"
                    + KEY_ALLFINE + " INTEGER" + ")"
            )

            db.execSQL("create table " + TABLE_DEVICE_RADIO_LOG + "(" + KEY_ID + " integer primary key AUTOINCREMENT,"
                    + KEY_SERIAL_RADIO + " text,"
                    + KEY_SERIAL + " text,"
                    + KEY_PARENT_TIME + " INTEGER,"
                    + KEY_TIME + " INTEGER,"
                    + KEY_TEMPERATURE + " REAL,"
                    + KEY_HUMIDITY + " REAL,"
                    + KEY_VOLTAGE + " REAL,"
                    + KEY_RSSI + " INTEGER,"
                    + KEY_LONGITUDE + " REAL,"
                    + KEY_LATITUDE + " REAL,"
                    + KEY_ALTITUDE + " REAL,"
                    + KEY_BEARING + " REAL,"
                    + KEY_SPEED + " REAL,"
                    + KEY_GPSTIME + " INTEGER,"
                    + KEY_SENTSERVER + " INTEGER,"
                    + KEY_SENTSERVER2 + " INTEGER" + ")"
            )
        } else {
            // Any other old version loses all device, log and GPS rows: these tables are dropped
            // before onCreate rebuilds the schema.
            db.execSQL("drop table if exists $TABLE_DEVICES")
            db.execSQL("drop table if exists $TABLE_DEVICE_LOG")
            db.execSQL("drop table if exists $TABLE_GPS_DATA")
            // onCreate issues plain "create table" statements, which SQLite rejects if a table of
            // that name already exists.
            onCreate(db)
        }
    }

    /**
     * Plain vals rather than const, so they are read through the companion instance; the SQL in
     * this file is built by concatenating them.
     */
    companion object {
        /**
         * Raising this number makes every existing install run onUpgrade with its stored version
         * as oldVersion.
         */
        val DATABASE_VERSION = 4
        val DATABASE_NAME = "Daltatro_Db"

        val TABLE_DEVICES = "devices"
        val TABLE_DEVICES_RADIO = "devices_radio"
        val TABLE_GPS_DATA = "gps_data"
        val TABLE_DEVICE_LOG = "device_log"
        val TABLE_DEVICE_RADIO_LOG = "device_radio_log"

        /**
         * The _id name is the primary key column that Android's CursorAdapter requires in a
         * cursor.
         */
        val KEY_ID = "_id"
        val KEY_MODEL = "model"

        val KEY_SERIAL_RADIO = "serial_radio"

        val KEY_SERIAL = "serial"
        val KEY_IP = "IP"
        val KEY_MEASURE = "measure"
        val KEY_SEND = "send"
        val KEY_NAME = "name"
        val KEY_POSITION = "position"
        val KEY_DATA_W = "datawriting"
        val KEY_ALLFINE = "allfine"

        val KEY_TIME = "time" // time of receiving data from sensor

        val KEY_PARENT_TIME = "parent_time" // time of corresponding record in TABLE_DEVICE_LOG (radio)


        /**
         * Stored as text in gps_data, unlike the numeric coordinate columns beside it.
         */
        val KEY_SIGNAL = "signal_gps"
        val KEY_TEMPERATURE = "temperature"
        val KEY_HUMIDITY = "humidity"
        val KEY_VOLTAGE = "voltage"


        val KEY_RSSI = "rssi"
        val KEY_LONGITUDE = "longitude"
        val KEY_LATITUDE = "latitude"
        val KEY_ALTITUDE = "altitude"
        val KEY_BEARING = "bearing"
        val KEY_SPEED = "speed"
        val KEY_GPSTIME = "gpstime"
        val KEY_SENTSERVER = "sentserver"
        val KEY_SENTSERVER2 = "sentserver2"
    }
}
