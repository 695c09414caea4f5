/*
 * Bottom sheet that lists chat options in a RecyclerView, reports the tapped row's position to a
 * listener and then closes. onAttach chooses the listener: the parent fragment if there is one,
 * otherwise the host context. onDetach clears it again. The list holds a single entry, the
 * location option, so the only position reported is 0.
 */
package com.fenrolix.taxista.chat

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.fenrolix.taxista.R
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

class OptionChatListDialogFragment : BottomSheetDialogFragment() {

    /**
     * Set in onAttach and cleared in onDetach. While it is null, taps do nothing and the sheet
     * stays open.
     */
    private var mOnOptionChatListener: OnOptionChatListener? = null


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_optionchat_list_dialog, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<RecyclerView>(R.id.list).layoutManager = LinearLayoutManager(context)
        // The listener receives an index into this list, so adding or reordering options changes
        // what each position means.
        val options = arrayListOf(getString(R.string.options_chat_location))
        requireView().findViewById<RecyclerView>(R.id.list).adapter = OptionChatAdapter(options)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (parentFragment != null) {
            // Whichever owner is chosen must implement OnOptionChatListener, or the cast throws
            // ClassCastException during attach.
            mOnOptionChatListener = parentFragment as OnOptionChatListener
        } else {
            mOnOptionChatListener = context as OnOptionChatListener?
        }
    }

    override fun onDetach() {
        mOnOptionChatListener = null
        super.onDetach()
    }

    /**
     * Declared inner so its click handler can reach the fragment's listener and call dismiss().
     */
    private inner class ViewHolder(inflater: LayoutInflater, parent: ViewGroup) : RecyclerView.ViewHolder(inflater.inflate(R.layout.fragment_optionchat_list_dialog_item, parent, false)) {
        internal val text: TextView = itemView.findViewById(R.id.text)
        internal val layout: ConstraintLayout = itemView.findViewById(R.id.lyOption)

        init {
            layout.setOnClickListener{
                mOnOptionChatListener?.let {
                    // adapterPosition is the row's current index. dismiss() runs only inside the
                    // let, so it happens only when a listener exists.
                    it.onOptionChatClicked(adapterPosition)
                    dismiss()
                }
            }
        }
    }

    private inner class OptionChatAdapter(private val options: ArrayList<String>) : RecyclerView.Adapter<ViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            return ViewHolder(LayoutInflater.from(parent.context), parent)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            holder.text.text = options[position]
        }

        override fun getItemCount(): Int {
            return options.size
        }
    }

    /**
     * Implemented by the parent fragment or host activity. The position indexes the options list
     * built in onViewCreated.
     */
    interface OnOptionChatListener {
        fun onOptionChatClicked(position: Int)
    }
}
