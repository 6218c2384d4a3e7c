/*
 * Turns a list of Likes into card rows and decides what each row reveals and where a tap leads.
 * The decision rests on the premium flag passed in and on values read from the "userData"
 * preferences. On every bind and every click, the adapter checks whether premium is false and the
 * stored le_gender is not "female". When that holds, the row shows a blurred image and a tap on
 * the card opens VIP. Otherwise the image is sharp and a tap goes through toProfile. A second
 * listener on the whole row, set in ViewHolder.bind, hands the Likes to the caller's itemClick.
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

class LikesAdapter (val context: Context, private val users: List<Likes>, private val premium: Boolean, private val itemClick: (Likes) -> Unit) : RecyclerView.Adapter<LikesAdapter.ViewHolder>() {

    /**
     * Preferences are read at each bind and click rather than cached, so a changed le_gender or
     * le_profilpic applies from the next bind or tap onward.
     */
    var prefs: SharedPreferences = context.getSharedPreferences("userData", Context.MODE_PRIVATE)!!


    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val user = users[position]

        holder.nickname.text =  user.nickname + ", " + user.years

        holder.wohnort.text =  user.wohnort

        // Every branch sets visibility because holders are recycled; a row hidden earlier would
        // otherwise stay hidden for an online user.
        if (user.status == "online") {
            holder.status.visibility = View.VISIBLE
            holder.status.setImageResource(R.drawable.dot_green)
        } else if (user.status == "idle") {
            holder.status.visibility = View.VISIBLE
            holder.status.setImageResource(R.drawable.dot_orange)
        } else {
            // GONE rather than INVISIBLE, so an unknown or empty status leaves no gap in the
            // layout.
            holder.status.visibility = View.GONE
        }

        // Non-premium users who are not female only see blurred images and are sent to VIP on click
        if (premium == false && prefs.getString("le_gender", "") != "female") {
            // A missing le_gender preference falls into this blurred branch, because the default
            // never equals "female".
            Picasso.get().load(user.image).transform(BlurTransformation(context,40)).into(holder.imagee)
        } else {
            Picasso.get().load(user.image).into(holder.imagee)
        }

        // This listener sits on the root itemView and is separate from the card-body listener set
        // below.
        holder.bind(users[position])

        holder.body.setOnClickListener {
            // This repeats the blur condition, so a row shown blurred always leads to VIP instead
            // of the profile.
            if (premium == false && prefs.getString("le_gender", "") != "female") {
                val intent = Intent(context, VIP::class.java)
                context.startActivity(intent)
            } else {
                toProfile(
                    user.userid.toString(),
                    user.nickname,
                    user.image,
                    user.wohnort,
                    user.years,
                    user.status,
                    user.lastonlineseconds
                )
            }
        }
    }

    override fun getItemCount(): Int {
        return users.size
    }

    /**
     * attachToRoot is false because the RecyclerView attaches the row view itself.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.likes, parent, false), itemClick)
    }

    private fun toProfile(userid: String, nickname: String, image: String, wohnort: String, years: Int, status: String, lastonlineseconds: Long) {
        // Only the exact value "nopic" blocks the profile; an absent key passes through to the
        // profile screen.
        if (prefs.getString("le_profilpic", "") == "nopic") {
            val intent = Intent(context, YouNeedProfileImage::class.java)
            context.startActivity(intent)
        } else {
            // These keys are the contract with the Profile screen, which must read the same names
            // and types.
            val bundle = Bundle().apply {
                putString("userid", userid)
                putString("nickname", nickname)
                putString("image", image)
                putString("wohnort", wohnort)
                putInt("years", years)
                putString("status", status)
                putLong("lastonlineseconds", lastonlineseconds)
            }

            val intent = Intent(context, Profile::class.java)
            intent.putExtras(bundle)
            context.startActivity(intent)
        }
    }

    /**
     * The !! on itemView throws a NullPointerException if a null view is ever passed in.
     */
    class ViewHolder(itemView: View?, val itemClick: (Likes) -> Unit): RecyclerView.ViewHolder(itemView!!){
        val imagee = itemView!!.findViewById<ImageView>(R.id.LikesImage)
        val nickname = itemView!!.findViewById<TextView>(R.id.LikesTextNickname)
        val wohnort = itemView!!.findViewById<TextView>(R.id.LikesTextWohnort)
        val status = itemView!!.findViewById<ImageView>(R.id.LikesImageStatus)!!
        val body = itemView!!.findViewById<CardView>(R.id.cardviewLikes)

        fun bind(likes: Likes) {
            itemView.setOnClickListener {
                itemClick(likes)
            }
        }
    }
}
