package com.fenrolix.taxista.activities.photoService.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.fenrolix.taxista.R
import com.fenrolix.taxista.Utils.FileHelper
import com.fenrolix.taxista.Utils.SessionManager
import com.squareup.picasso.Picasso
import kotlinx.android.synthetic.main.item_photo.view.*
import java.io.File

/**
 * Grid of a service's photo files, oldest first. A cell shows as selected while SessionManager
 * holds its flag (keyed by the file's lastModified time), and every change of the list tells the
 * screen whether any photo is left.
 */
class PhotosAdapter(private val pref: SessionManager) : RecyclerView.Adapter<PhotosAdapter.PhotoHolder>() {

    private val files: MutableList<File> = mutableListOf()
    private var listener: InterfaceAdapter<File>? = null

    fun setOnInterfaceAdapter(listener: InterfaceAdapter<File>) {
        this.listener = listener
    }

    fun addAll(list: List<File>) {
        addAllUndo(list)
        refresh()
    }

    fun removeAll(list: List<File>) {
        files.removeAll(list)
        refresh()
    }

    /**
     * Puts deleted files back in their place; the caller redraws with refresh.
     */
    fun addAllUndo(list: List<File>) {
        files.addAll(list)
        files.sortWith { file1, file2 -> FileHelper.compareDate(file1, file2) }
    }

    fun refresh() {
        notifyDataSetChanged()
        listener?.onExistsData(files.isNotEmpty())
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PhotoHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_photo, parent, false)
        return PhotoHolder(view)
    }

    override fun onBindViewHolder(holder: PhotoHolder, position: Int) {
        val file = files[position]
        with(holder.itemView) {
            Picasso.get().load(file).into(image_photo)
            view_selected.visibility =
                if (pref.getSelectedPhoto(file.lastModified().toString())) View.VISIBLE else View.GONE

            setOnClickListener { listener?.onItemClick(file, holder.bindingAdapterPosition, image_photo) }
            setOnLongClickListener {
                listener?.onItemLongClick(file, holder.bindingAdapterPosition)
                true
            }
        }
    }

    override fun getItemCount(): Int = files.size

    class PhotoHolder(view: View) : RecyclerView.ViewHolder(view)
}
