/*
 * Robolectric tests of the signature pad and the photo screens reached from a card's detail
 * screen. Before each test, openCard pairs the reader and inserts a card with no photo. It then
 * starts the app and reads the card, so each test begins on DetailFragment with the card's row in
 * the database. Signature tests draw strokes with synthetic touch events, confirm, then check the
 * JPEG on disk, the row's signature path and the buttons. Photo tests register MediaProvider under
 * the media authority and play the camera by writing a JPEG to the output Uri the app asks for.
 * They then check the grid, the ImageDao records and the files.
 */
package th.co.torvenor.thaiid;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static th.co.torvenor.thaiid.TestApp.*;

import android.app.Activity;
import android.content.*;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.graphics.*;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.*;
import android.view.MotionEvent.PointerCoords;
import android.view.MotionEvent.PointerProperties;
import android.widget.*;

import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.*;

import java.io.File;
import java.nio.file.Files;

import th.co.torvenor.thaiid.Activity.MainActivity;
import th.co.torvenor.thaiid.Model.FileRecord;
import th.co.torvenor.thaiid.View.SignatureView;
import th.co.torvenor.thaiid.database.*;
import th.co.torvenor.thaiid.fragment.*;

@RunWith(RobolectricTestRunner.class)
public class SignaturePhotoTest {
    /**
     * The card number is written by insertCard and then used with CardDao to find the card's row.
     */
    private static final String ID = "1101700203451";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Set from TestApp.start; one test swaps in the recreated activity.
     */
    private MainActivity activity;

    @Before
    public void openCard() throws Exception {
        // Bluetooth is on, so connectAndRead can pick the paired reader.
        pairReader(true);
        // A null photo size writes no photo into the card memory.
        insertCard(folder.getRoot(), ID, "นาย#สมชาย##ใจดี", "Mr.#Somchai##Jaidee", null);
        activity = start();
        connectAndRead(activity);
    }

    private void waitFor(Class<?> screen) {
        waitForScreen(activity, screen);
    }

    /** The pad, null when none is shown. */
    private SignatureView openSignature() {
        // Idling once more after the fragment has its views lets the pad reach layoutDraw before
        // pad() looks for it.
        click(activity, R.id.btnSignature);
        waitFor(SignatureFragment.class);
        ShadowLooper.idleMainLooper();
        return pad();
    }

    private SignatureView pad() {
        // The pad is layoutDraw's first child; getChildAt gives null when layoutDraw is empty,
        // which is how a saved signature shows.
        return (SignatureView) ((ViewGroup) activity.findViewById(R.id.layoutDraw)).getChildAt(0);
    }

    /**
     * Down at the start, four moves at each quarter, and up at the end; for example, (20,30) to
     * (120,30) passes x = 45, 70, 95 and 120 at y 30, with times 10 to 40 ms and the up at 50.
     */
    private static void stroke(View pad, float x1, float y1, float x2, float y2) {
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x1, y1, 0));
        for (int i = 1; i <= 4; i++) {
            pad.dispatchTouchEvent(MotionEvent.obtain(0, 10 * i, MotionEvent.ACTION_MOVE,
                    x1 + (x2 - x1) * i / 4, y1 + (y2 - y1) * i / 4, 0));
        }
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, x2, y2, 0));
    }

    /**
     * The red channel, 0 to 255: the tests take below 100 as ink and above 230 as blank paper.
     */
    private static int red(Bitmap b, int x, int y) {
        return Color.red(b.getPixel(x, y));
    }

    /**
     * Draws a horizontal line at y 30 from x 20 to 120, then a vertical one at x 150 from y 20 to
     * 120, so the pixel checks below can probe ink and blank spots.
     */
    private File signAndConfirm() {
        SignatureView pad = openSignature();
        stroke(pad, 20, 30, 120, 30);
        stroke(pad, 150, 20, 150, 120);
        click(activity, R.id.btnConfirm);
        // The file comes from the path stored on the card's row, not from a path the test builds.
        return new File(new CardDao(activity).getCardByCitizenNumber(ID).getSignaturePath());
    }

    private void backAndScan() {
        backToReader(activity);
        click(activity, R.id.btnScanCard);
        waitFor(DetailFragment.class);
    }

    @Test
    public void confirmSavesTheDrawingAndReopeningShowsIt() throws Exception {
        File saved = signAndConfirm();

        // The file name uses the card's row id: row 7 gives s7.jpg under
        // Pictures/Signature_ThaiId.
        String row = new CardDao(activity).getCardByCitizenNumber(ID).getId();
        assertTrue(saved.getPath().endsWith("/Pictures/Signature_ThaiId/s" + row + ".jpg"));
        Bitmap image = BitmapFactory.decodeFile(saved.getPath());
        // (70,30) lies on the horizontal stroke and (150,70) on the vertical one.
        assertTrue(red(image, 70, 30) < 100 && red(image, 150, 70) < 100);
        // (70,80) lies off both strokes; a high blue channel at (5,5) shows that the background is
        // white, not just red.
        assertTrue(red(image, 70, 80) > 230 && Color.blue(image.getPixel(5, 5)) > 230);
        // Once a signature is saved, Confirm stays disabled until New is pressed.
        assertFalse(activity.findViewById(R.id.btnConfirm).isEnabled());
        assertEquals(activity.getString(R.string.success), ShadowToast.getTextOfLatestToast());

        // Leaving and scanning again rebuilds the detail screen from the stored card.
        backAndScan();
        assertNull("the saved signature shows, not the pad", openSignature());
        // The saved JPEG is shown in imShow with an image loaded.
        assertTrue(visible(activity, R.id.imShow));
        assertNotNull(((ImageView) activity.findViewById(R.id.imShow)).getDrawable());
        assertFalse(activity.findViewById(R.id.btnConfirm).isEnabled());
    }

    @Test
    public void newDeletesTheSignatureAndClearWipesThePad() throws Exception {
        File saved = signAndConfirm();
        backAndScan();
        openSignature();
        click(activity, R.id.btnNew);
        // Leaving the app and coming back.
        controller.pause().resume();

        // New deleted the JPEG and cleared the row's path.
        assertFalse(saved.exists());
        assertNull(new CardDao(activity).getCardByCitizenNumber(ID).getSignaturePath());
        assertFalse(visible(activity, R.id.imShow));
        assertTrue(activity.findViewById(R.id.btnConfirm).isEnabled());
        SignatureView pad = pad();
        // The pad is back, visible, and drawable again.
        assertEquals(View.VISIBLE, pad.getVisibility());
        stroke(pad, 20, 30, 120, 30);
        // getImage reflects strokes as soon as the touch events are handled.
        assertTrue(red(pad.getImage(), 70, 30) < 100);
        click(activity, R.id.btnClear);
        // Clear wipes the stroke, so the same pixel is blank again.
        assertTrue(red(pad.getImage(), 70, 30) > 230);
    }

    @Test
    public void aSignatureFileGoneFromStorageLeavesNewAndTurningThePhoneShowsTheSignature() throws Exception {
        File saved = signAndConfirm();
        backAndScan();
        // The file is removed without telling the app, so the row still holds its path.
        assertTrue(saved.delete());
        // A path on the row alone is enough to hide the pad, even with the file gone; New still
        // brings the pad back.
        assertNull(openSignature());
        click(activity, R.id.btnNew);
        stroke(pad(), 20, 30, 120, 30);
        click(activity, R.id.btnConfirm);
        // The row id is unchanged, so the new JPEG lands at the same path.
        assertTrue(saved.exists());

        // Recreating the activity, as a rotation does, must still show the saved signature.
        activity = controller.recreate().get();
        assertTrue(visible(activity, R.id.imShow));
        assertNotNull(((ImageView) activity.findViewById(R.id.imShow)).getDrawable());
    }

    @Test
    public void confirmWhereTheSignatureCannotBeWrittenWarns() throws Exception {
        // A file where the signature folder goes: the JPEG cannot be written.
        File dir = new File(android.os.Environment.getExternalStoragePublicDirectory("Pictures"), "Signature_ThaiId");
        // Only the parent is created, so the plain file made next takes the folder's name.
        dir.getParentFile().mkdirs();
        assertTrue(dir.createNewFile());
        stroke(openSignature(), 20, 30, 120, 30);
        click(activity, R.id.btnConfirm);

        // A failed write shows this dialog instead of the success toast.
        assertEquals(activity.getString(R.string.delete_data_process_has_something_wrong), dialogMessage());
        // Nothing is stored on the row when the JPEG could not be written.
        assertNull(new CardDao(activity).getCardByCitizenNumber(ID).getSignaturePath());
    }

    /** Android's media provider, which takes the camera file Uri of an app targeting < 30. */
    public static class MediaProvider extends ContentProvider {
        /**
         * Answers any call by wrapping arg as a file Uri under Intent.EXTRA_STREAM; method and
         * extras are ignored.
         */
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return out;
        }

        /**
         * onCreate returns true so the provider starts; the other operations do nothing and return
         * null or 0.
         */
        public boolean onCreate() { return true; }
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        public String getType(Uri u) { return null; }
        public Uri insert(Uri u, ContentValues v) { return null; }
        public int delete(Uri u, String s, String[] a) { return 0; }
        public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    private void openPhotos() {
        // The provider is registered under MediaStore.AUTHORITY before Photo is clicked, so the
        // app's calls to that authority reach it.
        ProviderInfo media = new ProviderInfo();
        media.authority = MediaStore.AUTHORITY;
        Robolectric.buildContentProvider(MediaProvider.class).create(media);
        click(activity, R.id.btnPhoto);
        waitFor(TakePhotoFragment.class);
    }

    /** Plays the camera app. */
    private void camera(int resultCode) throws Exception {
        // Camera must start an ACTION_IMAGE_CAPTURE intent for a result, and this checks it does.
        click(activity, R.id.btnCamera);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, started.intent.getAction());
        Uri output = started.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Writes a 40x30 JPEG where the app asked the camera to write.
        Files.write(new File(output.getPath()).toPath(), jpeg(40, 30));
        // Returns the capture intent with resultCode, then idles so the app's result handling
        // runs.
        shadowOf(activity).receiveResult(started.intent, resultCode, new Intent());
        ShadowLooper.idleMainLooper();
    }

    private GridView grid() {
        return activity.findViewById(R.id.gridImage);
    }

    private View cell(int i) {
        // Each grid cell's btnShowImage carries the cell's FileRecord as its tag.
        return grid().getChildAt(i).findViewById(R.id.btnShowImage);
    }

    private String label(int i) {
        // tvShow reads "Delete" on a marked photo and "" otherwise.
        return ((TextView) grid().getChildAt(i).findViewById(R.id.tvShow)).getText().toString();
    }

    @Test
    public void twoPicturesShowAndTrashDeletesTheMarkedOne() throws Exception {
        openPhotos();
        // A cancelled capture adds nothing, so three captures leave two cells.
        camera(Activity.RESULT_CANCELED);
        camera(Activity.RESULT_OK);
        camera(Activity.RESULT_OK);
        assertEquals(2, grid().getChildCount());
        assertNotNull(((ImageView) grid().getChildAt(1).findViewById(R.id.imShow)).getDrawable());
        // The first record's path, to check below that exactly this file is deleted.
        String first = new ImageDao(activity).getAllImages().get(0).getPath();
        assertFalse(visible(activity, R.id.btnTrash));

        // A long click enters select mode, marks cell 0 and shows Trash.
        assertTrue(cell(0).performLongClick());
        assertTrue(visible(activity, R.id.btnTrash));
        // In select mode, each click toggles a mark: cell 1 is marked, then unmarked.
        cell(1).performClick();
        assertEquals("Delete", label(1));
        cell(1).performClick();
        assertEquals("", label(1));
        // Only cell 0 is still marked, so Trash removes its record, its file and its cell.
        click(activity, R.id.btnTrash);

        assertEquals(1, grid().getChildCount());
        assertEquals(1, new ImageDao(activity).getAllImages().size());
        assertNotEquals(first, new ImageDao(activity).getAllImages().get(0).getPath());
        assertFalse(new File(first).exists());
        // Trash hides once select mode ends.
        assertFalse(visible(activity, R.id.btnTrash));
        click(activity, R.id.btnBack);
        assertTrue(screen(activity) instanceof CardReaderFragment);
    }

    /** A finger drags the grid 10 steps from y; then each photo shown is marked iff it is selected. */
    private void dragAndCheckMarks(int y, int step) {
        // Events use real uptime so the grid's scrolling treats them as a live drag.
        long t = android.os.SystemClock.uptimeMillis();
        // Ten moves of step px each end the finger at y + 10 × step: from 300 with -25 it ends at
        // 50, dragging 250 px upward.
        grid().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, y, 0));
        for (int i = 1; i <= 10; i++) {
            grid().dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, 100, y + step * i, 0));
        }
        grid().dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, 100, y + step * 10, 0));
        // Idles so the scroll settles and recycled cells are rebound before their labels are read.
        ShadowLooper.idleMainLooper();
        for (int i = 0; i < grid().getChildCount(); i++) {
            assertEquals(((FileRecord) cell(i).getTag()).isSelected() ? "Delete" : "", label(i));
        }
    }

    @Test
    public void aSelectedPhotoKeepsItsMarkWhenTheGridScrolls() throws Exception {
        openPhotos();
        // Thirty photos overflow the screen, so the grid must scroll and reuse cell views.
        for (int i = 0; i < 30; i++) {
            camera(Activity.RESULT_OK);
        }
        assertTrue(cell(0).performLongClick());
        // Dragging up scrolls the grid away from the top; cells then reused for other photos must
        // not keep cell 0's mark.
        dragAndCheckMarks(300, -25);
        assertTrue(grid().getFirstVisiblePosition() > 0);
        // Dragging back down shows cell 0 again, whose mark must return with it.
        dragAndCheckMarks(60, 25);
        assertEquals(0, grid().getFirstVisiblePosition());
    }

    /** n fingers at (60, 100) and (260, 300), each moved d px outwards on both axes. */
    private static void fingers(View view, int action, int n, float d) {
        // Pointer 0 sits at x = 60 - d and pointer 1 at x = 260 + d, each with y = x + 40; d = 6
        // gives (54,94) and (266,306).
        PointerProperties[] ids = new PointerProperties[n];
        PointerCoords[] at = new PointerCoords[n];
        for (int i = 0; i < n; i++) {
            ids[i] = new PointerProperties();
            ids[i].id = i;
            at[i] = new PointerCoords();
            at[i].x = i == 0 ? 60 - d : 260 + d;
            at[i].y = at[i].x + 40;
        }
        // The arguments after the coordinates are zero meta and button state, a precision of 1 on
        // each axis, and zero device, edge flags, source and flags.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, n, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    private static float scale(ImageView view) {
        // Scale is read from MSCALE_X of the image matrix, the x scale the preview applies.
        float[] values = new float[9];
        view.getImageMatrix().getValues(values);
        return values[Matrix.MSCALE_X];
    }

    @Test
    public void aTapOpensThePhotoToZoomAndBackReturns() throws Exception {
        openPhotos();
        camera(Activity.RESULT_OK);
        cell(0).performClick();
        waitFor(PreviewImageFragment.class);
        ImageView preview = activity.findViewById(R.id.imPreview);
        // A width of 40 shows that the preview holds the captured 40x30 JPEG.
        assertEquals(40, preview.getDrawable().getIntrinsicWidth());

        float fit = scale(preview);
        fingers(preview, MotionEvent.ACTION_DOWN, 1, 0);
        // Bits above 8 of the action hold the pointer index, so 1 << 8 says pointer 1 went down.
        fingers(preview, MotionEvent.ACTION_POINTER_DOWN | (1 << 8), 2, 0);
        // Spreading by 6 to 36 px ends at (24,64) and (296,336): the pointer gap grows from about
        // 283 to 385 px, a ratio near 1.36, which must lift the scale past 1.2 times the fit.
        for (int i = 1; i <= 6; i++) {
            fingers(preview, MotionEvent.ACTION_MOVE, 2, 6 * i);
        }
        assertTrue(scale(preview) > fit * 1.2f);

        // The real onBackPressed pops the preview off the back stack to reach the photo screen.
        systemBack(activity);
        waitFor(TakePhotoFragment.class);
        ShadowLooper.idleMainLooper();
        // The grid is rebuilt with the one photo still in it.
        assertEquals(1, grid().getChildCount());
    }
}
