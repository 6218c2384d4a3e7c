/*
 * Lets the user edit a search filter, a gender choice and an age range, preset from and saved to
 * the "userData" preferences. During user drags the range bar's listener keeps a span of at least
 * 4 years inside 18–80. It copies the current bounds into two labels and into myAgeVon/myAgeBis,
 * which the Save handler later reads. Save writes the rounded bounds and the gender locally, then
 * posts them to the server and closes the screen on either response; Cancel closes without saving.
 */
package com.welnozo.welnozo

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView

import com.welnozo.welnozo.classes.Functions
import com.jaygoo.widget.OnRangeChangedListener
import com.jaygoo.widget.RangeSeekBar
import com.loopj.android.http.AsyncHttpClient
import com.loopj.android.http.JsonHttpResponseHandler
import com.loopj.android.http.RequestParams

import cz.msebera.android.httpclient.Header

import org.json.JSONObject

import kotlin.math.roundToInt

class SearchSettings : AppCompatActivity() {
    var prefs: SharedPreferences? = null
    /**
     * Set by the first Save tap and never reset, so later taps do nothing; both responses finish
     * the activity.
     */
    var saveInProgress : Boolean = false;

    /**
     * Supplies mainDomain, the base of the save URL.
     */
    val functions = Functions();

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search_settings)

        prefs = this.getSharedPreferences("userData", Context.MODE_PRIVATE)

        //Geschlechter
        if (prefs!!.getString("le_search_geschlecht", "") == "male")
            // Any other stored value, including the "beide" that Save writes or a missing key,
            // selects radio_all.
            findViewById<RadioButton>(R.id.radio_male).isChecked = true;
        else if (prefs!!.getString("le_search_geschlecht", "") == "female")
            findViewById<RadioButton>(R.id.radio_female).isChecked = true;
        else
            findViewById<RadioButton>(R.id.radio_all).isChecked = true;

        //SeekBar for Age
        var rangeSeekbar = findViewById<RangeSeekBar>(R.id.IDseekbar);

        // Both age keys must already hold numbers: getString falls back to the empty string, and
        // toFloat on it throws NumberFormatException.
        var myAgeVon : Float = prefs!!.getString("le_search_agevon", "")!!.toFloat();
        var myAgeBis : Float = prefs!!.getString("le_search_agebis", "")!!.toFloat();
        // Records which thumb the user grabbed, so the gap rule keeps that thumb and moves the
        // other.
        var leftIsMaster : Boolean = true;

        rangeSeekbar.setOnRangeChangedListener(object : OnRangeChangedListener{
            override fun onRangeChanged(
                view: RangeSeekBar,
                leftValue: Float,
                rightValue: Float,
                isFromUser: Boolean
            ) {
                // Example: left dragged to 30 with right at 32 gives a span of 2, so right becomes
                // 34; right dragged to 20 with left at 18 first gives left 16, then the floor sets
                // 18 and 22.
                var templeftValue = leftValue;
                var temprightValue = rightValue;

                //keep at least 4 years between both values
                if ((isFromUser) && ((temprightValue - templeftValue) < 4.0f)){
                    //which one was moved?
                    if (leftIsMaster)
                        temprightValue = templeftValue + 4.0f;
                    else
                        templeftValue = temprightValue - 4.0f;

                    //keep the range within 18 to 80
                    if (temprightValue > 80.0f){
                        // Example: left dragged to 78 with right at 80 gives right 82, pulled back
                        // to 80 with left 76.
                        temprightValue = 80.0f;
                        templeftValue = temprightValue - 4.0f;
                    }
                    // The floor is checked last, so when both limits apply the 18 bound wins.
                    if (templeftValue < 18.0f){
                        templeftValue = 18.0f;
                        temprightValue = templeftValue + 4.0f;
                    }

                    rangeSeekbar.setValue(templeftValue, temprightValue);

                    findViewById<TextView>(R.id.IDAgeFrom).text = templeftValue.roundToInt().toString();
                    findViewById<TextView>(R.id.IDAgeTill).text = temprightValue.roundToInt().toString();
                    // These locals are captured by the listeners and outlive onCreate; Save reads
                    // whatever they last held.
                    myAgeVon = templeftValue;
                    myAgeBis = temprightValue;
                } else {
                    // Spans of 4 or more, and changes not from the user, are copied unchanged; the
                    // 18–80 clamp above runs only together with the gap fix.
                    findViewById<TextView>(R.id.IDAgeFrom).text = templeftValue.roundToInt().toString();
                    findViewById<TextView>(R.id.IDAgeTill).text = temprightValue.roundToInt().toString();
                    myAgeVon = templeftValue;
                    myAgeBis = temprightValue;
                }
            }

            override fun onStartTrackingTouch(view: RangeSeekBar, isLeft: Boolean) {
                //once a user starts tracking a touch, we will see which value is changed
                leftIsMaster = isLeft;
            }

            override fun onStopTrackingTouch(view: RangeSeekBar, isLeft: Boolean) {
            }
        })
        // The stored bounds are applied after the listener is attached; the gap rule is tied to
        // isFromUser, so they are not adjusted.
        rangeSeekbar.setValue(myAgeVon, myAgeBis);

        //cancel search Settings
        findViewById<TextView>(R.id.IDSearchSettingsCancel).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                //close this activity
                finish();
            }
        })

        //save search Settings
        findViewById<TextView>(R.id.IDSearchSettingsSave).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                if (saveInProgress == false){
                    saveInProgress = true;

                    //get selected Button/Geschlecht
                    var selectedRadioGeschlecht = findViewById<RadioGroup>(R.id.radioGroupSearchSettingsGender);
                    var selectedID = selectedRadioGeschlecht.checkedRadioButtonId;
                    var selectedButton = findViewById<RadioGroup>(R.id.radioGroupSearchSettingsGender).findViewById<View>(selectedID) as RadioButton;
                    // The gender comes from the checked button's child index in the group: 0 is
                    // male, 1 female, anything else beide.
                    var position = findViewById<RadioGroup>(R.id.radioGroupSearchSettingsGender).indexOfChild(selectedButton);
                    var geschlecht : String = "";
                    when {
                        position == 0 -> geschlecht = "male"
                        position == 1 -> geschlecht = "female"
                        else -> geschlecht = "beide"
                    }

                    //store in shared preferences:
                    prefs!!.edit().putString("le_search_agevon", myAgeVon.roundToInt().toString()).apply();
                    // Preferences are written before the request, so the new filter stays stored
                    // locally whatever the post returns.
                    prefs!!.edit().putString("le_search_agebis", myAgeBis.roundToInt().toString()).apply();
                    prefs!!.edit().putString("le_search_geschlecht", geschlecht).apply();

                    //store on the server
                    val params = RequestParams();
                    // An empty logid is sent when le_id has never been stored.
                    params.put("logid", prefs!!.getString("le_id", ""));
                    params.put("geschlecht", geschlecht);
                    // rounded as the labels are: 25.7 is shown, sent and stored as 26.
                    params.put("altervon", myAgeVon.roundToInt().toString());
                    params.put("alterbis", myAgeBis.roundToInt().toString());

                    var client = AsyncHttpClient();
                    client.post(functions.mainDomain() + "android/do/lastsearch.php", params, object: JsonHttpResponseHandler(){
                        // Both outcomes simply finish the activity.
                        override fun onSuccess(statusCode: Int, headers: Array<out Header>?, response: JSONObject?) {
                            //exit this activity
                            finish();
                        }

                        override fun onFailure(
                            statusCode: Int,
                            headers: Array<out Header>?,
                            throwable: Throwable,
                            errorResponse: JSONObject?
                        ) {
                            //exit this activity
                            finish();
                        }
                    })
                }
            }
        })
    }
}
