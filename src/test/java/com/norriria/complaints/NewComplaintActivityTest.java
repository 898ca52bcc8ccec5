/*
 * Drives the complaint form under Robolectric. Each test builds a fresh NewComplaintActivity,
 * feeds it clicks, picked images or permission answers, and checks the toasts, views, dialogs and
 * started intents that follow. Submitting goes over real HTTP to a local ComplaintServer on port
 * 8080, and that server's complaints list shows what was posted. submit() waits for the background
 * send by idling the main looper until the progress dialog closes. Gallery answers MediaStore
 * queries with the one file that pick() sets, so image handling reads a file that image() made on
 * the shadowed external storage.
 */
package com.norriria.complaints;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.sesame.mybank.bankpassbook.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import stubs.ComplaintServer;

/**
 * Native graphics lets Bitmap.compress write real JPEG data that decoding can read, so a real
 * image and blank bytes can be told apart.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NewComplaintActivityTest {

    /** The gallery's stand-in: one image, served under MediaStore's authority. */
    public static class Gallery extends ContentProvider {
        /**
         * Static because Robolectric creates the provider itself; pick() sets it before each
         * result, and both query and openFile read it.
         */
        static File image;

        @Override public boolean onCreate() { return true; }
        /**
         * Ignores the Uri, projection and selection: every query gets one row whose DATA column
         * holds the file path, which is the column ImageFilePath.getPath reads for a content Uri.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            cursor.addRow(new Object[]{image.getPath()});
            return cursor;
        }
        /**
         * Serves the same file read-only, for code that opens the Uri as a stream rather than by
         * path.
         */
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            return ParcelFileDescriptor.open(image, ParcelFileDescriptor.MODE_READ_ONLY);
        }
        @Override public String getType(Uri uri) { return "image/jpeg"; }
        /**
         * The write operations do nothing; the tests only read from the gallery.
         */
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    private NewComplaintActivity activity;
    private ShadowActivity shadow;
    /**
     * Stays null in tests that never start a server; JUnit makes a new instance for each test, so
     * tearDown sees only this test's server.
     */
    private ComplaintServer server;

    @Before
    public void setUp() {
        // FileProvider keeps the roots it first saw, so every test gets the same external storage.
        ShadowEnvironment.setExternalStorageDirectory(new File(System.getProperty("java.io.tmpdir"), "complaints-storage").toPath());
        Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
        // Fixes ANDROID_ID, which HelperIMPS.getMacID returns; submitFilesComplaintAndReturnsHome
        // expects it back as macID.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "device-42");
        // setupActivity takes the form through create, start and resume and makes it visible, so
        // clicks and touches reach its views.
        activity = Robolectric.setupActivity(NewComplaintActivity.class);
        shadow = shadowOf(activity);
    }

    @After
    public void tearDown() {
        // Stops the server so the next test can bind port 8080 again.
        if (server != null) server.stop();
    }

    private void startServer(String appKey) throws IOException {
        // A server built with a key other than the app's answers status false, which
        // refusedComplaintShowsError relies on.
        server = new ComplaintServer(8080, appKey).start();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    private TextView text(int id) {
        return activity.findViewById(id);
    }

    private void fill(String title, String description) {
        ((EditText) text(R.id.subjectEditText)).setText(title);
        ((EditText) text(R.id.contentEditText)).setText(description);
    }

    /** Submits and waits until the task closes its dialog. */
    private Dialog submit() throws InterruptedException {
        click(R.id.submit_complaint_button);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Polls up to 1000 rounds of 10 ms, about ten seconds, idling the main looper each round
        // so that results posted back from the background send run; the loop stops as soon as the
        // dialog closes.
        for (int i = 0; i < 1000 && dialog.isShowing(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(dialog.isShowing());
        return dialog;
    }

    /** A real JPEG in the gallery's folder, or with blankBytes > 0 that many zero bytes, which no decoder reads. */
    private File image(String name, int blankBytes) throws IOException {
        // Lives under the external storage that setUp fixes; the parent folder may not exist yet,
        // hence mkdirs.
        File file = new File(Environment.getExternalStorageDirectory(), name);
        file.getParentFile().mkdirs();
        if (blankBytes > 0) {
            try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
                out.setLength(blankBytes);
            }
        } else {
            try (FileOutputStream out = new FileOutputStream(file)) {
                // A 40 by 30 bitmap compressed at quality 90 gives a small file that decodes.
                Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
        }
        return file;
    }

    private void pick(File file) {
        // Must be set before the result is delivered, because the form's lookup of the picked Uri
        // lands in Gallery, which reads this field.
        Gallery.image = file;
        // Any row id works, since Gallery ignores the Uri; this gives the external images Uri with
        // 1 appended.
        Intent picked = new Intent().setData(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1"));
        // Delivers the picker's answer directly, as if the user had chosen the file.
        activity.onActivityResult(NewComplaintActivity.REQUEST_TAKE_PHOTO_GALLERY, Activity.RESULT_OK, picked);
    }

    private void assertPickerOpened() {
        // Checks both the request code of the activity started for a result and the picker intent
        // itself: ACTION_PICK on the external images Uri.
        assertEquals(NewComplaintActivity.REQUEST_TAKE_PHOTO_GALLERY, shadow.getNextStartedActivityForResult().requestCode);
        Intent picker = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, picker.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, picker.getData());
    }

    private void assertNothingAttached() {
        // The three checks together mean no attachment: an empty name, the remove label hidden and
        // the attach label shown.
        assertEquals("", text(R.id.screenshot_name).getText().toString());
        assertEquals(View.GONE, text(R.id.txt_rem_attachment).getVisibility());
        assertEquals(View.VISIBLE, text(R.id.txt_attachment).getVisibility());
    }

    private void assertToast(int id) {
        // Compares with the latest toast only, so earlier toasts in the same test do not count.
        assertEquals(activity.getString(id), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void homeOpensTheForm() {
        ComplaintHomeActivity home = Robolectric.setupActivity(ComplaintHomeActivity.class);
        home.findViewById(R.id.new_complaint_button).performClick();
        Intent next = shadowOf(home).getNextStartedActivity();
        // Builds the form from the very intent the home button started, so the hand-off between
        // the two screens is covered.
        NewComplaintActivity form = Robolectric.buildActivity(NewComplaintActivity.class, next).setup().get();
        assertNotNull(form.findViewById(R.id.subjectEditText));
        assertNotNull(form.findViewById(R.id.contentEditText));
        assertNotNull(form.findViewById(R.id.submit_complaint_button));
    }

    /** Dates the last touch, as the session keeps it, the given minutes back. */
    private void idleFor(int minutes) {
        // Uses the same preference file and key as HelperFunctions' SESSION_PREFS and LAST_TOUCH;
        // commit writes at once, so the next touch reads the new value.
        activity.getSharedPreferences("session", Context.MODE_PRIVATE).edit()
                .putLong("lastTouch", System.currentTimeMillis() - minutes * 60_000L).commit();
    }

    @Test
    public void idleSessionSwallowsTouchAndClosesForm() {
        View button = activity.findViewById(R.id.submit_complaint_button);
        int[] at = new int[2];
        button.getLocationInWindow(at);
        int[] touches = {0};
        // Consumes each ACTION_DOWN and counts it, so a true return from dispatchTouchEvent
        // together with a rising count shows the touch reached the button.
        button.setOnTouchListener((v, e) -> e.getAction() == MotionEvent.ACTION_DOWN && ++touches[0] > 0);
        long now = SystemClock.uptimeMillis();
        // One pixel inside the button's top-left corner, in window coordinates, so the event lands
        // on the button.
        MotionEvent touch = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, at[0] + 1, at[1] + 1, 0);

        assertTrue(activity.dispatchTouchEvent(touch));
        // Four minutes is under the five-minute SESSION_TIMEOUT_MS, so the touch is expected to
        // pass and the form to stay open.
        idleFor(4);
        assertTrue(activity.dispatchTouchEvent(touch));
        assertEquals(2, touches[0]);
        assertFalse(activity.isFinishing());

        // Six minutes exceeds the timeout: the touch is expected to be swallowed before the button
        // sees it, the count to stay at 2 and the form to be finishing.
        idleFor(6);
        assertFalse(activity.dispatchTouchEvent(touch));
        assertEquals(2, touches[0]);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void noConnectionSendsNothing() {
        ConnectivityManager connectivity = activity.getSystemService(ConnectivityManager.class);
        // A null active network makes ConnectionDetector.isConnectingToInternet return false; no
        // dialog afterwards means no send was started.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        fill("Card blocked", "My card was blocked twice");
        click(R.id.submit_complaint_button);
        assertToast(R.string.please_check_your_connection_and_try_again);
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void missingFieldsSendNothing() {
        // A title of one space is expected to count as missing, like an empty one; the three fills
        // cover both fields blank, only the title blank and only the description blank, each with
        // its own message.
        fill(" ", "");
        click(R.id.submit_complaint_button);
        assertToast(R.string.both_tiltle_and_description_missing);
        fill("", "Details");
        click(R.id.submit_complaint_button);
        assertToast(R.string.fill_title);
        fill("Title", " ");
        click(R.id.submit_complaint_button);
        assertToast(R.string.fill_description);
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void submitFilesComplaintAndReturnsHome() throws Exception {
        // The app's own appKey resource, so the server accepts the complaint.
        startServer(activity.getString(R.string.appKey));
        // The spaces around the title are expected to be trimmed before sending.
        fill(" Card blocked ", "My card was blocked twice");
        Dialog dialog = submit();

        assertEquals(activity.getString(R.string.please_wait), shadowOf((ProgressDialog) dialog).getMessage());
        // Present only if the server accepted the form, since it keeps accepted complaints only.
        Map<String, String> complaint = server.complaints.get(0);
        assertEquals("device-42", complaint.get("macID"));
        assertEquals("Card blocked", complaint.get("complaint"));
        assertEquals("My card was blocked twice", complaint.get("complaintDetails"));
        assertEquals("1.0", complaint.get("version"));
        assertFalse(complaint.containsKey("complaintDoc"));
        // After a success the form is expected to open the home screen, close itself and show the
        // success toast.
        assertEquals(ComplaintHomeActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
        assertToast(R.string.complaint_success_message);
    }

    @Test
    public void refusedComplaintShowsError() throws Exception {
        // This key differs from the app's, so the server answers status false and keeps nothing.
        startServer("another-key");
        fill("Card blocked", "My card was blocked twice");
        submit();
        assertTrue(server.complaints.isEmpty());
        assertFalse(activity.isFinishing());
        assertToast(R.string.complaint_error_message);
    }

    @Test
    public void serviceDownReportsBadReply() throws Exception {
        // No server is started, so the post cannot connect; the form is expected to stay open and
        // an ErrorReporting log entry to name SubmitComplaint.
        fill("Card blocked", "My card was blocked twice");
        submit();
        assertFalse(activity.isFinishing());
        assertTrue(ShadowLog.getLogsForTag("ErrorReporting").stream()
                .anyMatch(log -> log.msg.contains("SubmitComplaint")));
    }

    @Test
    public void attachedImageIsShownAndSent() throws Exception {
        // With READ_MEDIA_IMAGES granted, tapping the attach label opens the picker without asking
        // first.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        click(R.id.txt_attachment);
        assertPickerOpened();

        pick(image("receipt.jpg", 0));
        assertTrue(((android.widget.ImageView) activity.findViewById(R.id.add_screenshots)).getDrawable() instanceof BitmapDrawable);
        assertEquals("receipt.jpg", text(R.id.screenshot_name).getText().toString());
        assertEquals(View.GONE, text(R.id.txt_attachment).getVisibility());
        assertEquals(View.VISIBLE, text(R.id.txt_rem_attachment).getVisibility());

        startServer(activity.getString(R.string.appKey));
        fill("Wrong charge", "See the receipt");
        submit();
        Map<String, String> complaint = server.complaints.get(0);
        assertEquals("receipt.jpg", complaint.get("fileName"));
        // The server rejects a complaintDoc that does not decode as Base64, so a kept non-empty
        // one was both sent and decoded.
        assertFalse(complaint.get("complaintDoc").isEmpty());
    }

    @Test
    public void rejectedPicksAttachNothing() throws Exception {
        // 6000 times 1024 is 6,144,000 bytes, which is expected to be refused with the size toast.
        pick(image("huge.jpg", 6000 * 1024));
        assertEquals("Selected image should be less than 6 mb", ShadowToast.getTextOfLatestToast());
        assertNothingAttached();

        // A cancelled pick with no data is expected to give the retry toast.
        activity.onActivityResult(NewComplaintActivity.REQUEST_TAKE_PHOTO_GALLERY, Activity.RESULT_CANCELED, null);
        assertEquals("Didn't got image from gallery. Please retry", ShadowToast.getTextOfLatestToast());

        // Clears the toasts, because the blank pick expects the same retry text and the old toast
        // would otherwise pass the check.
        ShadowToast.reset();
        // 1024 bytes that no decoder reads: the same retry toast and no attachment are expected.
        pick(image("blank.jpg", 1024));
        assertEquals("Didn't got image from gallery. Please retry", ShadowToast.getTextOfLatestToast());
        assertNothingAttached();
    }

    @Test
    public void permissionAnswers() {
        // With the permission not granted, tapping the preview is expected to request
        // READ_MEDIA_IMAGES.
        click(R.id.add_screenshots);
        String[] asked = shadow.getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.READ_MEDIA_IMAGES, asked[0]);

        // A grant sent back with request code 200 is expected to open the picker.
        activity.onRequestPermissionsResult(200, asked, new int[]{PackageManager.PERMISSION_GRANTED});
        assertPickerOpened();

        activity.onRequestPermissionsResult(200, asked, new int[]{PackageManager.PERMISSION_DENIED});
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Permission Needed", shadowOf(dialog).getTitle().toString());
        // The positive button is expected to open this app's details settings, whose Uri has the
        // package name as its scheme-specific part.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idles the main looper so the click handler that the dialog queued runs before the check.
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadow.getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals(activity.getPackageName(), settings.getData().getSchemeSpecificPart());

        // An empty result array, as when the request is cancelled, is expected to give the
        // not-granted toast.
        activity.onRequestPermissionsResult(200, asked, new int[0]);
        assertToast(R.string.permission_not_granted);
    }

    @Test
    public void tappingFileNameViewsIt() throws Exception {
        File file = image("receipt.jpg", 0);
        pick(file);
        // No activity handles the view intent yet, so the not-found toast is expected and nothing
        // is started.
        click(R.id.screenshot_name);
        assertToast(R.string.application_not_found);
        assertNull(shadow.getNextStartedActivity());

        // The Uri the form is expected to share, under the FileProvider authority made of the
        // package name plus .provider.
        Uri shared = FileProvider.getUriForFile(activity, activity.getPackageName() + ".provider", file);
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(shared, "image/jpeg");
        ResolveInfo viewer = new ResolveInfo();
        viewer.activityInfo = new android.content.pm.ActivityInfo();
        viewer.activityInfo.packageName = "viewer";
        viewer.activityInfo.name = "viewer.Show";
        // Registers a viewer for that exact intent, so the second tap can resolve it and start it.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(view, viewer);
        click(R.id.screenshot_name);
        Intent started = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("image/jpeg", started.getType());
        assertEquals(shared, started.getData());
        // The read grant flag lets the viewer open a Uri that belongs to this app.
        assertTrue((started.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void removedImageIsNotSent() throws Exception {
        pick(image("receipt.jpg", 0));
        // Removing is expected to clear the attachment views and keep the image out of the next
        // send.
        click(R.id.txt_rem_attachment);
        assertNothingAttached();

        startServer(activity.getString(R.string.appKey));
        fill("Wrong charge", "Never mind the receipt");
        submit();
        assertFalse(server.complaints.get(0).containsKey("complaintDoc"));
    }
}
