/*
 * Runs the driver's chat screen around one list of MessageReceived rows, fed both by the socket
 * and by the driver's own sends. onCreate resets the model's history token, wires the views, then
 * observes ChatModelView.connectChat, and onChatItem routes each item to a history page, a
 * delivery ack, a new message or a typing notice. Each row the driver sends is added at once with
 * a fresh UUID as its clientMessageId. indexOf later uses that id, or serverMessageId, to match
 * the server's copy, so the same message is not shown twice. Quick replies persist through
 * SessionManager. Voice recording keeps its recorder and file in fields that stopRecording,
 * recordingFailed and onPause each clear before the asynchronous stop.
 */
package com.fenrolix.taxista.chat

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.fenrolix.taxista.R
import com.fenrolix.taxista.Utils.AudioRecorder
import com.fenrolix.taxista.Utils.FileHelper
import com.fenrolix.taxista.Utils.KeyboardEventListener
import com.fenrolix.taxista.Utils.MapsUtils
import com.fenrolix.taxista.Utils.SessionManager
import com.fenrolix.taxista.Utils.ThemeUtils
import com.fenrolix.taxista.Utils.Utility
import com.fenrolix.taxista.items.AckChat
import com.fenrolix.taxista.items.HistoryChat
import com.fenrolix.taxista.items.MessageChat
import com.fenrolix.taxista.items.MessageReceived
import com.fenrolix.taxista.items.RepliesChat
import com.fenrolix.taxista.items.Resource
import com.fenrolix.taxista.items.Service
import java.io.File
import java.util.UUID

/**
 * Chat with the passenger of the service in the extra "service_object", over the service's chat
 * socket (ChatModelView): history pages loaded on scrolling up, text, quick replies, location
 * (MyUbicationActivity), voice notes, delivery ticks and the passenger's typing notice. When the
 * service allows it, a toolbar button asks the server to call the passenger (IVR).
 */
class ChatListActivity : AppCompatActivity(), OptionChatListDialogFragment.OnOptionChatListener {

    /**
     * Read from the EXTRA_SERVICE extra with !!, so starting the activity without it throws in
     * onCreate; the model view is given the same object.
     */
    private lateinit var service: Service
    private lateinit var modelView: ChatModelView
    private lateinit var session: SessionManager

    /**
     * Shared with ChatAdapter; every change here is followed by the matching notify call. History
     * pages are inserted at index 0 and new rows are appended at the end.
     */
    private val messages = ArrayList<MessageReceived>()
    private lateinit var adapter: ChatAdapter
    private lateinit var recyclerChat: RecyclerView
    private lateinit var textWriting: TextView
    private lateinit var edtMessage: EditText

    /**
     * Loaded from the session at start and written back after each add or swipe; getSwipeDirs
     * indexes it by adapter position.
     */
    private lateinit var replies: ArrayList<RepliesChat>
    private lateinit var repliesAdapter: RepliesFastAdapter

    private lateinit var btnRecordAudio: Button
    private lateinit var textRecording: TextView
    /**
     * Non-null only while a note is being recorded; the record button toggles on it.
     * startRecording compares it by identity after initialize to see whether the failure callback
     * has already cleared it.
     */
    private var audioRecorder: AudioRecorder? = null
    private var audioFile: File? = null
    /**
     * Uses elapsedRealtime, so the note's length ignores wall-clock changes; starting at 100000
     * and stopping at 104500 gives 4500 ms.
     */
    private var recordStart = 0L

    /** True from a history request until its page arrives, so scrolling asks for one page at a time. */
    private var loadingHistory = false
    /** Earliest time (elapsedRealtime) the next typing notice may be sent. */
    private var nextWritingAt = 0L

    /**
     * Main-thread handler for the typing-notice timeout; onDestroy removes hideWriting so it
     * cannot run after the screen is gone.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val hideWriting = Runnable { textWriting.visibility = View.GONE }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ThemeUtils.onActivityCreateSetTheme(this)
        setContentView(R.layout.activity_chat_list)

        service = intent.getParcelableExtra<Service>(EXTRA_SERVICE)!!
        session = SessionManager.getInstance(this)

        // ViewModelProvider hands back the same ChatModelView after a rotation, so the service and
        // context are set on it again at each creation.
        modelView = ViewModelProvider(this)[ChatModelView::class.java]
        modelView.service = service
        modelView.setContext(this)
        // The list starts empty on every creation, so the history is read again from its start.
        modelView.nextToken = "0"

        initToolbar()
        initMessages()
        initRepliesFast()
        initInput()

        // Opening the keyboard shrinks the list, so the last message is scrolled back into view.
        KeyboardEventListener(this) { open -> if (open) scrollToEnd() }

        // Null items are skipped; LiveData delivers each non-null item on the main thread, where
        // onChatItem touches the views.
        modelView.connectChat().observe(this, Observer { item -> item?.let { onChatItem(it) } })
        modelView.sendOnline()
        // loadHistory sets loadingHistory, so scrolling cannot ask for a second page before this
        // first one arrives.
        loadHistory()
    }

    private fun initToolbar() {
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbarChat))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        val btnCall = findViewById<Button>(R.id.btnCallPassenger)
        // The call button is made visible and clickable only when the service allows IVR calls.
        if (service.useIvrToCallPassenger) {
            btnCall.visibility = View.VISIBLE
            btnCall.setOnClickListener { callPassenger(btnCall) }
        }
    }

    private fun initMessages() {
        // A tapped location message opens that point in the navigation or map app.
        adapter = ChatAdapter(modelView, messages) { message ->
            MapsUtils.startNavegation(message.body?.lat, message.body?.lon, this)
        }
        recyclerChat = findViewById(R.id.recyclerChat)
        // stackFromEnd keeps a short conversation pinned to the bottom, next to the input box.
        recyclerChat.layoutManager = LinearLayoutManager(this).apply { stackFromEnd = true }
        recyclerChat.adapter = adapter
        recyclerChat.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // Scrolling up to the oldest row asks for the previous page.
                if (dy < 0 && !recyclerView.canScrollVertically(-1)) loadHistory()
            }
        })
        textWriting = findViewById(R.id.textWriting)
    }

    private fun initRepliesFast() {
        // The first time, the stored list is seeded with the default replies, which cannot be deleted.
        if (session.getFirstRepliesFast()) {
            val defaults = resources.getStringArray(R.array.replies_chat_default).map { RepliesChat(it, false) }
            session.setRepliesChat(ArrayList(defaults))
            session.setFirstRepliesChat(false)
        }
        replies = session.getRepliesFast()
        repliesAdapter = RepliesFastAdapter(replies) { text -> sendText(text) }

        val recyclerReplies = findViewById<RecyclerView>(R.id.recyclerRepliesFast)
        recyclerReplies.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        recyclerReplies.adapter = repliesAdapter
        // A reply the driver created (isDelete) is removed by swiping it up or down.
        ItemTouchHelper(object : ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.UP or ItemTouchHelper.DOWN) {
            // Returning 0 disables the swipe for that row. The NO_POSITION check covers a holder
            // whose item is being removed.
            override fun getSwipeDirs(recyclerView: RecyclerView, holder: RecyclerView.ViewHolder): Int {
                val position = holder.adapterPosition
                return if (position != RecyclerView.NO_POSITION && replies[position].isDelete) super.getSwipeDirs(recyclerView, holder) else 0
            }

            override fun onMove(recyclerView: RecyclerView, holder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder) = false

            override fun onSwiped(holder: RecyclerView.ViewHolder, direction: Int) {
                repliesAdapter.removeItem(holder.adapterPosition)
                // The shortened list is stored at once, so the removal survives leaving the
                // screen.
                session.setRepliesChat(replies)
            }
        }).attachToRecyclerView(recyclerReplies)

        findViewById<Button>(R.id.btnAddReplyFast).setOnClickListener {
            CreateReplyFastChatFragment().show(supportFragmentManager, TAG_CREATE_REPLY)
        }
        // The sheet posts the new reply here; it is cleared once stored, so a new observer
        // (after a rotation) does not add it again.
        modelView.newReplyFast.observe(this, Observer { text ->
            if (text != null) {
                repliesAdapter.addItem(RepliesChat(text, true))
                session.setRepliesChat(replies)
                recyclerReplies.scrollToPosition(0)
                modelView.newReplyFast.value = null
            }
        })
    }

    private fun initInput() {
        edtMessage = findViewById(R.id.edtMessage)
        edtMessage.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // The passenger is told the driver is typing, at most once every few seconds.
                val now = SystemClock.elapsedRealtime()
                // Empty text, as after the send button clears the box, sends nothing. Example:
                // changes at 1000, 2000 and 4100 ms send notices at 1000 and 4100 only, because
                // the first one sets nextWritingAt to 4000.
                if (!s.isNullOrEmpty() && now >= nextWritingAt) {
                    nextWritingAt = now + WRITING_MS
                    modelView.sendWriting()
                }
            }
            override fun afterTextChanged(s: Editable?) {}
        })

        findViewById<Button>(R.id.btnSendMessage).setOnClickListener {
            // Only trimmed, non-empty text is sent; blank input neither adds a row nor clears the
            // box.
            val text = edtMessage.text.toString().trim()
            if (text.isNotEmpty()) {
                sendText(text)
                edtMessage.setText("")
            }
        }
        findViewById<Button>(R.id.btnOptionsChat).setOnClickListener {
            OptionChatListDialogFragment().show(supportFragmentManager, TAG_OPTIONS)
        }

        btnRecordAudio = findViewById(R.id.btnRecordAudio)
        textRecording = findViewById(R.id.textRecording)
        btnRecordAudio.setOnClickListener { if (audioRecorder == null) startRecording() else stopRecording() }
    }

    // ----- socket items -----

    private fun onChatItem(item: MessageChat) {
        // The specific subtypes are checked first. The remaining case handles only the writing
        // event and ignores any other event.
        when (item) {
            is HistoryChat -> addHistory(item.items)
            is AckChat -> updateStatus(item.clientMessageId, item.status)
            is MessageReceived -> addReceived(item)
            else -> if (item.event == ChatUtils.EVENT_WRITING) showWriting()
        }
    }

    /** Puts an older page above the rows shown, oldest first, leaving out rows already shown. */
    private fun addHistory(items: List<MessageReceived>) {
        // Cleared first, so the next scroll to the top can ask for another page even when this
        // page turns out empty.
        loadingHistory = false
        val firstPage = messages.isEmpty()
        // Rows already shown are dropped, then the page is sorted by parsed timestamp. Example:
        // items at 10:05 and 10:01, one already shown, insert a single row at index 0.
        val page = items.filter { indexOf(it) == -1 }.sortedBy { Utility.getTime(it.timestamp) }
        messages.addAll(0, page)
        adapter.notifyItemRangeInserted(0, page.size)
        // Only the first page jumps to the bottom; later pages rely on the range insert and leave
        // the driver's scroll position alone.
        if (firstPage) scrollToEnd()
    }

    /**
     * A new message is added at the bottom. The server's copy of a row already shown (the driver's
     * own message, or a row of a history page) only updates its status.
     */
    private fun addReceived(message: MessageReceived) {
        val index = indexOf(message)
        if (index == -1) {
            // A passenger message hides the typing notice at once instead of waiting for the
            // timer.
            if (message.from == FROM_CUSTOMER) hideWriting.run()
            addRow(message)
        } else {
            message.status?.let { updateStatus(index, it) }
        }
    }

    private fun updateStatus(clientMessageId: String, status: String) {
        // An ack names its row by clientMessageId, the UUID made when sending; an ack for an
        // unknown id is ignored.
        val index = messages.indexOfFirst { it.clientMessageId == clientMessageId }
        if (index != -1) updateStatus(index, status)
    }

    private fun updateStatus(index: Int, status: String) {
        messages[index].status = status
        adapter.notifyItemChanged(index)
    }

    /**
     * Matches on serverMessageId when the incoming row has one, and on clientMessageId only when
     * that id is non-empty, so rows without ids never match each other.
     */
    private fun indexOf(message: MessageReceived): Int = messages.indexOfFirst {
        (message.serverMessageId != null && it.serverMessageId == message.serverMessageId) ||
                (message.clientMessageId.isNotEmpty() && it.clientMessageId == message.clientMessageId)
    }

    private fun showWriting() {
        textWriting.visibility = View.VISIBLE
        // Each notice restarts the timer, so the label stays visible until WRITING_MS passes with
        // no new notice.
        handler.removeCallbacks(hideWriting)
        handler.postDelayed(hideWriting, WRITING_MS)
    }

    private fun loadHistory() {
        // A null nextToken means no older page remains; onCreate resets it so the next creation
        // reads the history again.
        if (!loadingHistory && modelView.nextToken != null) {
            loadingHistory = true
            modelView.loadMore()
        }
    }

    // ----- sending -----

    private fun sendText(text: String) {
        // The same UUID is the row's clientMessageId and is sent with the text, which lets the ack
        // and the server's copy find this row.
        val uuid = UUID.randomUUID()
        addRow(MessageReceived(uuid.toString(), text, FROM_DRIVER, now()))
        modelView.sendNewMessage(text, uuid)
    }

    override fun onOptionChatClicked(position: Int) {
        // Only the location option is handled; other positions do nothing.
        if (position == OPTION_LOCATION) openMyUbication()
    }

    private fun openMyUbication() {
        if (granted(Manifest.permission.ACCESS_FINE_LOCATION)) {
            startActivityForResult(Intent(this, MyUbicationActivity::class.java), REQUEST_LOCATION)
        } else {
            // The answer arrives in onRequestPermissionsResult under the same request code, which
            // reopens the picker when permission is granted.
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), REQUEST_LOCATION)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_LOCATION && resultCode == Activity.RESULT_OK && data != null) {
            // Both extras fall back to 0.0 if the picker leaves them out.
            val lat = data.getDoubleExtra(EXTRA_LATITUDE, 0.0)
            val lng = data.getDoubleExtra(EXTRA_LONGITUDE, 0.0)
            val uuid = UUID.randomUUID()
            addRow(MessageReceived(uuid.toString(), lat.toString(), lng.toString(), FROM_DRIVER, now()))
            modelView.senNewLocation(lat, lng, uuid)
        }
    }

    /**
     * Records to a new file; stopping adds the note as a row marked for upload, which ChatAdapter
     * uploads and then announces on the socket.
     */
    private fun startRecording() {
        if (!granted(Manifest.permission.RECORD_AUDIO)) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.RECORD_AUDIO), REQUEST_AUDIO)
            return
        }
        // Any note being played is stopped before recording begins.
        adapter.stopOldAudioRecord()
        val file = with(FileHelper) { getFileAudio(service.id) }
        // The failure callback may run on another thread, so it moves to the UI thread before
        // touching fields and views.
        val recorder = AudioRecorder { runOnUiThread { recordingFailed(file) } }
        audioRecorder = recorder
        audioFile = file
        recordStart = SystemClock.elapsedRealtime()
        showRecording(true)
        recorder.initialize()
        // If initialize already reported a failure, recordingFailed has cleared audioRecorder, and
        // this identity check keeps start from running on the dropped recorder.
        if (audioRecorder === recorder) recorder.start(file.absolutePath)
    }

    private fun stopRecording() {
        val recorder = audioRecorder ?: return
        val file = audioFile ?: return
        // Measured before the stop call, in milliseconds, and narrowed to Int.
        val duration = (SystemClock.elapsedRealtime() - recordStart).toInt()
        // The fields are cleared before the asynchronous stop, so the button is ready for a new
        // note at once; the row is only added in stop's callback.
        audioRecorder = null
        audioFile = null
        showRecording(false)
        recorder.stop {
            addRow(MessageReceived(UUID.randomUUID().toString(), duration, FROM_DRIVER, now(), file, true))
        }
    }

    private fun recordingFailed(file: File) {
        // The partial file is deleted and every recording field is reset, the same way
        // stopRecording resets them.
        file.delete()
        audioRecorder = null
        audioFile = null
        showRecording(false)
        Utility.longToast(this, R.string.failed_record_audio)
    }

    private fun showRecording(recording: Boolean) {
        textRecording.visibility = if (recording) View.VISIBLE else View.GONE
        btnRecordAudio.setText(if (recording) R.string.chat_stop_audio else R.string.chat_record_audio)
    }

    private fun callPassenger(button: Button) {
        button.isEnabled = false
        // Each tap observes its own LiveData, and the button stays disabled until that answer
        // arrives, so requests cannot overlap.
        modelView.callTaxiUsingIVR().observe(this, Observer { result ->
            button.isEnabled = true
            if (result.status == Resource.Status.SUCCESS) {
                // The server's message is shown when present; otherwise a local text is shown.
                Utility.longToast(this, result.data?.message ?: getString(R.string.call_passenger_requested))
            } else {
                Utility.longToast(this, R.string.erro_ws_callpassenger)
            }
        })
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the first result is read, because each request asks for a single permission; a
        // denial does nothing.
        if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            when (requestCode) {
                REQUEST_LOCATION -> openMyUbication()
                REQUEST_AUDIO -> startRecording()
            }
        }
    }

    // ----- helpers -----

    private fun addRow(message: MessageReceived) {
        messages.add(message)
        adapter.notifyItemInserted(messages.size - 1)
        scrollToEnd()
    }

    private fun scrollToEnd() {
        // An empty list has no last position; size - 1 would be -1.
        if (messages.isNotEmpty()) recyclerChat.scrollToPosition(messages.size - 1)
    }

    private fun granted(permission: String) =
        ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED

    /** Local rows carry the epoch milliseconds, which Utility.getTimeStamChat reads. */
    private fun now() = System.currentTimeMillis().toString()

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    override fun onPause() {
        super.onPause()
        // Any note being played stops when the screen is left.
        adapter.stopOldAudioRecord()
        // A note still being recorded when the screen is left is dropped, not sent.
        audioRecorder?.let { recorder ->
            val file = audioFile
            audioRecorder = null
            audioFile = null
            showRecording(false)
            // The file is deleted only inside the stop callback, after the recorder has released
            // it.
            recorder.stop { file?.delete() }
        }
    }

    override fun onDestroy() {
        handler.removeCallbacks(hideWriting)
        modelView.close()
        super.onDestroy()
    }

    /**
     * The latitude and longitude keys must match the extras that MyUbicationActivity returns.
     * WRITING_MS is used both to throttle outgoing typing notices and to time out incoming ones.
     */
    companion object {
        const val EXTRA_SERVICE = "service_object"
        private const val EXTRA_LATITUDE = "LATITUD"
        private const val EXTRA_LONGITUDE = "LONG"
        private const val REQUEST_LOCATION = 1
        private const val REQUEST_AUDIO = 2
        private const val OPTION_LOCATION = 0
        private const val FROM_DRIVER = "driver"
        private const val FROM_CUSTOMER = "customer"
        private const val WRITING_MS = 3000L
        private const val TAG_OPTIONS = "option_chat"
        private const val TAG_CREATE_REPLY = "create_reply_fast"
    }
}
