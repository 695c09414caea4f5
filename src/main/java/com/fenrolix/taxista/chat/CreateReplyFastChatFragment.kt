/*
 * Bottom sheet where the user types a quick reply of at most 80 characters. A valid reply is
 * handed to the activity-scoped ChatModelView through newReplyFast, and then the sheet closes.
 * onCreate gets the view model from the host activity, so observers registered there receive the
 * value, and onViewCreated wires the field through init(). While the user types, a counter shows
 * the length against 80 and turns red above it. The save button rejects empty or over-long text by
 * putting an error on the field instead of posting it.
 */
package com.fenrolix.taxista.chat

import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import com.fenrolix.taxista.R
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

class CreateReplyFastChatFragment : BottomSheetDialogFragment() {

    /**
     * Taken from the host activity's ViewModelProvider, so it is the same instance the activity
     * and its other fragments get.
     */
    private lateinit var modelView : ChatModelView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // setStyle only takes effect before the dialog is created, which is why it runs in
        // onCreate.
        setStyle(STYLE_NORMAL, R.style.AppBottomSheetDialogTheme)
        activity?.let {
            modelView = ViewModelProvider(it)[ChatModelView::class.java]
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,  savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_create_reply_fast, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        init()
    }

    private fun init() {
        // The DONE action combined with a raw multi-line input type lets long text wrap while the
        // keyboard still offers Done.
        requireView().findViewById<EditText>(R.id.edt_reply_fast).imeOptions = EditorInfo.IME_ACTION_DONE
        requireView().findViewById<EditText>(R.id.edt_reply_fast).setRawInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES or InputType.TYPE_TEXT_FLAG_MULTI_LINE)
        requireView().findViewById<EditText>(R.id.edt_reply_fast).addTextChangedListener(object :
            TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // For example, 85 characters shows "85/80" in red, and exactly 80 shows "80/80" in
                // black. Only lengths strictly above 80 are flagged.
                requireView().findViewById<TextView>(R.id.limit_letters).text = "${s?.length?:0}/80"
                if (s!!.length > 80) {
                    requireView().findViewById<TextView>(R.id.limit_letters).setTextColor(ContextCompat.getColor(requireContext(),android.R.color.holo_red_light))
                }
                else{
                    requireView().findViewById<TextView>(R.id.limit_letters).setTextColor(ContextCompat.getColor(requireContext(),android.R.color.black))

                }
            }
            override fun afterTextChanged(s: Editable?) {}
        })
        requireView().findViewById<Button>(R.id.btn_save_reply_fast).setOnClickListener {
            // Empty text is checked before length. Only text of 1 to 80 characters reaches
            // postValue, and it is posted as typed, without trimming.
            if (requireView().findViewById<EditText>(R.id.edt_reply_fast).text.toString().isEmpty()) {
                requireView().findViewById<EditText>(R.id.edt_reply_fast).error = getString(R.string.not_empty)
                requireView().findViewById<EditText>(R.id.edt_reply_fast).requestFocus()
            }
            else if (requireView().findViewById<EditText>(R.id.edt_reply_fast).text.toString().length > 80) {
                requireView().findViewById<EditText>(R.id.edt_reply_fast).error = getString(R.string.limit_letters)
                requireView().findViewById<EditText>(R.id.edt_reply_fast).requestFocus()
            }
            else{
                // postValue delivers on the main thread asynchronously, so observers get the text
                // after dismiss() has already been called.
                modelView.newReplyFast.postValue(requireView().findViewById<EditText>(R.id.edt_reply_fast).text.toString())
                dismiss()
            }
        }
    }
}
