/*
 * Connects to a Bluetooth smart-card reader, reads an identity card's fields with ISO 7816 APDU
 * exchanges, stores a new cardholder in the local card database and then opens a detail screen for
 * that card. Control starts at the connect or scan button, or at the device-picker result in
 * onActivityResult, and goes into OpenTask. OpenTask's background connect registers a slot-state
 * listener, whose messages make ReaderHandler start ReadSlotTask. ReadSlotTask runs readCard's
 * field reads, and then saveCardAndOpen parses names and dates, saves the photo and swaps
 * fragments. Background work reaches the views by posting Messages to the handler, and the shared
 * busy flag decides which buttons onResume shows.
 */
package th.co.torvenor.thaiid.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.b.a.a_2;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import th.co.torvenor.thaiid.Activity.DeviceListActivity;
import th.co.torvenor.thaiid.Activity.MainActivity;
import th.co.torvenor.thaiid.Activity.ReaderConnection;
import th.co.torvenor.thaiid.R;
import th.co.torvenor.thaiid.Model.Card;
import th.co.torvenor.thaiid.config2.BluetoothPrefs;
import th.co.torvenor.thaiid.config2.ImagePrefs;
import th.co.torvenor.thaiid.convert.HexConverter;
import th.co.torvenor.thaiid.database.CardDao;
import th.co.torvenor.thaiid.util.ArrayUtils;

/**
 * Acts as the click listener for the three toolbar icons wired in bindViews; the connect and scan
 * buttons get their own anonymous listeners.
 */
public class CardReaderFragment extends Fragment implements View.OnClickListener{
    /**
     * Holds the persisted reader name, address and connection flag; loaded in bindViews and read
     * by onResume to choose the visible button, so bindViews must run before onResume.
     */
    BluetoothPrefs deviceSettings;
    private LinearLayout showLayout;
    private Button connectButton;
    private Button scanButton;
    /**
     * Created in bindViews and recreated on scan if null; every APDU exchange, open, close and
     * listener registration goes through this object, from the main thread and from the task
     * threads.
     */
    private com.b.a.a_2 cardReader;
    private ImageView cardImage;
    private ByteBuffer dataBuffer;
    private CardDao personDb;
    private TextView statusText;
    /**
     * Target of every Message posted by tasks and reader callbacks; onStart creates it only when a
     * Bluetooth adapter exists, otherwise onResume does.
     */
    private Handler handler;
    private ImageView settingsIcon;
    private ImageView userListIcon;
    private ImageView bluetoothIcon;

    /**
     * True from the start of a scan or connection until the matching task's onPostExecute; written
     * from doInBackground threads as well as the main thread, and read by onResume to hide both
     * buttons while work runs.
     */
    private boolean busy;
    /**
     * Requested together in one call under request code 1.
     */
    private static final String[] permissions = {Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_COARSE_LOCATION};
    public CardReaderFragment() {
        // Required empty public constructor
    }

    /**
     * Attaches an empty argument Bundle, so getArguments() on this fragment returns a Bundle
     * rather than null.
     */
    public static CardReaderFragment newInstance() {
        CardReaderFragment fragment = new CardReaderFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // bindViews sets every view field before the view is returned, which onResume relies on
        // when it touches showLayout and the buttons.
        View view = inflater.inflate(R.layout.fragment_main, container, false);

        // Set up the user interface.
        bindViews(view);

        return view;
    }

    /**
     * Looks up the views, creates a fresh reader object, wires the listeners and asks for
     * permissions; it runs on every onCreateView, so a recreated view also replaces cardReader.
     */
    private void bindViews(View view) {

        deviceSettings = th.co.torvenor.thaiid.config2.BluetoothPrefs.getInstance(getContext());
        this.showLayout = (LinearLayout) view.findViewById(R.id.layoutShow);
        this.connectButton = (Button) view.findViewById(R.id.imgConnectBluetooth);
        this.scanButton = (Button) view.findViewById(R.id.btnScanCard);

        this.statusText = (TextView) view.findViewById(R.id.tvStatus);

        this.cardReader = new a_2();

        this.cardImage = (ImageView) view.findViewById(R.id.imgIdCard);

        this.settingsIcon = (ImageView) view.findViewById(R.id.actiion_setting);
        this.userListIcon = (ImageView) view.findViewById(R.id.actiion_list_user);
        this.bluetoothIcon = (ImageView) view.findViewById(R.id.action_bluetooth);

        settingsIcon.setOnClickListener(this);
        userListIcon.setOnClickListener(this);
        bluetoothIcon.setOnClickListener(this);


        Log.w("Status reader:",cardReader.a()+"");

        // request storage and location permissions
        requestPermissions();

        // Without an adapter nothing happens, and with Bluetooth off only a warning appears;
        // otherwise the device picker starts with request code 1, which onActivityResult handles.
        connectButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                final BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                if (mBluetoothAdapter != null) {
                    if (mBluetoothAdapter.isEnabled()) {
                        Intent serverIntent = new Intent(getActivity(), DeviceListActivity.class);
                        getActivity().startActivityForResult(serverIntent, 1);
                    } else {
                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
                        alertDialog.setTitle(getString(R.string.warning_text));
                        alertDialog.setMessage(getString(R.string.please_turn_bluetooth_on_text));
                        // The positive button only dismisses the dialog.
                        alertDialog.setPositiveButton(getString(R.string.ok_btn_en), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                        alertDialog.show();
                    }
                }
            }
        });

        //scan
        scanButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // busy is raised before any task starts, so an onResume during the connect keeps
                // both buttons hidden.
                busy = true;
                scanButton.setVisibility(View.GONE);
                // Slides the card image 150 pixels up and restarts every 2.5 seconds without end;
                // showConnectResult clears it when the connect is judged a failure.
                TranslateAnimation anim = new TranslateAnimation(0, 0, 0, -150);
                anim.setDuration(2500);
                anim.setRepeatCount(Animation.INFINITE);
                anim.setFillAfter(true);
                cardImage.startAnimation(anim);

                if (cardReader == null) {
                    cardReader = new a_2();
                }

                // The callback stores a non-empty device name in the preferences and forwards the
                // name and status to ReaderHandler as MESSAGE_BLUETOOTH_CONNECT; an empty name is
                // ignored.
                cardReader.a(new a_2.a_3() {
                    @Override
                    public void a(String deviceName, int status) {
                        if (!deviceName.isEmpty()) {
                            deviceSettings.setStatusBluetooth(true);
                            deviceSettings.setBluetoothName(deviceName);
                            handler.obtainMessage(ReaderHandler.MESSAGE_BLUETOOTH_CONNECT, status, -1, deviceName).sendToTarget();
                        }

                    }
                });


                if (deviceSettings.getBluetoothAddress() != null && !cardReader.a()) {
                    deviceSettings.setStatusBluetooth(true);
                    deviceSettings.setBluetoothName(cardReader.c());
                    OpenTask openTask = new OpenTask();
                    openTask.execute();
                }

                // ReaderConnection.prepare receives an empty string and the saved address before
                // OpenTask runs, while OpenTask itself only checks whether that address is null.
                ReaderConnection.prepare(getActivity(), "", deviceSettings.getBluetoothAddress());
                OpenTask openTask = new OpenTask();
                openTask.execute();

            }

        });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Both toolbar actions clear busy before swapping fragments, so that coming back lets onResume
     * choose a button again; they also hide the three icons, which nothing in this class makes
     * visible again.
     */
    @Override
    public void onClick(View v) {
        if (v == this.settingsIcon) {
            busy = false;
            ((MainActivity) getContext()).replaceFragment(SettingFragment.newInstance());
            bluetoothIcon.setVisibility(View.GONE);
            settingsIcon.setVisibility(View.GONE);
            userListIcon.setVisibility(View.GONE);


        } else if (v == this.userListIcon) {
            busy = false;
            ((MainActivity) getContext()).replaceFragment(UserListFragment.newInstance());
            bluetoothIcon.setVisibility(View.GONE);
            settingsIcon.setVisibility(View.GONE);
            userListIcon.setVisibility(View.GONE);
        } else if (v == this.userListIcon) {

        }
    }

    /**
     * Used both when the reader reports a slot state below 2 and when saveCardAndOpen throws; the
     * reinsert toast appears only after the user taps OK.
     */
    public void showRemoveCardWarning() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
        alertDialog.setTitle(getString(R.string.warning_text));
        alertDialog.setMessage(getString(R.string.please_dont_remove_the_card_while_system_processing_text));
        alertDialog.setPositiveButton(getString(R.string.ok_btn_en), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Toast.makeText(getActivity(), getString(R.string.please_insert_card_again_text), Toast.LENGTH_LONG).show();
            }
        });
        alertDialog.show();
    }

    /**
     * Turns the raw map from readCard into display strings, inserts a card row only when none
     * exists for the card number, and then opens DetailFragment for that number. It runs on the
     * main thread from showReadResult, which catches any exception raised here (missing key, short
     * name, bad date) and shows the remove-card warning instead.
     */
    private void saveCardAndOpen(Map<String, Object> map) {

        String bornDayThai = String.valueOf(map.get("bornDay"));
        String dateOfExpThai = String.valueOf(map.get("dateOfExp"));
        String dateOfIssueThai = String.valueOf(map.get("dateOfIssue"));
        // String.valueOf turns a missing photo entry into the text "null", which the image step
        // checks for.
        String images = String.valueOf(map.get("photo"));
        String path = null;

        // readName has already turned the '#' separators into spaces, so splitting on whitespace
        // yields the name tokens at fixed positions.
        String[] nameSplit = map.get("partyName").toString().trim().trim().split("\\s+");
        String partyGivenName = null;
        String partyMidName = null;
        String partyFirstName = null;
        String partyLastName = null;

        // Up to seven tokens: 0-1 form partyFirstName, 2 is partyGivenName, 3-4 form partyLastName
        // and 5 is partyMidName, while a seventh token is not read. Fewer than six tokens throws
        // ArrayIndexOutOfBoundsException. Example: A B C D E F gives first "A B", given "C", last
        // "D E", mid "F".
        if (nameSplit.length <= 7) {

            Log.w("testSize7", nameSplit.length + " ");

            String partyName = nameSplit[0];
            String partyName1 = nameSplit[1];
            partyGivenName = nameSplit[2];

            String partyThaiLastName = nameSplit[3];
            String partyThaiLastName1 = nameSplit[4];
            partyMidName = nameSplit[5];

            partyFirstName = partyName.concat(" " + partyName1);
            partyLastName = partyThaiLastName.concat(" " + partyThaiLastName1);

        } else if (nameSplit.length <= 9) {

            // Eight or nine tokens use groups of three: 0-2 first, 3 given, 4-6 last, 7 mid. More
            // than nine tokens matches neither branch, so all four parts stay null.
            Log.w("testSize9", nameSplit.length + " ");

            String partyName = nameSplit[0];
            String partyName1 = nameSplit[1];
            String partyName2 = nameSplit[2];
            partyGivenName = nameSplit[3];
            String partyThaiLastName = nameSplit[4];
            String partyThaiLastName1 = nameSplit[5];
            String partyThaiLastName2 = nameSplit[6];
            partyMidName = nameSplit[7];

            partyFirstName = partyName + " " + partyName1 + " " + partyName2;
            partyLastName = partyThaiLastName + " " + partyThaiLastName1 + " " + partyThaiLastName2;
        }

        // Joins the first-name group and the given name, for example "A B C" for the six-token
        // case; it is the first value passed to insertCard.
        String partyNameEng = partyFirstName + " " + partyGivenName;

        // Each date must be eight characters in yyyyMMdd order; anything shorter, such as the
        // "null" text from a missing field, makes substring throw.
        String getIssueDateY = dateOfIssueThai.substring(0, 4);
        String getIssueDateM = dateOfIssueThai.substring(4, 6);
        String getIssueDateD = dateOfIssueThai.substring(6, 8);
        String getExpireDateY = dateOfExpThai.substring(0, 4);
        String getExpireDateM = dateOfExpThai.substring(4, 6);
        String getExpireDateD = dateOfExpThai.substring(6, 8);
        String getBornDayY = bornDayThai.substring(0, 4);
        String getBornDayM = bornDayThai.substring(4, 6);
        String getBornDayD = bornDayThai.substring(6, 8);

        // Subtracting 543 turns the Buddhist-era year into the Gregorian year: a birth value
        // 25300115 yields 15/01/2530 and 15/01/1987.
        String getExpireDateEngY = Integer.toString(Integer.parseInt(getExpireDateY) - 543);
        String getBornDayEngY = Integer.toString(Integer.parseInt(getBornDayY) - 543);
        String getIssueDateEngY = Integer.toString(Integer.parseInt(getIssueDateY) - 543);

        String partySex = map.get("gender").toString();
        String partyBornThaiDate = getBornDayD + "/" + getBornDayM + "/" + getBornDayY;
        String partyBornEngDate = getBornDayD + "/" + getBornDayM + "/" + getBornDayEngY;

        String address = map.get("certAddress").toString();
        String certNumber = map.get("certNumber").toString();

        String partyThaiDateOfIssue = getIssueDateD + "/" + getIssueDateM + "/" + getIssueDateY;
        String partyEngDateOfIssue = getIssueDateD + "/" + getIssueDateM + "/" + getIssueDateEngY;

        String partyThaiDateOfExpire = getExpireDateD + "/" + getExpireDateM + "/" + getExpireDateY;
        String partyEngDateOfExpire = getExpireDateD + "/" + getExpireDateM + "/" + getExpireDateEngY;



        // A card already stored under this number skips the image and insert steps, so re-reading
        // it adds no second row; the detail screen still opens with the stored record.
        int n = personDb.listCardsByCitizenNumber(certNumber).size();
        if (n <= 0){
            if (!images.equals("null")) {

                // The Base64 photo from readPhoto is decoded and scaled to 80% with int
                // truncation, for example 297x356 becomes 237x284.
                byte[] decodedString = Base64.decode(images.getBytes(), Base64.DEFAULT);
                Bitmap decodeByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
                Bitmap resized = Bitmap.createScaledBitmap(decodeByte, (int) (decodeByte.getWidth() * 0.8), (int) (decodeByte.getHeight() * 0.8), true);

                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                resized.compress(Bitmap.CompressFormat.PNG, 0 /*ignored for PNG*/, stream);
                // Saved as <card number>.jpg in the profile_image folder under public Pictures; a
                // null result leaves path null, so the default picture is used next.
                File file = saveBitmap(resized, "" + certNumber + ".jpg");
                if (file != null) path = file.getAbsolutePath();
            }
            // Covers both a missing photo and a failed save by writing the default profile
            // drawable under the same file name.
            if (path == null) {
                Bitmap bm = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.ic_profile);
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                bm.compress(Bitmap.CompressFormat.PNG, 0 /*ignored for PNG*/, stream);
                File file = saveBitmap(bm, "" + certNumber + ".jpg");
                if (file != null) path = file.getAbsolutePath();
            }

            // The timestamp is formatted dd/MM/yyyy HH:mm with Locale.US, so its digits and layout
            // do not depend on the device locale.
            this.personDb.insertCard(partyNameEng, partyLastName, partyMidName, partySex, partyBornThaiDate, partyBornEngDate, address, certNumber, partyThaiDateOfIssue, partyEngDateOfIssue, partyThaiDateOfExpire, partyEngDateOfExpire, path, null, null, null, null, null, new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.US).format(new Date()), null, null, null, null);
            Log.e("pppp", "add");

        } else {
            Log.e("pppp", "not add");
        }

        this.deviceSettings.setStatusBluetooth(true);
        this.deviceSettings.setBluetoothName(this.cardReader.c());
        // The row is fetched again by number, so both the new and the existing case give
        // DetailFragment the stored record.
        Card currentCard = this.personDb.getCardByCitizenNumber(certNumber);

        ((MainActivity) getContext()).replaceFragment(DetailFragment.newInstance(currentCard));
    }


    /**
     * Writes the bitmap as a quality-100 JPEG into the profile directory and returns the file, or
     * null when the write throws or the name resolves outside that directory. The canonical-path
     * check compares against the directory path plus a separator, so a name like "../x.jpg" is
     * rejected.
     */
    public File saveBitmap(Bitmap bm, String fileName) {

        OutputStream fOut = null;
        File file = null;

        try {
            File dir = getProfileDir("/profile_image/");
            file = new File(dir, fileName);
            String dirPath = dir.getCanonicalPath() + File.separator;
            if (!file.getCanonicalPath().startsWith(dirPath)) {
                Log.w("Slip", "Invalid file name");
                return null;
            }
            // JPEG has no alpha channel, so the image is first drawn over a white ARGB_8888 canvas
            // of the same size, giving transparent pixels a white background.
            Bitmap bmp = Bitmap.createBitmap(bm.getWidth(), bm.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bmp);
            canvas.drawColor(Color.WHITE);
            canvas.drawBitmap(bm, 0, 0, null);
            fOut = new FileOutputStream(file);
            bmp.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        // Reached only after a successful write; a close error is logged and the file is still
        // returned.
        try {
            fOut.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return file;
    }

    /**
     * File.mkdirs returns false when the directory already exists, so the warning is also logged
     * on every call after the first; the File is returned either way.
     */
    public File getProfileDir(String albumName) {

        File file = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), albumName);
        if (!file.mkdirs()) {
            Log.w("Slip", "Directory not created");
        }
        return file;
    }
    /**
     * Runs on ReadSlotTask's background thread and puts one key per field into the map it is
     * given. readCardNumber goes first because it sends the only SELECT (00 A4) command before the
     * 80 B0 reads that follow.
     */
    private void readCard(Map<String, Object> cardInfo) {
        if (this.dataBuffer != null)
            this.dataBuffer.clear();
        this.dataBuffer = ByteBuffer.allocate(6000);

        // The int results are ignored: a failed read only leaves its key out of the map, and
        // saveCardAndOpen then throws on that key.
        readCardNumber(cardInfo);  //"certNumber"

        readName(cardInfo);  // "partyName"

        readBornDay(cardInfo);  //"bornDay"

        readAddress(cardInfo);   //"certAddress"

        readIssueDate(cardInfo);   // "dateOfIssue"

        readExpireDate(cardInfo);    // dateOfExp

        readGender(cardInfo);    //"gender"

        // The photo read takes 26 exchanges and runs only when the image preference is on; without
        // it no "photo" key is set and saveCardAndOpen writes the default picture.
        if (ImagePrefs.getInstance(getContext()).getStatusImage()) {
            readPhoto(cardInfo);
        }
    }

    /**
     * เลขประจำตัว ประชาชน
     */
    private int readCardNumber(Map<String, Object> cardInfo) {
        // Returns 0 on success and -1 when an exchange returns null. Every read here follows ISO
        // 7816: a two-byte reply starting with 0x61 means data is waiting, resp[1] is its length
        // for a GET RESPONSE (00 C0), and the last two bytes of a data reply are the status word,
        // removed with length - 2.
        int ret = 0;
        byte[] resp = null;
        byte[] cmd = {(byte) 0x00, (byte) 0xA4, 0x04, 0x00, 0x08, (byte) 0xA0, 0x00, 0x00, 0x00, 0x54, 0x48, 0x00, 0x01};
        handler.obtainMessage(ReaderHandler.MESSAGE_NOTIFY, "read id number").sendToTarget();

        resp = cardReader.a(0, cmd);
        if (resp != null) {
            if (resp.length == 2 && resp[0] == 0x61) {
                //issue get response
                byte[] getResponse = new byte[]{0x00, (byte) 0xC0, 0x00, 0x00, resp[1]};
                cardReader.a(0, getResponse);
            }

            // Bytes 2 and 3 of each 80 B0 command hold the read position, the same bytes readPhoto
            // advances block by block.
            cmd = new byte[]{(byte) 0x80, (byte) 0xB0, 0x00, 0x04, 0x02, 0x00, 0x0D};
            resp = cardReader.a(0, cmd);
            if (resp != null) {
                if (resp.length == 2 && resp[0] == 0x61) {
                    cmd = new byte[]{0x00, (byte) 0xC0, 0x00, 0x00, resp[1]};
                    resp = cardReader.a(0, cmd);
                }

                if (resp != null) {
                    cardInfo.put("certNumber", new String(resp, 0, resp.length - 2));
                    Log.e("Reader", new String(resp, 0, resp.length - 2));
                } else {
                    ret = -1;
                }
            } else {
                ret = -1;
            }
        } else {
            ret = -1;
        }

        return ret;
    }

    /**
     * ชื่อและนามสกุล ของผู้ถือบัตร
     */
    private int readName(Map<String, Object> cardInfo) {
        // Same exchange pattern, decoded as ISO-8859-11 so Thai characters survive. The '#'
        // separators become spaces for saveCardAndOpen's split, and a charset error becomes a
        // RuntimeException that ends readCard's remaining reads.
        int ret = 0;
        byte[] resp = null;
        byte[] cmd = {(byte) 0x80, (byte) 0xB0, 0x00, 0x11, 0x02, 0x00, (byte) 0xC8};

        handler.obtainMessage(ReaderHandler.MESSAGE_NOTIFY, "read id name").sendToTarget();
        resp = cardReader.a(0, cmd);
        if (resp != null) {
            if (resp.length == 2 && resp[0] == 0x61) {
                //issue get response
                cmd = new byte[]{0x00, (byte) 0xC0, 0x00, 0x00, resp[1]};
                resp = cardReader.a(0, cmd);
            }

            if (resp != null) {
                try {
                    String encode1 = new String(resp, 0, resp.length - 2, "ISO-8859-11");
                    encode1 = encode1.replace('#', ' ');
                    cardInfo.put("partyName", encode1);
                    Log.e("Reader", encode1);
                } catch (Exception ex) {
                    throw new RuntimeException(ex);
                }
            } else {
                ret = -1;
            }
        } else {
            ret = -1;
        }

        return ret;
    }

    /**
     * Born Day
     */
    private int readBornDay(Map<String, Object> cardInfo) {
        // Kept as raw text without a charset; saveCardAndOpen reads it as eight digits in year,
        // month, day order.
        int ret = 0;
        byte[] resp = null;
        byte[] cmd = {(byte) 0x80, (byte) 0xB0, 0x00, (byte) 0xD9, 0x02, 0x00, 0x08};

        handler.obtainMessage(ReaderHandler.MESSAGE_NOTIFY, "read id born").sendToTarget();
        resp = cardReader.a(0, cmd);
        if (resp != null) {
            if (resp.length == 2 && resp[0] == 0x61) {
                //issue get response
                cmd = new byte[]{0x00, (byte) 0xC0, 0x00, 0x00, resp[1]};
                resp = cardReader.a(0, cmd);
            }

            if (resp != null) {
                cardInfo.put("bornDay", new String(resp, 0, resp.length - 2));
                Log.e("Reader", new String(resp, 0, resp.length - 2));
            } else {
                ret = -1;
            }
        } else {
            ret = -1;
        }

        return ret;
    }

    /**
     * Address
     */
    private int readAddress(Map<String, Object> cardInfo) {
        // Decoded and de-separated like the name; the logged copy is decoded again without the '#'
        // replacement.
        int ret = 0;
        byte[] resp = null;
        byte[] cmd = {(byte) 0x80, (byte) 0xB0, 0x15, 0x79, 0x02, 0x00, 0x64};

        handler.obtainMessage(ReaderHandler.MESSAGE_NOTIFY, "read id address").sendToTarget();
        resp = cardReader.a(0, cmd);
        if (resp != null) {
            if (resp.length == 2 && resp[0] == 0x61) {
                //issue get response
                cmd = new byte[]{0x00, (byte) 0xC0, 0x00, 0x00, resp[1]};
                resp = cardReader.a(0, cmd);
            }

            if (resp != null) {
                try {
                    String encode1 = new String(resp, 0, resp.length - 2, "ISO-8859-11");
                    encode1 = encode1.replace('#', ' ');
                    cardInfo.put("certAddress", encode1);
                    Log.e("Reader", new String(resp, 0, resp.length - 2, "ISO-8859-11"));
                } catch (Exception ex) {
                    throw new RuntimeException(ex);
                }
            } else {
                ret = -1;
            }
        } else {
            ret = -1;
        }

        return ret;
    }


    /**
     * Date of Issue
     */
    private int readIssueDate(Map<String, Object> cardInfo) {
        // Same pattern as the birth date; the eight characters become "dateOfIssue".
        int ret = 0;
        byte[] resp = null;
        byte[] cmd = {(byte) 0x80, (byte) 0xB0, 0x01, 0x67, 0x02, 0x00, 0x08};

        handler.obtainMessage(ReaderHandler.MESSAGE_NOTIFY, "read id date of issue").sendToTarget();
        resp = cardReader.a(0, cmd);
        if (resp != null) {
            if (resp.length == 2 && resp[0] == 0x61) {
                //issue get response
                cmd = new byte[]{0x00, (byte) 0xC0, 0x00, 0x00, resp[1]};
                resp = cardReader.a(0, cmd);
            }

            if (resp != null) {
                cardInfo.put("dateOfIssue", new String(resp, 0, resp.length - 2));
                Log.e("Reader", new String(resp, 0, resp.length - 2));
            } else {
                ret = -1;
            }
        } else {
            ret = -1;
        }

        return ret;
    }

    /**
     * Date of Expire
     */
    private int readExpireDate(Map<String, Object> cardInfo) {
        // Same pattern again; the eight characters become "dateOfExp", which saveCardAndOpen
        // splits into day, month and both year forms.
        int ret = 0;
        byte[] resp = null;
        byte[] cmd = {(byte) 0x80, (byte) 0xB0, 0x01, 0x6F, 0x02, 0x00, 0x08};

        handler.obtainMessage(ReaderHandler.MESSAGE_NOTIFY, "read id date of expire").sendToTarget();
        resp = cardReader.a(0, cmd);
        if (resp != null) {
            if (resp.length == 2 && resp[0] == 0x61) {
                //issue get response
                cmd = new byte[]{0x00, (byte) 0xC0, 0x00, 0x00, resp[1]};
                resp = cardReader.a(0, cmd);
            }

            if (resp != null) {
                cardInfo.put("dateOfExp", new String(resp, 0, resp.length - 2));
                Log.e("Reader", new String(resp, 0, resp.length - 2));
            } else {
                ret = -1;
            }
        } else {
            ret = -1;
        }

        return ret;
    }


    /**
     * Only the first byte of the reply is checked: '1' stores "Male" and any other byte stores
     * "Female".
     */
    private int readGender(Map<String, Object> cardInfo) {
        int ret = 0;
        byte[] resp = null;
        byte[] cmd = {(byte) 0x80, (byte) 0xB0, 0x00, (byte) 0xE1, 0x02, 0x00, 0x01};

        handler.obtainMessage(ReaderHandler.MESSAGE_NOTIFY, "read id gender").sendToTarget();
        resp = cardReader.a(0, cmd);
        if (resp != null) {
            if (resp.length == 2 && resp[0] == 0x61) {
                //issue get response
                cmd = new byte[]{0x00, (byte) 0xC0, 0x00, 0x00, resp[1]};
                resp = cardReader.a(0, cmd);
            }

            if (resp != null) {
                if (resp[0] == '1')
                    cardInfo.put("gender", "Male");
                else
                    cardInfo.put("gender", "Female");
                Log.e("Reader", new String(resp, 0, resp.length - 2));
            } else {
                ret = -1;
            }
        } else {
            ret = -1;
        }

        return ret;
    }


    /**
     * Reads the photo in 26 blocks, joins their data and stores it Base64-encoded under "photo",
     * always returning 0. The position starts at high byte 1 and low byte 121, the values already
     * in cmds[2] and cmds[3], and moves on by 200 each block.
     */
    private int readPhoto(Map<String, Object> cardInfo) {
        final byte[] cmds = {(byte) 0x80, (byte) 0xB0, 0x01, 0x79, 0x02, 0x00, (byte) 0xC8};

        final byte[] photoData = new byte[6656];
        int pos = 0;
        byte[] resp = null;
        int highVal = 1;
        int lowVal = 121;
        int MAX_SIZE = 255;
        int NORMAL_SIZE = 200;
        for (int i = 0; i < 26; i++) {
            // The last block's command ends in 0x78 instead of the 0xC8 used for the other blocks.
            if (i == 25)
                cmds[6] = (byte) 0x78;

            handler.obtainMessage(ReaderHandler.MESSAGE_NOTIFY, "read id image...").sendToTarget();
            Log.e("Reader", i + ":" + HexConverter.toHexString(cmds, 0, cmds.length));
            resp = cardReader.a(0, cmds);

            Log.e("Reader", i + ":" + HexConverter.toHexString(resp, 0, resp == null ? 0 : resp.length));
            // A null reply skips this block but the loop goes on, while a non-null reply that is
            // not a two-byte 0x61 status ends the loop and keeps whatever was collected.
            if (resp != null) {
                if (resp.length == 2 && resp[0] == 0x61) {
                    //issue get response
                    byte[] cmd = new byte[]{0x00, (byte) 0xC0, 0x00, 0x00, resp[1]};
                    resp = cardReader.a(0, cmd);
                    Log.e("Reader", i + ":" + pos + ":" + HexConverter.toHexString(resp, 0, resp == null ? 0 : resp.length));

                    if (resp != null) {
                        // Appends the block without its status word at pos, so a 202-byte reply
                        // adds 200 bytes.
                        System.arraycopy(resp, 0, photoData, pos, resp.length - 2);
                        pos += (resp.length - 2);

                        // advance the read offset for the next block
                        int sent = (MAX_SIZE + 1) - lowVal;
                        if (sent < NORMAL_SIZE) {
                            highVal++;
                            lowVal = NORMAL_SIZE - sent;
                        } else {
                            lowVal += NORMAL_SIZE;
                        }

                        cmds[2] = (byte) (highVal & 0xFF);
                        cmds[3] = (byte) (lowVal & 0xFF);
                        // Writes FF D9, the JPEG end-of-image marker, just past the data so far;
                        // the next block overwrites it, so only the marker after the last block
                        // remains.
                        photoData[pos] = (byte) 0xFF;
                        photoData[pos + 1] = (byte) 0xD9;
                    }
                } else {
                    break;
                }
            }
        }

        // The copy starts at index 2, so the first two collected bytes are dropped, and with
        // length pos the trailing FF D9 becomes the last two bytes.
        byte[] photo = new byte[pos];
        System.arraycopy(photoData, 2, photo, 0, pos);
        Log.e("Reader", pos + ":" + photoData.length + ":" + HexConverter.toHexString(photoData, 0, pos));
        // Base64.DEFAULT inserts line breaks; saveCardAndOpen decodes with the same flag.
        byte[] en = Base64.encode(photo, Base64.DEFAULT);
        Log.e("Reader", "base64:" + en.length);
        try {
            cardInfo.put("photo", new String(en, "UTF8"));
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
        return 0;

    }


    /**
     * With no Bluetooth adapter only a toast appears, and handler and personDb stay null until
     * onResume creates them.
     */
    @Override
    public void onStart() {
        super.onStart();
        Log.e("Reader", "onStart");
        if (BluetoothAdapter.getDefaultAdapter() == null) {
            Toast.makeText(getActivity(), "Bluetooth is not available", Toast.LENGTH_LONG).show();

        } else {
            // Initialize the ReaderHandler
            handler = new ReaderHandler((MainActivity) getActivity());

            // Initialize the database
            personDb = new CardDao(getActivity());


        }
    }

    /**
     * Calls cardReader.b() when cardReader.a() reports true, the same close call showConnectResult
     * makes when the connect is judged a failure or the fragment is no longer added.
     */
    @Override
    public void onPause() {
        Log.e("Reader", "onPause");

        super.onPause();

        if (cardReader != null && cardReader.a()) {
            cardReader.b();
        }
    }

    @Override
    public void onStop() {
        super.onStop();

    }

    /**
     * A non-blank stored name shows Scan and tints the Bluetooth icon blue, a null name shows
     * Connect, and busy hides both. A blank but non-null name while not busy matches no branch and
     * leaves the buttons as they were.
     */
    @Override
    public void onResume() {

        showLayout.setVisibility(View.VISIBLE);
        Log.w("status ", "" + busy);

        super.onResume();
        Log.e("Reader", "onResume");

        Log.w("Statue Bluetooth: ", deviceSettings.getBluetoothName() + " " + deviceSettings.getStatusBluetooth());

        if (deviceSettings.getBluetoothName() != null && !deviceSettings.getBluetoothName().trim().equals("") && !busy) {

            deviceSettings.setStatusBluetooth(true);

            bluetoothIcon.setColorFilter(ContextCompat.getColor(getContext(), R.color.royalblue));
            connectButton.setVisibility(View.GONE);
            scanButton.setVisibility(View.VISIBLE);
        } else if (deviceSettings.getBluetoothName() == null && !busy) {

            connectButton.setVisibility(View.VISIBLE);
            scanButton.setVisibility(View.GONE);
        } else if (busy) {
            connectButton.setVisibility(View.GONE);

            scanButton.setVisibility(View.GONE);
        }

        // Fills in the handler and DAO when onStart skipped them, so later posts and database
        // calls have a target.
        if (handler == null) {
            handler = new ReaderHandler((MainActivity) getActivity());
        }
        if (personDb == null) {
            personDb = new CardDao(getActivity());
        }

    }


    // Open the card reader
    private class OpenTask extends AsyncTask<String, String, Map<String, String>> {

        /**
         * Runs connectReader off the main thread and showConnectResult on it; every scan or device
         * pick starts a new instance.
         */
        @Override
        protected Map<String, String> doInBackground(String... strings) {
            return connectReader(strings);
        }

        @Override
        protected void onPostExecute(Map<String, String> stringMap) {
            showConnectResult(stringMap);

        }

        /**
         * Returns "open" as "true" or "false", plus the entries from cardReader.d() when the open
         * succeeds or a "name" placeholder when it does not. If d() throws, the map stays empty
         * before "open" is added, leaving one entry, which showConnectResult treats as failure.
         */
        protected Map<String, String> connectReader(String... strings) {

            busy = true;

            Map<String, String> map = new HashMap<String, String>();

            // With no saved address only open=false is returned and no state listener is
            // registered.
            if (deviceSettings.getBluetoothAddress() == null) {
                map.put("open", Boolean.toString(false));
            } else {
                boolean status = cardReader.a(deviceSettings.getBluetoothAddress());

                Log.w("Bluetooth Addess: ", deviceSettings.getBluetoothAddress() + "");

                if (status == true) {
                    try {
                        map = cardReader.d();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    map.put("name", "Bluetooth Reader");
                }

                // Posts each slot state change to ReaderHandler with slot and state as arguments
                // and cardReader.c() as the object; this is what later starts ReadSlotTask.
                cardReader.a(new a_2.b() {
                    @Override
                    public void a(int slot, int state) {
                        handler.obtainMessage(ReaderHandler.MESSAGE_BLUETOOTH_STATE_CHANGE, slot, state, cardReader.c()).sendToTarget();
                    }
                });

                map.put("open", Boolean.toString(status));


            }
            return map;
        }


        /**
         * Clears busy first so onResume can offer a button again. Failure means at most one entry
         * or open=false: it stops the animation, calls cardReader.b() and warns, and only after OK
         * does it reset the stored name and flag and show Connect. Success changes nothing here,
         * and reading waits for a state message.
         */
        protected void showConnectResult(Map<String, String> map) {

            busy = false;
            // The screen was left while the reader opened: close it, as onPause does.
            if (!isAdded()) {
                cardReader.b();
                return;
            }

            if (map.size() <= 1 || "false".equals(map.get("open"))) {
                cardImage.clearAnimation();

                cardReader.b();


                if (getContext().getTheme() != null) {
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
                    alertDialog.setTitle(getString(R.string.warning_text));
                    alertDialog.setMessage(getString(R.string.cannot_connect_the_card_reader_text));
                    alertDialog.setPositiveButton(getString(R.string.ok_btn_en), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            connectButton.setVisibility(View.VISIBLE);
                            deviceSettings.setStatusBluetooth(false);
                            bluetoothIcon.setColorFilter(ContextCompat.getColor(getContext(), R.color.gray));
                            deviceSettings.setBluetoothName(null);
                            scanButton.setVisibility(View.GONE);
                            Toast.makeText(getActivity(), getString(R.string.please_check_it_and_try_again), Toast.LENGTH_LONG).show();

                        }
                    });

                    alertDialog.show();

                }



            }
            Log.w("OpenTask State: ", map.size() + "");
            super.onPostExecute(map);


        }

    }


    // Read the given card slot
    private class ReadSlotTask extends AsyncTask<String, String, Map<String, Object>> {
        /**
         * Takes two strings, the slot and an action, both parsed as ints; ReaderHandler passes the
         * slot from the state message and action 4.
         */
        @Override
        protected Map<String, Object> doInBackground(String... strings) {
            return readSlot(strings);
        }

        @Override
        protected void onPostExecute(Map<String, Object> stringObjectMap) {
            showReadResult(stringObjectMap);
        }

        /**
         * If cardReader.b(slot, action) is false, the map holds only return=false and the slot.
         * Otherwise it records return=true, may store cardReader.c(slot) as hex under an empty
         * key, reads every field, and then calls cardReader.b(slot, 1) even when the read threw.
         */
        protected Map<String, Object> readSlot(String... strings) {
            Log.e("set ture 1", "status1");

            busy = true;

            final Map<String, Object> map = new HashMap<>();
            int slot = Integer.valueOf(strings[0]).intValue();
            int action = Integer.valueOf(strings[1]).intValue();

            if (!cardReader.b(slot, action)) {
                map.put("return", Boolean.toString(false));
                map.put("slot", Integer.toString(slot));
            } else {
                map.put("return", Boolean.toString(true));
                map.put("slot", Integer.toString(slot));
                byte[] after = cardReader.c(slot);
                if (after != null)
                    map.put("", HexConverter.toHexString(after, 0, after.length));

                try {
                    readCard(map);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                cardReader.b(slot, 1);

            }
            return map;
        }


        /**
         * Returns early once the fragment is detached, so no fragment transaction runs on it. Only
         * return=true leads to saving and opening, and a read that left fields out shows the
         * remove-card warning through the caught exception.
         */
        protected void showReadResult(Map<String, Object> map) {

            busy = false;
            if (!isAdded()) return;

            boolean powered = Boolean.valueOf(map.get("return").toString());
            Log.e("Reader", map.get("slot") + map.get("return").toString());
            if (powered) {
                try {
                    saveCardAndOpen(map);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    showRemoveCardWarning();
                }


            }
        }
    }

    /**
     * Created on the main thread, so handleMessage runs on the main looper and is where results
     * from reader callbacks and background tasks reach the views.
     */
    class ReaderHandler extends Handler {
        // Message types
        public static final int MESSAGE_BLUETOOTH_STATE_CHANGE = 1;
        public static final int MESSAGE_BLUETOOTH_CONNECT = 2;
        // Message type explicitly set from the various tasks
        public static final int MESSAGE_NOTIFY = 4;
        // The main activity
        private MainActivity activity;

        ReaderHandler(MainActivity activity) {
            this.activity = activity;
        }

        public void handleMessage(Message msg) {
            int slot;
            int state;
            switch (msg.what) {
                // A state below 2 shows the remove-card warning, state 3 starts ReadSlotTask for
                // that slot with action 4, and any other value, such as 2, is only logged.
                case MESSAGE_BLUETOOTH_STATE_CHANGE:
                    slot = msg.arg1;
                    state = msg.arg2;
                    Log.e("Reader", "reader: " + msg.obj + "slots: " + slot + "state: " + state);
                    if (state < 2) {
                        // Card has been removed
                        showRemoveCardWarning();
                    } else if (state == 3) {
                        Log.w("Status reader 1:",cardReader.a()+"");
                        // read the card in the given slot
                        new ReadSlotTask().execute(new String[]{Integer.toString(slot), Integer.toString(4)});
                    }
                    break;

                // Sent by the a_3 callback after a non-empty device name; it shows the insert-card
                // prompt and hides Connect.
                case MESSAGE_BLUETOOTH_CONNECT:
                    statusText.setText(R.string.please_insert_card);
                    connectButton.setVisibility(View.INVISIBLE);


                    TranslateAnimation anim = new TranslateAnimation(0, 0, 0, -150);
                    anim.setDuration(2000);
                    anim.setRepeatCount(Animation.INFINITE);
                    anim.setFillAfter(true);
                    break;

                // Posted once per field read, so the status text and hidden Scan button are set
                // again and again while a card is read.
                case ReaderHandler.MESSAGE_NOTIFY:
                    scanButton.setVisibility(View.GONE);
                    statusText.setText(R.string.processing_please_wait);
                    break;
            }
        }
    }

    /**
     * Asks for all three permissions in one request with code 1, the code
     * onRequestPermissionsResult checks.
     */
    private void requestPermissions() {
        if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.READ_PHONE_STATE)) {
            ActivityCompat.requestPermissions(getActivity(), permissions, 1);
        } else {
            ActivityCompat.requestPermissions(getActivity(), permissions, 1);
        }
    }

    /**
     * Hands the result to Fragment's default handling only for request code 1 and only when
     * ArrayUtils.isAllZero returns false; any other result is dropped.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 1 && !ArrayUtils.isAllZero(grantResults)) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Handles the device picker started with request code 1: on RESULT_OK it starts the scanning
     * animation, registers the name callback when a name is stored, saves the picked address from
     * the intent extras under DeviceListActivity.deviceAddressKey, and connects when that address
     * is non-empty.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("test","success"+ requestCode);

        switch (requestCode) {

            case 1:

                if (resultCode == Activity.RESULT_OK) {
                    busy = true;

                    scanButton.setVisibility(View.GONE);
                    TranslateAnimation anim = new TranslateAnimation(0, 0, 0, -150);
                    anim.setDuration(2500);
                    anim.setRepeatCount(Animation.INFINITE);
                    anim.setFillAfter(true);
                    cardImage.startAnimation(anim);

                    if (cardReader == null) {
                        cardReader = new a_2();

                    }

                    if(deviceSettings.getBluetoothName() != null) {

                        cardReader.a(new a_2.a_3() {
                            @Override
                            public void a(String deviceName, int status) {
                                if (!deviceName.isEmpty()) {
                                    deviceSettings.setStatusBluetooth(true);
                                    deviceSettings.setBluetoothName(deviceName);
                                    handler.obtainMessage(ReaderHandler.MESSAGE_BLUETOOTH_CONNECT, status, -1, deviceName).sendToTarget();
                                }

                            }
                        });
                    }


                    // This check uses the address stored before the picked one is saved.
                    if (deviceSettings.getBluetoothAddress() != null&&!cardReader.a()) {
                        OpenTask openTask = new OpenTask();
                        openTask.execute();
                    }
                    // When DeviceListActivity returns with a device to connect
                    String address = data.getExtras().getString(DeviceListActivity.deviceAddressKey);
                    deviceSettings.setBluetoothAddress(address);


                    // matches("") is true only for the empty string, so any non-empty address goes
                    // on to connect.
                    if (!deviceSettings.getBluetoothAddress().matches("")) {
                        ReaderConnection.prepare(getActivity(), "", deviceSettings.getBluetoothAddress());
                        OpenTask openTask = new OpenTask();
                        openTask.execute();
                    }

                }
        }
    }
}
