/*
 * Lets the user capture a photo, video or audio clip, or pick gallery images or a file, then hands
 * the chosen file's path, URI and display name back to the calling activity as its result.
 * obtenerArchivo starts the capture or picker for a button id, with photo and video going through
 * a storage permission check first. onActivityResult checks each result against a 100 MB limit,
 * rewrites captured photos upright and shows FileTransferConfirmFragment with a preview. That
 * fragment's upload button calls retornarURLResponseYFinish, which copies the file into the app's
 * media folder under DCIM and finishes. The steps share activity fields: path_to_file and real_uri
 * locate the current file, mOptionSelected records the chosen source, and enviarOk, mCopyToDestiny
 * and mAddPrefix decide whether and how the final copy is made.
 */
package com.lanlenix.epctrackerapp;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.exifinterface.media.ExifInterface;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.lanlenix.epctrackerapp.filetransferhttp.explorerfile.AFile;
import com.lanlenix.epctrackerapp.filetransferhttp.explorerfile.FileBrowserActivity;
import com.lanlenix.epctrackerapp.providers.EPCTrackerContentProvider;
import com.lanlenix.epctrackerapp.utils.URIUtilities;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileTransferHTTPActivity extends FragmentActivity {

    /**
     * Preview and name confirmation shown after a file is chosen. The instance is retained
     * across configuration changes, so its fields, the preview bitmap included, stay. Only the
     * file name is saved in onSaveInstanceState: a preview of up to 512 x 512 pixels would pass
     * the system's 1 MB transaction limit. When the framework recreates the fragment through the
     * public no-argument constructor, the other fields take their defaults and there is no preview.
     */
    public static class FileTransferConfirmFragment extends Fragment {

        /**
         * Name field of the inflated layout; onCreateView fills it and the upload click requires
         * it to be non-empty. The activity reads the same view by id in
         * retornarURLResponseYFinish.
         */
        private EditText    mETFileName;
        /**
         * When true, onCreateView clicks upload itself, so the user never has to confirm.
         */
        private boolean     mIsWorkOrder;
        private Bitmap      mBitmap = null;
        /**
         * Path of the chosen file, or the audio output path; its last path segment becomes the
         * suggested name when no document is being replaced.
         */
        private String      mFileName = null;
        /**
         * Passed on to retornarURLResponseYFinish, where it chooses between re-encoding with
         * orientation applied and a plain byte copy.
         */
        private boolean     mIsImage = false;
        /**
         * Id of the document row being replaced, -1 for none; when set, the name field is filled
         * from that row instead of from mFileName.
         */
        private long        mDocReplaceId;

        public FileTransferConfirmFragment() {
        }

        /**
         * Builds a retained fragment. In the shown code it is only created after a successful
         * selection with a non-null preview, and receives path_to_file_destiny for audio and
         * path_to_file otherwise.
         */
        public static Fragment newInstance(Bitmap bmp, String fileName, boolean isImage, boolean isWorkOrder, long replaceDocId) {
            Log.v(TAG, "FileTransferConfirmFragment. newInstance");

            FileTransferConfirmFragment fragment = new FileTransferConfirmFragment();
            fragment.setRetainInstance(true);
            fragment.setBitmap(bmp);
            fragment.setDocReplaceId(replaceDocId);
            fragment.setFileName(fileName);
            fragment.setIsImage(isImage);
            fragment.setIsWorkOrder(isWorkOrder);
            return fragment;
        }

        public void setBitmap(Bitmap bitmap) {
            mBitmap = bitmap;
        }

        public void setFileName(String fileName) {
            mFileName = fileName;
        }

        public void setIsImage(boolean isImage) {
            mIsImage = isImage;
        }

        public void setIsWorkOrder(boolean isWorkOrder) {
            mIsWorkOrder = isWorkOrder;
        }

        private void setDocReplaceId(long mDocReplaceId) {
            this.mDocReplaceId = mDocReplaceId;
        }

        @Override
        public void onSaveInstanceState(@NonNull Bundle outState) {
            super.onSaveInstanceState(outState);
            Log.v(TAG, "FileTransferConfirmFragment. onSaveInstanceState");
            outState.putString("mFileName", mFileName);
        }

        @Override
        public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            Log.v(TAG, "FileTransferConfirmFragment. onCreateView");

            View v = inflater.inflate(R.layout.file_transfer_confirmation_fragment_layout, container, false);

            // file name field
            mETFileName = v.findViewById(R.id.file_transfer_activity_nameFile);

            // -1 means no replacement. Otherwise the stored name of that document pre-fills the
            // field, and the later step that derives a name from mFileName is skipped.
            if (mDocReplaceId != -1) {
                mETFileName.setText(getTextFromDocId(mDocReplaceId));
            }

            v.findViewById(R.id.btnUpload).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.v(TAG, "btnUpload setOnClickListener onClick");
                    // Only an exactly empty string is rejected; a name made of spaces passes.
                    if (mETFileName.getText().toString().equals("")) {
                        mETFileName.setError(getString(R.string.file_name_cannot_be_empty));
                    } else {
                        mETFileName.setError(null);
                        // The id test always holds for this listener. The real guard is that the
                        // fragment is attached to a FileTransferHTTPActivity, since getActivity
                        // returns null once it is detached.
                        if ((v.getId() == R.id.btnUpload) && (getActivity() != null) && (getActivity() instanceof FileTransferHTTPActivity)) {
                            ((FileTransferHTTPActivity) getActivity()).retornarURLResponseYFinish(mIsImage);
                        } else {
                            Log.e(TAG, "btnUpload: No se ha podido proceder con el envio de la imagen");
                        }
                    }
                }
            });

            // Finishing without setResult leaves the caller with RESULT_CANCELED and no data.
            v.findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getActivity() != null) {
                        getActivity().finish();
                    }
                }
            });

            // Runs after the listeners are set but before the name is derived, so a recreated
            // fragment still suggests the saved file's name.
            if (savedInstanceState != null) {
                mFileName = savedInstanceState.getString("mFileName");
                Log.v(TAG, "onCreateView: savedInstanceState != null");
            }

            // Uri.parse on a plain path keeps the slashes as path segments, so '/x/y/photo.jpg'
            // yields 'photo.jpg'. The field is left alone when a document is being replaced.
            if (mETFileName != null && mFileName != null && mDocReplaceId == -1) {
                Uri uriUrl = Uri.parse(mFileName);
                String fileNameComplete = uriUrl.getLastPathSegment();
                mETFileName.setText(fileNameComplete);
            }

            // If the activity was called from the work order flow, simulate a click event just as
            // if user has clicked the upload button.
            if (mIsWorkOrder) {
                // The click runs synchronously, after the name field has been filled. With an
                // empty field the click only shows the empty-name error. Otherwise it hands the
                // result back and finishes the activity while this view is still being created.
                v.findViewById(R.id.btnUpload).performClick();
            }

            // With a null bitmap, as after a framework recreation, the layout's own image stays in
            // place.
            if (mBitmap != null) {
                ImageView imgView = v.findViewById(R.id.adjunto_imgPreView);
                if (imgView != null) {
                    imgView.setImageBitmap(mBitmap);
                }
            }

            return v;
        }

        /**
         * Reads the RUTAPREVIEWDOCUMENTO column of the document row with the given _id from the
         * app's content provider. Returns "" when the query gives no cursor or no row. getActivity
         * must be non-null, which holds while the fragment is attached, as in onCreateView, its
         * only caller here.
         */
        private String getTextFromDocId(long docId) {
            String textName = "";
            String[] projection = new String[] { "RUTAPREVIEWDOCUMENTO" };
            String where = "_id = ?";
            String[] selectionArgs = new String[] { String.valueOf(docId) };
            Cursor cursorDoc = getActivity().getContentResolver().query(EPCTrackerContentProvider.CONTENT_URI_DOCUMENT, projection, where, selectionArgs, null);
            if (cursorDoc != null) {
                if (cursorDoc.moveToFirst()) {
                    int RUTAPREVIEWDOCUMENTO_column = cursorDoc.getColumnIndexOrThrow("RUTAPREVIEWDOCUMENTO");
                    textName = cursorDoc.getString(RUTAPREVIEWDOCUMENTO_column);
                }
                cursorDoc.close();
            }
            return textName;
        }

        /**
         * Replaces the window title with the confirmation title each time the fragment attaches,
         * including after recreation.
         */
        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);
            Log.v(TAG, "FileTransferConfirmFragment. onAttach");
            activity.getWindow().setTitle(activity.getString(R.string.file_transfer_confirm_title));
        }
    }

    static final String FOLDER_IMG_TEMP = "/temp/";
    private static final String TAG = "FileTransferHTTP";

    /**
     * Set in onCreate to DCIM/<app name>/ on public external storage. It is static, so every
     * instance and the background gallery task read the latest value.
     */
    private static String URL_FOLDER;
    /**
     * Images, videos and audio share this one subfolder, so every capture and every copy lands in
     * the same media/download folder.
     */
    private static final String FOLDER_IMG = "media/download/";
    private static final String FOLDER_VIDEO = "media/download/";
    private static final String FOLDER_AUDIO = "media/download/";

    /**
     * Formatted with System.currentTimeMillis(). The leading '/' lets the result be appended
     * directly to a folder path, e.g. '/<millis>_epc.jpg'.
     */
    private static final String PREF_IMG = "/%s_epc.jpg";
    private static final String PREF_VIDEO = "/%s_epc.3gp";
    private static final String PREF_AUDIO = "/%s_epc.3gpp";

    /**
     * URL_PATH, REAL_URI and FILE_NAME each hold a String array with one entry per returned file,
     * in the same order across the three arrays. REPLACE_ID holds the long document id.
     */
    public static final String URL_PATH = "la.url.generada.para.el.archivo.subido";
    public static final String REAL_URI = "la.uri.del.archivo.real";
    public static final String FILE_NAME = "nombres.archivos";
    public static final String REPLACE_ID = "id.doc.a.reemplazar";

    /**
     * Working path of the chosen file. Each step may replace it: capture path, temp copy,
     * MediaStore path, final copy. It is null after a gallery pick without a MediaStore path, and
     * then the final copy reads from real_uri instead.
     */
    private String path_to_file = "";
    /**
     * Output path of an audio recording. The copy methods always target it while mOptionSelected
     * is RECORD_AUDIO.
     */
    private String path_to_file_destiny = "";
    /**
     * Name of the file being prepared; createTemp overwrites it and passes it to
     * AFile.escribeFichero.
     */
    private String name_file;
    /**
     * Uri of the chosen file. For captures it is the output Uri handed to the capture app; for
     * picks it is the Uri the picker returned.
     */
    private Uri real_uri;
    /**
     * Start folder for the file browser. It is created in onCreate and moved to the folder of the
     * last browsed file.
     */
    private File directory;

    /**
     * Longest side of the preview in pixels, and also the size at or under which createTemp keeps
     * full compression quality.
     */
    final int REQUIRED_SIZE = 512;
    /**
     * 1024 * 1024 * 100 = 104,857,600 bytes, which fits in an int before widening to long. Files
     * larger than this are refused, and the same value is the video capture size limit.
     */
    final long MAX_BYTE_FILE = 1024 * 1024 * 100; // 100 MB.

    /**
     * Longest name that copyFileToDestinyFromPath leaves unshortened.
     */
    private static final int MAX_FILE_NAME_SIZE = 64;

    /**
     * Request codes for startActivityForResult. mOptionSelected is only assigned TAKE_PICTURE,
     * SELECT_PICTURE, SELECT_FILE, RECORD_VIDEO, RECORD_AUDIO or a restored value.
     */
    private static final int TAKE_PICTURE = 1;
    private static final int SELECT_PICTURE = 2;
    private static final int SELECT_FILE = 3;
    private static final int RECORD_VIDEO = 4;
    private static final int RECORD_AUDIO = 5;
    /**
     * Source of the current selection. onActivityResult reads it, and the copy methods use it to
     * redirect audio to path_to_file_destiny.
     */
    private int mOptionSelected;
    /**
     * Kept so onDestroy can dismiss them and not leak their windows.
     */
    private Dialog mFileSourceDialog;
    private Dialog mNoPermissionsDialog;
    /**
     * Window title saved with the state and reapplied by retreiveData.
     */
    private String mTitle;

    private boolean mShowingNoPermissionsDialog;
    /**
     * True while the file source dialog is open; it is saved so a recreated activity reopens the
     * dialog.
     */
    private boolean mShownFileSourceDialog;
    /**
     * True once a selection has been prepared for sending; retornarURLResponseYFinish will not
     * proceed while it is false and path_to_file is empty. Only a non-OK result or a failed
     * preparation clears it.
     */
    private boolean enviarOk;

    /**
     * Controls if the file should be copied to the destiny folder or not.
     */
    private boolean mCopyToDestiny;

    /**
     * Controls if a timestamp prefix is added to the copied file name.
     * It does have effect only for cases where the file is copied to the destiny folder.
     */
    private boolean mAddPrefix;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.v(TAG, "onCreate");

        super.onCreate(savedInstanceState);
        setContentView(R.layout.file_transfer_activity_layout);
        // Recomputed on each creation. The folder and its media/download subfolder are created
        // before any capture path is built.
        URL_FOLDER = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM) + "/" + getString(R.string.app_name) + "/";
        directory = AFile.crearCarpeta(URL_FOLDER + FOLDER_IMG);
        mShownFileSourceDialog = false;
        Log.d(TAG, "directory = " + directory);
        // Asks AFile to write a .nomedia entry into the folder; by Android convention the media
        // scanner skips folders holding one.
        Log.d(TAG, "Creado file = " + AFile.escribeArchivo(directory.getPath(), ".nomedia"));
        if (findViewById(R.id.fragment_container) != null) {
            // After recreation the fragment manager restores the selection fragment, so none is
            // added here; the saved fields are then read by onRestoreInstanceState.
            if (savedInstanceState != null) {
                return;
            }
            FileTransferDialogFragment fragment = new FileTransferDialogFragment();
            // The caller's extras go to the selection fragment as its arguments.
            fragment.setArguments(getIntent().getExtras());
            // Tagged so uploadDirectlyImageFromGallery can find it again.
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, fragment, "FILE_TRANSFER").commit();
            mTitle = getString(R.string.file_transfer_selection_title);
        }

        // Reads saved state only when the layout has no fragment container; otherwise
        // savedInstanceState is null by the time this line runs.
        retreiveData(savedInstanceState);
    }

    @Override
    protected void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        retreiveData(savedInstanceState);
    }

    /**
     * Restores the fields written by onSaveInstanceState; a null bundle leaves everything as it
     * is. The file source dialog is rebuilt rather than restored, because only its flag is saved.
     */
    private void retreiveData(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            path_to_file = savedInstanceState.getString("path_to_file");
            path_to_file_destiny = savedInstanceState.getString("path_to_file_destiny");
            if (savedInstanceState.getString("real_uri") != null) {
                real_uri = Uri.parse(savedInstanceState.getString("real_uri"));
            } else {
                real_uri = null;
            }
            String titleDialog = savedInstanceState.getString("title");
            if (titleDialog != null) {
                Log.d(TAG, "retreiveData title = " + titleDialog);
                setTitle(titleDialog);
                mTitle = titleDialog;
            }
            mShownFileSourceDialog = savedInstanceState.getBoolean("mShownFileSourceDialog");
            // Restores the source, so onActivityResult and the copy methods still route a pending
            // result correctly after recreation.
            mOptionSelected = savedInstanceState.getInt("option_selected");
            if (mShownFileSourceDialog) {
                showFileSourceAlertDialog();
            }
        }
    }

    /**
     * Finishes the activity with the selection as its result. When mCopyToDestiny is set, the file
     * is first copied into the media folder: from path_to_file if it is non-null, otherwise from
     * real_uri. path_to_file then becomes the copy's path. A failing copy is logged and the
     * earlier path is returned. The name comes from the name field when the confirmation view is
     * present, else from the path.
     */
    public void retornarURLResponseYFinish(boolean isImage) {
        Log.v(TAG, "retornarURLResponseYFinish");

        // Both conditions must hold. With an empty or null path and no prepared selection, the
        // user is told to choose a file and the activity stays open.
        if (TextUtils.isEmpty(path_to_file) & !enviarOk) {
            Toast.makeText(this, getString(R.string.adjunto_eligeArchivo), Toast.LENGTH_SHORT).show();
        } else {
            /// VOLVIENDO
            Intent retIntent = new Intent();
            try {
                if (mCopyToDestiny) {
                    if (path_to_file != null) {
                        path_to_file = copyFileToDestinyFromPath(mAddPrefix, path_to_file, isImage);
                    } else {
                        path_to_file = copyFileToDestinyFromURI(mAddPrefix, real_uri, isImage);
                    }
                    // Tells the caller whether a timestamp prefix was added to the copy's name.
                    retIntent.putExtra("removePrefix", mAddPrefix);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            String[] paths_to_file = new String[1];
            paths_to_file[0] = path_to_file;
            String[] uris = new String[1];
            // Arrays of length one keep the same extra shape as the multi-image result.
            uris[0] = real_uri != null ? real_uri.toString() : null;
            EditText fileNameET = (EditText) findViewById(R.id.file_transfer_activity_nameFile);
            String[] namesSelected = new String[1];
            if (fileNameET != null) {
                namesSelected[0] = fileNameET.getText().toString();
            } else {
                namesSelected[0] = paths_to_file[0];
            }
            retIntent.putExtra(URL_PATH, paths_to_file);
            retIntent.putExtra(REAL_URI, uris);
            retIntent.putExtra(FILE_NAME, namesSelected);

            // The replaced document id is passed on only when the caller supplied one; the extra
            // key is read from string resources.
            if (getIntent().getLongExtra(getString(R.string.attach_replace_document_id), -1) != -1l) {
                retIntent.putExtra(REPLACE_ID, getIntent().getLongExtra(getString(R.string.attach_replace_document_id), -1));
            }

            // For work order attachments the caller's entity id is echoed back, or -1 when it is
            // absent.
            if (getIntent().getBooleanExtra(getString(R.string.attach_work_order_file), false)) {
                retIntent.putExtra(getString(R.string.entity_id), getIntent().getLongExtra(getString(R.string.entity_id), -1));
            }

            // 0 is RESULT_CANCELED, so a null path still delivers the intent, but as a
            // cancellation.
            this.setResult((path_to_file == null ? 0 : RESULT_OK), retIntent);
            this.finish();
        }
    }

    /**
     * Copies a local file into the media folder and returns the new path. Non-images are copied
     * byte by byte; images are decoded, turned upright by their EXIF orientation and written as
     * PNG. With removePrefix the target name is a millisecond timestamp, '_' and the possibly
     * shortened name. Without it the original last segment is used unshortened. Audio always goes
     * to path_to_file_destiny. The gallery background task also calls this method.
     */
    private String copyFileToDestinyFromPath(boolean removePrefix, String path_origin, boolean isImage) throws IOException {
        String target;

        String[] split = path_origin.split("/");
        // Last path segment, e.g. '/x/y/photo.jpg' gives 'photo.jpg'.
        String file_name_temp = split[split.length - 1];
        // Only names longer than 64 characters are shortened. Everything up to and including the
        // first '_' is dropped. The text after the last '.' is taken as the extension; a name
        // without a dot yields its whole text there. The cut is taken from the front of the name,
        // never past the last '.', and then '.' and the extension are appended again.
        if (file_name_temp.length() > MAX_FILE_NAME_SIZE) {
            boolean hasPrefix = false;
            if (file_name_temp.contains("_")) {
                int index = file_name_temp.indexOf("_"); // get first index.
                file_name_temp = file_name_temp.substring(index + 1);
                hasPrefix = true;
            }
            String[] extension  = file_name_temp.split("\\."); // getting the extension
            int extensionLength = extension[extension.length - 1].length();
            int baseLength = extension.length > 1 ? file_name_temp.lastIndexOf('.') : file_name_temp.length();
            // Example: 'img_' plus a 62-character base and '.jpg' is 70 characters. Dropping
            // 'img_' leaves 66 with base 62 and extension 'jpg' of length 3, so the cut is min(62,
            // 64 - 3 - 14) = 47 and the result has 51 characters. A 66-character name without an
            // underscore is cut to min(62, 61) = 61, giving 65. Math.max keeps the end index at 0
            // or above when the extension alone exceeds the budget.
            if (hasPrefix)
                // shorten the name leaving room for the extension and the prefix.
                file_name_temp = file_name_temp.substring(0, Math.max(0, Math.min(baseLength, MAX_FILE_NAME_SIZE - extensionLength - 14)));
            else
                file_name_temp = file_name_temp.substring(0, Math.max(0, Math.min(baseLength, MAX_FILE_NAME_SIZE - extensionLength)));
            file_name_temp = file_name_temp + ".";
            file_name_temp = file_name_temp + extension[extension.length - 1]; // Concat extension.
        }

        // Example: 'photo.jpg' with removePrefix becomes URL_FOLDER +
        // 'media/download/<millis>_photo.jpg'.
        if (removePrefix) {
            target = URL_FOLDER + FOLDER_IMG + String.valueOf(System.currentTimeMillis()) + "_" + file_name_temp;
        } else {
            target = URL_FOLDER + FOLDER_IMG + split[split.length - 1];
        }

        // Audio keeps the output path chosen when recording started, overriding both names above.
        if (mOptionSelected == RECORD_AUDIO) {
            target = path_to_file_destiny;
        }

        Log.d(TAG, "copyFile path_origin (antes) = " + path_origin);
        Log.d(TAG, "copyFile target (antes) = " + target);

        if (!isImage) {
            InputStream in = new FileInputStream(path_origin);
            OutputStream out = null;
            try {
                out = new FileOutputStream(target);

                // Copy the bits from input stream to output stream
                byte[] buf = new byte[1024];
                int len;
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            } finally {
                AFile.closeQuietly(in);
                if (out != null) {
                    out.close();
                }
            }

            Log.d(TAG, "copyFile path_origin (desp) = " + path_origin);
            Log.d(TAG, "copyFile target (desp) = " + target);

            return target;
        }

        // Builds a matrix that turns the EXIF orientation back upright. Rotations map directly,
        // and the mirrored cases combine a rotation with a horizontal mirror, e.g. FLIP_VERTICAL
        // becomes 180 degrees plus a mirror. Normal or unknown orientations leave the identity
        // matrix.
        Matrix mtx = new Matrix();
        ExifInterface exif = new ExifInterface(path_origin);
        int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                mtx.postRotate(90);
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                mtx.postRotate(180);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                mtx.postRotate(-90);
                break;
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                mtx.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                mtx.postRotate(180);
                mtx.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_TRANSPOSE:
                mtx.postRotate(90);
                mtx.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_TRANSVERSE:
                mtx.postRotate(-90);
                mtx.postScale(-1, 1);
                break;
        }

        Bitmap bitmap;
        // Decodes at full size, so memory use grows with the image. createBitmap with filtering
        // then applies the matrix.
        bitmap = BitmapFactory.decodeFile(path_origin);
        bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), mtx, true);
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(target);
            // PNG is lossless, so the quality argument has no effect. Any failure while writing is
            // logged and the target path is still returned.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (fos != null)
                    fos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return target;
    }


    /**
     * Uri variant of the copy, used by retornarURLResponseYFinish when path_to_file is null. The
     * name is the Uri's last segment with '.png' appended whatever the file type; with
     * removePrefix, a Uri ending in '/42' gives 'media/download/<millis>_42.png'. Non-images are
     * copied through the content resolver; images are rotated by EXIF and written as PNG.
     */
    private String copyFileToDestinyFromURI(boolean removePrefix, Uri uri, boolean isImage) throws IOException {
        String target;
        String uriName = fileNameOnly(uri.getLastPathSegment());

        if (removePrefix) {
            target = URL_FOLDER + FOLDER_IMG + String.valueOf(System.currentTimeMillis()) + "_" + uriName + ".png";
        } else {
            target = URL_FOLDER + FOLDER_IMG + uriName + ".png";
        }

        if (mOptionSelected == RECORD_AUDIO) {
            target = path_to_file_destiny;
        }

        Log.d(TAG, "copyFile target (antes) = " + target);

        if (!isImage) {
            // Reads through the content resolver, so content Uris without a file path can be
            // copied too.
            InputStream in = getContentResolver().openInputStream(uri);
            OutputStream out = new FileOutputStream(target);

            // Copy the bits from input stream to output stream
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            in.close();
            out.close();

            Log.d(TAG, "copyFile target (desp) = " + target);

            return target;
        }

        Matrix mtx = new Matrix();
        // EXIF is read from its own stream, which is closed before the image is decoded from a
        // second stream, since a consumed stream cannot be read again from its start.
        InputStream inputStreamForExif = getContentResolver().openInputStream(uri);
        ExifInterface exif;
        try {
            exif = new ExifInterface(inputStreamForExif);
        } finally {
            AFile.closeQuietly(inputStreamForExif);
        }
        int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                mtx.postRotate(90);
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                mtx.postRotate(180);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                mtx.postRotate(-90);
                break;
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                mtx.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                mtx.postRotate(180);
                mtx.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_TRANSPOSE:
                mtx.postRotate(90);
                mtx.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_TRANSVERSE:
                mtx.postRotate(-90);
                mtx.postScale(-1, 1);
                break;
        }

        Bitmap bitmap;
        InputStream inputStream = getContentResolver().openInputStream(uri);
        bitmap = BitmapFactory.decodeStream(inputStream);
        AFile.closeQuietly(inputStream);
        bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), mtx, true);
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(target);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (fos != null)
                    fos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return target;
    }

    /**
     * Saves the selection state that retreiveData reads back. enviarOk, mCopyToDestiny, mAddPrefix
     * and name_file are not saved, so they start false or null in a recreated activity.
     */
    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("path_to_file", path_to_file);
        outState.putString("path_to_file_destiny", path_to_file_destiny);
        outState.putString("real_uri", real_uri != null ? real_uri.toString() : null);
        outState.putString("title", mTitle);
        outState.putBoolean("mShownFileSourceDialog", mShownFileSourceDialog);
        outState.putInt("option_selected", mOptionSelected);
    }

    /**
     * Dismissing open dialogs here avoids the leaked-window error Android reports for dialogs
     * still showing when their activity is destroyed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mFileSourceDialog != null) {
            mFileSourceDialog.dismiss();
            mFileSourceDialog = null;
        }
        if (mNoPermissionsDialog != null) {
            mNoPermissionsDialog.dismiss();
            mNoPermissionsDialog = null;
        }
    }

    /**
     * Starts the source chosen by a button id. Photo and video go through
     * requestCameraAccessPermission and return at once. Gallery and audio start their activity
     * here, with the request code in state. The file option only shows the source dialog, whose
     * first item starts the browser. An unknown id does nothing.
     */
    public void obtenerArchivo(int id_Button) {
        Log.v(TAG, "obtenerArchivo");

        Intent intent = null;
        int state = 0;
        switch (id_Button) {
            case R.id.imageButtonCompleto:
                requestCameraAccessPermission(10004);
                return;

            case R.id.imageButtonVideo:
                requestCameraAccessPermission(10011);
                return;

            case R.id.imageButtonGaleria:
                intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

                // With several images selected the result comes back in ClipData, which
                // onActivityResult sends straight to uploadDirectlyImageFromGallery.
                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);

                // Get a directory.
                AFile.crearCarpeta(URL_FOLDER + FOLDER_IMG);
                state = SELECT_PICTURE;
                mOptionSelected = SELECT_PICTURE;
                name_file = "";
                break;

            case R.id.imageButtonArchivo:
                showFileSourceAlertDialog();
                // Set after the dialog is shown; choosing the dialog's first item starts the
                // browser with request code SELECT_FILE.
                mOptionSelected = SELECT_FILE;
                name_file = "";
                break;

            case R.id.imageButtonAudio:
                intent = new Intent(MediaStore.Audio.Media.RECORD_SOUND_ACTION);

                // Audio is written to path_to_file_destiny, not path_to_file. onActivityResult
                // reads the recorder's returned Uri, and the final copy targets this path.
                name_file = String.format(PREF_AUDIO, System.currentTimeMillis());
                path_to_file_destiny = AFile.crearCarpeta(URL_FOLDER + FOLDER_AUDIO).getAbsolutePath() + name_file;

                real_uri = outputUri(intent, path_to_file_destiny);
                intent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, real_uri);

                state = RECORD_AUDIO;
                mOptionSelected = RECORD_AUDIO;
                break;
        }

        // Only gallery and audio reach this step with an intent. When no installed app can handle
        // it, a toast is shown instead of a crash.
        if (intent != null) {
            try {
                startActivityForResult(intent, state);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(this, getString(R.string.no_application_open_document), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Starts photo capture (code 10004) or video capture (code 10011) once write access to
     * external storage is granted. Otherwise it asks for write and read access with the same code,
     * and onRequestPermissionsResult repeats the capture setup. The code serves both as the
     * permission request code and as the selector here.
     */
    private void requestCameraAccessPermission(int code) {
        // Only the write permission is checked; read access is requested along with it.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]
                    {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, code);
        } else {
            int state = 0;
            Intent intent = null;

            switch (code) {
                case 10004:
                    // Imagen
                    intent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);

                    // e.g. '<folder>/<millis>_epc.jpg'. path_to_file and real_uri name the same
                    // file, so after capture the photo can be read by its path.
                    name_file = String.format(PREF_IMG, System.currentTimeMillis());
                    path_to_file = AFile.crearCarpeta(URL_FOLDER + FOLDER_IMG).getAbsolutePath() + name_file;

                    real_uri = outputUri(intent, path_to_file);
                    Log.v(TAG, "REAL URI: " + real_uri.toString());
                    Log.v(TAG, "REAL URI (from path): " + path_to_file);
                    intent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, real_uri);
                    intent.putExtra("return-data", true);

                    state = TAKE_PICTURE;
                    mOptionSelected = TAKE_PICTURE;

                    break;

                case 10011:
                    // grabacion de video
                    intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);

                    name_file = String.format(PREF_VIDEO, System.currentTimeMillis());
                    path_to_file = AFile.crearCarpeta(URL_FOLDER + FOLDER_VIDEO).getAbsolutePath() + name_file;

                    real_uri = outputUri(intent, path_to_file);

                    // The preference holds the quality as a string; parseInt throws on a
                    // non-numeric value. The default '0' is passed on as EXTRA_VIDEO_QUALITY.
                    String listOpt = PreferenceManager.getDefaultSharedPreferences(this).getString("pref_quality_video_key","0");
                    intent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, real_uri);
                    Log.v(TAG, "CALIDAD VIDEO " + listOpt);
                    intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, Integer.parseInt(listOpt));
                    intent.putExtra(MediaStore.EXTRA_SHOW_ACTION_ICONS, false);
                    // The capture app is asked to stop at MAX_BYTE_FILE; onActivityResult still
                    // checks the size itself.
                    intent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, MAX_BYTE_FILE);

                    state = RECORD_VIDEO;
                    mOptionSelected = RECORD_VIDEO;
                    break;
            }

            if(intent != null) {
                try {
                    startActivityForResult(intent, state);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(this, getString(R.string.no_application_open_document), Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Only the first result, the write permission, decides; an empty array, which Android delivers
     * when the request is interrupted, counts as denied and shows the no-permissions dialog. The
     * granted branch repeats the capture setup of requestCameraAccessPermission, so the two must
     * change together.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {

        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            int state = 0;
            Intent intent = null;

            switch (requestCode) {
                case 10004:
                    intent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);

                    name_file = String.format(PREF_IMG, System.currentTimeMillis());
                    path_to_file = AFile.crearCarpeta(URL_FOLDER + FOLDER_IMG).getAbsolutePath() + name_file;
                    real_uri = outputUri(intent, path_to_file);
                    Log.v(TAG, "REAL URI: " + real_uri.toString());
                    Log.v(TAG, "REAL URI (from path): " + path_to_file);
                    intent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, real_uri);
                    intent.putExtra("return-data", true);

                    state = TAKE_PICTURE;
                    mOptionSelected = TAKE_PICTURE;

                    break;
                case 10011:
                    intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                    name_file = String.format(PREF_VIDEO, System.currentTimeMillis());
                    path_to_file = AFile.crearCarpeta(URL_FOLDER + FOLDER_VIDEO).getAbsolutePath() + name_file;
                    real_uri = outputUri(intent, path_to_file);

                    String listOpt = PreferenceManager.getDefaultSharedPreferences(this).getString("pref_quality_video_key","0");
                    intent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, real_uri);
                    Log.v(TAG, "CALIDAD VIDEO " + listOpt);
                    intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, Integer.parseInt(listOpt));
                    intent.putExtra(MediaStore.EXTRA_SHOW_ACTION_ICONS, false);
                    intent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, MAX_BYTE_FILE);

                    state = RECORD_VIDEO;
                    mOptionSelected = RECORD_VIDEO;
                    break;
            }

            if(intent != null) {
                try {
                    startActivityForResult(intent, state);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(this, getString(R.string.no_application_open_document), Toast.LENGTH_LONG).show();
                }
            }
        } else {
            // Permissions were not accepted.
            createNoPermissionsDialog();
        }
    }

    /**
     * Modal dialog that ends the activity either way: OK opens this app's settings page so
     * permissions can be granted, and Cancel just finishes. Neither back nor a touch outside
     * closes it.
     */
    private void createNoPermissionsDialog() {
        mShowingNoPermissionsDialog = true;
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle(R.string.error_permissions_dialog_title);
        alertDialog.setMessage(getString(R.string.error_invalid_permissions_use_camera));
        alertDialog.setCancelable(false);
        alertDialog.setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mShowingNoPermissionsDialog = false;
                        // Intent to open the application settings.
                        Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        // The 'package' scheme with the app's package name selects this app's
                        // details page.
                        Uri uri = Uri.fromParts("package", getPackageName(), null);
                        intent.setData(uri);
                        startActivity(intent);
                        finish();
                    }
                });
        alertDialog.setNegativeButton(android.R.string.cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        mShowingNoPermissionsDialog = false;
                        finish();
                    }
                });
        mNoPermissionsDialog = alertDialog.create();
        mNoPermissionsDialog.setCanceledOnTouchOutside(false);
        mNoPermissionsDialog.show();
    }

    /**
     * Lists the sources from the file_sources array resource. Only index 0 leads anywhere: it
     * starts FileBrowserActivity at directory with request code SELECT_FILE. Any other item only
     * closes the dialog. The flag is cleared on any choice, so a later recreation does not reopen
     * the dialog.
     */
    private void showFileSourceAlertDialog() {
        mShownFileSourceDialog = true;
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

        alertDialog.setTitle(R.string.select_file_source_dialog_title);
        alertDialog.setItems(R.array.file_sources,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Launch file browser only for the first option.
                        mShownFileSourceDialog = false;
                        if (which == 0) {
                            Intent intent = new Intent("SELECT_FILE_ACTION", null, FileTransferHTTPActivity.this, FileBrowserActivity.class);
                            // The browser opens where the last browsed file was, or at the media
                            // folder the first time.
                            intent.putExtra("directoryPath", directory.getAbsolutePath());
                            intent.putExtra("showCannotRead", false);
                            FileTransferHTTPActivity.this.startActivityForResult(intent, SELECT_FILE);
                        }
                    }
                });
        mFileSourceDialog = alertDialog.create();
        mFileSourceDialog.show();
    }

    /**
     * Rewrites the JPEG at path downsampled, rotated and optionally mirrored. The image quality
     * preference picks the largest side: 75 gives 1024, 50 gives 512, and 100 (the default) gives
     * 1536. Example with 75 and 4000 x 3000: 4000 halves to 2000 and 1000, 3000 to 1500 and 750,
     * so inSampleSize is 4 and the decode is about 1000 x 750. The result overwrites the original
     * at JPEG quality 100, so the orientation lives in the pixels.
     */
    private void rotarFoto(float rotacion, String path, boolean voltear) {
        String listOpt = PreferenceManager.getDefaultSharedPreferences(this).getString("pref_quality_img_key","100");
        int quality = Integer.parseInt(listOpt);
        BitmapFactory.Options bitOpt = new BitmapFactory.Options();
        // The first pass reads only the dimensions, without allocating pixels.
        bitOpt.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bitOpt);
        int scale = 1, currentWidth = bitOpt.outWidth, currentHeight = bitOpt.outHeight, size = 0;

        if(quality == 75){
            size = 1024;
        } else if(quality == 50){
            size = 512;
        } else if(quality == 100){
            size = 1536;
        }

        // Halve the size until both sides fit the maximum size for the selected quality.
        while(currentWidth > size || currentHeight > size) {
            currentHeight /= 2;
            currentWidth /= 2;
            scale *= 2;
        }
        bitOpt.inSampleSize = scale;
        bitOpt.inJustDecodeBounds = false;

        Bitmap auxiliarMap = BitmapFactory.decodeFile(path, bitOpt);

        int ancho = auxiliarMap.getWidth();
        int largo = auxiliarMap.getHeight();
        Matrix matTransformacion = new Matrix();
        matTransformacion.postRotate(rotacion);
        if(voltear) {
            // postScale after postRotate mirrors the already rotated image.
            matTransformacion.postScale(-1, 1);
        }
        Bitmap finalMap = Bitmap.createBitmap(auxiliarMap, 0, 0, ancho, largo, matTransformacion, true);
        File file = new File(path);
        FileOutputStream fileOut;

        try {
            fileOut = new FileOutputStream(file);
            // Fixed quality 100; here the preference only affects the size.
            finalMap.compress(Bitmap.CompressFormat.JPEG, 100, fileOut);
            fileOut.flush();
            fileOut.close();
            finalMap.recycle();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Makes a freshly captured photo upright. It maps the EXIF orientation to a rotation and a
     * mirror flag and hands them to rotarFoto, which also downsizes the photo. It runs even for
     * normal orientation, so every capture is re-encoded. Errors such as an unreadable file are
     * logged and the photo is left as it is.
     */
    private void corregirFoto(String path) {
        try {
            File f = new File(path);
            getContentResolver().notifyChange(Uri.fromFile(f), null);
            ExifInterface exif = new ExifInterface(f.getAbsolutePath());
            float rotar = 0;
            boolean voltear = false;

            switch (exif.getAttributeInt(
                    ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL)) {

                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotar = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotar = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotar = -90;
                    break;
                case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                    rotar = 0;
                    voltear = true;
                    break;
                case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                    rotar = 180;
                    voltear = true;
                    break;
                case ExifInterface.ORIENTATION_TRANSPOSE:
                    rotar = 90;
                    voltear = true;
                    break;
                case ExifInterface.ORIENTATION_TRANSVERSE:
                    rotar = -90;
                    voltear = true;
                    break;
                case ExifInterface.ORIENTATION_NORMAL:
                default:
                    rotar = 0;
                    break;
            }

            rotarFoto(rotar, path, voltear);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Prepares each source's result for confirmation. Most branches check the size against
     * MAX_BYTE_FILE, set path_to_file and real_uri for the later copy, build a preview bitmap, and
     * set enviarOk, mCopyToDestiny and mAddPrefix. The confirmation fragment replaces the
     * selection fragment only when enviarOk and sendImageOutput hold and a preview exists;
     * otherwise the selection screen stays. A non-OK result clears enviarOk and shows nothing.
     */
    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        Log.d(TAG, "PATH TO FILE = " + path_to_file);
        Bitmap bmp = null;
        boolean isImage = false;
        if (result == Activity.RESULT_OK) {
            boolean sendImageOutput = false;

            // Any result other than TAKE_PICTURE is handled as a photo while mOptionSelected still
            // holds TAKE_PICTURE. The capture paths, the gallery and file choices and retreiveData
            // assign mOptionSelected, so it holds the latest choice.
            if ((request != TAKE_PICTURE) && (mOptionSelected == TAKE_PICTURE)) {
                // Handles the capture like the TAKE_PICTURE case below. It decodes the preview
                // through real_uri, and returns without a preview if that Uri cannot be opened.
                corregirFoto(path_to_file);

                // The size is checked after corregirFoto has re-encoded the photo, so the
                // rewritten file is what gets measured.
                if (new File(path_to_file).length() <= MAX_BYTE_FILE) {
                    isImage = true;
                    sendImageOutput = true;
                    // Si medida mayor a REQUIRED_SIZE, crear un temporal .jpg para manipularlo
                    createTemp(path_to_file, true);

                    try {
                        // real_uri is still the capture's output Uri, which names the original
                        // capture file rather than the temp copy.
                        bmp = getDecodedDemoBitmap(real_uri, false);
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                        return;
                    }

                    // Captures are copied without a timestamp prefix, since their names already
                    // carry one.
                    enviarOk = true;
                    mCopyToDestiny = true;
                    mAddPrefix = false;
                } else {
                    Toast.makeText(FileTransferHTTPActivity.this, R.string.adjunto_file_transfer_error_max_transfer, Toast.LENGTH_LONG).show();
                }
            } else {
                switch (request) {
                    case TAKE_PICTURE:
                        // The photo is turned upright and downsized before the size check, so the
                        // limit applies to the rewritten file.
                        corregirFoto(path_to_file);
                        isImage = true;
                        sendImageOutput = true;

                        if (new File(path_to_file).length() <= MAX_BYTE_FILE) {
                            // Si medida mayor a REQUIRED_SIZE, crear un temporal .jpg para manipularlo
                            createTemp(path_to_file, true);
                            // After createTemp, path_to_file is the temp copy, so the preview is
                            // decoded from it.
                            bmp = getDecodedDemoBitmap(path_to_file);

                            enviarOk = true;
                            mCopyToDestiny = true;
                            mAddPrefix = false;
                        } else {
                            Toast.makeText(FileTransferHTTPActivity.this, R.string.adjunto_file_transfer_error_max_transfer, Toast.LENGTH_LONG).show();
                        }
                        break;
                    case SELECT_PICTURE:
                        // A single image is taken from getData, or from the first ClipData item
                        // when getData is null.
                        ClipData clip = data.getClipData();

                        if ((clip != null) && (clip.getItemCount() > 1)) {
                            // Returns directly with every image, bypassing the confirmation screen
                            // and the size limit.
                            uploadDirectlyImageFromGallery(clip);
                            return;
                        } else {
                            sendImageOutput = true;
                            isImage = true;
                            if (data.getData() != null) {
                                real_uri = data.getData();
                            } else if (clip != null) {
                                real_uri = clip.getItemAt(0).getUri();
                            } else {
                                // With neither a Uri nor ClipData there is nothing to show;
                                // enviarOk keeps its previous value.
                                break;
                            }
                            String ruta = realPath(real_uri);
                            // Without a MediaStore path the size cannot be measured, so the check
                            // is skipped.
                            if ((ruta != null) && (new File(ruta).length() > MAX_BYTE_FILE)) {
                                Toast.makeText(FileTransferHTTPActivity.this, R.string.adjunto_file_transfer_error_max_transfer, Toast.LENGTH_LONG).show();
                            } else {
                                try {
                                    createTemp(real_uri);
                                    // path_to_file ends as the MediaStore path, which is null for
                                    // Uris without one; retornarURLResponseYFinish then copies
                                    // from real_uri instead.
                                    path_to_file = realPath(real_uri);

                                    // With medir true the gallery preview is rotated by EXIF here,
                                    // and the later copy applies the same rotation.
                                    bmp = getDecodedDemoBitmap(real_uri, true);

                                    enviarOk = true;
                                    mCopyToDestiny = true;
                                    // Gallery files get a timestamp prefix when copied.
                                    mAddPrefix = true;
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    enviarOk = false;
                                }
                            }
                        }
                        break;
                    case SELECT_FILE:
                        // Path that FileBrowserActivity returns under 'filePathRet'.
                        path_to_file = data.getStringExtra("filePathRet");
                        Log.d(TAG, "SELECT_FILE: path_to_file = " +  path_to_file);
                        File file = new File(path_to_file);
                        // File.length is 0 for a missing file, so a missing path passes this
                        // check.
                        if (file.length() > MAX_BYTE_FILE) { // File size is too large.
                            Toast.makeText(FileTransferHTTPActivity.this, R.string.adjunto_file_transfer_error_max_transfer, Toast.LENGTH_LONG).show();
                        } else {
                            sendImageOutput = true;

                            real_uri = Uri.fromFile(file);
                            // Set the directory to the current file folder.
                            String parent = file.getParent();
                            if (parent != null) {
                                directory = new File(parent);
                            }
                            mCopyToDestiny = true;
                            mAddPrefix = true;// Add prefix because a file already have a name.

                            // find if it is an image.
                            BitmapFactory.Options bmpFactoryOptions = new BitmapFactory.Options();
                            bmpFactoryOptions.inJustDecodeBounds = true;
                            try {
                                InputStream inputStream = getContentResolver().openInputStream(real_uri);
                                BitmapFactory.decodeStream(inputStream, null, bmpFactoryOptions);
                                if (bmpFactoryOptions.outMimeType != null &&
                                        (bmpFactoryOptions.outMimeType.toLowerCase().contains("image") ||
                                                bmpFactoryOptions.outMimeType.toLowerCase().contains("jpg") ||
                                                bmpFactoryOptions.outMimeType.toLowerCase().contains("png"))) {
                                    isImage = true;
                                } else {
                                    isImage = false;
                                }
                            } catch (FileNotFoundException e) {
                                e.printStackTrace();
                                isImage = false;
                            }

                            // Images get a temp copy and a downsampled preview from the browsed
                            // file; path_to_file becomes the temp copy.
                            if (isImage) {
                                // Si medida mayor a REQUIRED_SIZE, crear un temporal .jpg para manipularlo
                                createTemp(path_to_file, true);
                                try {
                                    bmp = getDecodedDemoBitmap(real_uri, false);
                                } catch (FileNotFoundException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                // A generic file icon serves as the preview, so the confirmation
                                // can still be shown.
                                bmp = BitmapFactory.decodeResource(getResources(), R.drawable.ic_explore_file_file_icon);
                            }

                            enviarOk = true;
                        }
                        break;
                    case RECORD_VIDEO:
                        // The camera wrote to path_to_file, so its length is the recording's size.
                        Log.i(TAG, "Tamano del video: " + new File(path_to_file).length());
                        if (new File(path_to_file).length() > MAX_BYTE_FILE) { // File size is too large.
                            Toast.makeText(FileTransferHTTPActivity.this, R.string.adjunto_file_transfer_error_max_transfer, Toast.LENGTH_LONG).show();
                        } else {
                            sendImageOutput = true;
                            Log.d(TAG, "RECORD_VIDEO " + path_to_file);
                            // A null thumbnail leaves bmp null, and then the confirmation is not
                            // shown.
                            bmp = ThumbnailUtils.createVideoThumbnail(path_to_file, MediaStore.Images.Thumbnails.MINI_KIND);
                            enviarOk = true;
                            // Videos are returned at their capture path without copying;
                            // mAddPrefix keeps its previous value.
                            mCopyToDestiny = false;
                        }
                        break;
                    case RECORD_AUDIO:
                        sendImageOutput = true;
                        bmp = BitmapFactory.decodeResource(getResources(), R.drawable.ic_explore_file_file_icon);
                        // The recorder's Uri replaces the EXTRA_OUTPUT Uri set when recording
                        // started.
                        real_uri = data.getData();

                        try {
                            // createTemp sets path_to_file to a copy in the media folder or the
                            // temp folder, and that copy's size is what gets checked.
                            createTemp(real_uri);

                            File f = new File(path_to_file);
                            if (f.length() > MAX_BYTE_FILE) {
                                Toast.makeText(FileTransferHTTPActivity.this, R.string.adjunto_file_transfer_error_max_transfer, Toast.LENGTH_LONG).show();
                            } else {
                                String audioPath = realPath(real_uri);
                                // real_uri becomes a file Uri of the MediaStore path, or of the
                                // temp copy when there is none.
                                real_uri = Uri.parse("file://" + (audioPath != null ? audioPath : path_to_file));
                                // The final copy targets path_to_file_destiny as long as
                                // mOptionSelected is still RECORD_AUDIO.
                                mCopyToDestiny = true;
                                enviarOk = true;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            enviarOk = false;
                        }
                        break;
                }
            }

            // enviarOk may still be true from an earlier selection. sendImageOutput and bmp are
            // local, so only this result's preview opens the confirmation.
            if (enviarOk) {
                if (sendImageOutput) {
                    if (bmp != null) {
                        boolean isWorkOrder = getIntent().getBooleanExtra(getString(R.string.attach_work_order_file), false);

                        FileTransferConfirmFragment ret;

                        // For audio the fragment shows the name of the recording's output path and
                        // treats the file as a non-image.
                        if (request == RECORD_AUDIO) {
                            ret = (FileTransferConfirmFragment)FileTransferConfirmFragment
                                    .newInstance(bmp, path_to_file_destiny, false,
                                            isWorkOrder, getIntent().getLongExtra(getString(R.string.attach_replace_document_id), -1l));
                        } else {
                            ret = (FileTransferConfirmFragment)FileTransferConfirmFragment
                                    .newInstance(bmp, path_to_file, isImage,
                                            isWorkOrder, getIntent().getLongExtra(getString(R.string.attach_replace_document_id), -1l));
                        }

                        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                        transaction.replace(R.id.fragment_container, ret);
                        // Back returns to the selection fragment.
                        transaction.addToBackStack(null);
                        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                        // commit() throws once the activity's state has been saved, which can
                        // already be the case when a result arrives; allowing state loss avoids
                        // that.
                        transaction.commitAllowingStateLoss();
                        // Saved in the state, so a recreation shows the confirmation title.
                        mTitle = getString(R.string.file_transfer_confirm_title);
                    }
                }
            }
        } else {
            enviarOk = false;
        }
    }

    /**
     * Returns several gallery images at once, without the confirmation screen or the size check.
     * On the UI thread it first calls startUpload on the selection fragment. In the background it
     * resolves each Uri to a MediaStore path and, when mCopyToDestiny is already set, copies each
     * one as an image using mAddPrefix as it stands, since this path sets neither flag. The result
     * is set and the activity finished back on the UI thread.
     */
    private void uploadDirectlyImageFromGallery(ClipData clip) {
        (new AsyncTask<ClipData, Void, Void>() {
            String[]    paths_to_file;
            String[]    uris;
            String[]    names;
            ClipData    mClip;
            Intent      retIntent = new Intent();

            @Override
            protected void onPreExecute() {
                // Found by the tag given in onCreate.
                FileTransferDialogFragment fragment = (FileTransferDialogFragment) FileTransferHTTPActivity.this.getSupportFragmentManager().findFragmentByTag("FILE_TRANSFER");

                fragment.startUpload();
            }

            @Override
            protected Void doInBackground(ClipData... clip) {
                // To wait for the UI to be updated.
                try {
                    Thread.sleep(250);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                mClip = clip[0];

                // All three arrays match the clip size, so indices stay aligned with the clip's
                // items.
                paths_to_file = new String[mClip.getItemCount()];
                uris = new String[mClip.getItemCount()];
                names = new String[mClip.getItemCount()];

                try {
                    retIntent.putExtra("removePrefix", mAddPrefix);
                    for (int i = 0; i < mClip.getItemCount(); i++) {
                        uris[i] = mClip.getItemAt(i).getUri().toString();

                        paths_to_file[i] = realPath(mClip.getItemAt(i).getUri());
                        // Items without a MediaStore path keep only their Uri; their path and name
                        // entries stay null.
                        if (paths_to_file[i] == null) {
                            continue;
                        }
                        if (mCopyToDestiny) {
                            // Copying decodes full images on this background thread, one at a
                            // time.
                            paths_to_file[i] = copyFileToDestinyFromPath(mAddPrefix, paths_to_file[i], true);
                        }
                        // The name is the last path segment, e.g. '<millis>_photo.jpg' after a
                        // prefixed copy.
                        names[i] = paths_to_file[i].split("/")[paths_to_file[i].split("/").length - 1];
                    }
                } catch (IOException e) {
                    // An IOException ends the loop. The items after it keep null paths and names,
                    // but the result is still RESULT_OK.
                    e.printStackTrace();
                }

                if (mClip.getItemCount() == 1) {
                    paths_to_file[0] = path_to_file;
                    uris[0] = (real_uri != null) ? real_uri.toString() : null;
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void s) {
                // Runs on the UI thread after every copy has finished.
                retIntent.putExtra(URL_PATH, paths_to_file);
                retIntent.putExtra(REAL_URI, uris);
                retIntent.putExtra(FILE_NAME, names);
                FileTransferHTTPActivity.this.setResult(RESULT_OK, retIntent);
                FileTransferHTTPActivity.this.finish();
            }
        }).execute(clip);
    }

    /**
     * Replaces path_to_file with the path AFile.escribeFichero returns for a copy of the file in
     * the temp folder. For images the compression value is 100 when either side is at most 512
     * pixels, else the image quality preference: 400 x 3000 gets 100 because of its width, while
     * 2000 x 1500 gets the preference. Non-images pass -1.
     */
    private void createTemp(String pathTemp, boolean isImage) {
        File file = new File(pathTemp);
        name_file = file.getName();

        if(isImage) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;

            BitmapFactory.decodeFile(file.getAbsolutePath(), options);

            int compre = 0;
            String listOpt = PreferenceManager.getDefaultSharedPreferences(this).getString("pref_quality_img_key","100");
            int prefQuality = Integer.parseInt(listOpt);

            if(options.outHeight <= REQUIRED_SIZE || options.outWidth <= REQUIRED_SIZE) {
                compre = 100;
            } else {
                compre = prefQuality;
            }

            Log.d(TAG, "FILE NAME = " + name_file);
            path_to_file = AFile.escribeFichero(file.getAbsolutePath(), name_file, URL_FOLDER + "/temp/", compre);
        } else {
            path_to_file = AFile.escribeFichero(file.getAbsolutePath(), name_file, URL_FOLDER + "/temp/", -1);
        }
    }

    /**
     * Uri variant. Without a MediaStore path, the bytes are read from the Uri's path as a file, or
     * else through the content resolver. They are copied to media/download as '<millis>_<name>',
     * and that copy becomes path_to_file. With a MediaStore path the file goes through
     * AFile.escribeFichero like the path variant, with the same compression rule.
     */
    private void createTemp(Uri uri) throws IOException {
        if (realPath(uri) == null) {
            // if we can open uri as file, copy file
            InputStream in;
            String lastPath;

            try {
                // A file Uri whose path exists opens directly; when the path cannot be opened, the
                // catch falls back to the MediaStore path or the content resolver.
                String path = uri.getPath();
                in = new FileInputStream(path);
                lastPath = uri.getLastPathSegment();
            } catch (FileNotFoundException e) {
                String path = realPath(uri);

                if (path == null) {
                    try {
                        in = getContentResolver().openInputStream(uri);
                        // Display name from the provider, or 'unknown' when there is none.
                        lastPath = getFileNameSpecial(uri);
                    } catch (FileNotFoundException e1) {
                        // Wrapped as an IOException so the callers' catch blocks clear enviarOk.
                        throw new IOException("Imposible leer el archivo origen: " + e1.getMessage());
                    }
                } else {
                    in = new FileInputStream(path);
                    lastPath = Uri.parse(path).getLastPathSegment();
                }
            }

            // Keeps only the final element, e.g. 'dir/report.pdf' becomes 'report.pdf'.
            lastPath = fileNameOnly(lastPath);
            // Same folder as URL_FOLDER + FOLDER_IMG, built again from the environment.
            String target = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM) + "/" + getString(R.string.app_name) + "/" + FOLDER_IMG + String.valueOf(System.currentTimeMillis()) + "_" + lastPath;
            OutputStream out = new FileOutputStream(target);

            // Copy the bits from input stream to output stream
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            in.close();
            out.close();

            path_to_file = target;
            return;
        }

        // Here name_file is the full MediaStore path, while the path variant passes just the file
        // name.
        name_file = new File(realPath(uri)).getPath();
        int compre = 0;
        String listOpt = PreferenceManager.getDefaultSharedPreferences(this).getString("pref_quality_img_key","100");
        int prefQuality = Integer.parseInt(listOpt);

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;

        BitmapFactory.decodeFile(name_file, options);
        if(options.outHeight <= REQUIRED_SIZE || options.outWidth <= REQUIRED_SIZE) {
            compre = 100;
        } else {
            compre = prefQuality;
        }

        String rutaReal = realPath(uri);
        // The first argument is the parent folder of the MediaStore path, e.g. '/x/y' for
        // '/x/y/a.jpg'.
        path_to_file = AFile.escribeFichero(rutaReal.substring(0, rutaReal.lastIndexOf("/")), name_file, URL_FOLDER + "/temp/", compre);
    }

    /**
     * Final path element of name, or null for null; e.g. 'a/b/c.jpg' gives 'c.jpg'.
     */
    private static String fileNameOnly(String name) {
        if (name == null) {
            return null;
        }
        return new File(name).getName();
    }

    /**
     * Uri under which a capture app writes the file at path: from Android 7 on the file
     * provider's, with read and write granted on the intent; before that a file Uri.
     */
    private Uri outputUri(Intent intent, String path) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // The authority is the package name plus '.utils', which has to match a FileProvider
            // declared for this app.
            Uri uri = FileProvider.getUriForFile(this, (getApplicationContext().getPackageName() + ".utils"), new File(path));
            // setFlags replaces any flags set earlier on the intent.
            intent.setFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            return uri;
        }
        return Uri.fromFile(new File(path));
    }

    /**
     * Display name of a content Uri from OpenableColumns.DISPLAY_NAME, or 'unknown' when the query
     * gives no cursor or has no such column.
     */
    private String getFileNameSpecial(Uri uri) { //if uri is content
        Cursor returnCursor = getContentResolver().query(uri, null, null, null, null);

        String fileNameSpecial = "unknown";
        if (returnCursor != null) {
            returnCursor.moveToFirst();
            int nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
            if (nameIndex >= 0) {
                fileNameSpecial = returnCursor.getString(nameIndex);
            }
            returnCursor.close();
        }
        return fileNameSpecial;
    }

    /**
     * File path stored in the MediaStore DATA column for uri. Returns null when the query gives no
     * cursor or no row, when the provider lacks the column, or when access is refused. Each call
     * runs a new query, including calls from the background gallery task.
     */
    private String realPath(Uri uri) {
        String[] proyection = {MediaStore.Images.Media.DATA};
        String result;

        Cursor cursor = getContentResolver().query(uri, proyection, null, null, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                    result = cursor.getString(column_index);
                } else {
                    result = null;
                }
                Log.d(TAG, "realPath res = " + result);
                cursor.close();
            } catch (IllegalArgumentException | SecurityException e) {
                e.printStackTrace();
                return null;
            }
        } else {
            result = null;
        }
        return result;
    }

    /**
     * Preview decode at a power-of-two sample size, so both sides end at most 512. Example: 4000 x
     * 3000 halves to 2000 x 1500, 1000 x 750 and 500 x 375, so inSampleSize is 8. A file that
     * cannot be decoded reports 0 x 0, keeps scale 1 and returns null.
     */
    private Bitmap getDecodedDemoBitmap(String path) {
        int currentWidth = 0, currentHeight = 0, scale = 1;

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);

        currentWidth = options.outWidth;
        currentHeight = options.outHeight;

        while (currentWidth > REQUIRED_SIZE || currentHeight > REQUIRED_SIZE) {
            currentWidth /= 2;
            currentHeight /= 2;
            scale *= 2;
        }

        options.inJustDecodeBounds = false;
        options.inSampleSize = scale;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * Uri variant with the same sampling; with medir the preview is also turned upright by EXIF.
     * Each pass opens a fresh stream, because a decoded stream cannot be rewound. A
     * FileNotFoundException from the first open, or from the plain branch, reaches the caller,
     * while IOExceptions in the medir branch return null.
     */
    private Bitmap getDecodedDemoBitmap(Uri uri, boolean medir) throws FileNotFoundException {

        int currentWidth = 0, currentHeight = 0, scale = 1;

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        InputStream iStream = getContentResolver().openInputStream(uri);
        BufferedInputStream bufferedInputStream = new BufferedInputStream(iStream);
        BitmapFactory.decodeStream(bufferedInputStream, null, options);
        AFile.closeQuietly(bufferedInputStream);

        currentWidth=options.outWidth;
        currentHeight=options.outHeight;

        while (currentWidth > REQUIRED_SIZE || currentHeight > REQUIRED_SIZE) {
            currentWidth /= 2;
            currentHeight /= 2;
            scale *= 2;
        }

        options.inJustDecodeBounds = false;
        options.inSampleSize = scale;

        if (medir) {
            Matrix matrix = new Matrix();
            try {
                // EXIF comes from the file path URIUtilities resolves when it is non-empty, else
                // from a new stream of the Uri.
                String filePath = URIUtilities.getRealPathFromURI(this, uri);
                ExifInterface exif;
                if (filePath != null && !filePath.equals("")) {
                    exif = new ExifInterface(new File(filePath).getAbsolutePath());
                } else {
                    InputStream exifStream = getContentResolver().openInputStream(uri);
                    try {
                        exif = new ExifInterface(exifStream);
                    } finally {
                        AFile.closeQuietly(exifStream);
                    }
                }

                switch (exif.getAttributeInt(
                        ExifInterface.TAG_ORIENTATION,
                        ExifInterface.ORIENTATION_NORMAL)) {
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        matrix.postRotate(90);
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        matrix.postRotate(180);
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        matrix.postRotate(-90);
                        break;
                    case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                        matrix.postScale(-1, 1);
                        break;
                    case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                        matrix.postRotate(180);
                        matrix.postScale(-1, 1);
                        break;
                    case ExifInterface.ORIENTATION_TRANSPOSE:
                        matrix.postRotate(90);
                        matrix.postScale(-1, 1);
                        break;
                    case ExifInterface.ORIENTATION_TRANSVERSE:
                        matrix.postRotate(-90);
                        matrix.postScale(-1, 1);
                        break;
                    case ExifInterface.ORIENTATION_NORMAL:
                    default:
                        break;
                }
                InputStream iStreamRotat = getContentResolver().openInputStream(uri);
                BufferedInputStream bufferedInputStreamRotat = new BufferedInputStream(iStreamRotat);
                Bitmap decodedRotat = BitmapFactory.decodeStream(bufferedInputStreamRotat, null, options);
                AFile.closeQuietly(bufferedInputStreamRotat);
                // The crop uses the width and height from the halving loop, the expected size of
                // the sampled decode, before the matrix is applied.
                return Bitmap.createBitmap(decodedRotat, 0, 0, currentWidth, currentHeight, matrix, true);
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        } else {
            BufferedInputStream bufferedInputStreamPlain = new BufferedInputStream(getContentResolver().openInputStream(uri));
            Bitmap decodedPlain = BitmapFactory.decodeStream(bufferedInputStreamPlain, null, options);
            AFile.closeQuietly(bufferedInputStreamPlain);
            return decodedPlain;
        }
    }
}
