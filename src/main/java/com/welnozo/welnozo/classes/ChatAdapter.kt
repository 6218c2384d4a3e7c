/*
 * Binds a list of Chat messages to RecyclerView rows. Each row has two text views: messageyou for
 * the other side and messageme for the local user. onCreateViewHolder inflates R.layout.chat, and
 * ViewHolder looks up the row's views once. onBindViewHolder then fills one side of the row and
 * blanks the other.
 */
package com.welnozo.welnozo.classes

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.welnozo.welnozo.R

class ChatAdapter(val context: Context, private val messages: List<Chat>) : RecyclerView.Adapter<ChatAdapter.ViewHolder>() {

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        val chat = messages[position]

        // Only the exact string "you" goes to the messageyou view, so any other value of who,
        // including an empty one, is shown as the local user's message.
        if (chat.who == "you") {

            holder.messageyou.text = chat.message
            // Rows are recycled, so the unused side's text and background are cleared here;
            // otherwise a message from the row's previous use would stay visible.
            holder.messageme.text = ""
            holder.messageme.setBackgroundResource(0)
            holder.messageyou.setBackgroundResource(R.drawable.round_corners_lightgray_color)

        } else {

            holder.messageme.text = chat.message
            holder.messageyou.text = ""
            holder.messageme.setBackgroundResource(R.drawable.round_corners_accent_color)
            holder.messageyou.setBackgroundResource(0)

        }

    }

    override fun getItemCount(): Int {
        return messages.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val inflatedView = LayoutInflater.from(parent.context).inflate(R.layout.chat, parent, false)
        return ViewHolder(inflatedView)
    }


    /**
     * Each view is looked up once per holder, and the !! makes construction throw if the inflated
     * layout lacks one of these ids.
     */
    class ViewHolder (itemView: View?) : RecyclerView.ViewHolder(itemView!!) {

        val messageyou: TextView = itemView!!.findViewById<TextView>(R.id.messageyou)!!
        val messageme: TextView = itemView!!.findViewById<TextView>(R.id.messageme)!!
        val messageyoulayout: LinearLayout = itemView!!.findViewById<LinearLayout>(R.id.messageyoulayout)!!
        val messagemelayout: LinearLayout = itemView!!.findViewById<LinearLayout>(R.id.messagemelayout)!!

    }

}
