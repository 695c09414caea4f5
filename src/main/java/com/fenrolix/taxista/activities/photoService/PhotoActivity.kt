/*
 * Shows the photo files that FileHelper returns for the id extra in a three-column grid, and lets
 * the user pick several to delete with undo. A tap opens ViewPhoto with a shared-element
 * transition; a long press starts an action mode, after which taps toggle selection. Each toggle
 * is kept in listFile and also written to SessionManager under the file's last-modified time. A
 * delete removes the items from the adapter at once, but the files leave the disk only when the
 * snackbar closes without undo. Ending the action mode in any way clears both selection stores.
 */
package com.fenrolix.taxista.activities.photoService

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.view.ActionMode
import androidx.core.app.ActivityOptionsCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import com.fenrolix.taxista.R
import com.fenrolix.taxista.Utils.FileHelper
import com.fenrolix.taxista.Utils.SessionManager
import com.fenrolix.taxista.Utils.Utility
import com.fenrolix.taxista.activities.photoService.adapters.InterfaceAdapter
import com.fenrolix.taxista.activities.photoService.adapters.PhotosAdapter
import com.google.android.material.snackbar.Snackbar
import kotlinx.android.synthetic.main.activity_photos.*
import java.io.File

class PhotoActivity : AppCompatActivity(), InterfaceAdapter<File>, ActionMode.Callback {

    private lateinit var adapterPhoto: PhotosAdapter
    /**
     * True from the first long press until onDestroyActionMode; it decides whether a tap selects
     * or opens a photo, and whether back ends selection or closes the screen.
     */
    private var isMultiSelected: Boolean = false

    /**
     * Non-null only while the action mode is shown; setActionMode checks it so that a second long
     * press does not start another mode.
     */
    private var mode: ActionMode? = null
    private lateinit var pref: SessionManager
    /**
     * Replaced with a new list, not cleared, when the action mode ends, so the list handed to
     * deleteImage keeps its files for the undo and the later disk delete.
     */
    private var listFile: MutableList<File> = mutableListOf()
    private var id = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_photos)
        pref = SessionManager.getInstance(this)
        id = intent.getStringExtra("id") ?: ""

        setToolbar()
        initializeRecycler()
    }

    private fun setToolbar() {
        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setHomeButtonEnabled(true)
        supportActionBar!!.title = ""

        toolbar.setNavigationOnClickListener { onBack() }
    }

    private fun initializeRecycler() {
        adapterPhoto = PhotosAdapter(pref)

        with(view_list) {
            layoutManager = GridLayoutManager(this@PhotoActivity, 3)
            adapter = adapterPhoto
            recycledViewPool.clear()
        }

        adapterPhoto.apply {
            setOnInterfaceAdapter(this@PhotoActivity)
            // with(FileHelper) brings FileHelper's getFilesPhoto extension into scope so it can be
            // called on this activity.
            addAll(with(FileHelper) { this@PhotoActivity.getFilesPhoto(id) })
        }
    }

    /**
     * The first back only leaves selection mode; a second back returns RESULT_OK and closes.
     */
    private fun onBack() {
        if (isMultiSelected) {
            finishActionMode()
        } else {
            setResult(Activity.RESULT_OK, Intent())
            finish()
        }
    }

    private fun setActionMode() {
        if (mode == null) {
            mode = startSupportActionMode(this)
        }
    }

    override fun onItemClick(item: File, position: Int, v: View?) {
        if (isMultiSelected) {
            itemSelected(item, position)
        } else {
            // Outside selection mode the adapter must pass the tapped view, since it is the shared
            // element of the transition.
            startViewTransition<ViewPhoto>(item.path, "photo", v!!)
        }
    }

    /**
     * Starts activity T with path under the extra key valIntent; the same string is also the
     * transition name given to makeSceneTransitionAnimation.
     */
    inline fun <reified T> Activity.startViewTransition(path: String, valIntent: String, v: View) {
        val intent = Intent(this, T::class.java)
        intent.putExtra(valIntent, path)
        startActivity(
            intent,
            ActivityOptionsCompat.makeSceneTransitionAnimation(
                this,
                v,
                valIntent
            ).toBundle()
        )
    }

    /**
     * The mode is started before the toggle, so itemSelected sees a non-null mode; later long
     * presses only toggle.
     */
    override fun onItemLongClick(item: File, position: Int) {
        if (!isMultiSelected) {
            isMultiSelected = true
            setActionMode()
        }
        itemSelected(item, position)
    }

    /**
     * Does nothing without an action mode. Selecting two files sets the title to "2" plus the
     * selected string. Deselecting the last file ends the mode, and notifyItemChanged redraws only
     * the tapped cell.
     */
    private fun itemSelected(file: File, position: Int) {
        if (mode != null) {
            if (listFile.contains(file)) {
                listFile.remove(file)
                pref.setSelectedPhoto(file.lastModified().toString(), false)
            } else {
                listFile.add(file)
                pref.setSelectedPhoto(file.lastModified().toString(), true)
            }

            if (listFile.isNotEmpty()) {
                mode!!.title = "${listFile.size} ${getString(R.string.selected)}"
            } else {
                finishActionMode()
            }
            adapterPhoto.notifyItemChanged(position)
        }
    }

    /**
     * Only the title is cleared here; the reset happens in onDestroyActionMode, which the mode
     * calls when it finishes.
     */
    private fun finishActionMode() {
        if (mode != null) {
            mode!!.title = ""
            mode!!.finish()
        }
    }

    override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
        mode.menuInflater.inflate(R.menu.menu_delete, menu)
        return true
    }

    /**
     * The menu inflated in onCreateActionMode is never changed, so false reports nothing to
     * update.
     */
    override fun onPrepareActionMode(mode: ActionMode?, menu: Menu?): Boolean {
        return false
    }

    override fun onActionItemClicked(mode: ActionMode?, item: MenuItem): Boolean {
        val id = item.itemId
        if (id == R.id.nav_delete) {
            showDialogDelete()
            return true
        }
        return false
    }

    /**
     * Deletion runs only from the dialog's OK button.
     */
    private fun showDialogDelete() {
        Utility.showAlertDialog(
            this,
            R.string.message,
            R.string.message_delete_photos,
            android.R.string.ok,
            true
        ) { di, _ ->
            deleteImage(listFile)
            di.dismiss()
        }
    }

    /**
     * The items leave the grid and the action mode ends at once; undo puts the same File objects
     * back and refreshes the grid.
     */
    private fun deleteImage(files: List<File>) {
        adapterPhoto.removeAll(files)
        finishActionMode()

        val message = "${files.size} ${getString(R.string.deleted_photos)}"

        showSnackBar(message) {
            adapterPhoto.addAllUndo(files)
            adapterPhoto.refresh()
        }.addCallback(object : Snackbar.Callback() {
            override fun onDismissed(transientBottomBar: Snackbar?, event: Int) {
                // Files are deleted from disk only when the user did not undo
                if (event != DISMISS_EVENT_ACTION) {
                    FileHelper.deleteAllFiles(this@PhotoActivity, files)
                }
                super.onDismissed(transientBottomBar, event)
            }
        }).show()
    }

    /**
     * Builds a long snackbar on the root content view with a white undo action; the caller adds
     * the dismiss callback and shows it.
     */
    private fun showSnackBar(message: String, action: () -> Unit): Snackbar {
        return Snackbar.make(findViewById(android.R.id.content), message, Snackbar.LENGTH_LONG)
            .setAction(R.string.undo) { action() }
            .setActionTextColor(
                ContextCompat.getColor(
                    this,
                    android.R.color.white
                )
            )
    }

    /**
     * Runs on every end of the mode (back, last deselect, delete or a system close). It drops the
     * selection in both stores and redraws the grid so that no cell stays marked.
     */
    override fun onDestroyActionMode(mode: ActionMode?) {
        listFile = mutableListOf()
        pref.clearSelectedPhoto()

        if (isMultiSelected) {
            isMultiSelected = false
            adapterPhoto.refresh()
        }
        this.mode = null
    }

    /**
     * Swaps between the grid and the no-photos placeholder.
     */
    override fun onExistsData(exists: Boolean) {
        if (exists) {
            view_list.visibility = View.VISIBLE
            linear_no_photos.visibility = View.GONE
        } else {
            view_list.visibility = View.GONE
            linear_no_photos.visibility = View.VISIBLE
        }
    }

    /**
     * The hardware back key goes through onBack, so it first ends selection; returning true
     * consumes the event.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onBack()
            return true
        }
        return super.onKeyDown(keyCode, event)
    }
}
