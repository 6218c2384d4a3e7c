/*
 * Shows the user's contacts in a RecyclerView and handles the actions on each row.
 * onBindViewHolder sets the nickname and the Picasso-loaded image, a status dot, and either a
 * new-message label or a last-online text. Tapping the profile area opens Messages for that
 * contact. The remove area asks for confirmation, then drops the row from users and calls the
 * server through deleteContact. Because users is the MutableList the caller passed in, removals
 * change the caller's list too.
 */
package com.welnozo.welnozo.classes

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.welnozo.welnozo.Messages
import com.welnozo.welnozo.R
import com.loopj.android.http.AsyncHttpClient
import com.loopj.android.http.JsonHttpResponseHandler
import com.loopj.android.http.RequestParams
import com.squareup.picasso.Picasso
import cz.msebera.android.httpclient.Header
import org.json.JSONObject

class ContactsAdapter(val context: Context, private val users: MutableList<Contacts>, private val itemClick: (Contacts) -> Unit) : RecyclerView.Adapter<ContactsAdapter.ViewHolder>() {

    /**
     * The stored "le_id" is sent as logid and also picks the server that deleteContact calls.
     */
    var prefs: SharedPreferences = context.getSharedPreferences("userData", Context.MODE_PRIVATE)!!
    private val functions = Functions()


    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        val user = users[position]
        holder.nickname.text = user.nickname
        Picasso.get().load(user.image).into(holder.imagee)

        if (user.status == "online") {
            holder.status.setImageResource(R.drawable.dot_green)
        } else if (user.status == "idle") {
            holder.status.setImageResource(R.drawable.dot_orange)
        } else {
            holder.status.setImageResource(R.drawable.transparent_3_4)
        }

        // Only a newmsg of exactly 1 shows the red label; any other value falls through to the
        // last-online text.
        if (user.newmsg == 1) {
            holder.newmsgOrLastOnline.setText(R.string.new_msg)
            holder.newmsgOrLastOnline.setTextColor(ContextCompat.getColor(context, R.color.colorRed))
            holder.newmsgOrLastOnline.setTextSize(14.0f)
        } else {
            // Thresholds are in seconds and are checked in order. For example, 5400 fails the <
            // 3600 check and passes < 86000, which gives hours 1 and the one-hour text, while 7300
            // gives hours 2 and the hours-ago text. Values from 1800 to 3599 also show the
            // one-hour text.
            if (user.lastonlineseconds < 61) {
                holder.newmsgOrLastOnline.setText(R.string.now_online)
            } else {

                if (user.lastonlineseconds < 1800) {
                    holder.newmsgOrLastOnline.setText(R.string.was_online_less_than_one_hour_ago)
                } else {

                    if (user.lastonlineseconds < 3600) {
                        holder.newmsgOrLastOnline.setText(R.string.was_online_one_hour_ago)
                    } else {

                        if (user.lastonlineseconds < 86000) {
                            // Integer division truncates, so any value from 3600 to 7199 gives 1.
                            val hours : Long = user.lastonlineseconds/3600
                            if (hours == 1L) {
                                holder.newmsgOrLastOnline.setText(R.string.was_online_one_hour_ago)
                            } else {
                                holder.newmsgOrLastOnline.setText(context.getString(R.string.was_online_hours_ago, hours.toString()))
                            }
                        } else {
                            if (user.lastonlineseconds < 172000) {
                                holder.newmsgOrLastOnline.setText(R.string.was_online_yesterday)
                            } else {
                                holder.newmsgOrLastOnline.setText(context.getString(R.string.was_online_several_days_ago))
                            }
                        }
                    }
                }
            }

            // Colour and size are reset on every bind because a recycled holder may still carry
            // the red 14sp style from a new-message row.
            holder.newmsgOrLastOnline.setTextColor(ContextCompat.getColor(context, R.color.colorDarkerGray))
            holder.newmsgOrLastOnline.setTextSize(12.0f)
        }

        // These listeners are replaced on each bind, so they capture this row's user rather than
        // the user from the holder's previous row.
        holder.profilearea.setOnClickListener {
            toChat(user.userid.toString(), user.nickname, user.image, user.lastonlineseconds)
        }

        holder.remove.setOnClickListener {

            val builder = AlertDialog.Builder(context)
            builder.setMessage(R.string.delete_contact)
            builder.setPositiveButton(R.string.yes) { _, _ ->
                // a row removed by an earlier "yes" has no position
                if (holder.adapterPosition == RecyclerView.NO_POSITION) return@setPositiveButton
                // The position is read when the button is clicked, not taken from the bind-time
                // position, because earlier removals shift the rows that follow.
                users.removeAt(holder.adapterPosition)
                notifyItemRemoved(holder.adapterPosition)

                // The row is removed locally before the request is sent, without waiting for the
                // server's reply.
                deleteContact(user.userid.toString())
            }
            builder.setNegativeButton(R.string.no) { _, _ ->

            }

            val dialog: AlertDialog = builder.create()
            dialog.show()
        }

        // The whole-row click goes to itemClick, while profilearea and remove handle their own
        // clicks.
        holder.bind(users[position])
    }

    override fun getItemCount(): Int {

        return users.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val inflatedView = LayoutInflater.from(parent.context).inflate(R.layout.contacts, parent, false)
        return ViewHolder(inflatedView, itemClick)
    }


    /**
     * Passes the contact to Messages as intent extras, with the id converted to a string.
     */
    private fun toChat(userid: String, nickname: String, image: String, lastonlineseconds: Long) {

        val bundle = Bundle()
        bundle.putString("userid", userid)
        bundle.putString("nickname", nickname)
        bundle.putString("image", image)
        bundle.putLong("lastonlineseconds", lastonlineseconds)

        val intent = Intent(context,  Messages::class.java)
        intent.putExtras(bundle)
        context.startActivity(intent)
    }

    /**
     * Sends a GET to the base address that functions.whichServer returns for the stored le_id,
     * with logid and userid as parameters. A missing le_id is sent as "".
     */
    internal fun deleteContact(userid: String) {

        val params = RequestParams()
        params.put("logid", prefs.getString("le_id", ""))
        params.put("userid", userid)

        val client = AsyncHttpClient()
        client.get(functions.whichServer(prefs.getString("le_id", "")!!) + "alldevices_deletecontact.php", params, object : JsonHttpResponseHandler() {
            override fun onSuccess(statusCode: Int, headers: Array<Header>?, response: JSONObject?) {

            }
            override fun onFailure(statusCode: Int, headers: Array<Header>?, e: Throwable, response: JSONObject?) {

            }
        })
    }


    /**
     * Keeps itemClick so that bind can attach it to the row view.
     */
    class ViewHolder (itemView: View?, val itemClick: (Contacts) -> Unit) : RecyclerView.ViewHolder(itemView!!) {

        val nickname: TextView = itemView!!.findViewById<TextView>(R.id.text_nickname_contacts)!!
        val newmsgOrLastOnline: TextView = itemView!!.findViewById<TextView>(R.id.text_newmsg_or_lastonline_contacts)!!
        val imagee: ImageView = itemView!!.findViewById<ImageView>(R.id.image_view_contacts)!!
        val status: ImageView = itemView!!.findViewById<ImageView>(R.id.img_status_contacts)!!
        val profilearea: ConstraintLayout = itemView!!.findViewById<ConstraintLayout>(R.id.goprofile_contacts)!!
        val remove: ConstraintLayout = itemView!!.findViewById<ConstraintLayout>(R.id.removecontact)!!

        fun bind(contacts: Contacts) {
            itemView.setOnClickListener{
                itemClick(contacts)
            }
        }

    }
}
