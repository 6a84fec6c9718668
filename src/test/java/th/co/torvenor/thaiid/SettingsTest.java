/*
 * Robolectric tests of the settings screen. Each test pairs the reader and starts the app, then
 * opens settings from the card-reader screen. It edits fields and switches, leaves by Save or
 * Back, and checks what the preference objects hold; some tests also read a card and check the
 * reader's screen. store, assertStored and assertShown share one fixed set of values, so store
 * seeds what the first test saves through the screen. openSettings and backToReader wait until the
 * target fragment has its views, so later lookups by id hit the screen now shown.
 */
package th.co.torvenor.thaiid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static th.co.torvenor.thaiid.TestApp.*;

import android.widget.EditText;
import android.widget.Switch;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import th.co.torvenor.thaiid.Activity.MainActivity;
import th.co.torvenor.thaiid.config2.FtpPrefs;
import th.co.torvenor.thaiid.config2.ImagePrefs;
import th.co.torvenor.thaiid.config2.ReferencePrefs;
import th.co.torvenor.thaiid.config2.UrlForwardPrefs;
import th.co.torvenor.thaiid.fragment.CardReaderFragment;
import th.co.torvenor.thaiid.fragment.SettingFragment;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * A loopback URL; the first test types it with a space on each side and expects it stored
     * without them.
     */
    private static final String POST_URL = "http://127.0.0.1/cards";

    /**
     * Holds the card memory image that insertCard writes; JUnit deletes it after each test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void saveStoresEverySettingAndReopenShowsIt() throws Exception {
        // Bluetooth must be on with the reader paired before start, or connectAndRead later finds
        // nothing to pick.
        pairReader(true);
        MainActivity activity = start();
        openSettings(activity);
        // With no saved settings, both switches start off and their sections are hidden.
        assertFalse(visible(activity, R.id.layoutUrlfroward));
        assertFalse(visible(activity, R.id.layoutFtpUplad));

        type(activity, R.id.etReference1, "Branch");
        type(activity, R.id.etReference2, "Staff");
        type(activity, R.id.etReference3, "Note");
        check(activity, R.id.urlFroward, true);
        assertTrue(visible(activity, R.id.layoutUrlfroward));
        // Choosing POST shows only the POST URL field; the third test checks the reverse for GET.
        click(activity, R.id.action_post_btn);
        assertTrue(visible(activity, R.id.layoutPost));
        assertFalse(visible(activity, R.id.layoutGet));
        // The padded URL reaches assertStored as POST_URL alone, so Save trims the field before
        // storing it.
        type(activity, R.id.etUrlPost, " " + POST_URL + " ");
        check(activity, R.id.sendToFTP, true);
        assertTrue(visible(activity, R.id.layoutFtpUplad));
        type(activity, R.id.etUrlFtp, "127.0.0.1:2121");
        type(activity, R.id.etUsername, "clerk");
        type(activity, R.id.etPassword, "s3cret");
        type(activity, R.id.etDirectory, "/cards");
        check(activity, R.id.switctSaveImage, true);
        // Save both stores and returns to the reader screen, where the success toast is the latest
        // one.
        backToReader(activity, R.id.btnSave);

        assertEquals(activity.getString(R.string.success), ShadowToast.getTextOfLatestToast());
        // Each group is joined with single spaces: "true false true " + URL reads forward on, GET
        // off, POST on, then the URL.
        assertStored(activity, "Branch Staff Note", "true false true " + POST_URL,
                "true 127.0.0.1:2121 clerk s3cret /cards", true);

        // Reopening must rebuild every field and switch from the stored values, not from the views
        // just left.
        openSettings(activity);
        assertShown(activity);
        backToReader(activity, R.id.btnBack);

        // With "save image" on the card's photo is read, so this card has one.
        insertCard(folder.getRoot(), "1101700203451", "นาย#สมชาย##ใจดี", "Mr.#Somchai##Jaidee", "50x60");
        // Reading the card opens its detail screen, where the forward and FTP actions follow the
        // saved switches.
        connectAndRead(activity);
        assertTrue(visible(activity, R.id.action_url_forward));
        assertTrue(visible(activity, R.id.action_ftp_upload));
        // The three saved references become the hints of the detail screen's etRef1, etRef2 and
        // etRef3 fields.
        assertEquals("Branch Staff Note", hints(activity));
    }

    @Test
    public void turningForwardAndFtpOffKeepsTheirSettingsAndHidesTheirIcons() throws Exception {
        pairReader(true);
        MainActivity activity = start();
        // Seeds the stored values directly, so this test starts from known settings without going
        // through the screen.
        store(activity);
        openSettings(activity);
        // Edits under a switch turned off are not saved: the stored URLs and login stay.
        type(activity, R.id.etUrlPost, "http://127.0.0.1/new");
        type(activity, R.id.etDirectory, "/new");
        check(activity, R.id.urlFroward, false);
        assertFalse(visible(activity, R.id.layoutUrlfroward));
        check(activity, R.id.sendToFTP, false);
        assertFalse(visible(activity, R.id.layoutFtpUplad));
        // An emptied reference is stored as "", so the joined string ends in a trailing space:
        // "Branch Staff ".
        type(activity, R.id.etReference3, "");
        backToReader(activity, R.id.btnSave);

        // Only the two statuses flip to false; the GET and POST flags, the URL and every FTP field
        // keep their old values.
        assertStored(activity, "Branch Staff ", "false false true " + POST_URL,
                "false 127.0.0.1:2121 clerk s3cret /cards", true);
        insertCard(folder.getRoot(), "1101700203451", "นาย#สมชาย##ใจดี", "Mr.#Somchai##Jaidee", "50x60");
        connectAndRead(activity);
        // With both switches off, the detail screen hides both actions even though their settings
        // are still stored.
        assertFalse(visible(activity, R.id.action_url_forward));
        assertFalse(visible(activity, R.id.action_ftp_upload));
        assertEquals("Branch Staff ", hints(activity));
    }

    @Test
    public void backLeavesWithoutSavingAndAnUntouchedSaveKeepsAll() {
        pairReader(true);
        MainActivity activity = start();
        store(activity);
        openSettings(activity);
        assertShown(activity);

        // These edits touch every section, so the check after Back shows that none of them was
        // stored.
        type(activity, R.id.etReference1, "Desk");
        // Choosing GET shows the GET field and hides the POST one.
        click(activity, R.id.action_get_btn);
        assertTrue(visible(activity, R.id.layoutGet));
        assertFalse(visible(activity, R.id.layoutPost));
        type(activity, R.id.etUrlForward, "http://127.0.0.1/get");
        type(activity, R.id.etDirectory, "/other");
        check(activity, R.id.sendToFTP, false);
        check(activity, R.id.switctSaveImage, false);
        // Back leaves without saving, so all the preferences below still match store().
        backToReader(activity, R.id.btnBack);

        assertStored(activity, "Branch Staff Note", "true false true " + POST_URL,
                "true 127.0.0.1:2121 clerk s3cret /cards", true);
        openSettings(activity);
        assertShown(activity);

        // Saving what reopening shows keeps the POST choice too.
        backToReader(activity, R.id.btnSave);
        assertStored(activity, "Branch Staff Note", "true false true " + POST_URL,
                "true 127.0.0.1:2121 clerk s3cret /cards", true);
    }

    @Test
    public void turningForwardAndFtpOnAgainShowsAndKeepsTheirSettings() {
        pairReader(true);
        MainActivity activity = start();
        store(activity);
        // Only the two statuses are turned off here; the URLs and login that store wrote stay in
        // place.
        UrlForwardPrefs.getInstance(activity).setStatusUrlForward(false);
        FtpPrefs.getInstance(activity).setStatusFtp(false);
        openSettings(activity);
        check(activity, R.id.urlFroward, true);
        check(activity, R.id.sendToFTP, true);
        // Turning the switches back on shows the stored URL and folder again, not empty fields.
        assertEquals(POST_URL, text(activity, R.id.etUrlPost));
        assertEquals("/cards", text(activity, R.id.etDirectory));
        backToReader(activity, R.id.btnSave);

        assertStored(activity, "Branch Staff Note", "true false true " + POST_URL,
                "true 127.0.0.1:2121 clerk s3cret /cards", true);
    }

    /** What saveStoresEverySettingAndReopenShowsIt saves through the screen. */
    private static void store(MainActivity activity) {
        // Writes go straight to the preference objects, so no screen code runs here.
        ReferencePrefs refs = ReferencePrefs.getInstance(activity);
        refs.setReference1("Branch");
        refs.setReference2("Staff");
        refs.setReference3("Note");
        UrlForwardPrefs forward = UrlForwardPrefs.getInstance(activity);
        forward.setStatusUrlForward(true);
        forward.setStatusPost(true);
        forward.setUrlForwardPost(POST_URL);
        FtpPrefs ftp = FtpPrefs.getInstance(activity);
        ftp.setStatusFtp(true);
        ftp.setUrlFtp("127.0.0.1:2121");
        ftp.setUsername("clerk");
        ftp.setPassword("s3cret");
        ftp.setPath("/cards");
        ImagePrefs.getInstance(activity).setStatusImage(true);
    }

    /**
     * Joins each group's getters with spaces so that one assertEquals checks a whole group;
     * booleans join as "true" or "false", and a null getter value joins as "null".
     */
    private static void assertStored(MainActivity activity, String refs, String forward, String ftp, boolean image) {
        ReferencePrefs r = ReferencePrefs.getInstance(activity);
        assertEquals(refs, r.getReference1() + " " + r.getReference2() + " " + r.getReference3());
        UrlForwardPrefs u = UrlForwardPrefs.getInstance(activity);
        assertEquals(forward, u.getStatusUrlForward() + " " + u.getStatusGet() + " " + u.getStatusPost() + " " + u.getUrlForwardPost());
        FtpPrefs f = FtpPrefs.getInstance(activity);
        assertEquals(ftp, f.getStatusFtp() + " " + f.getUrlFtp() + " " + f.getUsername() + " " + f.getPassword() + " " + f.getPath());
        assertEquals(image, ImagePrefs.getInstance(activity).getStatusImage());
    }

    /** The settings screen shows what store() and the first test's Save leave. */
    private static void assertShown(MainActivity activity) {
        // The same values that store writes, read back from the settings fields.
        assertEquals("Branch Staff Note", text(activity, R.id.etReference1) + " " + text(activity, R.id.etReference2)
                + " " + text(activity, R.id.etReference3));
        assertTrue(checked(activity, R.id.urlFroward) && checked(activity, R.id.sendToFTP) && checked(activity, R.id.switctSaveImage));
        assertTrue(visible(activity, R.id.layoutUrlfroward) && visible(activity, R.id.layoutFtpUplad));
        assertTrue(visible(activity, R.id.layoutPost));
        assertFalse(visible(activity, R.id.layoutGet));
        assertEquals(POST_URL, text(activity, R.id.etUrlPost));
        assertEquals("127.0.0.1:2121 clerk s3cret /cards", text(activity, R.id.etUrlFtp) + " " + text(activity, R.id.etUsername)
                + " " + text(activity, R.id.etPassword) + " " + text(activity, R.id.etDirectory));
    }

    /**
     * The hints of the detail screen's three reference fields, joined with single spaces.
     */
    private static String hints(MainActivity activity) {
        return hint(activity, R.id.etRef1) + " " + hint(activity, R.id.etRef2) + " " + hint(activity, R.id.etRef3);
    }

    /**
     * A missing hint counts as "", so an unset reference still joins as an empty slot.
     */
    private static String hint(MainActivity activity, int id) {
        CharSequence hint = ((EditText) activity.findViewById(id)).getHint();
        return hint == null ? "" : hint.toString();
    }

    /**
     * Settings is reached from the reader screen's action; this returns only once SettingFragment
     * has its views.
     */
    private static void openSettings(MainActivity activity) {
        click(activity, R.id.actiion_setting);
        waitForScreen(activity, SettingFragment.class);
    }

    /**
     * Takes Save or Back, since both return to CardReaderFragment; this shadows TestApp's
     * one-argument backToReader.
     */
    private static void backToReader(MainActivity activity, int button) {
        click(activity, button);
        waitForScreen(activity, CardReaderFragment.class);
    }

    /**
     * Sets the text without running the looper, since no visible change is checked right after
     * typing.
     */
    private static void type(MainActivity activity, int id, String value) {
        ((EditText) activity.findViewById(id)).setText(value);
    }

    /**
     * Runs the main looper after the change, so whatever the switch's listener posts, such as
     * showing or hiding a section, is done before visible() is asked.
     */
    private static void check(MainActivity activity, int id, boolean on) {
        ((Switch) activity.findViewById(id)).setChecked(on);
        ShadowLooper.idleMainLooper();
    }

    /**
     * Reads the switch state that the settings screen restored from storage.
     */
    private static boolean checked(MainActivity activity, int id) {
        return ((Switch) activity.findViewById(id)).isChecked();
    }
}
