/*
 * Lets the user write a complaint with a title, a description and an optional gallery image, then
 * posts it to the server's register-complaint endpoint. Tapping the image or the attachment label
 * checks storage or media permissions, asks for them if needed, and then opens the picker.
 * onActivityResult checks the picked file's size, shows the file and stores it as Base64 JPEG text
 * in encodedImage. Submitting checks both text fields and the connection, then SubmitComplaint
 * sends them with macId, appKey and version, which onCreate set in activity fields. A true
 * "status" in the JSON reply returns to ComplaintHomeActivity.
 */
package com.norriria.complaints;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.norriria.helpers.BaseActivity;
import com.norriria.helpers.ConnectionDetector;
import com.norriria.helpers.ErrorReporting;
import com.norriria.helpers.HelperFunctions;
import com.norriria.helpers.HelperIMPS;
import com.norriria.helpers.ImageFilePath;
import com.norriria.webservices.APIRequests;
import com.sesame.mybank.bankpassbook.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * onCreate registers this activity as the click listener for the image, both attachment labels,
 * the file name and the submit button, so onClick switches on the view id.
 */
public class NewComplaintActivity extends BaseActivity implements OnClickListener {

    ImageView add_screenshots;
    LinearLayout linear_file;
    TextView filename, txt_attachment, txt_rem_attachment;
    /**
     * Set from realPath when a pick succeeds in onActivityResult; the file-name label opens it
     * through a FileProvider URI.
     */
    File file;
    ConnectionDetector cd;
    /**
     * encodedImage holds the Base64 text of the picked image recompressed as JPEG, and an empty
     * value means no document is sent. version stays empty if the package lookup in onCreate
     * fails.
     */
    String realPath = "", attachmentName = "", version = "", encodedImage = "";
    EditText complaintTitleEditText, complaintDescriptionEditText;
    Button complaintSubmitButton;
    /**
     * Title and description are copied from the inputs at submit time and read by SubmitComplaint
     * on its background thread; macId, appKey and url are set once in onCreate.
     */
    String complaintTitle = "", complaintDescription = "", macId, appKey, url;
    private int PICK_IMAGE_REQUEST = 1;
    private String imageString = "", regUser;
    private HelperFunctions helperFn;
    private static final int REQUEST_PHONE_STATE = 1;
    /**
     * Request code shared by requestPermissions and onRequestPermissionsResult.
     */
    private static final int PERMISSION_REQUEST_CODE = 200;
    HelperIMPS helperIMPS;

    static final int REQUEST_TAKE_PHOTO_CAMERA = 1;
    /**
     * Request code that openAttachment passes to the picker and onActivityResult matches.
     */
    static final int REQUEST_TAKE_PHOTO_GALLERY = 2;
    private static final int PERMISSION_ID = 44;

    // Function to check and request permission
    private boolean checkPermission() {

        // Returns true only when READ_MEDIA_IMAGES, READ_EXTERNAL_STORAGE and
        // WRITE_EXTERNAL_STORAGE are all granted; the first missing one ends the check with false.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_IMAGES)
                != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            return false;
        }

        return ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Asks for the storage pair when read is missing but write is held, or on any version below
     * Android 13 (TIRAMISU). From Android 13 on, it opens the picker at once if READ_MEDIA_IMAGES
     * is already granted and otherwise asks for that one permission. Any answer comes back in
     * onRequestPermissionsResult under PERMISSION_REQUEST_CODE.
     */
    private void requestPermissions() {

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(NewComplaintActivity.this,
                    new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    PERMISSION_REQUEST_CODE);
        }
        else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            ActivityCompat.requestPermissions(NewComplaintActivity.this,
                    new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    PERMISSION_REQUEST_CODE);
        }
        else if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_MEDIA_IMAGES)
                == PackageManager.PERMISSION_GRANTED) {
            // This path opens the picker without a permission round trip, so
            // onRequestPermissionsResult is not involved.
            openAttachment(new File(getFilename()));
        } else ActivityCompat.requestPermissions(NewComplaintActivity.this,
                new String[]{android.Manifest.permission.READ_MEDIA_IMAGES},
                PERMISSION_REQUEST_CODE);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // While helperFn.LogOut() returns 1, every touch is swallowed: false is returned and no
        // view on the screen receives the event.
        if (helperFn.LogOut() == 1) {
            return false;
        }

        return super.dispatchTouchEvent(ev);
    }


    /**
     * Builds a path in the external storage root named after the current time in milliseconds, so
     * a time of 123456789 gives "<root>/123456789.jpg". It creates the directory if it is absent,
     * but not the file.
     */
    public String getFilename() {
        File file = new File(Environment.getExternalStorageDirectory().getPath(), "");
        if (!file.exists()) {
            file.mkdirs();
        }
        return file.getAbsolutePath() + "/" + System.currentTimeMillis() + ".jpg";
    }

    /**
     * Only REQUEST_TAKE_PHOTO_GALLERY results are handled; any other request code is ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {

        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);

        if (requestCode == REQUEST_TAKE_PHOTO_GALLERY) {

            /*When an Image is picked*/
            if (resultCode == Activity.RESULT_OK) {
                // Get the Image from data
                Uri uri = imageReturnedIntent.getData();
                // The path from ImageFilePath is used for the size check and the stored name,
                // while the image bytes are read from the content URI.
                realPath = ImageFilePath.getPath(NewComplaintActivity.this, uri);

                String[] filePathColumn = {MediaStore.Images.Media.DATA};
                if (uri != null) {

                    // The MediaStore DATA query only gates the work: a null cursor attaches
                    // nothing and shows no message.
                    Cursor cursor = getContentResolver().query(uri, filePathColumn, null, null, null);
                    if (cursor != null) {
                        File imgFile = new File(realPath);
                        long filesize = imgFile.length();
                        // Integer division rounds down, so 6,143,999 bytes gives 5999 KB and
                        // passes, while 6,144,000 bytes gives 6000 KB and is rejected.
                        long filesizeInKB = filesize / 1024;

                        if (filesizeInKB < 6000) {

                            cursor.moveToFirst();
                            int columnIndex = cursor.getColumnIndex(filePathColumn[0]);

                            String picturePath = cursor.getString(columnIndex);
                            cursor.close();
                            // The preview and the file-name label change before the bitmap is
                            // decoded, and a failed decode reverts them below.
                            add_screenshots.setImageURI(imageReturnedIntent.getData());
                            file = new File(realPath);
                            attachmentName = file.getName();
                            Log.e("file name", attachmentName);

                            txt_attachment.setVisibility(View.GONE);
                            txt_rem_attachment.setVisibility(View.VISIBLE);
                            filename.setText(attachmentName);
                            filename.setOnClickListener(this);


                            InputStream inputStream = null;
                            try {
                                inputStream = getContentResolver().openInputStream(uri);
                            } catch (FileNotFoundException e) {
                                e.printStackTrace();
                            }
                            // A null stream or data that can't be decoded gives a null bitmap.
                            Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                            try {
                                if (inputStream != null) inputStream.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            // A stream that can't be opened or decoded attaches nothing.
                            if (bitmap == null) {
                                // Clicking the remove label reuses its onClick branch to clear
                                // encodedImage and bring back the attach label.
                                txt_rem_attachment.performClick();
                                Toast.makeText(NewComplaintActivity.this, "Didn't got image from gallery. Please retry", Toast.LENGTH_SHORT).show();
                                return;
                            }

                            ByteArrayOutputStream baos = new ByteArrayOutputStream();
                            // Recompresses at JPEG quality 50 whatever the source format, so the
                            // upload is always JPEG data. Its Base64 form, with the line breaks
                            // that Base64.DEFAULT adds, is what SubmitComplaint sends as
                            // complaintDoc.
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 50, baos);
                            byte[] imageBytes = baos.toByteArray();
                            encodedImage = Base64.encodeToString(imageBytes, Base64.DEFAULT);
                        } else {
                            // An oversized image leaves any earlier attachment and its
                            // encodedImage unchanged.
                            cursor.close();
                            Toast.makeText(NewComplaintActivity.this, "Selected image should be less than 6 mb", Toast.LENGTH_SHORT).show();
                        }
                    }

                }
            } else {
                // Reached when the picker is cancelled or returns any result code other than
                // RESULT_OK.
                Toast.makeText(NewComplaintActivity.this, "Didn't got image from gallery. Please retry", Toast.LENGTH_SHORT).show();
            }
        }
    }


    /**
     * Wires each clickable view to onClick and prepares the values the submit task sends.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_complaint);
        add_screenshots = findViewById(R.id.add_screenshots);
        add_screenshots.setOnClickListener(this);
        filename = findViewById(R.id.screenshot_name);
        filename.setOnClickListener(this);
        txt_attachment = findViewById(R.id.txt_attachment);
        txt_attachment.setOnClickListener(this);
        txt_rem_attachment = findViewById(R.id.txt_rem_attachment);
        txt_rem_attachment.setOnClickListener(this);
        linear_file = findViewById(R.id.linear_file);

        complaintTitleEditText = findViewById(R.id.subjectEditText);
        complaintDescriptionEditText = findViewById(R.id.contentEditText);
        complaintSubmitButton = findViewById(R.id.submit_complaint_button);
        complaintSubmitButton.setOnClickListener(this);

        helperIMPS = new HelperIMPS(this);
        helperFn = new HelperFunctions(this);
        regUser = helperFn.getCustomerName();

        String ip = getString(R.string.ip);
        appKey = getString(R.string.appKey);
        // The request goes to the ip resource followed by "/feedback/register-complaint/".
        url = ip + "/feedback/register-complaint/";     // url to which class will send request.
        macId = helperIMPS.getMacID();

        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            version = pInfo.versionName;
            Log.e("App Version ", version);
        } catch (PackageManager.NameNotFoundException e) {
            // A failed lookup is reported with the customer name and leaves version empty, and the
            // empty version is still sent.
            ErrorReporting.reportError(e, this.getClass().getName(), regUser);
            e.printStackTrace();
        }
        cd = new ConnectionDetector(getApplicationContext());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first entry of grantResults decides the outcome; when the two storage
        // permissions are requested, a granted read permission opens the picker whatever the write
        // result.
        if (requestCode == PERMISSION_REQUEST_CODE) {
            // An empty grantResults falls through to the permission_not_granted toast.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                openAttachment(new File(getFilename()));
            else if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {

                // The wording follows the platform version, file access below Android 13 and image
                // access from 13 on, matching what requestPermissions asks for.
                String stringMessage = (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) ?
                        "File access permission required. Please enable file access permission under 'Permission'" :
                        "Image access permission required. Please enable image access permission under 'Permission'";
                new AlertDialog.Builder(this)
                        .setTitle("Permission Needed")
                        .setMessage(stringMessage)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK opens this app's system details screen so the user can grant
                                // the permission there.
                                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                Uri uri = Uri.fromParts("package", getPackageName(), null);
                                intent.setData(uri);
                                startActivity(intent);
                            }
                        })
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .create()
                        .show();
            } else
                Toast.makeText(this, R.string.permission_not_granted, Toast.LENGTH_SHORT).show();

        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.screenshot_name:
                // Needs this.file to have been set by an earlier successful pick in
                // onActivityResult.
                File file = new File(this.file.getAbsolutePath());
                // The provider authority is the package name plus ".provider", the same one that
                // openAttachment uses.
                Uri uri_file = FileProvider.getUriForFile(getApplicationContext(), getApplicationContext().getPackageName() + ".provider", file);
                Intent open_attachment = new Intent(Intent.ACTION_VIEW);

                // Data and type are set only when the path contains .jpg, .jpeg or .png; otherwise
                // the intent carries no URI.
                if (file.toString().contains(".jpg") || file.toString().contains(".jpeg")
                        || file.toString().contains(".png")) {
                    open_attachment.setDataAndType(uri_file, "image/jpeg");
                }
                // FLAG_GRANT_READ_URI_PERMISSION lets the viewing app read the content URI.
                open_attachment.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);

                // When no installed app can view the file, application_not_found is shown instead
                // of launching.
                if (open_attachment.resolveActivity(getPackageManager()) != null)
                    startActivity(open_attachment);
                else
                    Toast.makeText(this, R.string.application_not_found, Toast.LENGTH_SHORT).show();
                break;

            case R.id.add_screenshots:
            case R.id.txt_attachment:
                // The picker opens here only when checkPermission finds all three permissions
                // granted; otherwise requestPermissions decides what to ask for.
                if (checkPermission())
                    openAttachment(new File(getFilename()));
                else
                    requestPermissions();
                break;

            // Only the encoded data and the label are cleared. file and attachmentName keep
            // their values until the next pick.
            case R.id.txt_rem_attachment:

                encodedImage = "";
                txt_rem_attachment.setVisibility(View.GONE);
                txt_attachment.setVisibility(View.VISIBLE);
                filename.setText("");
                break;


            case R.id.submit_complaint_button:
                complaintTitle = complaintTitleEditText.getText().toString().trim();
                complaintDescription = complaintDescriptionEditText.getText().toString().trim();
                // Both fields are trimmed first, so a title of only spaces counts as empty; a
                // blank title with a filled description shows fill_title.
                if (TextUtils.isEmpty(complaintTitle) || TextUtils.isEmpty(complaintDescription)) {
                    if (TextUtils.isEmpty(complaintTitle) && TextUtils.isEmpty(complaintDescription))
                        Toast.makeText(this, R.string.both_tiltle_and_description_missing, Toast.LENGTH_SHORT).show();
                    else if (TextUtils.isEmpty(complaintTitle))
                        Toast.makeText(this, R.string.fill_title, Toast.LENGTH_SHORT).show();
                    else
                        Toast.makeText(this, R.string.fill_description, Toast.LENGTH_SHORT).show();
                }
                else {
                    // The task reads url and the fields just copied above, so they must be set
                    // before execute.
                    if (cd.isConnectingToInternet())
                        new SubmitComplaint().execute(url);
                    else
                        Toast.makeText(this, R.string.please_check_your_connection_and_try_again, Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    /**
     * Opens the gallery picker over MediaStore external images, and the chosen image comes back in
     * onActivityResult under REQUEST_TAKE_PHOTO_GALLERY. The file argument only builds a
     * FileProvider URI for the log and chooses the MIME type. Every shown caller passes a
     * getFilename() path ending in .jpg, so the type is image/jpeg.
     */
    public void openAttachment(File file) {

        Intent open_attachment = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        Uri uri_file = FileProvider.getUriForFile(getApplicationContext(), getApplicationContext().getPackageName() + ".provider", file);
        Log.e("uri", uri_file.getPath());
        if (file.toString().contains(".jpg") || file.toString().contains(".jpeg") || file.toString().contains(".png")) {
            open_attachment.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/jpeg");
        }
        else
            open_attachment.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "*/*");
        startActivityForResult(open_attachment, REQUEST_TAKE_PHOTO_GALLERY);
        open_attachment.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    /**
     * Posts the complaint off the main thread, with a non-cancellable progress dialog shown from
     * onPreExecute until onPostExecute.
     */
    class SubmitComplaint extends AsyncTask<String, Void, String> {

        /**
         * Created with the task on the main thread, using the activity as its context.
         */
        private ProgressDialog progressDialog = new ProgressDialog(NewComplaintActivity.this,R.style.CustomDialog);

        @Override
        protected void onPreExecute() {
            progressDialog.setMessage(getString(R.string.please_wait));
            progressDialog.setCancelable(false);
            progressDialog.show();
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... url) {

            APIRequests api = new APIRequests(getApplicationContext());     // initializing accessing functions to reg activity context
            // The five fixed form pairs are always sent; the document pair is added only under the
            // condition below.
            List<NameValuePair> nameValuePairs = new ArrayList<>();
            nameValuePairs.add(new BasicNameValuePair("macID", macId));
            nameValuePairs.add(new BasicNameValuePair("appKey", appKey));
            nameValuePairs.add(new BasicNameValuePair("complaint", complaintTitle));
            nameValuePairs.add(new BasicNameValuePair("complaintDetails", complaintDescription));
            nameValuePairs.add(new BasicNameValuePair("version", version));

            Log.e("macID", macId);
            Log.e("complaint", complaintTitle);
            Log.e("complaintDetails", complaintDescription);
            Log.e("complaintDoc", encodedImage);
            Log.e("url", url[0]);
            // complaintDoc and fileName are sent only when encodedImage is non-empty. Removing the
            // attachment clears encodedImage, so no document goes out even though attachmentName
            // still holds the old name.
            if (!TextUtils.isEmpty(encodedImage)) {
                nameValuePairs.add(new BasicNameValuePair("complaintDoc", encodedImage));
                nameValuePairs.add(new BasicNameValuePair("fileName", attachmentName));
            }


            // The string returned by postRequest reaches onPostExecute as result.
            return api.postRequest(url[0], nameValuePairs);
        }


        @Override
        protected void onPostExecute(String result) {
            // The dialog closes before parsing, so it does not stay up when the reply is not valid
            // JSON.
            progressDialog.cancel();
            try {
                // A missing "status" key or a non-JSON reply throws JSONException, which is only
                // reported and logged, with no message to the user.
                JSONObject object = new JSONObject(result);

                // On success this screen finishes after starting ComplaintHomeActivity; on a false
                // status the form stays filled for another try.
                if (object.getBoolean("status")) {
                    Intent intent = new Intent(NewComplaintActivity.this, ComplaintHomeActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                    finish();
                    Toast.makeText(NewComplaintActivity.this, R.string.complaint_success_message, Toast.LENGTH_SHORT).show();
                } else
                    Toast.makeText(NewComplaintActivity.this, R.string.complaint_error_message, Toast.LENGTH_SHORT).show();

            } catch (JSONException e) {
                ErrorReporting.reportError(e, this.getClass().getName(), regUser);
                e.printStackTrace();
            }

        }
    }
}
