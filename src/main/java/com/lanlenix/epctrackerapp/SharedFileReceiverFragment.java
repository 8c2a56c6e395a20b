/*
 * Receives content shared from other apps through a send intent, lets the user pick an incidence
 * or an activity from two synced tab-and-pager lists, and attaches the content to that item.
 * onCreate sorts the intent into an EntityType and keeps the text or stream URI. A selection
 * callback then stores the item's ids and room type, checks storage permission and calls
 * uploadDocument. Images and files are copied into a download folder under DCIM, saved as document
 * rows through the content provider, uploaded when the connection preference allows, and the
 * item's detail screen opens; text instead goes to a chat-or-comment dialog. Boolean flags survive
 * pauses and rotation so onResume can rebuild whichever dialog was open.
 */
package com.lanlenix.epctrackerapp;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.TabHost;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.lanlenix.epctrackerapp.filetransferhttp.explorerfile.AFile;
import com.lanlenix.epctrackerapp.providers.EPCTrackerContentProvider;
import com.lanlenix.epctrackerapp.services.XMPPService;
import com.lanlenix.epctrackerapp.sqlite.DBActivity;
import com.lanlenix.epctrackerapp.sqlite.DBIncidence;
import com.lanlenix.epctrackerapp.utils.ConnectionDetector;
import com.lanlenix.epctrackerapp.utils.DateFormat;
import com.lanlenix.epctrackerapp.utils.DocumentUtils;
import com.lanlenix.epctrackerapp.utils.FragmentUtils;
import com.lanlenix.epctrackerapp.utils.QueuedMessage;
import com.lanlenix.epctrackerapp.utils.UtilUsuario;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

/**
 * Implements tabs by TabHost and ViewPager.
 */
public class SharedFileReceiverFragment extends FragmentActivity
        implements TabHost.OnTabChangeListener, ViewPager.OnPageChangeListener,
        IncidenceListSelectorFragment.OnIncidenceSelectedListener,
        ActivityListSelectorFragment.OnActivitySelectedListener{

    /**
     * Longest file name kept by the two copy methods before truncation; the millisecond prefix is
     * added after this check, so the final stored name is longer.
     */
    private static final int MAX_FILE_NAME_SIZE = 64;
    /**
     * Request code for the login screen started from onCreate; onActivityResult matches on it to
     * either finish or start the XMPP service.
     */
    private static final int RC_MUST_LOGIN = 22;
    /**
     * Tab strip whose index mirrors the pager page: both list incidences at index 0 and activities
     * at index 1.
     */
    private TabHost mTabHost;
    private ViewPager mViewPager;
    /**
     * Tab metadata keyed by tag, filled in initialiseTabHost.
     */
    private HashMap<String, TabInfo> mapTabInfo = new HashMap<String, TabInfo>();
    /**
     * Dialog references are dropped in onPause, while the matching mShowing flags below are kept
     * and saved so the dialog can be rebuilt later.
     */
    private AlertDialog mChatCommentDialog;
    /**
     * Each flag is set when its dialog is built and cleared when the user picks an option;
     * onResume checks them in the order chat, override, update, permissions and rebuilds only the
     * first that is true.
     */
    private boolean mShowingChatCommentDialog;
    private boolean mShowingOverrideDocumentDialog;
    private boolean mShowingUpdateDocumentDialog;
    private boolean mShowingNoPermissionsDialog;
    /**
     * Text to share: the plain text, or for a link the subject and text joined as HTML in
     * onCreate.
     */
    private String texto_compartir;
    private AlertDialog mOverrideDocumentDialog;
    private AlertDialog mUpdateDocumentDialog;
    private AlertDialog mNoPermissionsDialog;

    /**
     * Stream URI of the shared content, used for images, PDFs and other files alike.
     */
    private Uri mImageToSendUri;
    /**
     * Whether the selected item is an incidence or an activity; it picks the provider columns, the
     * detail screen and the upload room type.
     */
    private QueuedMessage.RoomType mRoomType;
    /**
     * Kind of shared content, chosen from the MIME type in onCreate; uploadDocument switches on
     * it.
     */
    private EntityType typeEntity;
    /**
     * Local id of the chosen incidence or activity, boxed because it is null until a list
     * selection arrives; it is saved as 0 while still null.
     */
    private Long mIdLocal;
    /**
     * Value returned by the source lookup for the selected item, passed to the detail, chat and
     * comment screens as its source id.
     */
    private long mSource_id;
    /**
     * Project of the selected item, forwarded to every upload call.
     */
    private int mIdProject;
    private static final String TAG = "SharedFileReceiver";

    /**
     * LINK and TEXT_PLAIN both lead to the chat-or-comment dialog; IMAGE ends on the gallery page,
     * PDF and OTHER on the documents page.
     */
    private enum EntityType{
        IMAGE,
        LINK,
        TEXT_PLAIN,
        PDF,
        OTHER
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Initialize the Tab Host
        initialiseTabHost(savedInstanceState);
        // On recreation the dialog flags and the selection are restored before the pager exists,
        // so onResume can bring back the dialog that was showing.
        if (savedInstanceState != null) {
            mTabHost.setCurrentTabByTag(savedInstanceState.getString("tab")); //set the tab as per the saved state
            mShowingChatCommentDialog = savedInstanceState.getBoolean("dialogo_chat_comentario");
            mShowingOverrideDocumentDialog = savedInstanceState.getBoolean("dialogo_override");
            mShowingUpdateDocumentDialog = savedInstanceState.getBoolean("dialogo_update");
            mShowingNoPermissionsDialog = savedInstanceState.getBoolean("dialogo_permiso");
            texto_compartir = savedInstanceState.getString("texto_compartir");
            // Gives 0, not null, when no item had been chosen before saving, since the id was then
            // stored as 0.
            mIdLocal = savedInstanceState.getLong("id");
            mIdProject = savedInstanceState.getInt("mIdProject");
            // Only a non-null saved name is turned back into the enum, because valueOf throws on
            // null.
            typeEntity = savedInstanceState.getString("typeEntity") != null ? EntityType.valueOf(savedInstanceState.getString("typeEntity")) : null;
            // A missing or null saved room type falls back to ACTIVITY, since Bundle.getString
            // returns the default in both cases.
            mRoomType = QueuedMessage.RoomType.valueOf(savedInstanceState.getString("actividadOincidencia",QueuedMessage.RoomType.ACTIVITY.name()));
        }
        // Initialize ViewPager
        intialiseViewPager();

        // Only ACTION_SEND with a MIME type is handled; any other launch closes the screen at
        // once.
        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();

        if (Intent.ACTION_SEND.equals(action) && type != null) {
            if ("text/plain".equals(type)) {
                String sharedSubject = intent.getStringExtra(Intent.EXTRA_SUBJECT);
                String sharedText = intent.getStringExtra(Intent.EXTRA_TEXT);
                // A subject next to the text marks a link. For example subject "Foo" and text
                // "bar" give "Foo&nbsp;-&nbsp;bar&nbsp;", HTML joined with non-breaking spaces.
                if (sharedSubject != null){ //asumimos que es un link
                    texto_compartir = sharedSubject +"&nbsp;-&nbsp;"+ sharedText + "&nbsp;";
                    typeEntity = EntityType.LINK;
                }else{
                    texto_compartir = sharedText;
                    typeEntity = EntityType.TEXT_PLAIN;
                }
            } else if (type.startsWith("image/")) {
                // Image, PDF (any type containing "pdf") and all other streams are read from
                // getData first and then from EXTRA_STREAM; if both are absent, typeEntity is not
                // set by this intent.
                Uri imageUri = intent.getData();
                if (imageUri == null) {
                    imageUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                }
                if (imageUri != null)  {
                    mImageToSendUri = imageUri;
                    typeEntity = EntityType.IMAGE;
                }
            } else if (type.contains("pdf")) {
                Uri pdfUri = intent.getData();
                if (pdfUri == null) {
                    pdfUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                }
                if (pdfUri != null)  {
                    mImageToSendUri = pdfUri;
                    typeEntity = EntityType.PDF;
                }
            } else { //cualquier otro tipo que no sea img, texto o pdf
                Uri newUri = intent.getData();
                if (newUri == null) {
                    newUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                }
                if (newUri != null)  {
                    mImageToSendUri = newUri;
                    typeEntity = EntityType.OTHER;
                }
            }

            //compruebo si esta logueado
            SharedPreferences preferences = getSharedPreferences(getString(R.string.PREFERENCES_EPCTRACKER), MODE_PRIVATE);
            // The login check runs after the content is classified, so the shared data is already
            // held when the login screen returns.
            boolean logged = preferences.getBoolean(getString(R.string.logged), false);
            if (!logged) {
                Log.i(TAG, "Usuario no esta logueado. Hacemos que se loguee.");
                //pedimos que se loguee
                Intent i = new Intent(this, ActivityLogin.class);
                i.putExtra(getString(R.string.login_request), "true");
                // The answer arrives in onActivityResult while this activity stays underneath with
                // its pick lists.
                startActivityForResult(i,RC_MUST_LOGIN);
            }
        }else {
            finish();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.v(TAG, "onStart");
    }
    @Override
    public void onStop() {
        super.onStop();
        Log.v(TAG, "onStop");
    }

    @Override
    protected void onResume() {
        // Rebuilds the dialog that was open before a pause. For the chat dialog the selection
        // callback is replayed, which repeats the source lookup and permission check before
        // uploadDocument shows the dialog again.
        if (mShowingChatCommentDialog){
            switch (mRoomType){
                case ACTIVITY:
                    onActivitySelected(mIdLocal,mIdProject);
                    break;
                case INCIDENCE:
                    onIncidenceSelected(mIdLocal,mIdProject);
                    break;
                default:
                    break;
            }
        }else if (mShowingOverrideDocumentDialog){
            createDocumentOverrideDialog();
        }else if (mShowingUpdateDocumentDialog) {
            createSelectingDocumentToUpdateDialog();
        }else if (mShowingNoPermissionsDialog){
            createNoPermissionsDialog();
        }
        super.onResume();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelling login ends the share flow; success stores the database values and starts the
        // XMPP service with the boot action.
        if (requestCode == RC_MUST_LOGIN){
            if (resultCode == RESULT_CANCELED){
                finish();
            }else if (resultCode ==  RESULT_OK){
                PrincipalView.storeDBValues(this);
                //arranco el servicio XMPP
                Intent xmppServiceIntent = new Intent(this, XMPPService.class);
                xmppServiceIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                xmppServiceIntent.setAction(getString(R.string.bootAction));
                startService(xmppServiceIntent);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        // Saves the tab, the dialog flags and the selection together, so a rotation in the middle
        // of a dialog keeps the user's choices.
        outState.putString("tab", mTabHost.getCurrentTabTag());
        outState.putBoolean("dialogo_chat_comentario",mShowingChatCommentDialog);
        outState.putString("texto_compartir",texto_compartir);
        // A null id is stored as 0 because putLong takes a primitive.
        outState.putLong("id",null != mIdLocal?mIdLocal:0);
        outState.putBoolean("dialogo_override",mShowingOverrideDocumentDialog);
        outState.putBoolean("dialogo_update",mShowingUpdateDocumentDialog);
        outState.putBoolean("dialogo_permiso",mShowingNoPermissionsDialog);
        outState.putInt("mIdProject",mIdProject);
        outState.putString("typeEntity",null != typeEntity?typeEntity.name(): null);
        outState.putString("actividadOincidencia",null != mRoomType?mRoomType.name(): null);
        super.onSaveInstanceState(outState);
    }

    private void intialiseViewPager() {

        // Page order must match the tab order set in initialiseTabHost, incidences first and
        // activities second, because the two listeners copy indices across unchanged.
        List<Fragment> fragments = new Vector<Fragment>();
        fragments.add(Fragment.instantiate(this, IncidenceListSelectorFragment.class.getName()));
        fragments.add(Fragment.instantiate(this, ActivityListSelectorFragment.class.getName()));

        SharedFileReceiverPagerAdapter sharedAgendaPagerAdapter = new SharedFileReceiverPagerAdapter(super.getSupportFragmentManager(), fragments);
        mViewPager = (ViewPager) super.findViewById(R.id.viewpager);
        mViewPager.setAdapter(sharedAgendaPagerAdapter);
        // Page changes reach onPageSelected, which keeps the tab strip in step.
        mViewPager.addOnPageChangeListener(this);
    }

    /**
     * Initialise the Tab Host.
     */
    private void initialiseTabHost(Bundle args) {
        // Each tab gets an empty placeholder view from TabFactory; the visible lists live in the
        // ViewPager.
        mTabHost = (TabHost) findViewById(android.R.id.tabhost);
        mTabHost.setup();
        TabInfo tabInfo;
        TabHost.TabSpec tabSpec;

        //incidencias
        tabSpec = mTabHost.newTabSpec("Tab1");
        tabSpec.setIndicator(getString(R.string.incidence_title_plural));
        tabInfo = new TabInfo("Tab1", IncidenceListSelectorFragment.class, args);
        SharedFileReceiverFragment.AddTab(this, mTabHost, tabSpec, tabInfo);
        this.mapTabInfo.put(tabInfo.tag, tabInfo);

        //tareas
        tabSpec = mTabHost.newTabSpec("Tab2");
        tabSpec.setIndicator(getString(R.string.activity_title_plural));
        tabInfo = new TabInfo("Tab2", ActivityListSelectorFragment.class, args);
        SharedFileReceiverFragment.AddTab(this, mTabHost, tabSpec, tabInfo);
        this.mapTabInfo.put(tabInfo.tag, tabInfo);

        // The listener is attached only after both tabs exist, so adding the tabs does not reach
        // onTabChanged.
        mTabHost.setOnTabChangedListener(this);
    }

    /**
     * Add Tab content to the Tabhost
     */
    private static void AddTab(SharedFileReceiverFragment activity, TabHost tabHost, TabHost.TabSpec tabSpec, TabInfo tabInfo) {
        // The factory supplies the tab's empty content view.
        tabSpec.setContent(activity.new TabFactory(activity));
        tabHost.addTab(tabSpec);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // Mirrors a swipe onto the tab strip with the same index.
        mTabHost.setCurrentTab(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onTabChanged(String tabId) {
        // mViewPager is still null when onCreate restores the saved tab, because initialiseTabHost
        // and setCurrentTabByTag run before intialiseViewPager.
        int pos = this.mTabHost.getCurrentTab();
        if (mViewPager != null) {
            this.mViewPager.setCurrentItem(pos);
        }
    }

    @Override
    public void onIncidenceSelected(Long idLocal, int idProject) {
        // Records the chosen incidence, looks up its source id and sets the room type, then goes
        // on through the permission check to uploadDocument.
        this.mIdLocal = idLocal;
        this.mSource_id = DBIncidence.lookupSourceIncident(getContentResolver(), idLocal);
        Log.d(TAG, "onIncidenceSelected"+idLocal);
        this.mIdProject = idProject;
        mRoomType = QueuedMessage.RoomType.INCIDENCE;
        requestDiskAccessPermission();
    }

    private void requestDiskAccessPermission() {
        // Only write access is checked. When it is already granted the upload goes ahead at once;
        // otherwise onRequestPermissionsResult continues under request code 10007.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted: request the permission
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE},
                    10007);
        } else {
            // Permission has already been granted
            uploadDocument();
        }
    }

    private void uploadDocument(){
        // Dispatches on the kind of shared content. Images are always added as new gallery
        // documents; PDFs and other files ask whether to create or overwrite when the item already
        // has non-image documents; text opens the chat-or-comment dialog.
        switch (typeEntity){
            case IMAGE :
                if (mRoomType == QueuedMessage.RoomType.INCIDENCE) {
                    sharedDocumentIncidence(true);
                } else {
                    sharedDocumentActivity(true);
                }
                // Runs after the copy and insert, so the detail screen opens once the document row
                // exists; this call also finishes the activity.
                sendIntentToDetail(true);
                break;
            case PDF:
            case OTHER :
                // With no existing non-image documents there is nothing to overwrite, so a new
                // document is created directly.
                if (thereAreNonGalleryDocuments()) {
                    createDocumentOverrideDialog();
                } else {
                    if (mRoomType == QueuedMessage.RoomType.INCIDENCE) {
                        sharedDocumentIncidence(false);
                    } else {
                        sharedDocumentActivity(false);
                    }
                    sendIntentToDetail(false);
                }
                break;
            case LINK : //si es un link por defecto es texto
            case TEXT_PLAIN :
                createDialogChatComment();
                break;
            default:
                break;
        }
    }

    /**
     * Only the first result is read, which is the write permission listed first in the request; a
     * denial or empty result shows the permissions dialog whatever the request code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String permissions[], @NonNull int[] grantResults) {
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (requestCode == 10007){
                uploadDocument();
            }
        } else {
            // permiso denegado
            createNoPermissionsDialog();
        }
    }


    private void createNoPermissionsDialog() {
        // The flag is set first so onResume rebuilds this dialog if the activity pauses while it
        // is showing.
        this.mShowingNoPermissionsDialog = true;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.error_invalid_permissions_disk_access));
        builder.setCancelable(false);
        //click en el botón positivo
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int pos) {
                mShowingNoPermissionsDialog = false;
                // OK opens this app's system settings page so storage access can be granted there;
                // this activity stays open behind it.
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.fromParts("package", getPackageName(), null);
                intent.setData(uri);
                startActivity(intent);
            }
        });
        // Cancelling, for example by tapping outside, ends the share flow.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                mShowingNoPermissionsDialog = false;
                finish();
            }
        });
        mNoPermissionsDialog = builder.create();
        mNoPermissionsDialog.setCanceledOnTouchOutside(true);
        mNoPermissionsDialog.show();
    }

    private void shareUpdateDocument(Long id_local_doc_update) {
        // Overwrites an existing document row with a fresh copy of the shared file. The copy is
        // made first; a null destination means copying failed and the screen closes.
        String destino = null;
        try {
            destino = copyOtherFilesToDestiny(mImageToSendUri);
            if (destino == null){
                finish();
                return;
            }
            // Compares the text after the last dot of the old and new paths. For example old
            // ".../123_plan.pdf" and new ".../456_plan.docx" give "pdf" and "docx", so the update
            // is refused with a toast.
            String rutaVieja[] = documentPathFromId(id_local_doc_update).split("\\.");
            String rutaNueva[] = destino.split("\\.");
            String extensionVieja = rutaVieja[rutaVieja.length-1];
            String extensionNueva = rutaNueva[rutaNueva.length-1];

            // The check applies only when the new path contains a dot; a differing extension stops
            // before the row is changed.
            if (destino.contains(".")
                    && !extensionVieja.equalsIgnoreCase(extensionNueva)) {

                Toast.makeText(this, R.string.different_extension_doc, Toast.LENGTH_LONG).show();
                return;
            }

            // The row keeps its id and gets the new local path, date and author; it is flagged
            // dirty and pending upload, and its remote path is cleared.
            ContentValues updateValues = new ContentValues();
            updateValues.put("FLAGDOCUMENTOOFFLINE", 1);
            updateValues.put("RUTADOCUMENTO", destino);
            updateValues.put("FECHADOCUMENTO", DateFormat.getNow());
            updateValues.put("DOCUNUEVO", 0);
            updateValues.put("FLAGPENDIENTESUBIR", 1);
            updateValues.putNull("RUTAREMOTA");
            updateValues.put("FLAGDIRTY", 1);
            updateValues.put("AUTORDOCUMENTO", UtilUsuario.getIDUsuario(this));
            getContentResolver().update(EPCTrackerContentProvider.CONTENT_URI_DOCUMENT, updateValues, "_id = ?", new String[]{id_local_doc_update.toString()});
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(this, R.string.toast_msg_shared_file_error, Toast.LENGTH_SHORT).show();
            return;
        }
        //compruebo si por la configuración se permite enviar por wifi o por datos
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Upload rule shared by the three save methods: with an internet connection, "1" (also the
        // default) uploads on any network, "0" uploads only over Wi-Fi, and any other value skips
        // the upload here. Since && binds tighter than ||, the Wi-Fi test applies only to "0".
        String key = preferences.getString("connection_document_key", "1");
        ConnectionDetector connectionDetector = new ConnectionDetector(this);

        if (connectionDetector.isConnectingToInternet()) {
            if (key.equals("1") || key.equals("0") && connectionDetector.isConnectedByWifi()) {
                // The existing row id is passed as the document id, so the upload targets the
                // updated row.
                DocumentUtils.uploadSingleFile(id_local_doc_update.toString(), destino, this, mRoomType, mIdLocal,null,mIdProject);
            }
        }else {
            Log.d(TAG, "Puede que no est\ufffd conectado a internet o el archivo no se haya podido ubicar el archivo a transferir");
        }
    }

    /**
     * Copies the shared file, inserts a new document row linked to the selected incidence, and
     * uploads it under the same network rule as shareUpdateDocument. esImagen picks the copy
     * method and the MULTIMEDIA value.
     */
    private void sharedDocumentIncidence(boolean esImagen) {
        String destino = null;
        String uriServer = null;
        try {
            if (esImagen){
                destino = copyFileToDestiny(mImageToSendUri);
            } else {
                destino = copyOtherFilesToDestiny(mImageToSendUri);
            }
            if (destino == null){
                finish();
                return;
            }
            ContentValues values = new ContentValues();
            values.put("FLAGDOCUMENTOOFFLINE", 1);
            values.put("RUTADOCUMENTO", destino);
            values.put("FECHADOCUMENTO", DateFormat.getNow());
            values.put("DOCUNUEVO", 0);
            values.put("MULTIMEDIA", esImagen? 1 : 0);
            values.put("AUTORDOCUMENTO", UtilUsuario.getIDUsuario(this));
            values.put("FLAGDIRTY", 1);
            // The preview name is the stored file name without its numeric prefix.
            values.put("RUTAPREVIEWDOCUMENTO", getNameWithoutPrefix(destino));
            values.put("CODINCIDENCIAASOCIADA", mIdLocal);

            // The source column is filled only when the lookup finds the incidence.
            Long source = DBIncidence.lookupSourceIncident(getContentResolver(), mIdLocal);
            if (DBIncidence.INCIDENT_NOT_FOUND.longValue() != source.longValue()){
                values.put("CODINCIDENCIAASOCIADASOURCE", source);
            }
            values.put("FLAGPENDIENTESUBIR", 1);
            Uri newDocumentUri = getContentResolver().insert(EPCTrackerContentProvider.CONTENT_URI_DOCUMENT, values);
            // The last segment of the inserted row's URI is its new id, used as the document id
            // for the upload.
            uriServer = newDocumentUri.getLastPathSegment();

        } catch (IOException e) {
            // After a copy or insert failure uriServer stays null, so the upload below is skipped
            // and only the log line is written.
            e.printStackTrace();
            Toast.makeText(this, R.string.toast_msg_shared_file_error, Toast.LENGTH_SHORT).show();
        }
        //compruebo si por la configuración se permite enviar por wifi o por datos
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        String key = preferences.getString("connection_document_key", "1");
        ConnectionDetector connectionDetector = new ConnectionDetector(this);

        if (connectionDetector.isConnectingToInternet() && uriServer != null) {
            if (key.equals("1") || key.equals("0") && connectionDetector.isConnectedByWifi()) {
                DocumentUtils.uploadSingleFile(uriServer, destino, this, QueuedMessage.RoomType.INCIDENCE, mIdLocal,null,mIdProject);
            }
        }else {
            Log.d(TAG, "Puede que no est\ufffd conectado a internet o el archivo no se haya podido ubicar el archivo a transferir");
        }
    }

    /**
     * Removes the first underscore-separated part of the file name. For
     * "/x/download/1234_my_file.pdf" the name splits into "1234", "my" and "file.pdf" and is
     * rejoined as "my_file.pdf". The copy methods always add a "<millis>_" prefix, so their paths
     * contain an underscore.
     */
    private String getNameWithoutPrefix(String path) {
        String elementos[] = path.split("/");
        String filename = elementos[elementos.length - 1];
        String parts[] = filename.split("_");
        String nombre = "";
        for (int i = 1; i < parts.length; i++) {
            nombre += parts[i] + "_";
        }
        return nombre.substring(0, nombre.length() - 1);
    }

    /**
     * Copies a non-image shared file into DCIM/<app name>/media/download/ and returns the new
     * path, or null if writing failed. It first tries the URI path as a plain file, then falls
     * back to the content resolver and the provider's display name.
     */
    private String copyOtherFilesToDestiny(Uri mImageToSendUri) throws IOException {
        String fileName = null;
        InputStream in = null;
        String path_origin = null;
        String target = null;
        //creo la carpeta download si no está creada ya de antes
        File downloadDirectory = AFile.escribeArchivo( Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM) + "/" + getString(R.string.app_name) + "/media/download/", ".nomedia");
        downloadDirectory.createNewFile();
        try {
            path_origin = mImageToSendUri.getPath();
            // A source path that resolves inside the app's own data directory is refused with an
            // IOException, which propagates to the caller's catch and its error toast.
            if (path_origin != null && isPrivateAppFile(path_origin)) {
                throw new IOException("Archivo origen no permitido: " + path_origin);
            }
            in = new FileInputStream(path_origin);
            fileName = mImageToSendUri.getLastPathSegment();
        } catch (FileNotFoundException e) { //si no se puede abrir como fichero, se lee a través del content resolver
            in = getContentResolver().openInputStream(mImageToSendUri);
            fileName = getFileNameSpecial(mImageToSendUri);
        }
        // Keeps only the last path segment, so the target name holds no directories.
        fileName = stripDirectories(fileName);

        // Long names are shortened but keep their extension. A 70-character "x...x.pdf" with no
        // underscore keeps 61 base characters plus ".pdf"; with an underscore, everything up to
        // the first one is dropped and 14 more characters are reserved. The clamp keeps longitud
        // between 0 and the base length, so substring stays in range.
        if (fileName.length()>MAX_FILE_NAME_SIZE){
            boolean contain_timestamp = false;
            int longitud = 0;
            if (fileName.contains("_")){
                contain_timestamp = true;
                fileName = fileName.substring(fileName.indexOf("_")+1);
            }
            String rutaVieja[] = fileName.split("\\.");
            String fileExtension = fileName.contains(".") ? rutaVieja[rutaVieja.length-1] : "";
            if (contain_timestamp)
                longitud = MAX_FILE_NAME_SIZE-fileExtension.length()-14;
            else
                longitud = MAX_FILE_NAME_SIZE-fileExtension.length();
            int longitudBase = fileExtension.isEmpty() ? fileName.length() : fileName.length()-fileExtension.length()-1;
            longitud = Math.max(0, Math.min(longitud, longitudBase));
            fileName = fileName.substring(0,longitud)+(fileExtension.isEmpty() ? "" : "."+fileExtension);
        }
        // The millisecond prefix separates copies that share a name; getNameWithoutPrefix removes
        // it again for the preview name.
        target = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM) + "/" + getString(R.string.app_name) + "/media/download/" + System.currentTimeMillis() + "_" + fileName;

        Log.d(TAG, "copyFile target (antes) = " + target);

        File destiny = new File(target);
        OutputStream out = null;
        try {
            destiny.setWritable(true, false);
            out = new FileOutputStream(destiny);
            byte[] buf = new byte[1024];
            int len;
            // Copies in 1 KB chunks until read signals end of stream.
            while ((len = in.read(buf)) > 0)
                out.write(buf, 0, len);
            out.close();
            in.close();
        }
        catch (IOException i){
            // On a write failure the partial file is deleted and null is returned, which makes the
            // caller finish the activity.
            System.out.println("error in creating a file");
            i.printStackTrace();
            AFile.closeQuietly(out);
            destiny.delete();
            Toast.makeText(this, R.string.toast_msg_shared_file_error, Toast.LENGTH_SHORT).show();
            target=null;
        }
        finally {
            // Both streams are closed again here, which also covers the failure path.
            AFile.closeQuietly(in);
            AFile.closeQuietly(out);
        }
        return target;
    }

    /**
     * Canonical paths resolve ".." segments and symbolic links before the prefix test; the added
     * separator means a sibling directory whose name only starts with the data directory's name
     * does not match.
     */
    private boolean isPrivateAppFile(String path) throws IOException {
        String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
        return new File(path).getCanonicalPath().startsWith(dataDir + File.separator);
    }

    /**
     * Image variant of the copy: between the plain-path attempt and the content stream it tries
     * the MediaStore file path, and write errors propagate to the caller instead of giving null.
     */
    private String copyFileToDestiny(Uri uri_imagen_a_enviar) throws IOException {
        String fileName;
        int longitud = 0;
        //creo la carpeta download si no está creada ya de antes
        File downloadDirectory = AFile.escribeArchivo( Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM) + "/" + getString(R.string.app_name) + "/media/download/", ".nomedia");
        downloadDirectory.createNewFile();
        InputStream in;
        String path_origin;
        try {
            path_origin = uri_imagen_a_enviar.getPath();
            if (path_origin != null && isPrivateAppFile(path_origin)) {
                throw new IOException("Archivo origen no permitido: " + path_origin);
            }
            in = new FileInputStream(path_origin);
            fileName = uri_imagen_a_enviar.getLastPathSegment();
        } catch (FileNotFoundException e0) {
            // Second attempt: a filesystem path from the MediaStore DATA column; the content
            // stream is used only when no such path is found.
            path_origin = getRealPathFromURI(uri_imagen_a_enviar);
            if (path_origin == null) {
                try {
                    in = getContentResolver().openInputStream(uri_imagen_a_enviar);
                    fileName = getFileNameSpecial(uri_imagen_a_enviar);
                } catch (FileNotFoundException e1) {
                    // A content stream that cannot be opened is rethrown as a plain IOException,
                    // so the caller shows its error toast.
                    throw new IOException("Imposible leer el archivo origen: " + e1.getMessage());
                }
            } else {
                in = new FileInputStream(path_origin);
                fileName = Uri.parse(path_origin).getLastPathSegment();
            }
        }
        fileName = stripDirectories(fileName);

        // Same truncation rule as in copyOtherFilesToDestiny, with the same 14-character reserve
        // when an underscore is present.
        if (fileName.length()>MAX_FILE_NAME_SIZE){
            boolean contain_timestamp = false;
            if (fileName.contains("_")){
                contain_timestamp = true;
                fileName = fileName.substring(fileName.indexOf("_")+1);
            }
            String rutaVieja[] = fileName.split("\\.");
            String fileExtension = fileName.contains(".") ? rutaVieja[rutaVieja.length-1] : "";
            if (contain_timestamp)
                longitud = MAX_FILE_NAME_SIZE-fileExtension.length()-14;
            else
                longitud = MAX_FILE_NAME_SIZE-fileExtension.length();
            int longitudBase = fileExtension.isEmpty() ? fileName.length() : fileName.length()-fileExtension.length()-1;
            longitud = Math.max(0, Math.min(longitud, longitudBase));
            fileName = fileName.substring(0,longitud)+(fileExtension.isEmpty() ? "" : "."+fileExtension);
        }
        String target = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM) + "/" + getString(R.string.app_name) + "/media/download/" + System.currentTimeMillis() + "_" + fileName;

        Log.d(TAG, "copyFile path_origin (antes) = "+path_origin);
        Log.d(TAG, "copyFile target (antes) = "+target);

        OutputStream out = null;
        try {
            out = new FileOutputStream(target);
            byte buf[]=new byte[1024];
            int len;
            while((len = in.read(buf))>0){
                out.write(buf,0,len);
            }
            in.close();
            out.close();
        } finally {
            AFile.closeQuietly(in);
            AFile.closeQuietly(out);
        }
        return target;
    }

    /**
     * Returns the DATA column of the first row, or null when the query gives no cursor, no row or
     * no such column.
     */
    private String getRealPathFromURI(Uri contentUri) {
        String res = null;
        String[] proj = { MediaStore.Images.Media.DATA };
        Cursor cursor = getContentResolver().query(contentUri, proj, null, null, null);
        if (cursor != null) {
            if(cursor.moveToFirst()){
                int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                if (column_index >= 0) {
                    res = cursor.getString(column_index);
                }
            }
            cursor.close();
        }
        return res;
    }


    /**
     * Returns the provider's DISPLAY_NAME for the URI, or "unknown" when no row or column is
     * available.
     */
    private String getFileNameSpecial(Uri uri) {

        String result = "unknown";

        Cursor cursor = getContentResolver().query(uri,null,null,null,null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                int columna_nombre = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (columna_nombre >= 0) {
                    result = cursor.getString(columna_nombre);
                }
            }
            cursor.close();
        }
        return result;
    }

    /**
     * File.getName keeps the text after the last separator, so "a/b/c.jpg" becomes "c.jpg"; null
     * passes through.
     */
    private static String stripDirectories(String name) {
        if (name == null) {
            return null;
        }
        return new File(name).getName();
    }


    /**
     * Same path as onIncidenceSelected, but for activities and with the activity source lookup.
     */
    @Override
    public void onActivitySelected(Long idLocal, int idProject) {
        Log.d(TAG, "onActivitySelected"+idLocal);
        this.mIdLocal = idLocal;
        this.mIdProject = idProject;
        this.mSource_id = DBActivity.lookupSourceActivity(getContentResolver(),idLocal);
        mRoomType = QueuedMessage.RoomType.ACTIVITY;
        requestDiskAccessPermission();
    }

    /**
     * Supplies zero-size empty views as tab content, since the ViewPager shows the real lists.
     */
    class TabFactory implements TabHost.TabContentFactory {

        private final Context mContext;

        public TabFactory(Context context) {
            mContext = context;
        }

        public View createTabContent(String tag) {
            View v = new View(mContext);
            v.setMinimumWidth(0);
            v.setMinimumHeight(0);
            return v;
        }

    }

    /**
     * Holds only the tag; the class and arguments passed in are not kept.
     */
    private class TabInfo {
        private String tag;
        TabInfo(String tag, Class<?> clazz, Bundle args) {
            this.tag = tag;
        }
    }

    @Override
    protected void onPause() {
        // Open dialogs are dismissed and their references dropped; the mShowing flags are left as
        // they are so onResume can rebuild the same dialog.
        if (mChatCommentDialog != null) {
            mChatCommentDialog.dismiss();
            mChatCommentDialog = null;
        }
        if (mOverrideDocumentDialog != null) {
            mOverrideDocumentDialog.dismiss();
            mOverrideDocumentDialog = null;
        }
        if (mUpdateDocumentDialog != null) {
            mUpdateDocumentDialog.dismiss();
            mUpdateDocumentDialog = null;
        }
        if (mNoPermissionsDialog != null) {
            mNoPermissionsDialog.dismiss();
            mNoPermissionsDialog = null;
        }
        super.onPause();
    }

    /**
     * Dialogo que pregunta al usuario si quiere compartir el texto como comentario o en el chat.
     */
    private void createDialogChatComment() {
        // The chosen option is recognised by comparing its label with the string resources, so the
        // two labels must differ.
        mShowingChatCommentDialog = true;
        final String opciones[] = new String[2];
        opciones[0] = getString(R.string.shared_text_in_comment);
        opciones[1] = getString(R.string.shared_text_in_chat);

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

        alertDialog.setTitle(R.string.shared_dialog_title).setItems(opciones, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mShowingChatCommentDialog = false;
                String opcionSeleccionada = opciones[which];
                Uri uriContentProvider = null;
                if (opcionSeleccionada.equals(getString(R.string.shared_text_in_chat))) {
                    // Chat opens the item's pager on the chat page with the shared text as the
                    // first message; activities get a page set chosen by whether they are solving,
                    // child or neither.
                    Intent intent2 = new Intent(SharedFileReceiverFragment.this, ActivityPagerActivity.class);
                    intent2.putExtra(getString(R.string.itemType), mRoomType.name());
                    intent2.putExtra("tipo.de.chat.a.poner", mRoomType.name());

                    if (mRoomType.equals(QueuedMessage.RoomType.ACTIVITY)) {
                        uriContentProvider = ContentUris.withAppendedId(EPCTrackerContentProvider.CONTENT_URI_MESSAGE_PER_ACTIVITY, mIdLocal);
                        intent2.putExtra(getString(R.string.sourceId), mSource_id);
                        if (FragmentUtils.isSolvingActivity(SharedFileReceiverFragment.this, mIdLocal)) {
                            intent2.putExtra(getString(R.string.bundle_pages), FragmentUtils.getSolvingActivityPages(SharedFileReceiverFragment.this));
                        } else if (FragmentUtils.isChildActivity(SharedFileReceiverFragment.this, mIdLocal)) {
                            intent2.putExtra(getString(R.string.bundle_pages), FragmentUtils.getChildActivityPages(SharedFileReceiverFragment.this));
                        } else {
                            intent2.putExtra(getString(R.string.bundle_pages), FragmentUtils.getActivityPages(SharedFileReceiverFragment.this));
                        }
                    } else if (mRoomType.equals(QueuedMessage.RoomType.INCIDENCE)) {
                        uriContentProvider = ContentUris.withAppendedId(EPCTrackerContentProvider.CONTENT_URI_MESSAGE_PER_INCIDENCE, mIdLocal);
                        intent2.putExtra(getString(R.string.bundle_pages), FragmentUtils.getPagesIncidence(SharedFileReceiverFragment.this));
                        intent2.putExtra(getString(R.string.sourceId), mSource_id);
                    }
                    if (uriContentProvider != null){
                        intent2.putExtra("vnd.android.cursor.item", uriContentProvider.toString());
                    }
                    intent2.putExtra(getString(R.string.activity_pager_fragment), ActivityPagerActivity.SelectFragment.CHAT.ordinal());

                    intent2.putExtra("texto_inicial_a_poner_de_mensaje",texto_compartir);
                    startActivity(intent2);
                }else if (opcionSeleccionada.equals(getString(R.string.shared_text_in_comment))){
                    // Comment opens the comment editor with the shared HTML text and both ids of
                    // the item.
                    Intent intent1 = new Intent(SharedFileReceiverFragment.this, NewCommentActivity.class);
                    intent1.putExtra("vnd.android.cursor.item",Long.toString(mIdLocal));
                    intent1.putExtra(getString(R.string.itemType),mRoomType.name());
                    intent1.putExtra("texto_html_que_habia_escrito_el_usuario",texto_compartir);
                    intent1.putExtra("true_o_false_si_viene_de_compartir_texto",true);
                    intent1.putExtra("ID_LOCAL_de_la_actividad_incidencia",mIdLocal);
                    intent1.putExtra("ID_SERVIDOR_de_la_actividad_incidencia",mSource_id);
                    startActivity(intent1);
                }else {
                    Log.d(TAG, "Opcion de compartir LINK no conocida");
                }
                // Either choice ends this screen once the next one has been started.
                finish();
            }
        });

        mChatCommentDialog = alertDialog.create();

        mChatCommentDialog.setCanceledOnTouchOutside(true);

        // Cancelling only closes the dialog and leaves all state as it was.
        mChatCommentDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
            }
        });
        mChatCommentDialog.show();
    }

    /**
     * Asks whether to add the shared file as a new document or overwrite one of the item's
     * existing non-image documents.
     */
    private void createDocumentOverrideDialog() {
        mShowingOverrideDocumentDialog = true;
        final String opciones[] = new String[2];
        opciones[0] = getString(R.string.create_new_document);
        opciones[1] = getString(R.string.update_existing_document);

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

        alertDialog.setTitle(R.string.upload_document_title).setItems(opciones, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mShowingOverrideDocumentDialog = false;
                String opcionSeleccionada = opciones[which];
                if (opcionSeleccionada.equals(getString(R.string.create_new_document))) {
                    // The detail screen starts first; finish only queues the close, so the copy
                    // and insert below still run on this instance.
                    sendIntentToDetail(false);
                    if (mRoomType == QueuedMessage.RoomType.ACTIVITY) {
                        sharedDocumentActivity(false);
                    } else {
                        sharedDocumentIncidence(false);
                    }
                }else if (opcionSeleccionada.equals(getString(R.string.update_existing_document))){
                    //el usuario elige el documento que quiere machacar
                    createSelectingDocumentToUpdateDialog();
                }else {
                    Log.d(TAG, "Opcion de compartir LINK no conocida");
                }
            }
        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface arg0) {
                // Cancelling clears the flag so onResume does not reopen the dialog.
                mShowingOverrideDocumentDialog = false;
            }
        });

        mOverrideDocumentDialog = alertDialog.create();

        mOverrideDocumentDialog.setCanceledOnTouchOutside(true);
        mOverrideDocumentDialog.show();
    }

    private void createSelectingDocumentToUpdateDialog() {
        // Option labels are the map's preview names; HashMap key order is unspecified, so the list
        // order can vary.
        final HashMap<String, Long> map_name_to_id = loadDocumentsFromEntity();
        final String opciones[] = map_name_to_id.keySet().toArray(new String[0]);
        // With no documents there is nothing to pick, so a toast explains it and no flag is set.
        if (opciones.length == 0) {
            if (mRoomType == QueuedMessage.RoomType.ACTIVITY){
                Toast.makeText(SharedFileReceiverFragment.this,R.string.activity_no_docs_to_update,Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(SharedFileReceiverFragment.this, R.string.incident_no_docs_to_update, Toast.LENGTH_LONG).show();
            }
            return;
        }

        mShowingUpdateDocumentDialog = true;

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

        alertDialog.setTitle(R.string.update_document_title).setItems(opciones, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mShowingUpdateDocumentDialog = false;
                String opcionSeleccionada = opciones[which];
                // As in the override dialog, the detail screen starts before the update, which
                // still completes because finish does not stop this method.
                sendIntentToDetail(false);
                shareUpdateDocument(map_name_to_id.get(opcionSeleccionada));
            }
        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface arg0) {
                mShowingUpdateDocumentDialog = false;
            }
        });

        mUpdateDocumentDialog = alertDialog.create();

        mUpdateDocumentDialog.setCanceledOnTouchOutside(true);
        mUpdateDocumentDialog.show();
    }

    /**
     * Opens ActivityPagerActivity for the selected item on the documents page, or the gallery page
     * for images, then finishes this screen. The content URI is the item's message URI with
     * mIdLocal appended.
     */
    private void sendIntentToDetail(boolean esImagen) {
        if (mRoomType == QueuedMessage.RoomType.ACTIVITY) {
            Intent intent = new Intent(SharedFileReceiverFragment.this, ActivityPagerActivity.class);
            Uri uriContentProvider = ContentUris.withAppendedId(EPCTrackerContentProvider.CONTENT_URI_MESSAGE_PER_ACTIVITY, mIdLocal);
            intent.putExtra(getString(R.string.itemType), "ACTIVITY");
            intent.putExtra("vnd.android.cursor.item", uriContentProvider.toString());
            intent.putExtra("tipo.de.chat.a.poner", mRoomType.name());

            // Activities get one of three page sets depending on whether they are solving, child
            // or plain; incidences below always get the incidence page set.
            if (FragmentUtils.isSolvingActivity(this, mIdLocal)) {
                intent.putExtra(getString(R.string.bundle_pages), FragmentUtils.getSolvingActivityPages(this));
            } else if (FragmentUtils.isChildActivity(this, mIdLocal)) {
                intent.putExtra(getString(R.string.bundle_pages), FragmentUtils.getChildActivityPages(this));
            } else {
                intent.putExtra(getString(R.string.bundle_pages), FragmentUtils.getActivityPages(this));
            }

            intent.putExtra(getString(R.string.notification), 1);
            if (!esImagen){
                intent.putExtra(getString(R.string.activity_pager_fragment), ActivityPagerActivity.SelectFragment.DOCUMENTS.ordinal());
            } else {
                intent.putExtra(getString(R.string.activity_pager_fragment), ActivityPagerActivity.SelectFragment.GALLERY.ordinal());
            }
            intent.putExtra(getString(R.string.sourceId), mSource_id);
            startActivity(intent);
            finish();
        } else {
            Intent intent = new Intent(SharedFileReceiverFragment.this, ActivityPagerActivity.class);
            Uri uriContentProvider = ContentUris.withAppendedId(EPCTrackerContentProvider.CONTENT_URI_MESSAGE_PER_INCIDENCE, mIdLocal);
            intent.putExtra(getString(R.string.itemType), "INCIDENCE");
            intent.putExtra("vnd.android.cursor.item", uriContentProvider.toString());
            intent.putExtra("tipo.de.chat.a.poner", mRoomType.name());

            intent.putExtra(getString(R.string.bundle_pages), FragmentUtils.getPagesIncidence(this));
            intent.putExtra(getString(R.string.sourceId), mSource_id);

            if (!esImagen){
                intent.putExtra(getString(R.string.activity_pager_fragment), ActivityPagerActivity.SelectFragment.DOCUMENTS.ordinal());
            } else {
                intent.putExtra(getString(R.string.activity_pager_fragment), ActivityPagerActivity.SelectFragment.GALLERY.ordinal());
            }

            intent.putExtra(getString(R.string.notification), 1);
            startActivity(intent);
            finish();
        }
    }

    /**
     * Devuelvo un HashMap para el cual la clave es el nombre del documento (no el nombre arreglado) y el
     * valor es el id local del documento
     * @return mapa de nombre de documento a id local
     */
    private HashMap<String, Long> loadDocumentsFromEntity() {
        // Keys are preview names, so two documents with the same name keep only the id of the row
        // read last.
        HashMap<String, Long> nombres = new HashMap<>();
        String selection = mRoomType == QueuedMessage.RoomType.ACTIVITY ? "CODACTIVIDADASOCIADA = ?" : "CODINCIDENCIAASOCIADA = ?";
        // Only rows with DOCUBORRADO and MULTIMEDIA both 0 are listed; images saved from this
        // screen get MULTIMEDIA 1 and so never appear.
        selection += " AND DOCUBORRADO = ?";
        selection += " AND MULTIMEDIA = ?";

        Cursor documents = getContentResolver().query(
                EPCTrackerContentProvider.CONTENT_URI_DOCUMENT,
                new String[]{"RUTAPREVIEWDOCUMENTO", "_id"},
                selection,
                new String[]{mIdLocal.toString(), "0", "0"},
                null);
        if (documents != null) {
            if (documents.moveToFirst()) {
                do {
                    nombres.put(documents.getString(documents.getColumnIndexOrThrow("RUTAPREVIEWDOCUMENTO")),
                                                    documents.getLong(documents.getColumnIndexOrThrow("_id")));
                } while (documents.moveToNext());
            }
            documents.close();
        }
        return nombres;
    }

    /**
     * Obtiene la ruta del documento
     * @param idUpdateDocument id del documento
     * @return ruta del documento (ya sea local o remota)
     */
    private String documentPathFromId(Long idUpdateDocument) {
        Cursor cursor = getContentResolver().query(EPCTrackerContentProvider.CONTENT_URI_DOCUMENT,
                new String[]{"RUTADOCUMENTO", "RUTAREMOTA"},
                "_id = ?",
                new String[]{String.valueOf(idUpdateDocument)},
                null);
        // Returns the local path when set, otherwise the remote path, and an empty string when no
        // row matches.
        String path = "";
        if (cursor != null){
            if (cursor.moveToFirst()){
                if (cursor.isNull(cursor.getColumnIndexOrThrow("RUTADOCUMENTO"))){
                    path = cursor.getString(cursor.getColumnIndexOrThrow("RUTAREMOTA"));
                } else {
                    path = cursor.getString(cursor.getColumnIndexOrThrow("RUTADOCUMENTO"));
                }
            }
            cursor.close();
        }
        return path;
    }

    /**
     * Activity counterpart of sharedDocumentIncidence: same copy, fields and upload rule, but
     * linked through the activity columns.
     */
    private void sharedDocumentActivity(boolean esImagen) {
        String destino = null;
        String uriServer = null;
        try {
            if (esImagen){
                destino = copyFileToDestiny(mImageToSendUri);
            } else {
                destino = copyOtherFilesToDestiny(mImageToSendUri);
            }
            if (destino == null){
                finish();
                return;
            }
            ContentValues values = new ContentValues();
            values.put("FLAGDOCUMENTOOFFLINE", 1);
            values.put("RUTADOCUMENTO", destino);
            values.put("FECHADOCUMENTO", DateFormat.getNow());
            values.put("DOCUNUEVO", 0);
            values.put("MULTIMEDIA", esImagen?1:0);
            values.put("RUTAPREVIEWDOCUMENTO", getNameWithoutPrefix(destino));
            values.put("CODACTIVIDADASOCIADA", mIdLocal);
            values.put("FLAGPENDIENTESUBIR", 1);
            values.put("AUTORDOCUMENTO", UtilUsuario.getIDUsuario(this));
            values.put("FLAGDIRTY", 1);

            Long source = DBActivity.lookupSourceActivity(getContentResolver(), mIdLocal);
            // The source column is filled only when the activity lookup finds the activity.
            if (DBActivity.ACTIVITY_NOT_FOUND.longValue() != source.longValue()){
                values.put("CODACTIVIDADASOCIADASOURCE", source);
            }
            Uri newDocumentUri = getContentResolver().insert(EPCTrackerContentProvider.CONTENT_URI_DOCUMENT, values);
            uriServer = newDocumentUri.getLastPathSegment();

        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(this, R.string.toast_msg_shared_file_error, Toast.LENGTH_SHORT).show();
        }
        //compruebo si por la configuración se permite enviar por wifi o por datos
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        String key = preferences.getString("connection_document_key", "1");
        ConnectionDetector connectionDetector = new ConnectionDetector(this);

        if (connectionDetector.isConnectingToInternet() && uriServer != null) {
            if (key.equals("1") || key.equals("0") && connectionDetector.isConnectedByWifi()) {
                DocumentUtils.uploadSingleFile(uriServer, destino, this, QueuedMessage.RoomType.ACTIVITY, mIdLocal,null,mIdProject);
            }
        }else {
            Log.d(TAG, "Puede que no est\ufffd conectado a internet o el archivo no se haya podido ubicar el archivo a transferir");
        }
    }

    /**
     * Método que me devuelve si es verdad o no que hay documentos guardados en la actividad
     * que no sean de solo galería.
     * @return true o false si hay documentos que no sean de solo galeria en la actividad o incidencia
     */
    private boolean thereAreNonGalleryDocuments() {
        // Same filter as loadDocumentsFromEntity; a single matching row is enough to return true.
        boolean result =  false;
        String selection = mRoomType == QueuedMessage.RoomType.ACTIVITY ? "CODACTIVIDADASOCIADA = ?" : "CODINCIDENCIAASOCIADA = ?";
        selection += " AND DOCUBORRADO = ?";
        selection += " AND MULTIMEDIA = ?";

        Cursor documents = getContentResolver().query(
                EPCTrackerContentProvider.CONTENT_URI_DOCUMENT,
                new String[]{"_id"},
                selection,
                new String[]{mIdLocal.toString(), "0", "0"},
                null);
        if (documents != null) {
            if (documents.moveToFirst()) {
                result = true;
            }
            documents.close();
        }

        return result;
    }
}
