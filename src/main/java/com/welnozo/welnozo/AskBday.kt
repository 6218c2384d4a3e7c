/*
 * Sign-up step that asks for a birthday and lets the user continue only at age 18 or older. The
 * date is kept in the "userData" preferences under le_bday_day, le_bday_month (zero-based) and
 * le_bday_year, with defaults 15, 6 and 1995. The picker listener writes these keys and the
 * move-on button reads them back. The field shows day/month/year, with month first and dashes when
 * the network country is "us" and with dots for "de". The picker opens on entry, and tapping the
 * field reopens it.
 */
package com.welnozo.welnozo

import android.app.DatePickerDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.telephony.TelephonyManager
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import java.util.Calendar

class AskBday : AppCompatActivity(){
    /**
     * Set in onCreate; every later read uses !! and relies on that having run first.
     */
    var prefs : SharedPreferences? = null
    override fun onCreate(savedInstanceState: Bundle?){
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ask_bday)

        this.prefs = this.getSharedPreferences("userData", Context.MODE_PRIVATE)

        // le_name is the value AskName saved in the same preferences file.
        val welcomeText = "" + this.resources.getString(R.string.hey) + " " +
                this.prefs!!.getString("le_name", "") + "! " + this.resources.getString(R.string.whens_your_birthday)
        val findTextViewBdayTitle = findViewById<TextView>(R.id.textViewBdayTitle)
        findTextViewBdayTitle.text = "$welcomeText"

        val networkCountryIso = (getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager).networkCountryIso
        // Stored month is zero-based, shown one-based
        val daymonthyear  = arrayOf("${this.prefs!!.getInt("le_bday_day", 15)}", "${this.prefs!!.getInt("le_bday_month", 6) + 1}", "${this.prefs!!.getInt("le_bday_year", 1995)}")
        // Example with the defaults (day 15, month index 6 shown as 7): "us" gives 7-15-1995, "de"
        // gives 15.7.1995, and any other code gives 15/7/1995.
        val bdayTextDM = when (networkCountryIso){
            "us" -> daymonthyear[1] + "-" + daymonthyear[0] + "-" + daymonthyear[2]
            "de" -> daymonthyear[0] + "." + daymonthyear[1] + "." + daymonthyear[2]
            else -> daymonthyear[0] + "/" + daymonthyear[1] + "/" + daymonthyear[2]
        }
        findViewById<EditText>(R.id.inputeditbday).setText(bdayTextDM)
        findViewById<EditText>(R.id.inputeditbday).setOnClickListener(object : View.OnClickListener{
            override fun onClick(arg0: View){
                editbday()
            }
        })
        // Opens the picker at once, so the user is asked for the date without tapping the field
        // first.
        editbday()

        findViewById<Button>(R.id.btnAskBdayMoveOn).setOnClickListener(object : View.OnClickListener {
            override fun onClick(arg0: View){
                val a_day = this@AskBday.prefs!!.getInt("le_bday_day", 15)
                val a_month = this@AskBday.prefs!!.getInt("le_bday_month", 6)
                val a_year = this@AskBday.prefs!!.getInt("le_bday_year", 1995)

                // Checks the saved values, so if no date was ever confirmed, the default 15 July
                // 1995 is what gets checked.
                if(getAge(a_year, a_month, a_day) < 18){
                    val builder = AlertDialog.Builder(this@AskBday)
                    builder.setMessage(this@AskBday.resources.getString(R.string.you_must_be_at_least_18_to_use_appname))
                            .setCancelable(false)
                            .setPositiveButton("OK", DialogInterface.OnClickListener { _, _ ->
                            })
                    val dialog = builder.create()
                    dialog.show()
                }else{
                    val intent = Intent(this@AskBday, AskEmail::class.java)
                    startActivity(intent)
                }
            }
        })
        (findViewById<EditText>(R.id.inputeditbday)).isFocusableInTouchMode = false
        (findViewById<EditText>(R.id.inputeditbday)).isFocusable = false
    }

    /**
     * month is zero-based, as Calendar expects. The year difference drops by one while today's
     * month and day come before the birthday's.
     */
    private fun getAge(year: Int, month: Int, day: Int): Int{
        val dob: Calendar = Calendar.getInstance()
        val today: Calendar = Calendar.getInstance()

        // set keeps the current time of day; only year, month and day enter the comparison below.
        dob.set(year, month, day)

        var age = today.get(Calendar.YEAR) - dob.get(Calendar.YEAR)

        // Example: birthday month 6, day 15 and today month 2, day 10 give 210 < 615, so the
        // birthday hasn't come yet this year and one is taken off.
        if(today.get(Calendar.MONTH) * 100 + today.get(Calendar.DAY_OF_MONTH) < dob.get(Calendar.MONTH) * 100 + dob.get(Calendar.DAY_OF_MONTH)){
            age--
        }
        return age
    }

    /**
     * Saves the date the picker shows as three separate preference edits, then redraws the field
     * in the same country format that onCreate uses.
     */
    private val dateSetListener = DatePickerDialog.OnDateSetListener { view, year, month, dayOfMonth ->
        this.prefs!!.edit().putInt("le_bday_year", view.year).apply()
        this.prefs!!.edit().putInt("le_bday_month", view.month).apply()
        this.prefs!!.edit().putInt("le_bday_day", view.dayOfMonth).apply()
        val networkCountryIso = (getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager).networkCountryIso
        // The callback month is zero-based; +1 is only for display, while the stored value stays
        // zero-based for Calendar and the picker.
        val nowMonth = month + 1
        val daymonthyear  = arrayOf("$dayOfMonth", "$nowMonth", "$year")
        val bdayTextDM = when (networkCountryIso){
            "us" -> daymonthyear[1] + "-" + daymonthyear[0] + "-" + daymonthyear[2]
            "de" -> daymonthyear[0] + "." + daymonthyear[1] + "." + daymonthyear[2]
            else -> daymonthyear[0] + "/" + daymonthyear[1] + "/" + daymonthyear[2]
        }
        findViewById<EditText>(R.id.inputeditbday).setText(bdayTextDM)
        findViewById<EditText>(R.id.inputeditbday).clearFocus()
    }
    private fun editbday(){
        val year = this.prefs!!.getInt("le_bday_year", 1995)
        val month = this.prefs!!.getInt("le_bday_month", 6)
        val day = this.prefs!!.getInt("le_bday_day", 15)
        // Opens on the saved date, or on the defaults when nothing is stored yet.
        val dialog = DatePickerDialog(this, R.style.DatePickerDialogTheme, dateSetListener, year, month, day)
        dialog.window!!.apply {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }
        dialog.setTitle(R.string.birthday)
        dialog.show()
    }
}
