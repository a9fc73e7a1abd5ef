/*
 * Writes rows of strings, doubles or ints as separator-delimited lines to a file in a folder under
 * external storage. The file and its writer are not opened up front: the first writeLine call
 * opens them through createCsvFileIfDontExists, which all four writeLine overloads share. Each row
 * is flushed as soon as it is written, and close releases the writer and then the file stream
 * beneath it.
 */
package pro.daltatro.daltatro_avto_n_demo

import android.os.Environment
import android.util.Log

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStreamWriter

/**
 * The separator defaults to SEMICOLON_SEPARATOR, and COMMA_SEPARATOR is the other constant offered
 * for it.
 */
class WriteCSVHelper(
    private var folderName: String, private var fileName: String,
    private var separator: String = SEMICOLON_SEPARATOR
) {
    /**
     * Stays null until createCsvFile succeeds, and that null is the signal
     * createCsvFileIfDontExists checks to decide whether to create the file.
     */
    private var outputStreamWriter: OutputStreamWriter? = null
    private var fileOutputStream: FileOutputStream? = null

    companion object {
        const val SEMICOLON_SEPARATOR = ";"
        const val COMMA_SEPARATOR = ","
    }

    private fun createCsvFile() {
        var file = File(Environment.getExternalStorageDirectory().toString() + "/" + folderName)
        if (!file.mkdir()) {
            file.mkdir() // создаем каталог
        }

        val path: String = file.path
        // The extension depends on the name, so fileName "Error1" gives folder/Error1.txt while
        // "log" gives folder/log.csv.
        val filePath: String = if (fileName.startsWith("Er"))
            "$path/$fileName.txt" // полный путь с именем файла
        else
            "$path/$fileName.csv" // полный путь с именем файла
        file = File(filePath)
        try {
            file.createNewFile()
            // FileOutputStream opens without append, so an existing file with the same name is
            // overwritten from the start.
            fileOutputStream = FileOutputStream(file)
            outputStreamWriter = OutputStreamWriter(fileOutputStream)
        } catch (e: IOException) {
            e.printStackTrace()
            Log.d("csv", e.toString())
            // Rethrown so that createCsvFileIfDontExists can turn the failure into a false result.
            throw e
        }
    }

    /**
     * Returns true when the writer already exists or was just created. On an IOException it
     * returns false and leaves the writer null, so the next writeLine tries to create the file
     * again.
     */
    private fun createCsvFileIfDontExists(): Boolean {
        if (null == outputStreamWriter) {
            try {
                createCsvFile()
            } catch (e: IOException) {
                e.printStackTrace()
                Log.d("csv", e.toString())
                return false
            }
        }
        return true
    }

    fun writeLine(csvText: Array<String>): Boolean {
        if (!createCsvFileIfDontExists()) {
            return false
        }
        // Every item is followed by the separator, so ["a", "b"] with ";" becomes "a;b;" and then
        // a newline.
        val buffer = StringBuilder()
        for (item: String in csvText) {
            buffer.append(item + separator)
        }
        try {
            outputStreamWriter!!.append(buffer.toString())
            outputStreamWriter!!.append("\n")
            // Flushing after every row puts each line in the file even if close is never called.
            outputStreamWriter!!.flush()
        } catch (e: IOException) {
            e.printStackTrace()
            Log.d("csv", e.toString())
            return false
        }
        return true
    }

    fun writeLine(csvText: ArrayList<String>): Boolean {
        if (!createCsvFileIfDontExists()) {
            return false
        }
        val buffer = StringBuilder()
        for (item: String in csvText) {
            buffer.append(item + separator)
        }
        try {
            outputStreamWriter!!.append(buffer.toString())
            outputStreamWriter!!.append("\n")
            outputStreamWriter!!.flush()
        } catch (e: IOException) {
            e.printStackTrace()
            Log.d("csv", e.toString())
            return false
        }
        return true
    }

    fun writeLine(csvText: DoubleArray): Boolean {
        if (!createCsvFileIfDontExists()) {
            return false
        }
        val buffer = StringBuilder()
        for (item: Double in csvText) {
            // Uses Double.toString, so 1.5 is written as "1.5;" and 2.0 as "2.0;".
            buffer.append(item.toString() + separator)
        }
        try {
            outputStreamWriter!!.append(buffer.toString())
            outputStreamWriter!!.append("\n")
            outputStreamWriter!!.flush()
        } catch (e: IOException) {
            e.printStackTrace()
            Log.d("csv", e.toString())
            return false
        }
        return true
    }

    fun writeLine(csvText: IntArray): Boolean {
        if (!createCsvFileIfDontExists()) {
            return false
        }
        val buffer = StringBuilder()
        for (item: Int in csvText) {
            buffer.append(item.toString() + separator)
        }
        try {
            outputStreamWriter!!.append(buffer.toString())
            outputStreamWriter!!.append("\n")
            outputStreamWriter!!.flush()
        } catch (e: IOException) {
            e.printStackTrace()
            Log.d("csv", e.toString())
            return false
        }
        return true
    }

    /**
     * Closes the writer before the stream. If closing the writer fails, the method returns false
     * without trying the stream. If nothing was ever written, both are null and it returns true.
     */
    fun close(): Boolean {
        try {
            outputStreamWriter?.close()
        } catch (e: IOException) {
            e.printStackTrace()
            return false
        }
        try {
            fileOutputStream?.close()
        } catch (e: IOException) {
            e.printStackTrace()
            Log.d("csv", e.toString())
            return false
        }

        return true
    }
}
