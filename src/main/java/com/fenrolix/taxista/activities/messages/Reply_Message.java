/*
 * Lets the user reply to a message whose id and subject come from the intent, with the subject
 * prefilled as "Re: " plus the original subject. Pressing reply checks that both fields are filled
 * and then passes a Reply to the presenter under a progress dialog. The presenter's reply
 * callbacks close the dialog and show a toast, and success also closes the screen.
 */
package com.fenrolix.taxista.activities.messages;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.fenrolix.taxista.R;
import com.fenrolix.taxista.Utils.Log;
import com.fenrolix.taxista.Utils.ThemeUtils;
import com.fenrolix.taxista.Utils.Utility;
import com.fenrolix.taxista.items.message.Reply;
import com.fenrolix.taxista.messages.listing.MessagesListingContract;
import com.fenrolix.taxista.messages.listing.MessagesListingPresenter;
import com.fenrolix.taxista.messages.listing.model.MessageListingResponse;

public class Reply_Message extends AppCompatActivity implements MessagesListingContract.MessagesListingView {

    private EditText edtSubject, edtBody;
    private Integer id;
    private String title;
    private ProgressDialog pDialog;
    private MessagesListingPresenter presenter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeUtils.onActivityCreateSetTheme(this);
        setContentView(R.layout.activity_reply_message);
        // Defaults to 0 when the extra is missing, and replyMessage treats 0 as having no message
        // to reply to.
        id = getIntent().getIntExtra("id", 0);
        title = getIntent().getStringExtra("subject");
        presenter = new MessagesListingPresenter(this);
        Utility.setBackToolbar(this);
        init();

    }

    private void init() {
        edtSubject = findViewById(R.id.edt_subject);
        edtBody = findViewById(R.id.edt_body);
        // If the "subject" extra is missing, title is null and string concatenation shows "Re:
        // null".
        edtSubject.setText("Re: " + title);
        findViewById(R.id.btn_cancel).setOnClickListener(v -> finish());
        findViewById(R.id.btn_reply).setOnClickListener(v -> validateDate());
    }

    private void validateDate() {

        // Fields are checked in order, so only the first empty one is flagged; only an exact empty
        // string fails, and whitespace passes.
        if (edtSubject.getText().toString().equals("")) {
            setErrorComment(edtSubject, getString(R.string.not_empty));
        } else if (edtBody.getText().toString().equals("")) {
            setErrorComment(edtBody, getString(R.string.not_empty));
        } else {
            replyMessage();
        }

    }

    private void replyMessage() {

        // With an id of 0, no request is sent and no progress dialog or message appears.
        if (id != null && id != 0) {
            showProgressDialog();
            Reply reply = new Reply(id, edtSubject.getText().toString(), edtBody.getText().toString());
            presenter.replyMessage(reply);
        }


    }

    private void setErrorComment(EditText field, String message) {
        // Paints the error text black across its full length before attaching it to the field,
        // then moves focus there.
        ForegroundColorSpan fgcspan = new ForegroundColorSpan(ContextCompat.getColor(this, R.color.black));
        SpannableStringBuilder ssbuilder = new SpannableStringBuilder(message);
        ssbuilder.setSpan(fgcspan, 0, message.length(), 0);
        field.setError(ssbuilder);
        field.requestFocus();
    }

    @Override
    public void onGetMessagesListingSuccess(MessageListingResponse response) {

    }

    @Override
    public void onGetMessagesListingError(String message) {

    }

    @Override
    public void onReplySuccess() {
        dismissProgressDialog();
        Utility.longToast(this, R.string.message_send);
        finish();
    }

    @Override
    public void onReplyFailed(String message) {
        dismissProgressDialog();
        Utility.longToast(this, message);
    }

    private void showProgressDialog() {
        pDialog = Utility.progressDialog(this, R.string.sent_message);
    }

    private void dismissProgressDialog() {

        // Dismisses only when the activity is not finishing and the dialog is showing; any
        // exception from the dialog is logged, not rethrown.
        try {
            if (!isFinishing()) {
                if (pDialog != null && pDialog.isShowing()) {
                    pDialog.dismiss();
                }
            }
        } catch (Throwable throwable) {
            Log.e(Reply_Message.class.getSimpleName(), throwable.getMessage());
        }


    }
}
