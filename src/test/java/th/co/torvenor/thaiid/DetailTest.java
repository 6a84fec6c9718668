/*
 * Covers the card detail screen after a read, using TestApp helpers. Contact fields saved with the
 * card come back when the card is reopened from the saved list. Forwarding by GET opens a browser
 * Intent with the card as query parameters, and forwarding by POST sends it as a form to a
 * MockWebServer. An FTP upload to a FakeFtpServer produces a zip holding a CSV file and the card
 * picture. Each test starts with one paired reader and one card, then turns settings on through
 * the preference singletons before reading, so the detail screen sees them. Failure cases check
 * the warning dialog and that no request or toast results.
 */
package th.co.torvenor.thaiid;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static th.co.torvenor.thaiid.TestApp.*;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.mockftpserver.fake.FakeFtpServer;
import org.mockftpserver.fake.UserAccount;
import org.mockftpserver.fake.filesystem.DirectoryEntry;
import org.mockftpserver.fake.filesystem.FileEntry;
import org.mockftpserver.fake.filesystem.UnixFakeFileSystem;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import th.co.torvenor.thaiid.Activity.MainActivity;
import th.co.torvenor.thaiid.config2.FtpPrefs;
import th.co.torvenor.thaiid.config2.UrlForwardPrefs;
import th.co.torvenor.thaiid.database.CardDao;
import th.co.torvenor.thaiid.fragment.CardReaderFragment;
import th.co.torvenor.thaiid.fragment.DetailFragment;
import th.co.torvenor.thaiid.fragment.UserListFragment;

@RunWith(RobolectricTestRunner.class)
public class DetailTest {
    /**
     * The same citizen number is used by startWithCard, by the CardDao lookups and by the checks
     * on sent data.
     */
    private static final String ID = "1101700203451";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** The app started with the card in the reader; the test puts its settings, then reads. */
    private MainActivity startWithCard() throws Exception {
        pairReader(true);
        insertCard(folder.getRoot(), ID, "นาย#สมชาย##ใจดี", "Mr.#Somchai##Jaidee", null);
        return start();
    }


    /**
     * Polls until the latest toast's text equals the given string resource. A toast shown earlier
     * with other text does not end the wait.
     */
    private static void waitForToast(MainActivity activity, int text) {
        waitUntil(() -> activity.getString(text).equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * Turns on URL forwarding by POST to url before the card is read, so the detail screen opens
     * with these settings already in place.
     */
    private MainActivity postSetting(String url) throws Exception {
        MainActivity activity = startWithCard();
        UrlForwardPrefs prefs = UrlForwardPrefs.getInstance(activity);
        prefs.setStatusUrlForward(true);
        prefs.setStatusPost(true);
        prefs.setUrlForwardPost(url);
        return activity;
    }

    /** Back to the reader, open the saved list and the card from it. */
    private static void openFromList(MainActivity activity) {
        // The saved list holds only the one card read, so the test waits for exactly one row
        // before clicking it.
        click(activity, R.id.btnBack);
        waitForScreen(activity, CardReaderFragment.class);
        click(activity, R.id.actiion_list_user);
        waitUntil(() -> screen(activity) instanceof UserListFragment
                && ((ListView) activity.findViewById(R.id.listView)).getChildCount() == 1);
        ((ListView) activity.findViewById(R.id.listView)).getChildAt(0).performClick();
        waitForScreen(activity, DetailFragment.class);
    }

    /**
     * Splits an application/x-www-form-urlencoded body into fields. Splitting at the first "="
     * keeps any "=" inside a value, and URLDecoder turns "+" into a space and %XX sequences back
     * into UTF-8 text. Every pair must contain "=", otherwise kv[1] throws.
     */
    private static Map<String, String> form(RecordedRequest request) throws Exception {
        Map<String, String> form = new HashMap<>();
        for (String pair : request.getBody().readUtf8().split("&")) {
            String[] kv = pair.split("=", 2);
            form.put(kv[0], URLDecoder.decode(kv[1], "UTF-8"));
        }
        return form;
    }

    /**
     * The dialog's positive button confirms the save. Reopening the card from the list proves the
     * values were stored with the card and not just left in the views. Clear is checked only
     * against the views.
     */
    @Test
    public void saveKeepsTheContactForTheCardAndClearEmptiesTheFields() throws Exception {
        MainActivity activity = startWithCard();
        connectAndRead(activity);
        int[] fields = {R.id.etPhone, R.id.etEmail, R.id.etRef1, R.id.etRef2, R.id.etRef3};
        String[] values = {"0812345678", "a@b.example", "r1", "r2", "r3"};
        for (int i = 0; i < fields.length; i++) {
            ((EditText) activity.findViewById(fields[i])).setText(values[i]);
        }
        click(activity, R.id.btnSave);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        openFromList(activity);

        for (int i = 0; i < fields.length; i++) {
            assertEquals(values[i], text(activity, fields[i]));
        }
        click(activity, R.id.btnClear);
        for (int id : fields) {
            assertEquals("", text(activity, id));
        }
    }

    @Test
    public void getOpensTheBrowserWithTheCardAsQuery() throws Exception {
        MainActivity activity = startWithCard();
        UrlForwardPrefs prefs = UrlForwardPrefs.getInstance(activity);
        prefs.setStatusUrlForward(true);
        prefs.setStatusGet(true);
        prefs.setUrlForwardGet("localhost:8080/form");
        connectAndRead(activity);
        click(activity, R.id.action_url_forward);

        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        Uri uri = view.getData();
        assertTrue(uri.toString().startsWith("https://localhost:8080/form/?thaiID=" + ID + "&thName="));
        assertEquals("นาย สมชาย", uri.getQueryParameter("thName"));
        assertEquals("ใจดี", uri.getQueryParameter("thSurname"));
        assertEquals("Mr. Somchai", uri.getQueryParameter("enName"));
        assertEquals("Jaidee", uri.getQueryParameter("enSurname"));
        assertTrue(uri.getQueryParameter("address").contains("กรุงเทพมหานคร"));
        // Forwarded dates are dd/MM/yyyy in the Buddhist era, while the screen shows them with
        // month names. Birth year 1987 is sent as 2530.
        assertEquals("15/01/2530", uri.getQueryParameter("birthdate"));
        assertEquals("14/01/2570", uri.getQueryParameter("date_expire"));
        assertEquals("01/03/2562", uri.getQueryParameter("date_issue"));
        assertEquals("skip", uri.getQueryParameter("version"));
    }

    @Test
    public void postSendsTheCardAsAFormWithItsPicture() throws Exception {
        MockWebServer server = new MockWebServer();
        // Each enqueued reply answers exactly one request. The body's success flag decides between
        // the success toast and the warning.
        server.enqueue(new MockResponse().setBody("{\"success\": true}"));
        server.start();
        try {
            MainActivity activity = postSetting(server.url("/form").toString());
            connectAndRead(activity);
            click(activity, R.id.action_url_forward);
            waitForToast(activity, R.string.url_forward_success);

            RecordedRequest request = server.takeRequest();
            assertEquals("POST", request.getMethod());
            // The server was given "/form", and the request arrives at "/form/", the same slash
            // added in the GET case.
            assertEquals("/form/", request.getPath());
            Map<String, String> form = form(request);
            assertEquals(ID, form.get("thaiID"));
            assertEquals("นาย สมชาย", form.get("thName"));
            assertEquals("Jaidee", form.get("enSurname"));
            assertEquals("15/01/2530", form.get("birthdate"));
            assertTrue(form.keySet().containsAll(Arrays.asList("thSurname", "enName", "address",
                    "date_expire", "date_issue", "ref1", "ref2", "ref3")));
            // After a fresh read the card's picture file exists, so the picture field carries
            // data.
            assertFalse(form.get("picture").trim().isEmpty());

            // The card opened from the list, its picture gone: sent without one. The user goes
            // back before the reply, which then changes nothing.
            server.enqueue(new MockResponse().setBody("{\"success\": true}").setHeadersDelay(300, TimeUnit.MILLISECONDS));
            openFromList(activity);
            new File(new CardDao(activity).getCardByCitizenNumber(ID).getImagePath()).delete();
            click(activity, R.id.action_url_forward);
            systemBack(activity);
            assertEquals("", form(server.takeRequest()).get("picture"));
            // This wait gives the delayed reply time to arrive. The screen and the hidden progress
            // view must stay as the back press left them.
            long end = System.currentTimeMillis() + 1500;
            waitUntil(() -> System.currentTimeMillis() > end);
            assertTrue(screen(activity) instanceof UserListFragment);
            assertFalse(visible(activity, R.id.viewProgress));
        } finally {
            server.shutdown();
        }
    }

    @Test
    public void postWarnsOnARefusalAndOnAnEmptyUrl() throws Exception {
        MockWebServer server = new MockWebServer();
        server.enqueue(new MockResponse().setBody("{\"success\": false}"));
        server.start();
        try {
            MainActivity activity = postSetting(server.url("/form").toString());
            connectAndRead(activity);
            click(activity, R.id.action_url_forward);
            String refused = activity.getString(R.string.incorrect_configuration_or_service_connection);
            waitUntil(() -> refused.equals(dialogMessage()));
            assertEquals(1, server.getRequestCount());

            UrlForwardPrefs.getInstance(activity).setUrlForwardPost("");
            click(activity, R.id.action_url_forward);
            // The warning is already showing without any wait, so this check runs before any
            // background work.
            assertEquals(activity.getString(R.string.incorrect_configuration_for_url_forward_text), dialogMessage());
            assertEquals(1, server.getRequestCount());
        } finally {
            server.shutdown();
        }
    }

    @Test
    public void ftpUploadsTheZipOfTheCsvAndThePicture() throws Exception {
        FakeFtpServer ftp = new FakeFtpServer();
        // Port 0 lets the server pick a free port, and getServerControlPort returns it after
        // start.
        ftp.setServerControlPort(0);
        UnixFakeFileSystem fs = new UnixFakeFileSystem();
        fs.add(new DirectoryEntry("/home/user/cards"));
        ftp.setFileSystem(fs);
        // The account's home is /home/user, so the relative path "cards" set below resolves to the
        // directory added above.
        ftp.addUserAccount(new UserAccount("user", "secret", "/home/user"));
        ftp.start();
        try {
            MainActivity activity = startWithCard();
            FtpPrefs prefs = FtpPrefs.getInstance(activity);
            prefs.setStatusFtp(true);
            prefs.setUrlFtp("localhost:" + ftp.getServerControlPort());
            prefs.setUsername("user");
            prefs.setPassword("secret");
            prefs.setPath("cards");
            connectAndRead(activity);
            click(activity, R.id.action_ftp_upload);
            waitForToast(activity, R.string.ftp_upload_success);

            // The upload always uses the fixed names zipfile_thaiid.zip, and csv_thaiid.csv inside
            // it. The picture is stored as the citizen number plus ".jpg".
            FileEntry zip = (FileEntry) fs.getEntry("/home/user/cards/zipfile_thaiid.zip");
            Map<String, String> entries = new HashMap<>();
            try (ZipInputStream in = new ZipInputStream(zip.createInputStream())) {
                for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                    entries.put(entry.getName(), new String(in.readAllBytes(), StandardCharsets.UTF_8));
                }
            }
            assertTrue(entries.keySet().toString(), entries.containsKey(ID + ".jpg"));
            // One header line and one line for the card. Every value is wrapped in double quotes.
            String[] csv = entries.get("csv_thaiid.csv").trim().split("\n");
            assertEquals(2, csv.length);
            assertTrue(csv[0].contains("\"ID Card\""));
            assertTrue(csv[1].contains("\"" + ID + "\"") && csv[1].contains("\"Jaidee\""));

            // The card's picture gone from storage: the upload fails and says so.
            new File(new CardDao(activity).getCardByCitizenNumber(ID).getImagePath()).delete();
            click(activity, R.id.action_ftp_upload);
            String failed = activity.getString(R.string.incorrect_configuration_for_ftp_upload_text);
            waitUntil(() -> failed.equals(dialogMessage()));
        } finally {
            ftp.stop();
        }
    }

    @Test
    public void ftpIsShownByItsSettingAndWarnsWithNoServerSet() throws Exception {
        MainActivity activity = startWithCard();
        FtpPrefs.getInstance(activity).setStatusFtp(true);
        connectAndRead(activity);
        assertTrue(visible(activity, R.id.action_ftp_upload));
        assertFalse(visible(activity, R.id.action_url_forward));
        click(activity, R.id.action_ftp_upload);

        assertEquals(activity.getString(R.string.incorrect_configuration_for_ftp_upload_text), dialogMessage());
        // No toast at all shows that no upload was attempted.
        assertNull(ShadowToast.getTextOfLatestToast());
    }
}
