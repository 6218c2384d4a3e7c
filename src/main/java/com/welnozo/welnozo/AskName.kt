/*
 * First sign-up step. It prefills any stored le_name and accepts a name of 2 to 10 characters with
 * no double space. A valid name is saved as le_name in "userData" and AskBday opens; otherwise a
 * toast names the first failed rule.
 */
package com.welnozo.welnozo

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.Toast

class AskName: AppCompatActivity(){
    var prefs : SharedPreferences? = null
    override fun onCreate(savedInstanceState: Bundle?){
        // Runs before super.onCreate; this works because the activity's base context is attached
        // before onCreate is called.
        this.prefs = this.getSharedPreferences("userData", Context.MODE_PRIVATE)

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ask_name)

        findViewById<EditText>(R.id.inputName).setText(this.prefs!!.getString("le_name", ""))

        findViewById<EditText>(R.id.inputName).requestFocus()

        findViewById<Button>(R.id.btnAskNameMoveOn).setOnClickListener(object : View.OnClickListener{
            override fun onClick(arg0: View){
                val inputName = findViewById<EditText>(R.id.inputName)
                val letsSeeName = inputName.text.toString()
                // Length counts every character, spaces included, so " ab " is 4.
                if(letsSeeName.length > 10 ){
                    Toast.makeText(this@AskName, R.string.ten_characters_max, Toast.LENGTH_LONG).show()
                }else if(letsSeeName.length < 2 ){
                    Toast.makeText(this@AskName, R.string.too_short, Toast.LENGTH_LONG).show()
                }else if(letsSeeName.contains("  ")){
                    Toast.makeText(this@AskName, R.string.no_weird_inputs, Toast.LENGTH_LONG).show()
                }else{
                    // This screen is not finished, so Back from AskBday returns here to change the
                    // name.
                    prefs!!.edit().putString("le_name", letsSeeName).apply()
                    val intent = Intent(this@AskName, AskBday::class.java)
                    startActivity(intent)
                }
            }
        })
    }
}
