/*
 * Shows toplist entries as cards, each with a percent text and a Picasso-loaded image. Tapping a
 * card checks the premium flag passed to the constructor and the stored "le_gender". A non-premium
 * user whose gender is not "female" is sent to the VIP screen. Everyone else goes through
 * toProfile, which diverts to YouNeedProfileImage when the stored picture marker is "nopic", and
 * otherwise opens Profile with the entry's user id.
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

class ToplistAdapter(val context: Context, private val users: MutableList<Toplist>, private val premium: Boolean, private val itemClick: (Toplist) -> Unit) : RecyclerView.Adapter<ToplistAdapter.ViewHolder>() {
    var prefs: SharedPreferences = context.getSharedPreferences("userData", Context.MODE_PRIVATE)!!

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val user = users[position]
        holder.percent.text = user.prozent

        Picasso.get().load(user.image).into(holder.imagee)

        holder.bind(users[position])

        holder.body.setOnClickListener {
            // For example, premium false with gender "male" or no stored gender opens VIP. Premium
            // false with "female", or premium true with any gender, opens the profile path.
            if(!premium && prefs.getString("le_gender", "") != "female"){
                val intent = Intent(context, VIP::class.java)
                context.startActivity(intent)
            }else{
                toProfile(user.userid.toString())
            }
        }
    }

    override fun getItemCount() = users.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.toplist, parent, false)
        return ViewHolder(view, itemClick)
    }

    private fun toProfile(userid: String) {
        // The default here is null, but only an exact "nopic" value diverts, so a missing key also
        // leads to the profile.
        if(prefs.getString("le_profilpic", null) == "nopic"){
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

    class ViewHolder(itemView: View?, val itemClick: (Toplist) -> Unit) : RecyclerView.ViewHolder(itemView!!){
        val percent = itemView!!.findViewById<TextView>(R.id.text_percent)
        val imagee = itemView!!.findViewById<ImageView>(R.id.image_view)
        val body = itemView!!.findViewById<CardView>(R.id.malsehn)

        /**
         * Rebinds on every bind so the callback gets the entry currently shown in this recycled
         * row.
         */
        fun bind(toplist: Toplist) {
            itemView.setOnClickListener { itemClick(toplist) }
        }
    }
}
