package com.fenrolix.taxista.activities.messages;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.fenrolix.taxista.R;
import com.fenrolix.taxista.Utils.Utility;
import com.fenrolix.taxista.Utils.Log;
import com.fenrolix.taxista.Utils.SessionManager;
import com.fenrolix.taxista.Utils.ThemeUtils;
import com.fenrolix.taxista.items.message.Message;
import com.fenrolix.taxista.items.service.model.PutServiceResponse;
import com.fenrolix.taxista.messages.listing.read.MessageReadContract;
import com.fenrolix.taxista.messages.listing.read.MessageReadPresenter;

/**
 * Shows one operator message from the extras "titulo", "descripcion", "fecha", "hora" and
 * "sender". A message not yet marked read ("leido") is marked read on the server, and the reply
 * button (shown when "reply" is true) opens Reply_Message for the message "id".
 */
public class P_Mensaje extends AppCompatActivity implements MessageReadContract.MessageReadView {

    private int id;
    private String titulo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeUtils.onActivityCreateSetTheme(this);
        setContentView(R.layout.activity_p_mensaje);
        Utility.setBackToolbar(this);

        Intent intent = getIntent();
        id = intent.getIntExtra("id", 0);
        titulo = intent.getStringExtra("titulo");

        ((TextView) findViewById(R.id.txt_title_message)).setText(titulo);
        ((TextView) findViewById(R.id.txt_sender_message)).setText(intent.getStringExtra("sender"));
        ((TextView) findViewById(R.id.txt_date_message)).setText(intent.getStringExtra("fecha") + " " + intent.getStringExtra("hora"));
        ((TextView) findViewById(R.id.txt_body_message)).setText(intent.getStringExtra("descripcion"));

        View btnReply = findViewById(R.id.btn_reply_message);
        // id 0 means the message is unknown, so there is nothing to reply to or mark read.
        if (intent.getBooleanExtra("reply", false) && id != 0) {
            btnReply.setVisibility(View.VISIBLE);
            btnReply.setOnClickListener(v -> openReply());
        } else {
            btnReply.setVisibility(View.GONE);
        }

        if (!intent.getBooleanExtra("leido", false) && id != 0) {
            new MessageReadPresenter(this).readMessage(SessionManager.getInstance(this).getToken(), String.valueOf(id));
        }
    }

    private void openReply() {
        Intent intent = new Intent(this, Reply_Message.class);
        intent.putExtra("id", id);
        intent.putExtra("subject", titulo);
        startActivity(intent);
    }

    @Override
    public void onMessageReadSuccess(PutServiceResponse response) {
        Log.i("P_Mensaje", "Message " + id + " marked as read");
    }

    @Override
    public void onMessageReadError(String error) {
        Log.e("P_Mensaje", error);
    }

    @Override
    public void onMessageDetailSuccess(Message message) {
    }

    @Override
    public void onMessageDetailFailed(String error) {
    }
}
