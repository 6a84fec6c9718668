/*
 * Drives the card-reader screen end to end under Robolectric with TestApp helpers. Each test pairs
 * or unpairs the reader, puts a card's data in place, starts MainActivity and then connects, scans
 * or leaves the screen. It then checks the displayed fields, the saved CardDao row, dialogs,
 * toasts and the visibility of Connect and Scan. The names are passed as "#"-separated title,
 * first name, middle name and last name, and an empty middle name drops out of the displayed text.
 * The two Bluetooth failure tests start from a card that has already been read, so Scan is shown.
 */
package th.co.torvenor.thaiid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static th.co.torvenor.thaiid.TestApp.*;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.BitmapFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import th.co.torvenor.thaiid.Activity.MainActivity;
import th.co.torvenor.thaiid.Model.Card;
import th.co.torvenor.thaiid.config2.BluetoothPrefs;
import th.co.torvenor.thaiid.config2.ImagePrefs;
import th.co.torvenor.thaiid.config2.UrlForwardPrefs;
import th.co.torvenor.thaiid.database.CardDao;
import th.co.torvenor.thaiid.fragment.UserListFragment;

@RunWith(RobolectricTestRunner.class)
public class CardReaderTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The first read saves the card and shows it. A second read of the same citizen number still
     * leaves exactly one row.
     */
    @Test
    public void connectReadsTheCardOnceAndScanReadsItAgain() throws Exception {
        pairReader(true);
        insertCard(folder.getRoot(), "1101700203451", "นาย#สมชาย##ใจดี", "Mr.#Somchai##Jaidee", null);
        MainActivity activity = start();
        connectAndRead(activity);

        assertEquals("1101700203451", text(activity, R.id.tvIdCard));
        assertEquals("นาย สมชาย ใจดี", text(activity, R.id.tvNameTH));
        assertEquals("Mr. Somchai", text(activity, R.id.tvNameEN));
        assertEquals("Jaidee", text(activity, R.id.tvLastNameEN));
        // Thai dates use the Buddhist era, 543 years ahead: 1987 plus 543 is 2530. The other dates
        // follow the same rule, 2019 as 2562 and 2027 as 2570.
        assertEquals("15 ม.ค 2530", text(activity, R.id.tvDateOfBirthTH));
        assertEquals("15 Jan 1987", text(activity, R.id.tvDateOfBirthEN));
        assertEquals("1 มี.ค 2562", text(activity, R.id.tvResultDateOfIssueTH));
        assertEquals("14 Jan 2027", text(activity, R.id.tvResultDateOfExpireEN));
        assertTrue(text(activity, R.id.tvAddress).contains("กรุงเทพมหานคร"));

        // Back to the reader screen: the reader is remembered, so Scan reads the card again.
        backToReader(activity);
        click(activity, R.id.btnScanCard);
        waitForScreen(activity, th.co.torvenor.thaiid.fragment.DetailFragment.class);
        // The row count shows that reading an existing citizen number again does not add a second
        // row.
        assertEquals(1, new CardDao(activity).getAllCards().size());
    }

    @Test
    public void aMiddleNameMakesEightWords() throws Exception {
        pairReader(true);
        insertCard(folder.getRoot(), "3100600123456", "นางสาว#มาลี#ศรี#สุขใจ", "Miss#Malee#Sri#Sukjai", null);
        MainActivity activity = start();
        UrlForwardPrefs.getInstance(activity).setStatusUrlForward(true);
        UrlForwardPrefs.getInstance(activity).setStatusGet(true);
        UrlForwardPrefs.getInstance(activity).setUrlForwardGet("localhost/form");
        connectAndRead(activity);

        Card card = new CardDao(activity).getCardByCitizenNumber("3100600123456");
        assertEquals("นางสาว มาลี ศรี สุขใจ", card.getFullNameTh());
        assertEquals("Miss Malee Sri", card.getFirstNameEn());
        assertEquals("Sukjai", card.getLastNameEn());
        // The forward splits the Thai name into first name (with the middle name) and last name.
        click(activity, R.id.action_url_forward);
        android.net.Uri forward = shadowOf(activity).getNextStartedActivity().getData();
        assertEquals("นางสาว มาลี ศรี", forward.getQueryParameter("thName"));
        assertEquals("สุขใจ", forward.getQueryParameter("thSurname"));
    }

    @Test
    public void theSaveImageSettingKeepsTheCardsPhoto() throws Exception {
        pairReader(true);
        insertCard(folder.getRoot(), "1101700203451", "นาย#สมชาย##ใจดี", "Mr.#Somchai##Jaidee", "50x60");
        MainActivity activity = start();
        ImagePrefs.getInstance(activity).setStatusImage(true);
        connectAndRead(activity);

        // inJustDecodeBounds reads only the width and height into outWidth and outHeight, without
        // decoding the pixels.
        BitmapFactory.Options size = new BitmapFactory.Options();
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(new CardDao(activity).getCardByCitizenNumber("1101700203451").getImagePath(), size);
        // The card's 50x60 photo, scaled by 0.8; with the setting off it is the 64x64 placeholder.
        assertEquals(40, size.outWidth);
        assertEquals(48, size.outHeight);
    }

    @Test
    public void withBluetoothOffConnectOnlyWarns() {
        pairReader(false);
        MainActivity activity = start();
        click(activity, R.id.imgConnectBluetooth);

        assertNull(nextStarted(activity, th.co.torvenor.thaiid.Activity.DeviceListActivity.class));
        assertEquals(activity.getString(R.string.please_turn_bluetooth_on_text), dialogMessage());
    }

    /** Connects and reads a card, then goes back to the reader screen, where Scan shows. */
    private MainActivity readThenBackToReader() throws Exception {
        pairReader(true);
        insertCard(folder.getRoot(), "1101700203451", "นาย#สมชาย##ใจดี", "Mr.#Somchai##Jaidee", null);
        MainActivity activity = start();
        connectAndRead(activity);
        backToReader(activity);
        return activity;
    }

    @Test
    public void aFailedOpenWarnsAndBringsConnectBack() throws Exception {
        MainActivity activity = readThenBackToReader();

        // Bluetooth off: the open fails, the warning's OK clears the reader and brings Connect back.
        pairReader(false);
        click(activity, R.id.btnScanCard);
        // The open runs in the background, so the dialog appears only after the looper has
        // processed its result.
        waitUntil(() -> dialogMessage() != null);
        assertEquals(activity.getString(R.string.cannot_connect_the_card_reader_text), dialogMessage());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(visible(activity, R.id.imgConnectBluetooth));
        assertFalse(visible(activity, R.id.btnScanCard));
        // The remembered reader name is gone, which is why Connect returns in place of Scan.
        assertNull(BluetoothPrefs.getInstance(activity).getBluetoothName());
        assertEquals(activity.getString(R.string.please_check_it_and_try_again), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void leavingTheReaderScreenWhileItOpensDropsTheOpen() throws Exception {
        MainActivity activity = readThenBackToReader();

        // Scan with Bluetooth off, then the list icon before the open fails: the list stays, no warning.
        PausedExecutorService background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
        pairReader(false);
        click(activity, R.id.btnScanCard);
        click(activity, R.id.actiion_list_user);
        // The failed open finishes only after the user has left the reader screen. The checks show
        // that it neither brings the reader back nor shows the warning.
        background.runAll();
        ShadowLooper.idleMainLooper();
        assertTrue(screen(activity) instanceof UserListFragment);
        assertNull(dialogMessage());
    }
}
