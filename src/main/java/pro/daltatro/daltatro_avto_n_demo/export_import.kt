/*
 * Backs up and restores the app's device database and its shared-preference files by copying them
 * between the app's private data directory and a DaltatroMobile folder in external storage. Both
 * buttons go through permissions, which on newer Android checks storage access first. Export runs
 * exportFiles and then copies the database. Import first asks for confirmation, copies the
 * database back, and only then runs importFiles. The preference files to copy are found by reading
 * the devices table, so import reads the just-restored database to learn which files to bring
 * back. The sd folder set in onCreate is shared by every copy step, and a successful import ends
 * by exiting the process.
 */
package pro.daltatro.daltatro_avto_n_demo

import android.Manifest
import android.app.AlertDialog
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.util.Log
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import pro.daltatro.daltatro_avto_n_demo.DBHelper.Companion.KEY_ID
import pro.daltatro.daltatro_avto_n_demo.DBHelper.Companion.KEY_SERIAL
import pro.daltatro.daltatro_avto_n_demo.DBHelper.Companion.KEY_SERIAL_RADIO

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException

class export_import : AppCompatActivity() {
    /**
     * Root data directory. Every private path below is built relative to it, and java.io.File
     * collapses the doubled slashes in those paths.
     */
    var data = Environment.getDataDirectory()
    /**
     * Backup folder, assigned in onCreate. All copy methods dereference it with !!, so they must
     * only run after onCreate.
     */
    var sd: File? = null
    var dbHelper: DBHelper? =null
    var b_only_one_device : Boolean? = null
    var ch_only_one_device : CheckBox?= null

    private var mIdtheme: SharedPreferences? = null

    /**
     * The activity itself, used as the Context for permission checks and toasts.
     */
    val context: Context = this

    /**
     * Recreates the activity, which runs onCreate and its button wiring again.
     */
    fun reload() {
        recreate()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_export_import)
        var actionBar = supportActionBar
        actionBar!!.setHomeButtonEnabled(true)
        actionBar.setDisplayHomeAsUpEnabled(true)
        setTitle("Бэкап и восстановление")

        // External-storage folder that receives the backup and is read back on import. Export
        // creates it if it is missing.
        sd = File(Environment.getExternalStorageDirectory().toString() + "/DaltatroMobile")
        var tv = findViewById<TextView>(R.id.textView6)
        tv.setText("Бэкап осуществляется в (из) папку DaltatroMobile внутреннего хранилища.\n\n" +
                "Используется для резервного копирования даннных по всем устройствам (экспорт).\n\n"+
                "При переносе папки DaltatroMobile (после экспорта) на новый телефон (во внутреннее хранилище)\n" +
                "можно импортировать настройки всех устройств на новый телефон.")

        var b_export_data = findViewById<Button>(R.id.b_export_data)
        var b_import_data = findViewById<Button>(R.id.b_import_data)

        // Export goes straight to the permission check, while import must first pass the
        // confirmation dialog.
        val onClick = View.OnClickListener { v ->
            when (v.id) {
                R.id.b_export_data -> permissions(1)
                R.id.b_import_data -> really_import()
            }
        }
        b_export_data.setOnClickListener(onClick)
        b_import_data.setOnClickListener(onClick)
    }

    /**
     * The home arrow leaves the same way as the back button. Every item, handled or not, reports
     * true.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                about_program().back_activity(this)
                finish()
                return true
            }
        }
        return true
    }

    override fun onBackPressed() {
        about_program().back_activity(this)
        finish()
    }


    /**
     * exp_imp chooses the operation: 1 exports and any other value imports. Below API 23 storage
     * access needs no runtime grant, so the operation runs at once. From 23 on, both read and
     * write must already be granted; otherwise this call only issues the request for both and does
     * not run the operation.
     */
    fun permissions(exp_imp : Int){
        var permissionCheck_read = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE)
        var permissionCheck_write = ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        if(Build.VERSION.SDK_INT >= 23){
            if(permissionCheck_write == PackageManager.PERMISSION_GRANTED && permissionCheck_read == PackageManager.PERMISSION_GRANTED) {
                if(exp_imp == 1) {
                exportDatabase()
                } else { importDatabase() }
            } else {
                ActivityCompat.requestPermissions(this,
                        arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE), MY_PERMISSIONS_REQUEST_READ)
            }
        } else {
            if(exp_imp == 1) {
                exportDatabase()
            } else { importDatabase() }
        }
    }


    /**
     * Shows a non-cancelable yes/no dialog warning that current data will be replaced and the app
     * closed. Only the yes button goes on to permissions(0), and no does nothing.
     */
    protected fun really_import(){

        val layoutView = LayoutInflater.from(this@export_import).inflate(R.layout.really_delete_or_clean, null)

        val tv = layoutView.findViewById<TextView>(R.id.tv_really)
        val tv_info = "Вы действительно хотите импортировать новые данные?\n" + "Текущие данные по всем устройствам будут утеряны.\n" +
                "После импорта приложение будет закрыто,\n"+"необходимо зайти в него заново."
        tv.text = tv_info

        val alertDialogBuilder = AlertDialog.Builder(this@export_import)
        alertDialogBuilder.setView(layoutView)
        alertDialogBuilder.setCancelable(false)
                .setPositiveButton("ДА") { dialog, id ->
                    permissions(0)
                }
                .setNegativeButton("НЕТ") { dialog, id ->
                }

        val alertDialog = alertDialogBuilder.create()
        alertDialog.show()
    }


    /**
     * Copies preference files out to sd: first app_settings.xml, then mysettings<id>.xml for each
     * device row, and for rs485 devices one file per radio entry. Each copy has its own try block,
     * so one failure shows a toast and the rest continue. For example, id 7 maps
     * shared_prefs/mysettings7.xml to DaltatroMobile/mysettings7.ane.
     */
    fun exportFiles(){
        var file_in : File
        var file_out : File

        // mkdir creates only the DaltatroMobile level itself, directly under the external storage
        // root.
        if (!sd!!.exists()) {
            sd!!.mkdir()
        }

        //app_settings
        try {
            val filein_app_settings = "//data//" + "pro.daltatro.daltatro_avto_n_demo" + "//shared_prefs//app_settings.xml"
            val fileout_app_settings = "app_settings.ane"

            file_in = File(data, filein_app_settings)
            file_out = File(sd, fileout_app_settings)

            val inChannel = FileInputStream(file_in).channel
            val outChannel = FileOutputStream(file_out).channel
            // transferFrom, from position 0 for the whole input size, copies the file in one call.
            // FileOutputStream has already truncated the target, so an older backup is fully
            // replaced.
            outChannel.transferFrom(inChannel, 0, inChannel.size())
            inChannel.close()
            outChannel.close()

        } catch (e: Exception) {
            Log.d("Files" + "app_settings", e.toString())
            Toast.makeText(context, "Ошибка файлов app_settings", Toast.LENGTH_LONG).show()
        }

        //База устройств
        val dbHelper = DBHelper(this)
        val db = dbHelper.readableDatabase

        // All columns and all rows of the devices table. Its rows decide which per-device files
        // are copied.
        val cursor = db.query(DBHelper.TABLE_DEVICES, null, null, null, null, null, null)
            // An empty devices table skips every per-device copy and shows the no-database toast
            // from the else branch. app_settings has already been copied by then.
            if (cursor.moveToFirst()) {
                var id_index = cursor.getColumnIndex(KEY_ID)
                var model_index = cursor.getColumnIndex(DBHelper.KEY_MODEL)
                cursor.moveToFirst()
                // The loop is bounded by this counter rather than by the result of moveToNext.
                // With 3 rows it runs for counts 1, 2 and 3 and stops when 3 < 3 fails.
                var cicle_index_cursor_cnt : Int =0
                var cursor_count = cursor.count
                if(cursor_count > 0){
                do {
                    cicle_index_cursor_cnt ++

                    var id = cursor.getString(id_index)
                    var model = cursor.getString(model_index)
                    val serial = cursor.getString(cursor.getColumnIndex(KEY_SERIAL))

                    //Настройки c базы устройств
                try {
                    val filein_mysettings = "//data//" + "pro.daltatro.daltatro_avto_n_demo" + "//shared_prefs//mysettings" + id + ".xml"
                    val fileout_mysettings = "mysettings" + id + ".ane"

                    file_in = File(data, filein_mysettings)
                    file_out = File(sd, fileout_mysettings)
                    // checkInside throws if the id-based name resolves outside shared_prefs or sd.
                    // That sends control to the catch block and skips this file.
                    checkInside(File(data, "//data//" + "pro.daltatro.daltatro_avto_n_demo" + "//shared_prefs"), file_in)
                    checkInside(sd!!, file_out)

                    // A device without a settings file is skipped without a message.
                    if (file_in.exists()) {
                        val inChannel = FileInputStream(file_in).channel
                        val outChannel = FileOutputStream(file_out).channel
                        outChannel.transferFrom(inChannel, 0, inChannel.size())
                        inChannel.close()
                        outChannel.close()
                    }

                } catch (e: Exception) {
                    Log.d("Files" + serial, e.toString())
                    Toast.makeText(context, "Ошибка файлов " + serial, Toast.LENGTH_LONG).show()
                }

                //Настройки радио если устройство радио
                if(model.equals("rs485")){
                val cursor_radio = db.rawQuery("SELECT serial_radio from devices_radio WHERE serial = ?", arrayOf("$serial"))
                if (cursor_radio.moveToFirst()) {
                    do {
                        var serial_radio =
                                cursor_radio.getString(cursor_radio.getColumnIndex(KEY_SERIAL_RADIO))

                        try {
                            val filein_mysettings =
                                    "//data//" + "pro.daltatro.daltatro_avto_n_demo" + "//shared_prefs//" + serial + "settings_radio" + serial_radio + ".xml"
                            val fileout_mysettings =
                                    serial + "settings_radio" + serial_radio + ".ane"

                            file_in = File(data, filein_mysettings)
                            file_out = File(sd, fileout_mysettings)
                            checkInside(File(data, "//data//" + "pro.daltatro.daltatro_avto_n_demo" + "//shared_prefs"), file_in)
                            checkInside(sd!!, file_out)

                            if (file_in.exists()) {
                                val inChannel = FileInputStream(file_in).channel
                                val outChannel = FileOutputStream(file_out).channel
                                outChannel.transferFrom(inChannel, 0, inChannel.size())
                                inChannel.close()
                                outChannel.close()
                            }

                        } catch (e: Exception) {
                            Log.d("Files" + serial + "radio" + serial_radio, e.toString())
                            Toast.makeText(context, "Ошибка файлов " + serial + "radio" + serial_radio, Toast.LENGTH_LONG).show()
                        }

                    } while (cursor_radio.moveToNext())
                }
                cursor_radio.close()
            }

            // Advances for the next pass. The counter check below, not this call, ends the loop.
            cursor.moveToNext()
            } while (cicle_index_cursor_cnt < cursor_count)
            }
            cursor.close()
            dbHelper.close()
        } else { cursor.close(); dbHelper.close(); Toast.makeText(getApplicationContext(), "Нет базы", Toast.LENGTH_LONG).show() }
    }

    /**
     * Mirror of exportFiles with the same name pairs, but it reads from the .ane file in sd and
     * overwrites the private .xml. It runs after importDatabase has restored the database, so the
     * device list read here is the imported one.
     */
    fun importFiles(){
        var file_in : File
        var file_out : File

        //app_settings
        try {
            val filein_app_settings = "//data//" + "pro.daltatro.daltatro_avto_n_demo" + "//shared_prefs//app_settings.xml"
            val fileout_app_settings = "app_settings.ane"

            file_in = File(data, filein_app_settings)
            file_out = File(sd, fileout_app_settings)

            // Direction is reversed from export: file_out is the source and file_in the
            // destination.
            val inChannel = FileInputStream(file_out).channel
            val outChannel = FileOutputStream(file_in).channel
            outChannel.transferFrom(inChannel, 0, inChannel.size())
            inChannel.close()
            outChannel.close()

        } catch (e: Exception) {
            Log.d("Files imp" + "app_settings", e.toString())
            Toast.makeText(context, "Ошибка импорта файлов app_settings", Toast.LENGTH_LONG).show()
        }

        //База устройств
        val dbHelper = DBHelper(this)
        val db = dbHelper.readableDatabase

        val cursor = db.query(DBHelper.TABLE_DEVICES, null, null, null, null, null, null)
        if (cursor.moveToFirst()) {
            var id_index = cursor.getColumnIndex(KEY_ID)
            cursor.moveToFirst()
            var cursor_count = cursor.count
            if(cursor_count > 0){
                var cicle_index_cursor_cnt : Int =0
                do {
                    cicle_index_cursor_cnt ++

                    var id = cursor.getString(id_index)

                    val serial = cursor.getString(cursor.getColumnIndex(KEY_SERIAL))
                    var model = cursor.getString(cursor.getColumnIndex(DBHelper.KEY_MODEL))

                    //Настройки c базы устройств
                    try {
                        val filein_mysettings = "//data//" + "pro.daltatro.daltatro_avto_n_demo" + "//shared_prefs//mysettings" + id + ".xml"
                        val fileout_mysettings = "mysettings" + id + ".ane"

                        file_in = File(data, filein_mysettings)
                        file_out = File(sd, fileout_mysettings)
                        checkInside(File(data, "//data//" + "pro.daltatro.daltatro_avto_n_demo" + "//shared_prefs"), file_in)
                        checkInside(sd!!, file_out)

                        // Unlike export, there is no existence check here. A device missing from
                        // the backup throws, which shows an error toast for that serial and moves
                        // on to the next device.
                        val inChannel = FileInputStream(file_out).channel
                        val outChannel = FileOutputStream(file_in).channel
                        outChannel.transferFrom(inChannel, 0, inChannel.size())
                        inChannel.close()
                        outChannel.close()

                    } catch (e: Exception) {
                        Log.d("Files imp" + serial, e.toString())
                        Toast.makeText(context, "Ошибка импорта файлов " + serial, Toast.LENGTH_LONG).show()
                    }
                    if(model.equals("rs485")){
                        val cursor_radio = db.rawQuery("SELECT serial_radio from devices_radio WHERE serial = ?", arrayOf("$serial"))
                        if (cursor_radio.moveToFirst()) {
                            do {
                                var serial_radio = cursor_radio.getString(cursor_radio.getColumnIndex(KEY_SERIAL_RADIO))

                                try {
                                    val filein_mysettings = "//data//" + "pro.daltatro.daltatro_avto_n_demo" + "//shared_prefs//" + serial + "settings_radio" + serial_radio + ".xml"
                                    val fileout_mysettings = serial + "settings_radio" + serial_radio + ".ane"

                                    file_in = File(data, filein_mysettings)
                                    file_out = File(sd, fileout_mysettings)
                                    checkInside(File(data, "//data//" + "pro.daltatro.daltatro_avto_n_demo" + "//shared_prefs"), file_in)
                                    checkInside(sd!!, file_out)

                                    val inChannel = FileInputStream(file_out).channel
                                    val outChannel = FileOutputStream(file_in).channel
                                    outChannel.transferFrom(inChannel, 0, inChannel.size())
                                    inChannel.close()
                                    outChannel.close()

                                } catch (e: Exception) {
                                    Log.d("Files imp" + serial + "radio" + serial_radio, e.toString())
                                    Toast.makeText(context, "Ошибка импорта файлов " + serial + "radio" + serial_radio, Toast.LENGTH_LONG).show()
                                }
                            } while (cursor_radio.moveToNext())
                        }
                        cursor_radio.close()
                    }
                    cursor.moveToNext()

                } while (cicle_index_cursor_cnt < cursor_count)
            }
            cursor.close()
            dbHelper.close()
            // Ends the process after a restore so the app is reopened and rereads the replaced
            // database and preferences, as the confirmation dialog warns. This is reached only
            // when the devices table had rows.
            System.exit(0)
        } else { cursor.close(); dbHelper.close(); Toast.makeText(getApplicationContext(), "Нет базы", Toast.LENGTH_LONG).show() }
    }



    /**
     * Preference files are copied before the database file. The success toast reflects only the
     * database copy, since exportFiles reports its own errors.
     */
    fun exportDatabase() {
        exportFiles()

        var file_in : File
        var file_out : File

        try {
            // Path of the SQLite file named by DBHelper.DATABASE_NAME, which is saved in sd as
            // Db_back.
            val filein_Db = "//data//" + "pro.daltatro.daltatro_avto_n_demo" + "//databases//" + DBHelper.DATABASE_NAME
            val fileout_Db = "Db_back"

                file_in = File(data, filein_Db)
                file_out = File(sd, fileout_Db)

                val inChannel = FileInputStream(file_in).channel
                val outChannel = FileOutputStream(file_out).channel
                outChannel.transferFrom(inChannel, 0, inChannel.size())
                inChannel.close()
                outChannel.close()

                Toast.makeText(context, "Экспорт выполнен", Toast.LENGTH_LONG).show()
            } catch (e: Exception) {
                Log.d("Main", e.toString())
                Toast.makeText(context, "Ошибка экспорта базы", Toast.LENGTH_LONG).show()
            }
    }

    /**
     * Restores the database file first. If that copy fails, the method returns and no preference
     * files are touched, because importFiles needs the restored device list.
     */
    fun importDatabase() {
        try {
            val filein_Db = "//data//" + "pro.daltatro.daltatro_avto_n_demo" + "//databases//" + DBHelper.DATABASE_NAME
            val fileout_Db = "Db_back"

            var file_in : File
            var file_out : File

            file_in = File(data, filein_Db)
            file_out = File(sd, fileout_Db)

             val inChannel = FileInputStream(file_out).channel
               val outChannel = FileOutputStream(file_in).channel
                outChannel.transferFrom(inChannel, 0, inChannel.size())
                inChannel.close()
                outChannel.close()
                Toast.makeText(context, "Импорт базы", Toast.LENGTH_LONG).show()
        } catch (e: Exception) {
            Toast.makeText(context, "Ошибка импорта базы", Toast.LENGTH_LONG).show()
            return
        }
        // Called only after a successful database copy.
        importFiles()
    }

    companion object {
        /**
         * Request code passed with the storage permission request.
         */
        private const val MY_PERMISSIONS_REQUEST_READ: Int = 1

        /**
         * Empties the given context's cache directory and also removes the directory itself
         * through deleteDir. Any exception is printed rather than thrown.
         */
        fun deleteCache(context: Context) {
            try {
                val dir = context.cacheDir
                deleteDir(dir)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        /**
         * Deletes depth-first: children are removed before their directory, since a non-empty
         * directory cannot be deleted. The first child that fails stops the walk and returns
         * false, leaving the rest in place. A plain file is deleted directly, while null or a path
         * that is neither a file nor a directory returns false.
         */
        fun deleteDir(dir: File?): Boolean {
            if (dir != null && dir.isDirectory) {
                val children = dir.list()
                for (i in children.indices) {
                    val success = deleteDir(File(dir, children[i]))
                    if (!success) {
                        return false
                    }
                }
                return dir.delete()
            } else if (dir != null && dir.isFile) {
                return dir.delete()
            } else {
                return false
            }
        }

        /**
         * Same base name as the app_settings.xml preferences file copied above.
         */
        const val APP_SETTINGS = "app_settings"
    }
    fun archiv(){
    }

    /**
     * Throws IOException unless the file's canonical path lies strictly inside base. Canonical
     * paths resolve .. and links before the check. The separator appended to base keeps a sibling
     * from passing: with base /x/DaltatroMobile, both /x/DaltatroMobileOld/a and base itself fail.
     */
    private fun checkInside(base: File, file: File) {
        if (!file.canonicalPath.startsWith(base.canonicalPath + File.separator)) {
            throw IOException("Invalid file name: " + file.name)
        }
    }
}
