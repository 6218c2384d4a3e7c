/*
 * Shows search results as cards with a nickname and age, a place, an online-status dot and a
 * Picasso-loaded image, and opens the tapped user's profile. When binding gets within five rows of
 * the end, getNew asks the server for the next page. The search filters for that request are read
 * once from the "userData" preferences. Each returned user is appended to the same list the
 * adapter displays, and its insertion is announced. The finish flag keeps only one request running
 * at a time, and nextpage advances only after a page that returned users.
 */
package com.welnozo.welnozo.classes

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.support.v7.widget.CardView
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.welnozo.welnozo.Profile
import com.welnozo.welnozo.R
import com.welnozo.welnozo.YouNeedProfileImage
import com.loopj.android.http.AsyncHttpClient
import com.loopj.android.http.JsonHttpResponseHandler
import com.loopj.android.http.RequestParams
import com.squareup.picasso.Picasso

import cz.msebera.android.httpclient.Header

import org.json.JSONArray
import org.json.JSONObject

class SearchAdapter(val context: Context, private val users: MutableList<Search>, private val itemClick: (Search) -> Unit) : RecyclerView.Adapter<SearchAdapter.ViewHolder>() {
    private val functions = Functions()
    var prefs: SharedPreferences = context.getSharedPreferences("userData", Context.MODE_PRIVATE)!!
    /**
     * The first page getNew asks for is 2. It goes up by one after each successful response that
     * returned users.
     */
    var nextpage = 2
    /**
     * True while a page request is in flight, so repeated binds near the end start only one
     * request. It stays true after an empty response, which stops all further paging; a failed
     * request clears it.
     */
    var finish = false

    /**
     * These filter values are read once, when the adapter is built, so later changes to the
     * preferences do not affect paging in this adapter.
     */
    val agevon = prefs.getString("le_search_agevon", "")!!
    val agebis = prefs.getString("le_search_agebis", "")!!
    val searchGeschlecht = prefs.getString("le_search_geschlecht", "")!!
    val latitude = prefs.getString("le_latitude", "")!!
    val longitude = prefs.getString("le_longitude", "")!!

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val user = users[position]
        holder.nickname.text = user.nickname + ", " + user.years
        holder.wohnort.text = user.wohnort

        // The status value "online" shows a green dot and "idle" shows an orange one. Any other
        // value hides the dot, which also resets a recycled row that showed a dot for an earlier
        // user.
        if (user.status == "online") {
            holder.status.visibility = View.VISIBLE
            holder.status.setImageResource(R.drawable.dot_green)
        } else if (user.status == "idle"){
            holder.status.visibility = View.VISIBLE
            holder.status.setImageResource(R.drawable.dot_orange)
        } else {
            holder.status.visibility = View.GONE
        }

        Picasso.get().load(user.image).into(holder.imagee)

        holder.bind(users[position])

        holder.body.setOnClickListener { toProfile(user.userid.toString()) }

        // Load the next page when close to the end of the list
        if(users.size - position < 5){
            getNew()
        }
    }

    override fun getItemCount() = users.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SearchAdapter.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.search, parent, false)
        return ViewHolder(view, itemClick)
    }

    /**
     * If the stored "le_profilpic" is exactly "nopic", the user is sent to YouNeedProfileImage
     * instead of the profile. Otherwise the id travels as the "userid" extra to Profile.
     */
    private fun toProfile(userid: String) {
        if(prefs.getString("le_profilpic", "") == "nopic"){
            val intent = Intent(context, YouNeedProfileImage::class.java)
            context.startActivity(intent)
        }else{
            val bundle = Bundle()
            bundle.putString("userid", userid)
            val intent = Intent(context, Profile::class.java)
            intent.putExtras(bundle)
            context.startActivity(intent)
        }
    }

    private fun getNew() {
        if(finish){
            return
        }
        // Set before the request starts, so that binds happening while it runs return at the check
        // above.
        finish = true

        val params = RequestParams()
        params.put("logid", prefs.getString("le_id", ""))
        params.put("longitude", longitude)
        params.put("latitude", latitude)
        params.put("search_geschlecht", searchGeschlecht)
        params.put("agevon", agevon)
        params.put("agebis", agebis)
        params.put("page", nextpage)

        val client = AsyncHttpClient()
        client.get(functions.mainDomain() + "android/search.php", params, object : JsonHttpResponseHandler(){
            override fun onSuccess(statusCode: Int, headers: Array<out Header>?, response: JSONArray?){
                if(response!!.length() == 0){
                    return
                }
                Log.d("letsSee", "GET NEW USERS")
                // Each JSON object must carry all seven keys; org.json's getters throw
                // JSONException when one is missing. Rows are appended one at a time, and each is
                // announced at its new last index.
                for(i in 0..(response.length() - 1)){
                    users.add(Search(
                            response.getJSONObject(i).getString("image"),
                            response.getJSONObject(i).getString("status"),
                            response.getJSONObject(i).getLong("lastonlineseconds"),
                            response.getJSONObject(i).getString("wohnort"),
                            response.getJSONObject(i).getString("nickname"),
                            response.getJSONObject(i).getInt("years"),
                            response.getJSONObject(i).getLong("userid")
                    ))
                    notifyItemInserted(users.lastIndex)
                }

                nextpage++
                finish = false
            }

            override fun onFailure(statusCode: Int, headers: Array<out Header>?, e: Throwable, response: JSONObject?) {
                // the page is asked for again at the next bind near the end
                finish = false
            }
        })

    }

    /**
     * Looks up the card's views once per inflated row. The `!!` calls throw when the layout lacks
     * one of the ids.
     */
    class ViewHolder(itemView: View?, val itemClick: (Search) -> Unit) : RecyclerView.ViewHolder(itemView!!){
        val imagee: ImageView = itemView!!.findViewById<ImageView>(R.id.SearchImage)!!
        val nickname: TextView = itemView!!.findViewById<TextView>(R.id.SearchTextNickname)!!
        val wohnort: TextView = itemView!!.findViewById<TextView>(R.id.SearchTextWohnort)!!
        val status: ImageView = itemView!!.findViewById<ImageView>(R.id.SearchImageStatus)!!
        val body: CardView = itemView!!.findViewById<CardView>(R.id.cardviewSearch)!!

        /**
         * Replaces the row's click listener on every bind, so itemClick receives the item
         * currently shown rather than the one the holder first displayed.
         */
        fun bind(search: Search) {
            itemView.setOnClickListener { itemClick(search) }
        }
    }
}
