/*
 * Robolectric tests for the saved-card list: two cards are read into the app, the list is opened,
 * and each row is checked against its card and read time. The tests then drive the list's actions:
 * opening a card's detail, mailing a CSV, deleting, and uploading a ZIP over FTP. readFirst must
 * run before readSecondAndOpenList, and readAt collects one time bracket per read in that order.
 * The FTP test runs a FakeFtpServer that stopFtp shuts down after the test, and the upload helpers
 * count toasts before a tap so they wait only for a newer one.
 */
package th.co.torvenor.thaiid;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static th.co.torvenor.thaiid.TestApp.*;

import android.app.*;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.*;

import com.opencsv.CSVReader;

import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.mockftpserver.fake.*;
import org.mockftpserver.fake.filesystem.*;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.*;

import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.zip.*;

import th.co.torvenor.thaiid.Activity.MainActivity;
import th.co.torvenor.thaiid.config2.*;
import th.co.torvenor.thaiid.database.*;
import th.co.torvenor.thaiid.fragment.*;

@RunWith(RobolectricTestRunner.class)
public class UserListTest {
    /**
     * Citizen numbers of the two cards; the list is expected to show them in read order, A in row
     * 0 and B in row 1.
     */
    static final String A = "1101700203451", B = "3100600123456";
    static final String READ_STORAGE = android.Manifest.permission.READ_EXTERNAL_STORAGE;
    /**
     * Month labels indexed by Calendar.MONTH, so index 0 is January and index 11 is December.
     */
    static final String[] MONTHS = {"ม.ค", "ก.พ", "มี.ค", "เม.ย", "พ.ค", "มิ.ย", "ก.ค", "ส.ค", "ก.ย", "ต.ค", "พ.ย", "ธ.ค"};
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * One entry per card read, in read order, holding the formatted time taken just before and
     * just after the read, so a read that crosses a minute boundary still matches its row.
     */
    final List<List<String>> readAt = new ArrayList<>();
    FakeFtpServer ftp;

    @After
    public void stopFtp() {
        // Only the FTP test sets ftp, so the other tests reach here with null.
        if (ftp != null) ftp.stop();
    }

    /** A row's date and time for a card read at d. */
    static String shown(Date d) {
        Calendar c = Calendar.getInstance();
        c.setTime(d);
        // Day without a leading zero, the MONTHS label, the year as the default Calendar gives it,
        // and the 24-hour HH:mm time, all joined by single spaces.
        return c.get(Calendar.DATE) + " " + MONTHS[c.get(Calendar.MONTH)] + " " + c.get(Calendar.YEAR)
                + " " + new SimpleDateFormat("HH:mm").format(d);
    }

    MainActivity readFirst() throws Exception {
        // The reader is paired and card A inserted before start, and the storage grant and
        // status-image setting are in place before connectAndRead.
        pairReader(true);
        insertCard(folder.getRoot(), A, "นาย#สมชาย##ใจดี", "Mr.#Somchai##Jaidee", "50x60");
        MainActivity activity = start();
        shadowOf(activity.getApplication()).grantPermissions(READ_STORAGE);
        ImagePrefs.getInstance(activity).setStatusImage(true);
        // The times bracket the read, so the row's stored time must equal one of them.
        String before = shown(new Date());
        connectAndRead(activity);
        readAt.add(Arrays.asList(before, shown(new Date())));
        return activity;
    }

    /** Back, Scan card B, Back, then the list icon; waits for the two rows. */
    ListView readSecondAndOpenList(MainActivity activity) throws Exception {
        // Needs the activity left by readFirst, with the reader already connected.
        backToReader(activity);
        insertCard(folder.getRoot(), B, "นาง#มาลี##สุขใจ", "Mrs.#Malee##Sukjai", "30x30");
        String before = shown(new Date());
        click(activity, R.id.btnScanCard);
        waitForScreen(activity, DetailFragment.class);
        readAt.add(Arrays.asList(before, shown(new Date())));
        backToReader(activity);
        click(activity, R.id.actiion_list_user);
        return rows(activity, 2);
    }

    ListView rows(Activity activity, int count) {
        // Waits for the list fragment's view and exactly count laid-out children, so getChildAt is
        // safe once this returns.
        waitUntil(() -> screen(activity) instanceof UserListFragment && screen(activity).getView() != null
                && ((ListView) activity.findViewById(R.id.listView)).getChildCount() == count);
        return activity.findViewById(R.id.listView);
    }

    /**
     * The fixed "user"/"pass" match the UserAccount the FTP test registers; the remote path is
     * left for the caller to set.
     */
    static FtpPrefs ftpServer(Activity activity, String server) {
        FtpPrefs prefs = FtpPrefs.getInstance(activity);
        prefs.setStatusFtp(true);
        prefs.setUrlFtp(server);
        prefs.setUsername("user");
        prefs.setPassword("pass");
        return prefs;
    }

    static String row(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }


    /**
     * Clicks a button on the most recent dialog, which must be an AlertDialog.
     */
    static void press(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
    }

    @Test
    public void rowsShowEachCardAndOpenItsDetail() throws Exception {
        MainActivity activity = readFirst();
        ListView list = readSecondAndOpenList(activity);
        // Nothing has configured FTP here, so its action stays hidden, unlike in the FTP test
        // after ftpServer.
        assertFalse(visible(activity, R.id.action_ftp_upload));

        View first = list.getChildAt(0), second = list.getChildAt(1);
        assertEquals(A, row(first, R.id.tvId));
        // The '#'-separated name "นาย#สมชาย##ใจดี" shows with its empty field dropped and single
        // spaces between the parts.
        assertEquals("นาย สมชาย ใจดี", row(first, R.id.tvNameTH));
        assertEquals("Mr. Somchai Jaidee", row(first, R.id.tvNameEN));
        // The row's date and time joined by a space must equal one of card A's two bracket
        // strings.
        assertTrue(readAt.get(0).contains(row(first, R.id.date) + " " + row(first, R.id.time)));
        // The card's 40x48 picture, cut to a 40x40 circle.
        assertEquals(40, ((BitmapDrawable) ((ImageView) first.findViewById(R.id.ivImg)).getDrawable()).getBitmap().getWidth());
        assertEquals(B, row(second, R.id.tvId));
        assertTrue(readAt.get(1).contains(row(second, R.id.date) + " " + row(second, R.id.time)));

        second.performClick();
        waitForScreen(activity, DetailFragment.class);
        assertEquals(B, text(activity, R.id.tvIdCard));
        click(activity, R.id.btnBack);
        list = rows(activity, 2);
        assertEquals(A, row(list.getChildAt(0), R.id.tvId));
        // A row recycled for a card with no English name shows none, not the previous card's.
        ((th.co.torvenor.thaiid.Model.Card) list.getItemAtPosition(1)).setNameEng(null);
        assertEquals("", row(list.getAdapter().getView(1, list.getChildAt(0), list), R.id.tvNameEN));
        click(activity, R.id.btnBack);
        // Back from the list returns to the card reader screen.
        waitUntil(() -> screen(activity) instanceof CardReaderFragment);
    }

    @Test
    public void sendToMailAttachesTheCheckedCardsCsv() throws Exception {
        MainActivity activity = readFirst();
        ReferencePrefs refs = ReferencePrefs.getInstance(activity);
        // The three reference labels become CSV header columns 12 to 14, after Phone and Email.
        refs.setReference1("Branch");
        refs.setReference2("Staff");
        refs.setReference3("Note");
        int[] fields = {R.id.etPhone, R.id.etEmail, R.id.etRef1, R.id.etRef2, R.id.etRef3};
        String[] values = {"0812345678", "somchai@mail.example", "Silom", "S01", "VIP"};
        // These five values are saved with card A and come out as the last five CSV fields.
        for (int i = 0; i < fields.length; i++) ((TextView) activity.findViewById(fields[i])).setText(values[i]);
        click(activity, R.id.btnSave);
        press(AlertDialog.BUTTON_POSITIVE);
        ListView list = readSecondAndOpenList(activity);

        // Only row 0, card A, is checked, so the CSV holds a header and one data line.
        list.getChildAt(0).findViewById(R.id.ckselect).performClick();
        click(activity, R.id.sendToMail);
        Intent chooser;
        while (!Intent.ACTION_CHOOSER.equals((chooser = shadowOf(activity).getNextStartedActivityForResult().intent).getAction())) ;
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        File csv = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        assertTrue(csv.getPath(), csv.getPath().startsWith(activity.getExternalFilesDir(null).getPath()));
        List<String[]> lines;
        try (CSVReader reader = new CSVReader(new InputStreamReader(new FileInputStream(csv), StandardCharsets.UTF_8))) {
            lines = reader.readAll();
        }
        assertEquals(2, lines.size());
        // copyOfRange is end-exclusive, so indices 10 to 14 give the five user-entered columns.
        assertEquals("Phone|Email|Branch|Staff|Note", String.join("|", Arrays.copyOfRange(lines.get(0), 10, 15)));
        // The address is read back from CardDao rather than restated, and the remaining fields
        // come from the inserted card, then the saved values.
        assertEquals("นาย สมชาย|ใจดี|Mr. Somchai|Jaidee|Male|15/01/2530|" + new CardDao(activity).getCardByCitizenNumber(A).getAddress()
                + "|" + A + "|01/03/2562|14/01/2570|" + String.join("|", values), String.join("|", lines.get(1)));
    }

    @Test
    public void deleteRemovesTheCheckedCardAfterOk() throws Exception {
        MainActivity activity = readFirst();
        readSecondAndOpenList(activity).getChildAt(0).findViewById(R.id.ckselect).performClick();

        // Deletion waits for confirmation; only the positive button deletes card A, shows the
        // toast and reloads the list.
        click(activity, R.id.deleteUser1);
        assertEquals(activity.getString(R.string.do_you_want_to_delete_user_text), dialogMessage());
        press(AlertDialog.BUTTON_POSITIVE);
        waitUntil(() -> activity.getString(R.string.delete_success).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(B, row(rows(activity, 1).getChildAt(0), R.id.tvId));
        // The card is gone from the database too, not just from the list.
        assertEquals(1, new CardDao(activity).getAllCards().size());
    }

    @Test
    public void withNothingCheckedEachActionWarns() throws Exception {
        MainActivity activity = readFirst();
        // FTP is on with no server, so the first tap warns about configuration before it checks
        // the selection.
        FtpPrefs.getInstance(activity).setStatusFtp(true);
        readSecondAndOpenList(activity);

        click(activity, R.id.action_ftp_upload);
        assertEquals(activity.getString(R.string.incorrect_configuration_for_ftp_upload_text), dialogMessage());
        // With a server set, the next warning is about the empty selection.
        ftpServer(activity, "localhost:1");
        click(activity, R.id.action_ftp_upload);
        assertEquals(activity.getString(R.string.not_found_user_configuration_for_ftp_upload_text), dialogMessage());
        click(activity, R.id.sendToMail);
        assertEquals(activity.getString(R.string.not_found_user_configuration_for_send_to_mail_text), dialogMessage());
        click(activity, R.id.deleteUser1);
        assertEquals(activity.getString(R.string.not_found_user_configuration_for_delete_text), dialogMessage());

        // A CSV that can't be written: mail warns.
        new File(activity.getExternalFilesDir(android.os.Environment.DIRECTORY_ALARMS), "CSV/csv_thaiid.csv").mkdirs();
        ((ListView) activity.findViewById(R.id.listView)).getChildAt(0).findViewById(R.id.ckselect).performClick();
        click(activity, R.id.sendToMail);
        assertEquals(activity.getString(R.string.sending_email_process_has_something_wrong_please_connect_the_internet_text), dialogMessage());
    }

    /** The screen it leaves drops its pending load: on a device a crash on any thread ends the app. */
    @Test
    public void aListRotatedWhileLoadingLoadsAgain() throws Exception {
        MainActivity before = readFirst();
        backToReader(before);
        // The list is opened and the activity recreated at once, while its load may still be
        // pending.
        click(before, R.id.actiion_list_user);
        List<Throwable> crashes = new ArrayList<>();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // Records crashes on any thread, including background work that ends after the old screen
        // is gone; the previous handler is restored in finally.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            MainActivity activity = controller.recreate().get();
            rows(activity, 1).getChildAt(0).findViewById(R.id.ckselect).performClick();
            click(activity, R.id.deleteUser1);
            assertEquals(activity.getString(R.string.do_you_want_to_delete_user_text), dialogMessage());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
        // Checked after the handler is restored, so later tests get the normal handler even when
        // this fails.
        assertEquals(Collections.emptyList(), crashes);
    }

    /** Taps FTP upload, waits for its success toast and names the entries of the ZIP the server holds. */
    static Set<String> upload(Activity activity, UnixFakeFileSystem files) throws IOException {
        // Removes the previous ZIP so uploaded reads only this upload's file.
        files.delete("/up/zipfile_thaiid.zip");
        int toasts = ShadowToast.shownToastCount();
        click(activity, R.id.action_ftp_upload);
        return uploaded(activity, files, toasts);
    }

    /** Waits for the upload's success toast after toasts were shown and names the ZIP's entries. */
    static Set<String> uploaded(Activity activity, UnixFakeFileSystem files, int toasts) throws IOException {
        // Waits for any new toast, then requires it to be the success text, so a failure toast
        // fails the test.
        waitUntil(() -> ShadowToast.shownToastCount() > toasts);
        assertEquals(activity.getString(R.string.ftp_upload_success), ShadowToast.getTextOfLatestToast());
        Set<String> names = new HashSet<>();
        try (ZipInputStream in = new ZipInputStream(((FileEntry) files.getEntry("/up/zipfile_thaiid.zip")).createInputStream())) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) names.add(e.getName());
        }
        return names;
    }

    @Test
    public void ftpUploadSendsTheCheckedCardsZip() throws Exception {
        ftp = new FakeFtpServer();
        // Port 0 lets the server pick a free port; getServerControlPort gives the real one after
        // start.
        ftp.setServerControlPort(0);
        ftp.addUserAccount(new UserAccount("user", "pass", "/"));
        UnixFakeFileSystem files = new UnixFakeFileSystem();
        files.add(new DirectoryEntry("/up"));
        ftp.setFileSystem(files);
        ftp.start();

        MainActivity activity = readFirst();
        FtpPrefs prefs = ftpServer(activity, "localhost:" + ftp.getServerControlPort());
        prefs.setPath("/up");
        // A photo captured earlier goes with every upload.
        File photo = folder.newFile("p1.jpg");
        Files.write(photo.toPath(), jpeg(8, 8));
        // Registers the photo so the upload includes it as p1.jpg.
        new ImageDao(activity).insertImage(photo.getAbsolutePath());
        ListView list = readSecondAndOpenList(activity);
        assertTrue(visible(activity, R.id.action_ftp_upload));

        list.getChildAt(0).findViewById(R.id.ckselect).performClick();
        // Without the storage permission the tap asks for it and uploads nothing; the user's Allow carries the upload on.
        shadowOf(activity.getApplication()).denyPermissions(READ_STORAGE);
        // Counted before the tap so uploaded waits for the toast of the upload that the grant
        // resumes.
        int toasts = ShadowToast.shownToastCount();
        click(activity, R.id.action_ftp_upload);
        // The permission request appears as an activity started for a result; its names carry the
        // storage permission.
        Intent asked = shadowOf(activity).getNextStartedActivityForResult().intent;
        String[] names = asked.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        assertEquals(READ_STORAGE, names[0]);
        assertFalse(visible(activity, R.id.viewProgress));
        shadowOf(activity.getApplication()).grantPermissions(READ_STORAGE);
        // new int[] is all zeros, and 0 is PackageManager.PERMISSION_GRANTED, so each requested
        // permission comes back granted.
        shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[names.length]));
        // Only card A is checked, so the ZIP holds the CSV, A's picture named by its citizen
        // number, and the photo.
        Set<String> expected = new HashSet<>(Arrays.asList("csv_thaiid.csv", A + ".jpg", "p1.jpg"));
        assertEquals(expected, uploaded(activity, files, toasts));
        // Send to mail exports too; the next upload carries that export's files once, not twice.
        click(activity, R.id.sendToMail);
        assertEquals(expected, upload(activity, files));

        // A folder the server does not have: the upload fails with its warning.
        prefs.setPath("/missing");
        // The server has no /missing folder, and the failure arrives later as a dialog, so the
        // test polls for it.
        click(activity, R.id.action_ftp_upload);
        String failed = activity.getString(R.string.ftp_upload_failed_please_connect_the_internet_text);
        waitUntil(() -> ShadowDialog.getLatestDialog() != null && failed.equals(dialogMessage()));
        // The card's picture gone from storage: the upload fails too.
        prefs.setPath("/up");
        new File(new CardDao(activity).getCardByCitizenNumber(A).getImagePath()).delete();
        // Keeps the current dialog so the wait needs a new dialog, not the earlier one with the
        // same message.
        Dialog shown = ShadowDialog.getLatestDialog();
        click(activity, R.id.action_ftp_upload);
        waitUntil(() -> ShadowDialog.getLatestDialog() != shown && failed.equals(dialogMessage()));
    }
}
