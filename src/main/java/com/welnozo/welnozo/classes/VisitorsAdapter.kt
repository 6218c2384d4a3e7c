/*
 * Binds a list of Visitors into card rows showing name with age, place, a status dot and a photo.
 * The premium flag and the stored le_gender preference together decide whether photos are blurred.
 * They also decide whether tapping a card opens the VIP screen or a Profile screen. Before opening
 * a Profile, toProfile checks the viewer's own stored picture and sends them to
 * YouNeedProfileImage instead when it is "nopic".
 */
package com.welnozo.welnozo.classes

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.support.v7.widget.CardView
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.welnozo.welnozo.Profile
import com.welnozo.welnozo.R
import com.welnozo.welnozo.VIP
import com.welnozo.welnozo.YouNeedProfileImage
import com.squareup.picasso.Picasso

import jp.wasabeef.picasso.transformations.BlurTransformation

class VisitorsAdapter(val context: Context, private val users : List<Visitors>, private val premium : Boolean, val itemClick: (Visitors) -> Unit) : RecyclerView.Adapter<VisitorsAdapter.ViewHolder>() {
    /**
     * Values are read at bind and tap time rather than cached, so later changes to userData affect
     * rows bound or tapped afterwards.
     */
    var prefs: SharedPreferences = context.getSharedPreferences("userData", Context.MODE_PRIVATE)!!
    /**
     * Passes the visitor's fields as Bundle extras. userid arrives here already converted to a
     * string, so Profile receives it as text, not as a Long.
     */
    private fun toProfile(userid : String, nickname : String, image : String, wohnort : String, years : Int, status : String, lastonlineseconds : Long) {
        if (prefs.getString("le_profilpic", "") == "nopic") {
            val intent = Intent(context, YouNeedProfileImage::class.java)
            context.startActivity(intent)
        } else {
            val bundle = Bundle()
            bundle.putString("userid", userid)
            bundle.putString("nickname", nickname)
            bundle.putString("image", image)
            bundle.putString("wohnort", wohnort)
            bundle.putInt("years", years)
            bundle.putString("status", status)
            bundle.putLong("lastonlineseconds", lastonlineseconds)
            val intent = Intent(context, Profile::class.java)
            intent.putExtras(bundle)
            context.startActivity(intent)
        }
    }

    /**
     * Looks up the row's views once when the holder is created, so rebinding only sets values. The
     * click lambda is handed through from the adapter.
     */
    class ViewHolder(itemView: View?, val itemClick: (Visitors) -> Unit) : RecyclerView.ViewHolder(itemView!!) {
        val imagee = itemView!!.findViewById<ImageView>(R.id.VisitorsImage)
        val nickname = itemView!!.findViewById<TextView>(R.id.VisitorsTextNickname)
        val wohnort = itemView!!.findViewById<TextView>(R.id.VisitorsTextWohnort)
        val status: ImageView = itemView!!.findViewById<ImageView>(R.id.VisitorsImageStatus)!!
        val body = itemView!!.findViewById<CardView>(R.id.cardviewVisitors)
        /**
         * bind only sets the whole-row listener. The card body gets its own listener in
         * onBindViewHolder.
         */
        fun bind(visitors: Visitors) {
            itemView.setOnClickListener {
                itemClick(visitors)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VisitorsAdapter.ViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.visitors, parent, false)
        return VisitorsAdapter.ViewHolder(v, itemClick)
    }

    override fun getItemCount(): Int {
        return users.size
    }

    override fun onBindViewHolder(holder: VisitorsAdapter.ViewHolder, position: Int) {
        val user = users[position]
        // For example, nickname "kiwi" with years 27 shows as "kiwi, 27".
        holder.nickname.text = user.nickname + ", " + user.years
        holder.wohnort.text = user.wohnort

        // Only the exact strings "online" and "idle" show a dot. Any other status, including an
        // empty one, hides it with GONE so it takes no space.
        when {
            user.status == "online" -> {
                holder.status.visibility = View.VISIBLE
                holder.status.setImageResource(R.drawable.dot_green)
            }
            user.status == "idle" -> {
                holder.status.visibility = View.VISIBLE
                holder.status.setImageResource(R.drawable.dot_orange)
            }
            else -> {
                holder.status.visibility = View.GONE
            }
        }

        // Photos are blurred unless the viewer is premium or stored as female. A missing le_gender
        // falls back to an empty string and so also blurs.
        if(!premium && prefs.getString("le_gender", "") != "female"){
            Picasso.get()
                .load(user.image)
                .transform(BlurTransformation(context, 40))
                .into(holder.imagee)
        } else{
            Picasso.get()
                .load(user.image)
                .into(holder.imagee)
        }

        holder.bind(users[position])
        holder.body.setOnClickListener {
            // Repeats the blur test when the card is tapped: non-premium viewers not stored as
            // female are sent to VIP instead of the profile.
            if(!premium && prefs.getString("le_gender", "") != "female"){
                val intent = Intent(context, VIP::class.java)
                context.startActivity(intent)
            } else{
                toProfile(user.userid.toString(), user.nickname, user.image, user.wohnort, user.years, user.status, user.lastonlineseconds)
            }
        }
    }

}
