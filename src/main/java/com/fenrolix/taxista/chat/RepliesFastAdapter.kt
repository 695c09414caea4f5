/*
 * Shows a list of quick reply texts in a RecyclerView and passes the tapped reply's text to the
 * listener callback. The adapter keeps the list it was given, so addItem and removeItem change
 * that same list and then notify the view of the exact position that changed.
 */
package com.fenrolix.taxista.chat

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.fenrolix.taxista.R
import com.fenrolix.taxista.items.RepliesChat

import java.util.ArrayList

class RepliesFastAdapter(
    private val listReplies: ArrayList<RepliesChat>,
    val listener: (message: String) -> Unit
): RecyclerView.Adapter<RepliesFastAdapter.ViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v =
            LayoutInflater.from(parent.context).inflate(R.layout.item_replies_chat, parent, false)

        return ViewHolder(v)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(listReplies[position].reply)
    }

    override fun getItemCount() = listReplies.size

    fun addItem(reply: RepliesChat){
        // New replies go to the front, so index 0 is both the insert spot and the notified
        // position.
        listReplies.add(0, reply)
        notifyItemInserted(0)
    }

    fun removeItem(position: Int){
        // position must be a valid index, or removeAt throws.
        listReplies.removeAt(position)
        notifyItemRemoved(position)
    }

    inner class ViewHolder(val view: View): RecyclerView.ViewHolder(view){
        fun bind(text: String?){
            view.findViewById<TextView>(R.id.text_reply_fast).text = text
            itemView.setOnClickListener {
                // A row with null text shows empty and ignores taps.
                text?.let {
                    listener(it)
                }
            }
        }
    }

}
