/*
 * Pulls one page of custom tile definitions from the server and writes them to the local custom
 * tiles table. syncTiles posts the stored last_sync and last_id cursors with the page size and
 * passes a 200 result to updateContentProvider. It then sends HTTP_NEXT_PAGE to the callback when
 * the returned list reached the page size, and otherwise the status code. updateContentProvider
 * inserts or updates each tile with its own resolver call and advances both cursors in
 * SharedPreferences afterwards.
 */
package com.lanlenix.epctrackerapp.services;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import com.lanlenix.epctrackerapp.R;
import com.lanlenix.epctrackerapp.entities.Tilespersonalizados;
import com.lanlenix.epctrackerapp.providers.EPCTrackerContentProvider;
import com.lanlenix.epctrackerapp.rest.IRESTMethod;
import com.lanlenix.epctrackerapp.rest.RESTMethodFactory;
import com.lanlenix.epctrackerapp.rest.RESTMethodResult;
import com.lanlenix.epctrackerapp.rest.RESTMethods;
import com.lanlenix.epctrackerapp.rest.resource.RESTTileList;
import com.lanlenix.epctrackerapp.sqlite.DBCustomTiles;
import com.lanlenix.epctrackerapp.utils.EPCTrackerUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Implements the REST sync of custom tiles
 */
public class TileSyncProcessor {
    protected final static String TAG = "TileSyncProcessor";
    private Context mContext;

    TileSyncProcessor(Context context) {
        this.mContext = context;
    }


    /**
     * Sends exactly one callback when the factory returns a method, and none when it returns null.
     */
    void syncTiles(IRESTBaseCallback finalCallback ) {
        Log.d(TAG, "syncTiles");

        //Set request parameters
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        SharedPreferences sharedPreferences = mContext.getSharedPreferences(mContext.getString(R.string.PREFERENCES_EPCTRACKER), Context.MODE_PRIVATE);
        // Defaults of "0" apply until updateContentProvider has stored a date and an id.
        params.add(new BasicNameValuePair("last_sync",sharedPreferences.getString(mContext.getString(R.string.last_update_tiles),"0" )));
        params.add(new BasicNameValuePair("last_id",sharedPreferences.getString(mContext.getString(R.string.last_update_tiles_sent_id),"0" )));
        params.add(new BasicNameValuePair("page_size", EPCTrackerUtils.HTTP_PAGE_SIZE.toString()));

        Log.d(TAG, "params = " + params.toString());

        //Set headers
        Map<String,List<String>> headers = new HashMap<String, List<String>>();
        List<String> accept  = new ArrayList<String>();
        accept.add("application/json");
        headers.put("Accept",accept);

        List<String> content_type  = new ArrayList<String>();
        content_type.add("application/json");
        headers.put("Content-type",content_type);
        IRESTMethod method = RESTMethodFactory.getInstance(mContext).getRestMethod(EPCTrackerContentProvider.CONTENT_URI_CUSTOM_TILES, RESTMethods.POST, headers, params, null);
        if(method != null){
            RESTMethodResult result = method.execute(mContext);
            Log.d(TAG, "RESULT CODE = " + result.getStatusCode());

            // Only a 200 writes tiles, so other codes leave the stored cursors unchanged.
            if(result.getStatusCode() == 200){
                updateContentProvider(result);
            }

            if(result.getStatusCode() == -1){
                //Method didn't run. Fake a 200 response
                finalCallback.send(200);
            }else{
                // The page check reads the response list size directly, not a count of rows
                // written, so a failed write can still ask for the next page. If getTileList
                // throws here, the plain status code is sent instead.
                try{
                    //if 200 was returned and there is more data, request a next page
                    if(result.getStatusCode() == 200 && ((RESTTileList)result.getResource()).getTileList().size() >= EPCTrackerUtils.HTTP_PAGE_SIZE){
                        //There were items that could not fit in the response. Request next page
                        finalCallback.send(EPCTrackerUtils.HTTP_NEXT_PAGE);
                    }else{
                        //Return the status code to the callback
                        finalCallback.send(result.getStatusCode());
                    }
                } catch (IOException e){
                    e.printStackTrace();
                    finalCallback.send(result.getStatusCode());
                }
            }
        }

    }

    private void updateContentProvider(RESTMethodResult<RESTTileList> result) {

        // Starts from the stored cursor, so the saved date never moves backward within a call.
        Long maxdate = Long.valueOf(mContext.getSharedPreferences(mContext.getString(R.string.PREFERENCES_EPCTRACKER), Context.MODE_PRIVATE).getString(mContext.getString(R.string.last_update_tiles),"0" ));
        // Starts at 0 rather than the stored id, so only tiles seen in this page can set it.
        Integer lastId = 0;
        if(result == null)
            return;
        if(result.getResource() == null)
            return;
        // Each tile is written by its own resolver call. An IOException partway keeps the earlier
        // tiles written but skips the cursor update, so the same page comes back and is applied as
        // updates next time.
        try {
            for(Tilespersonalizados tile : result.getResource().getTileList()) {
                if (tile != null) {
                    ContentValues cv = getTileContentValuesFromObject(tile);
                    if(tile.getFechaActualizacion() != null) {
                        // lastId follows the newest date, and the highest id at that date. Example: with a stored 1000
                        // and tiles (id 7, 1500) then (id 9, 1500), lastId is 9.
                        if(maxdate < tile.getFechaActualizacion().getTime()
                                || (maxdate == tile.getFechaActualizacion().getTime() && tile.getId() > lastId)){
                            maxdate = tile.getFechaActualizacion().getTime();
                            lastId = tile.getId();
                        }
                    }
                    // The lookup by server id decides between inserting a new row and updating the
                    // row whose SOURCE_ID matches that id.
                    boolean found = DBCustomTiles.lookupForTile(mContext.getContentResolver(), tile.getId());
                    if(!found) {
                        Uri newUri = EPCTrackerContentProvider.CONTENT_URI_CUSTOM_TILES;
                        Log.d(TAG, "Inserting values in CONTENT_URI_CUSTOM_TILES = " + cv.keySet());
                        mContext.getContentResolver().insert(newUri, cv);
                    }else{
                        Uri uri = EPCTrackerContentProvider.CONTENT_URI_CUSTOM_TILES;
                        mContext.getContentResolver().update(uri, cv, "SOURCE_ID = ?", new String[]{tile.getId().toString()});

                    }

                }
            }

        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        SharedPreferences sharedPreferences = mContext.getSharedPreferences(mContext.getString(R.string.PREFERENCES_EPCTRACKER),Context.MODE_PRIVATE);
        // The stored date is written whenever it is not -1, even if no tile in the page moved it.
        if(maxdate != -1L) {
            sharedPreferences.edit().putString(mContext.getString(R.string.last_update_tiles), maxdate.toString()).apply();
        }
        // last_update_tiles_sent_id only changes when some tile reached maxdate.
        if(lastId != 0) {
            sharedPreferences.edit().putString(mContext.getString(R.string.last_update_tiles_sent_id), lastId.toString()).apply();
        }
    }

    /**
     * Builds the column values for one tile and logs each one before putting it. Deletion flag,
     * layer, zoom and tile bounds are always put. SOURCE_ID, IDPROYECTO and TIPO are put only when
     * present, so an update leaves those columns alone when they are absent.
     */
    private ContentValues getTileContentValuesFromObject(Tilespersonalizados t) {
        //Indica cuales son las FKs: capa, proyecto
        ContentValues cv = new ContentValues();
        Log.d(TAG, "Borrado = " + t.isBorrado());
        // The deletion flag is stored as 1 or 0.
        cv.put("BORRADO", t.isBorrado()? 1 : 0);
        Log.d(TAG, "getCapaId = " + t.getCapaId());
        cv.put("IDCAPA", t.getCapaId());
        if(t.getId() != null) {
            Log.d(TAG, "getId = " + t.getId());
            cv.put("SOURCE_ID", t.getId());
        }
        Log.d(TAG, "getZoom = " + t.getZoom());
        cv.put("ZOOM", t.getZoom());
        Log.d(TAG, "getMinX = " + t.getMinX());
        cv.put("MINTILEX", t.getMinX());
        Log.d(TAG, "getMinY = " + t.getMinY());
        cv.put("MINTILEY", t.getMinY());
        Log.d(TAG, "getMaxX = " + t.getMaxX());
        cv.put("MAXTILEX", t.getMaxX());
        Log.d(TAG, "getMaxY = " + t.getMaxY());
        cv.put("MAXTILEY", t.getMaxY());
        if(t.getProyecto() != null) {   //Foreign key to proyecto
            Log.d(TAG, "getProjectId = " + t.getProyecto().getCodProyecto());
            cv.put("IDPROYECTO", t.getProyecto().getCodProyecto());
        }
        if(t.getTipo() != null) {
            Log.d(TAG, "getTipo = " + t.getTipo());
            cv.put("TIPO", t.getTipo());
        }

        return cv;
    }

}
