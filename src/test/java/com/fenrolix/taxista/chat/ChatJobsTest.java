/*
 * Drives ChatListActivity end to end under Robolectric, with ChatEndpoints recording every socket
 * command the screen sends and letting the test speak as the passenger. Each test logs a session
 * in against a StandInServer and opens the chat for service 42 through the intent extra the trip
 * screens use. It waits for the first history page, then clicks views and polls with Await until
 * the server's record or the list changes. Voice notes go through the Microphone shadow, which
 * writes HEARD into the recorder's output file on stop, so an upload carries bytes the test can
 * compare. tearDown closes the activity before the server shuts down.
 */
package com.fenrolix.taxista.chat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaRecorder;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.fenrolix.taxista.ApplicationClass;
import com.fenrolix.taxista.Await;
import com.fenrolix.taxista.R;
import com.fenrolix.taxista.TestSession;
import com.fenrolix.taxista.api.ServiceFactory;
import com.fenrolix.taxista.items.MessageReceived;
import com.fenrolix.taxista.items.Service;
import com.fenrolix.taxista.standin.ChatEndpoints;
import com.fenrolix.taxista.standin.StandInServer;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import kotlin.Unit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.SocketPolicy;
import okio.Buffer;

/** The chat with the passenger, opened as the trip screens open it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ChatJobsTest.Microphone.class)
public class ChatJobsTest {
    /** What the microphone hears: written to the recorder's output file when it stops. */
    static final byte[] HEARD = {0, 0, 0, 24, 'f', 't', 'y', 'p', 'M', '4', 'A', ' '};

    @Implements(MediaRecorder.class)
    public static class Microphone extends ShadowMediaRecorder {
        @Implementation
        @Override
        protected void stop() {
            super.stop();
            try {
                // The output path is the one the activity gave the recorder, so the uploaded file
                // holds exactly HEARD.
                Files.write(new File(getOutputPath()).toPath(), HEARD);
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private final StandInServer server = new StandInServer();
    private ChatEndpoints.Chat chat;
    private ActivityController<ChatListActivity> controller;
    private ChatListActivity activity;
    private RecyclerView list;

    @Before
    public void setUp() throws Exception {
        TestSession.loggedIn(server);
        // The chat handle is keyed by "42", which must match the service id that open puts in the
        // intent.
        chat = ChatEndpoints.of(server).chat("42");
        // Granted for every test so the record button can reach the recorder.
        shadowOf(ApplicationClass.getInstance()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    }

    @After
    public void tearDown() throws Exception {
        // Null-checked because a failure inside open can leave no controller; the full pause, stop
        // and destroy sequence is what closes the socket.
        if (controller != null) controller.pause().stop().destroy(); // closes the socket
        Await.settled();
        server.shutdown();
    }

    /** Opens the chat as Servicio_en_Curso does, and waits for the first history page. */
    private void open(int historySize) {
        // use_ivr_to_call_passenger is true here, which the IVR tests rely on to find the call
        // button visible.
        Service service = new Gson().fromJson("{\"id\":\"42\",\"use_ivr_to_call_passenger\":true,\"chat\":{\"url\":\""
                + ChatEndpoints.of(server).url("42") + "\"}}", Service.class);
        Intent intent = new Intent(ApplicationClass.getInstance(), ChatListActivity.class).putExtra("service_object", service);
        // setup() takes the activity through create, start and resume, so the socket connects
        // inside open.
        controller = Robolectric.buildActivity(ChatListActivity.class, intent).setup();
        activity = controller.get();
        list = activity.findViewById(R.id.recyclerChat);
        // The check on get-history matters when historySize is 0, because an empty list alone
        // would pass before the first page was ever asked for.
        Await.until(() -> list.getAdapter().getItemCount() == historySize && sent("get-history") == 1);
    }

    /**
     * Every recorded command must carry a "command" field, or getAsString fails on null.
     */
    private long sent(String command) {
        return chat.commands().stream().filter(c -> c.get("command").getAsString().equals(command)).count();
    }

    /** Lays the list out and returns the holder of a row. */
    private RecyclerView.ViewHolder row(RecyclerView recycler, int position) {
        // Robolectric lays nothing out on its own, and findViewHolderForAdapterPosition returns
        // null for rows that are not laid out. Binding is what starts a row's upload or download,
        // so tests call this to trigger it.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 1080, 4000);
        return recycler.findViewHolderForAdapterPosition(position);
    }

    @SuppressWarnings("unchecked")
    private List<MessageReceived> rows() throws ReflectiveOperationException {
        // Reads the activity's private list by reflection, since the rows' upload and status state
        // is not visible through views.
        Field messages = ChatListActivity.class.getDeclaredField("messages");
        messages.setAccessible(true);
        return (List<MessageReceived>) messages.get(activity);
    }

    private static JsonObject text(String text) {
        JsonObject body = new JsonObject();
        body.addProperty("text", text);
        return body;
    }

    private void type(String text) {
        ((EditText) activity.findViewById(R.id.edtMessage)).setText(text);
        activity.findViewById(R.id.btnSendMessage).performClick();
    }

    private int tick(int position) {
        // Returns the resource id the check icon's drawable was created from, so the sent and
        // acked icons can be told apart.
        ImageView check = row(list, position).itemView.findViewById(R.id.checkSend);
        return shadowOf(check.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void j32_historyTextQuickRepliesAndThePassenger() {
        // 101 messages but a first page of 100, so exactly one ("Mensaje 1") is left for the older
        // page.
        for (int i = 1; i <= 101; i++) chat.passengerSends("text", text("Mensaje " + i));
        open(100);
        assertEquals(1, sent("check-online"));
        // Index 100 is the newest of the 101, and opening the chat should mark it read.
        Await.until(() -> chat.messages().get(100).get("status").getAsString().equals("read"));
        row(list, 99);
        // Scrolling past the top is what asks for the older page, raising the count from 100 to
        // 101.
        list.scrollBy(0, -100_000); // up to the oldest row: the older page
        Await.until(() -> list.getAdapter().getItemCount() == 101);
        list.scrollToPosition(0);
        Await.until(() -> row(list, 0) != null);
        assertEquals("Mensaje 1", ((TextView) row(list, 0).itemView.findViewById(R.id.textMessageT)).getText().toString());

        type("Llego en 5");
        Await.until(() -> sent("message") == 1);
        assertEquals(1, sent("writing")); // sent before the message, on the same socket
        // The typed message follows the 101 history rows, so its row is at position 101.
        Await.until(() -> tick(101) == R.drawable.ic_check_black_24dp); // the server's ack
        assertEquals("Llego en 5", chat.messages().get(101).getAsJsonObject("body").get("text").getAsString());

        RecyclerView replies = activity.findViewById(R.id.recyclerRepliesFast);
        activity.findViewById(R.id.btnAddReplyFast).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        CreateReplyFastChatFragment sheet = (CreateReplyFastChatFragment) activity.getSupportFragmentManager().findFragmentByTag("create_reply_fast");
        ((EditText) sheet.requireView().findViewById(R.id.edt_reply_fast)).setText("Estoy en la puerta");
        sheet.requireView().findViewById(R.id.btn_save_reply_fast).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The saved reply joins the list at position 0, which the next click sends.
        assertEquals(5, replies.getAdapter().getItemCount());
        row(replies, 0).itemView.performClick();
        Await.until(() -> sent("message") == 2);
        // Index 102 follows 101 history messages and the typed one.
        assertEquals("Estoy en la puerta", chat.messages().get(102).getAsJsonObject("body").get("text").getAsString());

        chat.passengerWrites();
        View writing = activity.findViewById(R.id.textWriting);
        Await.until(() -> writing.getVisibility() == View.VISIBLE);
        chat.passengerSends("text", text("Bajo ya"));
        // 104 is 101 history rows, two sent messages and the passenger's new one; that message
        // also hides the writing indicator.
        Await.until(() -> list.getAdapter().getItemCount() == 104);
        assertEquals(View.GONE, writing.getVisibility());
    }

    @Test
    public void emptyMessageIsNotSent() {
        open(0);
        // A whitespace-only text must send nothing, so only "Hola" becomes a row and a message.
        type("   ");
        type("Hola");
        Await.until(() -> sent("message") == 1);
        assertEquals(1, list.getAdapter().getItemCount());
    }

    @Test
    public void j33_voiceNoteRecordedUploadedAndAReceivedOnePlays() throws Exception {
        open(0);
        View record = activity.findViewById(R.id.btnRecordAudio);
        record.performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.textRecording).getVisibility());
        // Advancing the clock two seconds between start and stop is what makes duration_ms at
        // least 2000.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        record.performClick();
        row(list, 0); // binding the row uploads it
        Await.until(() -> sent("message") == 1);
        MessageReceived note = rows().get(0);
        // The ack finds the row by its client_message_id, which is then checked against the stored
        // message.
        Await.until(() -> "received".equals(note.getStatus())); // the ack names the row
        JsonObject stored = chat.messages().get(0);
        assertEquals(note.getClientMessageId(), stored.get("client_message_id").getAsString());
        assertTrue(stored.getAsJsonObject("body").get("duration_ms").getAsInt() >= 2000);
        String url = stored.getAsJsonObject("body").get("url").getAsString();
        // Downloading the stored URL must return HEARD, showing the recorded file itself was
        // uploaded.
        assertArrayEquals(HEARD, new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute().body().bytes());

        byte[] voice = {1, 2, 3, 4, 5};
        chat.passengerSendsAudio(voice, 3000);
        Await.until(() -> list.getAdapter().getItemCount() == 2);
        AudioViewHolder received = (AudioViewHolder) row(list, 1); // binding downloads it
        Await.until(() -> received.getFile().length() == voice.length);
        assertArrayEquals(voice, Files.readAllBytes(received.getFile().toPath()));
        // Registers a 3000 ms duration and no preparation delay for the downloaded file's URI, so
        // the player can prepare it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(ApplicationClass.getInstance(), android.net.Uri.fromFile(received.getFile())),
                new ShadowMediaPlayer.MediaInfo(3000, 0));
        received.getPlay().performClick();
        assertTrue(received.getPlaying());
        // Three more clicks leave it paused, and once paused no thread may still poll the
        // position.
        for (int i = 0; i < 3; i++) received.getPlay().performClick(); // pause, play, pause
        Await.until(() -> progressPollers() == 0);
    }

    /** The threads that poll a playing note's position. */
    private static long progressPollers() {
        // Counts live threads with any stack frame from a method whose name starts with
        // lambda$runThread.
        return Thread.getAllStackTraces().keySet().stream()
                .filter(t -> Arrays.stream(t.getStackTrace()).anyMatch(f -> f.getMethodName().startsWith("lambda$runThread"))).count();
    }

    @Test
    public void aVoiceNoteScrolledAwayWhileUploadingIsStillMarkedSent() throws Exception {
        // 99 messages fit in the first page, so no older page interferes with the scroll below.
        for (int i = 1; i <= 99; i++) chat.passengerSends("text", text("Mensaje " + i));
        open(99);
        View record = activity.findViewById(R.id.btnRecordAudio);
        record.performClick();
        record.performClick();
        RecyclerView.ViewHolder holder = row(list, 99); // binding the row uploads it
        list.scrollToPosition(0); // on a short screen, up to the oldest rows and down a little
        // Shrinking the list to 400 px before scrolling pushes row 99 off screen so its holder
        // gets recycled while the upload runs.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 400);
        list.scrollBy(0, 1000);
        assertEquals(RecyclerView.NO_POSITION, holder.getAdapterPosition()); // recycled
        MessageReceived note = rows().get(99);
        // The upload must still finish and clear the row's upload flag even though its holder now
        // shows another row or none.
        Await.until(() -> sent("message") == 1 && !note.getUpload());
        assertEquals(note.getClientMessageId(), chat.messages().get(99).get("client_message_id").getAsString());
    }

    @Test
    public void aDownloadCutOffPartwayReportsOnlyItsFailure() throws Exception {
        open(0);
        // Serves a 256 KiB body but drops the connection partway through it.
        server.route("GET", "chat/audio/42/cortado", false, e -> new MockResponse().setBody(new Buffer().write(new byte[256 * 1024]))
                .setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY));
        File file = new File(activity.getCacheDir(), "cortado.m4a");
        List<Boolean> results = new CopyOnWriteArrayList<>();
        new ViewModelProvider(activity).get(ChatModelView.class).downloadFileAudio(server.url("chat/audio/42/cortado"), file, (ok, error) -> {
            results.add(ok);
            // The callback is a Kotlin function, so it returns Unit.INSTANCE.
            return Unit.INSTANCE;
        });
        Await.until(() -> !results.isEmpty());
        // The pause after the first result gives a second callback time to arrive; the result list
        // must still hold exactly one false.
        Thread.sleep(300);
        assertEquals(Collections.singletonList(false), results);
        // The partly written file must be removed.
        assertFalse(file.exists());
    }

    @Test
    public void offlineDownloadShowsAnErrorInsteadOfCrashing() throws Exception {
        open(0);
        JsonObject body = new JsonObject();
        body.addProperty("duration_ms", 1000);
        // Nothing is expected to answer on port 1 of localhost, so the download fails.
        body.addProperty("url", "http://localhost:1/nada.m4a");
        chat.passengerSends("audio", body);
        Await.until(() -> list.getAdapter().getItemCount() == 1);
        AudioViewHolder holder = (AudioViewHolder) row(list, 0);
        String error = activity.getString(R.string.failed_try_again);
        Await.until(() -> error.equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(holder.getFile().exists());
    }

    @Test
    public void tooBigAVoiceNoteIsNotUploaded() throws Exception {
        // HEARD has 12 bytes, over this limit of 4, so the note is refused before any upload.
        chat.setMaxFileSize(4);
        open(0);
        View record = activity.findViewById(R.id.btnRecordAudio);
        record.performClick();
        record.performClick();
        row(list, 0);
        String error = activity.getString(R.string.audio_too_big);
        Await.until(() -> error.equals(ShadowToast.getTextOfLatestToast()));
        // Neither the upload POST nor a chat message may go out.
        assertEquals(0, server.received("POST", "chat/audio/42/upload").size());
        assertEquals(0, sent("message"));
    }

    @Test
    public void j34_shareMyLocationAndOpenThePassengers() throws Exception {
        shadowOf(ApplicationClass.getInstance()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        open(0);
        activity.findViewById(R.id.btnOptionsChat).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        OptionChatListDialogFragment options = (OptionChatListDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("option_chat");
        // The first option opens MyUbicationActivity for a result, which Robolectric only records,
        // so the test builds that screen itself from the captured intent.
        row(options.requireView().findViewById(R.id.list), 0).itemView.findViewById(R.id.lyOption).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        ActivityController<MyUbicationActivity> map = Robolectric.buildActivity(MyUbicationActivity.class, pick).setup();
        View mine = map.get().findViewById(R.id.buttonMyLocation);
        ShadowLocationManager gps = shadowOf(ApplicationClass.getInstance().getSystemService(LocationManager.class));
        // An accuracy of 25 is refused with a toast and the screen stays open; the later fix with
        // accuracy 5 is accepted and finishes it.
        gps.simulateLocation(fix(40.4168, -3.7038, 25));
        shadowOf(Looper.getMainLooper()).idle();
        mine.performClick(); // too rough a fix
        assertEquals(activity.getString(R.string.my_location_accuracy_location), ShadowToast.getTextOfLatestToast());
        assertFalse(map.get().isFinishing());
        gps.simulateLocation(fix(40.4168, -3.7038, 5));
        shadowOf(Looper.getMainLooper()).idle();
        mine.performClick();
        assertTrue(map.get().isFinishing());
        // Hands the map screen's result back to the chat by hand, which then sends the position.
        shadowOf(activity).receiveResult(pick, shadowOf(map.get()).getResultCode(), shadowOf(map.get()).getResultIntent());
        Await.until(() -> sent("message") == 1);
        JsonObject shared = chat.messages().get(0).getAsJsonObject("body");
        assertEquals("40.4168,-3.7038", shared.get("lat").getAsString() + "," + shared.get("lon").getAsString());

        JsonObject theirs = new JsonObject();
        theirs.addProperty("lat", "40.45");
        theirs.addProperty("lon", "-3.69");
        chat.passengerSends("position", theirs);
        Await.until(() -> list.getAdapter().getItemCount() == 2);
        row(list, 1).itemView.findViewById(R.id.map_open).performClick();
        // The navigation URI is built from the passenger's lat and lon strings as sent.
        assertEquals("google.navigation:q=40.45,-3.69", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    private static Location fix(double lat, double lon, float accuracy) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setAccuracy(accuracy);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    @Test
    public void j34_callThePassengerThroughIvr() {
        open(0);
        View call = activity.findViewById(R.id.btnCallPassenger);
        assertEquals(View.VISIBLE, call.getVisibility());
        call.performClick();
        Await.until(() -> "Llamando al pasajero".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, chat.ivrCalls());
    }

    @Test
    public void ivrRefusedForALapsedSessionShowsTheError() throws Exception {
        open(0);
        // A fresh login on the same account makes the server refuse the IVR call that follows.
        ServiceFactory.getInstance().getApiService().login("1234", "secret", true).execute(); // logged in elsewhere
        View call = activity.findViewById(R.id.btnCallPassenger);
        call.performClick();
        // The button stays disabled while the request is out and comes back once the error is
        // shown.
        assertFalse(call.isEnabled());
        String error = activity.getString(R.string.erro_ws_callpassenger);
        Await.until(() -> error.equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(call.isEnabled());
        assertEquals(0, chat.ivrCalls());
    }
}
