package th.co.torvenor.thaiid.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import th.co.torvenor.thaiid.Activity.MainActivity;
import th.co.torvenor.thaiid.Manager.ApiManager;
import th.co.torvenor.thaiid.Model.Card;
import th.co.torvenor.thaiid.Model.FileRecord;
import th.co.torvenor.thaiid.R;
import th.co.torvenor.thaiid.View.DialogHelper;
import th.co.torvenor.thaiid.config.ServerConfig;
import th.co.torvenor.thaiid.config2.BluetoothPrefs;
import th.co.torvenor.thaiid.config2.FtpPrefs;
import th.co.torvenor.thaiid.config2.ReferencePrefs;
import th.co.torvenor.thaiid.config2.UrlForwardPrefs;
import th.co.torvenor.thaiid.database.CardDao;
import th.co.torvenor.thaiid.database.ImageDao;
import th.co.torvenor.thaiid.response.ApiResponse;
import th.co.torvenor.thaiid.util.ThaiIdUtils;

public class DetailFragment extends Fragment implements View.OnClickListener {

    private TextView idCardText, nameThaiText, nameEnglishText, lastNameEnglishText, addressText, birthDateThaiText, birthDateEnglishText;
    private TextView issueDateThaiText, issueDateEnglishText, expireDateThaiText, expireDateEnglishText;
    private EditText emailInput,phoneInput,ref1Input,ref2Input,ref3Input;
    private LinearLayout photoButton, signatureButton, clearButton, saveButton;
    private LinearLayout hideKeyboardLayout;
    private ImageView profileImage;
    private String emailValue,phoneValue,ref1Value,ref2Value,ref3Value;
    private CardDao userDataStore;
    private Card card;

    private String ftpHost,ftpUsername,ftpPassword,ftpDirectory;

    private List<String> filePaths = new ArrayList<String>();

    /**
     * Passing the card through the arguments bundle lets it be read back when the system recreates
     * the fragment.
     */
    public static DetailFragment newInstance(Card card) {
        DetailFragment fragment = new DetailFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable("card", card);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The card must be read before setupListeners, because bindViews decides between the
        // detail layout and the no-data view from it.
        card = getArguments().getParcelable("card");
        View view = inflater.inflate(R.layout.fragment_detail_user, container, false);
        setupListeners(view);
        return view;
    }

    private void setupListeners(View view){
        bindViews(view);

        photoButton.setOnClickListener(this);
        signatureButton.setOnClickListener(this);
        clearButton.setOnClickListener(this);
        saveButton.setOnClickListener(this);

        hideKeyboardLayout.setOnTouchListener(hideKeyboardTouchListener);

    }

    public void bindViews(View view) {

        emailInput = (EditText) view.findViewById(R.id.etEmail);
        phoneInput = (EditText) view.findViewById(R.id.etPhone);
        ref1Input = (EditText) view.findViewById(R.id.etRef1);
        ref2Input = (EditText) view.findViewById(R.id.etRef2);
        ref3Input = (EditText) view.findViewById(R.id.etRef3);

        hideKeyboardLayout = (LinearLayout) view.findViewById(R.id.linearHideKeyboard);

        TextView tvNodata = (TextView) view.findViewById(R.id.tvNodata);
        RelativeLayout layoutShow = (RelativeLayout) view.findViewById(R.id.layoutShow);

        idCardText = (TextView) view.findViewById(R.id.tvIdCard);
        nameThaiText = (TextView) view.findViewById(R.id.tvNameTH);
        nameEnglishText = (TextView) view.findViewById(R.id.tvNameEN);
        lastNameEnglishText = (TextView) view.findViewById(R.id.tvLastNameEN);
        birthDateThaiText = (TextView) view.findViewById(R.id.tvDateOfBirthTH);
        birthDateEnglishText = (TextView) view.findViewById(R.id.tvDateOfBirthEN);
        addressText = (TextView) view.findViewById(R.id.tvAddress);
        birthDateEnglishText = (TextView) view.findViewById(R.id.tvDateOfBirthEN);
        issueDateThaiText = (TextView) view.findViewById(R.id.tvResultDateOfIssueTH);
        issueDateEnglishText = (TextView) view.findViewById(R.id.tvResultDateOfIssueEN);
        expireDateThaiText = (TextView) view.findViewById(R.id.tvResultDateOfExpireTH);
        expireDateEnglishText = (TextView) view.findViewById(R.id.tvResultDateOfExpireEN);
        profileImage = (ImageView) view.findViewById(R.id.imShowProfile);

        photoButton = (LinearLayout) view.findViewById(R.id.btnPhoto);
        signatureButton = (LinearLayout) view.findViewById(R.id.btnSignature);
        clearButton = (LinearLayout) view.findViewById(R.id.btnClear);
        saveButton = (LinearLayout) view.findViewById(R.id.btnSave);

        ImageView actionBluetooth = (ImageView) view.findViewById(R.id.action_bluetooth);
        ImageView btnBack = (ImageView) view.findViewById(R.id.btnBack);
        ImageView actionFtpUpload = (ImageView) view.findViewById(R.id.action_ftp_upload);
        ImageView actionUrlForward = (ImageView) view.findViewById(R.id.action_url_forward);

        actionBluetooth.setOnClickListener(bluetoothListener);
        btnBack.setOnClickListener(backListener);
        actionFtpUpload.setOnClickListener(ftpUploadListener);
        actionUrlForward.setOnClickListener(urlForwardListener);

        userDataStore = new CardDao(getActivity());

        if (card != null) {
            layoutShow.setVisibility(View.VISIBLE);
            tvNodata.setVisibility(View.GONE);

            Log.w("Age :",""+ThaiIdUtils.calculateAge(card));

            showCard(card);

        }else{
            layoutShow.setVisibility(View.GONE);
            tvNodata.setVisibility(View.VISIBLE);
        }

        //hide keyboard when show fragment
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(emailInput.getWindowToken(), 0);

        if(BluetoothPrefs.getInstance(getContext()).getStatusBluetooth()){
            actionBluetooth.setColorFilter(ContextCompat.getColor(getContext(), R.color.royalblue));
        }

        if(FtpPrefs.getInstance(getContext()).getStatusFtp()){
            actionFtpUpload.setVisibility(View.VISIBLE);
        }else{
            actionFtpUpload.setVisibility(View.GONE);
        }

        if(UrlForwardPrefs.getInstance(getContext()).getStatusUrlForward()){
            actionUrlForward.setVisibility(View.VISIBLE);
        }else{
            actionUrlForward.setVisibility(View.GONE);
        }

    }

    public void showCard(Card result){

        // The address must be non-null. A line break is inserted before that word so the address
        // wraps at that point in the view.
        String Address = result.getAddress().replace("อำเภอ","\nอำเภอ");

        idCardText.setText(result.getIdCard());
        // The full Thai name and both birth dates must be non-null, because they are trimmed.
        // Issue and expiry dates may be null; they then display as day 0, first month, year 0.
        nameThaiText.setText(result.getFullNameTh().trim());
        Log.w("Name Eng", result.getFirstNameEn());
        nameEnglishText.setText(result.getFirstNameEn());
        lastNameEnglishText.setText(result.getLastNameEn());

        birthDateThaiText.setText(formatThaiDate(result.getDateOfBirthTh().trim()));
        birthDateEnglishText.setText(formatEnglishDate(result.getDateOfBirthEn().trim()));
        addressText.setText("ที่อยู่ "+Address);
        issueDateThaiText.setText(formatThaiDate(result.getDateOfIssueTh()));
        issueDateEnglishText.setText(formatEnglishDate(result.getDateOfIssueEn()));
        expireDateThaiText.setText(formatThaiDate(result.getDateOfExpireTh()));
        expireDateEnglishText.setText(formatEnglishDate(result.getDateOfExpireEn()));

        emailInput.setText(result.getEmail());
        phoneInput.setText(result.getPhone());
        ref1Input.setText(result.getRef1());
        ref2Input.setText(result.getRef2());
        ref3Input.setText(result.getRef3());

        String ref1 = ReferencePrefs.getInstance(getActivity()).getReference1();
        String ref2 = ReferencePrefs.getInstance(getActivity()).getReference2();
        String ref3 = ReferencePrefs.getInstance(getActivity()).getReference3();

        ref1Input.setHint(ref1);
        ref2Input.setHint(ref2);
        ref3Input.setHint(ref3);

        Log.w("image path",result.getImagePath());
        BitmapFactory.Options options = new BitmapFactory.Options();
        // decodeFile returns null when the file is missing or unreadable, which leaves the image
        // view empty.
        Bitmap bitmap = BitmapFactory.decodeFile(result.getImagePath(), options);
        profileImage.setImageBitmap(bitmap);

    }

    View.OnClickListener backListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            MainActivity.navigator.goBack();

        }
    };

    View.OnTouchListener hideKeyboardTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            hideKeyboard();
            // Returning false leaves the touch unconsumed, so normal touch handling still runs
            // after the keyboard is hidden.
            return false;
        }
    };

    private void hideKeyboard() {
        InputMethodManager inputMethodManager = (InputMethodManager)getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(hideKeyboardLayout.getWindowToken(), 0);
    }


    public File getStorageDirectory(String path) {
        // Sub-directory of the app's private files directory
        File file = new File(getContext().getFilesDir(), path);
        // mkdirs also returns false when the directory already exists, so this warning is logged
        // on every call after the first. The File is returned either way.
        if (!file.mkdirs()) {
            Log.w("Slip","Directory not created");
        }
        return file;

    }

    public void openUrlIntent(Card result,String url){

        if(!url.equals("")){

            if(!url.substring(url.length()-1,url.length()).equals("/")){
                url = url + "/";
            }

            // Any "//" anywhere in the string counts as a scheme being present, not only one
            // directly after a scheme name.
            String[] urlSplite = url.split("//");

            for (int i = 0; i < urlSplite.length; i++){
                Log.w("part: ", urlSplite[i]);
            }

            // No scheme given: default to https
            if (urlSplite.length <= 1){
                url = "https://"+url;
            }

            Uri.Builder builder = Uri.parse(url).buildUpon()
                    .appendQueryParameter("thaiID", result.getIdCard())
                    .appendQueryParameter("thName",getThaiFirstName(result.getFullNameTh()))
                    .appendQueryParameter("thSurname",getThaiLastName(result.getFullNameTh()))
                    .appendQueryParameter("enName",result.getFirstNameEn())
                    .appendQueryParameter("enSurname",result.getLastNameEn())
                    .appendQueryParameter("address",result.getAddress())
                    .appendQueryParameter("birthdate",result.getDateOfBirthTh())
                    .appendQueryParameter("date_expire",result.getDateOfExpireTh())
                    .appendQueryParameter("date_issue",result.getDateOfIssueTh())
                    .appendQueryParameter("version","skip");

            url = builder.build().toString();

            Log.w("URL: ",url);

            try{
                // No activity may handle the built URI. Any exception from startActivity is shown
                // as a URL-forward configuration warning.
                Intent i=new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                startActivity(i);
            }catch (Exception ex){
                DialogHelper.showDialog(11, getActivity(), getString(R.string.warning_text), getString(R.string.incorrect_configuration_for_url_forward_text));
            }



        }else {
            DialogHelper.showDialog(11, getActivity(), getString(R.string.warning_text), getString(R.string.incorrect_configuration_for_url_forward_text));
        }


    }


    private void setServiceMode(String url) {
        ServerConfig.baseUrl = url;
        Log.w("serviceMode",ServerConfig.baseUrl );
    }

    public String getThaiFirstName(String str){
        String rtFullname = null;

        // Splits on single spaces. With 3 parts, e.g. "A B C", the first name is "A B". With 4
        // parts, e.g. "A B C D", it is "A B C". Fewer than 2 parts throws
        // ArrayIndexOutOfBoundsException, and more than 4 returns null.
        String[] fullname = str.split(" ");
        if(fullname.length <= 3){
            Log.w("testSize7",fullname.length+" ");
            rtFullname = fullname[0].concat(" "+fullname[1]);
        }else if(fullname.length <= 4){
            Log.w("testSize9",fullname.length+" ");
            rtFullname = fullname[0] + " " +fullname[1] + " " +fullname[2];
        }

        return rtFullname;
    }

    public String getThaiLastName(String str){
        String rtLastname = null;

        // Pairs with getThaiFirstName: "A B C" gives "C" and "A B C D" gives "D". Two parts or
        // fewer throws ArrayIndexOutOfBoundsException, and more than 4 returns null.
        String[] fullname = str.split(" ");
        if(fullname.length <= 3){
            rtLastname = fullname[2];
        }else if(fullname.length <= 4){
            rtLastname = fullname[3];
        }
        return rtLastname;
    }


    public void sendUrlForward(Card result,String url){
        String[] urlSplite = url.split("//");

        for (String sp :urlSplite
             ) {
            Log.w("part: ", sp);
        }

        // Unlike openUrlIntent, the scheme is prepended before the empty check and the trailing
        // slash is added after it.
        if (urlSplite.length <= 1){
            url = "https://"+url;
        }

        Log.w("test",url.substring(url.length()-1,url.length()));

        if(!url.equals("")) {
            if(!url.substring(url.length()-1,url.length()).equals("/")){
                url = url + "/";
            }
            Log.w("url",url);
            // This writes the shared static ServerConfig.baseUrl, so later calls that read it see
            // this URL. The same value is also passed explicitly as the first argument below.
            setServiceMode(url);
            ((MainActivity)getActivity()).showProgress();

            String nameEn = result.getFirstNameEn().trim();
            String lastNameEn = result.getLastNameEn().trim();

            BitmapFactory.Options options = new BitmapFactory.Options();
            Bitmap bMap = BitmapFactory.decodeFile(result.getImagePath(), options);

            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // With no decodable image the stream stays empty, so an empty image string is sent
            // rather than the request failing.
            if (bMap != null) bMap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            byte[] byte_arr = stream.toByteArray();
            // Base64.DEFAULT inserts line breaks in the output. The receiving service has to
            // accept wrapped Base64.
            String image_str = Base64.encodeToString(byte_arr, Base64.DEFAULT);

            ApiManager.getInstance().createApiService().sendURLForward(ServerConfig.baseUrl,
                    result.getIdCard(),
                    getThaiFirstName(result.getFullNameTh()),
                    getThaiLastName(result.getFullNameTh()),
                    nameEn,
                    lastNameEn,
                    result.getAddress(),
                    result.getDateOfBirthTh(),
                    result.getDateOfExpireTh(),
                    result.getDateOfIssueTh(),
                    result.getRef1()+"",
                    result.getRef2()+"",
                    result.getRef3()+"",
                    image_str+"").enqueue(new Callback<ApiResponse>() {
                @Override
                public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
                    // Hidden before the isAdded check so the spinner never stays up after the
                    // fragment is detached. getString and getContext below need an attached
                    // fragment.
                    MainActivity.navigator.hideProgress();
                    if (!isAdded()) return;
                    if (response.isSuccessful()) {

                        ApiResponse result = response.body();

                        if (result != null) {
                            if(result.getSuccess()){
                                Log.w("Success:",""+result.getSuccess());
                                Toast.makeText(getContext(), getString(R.string.url_forward_success), Toast.LENGTH_LONG).show();
                            }else{
                                Log.w("status1:",""+result.getStatus());
                                DialogHelper.showDialog(11, getActivity(), getString(R.string.warning_text), getString(R.string.incorrect_configuration_or_service_connection));
                            }
                        } else {
                            DialogHelper.showDialog(11, getActivity(), getString(R.string.warning_text), getString(R.string.incorrect_configuration_or_service_connection));
                        }
                    } else {
                        DialogHelper.showDialog(11, getActivity(), getString(R.string.warning_text), getString(R.string.please_check_internet_connection));
                    }

                }

                @Override
                public void onFailure(Call<ApiResponse> call, Throwable t) {
                    MainActivity.navigator.hideProgress();
                    // Same ordering as in onResponse: clear the spinner first, then bail out if
                    // detached.
                    if (!isAdded()) return;
                    Log.w("onFail","Onfail");
                    t.printStackTrace();
                    DialogHelper.showDialog(11, getActivity(), getString(R.string.warning_text), getString(R.string.please_check_internet_connection));
                }
            });

        }else{
            DialogHelper.showDialog(11, getActivity(), getString(R.string.warning_text), getString(R.string.incorrect_configuration_or_service_connection));
        }
    }

    public void uploadCsv(String csvFile){
        ((MainActivity)getActivity()).showProgress();
        FtpUploadTask ftpUploadTask = new FtpUploadTask();
        ftpUploadTask.execute(csvFile);
    }

    View.OnClickListener ftpUploadListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ftpHost = FtpPrefs.getInstance(getContext()).getUrlFtp();
            ftpUsername = FtpPrefs.getInstance(getContext()).getUsername();
            ftpPassword = FtpPrefs.getInstance(getContext()).getPassword();
            ftpDirectory = FtpPrefs.getInstance(getContext()).getPath();

            // ftpDirectory is not part of this check. If changing to it fails, the task reports
            // "fail".
            if(ftpHost != null && ftpUsername != null && ftpPassword != null){
                String csvFile;
                if(card != null){
                    csvFile  = buildCsvRows(Collections.singletonList(card));
                    // The CSV and the file list are built on the UI thread. Only the zip and
                    // transfer run on the background task.
                    Log.d("csvFile",""+csvFile);
                    uploadCsv(csvFile);
                }else{
                    DialogHelper.showDialog(11, getActivity(), getString(R.string.warning_text), getString(R.string.not_found_user_configuration_for_ftp_upload_text));
                }
            }else{
                DialogHelper.showDialog(11, getActivity(), getString(R.string.warning_text), getString(R.string.incorrect_configuration_for_ftp_upload_text));
            }

        }
    };

    View.OnClickListener bluetoothListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

        }
    };

    View.OnClickListener urlForwardListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // GET takes priority over POST when both are enabled. When neither flag is set, a tap
            // does nothing.
            if(UrlForwardPrefs.getInstance(getContext()).getStatusGet()){
                if(UrlForwardPrefs.getInstance(getContext()).getUrlForwardGet() != null){
                    if(!UrlForwardPrefs.getInstance(getContext()).getUrlForwardGet().equals("")) {
                        if(card != null){
                            openUrlIntent(card,UrlForwardPrefs.getInstance(getContext()).getUrlForwardGet());
                        }else{
                            DialogHelper.showDialog(11, getActivity(), getString(R.string.warning_text), getString(R.string.not_found_user_configuration_for_ftp_upload_text));
                        }
                    }else {
                        DialogHelper.showDialog(11, getActivity(), getString(R.string.warning_text), getString(R.string.incorrect_configuration_for_ftp_upload_text));
                    }
                }else {
                    DialogHelper.showDialog(11, getActivity(), getString(R.string.warning_text), getString(R.string.incorrect_configuration_for_ftp_upload_text));
                }
            }else if(UrlForwardPrefs.getInstance(getContext()).getStatusPost()){
                if(UrlForwardPrefs.getInstance(getContext()).getUrlForwardPost() != null){
                    if(!UrlForwardPrefs.getInstance(getContext()).getUrlForwardPost().equals("")) {
                        if(card != null){
                            sendUrlForward(card,UrlForwardPrefs.getInstance(getContext()).getUrlForwardPost());
                        }else{
                            DialogHelper.showDialog(11, getActivity(), getString(R.string.warning_text), getString(R.string.not_found_user_configuration_for_url_forward_text));
                        }
                    }else {
                        DialogHelper.showDialog(11, getActivity(), getString(R.string.warning_text), getString(R.string.incorrect_configuration_for_url_forward_text));
                    }
                }else {
                    DialogHelper.showDialog(11, getActivity(), getString(R.string.warning_text), getString(R.string.incorrect_configuration_for_url_forward_text));
                }
            }

        }
    };


    private class FtpUploadTask extends AsyncTask<String, Void, String> {

        private ImageDao imageStore;
        List<FileRecord> records;

        /**
         * Every exception is turned into "fail", so onUploadFinished only ever needs to handle
         * "success" and "fail".
         */
        protected String uploadFiles(String... csvFiles) {
            String check_upload = "";

            try{
                // No CSV could be written
                if (csvFiles[0] == null) {
                    return "fail";
                }

                /* Upload Zip File */

                imageStore = new ImageDao(getContext());
                records = imageStore.getAllImages();

                if(records.size() > 0) {

                    for (int i = 0; i < records.size(); i++) {
                        if(records.get(i).getPath() != null){
                            filePaths.add(records.get(i).getPath());
                        }
                    }
                }

                // filePaths already holds the signature, photo and CSV paths added by buildCsvRows
                // on the UI thread. The image records are appended here, so the zip carries all of
                // them.
                File zipFile   = new File(getStorageDirectory("Zip File/"),"zipfile_thaiid.zip");

                String zipName = zipFile.getCanonicalPath();
                Log.w("path zip file",zipName+" zipp");
                Log.w("Size str path file zip",filePaths.size() + "");

                zipFiles(filePaths,zipName);

                com.a.a.a_2 ftpClient = new com.a.a.a_2();
                ftpClient.a(ftpHost, ftpUsername, ftpPassword);

                if (!ftpClient.a(ftpDirectory)) {
                    return "fail";
                }

                FileInputStream zFile = new FileInputStream(zipFile);

                ftpClient.a(zFile, "zipfile_thaiid.zip");

                check_upload = "success";

            } catch (Exception e) {
                e.printStackTrace();
                check_upload = "fail" ;
            }
            return check_upload;
        }

        protected String doInBackground(String... csvFiles) {
            return uploadFiles(csvFiles);
        }

        protected void onPostExecute(String result) {
            onUploadFinished(result);
        }

        protected void onUploadFinished(String result) {
            // The spinner is hidden before the isAdded check so it is cleared even when the
            // fragment has been detached. Everything after the check needs a context.
            MainActivity.navigator.hideProgress();
            if (!isAdded()) return;
            super.onPostExecute(result);
            Log.w("Result: ",result);
            if(result.equals("success")){
                Toast.makeText(getContext(), getString(R.string.ftp_upload_success), Toast.LENGTH_SHORT).show();
                // filePaths is a fragment field shared by buildCsvRows and this task. Clearing it
                // on both outcomes keeps a later upload from re-sending this run's files.
                filePaths.clear();
            }else if(result.equals("fail")){
                DialogHelper.showDialog(11, getActivity(), getString(R.string.warning_text), getString(R.string.incorrect_configuration_for_ftp_upload_text));
                filePaths.clear();
            }
        }

    }

    @Override
    public void onClick(View v) {
        if (v == photoButton) {
            ((MainActivity)(getContext())).replaceFragment(TakePhotoFragment.newInstance());
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(photoButton.getWindowToken(), 0);
        } else if (v == signatureButton) {
            ((MainActivity)(getContext())).replaceFragment(SignatureFragment.newInstance(card.getIdCard()));
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(signatureButton.getWindowToken(), 0);
        } else if (v == clearButton) {

            // Only the input fields are cleared. Stored contact values stay as they are until Save
            // is confirmed.
            Toast.makeText(getActivity(), "Clear Success", Toast.LENGTH_LONG).show();

            emailInput.setText("");
            phoneInput.setText("");
            ref1Input.setText("");
            ref2Input.setText("");
            ref3Input.setText("");

        } else if (v == saveButton) {

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(getString(R.string.save));
            builder.setMessage(getString(R.string.do_you_want_to_save_user));

            builder.setPositiveButton(getString(R.string.ok_btn_en), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                    // Field values are read when OK is pressed, not when the dialog opens, so
                    // edits made meanwhile are saved.
                    emailValue = emailInput.getText().toString();
                    phoneValue = phoneInput.getText().toString();
                    ref1Value = ref1Input.getText().toString();
                    ref2Value = ref2Input.getText().toString();
                    ref3Value = ref3Input.getText().toString();

                    // The update is keyed by the card's database id, not the ID-card number.
                    userDataStore.updateContact(card.getId(), phoneValue, emailValue, ref1Value, ref2Value, ref3Value);

                    Toast.makeText(getActivity(), getString(R.string.success), Toast.LENGTH_SHORT).show();

                }
            });
            builder.setNegativeButton(getString(R.string.close_btn_en), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });
            builder.show();

            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(saveButton.getWindowToken(), 0);
        }
    }

    private String buildCsvRows(List<Card> cards){
        ReferencePrefs referencePrefs = ReferencePrefs.getInstance(getActivity());

        List<String[]> arrayRow = new ArrayList<>();

        // Header and data rows must keep the same 15-column order. The last three headers are the
        // user-defined reference labels rather than fixed titles.
        arrayRow.add(new String[] { "First Name TH","Last Name TH","First Name Eng","Last Name Eng","Gender","Date of Birth",
                "Address","ID Card","Date of Issue","Date of Expire","Phone","Email",referencePrefs.getReference1(),referencePrefs.getReference2(),referencePrefs.getReference3() });

        // Stays null when cards is null or writing fails. The upload task then reports "fail"
        // without zipping anything.
        String csvFile = null;

        if(cards != null) {
            for (int i = 0; i < cards.size(); i++) {
                arrayRow.add(new String[]{
                        getThaiFirstName(cards.get(i).getFullNameTh()),
                        getThaiLastName(cards.get(i).getFullNameTh()),
                        cards.get(i).getFirstNameEn(),
                        cards.get(i).getLastNameEn(),
                        cards.get(i).getGender(),
                        cards.get(i).getDateOfBirthTh(),
                        cards.get(i).getAddress(),
                        cards.get(i).getIdCard(),
                        cards.get(i).getDateOfIssueTh(),
                        cards.get(i).getDateOfExpireTh(),
                        cards.get(i).getPhone(),
                        cards.get(i).getEmail(),
                        cards.get(i).getRef1(),
                        cards.get(i).getRef2(),
                        cards.get(i).getRef3(),
                });

                if(cards.get(i).getSignaturePath() != null){
                    filePaths.add(cards.get(i).getSignaturePath());
                }

                // Added without a null check. A card with no image path makes zipFiles fail, and
                // the whole upload with it.
                filePaths.add(cards.get(i).getImagePath());

            }

            csvFile = writeCsvFile(arrayRow);
            if(csvFile != null){
                // writeCsvFile returns only the bare file name, so the full path is rebuilt here.
                // It has to use the same "CSV/" directory that writeCsvFile writes into.
                filePaths.add(getStorageDirectory("CSV/")+"/"+csvFile);
            }

        }

        return csvFile;

    }

    private String writeCsvFile(List<String[]> resultData) {
        String filename = "";
        try {
            filename = "csv_thaiid.csv";
            File file = new File(getStorageDirectory("CSV/"), filename);

            FileOutputStream file_out = new FileOutputStream(file);

            // UTF-8 byte order mark so that Thai characters are rendered properly
            file_out.write(0xef);
            file_out.write(0xbb);
            file_out.write(0xbf);
            // Use CSVWriter to write file
            com.opencsv.CSVWriter csvWriter = new com.opencsv.CSVWriter(new OutputStreamWriter(file_out));
            file.createNewFile();

            csvWriter.writeAll(resultData);
            Log.e("csv success", "" + getStorageDirectory("CSV/"));
            csvWriter.close();

        } catch (Exception e) {
            Log.e("csv", e.getMessage(), e);
            filename = null;
        }

        return filename;
    }

    public void zipFiles(List<String> strFilePaths, String strZipPath) {
        BufferedInputStream bis = null;
        ZipOutputStream out = null;
        try {

            // The zip at this path is overwritten on each call. Every path in the list must be
            // non-null and readable, or the whole archive fails and the exception is rethrown
            // unchecked.
            FileOutputStream dest = new FileOutputStream(strZipPath);
            out = new ZipOutputStream(new BufferedOutputStream(dest));
            byte data[] = new byte[1024];
            for (int i = 0; i < strFilePaths.size(); i++) {
                Log.v("Compress", "Adding: " + strFilePaths.get(i));
                FileInputStream fi = new FileInputStream(strFilePaths.get(i));
                bis = new BufferedInputStream(fi, 1024);
                // Entries are named by the last path segment only, so two source files with the
                // same name produce a duplicate entry and a ZipException. That becomes a
                // RuntimeException, which uploadFiles catches and reports as "fail".
                ZipEntry entry = new ZipEntry(strFilePaths.get(i).substring(strFilePaths.get(i).lastIndexOf("/") + 1));
                out.putNextEntry(entry);
                int count;
                while ((count = bis.read(data, 0, 1024)) != -1) {
                    out.write(data, 0, count);
                }
                bis.close();
            }
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        } finally {
            // a failed file leaves its input and the zip open; closing again is harmless
            try {
                if (bis != null) bis.close();
                if (out != null) out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    public static String formatThaiDate(String dob) {
        String[] monthsShortThai = {"ม.ค", "ก.พ", "มี.ค", "เม.ย", "พ.ค", "มิ.ย",
                "ก.ค", "ส.ค", "ก.ย", "ต.ค", "พ.ย", "ธ.ค"};
        //parse format dd/MM/yyyy
        SimpleDateFormat simpleDate = new SimpleDateFormat("dd/MM/yyyy");
        // These defaults are what a null or unparseable input shows: day 0, the first month and
        // year 0. Month stays within 0–11, so indexing the 12-entry table cannot go out of range.
        int year = 0 , month = 0,day = 0;
        if (dob != null) {
            Date date = null;
            try {
                date = simpleDate.parse(dob);
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(date);
                year = calendar.get(Calendar.YEAR);
                month = calendar.get(Calendar.MONTH);
                day = calendar.get(Calendar.DAY_OF_MONTH);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        // Calendar.MONTH is zero-based, matching the order of the 12 abbreviations above.
        return String.format("%s %s %s", day, monthsShortThai[month], year);
    }

    public static String formatEnglishDate(String dob) {
        String[] monthsShortEng = { "Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec" };
        //parse format dd/MM/yyyy
        SimpleDateFormat simpleDate = new SimpleDateFormat("dd/MM/yyyy");
        int year = 0 , month = 0,day = 0;
        if (dob != null) {
            Date date = null;
            try {
                date = simpleDate.parse(dob);
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(date);
                year = calendar.get(Calendar.YEAR);
                month = calendar.get(Calendar.MONTH);
                day = calendar.get(Calendar.DAY_OF_MONTH);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        // For "05/03/2020" this gives "5 Mar 2020". A null or unparseable date gives "0 Jan 0".
        return String.format("%s %s %s", day, monthsShortEng[month], year);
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




}
