package th.co.torvenor.thaiid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.Fragment;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import th.co.torvenor.thaiid.Activity.DeviceListActivity;
import th.co.torvenor.thaiid.Activity.MainActivity;
import th.co.torvenor.thaiid.fragment.CardReaderFragment;
import th.co.torvenor.thaiid.fragment.DetailFragment;

/** Drives the app as a user does: start, pair a reader, put a card in, connect and read. */
public final class TestApp {
    /**
     * The paired reader's address; connectAndRead picks the device list row that shows it.
     */
    public static final String READER = "00:11:22:33:44:55";

    private TestApp() {
    }

    /** The activity that start launched, to recreate it as a rotation does. */
    public static ActivityController<MainActivity> controller;

    /** Launches MainActivity and lets the splash pass to the card-reader screen. */
    public static MainActivity start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Four seconds of looper time lets the splash pass to the card-reader screen before
        // returning.
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        return controller.get();
    }

    public static Fragment screen(Activity activity) {
        return activity.getFragmentManager().findFragmentById(R.id.containContainer);
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Runs the main looper (and so the tasks' results) until the condition holds, 15 s at most. */
    public static void waitUntil(BooleanSupplier condition) {
        // A real-time cap: the loop calls fail at 15 s instead of hanging the test run.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            // Looper time moves by 100 ms per round so delayed callbacks run, and the real sleep
            // lets background tasks finish.
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    public static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // Idling runs whatever the click posted before the caller asserts.
        ShadowLooper.idleMainLooper();
    }

    /** Bluetooth on, with the reader and one other device paired. */
    public static void pairReader(boolean bluetoothOn) {
        BluetoothDevice reader = ShadowBluetoothDevice.newInstance(READER);
        shadowOf(reader).setName("ThaiID Reader");
        BluetoothDevice headset = ShadowBluetoothDevice.newInstance("AA:BB:CC:DD:EE:FF");
        shadowOf(headset).setName("Headset");
        // Two paired devices, so the picker list must have exactly two rows.
        Set<BluetoothDevice> paired = new LinkedHashSet<>(Arrays.asList(reader, headset));
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(paired);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(bluetoothOn);
    }

    /** A small JPEG of one colour. */
    public static byte[] jpeg(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /** Writes a card memory image with each field at its offset, and puts it in the reader. */
    public static File insertCard(File dir, String id, String thaiName, String englishName, String photoWidthHeight) throws Exception {
        // Sized so the last field, 100 bytes at 0x1579, ends exactly at the end of the array.
        byte[] memory = new byte[0x1579 + 100];
        // Spaces fill every byte not written, so shorter fields are space-padded.
        Arrays.fill(memory, (byte) ' ');
        put(memory, 0x0004, 13, id);
        put(memory, 0x0011, 100, thaiName);
        put(memory, 0x0075, 100, englishName);
        put(memory, 0x00D9, 8, "25300115");
        put(memory, 0x00E1, 1, "1");
        put(memory, 0x0167, 8, "25620301");
        put(memory, 0x016F, 8, "25700114");
        // Written before the photo, so a photo longer than 0x1579 − 0x017B = 5118 bytes would run
        // into this field.
        put(memory, 0x1579, 100, "99/1#หมู่ที่ 2####ตำบลบางรัก#อำเภอบางรัก#กรุงเทพมหานคร");
        if (photoWidthHeight != null) {
            String[] size = photoWidthHeight.split("x");
            byte[] photo = jpeg(Integer.parseInt(size[0]), Integer.parseInt(size[1]));
            // The small one-colour JPEGs used here stay well under the 5118 bytes before 0x1579.
            System.arraycopy(photo, 0, memory, 0x017B, photo.length);
        }
        File card = new File(dir, "card-" + id + ".bin");
        Files.write(card.toPath(), memory);
        // The property is set, not added to, so only the card from the latest call is named.
        System.setProperty("reader.card", card.getAbsolutePath());
        return card;
    }

    private static void put(byte[] memory, int offset, int length, String text) {
        // ISO-8859-11 takes one byte per Thai character; characters it cannot encode become '?'.
        byte[] bytes = text.getBytes(Charset.forName("ISO-8859-11"));
        // Text longer than its field is cut to the field's length.
        System.arraycopy(bytes, 0, memory, offset, Math.min(length, bytes.length));
    }

    /** Connect, pick the reader from the paired devices, and wait for the card's detail screen. */
    public static void connectAndRead(MainActivity activity) {
        click(activity, R.id.imgConnectBluetooth);
        Intent pickIntent = nextStarted(activity, DeviceListActivity.class);
        DeviceListActivity picker = Robolectric.buildActivity(DeviceListActivity.class, pickIntent).setup().get();
        ListView devices = picker.findViewById(R.id.listDevices);
        assertEquals(2, devices.getCount());
        // The list's order is not relied on; the reader may be at row 0 or row 1.
        int reader = devices.getItemAtPosition(0).toString().equals("ThaiID Reader\n" + READER) ? 0 : 1;
        // Fails here if neither row showed the reader, since the fallback row is checked too.
        assertEquals("ThaiID Reader\n" + READER, devices.getItemAtPosition(reader));
        devices.performItemClick(devices.getChildAt(reader), reader, reader);
        assertNotNull(shadowOf(picker).getResultIntent());
        // Hands the picker's result back to MainActivity as if the picker had finished.
        shadowOf(activity).receiveResult(pickIntent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        waitForScreen(activity, DetailFragment.class);
    }

    /** The next activity started for a result whose class is target, null when there is none. */
    public static Intent nextStarted(Activity activity, Class<?> target) {
        ShadowActivity.IntentForResult started;
        // Other started activities are taken off the queue and dropped while searching.
        while ((started = shadowOf(activity).getNextStartedActivityForResult()) != null) {
            if (started.intent.getComponent() != null
                    && started.intent.getComponent().getClassName().equals(target.getName())) {
                return started.intent;
            }
        }
        return null;
    }

    public static boolean visible(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @ForType(Activity.class)
    interface RealActivity {
        @Direct
        void onBackPressed();
    }

    /**
     * The system Back: Android's own onBackPressed, which pops the fragment back stack before it
     * finishes the activity; Robolectric's shadow of it only finishes.
     */
    public static void systemBack(Activity activity) {
        reflector(RealActivity.class, activity).onBackPressed();
        ShadowLooper.idleMainLooper();
    }

    /** Runs the main looper until the container shows a screen of that class with its views. */
    public static void waitForScreen(Activity activity, Class<?> type) {
        // The fragment can be attached before its view exists, so the view is waited for too.
        waitUntil(() -> type.isInstance(screen(activity)) && screen(activity).getView() != null);
    }

    /** Back from a card's detail to the reader screen, waiting until it shows Scan. */
    public static void backToReader(Activity activity) {
        click(activity, R.id.btnBack);
        waitUntil(() -> screen(activity) instanceof CardReaderFragment && visible(activity, R.id.btnScanCard));
    }

    /** The latest dialog's message, null when no dialog has shown. */
    public static String dialogMessage() {
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        // Expects a dialog that has the standard android.R.id.message view.
        return dialog == null ? null : ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }
}
