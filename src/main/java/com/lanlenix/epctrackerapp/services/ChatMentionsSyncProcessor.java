/*
 * Sends the chat mention rows that DBMapper returns to the server and writes the server's reply
 * back into the mentioned-chats table. syncMentions builds a JSON body and a last_sync value from
 * the app's private preferences, posts them, and passes the HTTP status to the callback. Only a
 * 200 reply reaches updateContentProvider. That method queues one update per returned mention,
 * applies them as a batch, and then stores the newest update time for the next call's last_sync.
 */
package com.lanlenix.epctrackerapp.services;

import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.os.RemoteException;
import android.util.Log;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.lanlenix.epctrackerapp.R;
import com.lanlenix.epctrackerapp.entities.Mencionchats;
import com.lanlenix.epctrackerapp.providers.EPCTrackerContentProvider;
import com.lanlenix.epctrackerapp.rest.RESTMethodFactory;
import com.lanlenix.epctrackerapp.rest.RESTMethodResult;
import com.lanlenix.epctrackerapp.rest.RESTMethods;
import com.lanlenix.epctrackerapp.rest.resource.RESTChatMentionList;
import com.lanlenix.epctrackerapp.utils.DBMapper;

import java.io.IOException;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

class ChatMentionsSyncProcessor {

    private static final String TAG = "ChatMentSyncProcessor";
    /**
     * Used for preferences, string resources and the content resolver, so every method needs the
     * context passed to the constructor.
     */
    private Context mContext;

    ChatMentionsSyncProcessor(Context context){
        Log.v(TAG, "ChatMentionsSyncProcessor");
        this.mContext = context;
    }

    void syncMentions(final IRESTBaseCallback callback){

        Log.v(TAG, "syncMentions");

        // The list may be null or empty; in both cases no JSON is written and no mentions
        // parameter is sent.
        List<Mencionchats> mentions = DBMapper.getUpdatedMentionChats(mContext);

        ObjectMapper objMapper = new ObjectMapper();
        // Null fields and null map values are left out, so each mention sends only the fields it
        // has set.
        objMapper.configure(SerializationFeature.WRITE_NULL_MAP_VALUES, false);
        objMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
        StringWriter strWriter = new StringWriter();
        if(objMapper.canSerialize(Mencionchats.class)) {
            try {
                if(mentions!=null && mentions.size() > 0) {
                    objMapper.writeValue(strWriter, mentions);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            Log.d(TAG, "writer.toString(): " + strWriter.toString());
        }

        List<NameValuePair> params = new ArrayList<>();
        SharedPreferences epcTrackerPreferences = mContext.getSharedPreferences(mContext.getString(R.string.PREFERENCES_EPCTRACKER), Context.MODE_PRIVATE);
        if(mentions!=null && mentions.size() > 0) {
            params.add(new BasicNameValuePair("mentions", strWriter.toString()));
        }

        // last_sync is sent on every call, with the value "0" until updateContentProvider first
        // stores a time.
        params.add(new BasicNameValuePair("last_sync", epcTrackerPreferences.getString(mContext.getString(R.string.last_update_chat_mentions),"0")));
        Log.d(TAG, "params = " + params.toString());

        Map<String, List<String>> httpHeaderMap = new HashMap<>();
        List<String> acceptedType = new ArrayList<>();
        acceptedType.add("application/json");
        httpHeaderMap.put("Accept", acceptedType);

        List<String> contentType = new ArrayList<>();
        contentType.add("application/json");
        httpHeaderMap.put("Content-type", contentType);

        // The request is keyed by the mentioned-chats content URI. The result is read straight
        // away, so execute finishes the request before it returns.
        RESTMethodResult<RESTChatMentionList> result = (RESTMethodResult<RESTChatMentionList>) RESTMethodFactory.getInstance(mContext).getRestMethod(EPCTrackerContentProvider.CONTENT_URI_MENTIONED_CHATS, RESTMethods.POST, httpHeaderMap, params, null).execute(mContext);
        Log.d(TAG, "syncMentions result code = " + result.getStatusCode());
        // Only a 200 reply writes to the provider; any other code, including -1, leaves the local
        // rows and the stored time as they are.
        if(result.getStatusCode()==HttpURLConnection.HTTP_OK){
            updateContentProvider(result);
        }

        //Un codigo -1 se devuelve como OK
        if(result.getStatusCode()==-1){
            callback.send(HttpURLConnection.HTTP_OK);
            return;
        }
        callback.send(result.getStatusCode());
    }

    private void updateContentProvider(RESTMethodResult<RESTChatMentionList> result){

        Long lastSyncTime;
        Long latestUpdateTime=-1L;

        SharedPreferences epcTrackerPreferences = this.mContext.getSharedPreferences(this.mContext.getString(R.string.PREFERENCES_EPCTRACKER), Context.MODE_PRIVATE);
        String oldLastUpdate = epcTrackerPreferences.getString(this.mContext.getString(R.string.last_update_chat_mentions),"0");
        // The stored value defaults to "0", so lastSyncTime is 0 on a first sync.
        lastSyncTime = Long.valueOf(oldLastUpdate);

        ArrayList<ContentProviderOperation> operations=new ArrayList<>();

        // A missing result or resource returns with no batch applied and the sync time unchanged.
        if(result == null)
            return;
        if(result.getResource() == null)
            return;

        try {
            // An IOException while reading the list returns before any batch is applied.
            List<Mencionchats> remoteMentions = result.getResource().getChatMentions();
            for (Mencionchats mention : remoteMentions) {

                if(mention == null)
                    continue;

                ContentValues values = getChatMentionsValuesFromObject(mention);

                // codMencionMovil is the local row id: it selects the row to update and is also
                // the only case in which the update date is tracked.
                Long codMencionMovil = mention.getCodMencionMovil();

                // VER SI ES FILA LOCAL O REMOTA!!!!!
                if(codMencionMovil == null){
                    Log.e(TAG, "CHAT MENTION LOCAL ID NULL, THIS SHOULD NOT HAPPEN!!!");
                }else{
                    //DEFINITIVAMENTE ES UNA FILA LOCAL
                    if(mention.getFechaActualizacion() != null) {
                        // Keeps the largest time seen: dates 1200, 1500 and 1300 leave
                        // latestUpdateTime at 1500.
                        if (latestUpdateTime < mention.getFechaActualizacion().getTime())
                            latestUpdateTime = mention.getFechaActualizacion().getTime();
                    }
                }
                // A mention without a local id gets no operation; the others update
                // CONTENT_URI_MENTIONED_CHATS plus that id, with yields allowed between
                // operations.
                if(codMencionMovil!=null)
                    operations.add(ContentProviderOperation.newUpdate(ContentUris.withAppendedId(EPCTrackerContentProvider.CONTENT_URI_MENTIONED_CHATS, codMencionMovil)).withValues(values).withYieldAllowed(true).build());
                else
                    Log.e(TAG, "WTF OTRA MENCION RARA!!!!");
            }
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }

        try {
            // A failed batch returns before the sync time below is saved.
            mContext.getContentResolver().applyBatch("com.lanlenix.epctrakerapp.providers.EPCTrackerContentProvider", operations);
        } catch (RemoteException | OperationApplicationException e) {
            e.printStackTrace();
            return;
        }

        //Actualizo la fecha de ultima sincronizacion de menciones de chat
        if(lastSyncTime!=-1L || latestUpdateTime!=-1L) {
            // This block is skipped only when the stored value was "-1" and no returned mention
            // had a date. With a stored "0" it always runs.
            SharedPreferences sharedPreferences = mContext.getSharedPreferences(mContext.getString(R.string.PREFERENCES_EPCTRACKER), Context.MODE_PRIVATE);
            // Takes the larger of the two times, so the marker cannot move back: a stored 2000
            // with a newest time of 1500 keeps 2000, and a stored 1000 saves 1500.
            Long mostRecentDate = lastSyncTime<latestUpdateTime?latestUpdateTime:lastSyncTime;
            sharedPreferences.edit().putString(mContext.getString(R.string.last_update_chat_mentions), mostRecentDate.toString()).apply();
        }
    }

    /**
     * Only SOURCE_ID, which holds the server id, and DIRTY, set to 0, are written; the other
     * columns of the local row are not changed.
     */
    private ContentValues getChatMentionsValuesFromObject(Mencionchats mention){
        ContentValues values = new ContentValues();
        values.put("SOURCE_ID", mention.getId());
        values.put("DIRTY", 0);
        return values;
    }
}
