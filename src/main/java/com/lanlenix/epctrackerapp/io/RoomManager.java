/*
 * Keeps this device joined to one chat room per live activity and incidence stored in the app's
 * content provider, and turns incoming room messages into rows in the message table. After login
 * registers the listener and builds the nickname, joinAllRooms reads the activity and incidence
 * ids, builds room addresses from them and joins each room, recording every joined room in a map.
 * That map is shared by joinRoom, leaveRoom, sendMUCMessage and the all-rooms check, and all of
 * them use the same key format. processPacket runs for each group-chat or error message: it
 * matches own echoes to pending local rows, stores other users' messages once, and then either
 * broadcasts a notification or only counts a mention.
 */
package com.lanlenix.epctrackerapp.io;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.util.Log;

import com.lanlenix.epctrackerapp.R;
import com.lanlenix.epctrackerapp.providers.EPCTrackerContentProvider;
import com.lanlenix.epctrackerapp.services.EPCTrackerServiceHelper;
import com.lanlenix.epctrackerapp.sqlite.DBActivity;
import com.lanlenix.epctrackerapp.sqlite.DBIncidence;
import com.lanlenix.epctrackerapp.utils.DateFormat;
import com.lanlenix.epctrackerapp.utils.EPCTrackerUtils;
import com.lanlenix.epctrackerapp.utils.QueuedMessage;
import com.lanlenix.epctrackerapp.utils.UtilUsuario;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.filter.OrFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.delay.packet.DelayInformation;
import org.jivesoftware.smackx.muc.DiscussionHistory;
import org.jivesoftware.smackx.muc.HostedRoom;
import org.jivesoftware.smackx.muc.MultiUserChat;

public class RoomManager implements PacketListener {

    private static String TAG = "RoomManager";

    /**
     * Null before login and after disconnect; every join, leave and send method returns early
     * while it is null or disconnected.
     */
    private XMPPConnection mConnection;

    private int mRetries;

    /**
     * Keyed by full room address, for example "room.activity.12@conference.<server>"; holds only
     * rooms whose join call returned without an exception.
     */
    private Map<String, MultiUserChat> mRooms;

    private Context mContext;

    /**
     * Set only for the length of the public joinAllRooms, so that a second call made meanwhile
     * returns true at once instead of starting another join pass.
     */
    private boolean mJoining;

    /**
     * Built as "<login>-android-<n>"; processPacket cuts it at the last "-android-" to get the own
     * login back.
     */
    private String mNickName;

    private TalkSmackAPI mApi;

    RoomManager(Context context) {
        Log.v(TAG, "RoomManager");
        this.mContext = context;
        this.mRooms = new HashMap<>();
        this.mRetries = 0;
        this.mJoining = false;
    }

    /**
     * @param connection: XMPPConnection con el servidor
     * @param login:      login de la persona que inicia sesion
     */
    public void login(XMPPConnection connection, String login, TalkSmackAPI api) {
        Log.v(TAG, "login");
        mConnection = connection;
        mApi = api;

        // Only group-chat and error messages reach processPacket; other message types from this
        // connection are not delivered to this listener.
        MessageTypeFilter filterRoomsGroup = new MessageTypeFilter(Message.Type.groupchat);
        MessageTypeFilter filterRoomsError = new MessageTypeFilter(Message.Type.error);

        OrFilter filter = new OrFilter(filterRoomsGroup, filterRoomsError);
        mConnection.addPacketListener(this, filter);

        // Java's % keeps the sign of the dividend, so the remainder lies between -99999 and 99999
        // and the next line makes it non-negative; e.g. a remainder of -4321 gives the nickname
        // "user-android-4321".
        long ran = (UUID.randomUUID().getLeastSignificantBits()) % 100000;
        ran = ran < 0 ? ran * -1 : ran;

        mNickName = login + "-android-" + ran;
    }

    /**
     * Swaps in a new connection without adding the packet listener again and without clearing the
     * joined-room map.
     */
    void setConnection(XMPPConnection connection) {
        mConnection = connection;
    }

    /**
     * Only writes to the log: first the rooms hosted on the conference service, then the rooms
     * this nickname has joined.
     */
    public void showJoinedRooms() throws SmackException.NotConnectedException, SmackException.NoResponseException, XMPPException.XMPPErrorException {
        Log.v(TAG, "showJoinedRooms");

        try {
            for (final HostedRoom entry : MultiUserChat.getHostedRooms(
                    mConnection, "conference." + mContext.getString(R.string.chat_server_address))) {
                Log.d(TAG, "HostedRoom.getName()" + entry.getName());
            }
        } catch (final XMPPException e) {
            e.printStackTrace();
        }

        // The user address passed here is nickname@server with the fixed resource "Smack".
        List<String> joinedRooms = MultiUserChat.getJoinedRooms(mConnection, mNickName + "@" + mContext.getString(R.string.chat_server_address) + "/Smack");

        if (joinedRooms.size() == 0)
            Log.i(TAG, "NO ROOMS????");

        for (String value : joinedRooms)
            Log.d(TAG, "ROOM = " + value);
    }

    public void leaveRoom(String itemId, QueuedMessage.RoomType roomType) {
        Log.v(TAG, "leaveRoom");

        // With no live connection the room stays in mRooms, so a later leave can still find it.
        if (mConnection == null || !mConnection.isConnected()) {
            Log.w(TAG, "PROBLEMA CON CONEXION LEAVING");
            return;
        }
        String itemName = null;

        MultiUserChat muc;

        switch (roomType) {
            case ACTIVITY:
                itemName = "room.activity." + itemId;
                break;
            case INCIDENCE:
                itemName = "room.incidence." + itemId;
                break;
        }

        // Same key format that joinRoom and getAllRoomNames store under.
        String roomKey = itemName + "@conference." + mContext.getString(R.string.chat_server_address);

        muc = mRooms.get(roomKey);

        if (muc != null) {
            try {
                muc.leave();
            } catch (SmackException.NotConnectedException e) {
                e.printStackTrace();
                Log.e(TAG, "Leave room. Not connected. Leave as it is.");
            }

            // Removed even when leave() failed for lack of connection, so the map no longer lists
            // the room.
            mRooms.remove(roomKey);
        }
    }

    /**
     * Joins a single room unless its key is already in mRooms; a failed join leaves the map
     * unchanged, so a later call can try again.
     */
    public void joinRoom(String itemId, QueuedMessage.RoomType roomType) {

        if (mConnection == null || !mConnection.isConnected()) {
            Log.w(TAG, "PROBLEMA CON LA CONEXION JOIN");
            return;
        }

        MultiUserChat muc = null;

        String itemName = null;

        switch (roomType) {
            case ACTIVITY:
                if (mRooms.containsKey("room.activity." + itemId + "@conference." + mContext.getString(R.string.chat_server_address)))
                    return;
                itemName = "room.activity.";
                break;
            case INCIDENCE:
                if (mRooms.containsKey("room.incidence." + itemId + "@conference." + mContext.getString(R.string.chat_server_address)))
                    return;
                itemName = "room.incidence.";
                break;
        }

        DiscussionHistory history = new DiscussionHistory();
        // Zero stanzas of history means the server sends no past messages on join, so
        // processPacket does not store old messages again.
        history.setMaxStanzas(0);

        try {
            switch (roomType) {
                case ACTIVITY:
                    muc = new MultiUserChat(mConnection, "room.activity." + itemId + "@conference." + mContext.getString(R.string.chat_server_address));
                    break;
                case INCIDENCE:
                    muc = new MultiUserChat(mConnection, "room.incidence." + itemId + "@conference." + mContext.getString(R.string.chat_server_address));
                    break;
            }

            try {
                // Waits up to the default reply timeout; a missing response or a lost connection
                // ends the method before the room is stored.
                muc.join(mNickName, null, history, SmackConfiguration.getDefaultPacketReplyTimeout());
            } catch (SmackException.NoResponseException e) {
                e.printStackTrace();
                Log.e(TAG, "joinRoom. No Response. Leaving room");
                return;
            } catch (SmackException.NotConnectedException e) {
                e.printStackTrace();
                Log.e(TAG, "joinRoom. Not connected. Leaving room");
                return;
            }

            // itemName holds only the prefix here, so the key matches the one checked at the top
            // of the method.
            mRooms.put(itemName + itemId + "@conference." + mContext.getString(R.string.chat_server_address), muc);
        } catch (XMPPException ex) {
            switch (roomType) {
                case ACTIVITY:
                    mRooms.remove("room.activity." + itemId);
                    break;
                case INCIDENCE:
                    mRooms.remove("room.incidence." + itemId);
                    break;
            }
            ex.printStackTrace();
        }
    }

    /**
     * Wraps the retrying join with the mJoining guard and asks for a fresh start; when every room
     * was joined, the chat alarm set up by EPCTrackerUtils is stopped.
     */
    public boolean joinAllRooms() {
        if (mJoining)
            return true;

        mJoining = true;
        boolean ret = joinAllRooms(true);
        if (ret)
            EPCTrackerUtils.stopChatAlarmManager(mContext);
        mJoining = false;
        return ret;
    }

    /**
     * Builds all activity room addresses first, then all incidence room addresses, in the key
     * format used by mRooms.
     */
    private List<String> getAllRoomNames() {
        List<Long> activityIDList = getAllActivitiesID();
        List<Long> incidencesIDList = getAllIncidencesID();

        List<String> roomNames = new ArrayList<>();

        for (long actId : activityIDList)
            roomNames.add("room.activity." + actId + "@conference." + mContext.getString(R.string.chat_server_address));

        for (long incId : incidencesIDList)
            roomNames.add("room.incidence." + incId + "@conference." + mContext.getString(R.string.chat_server_address));

        return roomNames;
    }

    /**
     * Makes at most six passes over the room list, which is read once before the first pass. A
     * pass stops early on a lost connection, and the method stops once isConnectedToAllRooms
     * reports enough joined rooms.
     */
    private boolean joinAllRooms(boolean reconnect) {
        Log.v(TAG, "joinAllRooms");

        MultiUserChat muc;
        List<String> activityList = null;
        boolean connectionLost = false;
        boolean error = false;

        // The list is fixed for all passes, while isConnectedToAllRooms queries the id counts
        // again after each pass.
        activityList = getAllRoomNames();

        int i = -1;
        // i is compared before it is incremented, so the passes run with i = 0, 1, 2, 3, 4, 5.
        while (i++ < 5) {
            if (reconnect) {
                // With reconnect set, each pass empties mRooms and joins every room again rather
                // than only the missing ones.
                mRooms.clear();
            }

            // No activities or incidences, or a failed id query, ends the method with error set,
            // so it returns false.
            if (activityList == null || activityList.size() == 0) {
                Log.w(TAG, "NO HAY ACTIVIDADES NI INCIDENCIAS");
                error = true;
                break;
            }

            if (mConnection == null || !mConnection.isConnected()) {
                Log.w(TAG, "PROBLEMA CON LA CONEXION JOINALL");
                return false;
            }

            for (String room : activityList) {

                if (mConnection == null || !mConnection.isConnected()) {
                    Log.w(TAG, "PROBLEMA CON LA CONEXION JOINALL EN PLENO BUCLE");
                    return false;
                }

                try {
                    // Skips rooms already joined during this pass, or kept from earlier when
                    // reconnect is false.
                    if (mRooms.containsKey(room))
                        continue;
                    muc = new MultiUserChat(mConnection, room);
                    DiscussionHistory history = new DiscussionHistory();
                    history.setMaxStanzas(0);

                    try {
                        muc.join(mNickName, null, history, SmackConfiguration.getDefaultPacketReplyTimeout());
                    } catch (SmackException.NoResponseException e) {
                        e.printStackTrace();
                        Log.e(TAG, "joinAllRooms. No Response. Retrying");
                        // The room is left out of mRooms, so the count check below fails and
                        // another pass follows, up to the sixth.
                        continue;
                    } catch (SmackException.NotConnectedException e) {
                        e.printStackTrace();
                        Log.e(TAG, "joinAllRooms. Not connected. Leaving");
                        return false;
                    }

                    mRooms.put(room, muc);
                } catch (XMPPException ex) {
                    if (mConnection == null || !mConnection.isConnected())
                        connectionLost = true;
                    ex.printStackTrace();
                    // An XMPP error skips only this room; a lost connection ends the current pass.
                    if (connectionLost)
                        break;
                }
            }

            // The pass with i == 5 always breaks here, which leaves i at 5.
            if (connectionLost || isConnectedToAllRooms() || i == 5)
                break;
        }

        if (i == 5)
            Log.w(TAG, "ERROR REINTENTOS CONEXION SALA");


        // True only when the loop broke before i reached 5, with no lost connection and a
        // non-empty room list; e.g. all rooms joined on the third pass gives i = 2 and true.
        return !connectionLost && !error && (i < 5);
    }

    /**
     * Hands out the live map itself, so callers see later joins and leaves.
     */
    public Map<String, MultiUserChat> getRooms() {
        return mRooms;
    }

    /**
     * Sends only to a room already in mRooms; a missing room or an XMPP error is logged and the
     * message is dropped. Only NotConnectedException reaches the caller.
     */
    public void sendMUCMessage(String body, long roomId, QueuedMessage.RoomType roomType) throws SmackException.NotConnectedException {

        Log.v(TAG, "sendMUCMessage con mensaje " + body);

        if (mConnection == null || !mConnection.isConnected()) {
            Log.v(TAG, "CAGASTE BATMAN");
            return;
        }

        String roomName = "";

        switch (roomType) {
            case ACTIVITY:
                roomName = "room.activity.";
                break;
            case INCIDENCE:
                roomName = "room.incidence.";
                break;
        }

        MultiUserChat muc = mRooms.get(roomName + roomId + "@conference." + mContext.getString(R.string.chat_server_address));
        try {
            if (muc != null) {
                Message msg = muc.createMessage();
                msg.setBody(body);
                muc.sendMessage(msg);
            } else {
                Log.w(TAG, "No existe sala donde se va a escribir :" + roomName + roomId);
            }
        } catch (XMPPException e) {
            e.printStackTrace();
        }

    }

    /**
     * True when the provider holds at least one non-deleted activity or incidence row with that
     * SOURCEID; a null cursor gives false.
     */
    private boolean roomExists(Context context, long itemID, QueuedMessage.RoomType roomType) {
        Cursor cursor = null;
        switch (roomType) {
            case ACTIVITY:
                cursor = context.getContentResolver().query(EPCTrackerContentProvider.CONTENT_URI_ACTIVITY, new String[]{"SOURCEID"},
                        "FLAGBORRADO = 0 AND SOURCEID = ?", new String[]{String.valueOf(itemID)}, null);
                break;
            case INCIDENCE:
                cursor = context.getContentResolver().query(EPCTrackerContentProvider.CONTENT_URI_INCIDENCE,
                        new String[]{"SOURCEID"},
                        "FLAGBORRADO = 0 AND SOURCEID  = " + itemID,
                        null,
                        null);
                break;
        }

        boolean ret = false;

        if (cursor != null) {
            if (cursor.getCount() > 0)
                ret = true;
            cursor.close();
        }

        return ret;
    }

    /**
     * Example trace: from "room.incidence.42@conference.<server>/user-web" gives the local part
     * "room.incidence.42", itemId 42, jid "room.incidence.42@conference.<server>" and resource
     * "user-web".
     */
    @Override
    public void processPacket(Packet packet) {
        Message msg = (Message) packet;

        String room = StringUtils.parseName(msg.getFrom());

        String[] roomParts = room.split("\\.");

        String jid = msg.getFrom().split("/")[0];

        // The id is taken from the last dot-separated piece of the room's local part.
        Long itemId = Long.parseLong(roomParts[roomParts.length - 1]);
        String roomFrom = StringUtils.parseName(msg.getFrom());
        QueuedMessage.RoomType roomType = QueuedMessage.RoomType.ACTIVITY;

        String fieldToSearch = "CODINCIDENCIA", fieldToReset = "CODACTIVIDAD";

        // The room type is found by substring; a name with neither word keeps ACTIVITY as the type
        // for the existence check.
        if (roomFrom.toLowerCase().contains("activity")) {
            fieldToSearch = "CODACTIVIDAD";
            fieldToReset = "CODINCIDENCIA";
            roomType = QueuedMessage.RoomType.ACTIVITY;
        } else if (roomFrom.toLowerCase().contains("incidence")) {
            fieldToSearch = "CODINCIDENCIA";
            fieldToReset = "CODACTIVIDAD";
            roomType = QueuedMessage.RoomType.INCIDENCE;
        } else {
            fieldToSearch = null;
            fieldToReset = null;
        }

        // Messages for rooms whose item is not stored as a live row in the provider are ignored.
        if (!roomExists(mContext, itemId, roomType)) {
            Log.v(TAG, "ROOM NO EXISTE :" + roomType + " || " + itemId);
            return;
        }

        DelayInformation pckExtension = null;
        Date delayedDate = null;

        try {
            // The legacy delay extension carries the original send time of a delayed message; when
            // present it replaces the current time as the message date.
            pckExtension = (DelayInformation) packet.getExtension("x", "jabber:x:delay");
        } catch (final Exception e) {
            e.printStackTrace();
        }

        if (pckExtension != null) {
            delayedDate = pckExtension.getStamp();
        }

        boolean sentIt = false;
        boolean mine = false;

        // The author name is the part of the resource before the first "-", lowercased; e.g.
        // "User-android-77" gives "user".
        String[] splitter = StringUtils.parseResource(msg.getFrom()).toLowerCase().split("-");

        String guestName = splitter[0];

        String ownLogin = mNickName.substring(0, mNickName.lastIndexOf("-android-")).toLowerCase();
        String resource = StringUtils.parseResource(msg.getFrom()).toLowerCase();

        // The resource is compared with the own login followed by "-", so a message from the same
        // login on any device or resource counts as own; e.g. "user-android-123" and "user-web"
        // both match "user". Own messages without a body are not stored.
        if ((resource.equals(ownLogin) || resource.startsWith(ownLogin + "-")) && msg.getBody() != null) {
            Log.d(TAG, "PACKET = " + msg.getPacketID());

            // An own message without an id gets a random "-guest-" id so it can be stored and
            // matched like any other.
            if (msg.getPacketID() == null)
                msg.setPacketID("-guest-" + UUID.randomUUID().toString());

            // Returns 0 when a pending local row was confirmed, 2 when this packet id is already
            // stored, and 1 when neither applies; only 1 inserts a new row.
            int ret = updatePacketIdMessageDB(String.valueOf(itemId), roomType, msg.getPacketID(), msg.getBody());

            if (ret == 1) {
                ContentValues cv = new ContentValues();
                // The own row gets the next id after the current maximum; e.g. a highest _id of 57
                // gives 58.
                cv.put("_id", getMaxMessageId() + 1);
                if (delayedDate != null)
                    cv.put("FECHAMENSAJE", DateFormat.getMilisegundos(delayedDate));
                else
                    cv.put("FECHAMENSAJE", DateFormat.getNow());
                cv.put("AUTOR", ownLogin);
                cv.put("CONTENIDO", msg.getBody());

                cv.put("CONFIRMADO", 1);

                cv.put(fieldToSearch, itemId);
                cv.putNull(fieldToReset);
                cv.put("PACKETID", msg.getPacketID());
                cv.put("TIPOMENSAJE", "text");
                cv.put("NOMBRE_SALA", jid);

                mContext.getContentResolver().insert(EPCTrackerContentProvider.CONTENT_URI_MESSAGE, cv);

                sentIt = true;
                mine = true;
            }
        } else {
            // packetIdExists treats a null id as existing, so messages from others are stored only
            // when they carry an id that is not stored yet and have a body.
            if (!guestName.trim().equals("") && (!packetIdExists(msg.getPacketID())) && msg.getBody() != null) {
                Log.d(TAG, "PACKET = " + msg.getPacketID());
                ContentValues cv = new ContentValues();
                if (delayedDate != null)
                    cv.put("FECHAMENSAJE", DateFormat.getMilisegundos(delayedDate));
                else
                    cv.put("FECHAMENSAJE", DateFormat.getNow());
                cv.put("AUTOR", guestName.toLowerCase());
                cv.put("CONTENIDO", msg.getBody());

                String packetId = msg.getPacketID();

                if (packetId == null)
                    packetId = "-guest-";

                cv.put("PACKETID", packetId);
                cv.put(fieldToSearch, itemId);
                cv.putNull(fieldToReset);
                cv.put("TIPOMENSAJE", "text");
                cv.put("NOMBRE_SALA", jid);

                mContext.getContentResolver().insert(EPCTrackerContentProvider.CONTENT_URI_MESSAGE, cv);

                sentIt = true;
            }
        }

        // Nothing stored means no notification and no mention count.
        if (!sentIt)
            return;

        SharedPreferences prefs = mContext.getSharedPreferences(mContext.getString(R.string.PREFERENCES_EPCTRACKER), 0);

        // The flag defaults to true, in which case only mentions are counted and no broadcast is
        // sent.
        boolean update = prefs.getBoolean(mContext.getString(R.string.principalview_dialog_update), true);

        //Si se está actualizando no se envían notificaciones
        if (!update) {
            Intent i = new Intent();
            i.setAction(mContext.getString(R.string.activity_notification_action));
            i.putExtra(mContext.getString(R.string.roomId), itemId);
            i.putExtra(mContext.getString(R.string.roomType), roomType.name());
            i.putExtra(mContext.getString(R.string.messageMine), mine);
            // The body is known to be non-null here, because both store paths require it.
            i.putExtra(mContext.getString(R.string.mentionMe), msg.getBody().contains(UtilUsuario.getOwnMentionName(mContext)));

            if (delayedDate != null)
                i.putExtra(mContext.getString(R.string.delayedDate), delayedDate.getTime());

            // Messages from others are delivered only to this app's package; the broadcast for own
            // messages carries no package.
            if (!mine)
                i.setPackage("com.lanlenix.epctrackerapp");

            mContext.sendOrderedBroadcast(i, null);
        } else {
            // While updating, a message containing the own mention name raises the stored mention
            // count of the activity or incidence.
            if (msg.getBody().contains(UtilUsuario.getOwnMentionName(mContext)))
                switch (roomType) {
                    case ACTIVITY:
                        DBActivity.increaseMention(mContext.getContentResolver(), itemId);
                        break;
                    case INCIDENCE:
                        DBIncidence.increaseMention(mContext.getContentResolver(), itemId);
                        break;
                    default:
                        break;
                }
        }
    }

    /**
     * Compares counts only, not room names: e.g. 3 activities and 2 incidences need at least 5
     * joined rooms. A failed id query counts as zero.
     */
    boolean isConnectedToAllRooms() {

        Log.v(TAG, "isConnectedToAllRooms");

        List<Long> activityLongList = getAllActivitiesID();
        List<Long> incidenceLongList = getAllIncidencesID();

        int activityAmount = (activityLongList != null) ? activityLongList.size() : 0;
        int incidenceAmount = (incidenceLongList != null) ? incidenceLongList.size() : 0;

        Log.d(TAG, mRooms.size() + " VS " + activityAmount + " + " + incidenceAmount);
        return !(mRooms.size() < activityAmount + incidenceAmount);
    }

    /**
     * Returns distinct SOURCEIDs of non-deleted activities that have one and whose ESTADO is
     * neither 6 nor 7, or null when the cursor is null or the query throws.
     */
    private synchronized List<Long> getAllActivitiesID() {
        Log.v(TAG, "getAllActivitiesID");

        Cursor cursor;
        List<Long> idsActivities = new ArrayList<>();

        try {
            cursor = mContext.getContentResolver().query(
                    EPCTrackerContentProvider.CONTENT_URI_ACTIVITY, new String[]{"SOURCEID"},
                    "FLAGBORRADO = 0 AND SOURCEID IS NOT NULL"
                            + " AND (ESTADO <> 7 AND ESTADO <> 6) ", null, null);

            if (cursor != null) {
                cursor.moveToFirst();

                while (!cursor.isAfterLast()) {
                    long id = cursor.getLong(cursor.getColumnIndexOrThrow("SOURCEID"));

                    // The contains check keeps each id once; it scans the list, so the cost grows
                    // with the square of the row count.
                    if (!idsActivities.contains(id))
                        idsActivities.add(id);
                    cursor.moveToNext();
                }
                cursor.close();
            } else
                return null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return idsActivities;
    }

    /**
     * Same as the activity query but without the ESTADO filter, and it also skips null and zero
     * SOURCEIDs.
     */
    private synchronized List<Long> getAllIncidencesID() {

        Log.v(TAG, "getAllIncidencesID");

        Cursor cursor;
        List<Long> incidenceIDs = new ArrayList<>();

        try {
            cursor = mContext.getContentResolver().query(EPCTrackerContentProvider.CONTENT_URI_INCIDENCE,
                    new String[]{"SOURCEID"}, "FLAGBORRADO = 0 AND SOURCEID IS NOT NULL", null, null);

            if (cursor != null) {
                cursor.moveToFirst();

                while (!cursor.isAfterLast()) {
                    if (!cursor.isNull(cursor.getColumnIndexOrThrow("SOURCEID"))) {
                        long id = cursor.getLong(cursor.getColumnIndexOrThrow("SOURCEID"));

                        // A zero SOURCEID is skipped; a repeated id is added only once, as in the
                        // activity list.
                        if (id != 0 && !incidenceIDs.contains(id))
                            incidenceIDs.add(id);
                    }
                    cursor.moveToNext();
                }
                cursor.close();
            } else
                return null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        return incidenceIDs;
    }

    /**
     * Matches an echoed own message to the oldest local row for the same item and body whose
     * PACKETID is still "-". For example, a message stored locally with "-" is given the server's
     * id instead of being inserted again.
     */
    private int updatePacketIdMessageDB(String itemId, QueuedMessage.RoomType roomType, String packetId, String messageBody) {
        ContentValues values = new ContentValues();
        values.put("PACKETID", packetId);
        values.put("CONFIRMADO", 1);
        // The matched row is marked confirmed and dirty, and the two sync calls below follow once
        // it is updated.
        values.put("DIRTY", 1);

        String fieldToSearch = null;
        Cursor cursor;

        switch (roomType) {
            case ACTIVITY:
                fieldToSearch = "CODACTIVIDAD";
                break;
            case INCIDENCE:
                fieldToSearch = "CODINCIDENCIA";
                break;
            default:
                break;
        }

        cursor = mContext.getContentResolver().query(EPCTrackerContentProvider.CONTENT_URI_MESSAGE, new String[]{"_id", "CONTENIDO"},
                "PACKETID = ? AND " + fieldToSearch + " = ?" + " AND CONTENIDO = ?",
                new String[]{"-", itemId, messageBody},
                "_id ASC");

        //Coger el evento cuyo packet sea "-" y el codactividad/codincidencia sea el seleccionado.
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                long idMensaje = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));

                //Si hay resultados se actualiza el idpacket del evento más antiguo que no tenga id
                if (idMensaje != 0) {

                    mContext.getContentResolver().update(EPCTrackerContentProvider.CONTENT_URI_MESSAGE,
                            values,
                            "_id= ?",
                            new String[]{String.valueOf(idMensaje)});
                    cursor.close();

                    // Both sync requests start only after the local row holds the server packet
                    // id.
                    EPCTrackerServiceHelper.getInstance(mContext).getChatSync();
                    EPCTrackerServiceHelper.getInstance(mContext).getChatMentionsSync();

                    return 0;
                }
            } else {
                cursor.close();
                // No pending row matched, so the id is checked against all stored messages to
                // avoid storing the same message twice.
                cursor = mContext.getContentResolver().query(EPCTrackerContentProvider.CONTENT_URI_MESSAGE, new String[]{"_id", "CONTENIDO"},
                        "PACKETID = ? ",
                        new String[]{packetId},
                        null);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        cursor.close();
                        return 2;
                    }
                    cursor.close();
                }
            }
        } else {
            cursor = mContext.getContentResolver().query(EPCTrackerContentProvider.CONTENT_URI_MESSAGE, new String[]{"_id", "CONTENIDO"},
                    "PACKETID = ? ",
                    new String[]{packetId},
                    null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    cursor.close();
                    return 2;
                }
                cursor.close();
            }
        }
        return 1;
    }

    /**
     * Reads the highest _id in the message table; the result stays 1 when the cursor is null or
     * the query throws.
     */
    private long getMaxMessageId() {
        Log.v(TAG, "getMaxMessageId");

        Cursor cursor;

        long maxId = 1;

        try {
            cursor = mContext.getContentResolver().
                    query(EPCTrackerContentProvider.CONTENT_URI_MESSAGE,
                            new String[]{"MAX(_id) AS max_id"}, null, null, null);

            if (cursor != null) {
                cursor.moveToFirst();
                maxId = cursor.getLong(cursor.getColumnIndexOrThrow("max_id"));
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return maxId;
    }

    private boolean packetIdExists(String packetID) {
        Cursor cursor;

        // A null id counts as existing, so callers never store a message without an id through
        // this check.
        if (packetID == null)
            return true;

        cursor = mContext.getContentResolver().query(EPCTrackerContentProvider.CONTENT_URI_MESSAGE, new String[]{"_id"},
                "PACKETID = ? ",
                new String[]{packetID},
                null);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                cursor.close();
                return true;
            } else
                cursor.close();
        }

        return false;
    }

    /**
     * Forgets every joined room and detaches the listener; join, leave and send then return early
     * until a connection is set again, and login adds the listener again.
     */
    public void disconnect() {
        Log.v(TAG, "disconnect");

        if (mRooms != null)
            mRooms.clear();

        if (mConnection != null) {
            mConnection.removePacketListener(this);
            mConnection.removePacketSendingListener(this);

            mConnection = null;
        }
    }
}
