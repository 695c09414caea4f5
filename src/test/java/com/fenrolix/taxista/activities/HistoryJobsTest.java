/*
 * Drives the app's screens under Robolectric against a local server on which taxi 1234 is logged
 * in. Each test seeds finished services into the taxi's offers, opens screens with Robolectric
 * controllers or follows the intents the app starts through Await.started, and acts on views by
 * id. Results are read back from views, toasts, dialogs, files on disk and the requests the server
 * recorded. Camera and gallery picks are simulated by writing the file the app asked for and
 * handing the activity result back. tearDown waits for every HTTP call to settle before the server
 * stops.
 */
package com.fenrolix.taxista.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.fenrolix.taxista.ApplicationClass;
import com.fenrolix.taxista.Await;
import com.fenrolix.taxista.R;
import com.fenrolix.taxista.TestSession;
import com.fenrolix.taxista.Utils.FileHelper;
import com.fenrolix.taxista.Utils.SessionManager;
import com.fenrolix.taxista.activities.photoService.PhotoActivity;
import com.fenrolix.taxista.activities.photoService.PhotoAndCommentServiceActivity;
import com.fenrolix.taxista.activities.photoService.SignatureActivity;
import com.fenrolix.taxista.activities.photoService.ViewPhoto;
import com.fenrolix.taxista.activities.report.ReportActivity;
import com.fenrolix.taxista.items.Service;
import com.fenrolix.taxista.items.service.from_tarificator.FromTarificatorResponse;
import com.fenrolix.taxista.standin.HistoryEndpoints;
import com.fenrolix.taxista.standin.SessionEndpoints;
import com.fenrolix.taxista.standin.StandInServer;
import com.fenrolix.taxista.standin.TripEndpoints;
import com.google.android.material.navigation.NavigationView;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.squareup.picasso.PicassoProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/** Service history and detail, proof of service, incident reports, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class HistoryJobsTest {
    /**
     * Format of the seeded started_at values; dates built from now decide which month's list a
     * service falls in.
     */
    private static final DateTimeFormatter STARTED = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    /**
     * JUnit builds a new instance for each test, so each test gets its own server.
     */
    private final StandInServer server = new StandInServer();
    /**
     * The taxi's state on the server; a service added to its offers list is one the app can fetch.
     */
    private SessionEndpoints.TaxiState taxi;
    private HistoryEndpoints history;
    private SessionManager session;
    private ApplicationClass app;

    @Before
    public void setUp() throws Exception {
        // Must come first: it starts the server, registers and logs in taxi 1234, and the lookups
        // below need that taxi.
        session = TestSession.loggedIn(server);
        taxi = SessionEndpoints.of(server).state("1234");
        history = HistoryEndpoints.of(server);
        app = ApplicationClass.getInstance();
        // Granted up front so the app's permission checks for location, camera and storage
        // succeed.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Registers an app that answers ACTION_IMAGE_CAPTURE, so a package manager lookup for the
        // capture intent finds an activity.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.android.camera";
        camera.activityInfo.name = "Camera";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        // The system creates the app's providers when it starts; Picasso's gives Picasso its context.
        Robolectric.setupContentProvider(PicassoProvider.class);
        // FileProvider keeps the roots it read (this test's directories) for the rest of the process.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        // setAccessible lets the test reach the private static cache, and clearing it makes the
        // roots be read again from this test's directories.
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    @After
    public void tearDown() throws Exception {
        // Waits for outstanding HTTP replies to be handled before the server goes away.
        Await.settled();
        server.shutdown();
    }

    /** A finished service of the taxi, started at the given time, with one extra. */
    private JsonObject finished(String id, LocalDateTime started) {
        // The fixed JSON gives an address, a rate of 4, editable amounts, a proof button and one
        // extra of 1.00 €; the per-service fields come after it, with status_code 8. The object is
        // both added to the offers and returned, so a test can map it to a Service or lock on it.
        JsonObject service = JsonParser.parseString("{\"direccion\":{\"calle\":\"Gran Vía\",\"numero\":\"1\",\"piso\":\"3º B\"},"
                + "\"status_name\":\"Finalizado\",\"rate\":\"4\",\"amounts_editable\":true,\"show_proof_button_at_taxi_app\":true,"
                + "\"amounts\":{\"amount\":\"10.00 €\",\"gateway\":\"\",\"toll\":\"\",\"other_amount\":\"1.00 €\",\"tip\":\"\","
                + "\"total_amount_without_tip\":\"11.00 €\",\"total\":\"11.00 €\",\"paid\":\"\",\"pending\":\"11.00 €\","
                + "\"extras\":[{\"label\":\"Maleta\",\"value\":\"1.00 €\"}]}}").getAsJsonObject();
        service.addProperty("id", id);
        service.addProperty("permalink", "P-" + id);
        service.addProperty("ticket_number", "T-" + id);
        service.addProperty("started_at", started.format(STARTED));
        service.addProperty("status_code", 8);
        taxi.offers.add(service);
        return service;
    }

    /** What ServiceHistoryActivity starts for a tapped service. */
    private Intent detailOf(JsonObject service) {
        // Extras as the history list passes them: the taxi's login and pin, and the service parsed
        // into a Service.
        return new Intent(app, P_Estadistica.class).putExtra("login", "1234").putExtra("pass", "secret")
                .putExtra("ServiceDetail", new Gson().fromJson(service, Service.class));
    }

    private static <T extends Activity> ActivityController<T> open(Class<T> screen, Intent intent) {
        // setup() runs create, start, postCreate, resume and visible, so the returned screen is in
        // the foreground.
        return Robolectric.buildActivity(screen, intent).setup();
    }

    /** The detail screen once its detail arrived. */
    private static P_Estadistica detailShown(ActivityController<P_Estadistica> controller) {
        // d_Amounts stays empty until the detail reply is shown, so non-empty text marks its
        // arrival.
        Await.until(() -> ((TextView) controller.get().findViewById(R.id.d_Amounts)).length() > 0);
        return controller.get();
    }

    private MainActivity openMain() {
        // Same extras as TestSession.mainIntent, but without service_recharge_enabled.
        return open(MainActivity.class, new Intent(app, MainActivity.class).putExtra("licencia", "1234").putExtra("pin", "secret")
                .putExtra("nombre", "Ana").putExtra("avatar", "")).get();
    }

    private static void drawer(MainActivity main, int item) {
        // Calls the activity's listener directly with the real menu item, as a tap in the drawer
        // would.
        main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(item));
    }

    private static void press(Activity screen, int id) {
        screen.findViewById(id).performClick();
        // Idling the main looper runs whatever the click posted, such as dialogs and handler
        // messages.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void confirm(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static byte[] jpeg() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Real JPEG bytes, unlike the text bytes the unreadable-picture test passes off as a
        // picture.
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", out);
        return out.toByteArray();
    }

    /**
     * Add photo → camera: the camera app writes the photo, if any, to the EXTRA_OUTPUT file (the
     * FileProvider root "fenrolix_external" is <external cache>/fenrolix) and answers OK.
     */
    private void photoFromCamera(Activity screen, int addButton, byte[] photo) throws IOException {
        press(screen, addButton);
        ShadowDialog.getLatestDialog().findViewById(R.id.open_camera).performClick();
        Intent capture = shadowOf(screen).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // The first segment of the content URI names the FileProvider root; the rest is the file's
        // path under that root.
        List<String> path = ((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPathSegments();
        assertEquals("fenrolix_external", path.get(0));
        // For example, fenrolix_external/a/b.jpg is written to <external cache>/fenrolix/a/b.jpg;
        // with a null photo nothing is written, as for a camera that saved no picture.
        if (photo != null) Files.write(new File(app.getExternalCacheDir(), "fenrolix/" + String.join("/", path.subList(1, path.size()))).toPath(), photo);
        // The result data is null, as when the camera saved to EXTRA_OUTPUT instead of returning
        // the picture.
        shadowOf(screen).receiveResult(capture, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Add photo → gallery: a picture is picked. */
    private void photoFromGallery(Activity screen, int addButton, byte[] picture) throws IOException {
        press(screen, addButton);
        ShadowDialog.getLatestDialog().findViewById(R.id.open_gallery).performClick();
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        // The gallery is reached through a chooser, so the pick is answered to the chooser intent.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        File picked = new File(app.getFilesDir(), "picked.jpg");
        Files.write(picked.toPath(), picture);
        // The pick comes back as a file URI in the result data; the looper is not idled here, so
        // callers wait for the photo count to change.
        shadowOf(screen).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** What the system rebuilds of a value it carried to another screen in a parcel. */
    private static <T extends Parcelable> T carried(T value, Parcelable.Creator<T> creator) {
        // Writes the parcel and rewinds it to position 0 before reading, since createFromParcel
        // reads from the current position; recycle gives the parcel back to the pool.
        Parcel parcel = Parcel.obtain();
        value.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        T rebuilt = creator.createFromParcel(parcel);
        parcel.recycle();
        return rebuilt;
    }

    @Test
    public void aParcelKeepsTheServicesExtraAmountsAndTheFareCalculatorsEditFlag() {
        // The service goes through JSON and then a parcel, so its extra must survive both steps.
        Service service = carried(new Gson().fromJson(finished("200", LocalDateTime.now()), Service.class), Service.CREATOR);
        assertEquals("Maleta", service.getAmounts().getExtras().get(0).getLabel());
        assertEquals("1.00 €", service.getAmounts().getExtras().get(0).getValue());
        FromTarificatorResponse fare = new Gson().fromJson("{\"fare_calculator_allow_edit_amounts\":true}", FromTarificatorResponse.class);
        // The edit flag alone is set in the JSON, so a true result shows it was both written to
        // the parcel and read back.
        assertTrue(carried(fare, FromTarificatorResponse.CREATOR).getAllowEditAmoun());
    }

    @Test
    public void theHistoryListsTheMonthsServicesAndItsDetailEditsTheIncome() {
        LocalDateTime now = LocalDateTime.now();
        // Two services on the 1st of this month, at 10:00 and 08:00, and one a month earlier that
        // the current month's list must leave out.
        finished("201", now.withDayOfMonth(1).withHour(10));
        finished("202", now.withDayOfMonth(1).withHour(8));
        finished("203", now.minusMonths(1));
        // 202 goes through TripEndpoints.clientCancels and still has to be listed.
        TripEndpoints.of(server).clientCancels("202");

        MainActivity main = openMain();
        drawer(main, R.id.nav_history);
        ServiceHistoryActivity list = open(ServiceHistoryActivity.class, Await.started(ServiceHistoryActivity.class)).get();
        ListView services = list.findViewById(R.id.list_services);
        // The list asks for a second page before settling at two rows, and the second request
        // carries page=2.
        Await.until(() -> services.getAdapter().getCount() == 2 && server.received("GET", "services").size() == 2);
        // Index 1 is 202, the 08:00 service, so the later service is listed first.
        assertEquals("202", ((Service) services.getAdapter().getItem(1)).getId());
        assertEquals("2", server.received("GET", "services").get(1).getRequestUrl().queryParameter("page"));

        // Row 0 is 201, as the P-201 permalink checked below confirms.
        services.performItemClick(null, 0, 0);
        ActivityController<P_Estadistica> shown = open(P_Estadistica.class, Await.started(P_Estadistica.class));
        P_Estadistica detail = detailShown(shown);
        // Street and number are joined by a space and the floor follows after a comma.
        assertEquals("Gran Vía 1, 3º B", text(detail, R.id.d_Calle));
        assertEquals(4, ((RatingBar) detail.findViewById(R.id.ratingBar1)).getRating(), 0);
        assertTrue(text(detail, R.id.d_Amounts).contains("11.00 €"));
        // One row in lyExtra for the single extra in the seeded amounts.
        assertEquals(1, ((LinearLayout) detail.findViewById(R.id.lyExtra)).getChildCount());

        press(detail, R.id.ep_Ingresos);
        // The detail is paused while the income screen is in front and resumed after it finishes,
        // as the system would do; the edited total shows only after that resume.
        shown.pause();
        Intent editing = Await.started(InformeIngresos.class);
        assertEquals("P-201", editing.getStringExtra("permalink"));
        InformeIngresos amounts = open(InformeIngresos.class, editing).get();
        ((EditText) amounts.findViewById(R.id.ii_importe)).setText("12,50");
        ((EditText) amounts.findViewById(R.id.ii_propina)).setText("1");
        // The amount was entered with a decimal comma, 12,50, and a tip of 1; the detail is then
        // expected to show 13.50 €.
        press(amounts, R.id.ii_Boton_Enviar);
        // Waits for the income screen to finish after the send.
        Await.until(amounts::isFinishing);
        shown.resume();
        Await.until(() -> text(detail, R.id.d_Amounts).contains("13.50 €"));
    }

    @Test
    public void anotherMonthIsListedFromItsFirstPageThoughTheShownOneHadMore() {
        LocalDateTime first = LocalDateTime.now().withDayOfMonth(1).withHour(0);
        // Fourteen services one minute apart on the 1st, with ids 220 to 229 and then 2210 to
        // 2213, enough for the shown month to have more than one page.
        for (int i = 0; i < 14; i++) finished("22" + i, first.plusMinutes(i));
        finished("240", first.minusMonths(1));
        ServiceHistoryActivity list = open(ServiceHistoryActivity.class, new Intent(app, ServiceHistoryActivity.class)).get();
        ListView services = list.findViewById(R.id.list_services);
        // Only the first page is waited for, so the month switch happens while the current month
        // still has pages left.
        Await.until(() -> services.getAdapter().getCount() >= HistoryEndpoints.PAGE_SIZE);
        press(list, R.id.btn_previous_month);
        // The list ends up with only last month's 240, so it was filled from scratch for the new
        // month and nothing from the old month was kept.
        Await.until(() -> services.getAdapter().getCount() == 1);
        assertEquals("240", ((Service) services.getAdapter().getItem(0)).getId());
    }

    @Test
    public void extraRowsAreNotRepeatedOnResumeAndTheHistoryItemFollowsTheSetting() {
        ActivityController<P_Estadistica> controller = open(P_Estadistica.class, detailOf(finished("210", LocalDateTime.now())));
        detailShown(controller);
        // Pausing and resuming makes the screen fetch the detail a second time; the extra rows
        // must be built again, not added to the old ones.
        controller.pause().resume();
        // Waits for the second detail request and for the last dialog to be closed.
        Await.until(() -> server.received("GET", "service/{id}/detail").size() == 2 && !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(1, ((LinearLayout) controller.get().findViewById(R.id.lyExtra)).getChildCount());

        session.setHideServiceList(true);
        // With setHideServiceList(true) stored, a newly opened MainActivity hides the history item
        // in the drawer.
        assertFalse(((NavigationView) openMain().findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_history).isVisible());
    }

    @Test
    public void aDetailResumedBeforeItArrivedLeavesNoWaitingDialog() {
        JsonObject service = finished("211", LocalDateTime.now());
        // The server answers the detail only once the test lets go of the service: the screen
        // pauses and resumes while its first detail is still on the way.
        synchronized (service) {
            open(P_Estadistica.class, detailOf(service)).pause().resume();
            // Both detail requests are recorded while the first answer is still held back, one
            // from the start and one from the resume.
            Await.until(() -> server.received("GET", "service/{id}/detail").size() == 2);
        }
        // Once the lock is released both replies are delivered, and no dialog may still be showing
        // afterwards.
        Await.settled();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) assertFalse(dialog.isShowing());
    }

    @Test
    public void aProofWithCameraAndGalleryPhotosAndASignatureIsSentWithItsComment() throws IOException {
        P_Estadistica detail = detailShown(open(P_Estadistica.class, detailOf(finished("220", LocalDateTime.now()))));
        // btn_send_photos opens the proof screen for the service on display.
        press(detail, R.id.btn_send_photos);
        Intent proofIntent = Await.started(PhotoAndCommentServiceActivity.class);
        PhotoAndCommentServiceActivity proof = open(PhotoAndCommentServiceActivity.class, proofIntent).get();
        // The camera photo is counted at once because photoFromCamera idles the looper; the
        // gallery one has to be waited for.
        photoFromCamera(proof, R.id.btn_add_photos, jpeg());
        assertEquals("1", text(proof, R.id.countPhotos));
        photoFromGallery(proof, R.id.btn_add_photos, jpeg());
        Await.until(() -> text(proof, R.id.countPhotos).equals("2"));

        press(proof, R.id.btn_see_photos);
        Intent photosIntent = Await.started(PhotoActivity.class);
        PhotoActivity photos = open(PhotoActivity.class, photosIntent).get();
        RecyclerView grid = photos.findViewById(R.id.view_list);
        assertEquals(2, grid.getAdapter().getItemCount());
        // A long press selects the first photo; then the delete action and its confirmation remove
        // it.
        grid.getChildAt(0).performLongClick();
        photos.onActionItemClicked(null, new RoboMenuItem(R.id.nav_delete));
        confirm((AlertDialog) ShadowDialog.getLatestDialog());
        assertEquals(1, grid.getAdapter().getItemCount());
        // Advances the clock five seconds so work posted after the delete runs before the files
        // are counted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // One file remains on disk for service 220, matching the single item left in the grid.
        List<File> kept = FileHelper.getFilesPhoto(app, "220");
        assertEquals(1, kept.size());
        grid.getChildAt(0).performClick();
        assertEquals(kept.get(0).getPath(), Await.started(ViewPhoto.class).getStringExtra("photo"));
        // Back ends PhotoActivity with a result, and handing that result to the proof screen as
        // the system would brings its count back to 1.
        photos.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        shadowOf(proof).receiveResult(photosIntent, shadowOf(photos).getResultCode(), shadowOf(photos).getResultIntent());
        assertEquals("1", text(proof, R.id.countPhotos));

        press(proof, R.id.btn_signature);
        Intent signIntent = Await.started(SignatureActivity.class);
        SignatureActivity sign = open(SignatureActivity.class, signIntent).get();
        View pad = sign.findViewById(R.id.signature_pad);
        // One stroke of down, two moves and up, 20 ms apart, each step moving 15 px right and 10
        // px down, from (20,20) to (65,50).
        int[] stroke = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < stroke.length; i++) {
            pad.dispatchTouchEvent(MotionEvent.obtain(0, 20L * i, stroke[i], 20 + 15 * i, 20 + 10 * i, 0));
        }
        ((EditText) sign.findViewById(R.id.edt_name)).setText("Luis Pérez");
        ((EditText) sign.findViewById(R.id.edt_dni)).setText("12345678Z");
        press(sign, R.id.btn_save);
        // Saving finishes the signature screen straight away.
        assertTrue(sign.isFinishing());
        shadowOf(proof).receiveResult(signIntent, shadowOf(sign).getResultCode(), shadowOf(sign).getResultIntent());
        // The signature counts as an image, so the count goes from 1 to 2.
        assertEquals("2", text(proof, R.id.countPhotos));

        ((EditText) proof.findViewById(R.id.edt_comment)).setText("Entregado en mano");
        press(proof, R.id.btn_send);
        Await.until(proof::isFinishing);
        // The proof carries the comment and two images, one of them with /FIRM_ in its filename,
        // and once it is sent the service's local photos are deleted.
        HistoryEndpoints.Proof sent = history.proofs("220").get(0);
        assertEquals("Entregado en mano", sent.comment);
        assertEquals(2, sent.images.size());
        assertTrue(sent.images.stream().anyMatch(image -> image.filename.contains("/FIRM_")));
        assertTrue(FileHelper.getFilesPhoto(app, "220").isEmpty());
    }

    @Test
    public void aPictureThatCannotBeReadIsNotAddedFromTheGalleryNorTheCamera() throws IOException {
        ShadowBitmapFactory.setAllowInvalidImageData(false); // as a device's decoder: no bitmap from what is no image
        Intent intent = detailOf(finished("260", LocalDateTime.now())).setClass(app, PhotoAndCommentServiceActivity.class);
        PhotoAndCommentServiceActivity proof = open(PhotoAndCommentServiceActivity.class, intent).get();
        photoFromGallery(proof, R.id.btn_add_photos, "no es una imagen".getBytes());
        // The unreadable pick produces the failed_get_image toast and stores no file.
        Await.until(() -> app.getString(R.string.failed_get_image).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(FileHelper.getFilesPhoto(app, "260").isEmpty());
        photoFromCamera(proof, R.id.btn_add_photos, null); // the camera app answered OK without a photo
        assertTrue(FileHelper.getFilesPhoto(app, "260").isEmpty());
    }

    @Test
    public void aProofIsRefusedWithoutACommentOrWithoutPhotos() {
        Intent intent = detailOf(finished("230", LocalDateTime.now())).setClass(app, PhotoAndCommentServiceActivity.class);
        PhotoAndCommentServiceActivity proof = open(PhotoAndCommentServiceActivity.class, intent).get();
        // Sending with no comment sets an error on the comment field.
        press(proof, R.id.btn_send);
        assertNotNull(((EditText) proof.findViewById(R.id.edt_comment)).getError());
        ((EditText) proof.findViewById(R.id.edt_comment)).setText("Entregado");
        press(proof, R.id.btn_send);
        // With a comment but no photos, the photos_empty toast shows, the screen stays open and no
        // proof request reaches the server.
        assertEquals(app.getString(R.string.photos_empty), ShadowToast.getTextOfLatestToast());
        assertFalse(proof.isFinishing());
        assertTrue(server.received("POST", "service/{id}/proof").isEmpty());
    }

    @Test
    public void anIncidentIsReportedFromTheMenuWithAPhotoAndFromAServicesDetail() throws IOException {
        // A report opened from the drawer belongs to no service, so its ticket's serviceId is
        // null.
        drawer(openMain(), R.id.navit_incidencia);
        ReportActivity report = open(ReportActivity.class, Await.started(ReportActivity.class)).get();
        ((EditText) report.findViewById(R.id.edtSubjectReport)).setText("La app se cierra");
        ((EditText) report.findViewById(R.id.edtCommentReport)).setText("Al abrir el mapa");
        photoFromCamera(report, R.id.btnAdd, jpeg());
        assertEquals(1, ((LinearLayout) report.findViewById(R.id.linearItemsReport)).getChildCount());
        shadowOf(report).clickMenuItem(R.id.nav_send);
        // Waits for the server to record the ticket, then for the sent dialog, found by its
        // message among all shown dialogs because other dialogs may also be open.
        Await.until(() -> history.tickets().size() == 1);
        AlertDialog[] sent = new AlertDialog[1];
        Await.until(() -> (sent[0] = (AlertDialog) ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof AlertDialog
                && app.getString(R.string.message_report_sent).equals(String.valueOf(shadowOf((AlertDialog) d).getMessage())))
                .findFirst().orElse(null)) != null);
        // Confirming that dialog finishes the report screen.
        confirm(sent[0]);
        assertTrue(report.isFinishing());
        HistoryEndpoints.Ticket ticket = history.tickets().get(0);
        assertNull(ticket.serviceId);
        assertEquals("La app se cierra", ticket.subject);
        // The comment is followed by an HTML device-data section, and only its start is fixed.
        assertTrue(ticket.content.startsWith("Al abrir el mapa<br><br><b>Datos del dispositivo:</b> "));
        // The camera photo is the only attachment.
        assertEquals(1, ticket.attachments.size());

        P_Estadistica detail = detailShown(open(P_Estadistica.class, detailOf(finished("240", LocalDateTime.now()))));
        // A report opened from a service detail carries service 240 and a default subject built
        // from that service's permalink.
        press(detail, R.id.btn_report);
        ReportActivity serviceReport = open(ReportActivity.class, Await.started(ReportActivity.class)).get();
        ((EditText) serviceReport.findViewById(R.id.edtCommentReport)).setText("El cliente dejó una maleta");
        shadowOf(serviceReport).clickMenuItem(R.id.nav_send);
        Await.until(() -> history.tickets().size() == 2);
        assertEquals("240", history.tickets().get(1).serviceId);
        assertEquals("Incidencia servicio P-240", history.tickets().get(1).subject);
    }

    @Test
    public void aReplacedReportPhotoShowsTheNewPicture() throws IOException {
        ReportActivity report = open(ReportActivity.class, new Intent(app, ReportActivity.class)).get();
        photoFromCamera(report, R.id.btnAdd, jpeg());
        Bitmap first = shownPhoto(report);
        photoFromCamera(report, R.id.btnItemReplace, jpeg());
        // assertNotSame only checks that a different Bitmap object is shown after the replacement.
        assertNotSame(first, shownPhoto(report));
    }

    /** The picture the report's first row shows, once loaded. */
    private static Bitmap shownPhoto(ReportActivity report) {
        // The imageItem view of the report's first row.
        ImageView image = ((LinearLayout) report.findViewById(R.id.linearItemsReport)).getChildAt(0).findViewById(R.id.imageItem);
        // Picasso hands its loads over in batches, 200 ms apart.
        Await.until(() -> {
            // Each round moves the clock 250 ms, past one 200 ms batch, and runs what that posted.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            return image.getDrawable() instanceof BitmapDrawable;
        });
        return ((BitmapDrawable) image.getDrawable()).getBitmap();
    }

    @Test
    public void aReportNeedsASubjectAndOneFromADetailLeavesTheProofPhotosAlone() throws IOException {
        ReportActivity report = open(ReportActivity.class, new Intent(app, ReportActivity.class)).get();
        ((EditText) report.findViewById(R.id.edtCommentReport)).setText("Al abrir el mapa");
        shadowOf(report).clickMenuItem(R.id.nav_send);
        // Without a subject the field gets an error and no support_ticket request is sent.
        assertNotNull(((EditText) report.findViewById(R.id.edtSubjectReport)).getError());
        assertTrue(server.received("POST", "support_ticket").isEmpty());

        Intent detail = detailOf(finished("250", LocalDateTime.now()));
        // A proof photo is written where FileHelper keeps service 250's photos before the report
        // opens.
        File proofPhoto = FileHelper.getFilePhoto(app, "250");
        Files.write(proofPhoto.toPath(), jpeg());
        ReportActivity serviceReport = open(ReportActivity.class, detail.setClass(app, ReportActivity.class)).get();
        // The report opened from this detail starts with no rows, so the proof photo is not picked
        // up.
        assertEquals(0, ((LinearLayout) serviceReport.findViewById(R.id.linearItemsReport)).getChildCount());
        // Leaving the report with back must leave the proof photo on disk.
        serviceReport.onBackPressed();
        assertTrue(proofPhoto.exists());
    }
}
