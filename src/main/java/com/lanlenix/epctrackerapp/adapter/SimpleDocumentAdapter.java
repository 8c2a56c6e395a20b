/*
 * Shows each document row from a cursor as a title with progress indicators and, on tap, either
 * starts downloading the document or opens the local copy. bindView stores the row id on the
 * percentage progress bar and stores that bar on the clickable layout, so the click handler can
 * recover both. The handler queries the document again by id through the content provider. A row
 * without a local path has its pending notification cleared and is passed to
 * DocumentUtils.downloadSingleFile. A row with a path is marked not new, and its file opens in
 * GalleryPagerActivity for images and 3gpp video, or in another app otherwise.
 */
package com.lanlenix.epctrackerapp.adapter;

import android.content.ActivityNotFoundException;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.lanlenix.epctrackerapp.GalleryPagerActivity;
import com.lanlenix.epctrackerapp.R;
import com.lanlenix.epctrackerapp.providers.EPCTrackerContentProvider;
import com.lanlenix.epctrackerapp.sqlite.DBDocument;
import com.lanlenix.epctrackerapp.utils.DocumentUtils;
import com.lanlenix.epctrackerapp.utils.EPCTrackerNotificationManager;
import com.lanlenix.epctrackerapp.utils.QueuedMessage;

import java.io.File;

public class SimpleDocumentAdapter extends CursorAdapter {
    private static final String TAG = "SimpleDocumentAdapter";

    private final LayoutInflater inflater;
    private Context mContext;

    SimpleDocumentAdapter(Context context, Cursor cursor){
        // Passing true asks CursorAdapter to requery automatically when the cursor's content
        // changes.
        super(context, cursor, true);
        mContext = context;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent){
        Log.d(TAG, "newView");
        // ViewHolder caches the row's child views in the view tag; bindView casts that tag, so
        // every view it binds must come from here.
        View retView = inflater.inflate(R.layout.simple_document, parent, false);

        if(null != retView) {
            ViewHolder holder = new ViewHolder();

            holder.text = (TextView) retView.findViewById(R.id.simpleDocumentTitle);
            holder.progressIndeterminate = (ProgressBar) retView.findViewById(R.id.simpleDocumentProgress);
            holder.progressPercentage = (ProgressBar) retView.findViewById(R.id.simpleDocumentPercentage);
            holder.clicklable = (LinearLayout) retView.findViewById(R.id.lLayoutSimpleDocument);

            retView.setTag(holder);
        }

        return retView;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor){

        Log.d(TAG, "bindView");
        ViewHolder holder = (ViewHolder) view.getTag();

        holder.text.setText(cursor.getString(cursor.getColumnIndexOrThrow("RUTAPREVIEWDOCUMENTO")));
        // DESCARGANDO equal to 1 marks a download in progress and shows the indeterminate bar; any
        // other value hides both bars.
        boolean isDownloading = cursor.getInt(cursor.getColumnIndexOrThrow("DESCARGANDO")) == 1;

        if(isDownloading){
            holder.progressIndeterminate.setVisibility(View.VISIBLE);
        }else{
            holder.progressIndeterminate.setVisibility(View.INVISIBLE);
            holder.progressPercentage.setVisibility(View.INVISIBLE);
        }

        // getItemId returns the _id of the row at the cursor's current position, boxed to Long so
        // the click handler can read it back as a Long.
        holder.progressPercentage.setTag(getItemId(cursor.getPosition()));
        holder.clicklable.setTag(holder.progressPercentage);
        holder.clicklable.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // path stays empty unless the queried row already has a local file, which keeps
                // the open-file block below from running after a download is started.
                String path = "";
                ProgressBar progressBar = (ProgressBar) v.getTag();
                Long docId = (Long) progressBar.getTag();
                if(null == docId){ return; }
                Uri uri = ContentUris.withAppendedId(EPCTrackerContentProvider.CONTENT_URI_DOCUMENT, docId);

                Cursor c = mContext.getContentResolver().query(uri, null, null, null, null );
                // Defaults to ACTIVITY; only a row with an incidence code and no activity code
                // switches it to INCIDENCE.
                QueuedMessage.RoomType roomType = QueuedMessage.RoomType.ACTIVITY;
                if( null != c ){
                    if(c.moveToFirst()){
                        String documentIdString = c.getString(c.getColumnIndexOrThrow("RUTAREMOTA"));
                        // A null RUTADOCUMENTO means there is no local copy yet, so the document
                        // is downloaded, and the notification keyed by the document id for the
                        // matching entity type is removed first.
                        if(c.isNull(c.getColumnIndexOrThrow("RUTADOCUMENTO"))){
                            if( !c.isNull(c.getColumnIndexOrThrow("CODACTIVIDADASOCIADA"))){
                                EPCTrackerNotificationManager.deleteNotification(mContext, String.valueOf(docId), false, EPCTrackerNotificationManager.NotificationType.DOCUMENT_ACTIVITY);
                            }else if( !c.isNull(c.getColumnIndexOrThrow("CODINCIDENCIAASOCIADA"))){
                                EPCTrackerNotificationManager.deleteNotification(mContext, String.valueOf(docId), false, EPCTrackerNotificationManager.NotificationType.DOCUMENT_INCIDENCE);
                                roomType = QueuedMessage.RoomType.INCIDENCE;
                            }else{
                                // With neither code set, the download still goes ahead using the
                                // ACTIVITY default.
                                Log.e(TAG, "room type invalida");
                            }
                            DocumentUtils.downloadSingleFile(docId, -1L, documentIdString, c.getString(c.getColumnIndexOrThrow("RUTAPREVIEWDOCUMENTO")), mContext, roomType, true, progressBar);
                        }else{
                            path = c.getString(c.getColumnIndexOrThrow("RUTADOCUMENTO"));
                            ContentValues cv = new ContentValues();
                            // Opening an already downloaded document clears its new flag through
                            // the provider.
                            cv.put("DOCUNUEVO", 0);
                            mContext.getContentResolver().update(uri, cv, null, null);
                        }
                    }

                    if(null != path && !path.isEmpty()) {
                        File file = new File(path);
                        if(file.exists()){
                            Uri downloadedUri;
                            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
                                downloadedUri = FileProvider.getUriForFile(mContext, mContext.getPackageName() + ".utils", file);
                            }else{
                                downloadedUri = Uri.fromFile(file);
                            }
                            Log.d(TAG, "path str to open file = " + path);

                            // Example: "/docs/Photo.JPG" gives ext "jpg"; with no dot, lastIndexOf
                            // returns -1 and the whole lowercased path becomes ext.
                            String ext = path.toLowerCase().substring(path.toLowerCase().lastIndexOf('.')+1);
                            String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);

                            // Images, and 3gpp files whose type maps to video, open in the in-app
                            // pager, which receives the owning entity's id and the document id.
                            if(null != mime && ((ext.equalsIgnoreCase("3gpp") && mime.contains("video")) || mime.contains("image"))){
                                //OPEN WITH GALLERY PAGER
                                Intent intent = new Intent(mContext, GalleryPagerActivity.class);
                                Long entityId = DBDocument.getEntityIdByDocId(mContext, docId);
                                intent.putExtra(mContext.getString(R.string.entity_id), (entityId));
                                intent.putExtra(mContext.getString(R.string.roomType), roomType.name());
                                intent.putExtra(mContext.getString(R.string.item_selected), (docId));
                                intent.putExtra( mContext.getString(R.string.call_from_notification), true);
                                mContext.startActivity(intent);
                            }else {
                                //OPEN WITH OTHER APP
                                Intent intent = new Intent(Intent.ACTION_VIEW);

                                // An unknown type falls back to text/plain, and the read grant
                                // lets the receiving app open the FileProvider URI.
                                intent.setDataAndType(downloadedUri, mime == null ? "text/plain" : mime);
                                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                try {
                                    mContext.startActivity(intent);

                                } catch (ActivityNotFoundException e) {
                                    // When no installed app handles the type, the user sees a
                                    // message instead of a crash.
                                    Toast.makeText(mContext,
                                            mContext.getString(R.string.imposibleVerArchivo),
                                            Toast.LENGTH_LONG).show();
                                    Log.i(TAG, e.getMessage());
                                }
                            }
                        }
                    }
                    // Closes the cursor after either the download branch or the open branch has
                    // run.
                    c.close();
                }
            }
        });

    }

    /**
     * Caches a row's child views; newView fills only text, the two progress bars and clicklable.
     */
    private static class ViewHolder {

        TextView text;
        public ImageView image;
        ProgressBar progressIndeterminate, progressPercentage;
        LinearLayout clicklable;
        Long id;

    }

}
