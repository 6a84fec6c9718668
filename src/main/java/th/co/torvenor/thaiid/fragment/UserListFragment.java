/*
 * Shows the stored ID cards in a list and lets the user email, delete or FTP-upload the cards
 * ticked in the adapter. Loading, deleting and uploading run in AsyncTasks, and their result
 * callbacks refresh the list, the empty-status text and the activity's progress indicator. Email
 * and upload both start with exportUsersToCsv, which writes one CSV under the app's external files
 * folder and fills pendingFiles with the CSV, photo and signature paths. FtpUploadTask then adds
 * paths from the image table, zips them all and sends the zip. An upload must first get storage
 * permission, and when a click has to request it, the upload carries on in
 * onRequestPermissionsResult.
 */
package th.co.torvenor.thaiid.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import th.co.torvenor.thaiid.Activity.MainActivity;
import th.co.torvenor.thaiid.Model.Card;
import th.co.torvenor.thaiid.Model.FileRecord;
import th.co.torvenor.thaiid.R;
import th.co.torvenor.thaiid.View.DialogHelper;
import th.co.torvenor.thaiid.adapter.CardListAdapter;
import th.co.torvenor.thaiid.database.CardDao;
import th.co.torvenor.thaiid.database.ImageDao;
import th.co.torvenor.thaiid.config2.BluetoothPrefs;
import th.co.torvenor.thaiid.config2.FtpPrefs;
import th.co.torvenor.thaiid.config2.ReferencePrefs;
import th.co.torvenor.thaiid.util.ArrayUtils;

/**
 * Handles clicks on the send-to-mail and delete rows itself; the back, Bluetooth and FTP icons use
 * the listener fields below.
 */
public class UserListFragment extends Fragment implements View.OnClickListener {
    /**
     * The arguments bundle stays empty, and nothing in this fragment reads it back.
     */
    public static UserListFragment newInstance() {
        UserListFragment fragment = new UserListFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    private ListView userListView;
    private CardListAdapter userAdapter;
    /**
     * Assigned only inside LoadUsersTask, so DeleteUsersTask and its result callback need a
     * finished load before they can run.
     */
    private CardDao userDatabase;
    private LinearLayout sendToMailLayout, deleteUserLayout;

    private TextView statusText;
    private RelativeLayout hideKeyboardLayout;
    private ReferencePrefs referencePrefs;

    /**
     * Copied from FtpPrefs just before each upload and read later by FtpUploadTask on its worker
     * thread, so each run uses the settings as they were at click time.
     */
    String ftpHost, ftpUser, ftpPassword,ftpPath;
    /**
     * Paths to put into the zip. exportUsersToCsv clears and refills it, FtpUploadTask appends
     * image-table paths, and the upload result clears it again.
     */
    private List<String> pendingFiles = new ArrayList<String>();

    View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            MainActivity.navigator.goBack();
        }
    };

    View.OnClickListener ftpUploadClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // A true result means the permission dialog was just shown. Nothing more happens here,
            // and the upload resumes in onRequestPermissionsResult if every permission is granted.
            boolean denied = requestStoragePermission();

            if (!denied) {

                ftpHost = FtpPrefs.getInstance(getContext()).getUrlFtp();
                ftpUser = FtpPrefs.getInstance(getContext()).getUsername();
                ftpPassword = FtpPrefs.getInstance(getContext()).getPassword();
                ftpPath = FtpPrefs.getInstance(getContext()).getPath();

                Log.w("Description Ftp", ftpHost+" "+ftpUser+" "+ftpPath);

                // Host, user and password must all be non-null to go on; otherwise a configuration
                // warning is shown and no task starts.
                if (ftpHost != null && ftpUser != null && ftpPassword != null) {

                    if(userAdapter.getSelectedCards().size()>0) {
                        // exportUsersToCsv returns the CSV file name, or null if writing failed. A
                        // null is still handed over, and uploadFiles turns it into "fail".
                        startFtpUpload(exportUsersToCsv(userAdapter.getSelectedCards()));
                    }else{
                        DialogHelper.showDialog(11,getActivity(),getString(R.string.warning_text),getString(R.string.not_found_user_configuration_for_ftp_upload_text));
                    }

                } else {
                    DialogHelper.showDialog(11, getActivity(), getString(R.string.warning_text),
                            getString(R.string.incorrect_configuration_for_ftp_upload_text));
                }
            }

        }
    };
    /**
     * Set on the Bluetooth icon, which only shows a status through its tint.
     */
    View.OnClickListener noOpClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Do nothing
        }
    };


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Not attached to the container here, because the fragment manager adds the returned view
        // itself.
        View view = inflater.inflate(R.layout.fragment_list_user, container,
                false);
        // Supplies the titles of the last three CSV header columns.
        referencePrefs = ReferencePrefs.getInstance(this.getContext());

        initViews(view);

        // A screen recreated by a rotation has a new list view and no cards yet, so it loads too.
        if (savedInstanceState == null || userAdapter == null) {
            Log.w("database ", "database test");

            ((MainActivity) getActivity()).showProgress();
            // The load starts after a one-second delay, and onTick does nothing. The isAdded check
            // skips the load if the fragment was removed during the wait, since loadUsers needs
            // getContext.
            new CountDownTimer(1000, 1000) {
                @Override
                public void onTick(long arg0) {
                }

                @Override
                public void onFinish() {
                    // The empty String array is passed as the task's params, and loadUsers ignores
                    // it.
                    if (isAdded()) new LoadUsersTask().execute(new String[0]);
                }
            }.start();

        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    private void initViews(View view) {
        setupViews(view);
    }

    /**
     * Every view found here is used straight away, so each id must exist in fragment_list_user.
     */
    public void setupViews(View view) {
        userListView = (ListView) view.findViewById(R.id.listView);

        statusText = (TextView) view.findViewById(R.id.tvStatus);

        sendToMailLayout = (LinearLayout) view.findViewById(R.id.sendToMail);
        deleteUserLayout = (LinearLayout) view.findViewById(R.id.deleteUser1);

        ImageView bluetoothIcon = (ImageView) view.findViewById(R.id.action_bluetooth);
        ImageView btnBack = (ImageView) view.findViewById(R.id.btnBack);
        ImageView ftpUploadIcon = (ImageView) view.findViewById(R.id.action_ftp_upload);

        hideKeyboardLayout = (RelativeLayout) view.findViewById(R.id.relativeHideKeyboard);

        bluetoothIcon.setOnClickListener(noOpClickListener);
        btnBack.setOnClickListener(backClickListener);
        ftpUploadIcon.setOnClickListener(ftpUploadClickListener);

        sendToMailLayout.setOnClickListener(this);
        deleteUserLayout.setOnClickListener(this);

        // Hides the soft keyboard on any touch in the layout. Returning false leaves the touch
        // unconsumed, so child views still receive it.
        hideKeyboardLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hideKeyboard();
                return false;
            }
        });

        // A royal-blue tint marks Bluetooth as enabled in its preferences; otherwise the icon
        // keeps its layout colour.
        if (BluetoothPrefs.getInstance(this.getContext()).getStatusBluetooth()) {
            bluetoothIcon.setColorFilter(ContextCompat.getColor(getContext(), R.color.royalblue));

        }

        // The FTP icon is hidden unless FTP is enabled, so ftpUploadClickListener can only be
        // reached when it is on.
        if (FtpPrefs.getInstance(this.getContext()).getStatusFtp()) {
            ftpUploadIcon.setVisibility(View.VISIBLE);
        }else{
            ftpUploadIcon.setVisibility(View.GONE);
        }

    }

    private void hideKeyboard(){
        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        // Uses the layout's window token, which must belong to the window that holds the
        // keyboard's focus.
        imm.hideSoftInputFromWindow(hideKeyboardLayout.getWindowToken(), 0);
    }

    /**
     * Read and write are requested together under request code 1, which onRequestPermissionsResult
     * matches.
     */
    private static final String storagePermissions[] = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
    };

    //For API 23++; true while the permission is not granted, after asking for it
    private boolean requestStoragePermission() {
        boolean isShouldShowRequestPermissionRationale = false;
        // Below API 23 permissions are granted at install, so the method returns false and the
        // caller goes straight on to the upload.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && ContextCompat.checkSelfPermission(this.getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Both branches send the same request and return true. A rationale flag changes
            // nothing here.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this.getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE)) {

                requestPermissions(storagePermissions, 1);
                isShouldShowRequestPermissionRationale = true;
            } else {
                requestPermissions(storagePermissions, 1);
                isShouldShowRequestPermissionRationale = true;
            }
        }
        return isShouldShowRequestPermissionRationale;
    }

    /**
     * Runs after the system permission dialog started by requestStoragePermission. Only request
     * code 1 is handled.
     */
    @Override
    public void onRequestPermissionsResult
            (int requestCode, String[] permissions, int[] grantResults) {
        //Check the request code
        if(requestCode == 1) {
            //And check all permissions is allowed or not
            if (ArrayUtils.isAllZero(grantResults)) {
                // Same steps as ftpUploadClickListener, so any change to the upload checks has to
                // be made in both places.
                ftpHost = FtpPrefs.getInstance(getContext()).getUrlFtp();
                ftpUser = FtpPrefs.getInstance(getContext()).getUsername();
                ftpPassword = FtpPrefs.getInstance(getContext()).getPassword();
                ftpPath = FtpPrefs.getInstance(getContext()).getPath();

                Log.w("Description Ftp", ftpHost+" "+ftpUser+" "+ftpPath);

                if (ftpHost != null && ftpUser != null && ftpPassword != null) {

                    if(userAdapter.getSelectedCards().size()>0) {
                        startFtpUpload(exportUsersToCsv(userAdapter.getSelectedCards()));
                    }else{
                        DialogHelper.showDialog(11,getActivity(),getString(R.string.warning_text),getString(R.string.not_found_user_configuration_for_ftp_upload_text));
                    }

                } else {
                    DialogHelper.showDialog(11, getActivity(), getString(R.string.warning_text),
                            getString(R.string.incorrect_configuration_for_ftp_upload_text));
                }


            } else {
                //If permission is not all granted
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }


    // The first name takes two or three words of the full name, depending on its word count
    public String getFirstName(String str) {
        // Splits on single spaces, so a double space adds an empty word to the count. With words
        // "A B C", the first name is "A B" and getLastName gives "C". With "A B C D", they are "A
        // B C" and "D". Five or more words give null.
        String[] words = str.split(" ");
        String single = null;

        if (words.length <= 3) {
            Log.w("testSize7", words.length + " ");
            String firstName = words[0];
            String middleName = words[1];
            single = firstName + " " + middleName;


        } else if (words.length <= 4) {
            Log.w("testSize9", words.length + " ");
            String firstName = words[0];
            String middleName = words[1];
            String last = words[2];
            single = firstName + " " + middleName + " " + last;

        }
        return single;
    }

    /**
     * Returns the last word for three- or four-word names, matching getFirstName. Any longer name
     * gives null.
     */
    public String getLastName(String str) {
        String[] words = str.split(" ");
        String last = null;
        if (words.length <= 3) {

            last = words[2];

        } else if (words.length <= 4) {

            last = words[3];

        }
        return last;
    }


    /**
     * The header row has 15 columns, and each card adds one row in the same order. The Thai name
     * is split by getFirstName and getLastName, while the English names come straight from the
     * card.
     */
    private String exportUsersToCsv(List<Card> card) {
        List<String[]> data = new ArrayList<String[]>();
        data.add(new String[]{"First Name TH", "Last Name TH", "First Name Eng", "Last Name Eng", "Gender", "Date of Birth",
                "Address", "ID Card", "Date of Issue", "Date of Expire", "Phone", "Email", referencePrefs.getReference1(),
                referencePrefs.getReference2(), referencePrefs.getReference3()});


        String path = null;
        // Cleared so that files from an earlier export never reach the next zip.
        pendingFiles.clear();

        if (card != null) {
            for (int i = 0; i < card.size(); i++) {
                data.add(new String[]{getFirstName(card.get(i).getFullNameTh()), getLastName(card.get(i).getFullNameTh()), card.get(i).getFirstNameEn(), card.get(i).getLastNameEn(), card.get(i).getGender(),
                        card.get(i).getDateOfBirthTh(), card.get(i).getAddress(), card.get(i).getIdCard(),
                        card.get(i).getDateOfIssueTh(), card.get(i).getDateOfExpireTh(), card.get(i).getPhone(), card.get(i).getEmail(),
                        card.get(i).getRef1(), card.get(i).getRef2(), card.get(i).getRef3()});
                // A signature is added only when the card has one, but the photo path is always
                // added.
                if (card.get(i).getSignaturePath() != null) {
                    pendingFiles.add(card.get(i).getSignaturePath());
                }
                pendingFiles.add(card.get(i).getImagePath());

            }
            // Returns only the file name, such as csv_thaiid.csv. The full path is rebuilt from
            // the CSV folder below so the zip includes the CSV.
            path = writeCsvFile(data);
            if (path != null) {
                pendingFiles.add(getStorageDirectory("CSV/") + "/" + path);
            }
            Log.d("path2", getStorageDirectory("CSV/") + "/" + path);

        }
        // Null when the card list is null or the CSV write failed; callers treat null as a failed
        // export.
        return path;
    }

    /**
     * Always writes the same file name, so each export replaces the previous CSV. Any exception is
     * logged and turned into a null result.
     */
    private String writeCsvFile(List<String[]> data) {
        try {
            String fileName = "csv_thaiid.csv";
            java.io.File file = new java.io.File(getStorageDirectory("CSV/"), fileName);
            FileOutputStream out = new FileOutputStream(file);

            // Write the Byte Order Mark
            out.write(0xef);
            out.write(0xbb);
            out.write(0xbf);

            // The writer wraps the stream after the three BOM bytes and uses the platform's
            // default charset, which on Android is UTF-8, so the Thai text matches the BOM.
            com.opencsv.CSVWriter csvWriter = new com.opencsv.CSVWriter(new OutputStreamWriter(out));
            file.createNewFile();

            csvWriter.writeAll(data);
            Log.e("csv success", "" + getStorageDirectory("CSV/"));

            // Closing flushes the writer's buffer, so the rows reach the file only at this point.
            csvWriter.close();
            return fileName;
        } catch (Exception e) {
            Log.e("csv", e.getMessage(), e);
            return null;
        }
    }

    /**
     * mkdirs also returns false when the folder already exists, so the warning appears on every
     * call after the first. The File is returned either way.
     */
    public File getStorageDirectory(String folder) {
        // Subdirectory of the app's own alarms directory, not the public one that all apps read.
        File file = new File(getContext().getExternalFilesDir(Environment.DIRECTORY_ALARMS), folder);
        if (!file.mkdirs()) {
            Log.w("Slip", "Directory not created");
        }
        return file;
    }

    public void sendEmail(String csv) {
        // Null means exportUsersToCsv could not write the CSV, so a warning replaces the share.
        if (csv == null) {
            DialogHelper.showDialog(11, getActivity(), getString(R.string.warning_text),
                    getString(R.string.sending_email_process_has_something_wrong_please_connect_the_internet_text));
            return;
        }
        // Rebuilds the full path from the CSV folder and the bare file name that exportUsersToCsv
        // returned.
        Uri uri = Uri.fromFile(new File(getStorageDirectory("CSV/"), csv));

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("vnd.android.cursor.dir/email");

        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.putExtra(Intent.EXTRA_SUBJECT, "Subject");
        // Request code 33 is the value onActivityResult checks before showing the success toast.
        getActivity().startActivityForResult(Intent.createChooser(intent, "Send email..."), 33);
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result other than RESULT_OK shows the email warning, whatever the request code.
        // RESULT_OK shows a toast only for 33.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 33) {
                Toast.makeText(this.getContext(), getString(R.string.send_email_success_text), Toast.LENGTH_SHORT).show();
            }
        } else {
            DialogHelper.showDialog(11, getActivity(), getString(R.string.warning_text),
                    getString(R.string.sending_email_process_has_something_wrong_please_connect_the_internet_text));
        }

    }


    public void startFtpUpload(String uploadFile) {
        ((MainActivity) this.getActivity()).showProgress();
        new FtpUploadTask().execute(new String[]{uploadFile});

    }

    @Override
    public void onClick(View v) {

        // Compares view identity with the two layouts wired in setupViews.
        if (v == sendToMailLayout) {

            if(userAdapter.getSelectedCards().size()>0){
                sendEmail(exportUsersToCsv(userAdapter.getSelectedCards()));
            }else{
                DialogHelper.showDialog(11,getActivity(),getString(R.string.warning_text),getString(R.string.not_found_user_configuration_for_send_to_mail_text));
            }

        } else if (v == deleteUserLayout) {

            if(userAdapter.getSelectedCards().size()>0){
                showConfirmDeleteDialog(getActivity(), getString(R.string.warning_text),
                        getString(R.string.do_you_want_to_delete_user_text));
            }else{
                DialogHelper.showDialog(11, getActivity(), getString(R.string.warning_text),
                        getString(R.string.not_found_user_configuration_for_delete_text));


            }

        }

    }


    public void showConfirmDeleteDialog(Activity activity, String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(activity.getString(R.string.ok_btn_en), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The task reads the adapter's selection when it runs, so the cards deleted are
                // the ones ticked when OK was pressed.
                new DeleteUsersTask().execute(new Void[0]);
                dialog.dismiss();
            }
        });

        builder.setNegativeButton(activity.getString(R.string.close_btn_en), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    /**
     * Each entry is named after the text following the last '/', so "/x/CSV/csv_thaiid.csv"
     * becomes "csv_thaiid.csv". Two sources with the same file name in different folders produce
     * duplicate entry names, and ZipOutputStream rejects those with a ZipException.
     */
    public void zipFiles(List<String> sourcePath, String outFilePath) {
        BufferedInputStream origin = null;
        ZipOutputStream zout = null;
        try {
            int size;
            int BUFFER_SIZE = 1024;
            //create object of FileOutputStream
            FileOutputStream fout = new FileOutputStream(outFilePath);

            //create object of ZipOutputStream from FileOutputStream
            zout = new ZipOutputStream(new BufferedOutputStream(fout));

            byte data[] = new byte[BUFFER_SIZE];

            for (int i = 0; i < sourcePath.size(); i++) {
                Log.v("Compress", "Adding: " + sourcePath.get(i));
                FileInputStream fi = new FileInputStream(sourcePath.get(i));
                origin = new BufferedInputStream(fi, BUFFER_SIZE);

                //For each file, create a ZipEntry named after the file
                ZipEntry entry = new ZipEntry(sourcePath.get(i).substring(sourcePath.get(i).lastIndexOf("/") + 1));
                //putNextEntry() method of ZipOutputStream class writes the entry to the current position of the stream and positions the stream for writing the data associated with the entry
                zout.putNextEntry(entry);
                // Copies up to 1024 bytes per pass until read returns -1 at the end of the source
                // file.
                while ((size = origin.read(data, 0, BUFFER_SIZE)) != -1) {
                    zout.write(data, 0, size);
                }

                origin.close();
            }

            //finally close ZipOutputStream
            zout.close();
        } catch (Exception ex) {
            ex.printStackTrace();
            // The RuntimeException leaves zipFiles, and the catch in uploadFiles turns it into
            // "fail".
            throw new RuntimeException(ex);
        } finally {
            // a failed file leaves its input and the zip open; closing again is harmless
            try {
                if (origin != null) origin.close();
                if (zout != null) zout.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }


    //Async Task to call load
    private class LoadUsersTask extends AsyncTask {
        @Override
        protected Object doInBackground(Object[] params) {
            return loadUsers((String[]) params);
        }

        @Override
        protected void onPostExecute(Object o) {
            onUsersLoaded((List<Card>) o);
        }

        protected List<Card> loadUsers(String... params) {
            // Creates the shared CardDao that the delete task and its result callback reuse.
            userDatabase = new CardDao(getContext());
            return userDatabase.getAllCards();
        }


        protected void onUsersLoaded(List<Card> cards) {
            super.onPostExecute(cards);
            // The fragment may have been detached during the background load, and getActivity and
            // the views are needed below.
            if (!isAdded()) return;
            ((MainActivity) getActivity()).hideProgress();
            // A new adapter replaces the old one on each load, so any selection starts empty.
            userAdapter = new CardListAdapter(getContext(), R.layout.custom_list_user_listview, cards);
            userListView.setAdapter(userAdapter);
            userAdapter.notifyDataSetChanged();

            // The status text appears only when there are no cards.
            if (userAdapter.getCount() > 0) {
                statusText.setVisibility(View.GONE);
            } else {
                statusText.setVisibility(View.VISIBLE);
            }
        }
    }


    private class DeleteUsersTask extends AsyncTask {
        @Override
        protected Object doInBackground(Object[] params) {
            return deleteAllUsers((Void[]) params);
        }

        @Override
        protected void onPostExecute(Object message) {
            onDeleteResult((String) message);
        }

        /**
         * Stops at the first failed delete. Cards before it stay deleted, and the rest stay in the
         * database.
         */
        protected String deleteAllUsers(Void... params) {
            for (int i = 0; i < userAdapter.getSelectedCards().size(); i++) {
                if (!userDatabase.deleteCard(userAdapter.getSelectedCards().get(i).getId())) {
                    return "fail";
                }
            }

            return "success";
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        protected void onDeleteResult(String commitResult) {
            // Skips all UI work when the fragment is no longer attached.
            if (!isAdded()) return;
            ((MainActivity) getActivity()).hideProgress();
            super.onPostExecute(commitResult);
            if(commitResult.equals("success")){
                Toast.makeText(getContext(),getString(R.string.delete_success), Toast.LENGTH_SHORT).show();
                // Reloads every card on the UI thread and builds a fresh adapter, so the deleted
                // rows disappear and the selection is reset.
                userAdapter = new CardListAdapter(getContext(),  R.layout.custom_list_user_listview, userDatabase.getAllCards());
                userListView.setAdapter(userAdapter);
                userAdapter.notifyDataSetChanged();
                userListView.invalidate();

                if(userAdapter.getCount() > 0)
                    statusText.setVisibility(View.GONE);
                else
                    statusText.setVisibility(View.VISIBLE);
            } else if (commitResult.equals("fail")) {
                DialogHelper.showDialog(11, getActivity(), getString(R.string.warning_text),
                        getString(R.string.delete_user_failed_please_try_again));

            }

        }
    }


    /**
     * Runs after exportUsersToCsv has filled pendingFiles, and its single parameter is the CSV
     * file name or null.
     */
    private class FtpUploadTask extends AsyncTask {
        List<FileRecord> ctFiles;
        private ImageDao fileDatabase;

        @Override
        protected Object doInBackground(Object[] params) {
            return uploadFiles((String[])params);
        }

        @Override
        protected void onPostExecute(Object message) {
            onUploadResult((String) message);
        }

        protected String uploadFiles(String... uploadFile) {
            try {
                // No CSV could be written
                if (uploadFile[0] == null) {
                    return "fail";
                }

                fileDatabase = new ImageDao(getContext());

                // Every stored image with a non-null path is added to pendingFiles, on top of the
                // selected cards' files.
                ctFiles= fileDatabase.getAllImages();

                if(ctFiles.size()>0){
                    for (int i = 0; i < ctFiles.size(); i++) {

                        if(ctFiles.get(i).getPath()!=null){
                            pendingFiles.add(ctFiles.get(i).getPath());
                        }

                    }
                }

                // The zip always has the same name under "Zip File/", so each upload replaces the
                // previous archive.
                File compressFile = new File(getStorageDirectory("Zip File/"), "zipfile_thaiid.zip");
                String outFilePath = compressFile.getCanonicalPath();

                zipFiles(pendingFiles, outFilePath);

                com.a.a.a_2 ftpClient = new com.a.a.a_2();
                ftpClient.a(ftpHost, ftpUser, ftpPassword);
                boolean folderFound = ftpClient.a(ftpPath);
                // A false result from the call with ftpPath ends the task with "fail" before the
                // zip is sent.
                if(!folderFound){
                    return "fail";
                }else{
                    ftpClient.a(new FileInputStream(compressFile), "zipfile_thaiid.zip");
                    return "success";
                }

            } catch (Exception ex) {
                ex.printStackTrace();
                return "fail";
            }
        }

        /**
         * Both outcomes clear pendingFiles, so a later export or retry starts from the selected
         * cards again.
         */
        protected void onUploadResult(String commitResult) {
            if (!isAdded()) return;
            ((MainActivity) getActivity()).hideProgress();
            super.onPostExecute(commitResult);
            Log.w("Result: ", commitResult);
            if (commitResult.equals("success")) {
                Toast.makeText(getContext(), getString(R.string.ftp_upload_success), Toast.LENGTH_SHORT).show();
                pendingFiles.clear();
            } else if (commitResult.equals("fail")) {
                DialogHelper.showDialog(11, getActivity(), getString(R.string.warning_text),
                        getString(R.string.ftp_upload_failed_please_connect_the_internet_text));
                pendingFiles.clear();
            }

        }

    }

}
