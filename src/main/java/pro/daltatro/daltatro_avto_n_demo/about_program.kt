/*
 * Shows an "about" screen with the app name, version and current year, and a text view whose links
 * respond to taps. Both the back button and the action-bar home icon call back_activity and then
 * finish this activity. back_activity reads the extras this screen was started with to choose
 * which screen to reopen.
 */
package pro.daltatro.daltatro_avto_n_demo

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.view.MenuItem
import android.widget.TextView

import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity

import java.util.Calendar

class about_program : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about_program)
        val actionBar: ActionBar? = supportActionBar
        // Enables the home/up icon, whose taps arrive in onOptionsItemSelected as
        // android.R.id.home.
        actionBar!!.setHomeButtonEnabled(true)
        actionBar.setDisplayHomeAsUpEnabled(true)
        title = "О программе"
        val tv_disi: TextView = findViewById(R.id.tv_disi)
        // LinkMovementMethod makes links inside tv_disi respond to taps.
        tv_disi.movementMethod = LinkMovementMethod.getInstance()
        val tv_program_name: TextView = findViewById(R.id.tv_program_name)
        tv_program_name.text= getString(R.string.app_name) + "\n" +
                "контроль холодовой цепи" + "\n" + getString(R.string.version)
        val tv_program_year: TextView = findViewById(R.id.tv_program_year)
        // Shows the device's current calendar year, not a fixed value.
        tv_program_year.text= Calendar.getInstance().get(Calendar.YEAR).toString()
    }

    fun back_activity(context: Activity){
        var connect_name:String? = ""
        var connect_serial:String? = null
        var connect_id:String? =null
        var all_fine:Int? =null
        // If the intent has no extras, connect_name stays "" and the code below falls through to
        // MainActivity.
        val v: Bundle? =context.intent.extras
        if (v==null)  {
        } else {
            connect_name= v?.getString("from_activity") as String
            v?.getString("name")
            connect_serial= v?.getString("serial")
            connect_id= v?.getString("id")
            all_fine= v.getInt("all_fine")
        }

        // A "from_activity" value of "radio" reopens device_main_radio with serial and id.
        // "device" reopens device_main with id only. Any other value goes to MainActivity.
        if (connect_name.equals("radio")) {
            val intent = Intent(context, device_main_radio::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
            intent.putExtra("serial", connect_serial)
            intent.putExtra("id", connect_id)
            context.startActivity(intent)
        }else if (connect_name.equals("device")) {
            val intent = Intent(context, device_main::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
            intent.putExtra("id", connect_id)
            context.startActivity(intent)
        }else {
            val intent = Intent(context, MainActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
            context.startActivity(intent)
        }

    }

    /**
     * Starts the previous screen before finish, so back navigation goes through back_activity
     * rather than the normal back stack alone.
     */
    override fun onBackPressed() {
        back_activity(context = this@about_program)
        finish()
    }
    override fun onOptionsItemSelected(item: MenuItem):Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                // app icon in action bar clicked; go home
                back_activity(context = this@about_program)
                finish()
            }
        }
        // Returns true for every menu item, including ones other than home.
        return true
    }
}
