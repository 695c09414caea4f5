/*
 * Keeps a growing list of messages in the fragment itself, so it outlives the list view the pager
 * may drop and rebuild. The first page is requested in onCreate, before any view exists, and later
 * pages are requested when the list is scrolled to its bottom. The loading and lastPage flags gate
 * loadPage so that at most one request is pending and none is sent after an empty page. The
 * presenter callbacks clear loading first and touch widgets only while a view exists. Tapping a
 * row packs that message into extras for P_Mensaje.
 */
package com.fenrolix.taxista.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fenrolix.taxista.R;
import com.fenrolix.taxista.Utils.Utility;
import com.fenrolix.taxista.activities.messages.P_Mensaje;
import com.fenrolix.taxista.items.message.Message;
import com.fenrolix.taxista.messages.listing.MessagesListingContract;
import com.fenrolix.taxista.messages.listing.MessagesListingPresenter;
import com.fenrolix.taxista.messages.listing.model.MessageListingResponse;

import java.util.ArrayList;
import java.util.List;

/**
 * The operator messages tab: pages of GET messages?offset= (offset = messages already shown),
 * the next page loaded when the list is scrolled to its end, until a page comes back empty.
 * Tapping a message opens P_Mensaje to read it and, when allowed, reply.
 */
public class MensajesFragment extends Fragment implements MessagesListingContract.MessagesListingView {

    private MessagesListingPresenter presenter;
    /**
     * Its size doubles as the offset of the next request, so entries must only ever be appended,
     * never removed or reordered.
     */
    private final List<Message> messages = new ArrayList<>();
    private MessagesAdapter adapter;
    private TextView textEmpty;
    /**
     * True from the request until a success or error callback, which stops the many onScrolled
     * events at the bottom from sending duplicate requests.
     */
    private boolean loading = false;
    /**
     * Set by the first null or empty page and never cleared here, so that fragment instance stops
     * paging for good.
     */
    private boolean lastPage = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        presenter = new MessagesListingPresenter(this);
        // The reply may arrive before onCreateView has run, which is why both callbacks check
        // getView() before using adapter or textEmpty.
        loadPage();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_mensajes, container, false);
        textEmpty = view.findViewById(R.id.text_no_messages);

        RecyclerView list = view.findViewById(R.id.list_messages);
        list.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = new MessagesAdapter();
        list.setAdapter(adapter);
        list.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                // canScrollVertically(1) is false once nothing lies below, including when the rows
                // are shorter than the list; repeated hits are dropped by loadPage's guard.
                if (!recyclerView.canScrollVertically(1)) {
                    loadPage();
                }
            }
        });

        // While the first page is still pending, the empty text is left as the layout has it; a
        // rebuilt view with messages already kept gets it hidden at once.
        if (!loading) {
            showEmpty();
        }
        return view;
    }

    private void loadPage() {
        if (loading || lastPage) {
            return;
        }
        loading = true;
        // The offset is the count already held: "0" for the first call, then "20" if the first
        // page brought 20 messages.
        presenter.getMessagesListing(String.valueOf(messages.size()));
    }

    @Override
    public void onGetMessagesListingSuccess(MessageListingResponse response) {
        loading = false;
        List<Message> page = response.getMessages();
        // Only a successful empty or null page ends paging; an error leaves lastPage false, so
        // scrolling to the bottom again retries the same offset.
        if (page == null || page.isEmpty()) {
            lastPage = true;
        } else {
            messages.addAll(page);
        }
        // The pages are kept while the pager has dropped the view; the next view shows them.
        if (getView() != null) {
            adapter.notifyDataSetChanged();
            showEmpty();
        }
    }

    @Override
    public void onGetMessagesListingError(String error) {
        loading = false;
        if (getView() == null) {
            return;
        }
        // requireContext() is reached only after the getView() check, while the fragment is still
        // attached.
        Utility.longToast(requireContext(), error);
        showEmpty();
    }

    private void showEmpty() {
        textEmpty.setVisibility(messages.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /**
     * Replies are sent from Reply_Message, so these never come here.
     */
    @Override
    public void onReplySuccess() {
    }

    @Override
    public void onReplyFailed(String error) {
    }

    private void openMessage(Message message) {
        Intent intent = new Intent(getContext(), P_Mensaje.class);
        intent.putExtra("descripcion", message.getBody());
        intent.putExtra("titulo", message.getSubject());
        intent.putExtra("fecha", message.getDate());
        intent.putExtra("hora", message.getTime());
        // The list does not say whether a message was read, so P_Mensaje marks it read.
        intent.putExtra("leido", false);
        // A null id is sent as 0, so the extra always holds an int.
        intent.putExtra("id", message.getId() != null ? message.getId() : 0);
        intent.putExtra("reply", message.canReply());
        intent.putExtra("sender", message.getSender());
        startActivity(intent);
    }

    private class MessagesAdapter extends RecyclerView.Adapter<MessageHolder> {

        @NonNull
        @Override
        public MessageHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new MessageHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_mensaje, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull MessageHolder holder, int position) {
            Message message = messages.get(position);
            holder.subject.setText(message.getSubject());
            holder.sender.setText(message.getSender());
            holder.date.setText(message.getDate() + " " + message.getTime());
            holder.body.setText(message.getBody());
            // The listener captures the message bound at this moment; rebinding a recycled holder
            // replaces it with the new row's message.
            holder.itemView.setOnClickListener(v -> openMessage(message));
        }

        @Override
        public int getItemCount() {
            return messages.size();
        }
    }

    private static class MessageHolder extends RecyclerView.ViewHolder {
        final TextView subject, sender, date, body;

        MessageHolder(View view) {
            super(view);
            subject = view.findViewById(R.id.text_subject_message);
            sender = view.findViewById(R.id.text_sender_message);
            date = view.findViewById(R.id.text_date_message);
            body = view.findViewById(R.id.text_body_message);
        }
    }
}
