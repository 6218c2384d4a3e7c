/*
 * Shows a mutable list of Favorites in a RecyclerView and lets the user open or drop each entry.
 * Binding fills the row views, picks a status dot, loads the image with Picasso and sets two click
 * handlers. Tapping the card runs toProfile. The remove label asks for confirmation, deletes the
 * row locally and then notifies two servers through Functions. The users list is both the
 * displayed data and the list changed on removal, so whoever passed it in sees those removals.
 */
package com.welnozo.welnozo.classes

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.welnozo.welnozo.Profile
import com.welnozo.welnozo.R
import com.welnozo.welnozo.YouNeedProfileImage
import com.squareup.picasso.Picasso

/**
 * itemClick is handed to every ViewHolder and fires on taps of the row's root view, while taps on
 * the body view open the profile instead.
 */
class FavoritesAdapter(val context: Context, private val users:MutableList<Favorites>, val itemClick: (Favorites) -> Unit)
    : RecyclerView.Adapter<FavoritesAdapter.ViewHolder>()
{

    /**
     * The "userData" preferences are read for the signed-in id under "le_id" and a profile-picture
     * marker under "le_profilpic".
     */
    var prefs: SharedPreferences = this.context.getSharedPreferences("userData", Context.MODE_PRIVATE)
    val functions = Functions()

    override fun onBindViewHolder(holder: ViewHolder,position: Int) {
        val user = users[position]
        // Renders as "nick, 27" from nickname and years.
        holder.nickname.text = user.nickname+", "+user.years
        holder.wohnort.text = user.wohnort

        // Every branch sets visibility explicitly because recycled holders keep the previous row's
        // state; only "online" (green) and "idle" (orange) show a dot, and any other value,
        // including an empty one, uses GONE so no gap is left.
        if(user.status == "online"){
            holder.status.visibility= View.VISIBLE
            holder.status.setImageResource(R.drawable.dot_green)
        }else if(user.status == "idle"){
            holder.status.visibility= View.VISIBLE
            holder.status.setImageResource(R.drawable.dot_orange)
        }else{
            holder.status.visibility= View.GONE
        }

        // The image loads asynchronously and fills the view once the download finishes.
        Picasso.get()
                .load(user.image)
                .into(holder.imagee)

        holder.bind(users[position])

        // The listener captures this row's user, so it is set again on every bind; otherwise a
        // recycled view would open the previous occupant's profile.
        holder.body.setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View?) {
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
        })


        // Removal is always confirmed first; the negative button only closes the dialog.
        holder.remove.setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View?) {
                    val builder = AlertDialog.Builder(context)
                    builder.setMessage(R.string.remove_from_favorites)
                    builder.setPositiveButton(R.string.yes,object : DialogInterface.OnClickListener{
                        override fun onClick(p0: DialogInterface?, p1: Int) {
                            // The position is read when "yes" is tapped, not captured at bind
                            // time, because earlier removals shift rows; a row removed by an
                            // earlier "yes" has none. The list entry goes before notifyItemRemoved
                            // so the item count already matches.
                            if (holder.adapterPosition == RecyclerView.NO_POSITION) return
                            users.removeAt(holder.adapterPosition)
                            notifyItemRemoved(holder.adapterPosition)
                            // The servers are told only after the local removal and the result is
                            // not awaited, so a failed request still leaves the row gone from the
                            // screen.
                            removeFavorites(user.userid.toString())
                        }
                    })
                    builder.setNegativeButton(R.string.no,object : DialogInterface.OnClickListener{
                        override fun onClick(p0: DialogInterface?, p1: Int) {

                        }
                    })
                    val dialog = builder.create()
                    dialog.show()
            }
        })

    }


    override fun getItemCount(): Int {
        return users.size
    }

    /**
     * All rows share the favorites layout; there are no view types.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.favorites,parent,false),itemClick)
    }


    /**
     * The inflated layout must contain all six ids; status and remove are asserted non-null, so a
     * missing one throws when the holder is created.
     */
    class ViewHolder(itemView: View?, val itemClick: (Favorites) -> Unit) : RecyclerView.ViewHolder(itemView!!){
        val imagee = itemView!!.findViewById<ImageView>(R.id.FavoritesImage)
        val nickname= itemView!!.findViewById<TextView>(R.id.FavoritesTextNickname)
        val wohnort= itemView!!.findViewById<TextView>(R.id.FavoritesTextWohnort)
        val status= itemView!!.findViewById<ImageView>(R.id.FavoritesImageStatus)!!
        val body= itemView!!.findViewById<ConstraintLayout>(R.id.cardviewFavorites)
        val remove= itemView!!.findViewById<TextView>(R.id.favoritesRemove)!!

        /**
         * Runs on every bind so the click always reports the row's current Favorites.
         */
        fun bind(favorites: Favorites){
            itemView.setOnClickListener { itemClick(favorites) }
        }
    }

    /**
     * A user whose "le_profilpic" equals "nopic" goes to YouNeedProfileImage instead; a missing
     * key reads as "" and counts as having a picture.
     */
    private fun toProfile(userid: String,nickname: String,image: String,wohnort : String,years :Int,status : String,lastonlineseconds:Long ){
        if (prefs.getString("le_profilpic", "") == "nopic") {
            val intent= Intent(context,YouNeedProfileImage::class.java)
            context.startActivity(intent)
        } else {
            // Each value goes in under its own key, with years as an Int and lastonlineseconds as
            // a Long, so reading them needs the matching typed getters.
            val bundle= Bundle()
            bundle.putString("userid",userid)
            bundle.putString("nickname",nickname)
            bundle.putString("image",image)
            bundle.putString("wohnort",wohnort)
            bundle.putInt("years",years)
            bundle.putString("status",status)
            bundle.putLong("lastonlineseconds",lastonlineseconds)
            val intent= Intent(context,Profile::class.java)
            intent.putExtras(bundle)
            context.startActivity(intent)
        }
    }

    /**
     * Two fire-and-forget requests are sent: the dislike goes to the server chosen from the
     * signed-in id, and the likeme entry goes to the server chosen from the removed user's id.
     * Both need a stored "le_id".
     */
    private fun removeFavorites(userid : String){
            functions.justCallThisURL(prefs.getString("le_id","")!!, userid, functions.whichServer(prefs.getString("le_id","")!!)+"alldevices_dislike.php")
            functions.justCallThisURL(prefs.getString("le_id","")!!, userid, functions.whichServer(userid)+"alldevices_dislike_likeme.php")
    }
}
