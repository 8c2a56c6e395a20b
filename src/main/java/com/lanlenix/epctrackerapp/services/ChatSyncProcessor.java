/*
 * Exchanges chat messages with the server one page at a time and copies each reply into the
 * message, activity and incidence tables. syncChats posts the DBMapper rows along with stored
 * markers: a time, a last id and a page size. On a 200 it hands the reply to
 * updateContentProvider, and the row count that method returns decides whether the callback gets
 * HTTP_NEXT_PAGE. updateContentProvider splits rows into local ones, which have a mobile message
 * id, and remote ones. It queues updates, inserts and mention or pending counters in one batch and
 * moves the stored markers only after that batch succeeds. Room names carry the owning record's
 * server id in their third dot-separated segment before '@'.
 */
package com.lanlenix.epctrackerapp.services;

import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.util.Log;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.lanlenix.epctrackerapp.R;
import com.lanlenix.epctrackerapp.entities.Chatroomhistory;
import com.lanlenix.epctrackerapp.providers.EPCTrackerContentProvider;
import com.lanlenix.epctrackerapp.rest.RESTMethodFactory;
import com.lanlenix.epctrackerapp.rest.RESTMethodResult;
import com.lanlenix.epctrackerapp.rest.RESTMethods;
import com.lanlenix.epctrackerapp.rest.resource.RESTChatList;
import com.lanlenix.epctrackerapp.sqlite.DBActivity;
import com.lanlenix.epctrackerapp.sqlite.DBIncidence;
import com.lanlenix.epctrackerapp.sqlite.DBMessage;
import com.lanlenix.epctrackerapp.utils.DBMapper;
import com.lanlenix.epctrackerapp.utils.DateFormat;
import com.lanlenix.epctrackerapp.utils.EPCTrackerUtils;
import com.lanlenix.epctrackerapp.utils.UtilUsuario;

import java.io.IOException;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

class ChatSyncProcessor {

    private static final String TAG = "ChatSyncProcessor";
    /**
     * The context is the source of preferences, resources and the content resolver for every
     * method.
     */
    private Context mContext;

    ChatSyncProcessor(Context context){
        Log.v(TAG, "ChatSyncProcessor");
        this.mContext = context;
    }

    void syncChats(final IRESTBaseCallback callback){

        Log.v(TAG, "syncChats");

        // When this is null or empty, the request carries only last_sync, last_id and page_size.
        List<Chatroomhistory> chats = DBMapper.getUpdatedChats(mContext);

        ObjectMapper objMapper = new ObjectMapper();
        objMapper.configure(SerializationFeature.WRITE_NULL_MAP_VALUES, false);
        objMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
        StringWriter strWriter = new StringWriter();
        if(objMapper.canSerialize(Chatroomhistory.class)) {
            try {
                if(chats!=null && chats.size() > 0) {
                    objMapper.writeValue(strWriter, chats);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            Log.d(TAG, "writer.toString(): " + strWriter.toString());
        }

        List<NameValuePair> params = new ArrayList<>();
        SharedPreferences epcTrackerPreferences = mContext.getSharedPreferences(mContext.getString(R.string.PREFERENCES_EPCTRACKER), Context.MODE_PRIVATE);
        if(chats!=null && chats.size() > 0) {
            params.add(new BasicNameValuePair("messages", strWriter.toString()));
        }

        params.add(new BasicNameValuePair("last_sync", epcTrackerPreferences.getString(mContext.getString(R.string.last_update_chat),"0")));
        params.add(new BasicNameValuePair("last_id", epcTrackerPreferences.getString(mContext.getString(R.string.last_update_chat_sent_id),"0")));
        // The page size is three times HTTP_PAGE_SIZE. syncChats and updateContentProvider use the
        // same product to tell a full page from the last one.
        params.add(new BasicNameValuePair("page_size", String.valueOf(EPCTrackerUtils.HTTP_PAGE_SIZE*3)));
        Log.d(TAG, "params = " + params.toString());

        Map<String, List<String>> httpHeaderMap = new HashMap<>();
        List<String> acceptedType = new ArrayList<>();
        acceptedType.add("application/json");
        httpHeaderMap.put("Accept", acceptedType);

        List<String> contentType = new ArrayList<>();
        contentType.add("application/json");
        httpHeaderMap.put("Content-type", contentType);

        // The result is read right away, so execute finishes the POST before it returns.
        RESTMethodResult<RESTChatList> result = (RESTMethodResult<RESTChatList>) RESTMethodFactory.getInstance(mContext).getRestMethod(EPCTrackerContentProvider.CONTENT_URI_MESSAGE, RESTMethods.POST, httpHeaderMap, params, null).execute(mContext);

        Log.d(TAG, "syncChats result code = " + result.getStatusCode());
        // size stays 0 unless a 200 reply was applied. updateContentProvider also returns 0 when
        // its batch fails, so a failed batch is reported as a plain 200.
        int size = 0;
        if(result.getStatusCode()==HttpURLConnection.HTTP_OK){
            size = updateContentProvider(result);
        }

        //Un codigo -1 se devuelve como OK
        if(result.getStatusCode()==-1){
            callback.send(HttpURLConnection.HTTP_OK);
            return;
        }
        //Primero compruebo si la sincronizacion ha ido bien pero no he recibido todos los datos.
        if(result.getStatusCode()==HttpURLConnection.HTTP_OK && size >= EPCTrackerUtils.HTTP_PAGE_SIZE*3) {
            //Si me quedasen mensajes por recibir, lo vuelvo a intentar
            callback.send(EPCTrackerUtils.HTTP_NEXT_PAGE);
        }else {
            // This is reached for a page shorter than page_size, for a 200 whose batch failed, and
            // for every code other than 200 or -1. A page of exactly page_size rows reports
            // HTTP_NEXT_PAGE instead.
            callback.send(result.getStatusCode());
        }
    }

    /**
     * Applies one page of the reply and returns its row count. It returns 0 when the result or
     * resource is missing or the batch fails.
     */
    private int updateContentProvider(RESTMethodResult<RESTChatList> result){

        Long lastSyncTime;
        // Newest creation time among rows that have a local id; -1 means none was seen.
        Long lastSyncTimeSend = -1L;
        // Server id of the last row, in reply order, that moved the received markers. It is not
        // the largest id, and a value of 0 is never stored.
        Long lastIdReceived = 0L;

        Long lastSyncTimeReceived;


        ArrayList<ContentProviderOperation> operations=new ArrayList<>();
        List<Chatroomhistory> remoteChats = new ArrayList<>();
        // Pending counts already queued for each room in this page. The batch runs only after the
        // loop, so querying again would still return the old stored count.
        Map<String, Long> pendingByRoom = new HashMap<>();

        SharedPreferences epcTrackerPreferences = this.mContext.getSharedPreferences(this.mContext.getString(R.string.PREFERENCES_EPCTRACKER), Context.MODE_PRIVATE);
        String oldLastUpdate = epcTrackerPreferences.getString(this.mContext.getString(R.string.last_update_chat),"");
        try {
            // The default here is "", unlike the "0" in syncChats. A first sync therefore falls
            // back to lastSyncTime -1 and lastSyncTimeReceived 0, so every local row is updated.
            lastSyncTime = Long.valueOf(oldLastUpdate);
            lastSyncTimeReceived = lastSyncTime;
        }catch (NumberFormatException e){
            lastSyncTime = lastSyncTimeSend;
            lastSyncTimeReceived = 0L;
        }

        if(result == null)
            return 0;
        if(result.getResource() == null)
            return 0;

        try {
            // An IOException here leaves remoteChats empty, so the batch runs with no operations
            // and the method returns 0.
            remoteChats = result.getResource().getChatsList();
            for (Chatroomhistory chats : remoteChats) {

                if(chats == null)
                    continue;

                ContentValues values = getChatsValuesFromObject(chats);

                Long codMsgMovil = chats.getCodMsgMovil();

                // VER SI ES FILA LOCAL O REMOTA!!!!!
                if(chats.getCodMsgMovil() != null){
                    //DEFINITIVAMETE ES UNA FILA LOCAL
                    if(chats.getCreatedAt().getTime()>lastSyncTimeSend)
                        lastSyncTimeSend = chats.getCreatedAt().getTime();
                }else{
                    //DEFINITIVAMENTE ES UNA FILA REMOTA
                    if(chats.getCreatedAt().getTime()>lastSyncTimeReceived)
                        lastSyncTimeReceived = chats.getCreatedAt().getTime();
                    lastIdReceived = chats.getId();
                }

                // A remote row with a packet id is looked up by that id. A match means the message
                // is already stored, so it gets neither an insert nor an update.
                long lookupRawMessages=DBMessage.CHAT_NOT_FOUND;
                // Comprueba si el packet_id no este a null en el mensaje descargado
                if(codMsgMovil == null && chats.getPacketId()!=null) {
                    //No Se hace la busqueda si vienen mensajes sin packet_id
                    lookupRawMessages = DBMessage.lookForRawMessageUsingPacketId(mContext.getContentResolver(), chats.getPacketId());
                }
                else {
                    // Local rows and remote rows without a packet id both arrive here. Both
                    // advance the received time and lastIdReceived, so local rows move those
                    // markers too.
                    lookupRawMessages = DBMessage.CHAT_NOT_FOUND;
                    if(chats.getCreatedAt().getTime()>lastSyncTimeReceived)
                        lastSyncTimeReceived = chats.getCreatedAt().getTime();
                    lastIdReceived = chats.getId();
                }

                if(codMsgMovil!=null){
                    //ES UN MENSAJE LOCAL, SOLO APLICO CAMBIOS SI ES MAS RECIENTE
                    if(chats.getCreatedAt().getTime()>lastSyncTime) {
                        // Local rows are updated only when created after the stored time. With a
                        // stored 1000, a row created at 900 is skipped and one created at 1200 is
                        // updated.
                        operations.add(ContentProviderOperation.newUpdate(ContentUris.withAppendedId(EPCTrackerContentProvider.CONTENT_URI_MESSAGE, codMsgMovil)).withValues(values).withYieldAllowed(true).build());
                    }
                }else if(lookupRawMessages == DBMessage.CHAT_NOT_FOUND){
                    //ES UN MENSAJE NUEVO LO INSERTO
                    operations.add(ContentProviderOperation.newInsert(EPCTrackerContentProvider.CONTENT_URI_MESSAGE).withValues(values).withYieldAllowed(true).build());

                    // Counters change only for newly inserted messages whose content includes the
                    // user's own mention name. The room name picks whether the activity or the
                    // incidence counters are raised.
                    if(chats.getContent().contains(UtilUsuario.getOwnMentionName(mContext))) {
                        if (chats.getRoom().toLowerCase().contains("activity")) {
                            operations.add(DBActivity.increaseMentionInBatch(values.getAsLong("CODACTIVIDAD")));
                            // The unread-mention counter is raised only when the
                            // principalview_dialog_update preference is false; it defaults to
                            // true.
                            if(!mContext.getSharedPreferences(mContext.getString(R.string.PREFERENCES_EPCTRACKER), Context.MODE_PRIVATE).getBoolean(mContext.getString(R.string.principalview_dialog_update), true)) {
                                operations.add(DBActivity.increaseNonReadMentionInBatch(values.getAsLong("CODACTIVIDAD")));
                            }
                        } else {
                            operations.add(DBIncidence.increaseMentionInBatch(values.getAsLong("CODINCIDENCIA")));
                            if(!mContext.getSharedPreferences(mContext.getString(R.string.PREFERENCES_EPCTRACKER), Context.MODE_PRIVATE).getBoolean(mContext.getString(R.string.principalview_dialog_update), true)) {
                                operations.add(DBIncidence.increaseNonReadMentionInBatch(values.getAsLong("CODINCIDENCIA")));
                            }
                        }

                        // Pending counts rise only for these mention messages, only while that
                        // preference is false, and not for messages written by the current user.
                        if(!mContext.getSharedPreferences(mContext.getString(R.string.PREFERENCES_EPCTRACKER), Context.MODE_PRIVATE).getBoolean(mContext.getString(R.string.principalview_dialog_update), true) && !chats.getUser().equals(UtilUsuario.getUsuario(mContext).getUsername())){
                            if (chats.getRoom().toLowerCase().contains("activity")) {
                                ContentValues valuesMessage = new ContentValues();
                                // The new value is the stored count plus one, or the count already
                                // queued for the room in this page plus one: 4 gives 5, and no
                                // matching row gives 0 + 1 = 1. A null cursor returns -1, so 0 is
                                // written.
                                Long queued = pendingByRoom.get(chats.getRoom());
                                long numMessages = queued != null ? queued : getCurrentRemainingChats(chats.getRoom());
                                valuesMessage.put("MENSAJESPENDIENTES", numMessages + 1);
                                pendingByRoom.put(chats.getRoom(), numMessages + 1);
                                // Updates every activity row whose SOURCEID equals the room's
                                // third dot segment before '@'.
                                operations.add(ContentProviderOperation.newUpdate(EPCTrackerContentProvider.CONTENT_URI_ACTIVITY)
                                        .withValues(valuesMessage)
                                        .withSelection("SOURCEID = ?", new String[]{chats.getRoom().split("@")[0].split("\\.")[2]})
                                        .withYieldAllowed(true)
                                        .build());
                            } else {
                                ContentValues valuesMessage = new ContentValues();
                                Long queued = pendingByRoom.get(chats.getRoom());
                                long numMessages = queued != null ? queued : getCurrentRemainingChats(chats.getRoom());
                                valuesMessage.put("MENSAJESPENDIENTES", numMessages + 1);
                                pendingByRoom.put(chats.getRoom(), numMessages + 1);
                                // The same pending-count step as the activity branch, run against
                                // the incidence table.
                                operations.add(ContentProviderOperation.newUpdate(EPCTrackerContentProvider.CONTENT_URI_INCIDENCE)
                                        .withValues(valuesMessage)
                                        .withSelection("SOURCEID = ?", new String[]{chats.getRoom().split("@")[0].split("\\.")[2]})
                                        .withYieldAllowed(true)
                                        .build());
                            }
                        }
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        try {
            // On failure this returns 0 before any marker below is saved.
            mContext.getContentResolver().applyBatch("com.lanlenix.epctrakerapp.providers.EPCTrackerContentProvider", operations);
        } catch (RemoteException | OperationApplicationException e) {
            e.printStackTrace();
            return 0;
        }

        //Actualizo la fecha de ultima sincronizacion de mensajes de chat
        if(lastSyncTimeReceived!=0 || lastSyncTimeSend!=-1L) {
            //Actualizo la ultima fecha de envio si es superior a la guardada
            long lastAlreadySendTime = Long.valueOf(epcTrackerPreferences.getString(this.mContext.getString(R.string.last_update_chat_sent),"0"));
            // The sent marker only moves forward. A stored 1300 and a newest local row at 1200
            // leave 1300, and the stored value defaults to "0".
            if(lastSyncTimeSend > lastAlreadySendTime)
                epcTrackerPreferences.edit().putString(mContext.getString(R.string.last_update_chat_sent), lastSyncTimeSend.toString()).apply();

            // A non-empty page shorter than page_size is the last one, so the received time is
            // raised to at least the newest sent time. Received 1000 and sent 1300 save 1300.
            if(remoteChats.size()>0 && remoteChats.size()< EPCTrackerUtils.HTTP_PAGE_SIZE*3) {
                //ULTIMA PAGINA RECIBIDA, ME HE QUEDADO AL DIA SYNC RECEIVED
                    if (lastSyncTimeReceived < lastSyncTimeSend)
                        lastSyncTimeReceived = lastSyncTimeSend;
            }
            if(lastIdReceived!=0) {
                epcTrackerPreferences.edit().putString(mContext.getString(R.string.last_update_chat_sent_id), lastIdReceived.toString()).apply();
            }
            // Saved each time the block runs. When the stored value parsed, this starts from it
            // and only rises.
            epcTrackerPreferences.edit().putString(mContext.getString(R.string.last_update_chat), lastSyncTimeReceived.toString()).apply();

        }



        // Counts every row in the reply, including null rows and rows matched by packet id.
        // syncChats compares this count with page_size.
        return remoteChats.size();
    }

    /**
     * Builds the column values for both inserts and updates; each row gets DIRTY 0, CONFIRMADO 1
     * and TIPOMENSAJE "text".
     */
    private ContentValues getChatsValuesFromObject(Chatroomhistory chats){
        ContentValues values = new ContentValues();

        values.put("DIRTY", 0);
        values.put("AUTOR", chats.getUser());
        values.put("CONTENIDO", chats.getContent());
        values.put("CONFIRMADO", 1);
        //Se obtiene el source id de la room: tercer segmento del nombre antes de '@'
        Long roomSource = Long.valueOf(chats.getRoom().split("@")[0].split("\\.")[2]);
        // Activity rooms fill CODACTIVIDAD and set both incidence columns to null; other rooms do
        // the reverse. The local id is added only when the lookup finds the record.
        if(chats.getRoom().toLowerCase().contains("activity")){
            values.put("CODACTIVIDAD", roomSource);
            long lookup = DBActivity.lookupRawActivity(mContext.getContentResolver(), roomSource);
            if(lookup!=DBActivity.ACTIVITY_NOT_FOUND) {
                values.put("CODACTIVIDADLOCAL", lookup);
            }
            values.putNull("CODINCIDENCIALOCAL");
            values.putNull("CODINCIDENCIA");
        }else{
            values.put("CODINCIDENCIA", roomSource);
            long lookup = DBIncidence.lookupRawIncident(mContext.getContentResolver(), roomSource);
            if(lookup!=DBIncidence.INCIDENT_NOT_FOUND){
                values.put("CODINCIDENCIALOCAL", lookup);
            }
            values.putNull("CODACTIVIDADLOCAL");
            values.putNull("CODACTIVIDAD");
        }
        if(chats.getPacketId() != null) {
            values.put("PACKETID", chats.getPacketId());
        }
        else{
            // Without a packet id the column holds the text "NULL", not an SQL null.
            values.put("PACKETID", "NULL");
        }
        values.put("TIPOMENSAJE", "text");
        values.put("NOMBRE_SALA", chats.getRoom());
        // FECHAMENSAJE stores the creation time as DateFormat.getMilisegundos returns it, and
        // ID_SOURCE keeps the server id.
        values.put("FECHAMENSAJE", DateFormat.getMilisegundos(chats.getCreatedAt()));
        values.put("ID_SOURCE", chats.getId());
        return values;
    }

    /**
     * Returns MENSAJESPENDIENTES from the first activity or incidence row whose SOURCEID matches
     * the room. The table is picked from the room name the same way as in the branches above.
     */
    private long getCurrentRemainingChats(String room){
        Uri uri;

        //EL mensaje pertenece a una activiadd
        if(room.toLowerCase().contains("activity")){
            uri = EPCTrackerContentProvider.CONTENT_URI_ACTIVITY;
        }
        //El mensaje pertenece a una incidencia
        else{
            uri = EPCTrackerContentProvider.CONTENT_URI_INCIDENCE;
        }

        Cursor cursor = mContext.getContentResolver().query(uri, new String[]{"MENSAJESPENDIENTES"}, "SOURCEID = ?", new String[]{room.split("@")[0].split("\\.")[2]}, null);
        if(cursor!=null) {
            // Only the first matching row is read. When no row matches, 0 is returned, and the
            // cursor is closed on both paths.
            if (cursor.moveToFirst()) {
                long chats = cursor.getLong(cursor.getColumnIndexOrThrow("MENSAJESPENDIENTES"));
                cursor.close();
                return chats;
            }
            cursor.close();
            return 0L;
        }
        return -1L;
    }
}
