/*
 * Collects a signature drawn on signature_pad together with the text in edt_name and edt_dni. It
 * then saves view_signature through FileHelper.loadFileSignature under the id extra. Save
 * validates first, then strips errors and focus from the fields, then saves; success closes the
 * screen, and failure shows a toast and unlocks the fields. Back closes with RESULT_OK whether or
 * not anything was saved.
 */
package com.fenrolix.taxista.activities.photoService

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import androidx.appcompat.app.AppCompatActivity
import com.fenrolix.taxista.R
import com.fenrolix.taxista.Utils.FileHelper
import com.fenrolix.taxista.Utils.Utility
import kotlinx.android.synthetic.main.activity_signature.*

class SignatureActivity : AppCompatActivity() {

    // The id extra, or empty when it is absent; it is passed unchanged to loadFileSignature.
    private var id = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_signature)
        id = intent.getStringExtra("id") ?: ""

        btn_clear.setOnClickListener { signature_pad.clear() }
        btn_save.setOnClickListener { validateData() }
    }

    // Checks stop at the first failure, in this order: the pad, then the name, then edt_dni. Only
    // exact "" is rejected, so text made of spaces passes.
    private fun validateData() {
        if (signature_pad.isEmpty) {
            Utility.longToast(this, R.string.add_signature)
        } else if (edt_name.text.toString() == "") {
            with(edt_name) {
                error = getString(R.string.not_empty)
                requestFocus()
            }
        } else if (edt_dni.text.toString() == "") {
            with(edt_dni) {
                error = getString(R.string.not_empty)
                requestFocus()
            }
        } else {
            saveSignature()
        }
    }

    private fun saveSignature() {
        // Clears errors, focus and cursors before view_signature goes to loadFileSignature. The
        // fields become non-focusable, and editable again if the save fails.
        clearFocus()
        if (FileHelper.loadFileSignature(this, view_signature, id)) {
            Utility.longToast(this, R.string.signature_successfull)
            onBack()
        } else {
            Utility.longToast(this, R.string.failed_signature)
            // Setting isFocusableInTouchMode true also makes each field focusable again, undoing
            // isFocusable = false from clearFocus.
            edt_name.isFocusableInTouchMode = true
            edt_dni.isFocusableInTouchMode = true
            edt_name.isCursorVisible = true
            edt_dni.isCursorVisible = true
        }
    }

    private fun clearFocus() {
        edt_name.error = null
        edt_dni.error = null
        edt_name.clearFocus()
        edt_dni.clearFocus()
        edt_name.isCursorVisible = false
        edt_dni.isCursorVisible = false
        // isFocusable = false also turns off focusable-in-touch-mode, so touching a field cannot
        // refocus it until saveSignature restores it.
        edt_name.isFocusable = false
        edt_dni.isFocusable = false
    }

    private fun onBack() {
        // Returns RESULT_OK on every exit, after a successful save and on plain back alike.
        setResult(Activity.RESULT_OK, Intent())
        finish()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onBack()
            return true
        }
        return super.onKeyDown(keyCode, event)
    }
}
