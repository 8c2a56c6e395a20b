/*
 * Runs as an Android service that keeps one shared chat-server connection, held in a static
 * TalkSmackAPI, logged in and joined to rooms, and mirrors its state in a foreground notification.
 * Other components send it string actions in the R.string.actionXMPP extra, and onStartCommand
 * turns each one into a ServiceXMPPOperation task (login, relogin, join, send, logout) or a
 * notification update. Static flags (init, connected, finished, uploadFileStarted) outlive service
 * instances and decide whether an action runs directly or falls back to a full relogin. Outgoing
 * messages are first stored through the content provider and only then sent. On connectivity_on
 * the service also retries failed table syncs and schedules a delayed upload of pending files.
 */
package com.lanlenix.epctrackerapp.services;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.lanlenix.epctrackerapp.PrincipalView;
import com.lanlenix.epctrackerapp.PrincipalViewTablet;
import com.lanlenix.epctrackerapp.R;
import com.lanlenix.epctrackerapp.io.ServiceXMPPOperation;
import com.lanlenix.epctrackerapp.io.TalkSmackAPI;
import com.lanlenix.epctrackerapp.providers.EPCTrackerContentProvider;
import com.lanlenix.epctrackerapp.receivers.ConnectivityChangeReceiver;
import com.lanlenix.epctrackerapp.utils.ConnectionDetector;
import com.lanlenix.epctrackerapp.utils.Crypto;
import com.lanlenix.epctrackerapp.utils.DateFormat;
import com.lanlenix.epctrackerapp.utils.DocumentUtils;
import com.lanlenix.epctrackerapp.utils.EPCTrackerUtils;
import com.lanlenix.epctrackerapp.utils.MenuType;
import com.lanlenix.epctrackerapp.utils.QueuedMessage;

public class XMPPService extends Service {
    private static final String TAG = "XMPPService";
    /**
     * Shared by every instance in the process, so a recreated service reuses the live connection;
     * null until initXMPP builds it and reset to null by the DestroyService action.
     */
    private static TalkSmackAPI mApi;
    /**
     * Wall-clock time in ms of the last relogin or join task started; relogin_alarm compares
     * against it to throttle. Starts at 0, so the first alarm always passes the time check.
     */
    private static long mLastTriggeredAlarm;
    /**
     * Written true when a login or join task is launched and false on connectivity_off.
     */
    private static boolean connected = false;
    /**
     * True once a login or relogin task has been launched; join, new_channel and change_channel
     * only act directly when it is set, otherwise they run relogin_and_join first. initXMPP resets
     * it to false.
     */
    private static boolean init = false;
    /**
     * Guards against scheduling a second delayed upload while one is pending; cleared at the end
     * of the posted runnable.
     */
    private static boolean uploadFileStarted = false;
    /**
     * While true, showNotification removes the foreground notification instead of posting one. It
     * starts true, so nothing is shown until initXMPP or a started task sets it false.
     */
    private static boolean finished = true;
    /**
     * Created lazily by showNotification on API 26 and later; every foreground notification uses
     * its id "EPCTrackerForeground".
     */
    private static NotificationChannel mForegroundChannel;
    /**
     * Created once per process in onCreate; this class posts nothing on it.
     */
    public static NotificationChannel mBackgroundChannel;

    /**
     * stopXMPP cancels only the task held here; tasks started with a plain new
     * ServiceXMPPOperation are not tracked, and each assignment overwrites the previous reference.
     */
    private ServiceXMPPOperation mJoinOperation = null; // currently running join task, if any

    /* Binder class  */
    private class XMPPBinder extends Binder {
        /**
         * Hands the enclosing service instance to a client that bound through onBind.
         */
        XMPPService getService() {
            return XMPPService.this;
        }
    }

    /**
     * The same binder is returned from every onBind call.
     */
    private final IBinder mBinder = new XMPPService.XMPPBinder();

    /**
     * Listens for CONNECTIVITY_ACTION broadcasts for the lifetime of this instance; registered in
     * onCreate and unregistered in onDestroy.
     */
    private ConnectivityChangeReceiver mReceiver;

    /**
     * The null check keeps one instance from registering the receiver twice.
     */
    @Override
    public void onCreate() {

        Log.v(TAG, "onCreate");
        createBackgroundChannel();
        if (mReceiver == null) {
            mReceiver = new ConnectivityChangeReceiver();
            IntentFilter intentFilter = new IntentFilter(
                    ConnectivityManager.CONNECTIVITY_ACTION);
            registerReceiver(mReceiver, intentFilter);
        }
    }

    /**
     * Always resets the three flags, but builds a new API only when none exists. So calling it
     * with a live API still clears init, and the caller must set init again if it starts a login.
     */
    private void initXMPP() {

        finished = false;
        connected = false;
        init = false;
        if (mApi == null) {
            mApi = new TalkSmackAPI(this);
            // onStartSmack runs exactly once per API object, right after construction.
            mApi.onStartSmack();
        }
    }


    @Override
    public IBinder onBind(Intent intent) {
        Log.v(TAG, "onBind");
        return mBinder;
    }

    //Mainly STICKY!
    @Override
    public int onStartCommand(Intent intent,
                              int flags,
                              int startId) {
        // Entry point for every action sent as the string extra R.string.actionXMPP. The method
        // returns START_STICKY while a user is logged in. After the system kills the process it recreates the service
        // and calls this again with a null intent, which lands in the final else branch. That
        // branch rebuilds the API and logs in again from the stored credentials.
        Log.v(TAG, "onStartCommand");
        // Credentials and the login flag are read on every start so that a restart with a null
        // intent can log in without any extras.
        SharedPreferences sharePrefs = getSharedPreferences(getString(R.string.PREFERENCES_EPCTRACKER),
                Context.MODE_PRIVATE);
        boolean isLogged = sharePrefs.getBoolean(getString(R.string.logged), false);
        if (!isLogged) {
            // stopSelf only asks the system to stop; the rest of the method still runs when the
            // action is stopXMPP.
            stopSelf();
            // A logout clears "logged" first and then sends stopXMPP, which must still log out of
            // the chat server.
            String stopAction = intent == null ? null : intent.getStringExtra(getString(R.string.actionXMPP));
            // equalsIgnoreCase on a null action returns false, so a null intent while logged out
            // returns START_NOT_STICKY and the system does not recreate the service.
            if (!"stopXMPP".equalsIgnoreCase(stopAction))
                return START_NOT_STICKY;
        }

        final String login = sharePrefs.getString(getString(R.string.USER_LOGIN), "");
        String savedpass = sharePrefs.getString(getString(R.string.USER_PASSWORD), "");
        // The password is stored encoded and decoded here; a missing value defaults to the empty
        // string before decoding.
        final String password = Crypto.toDecode(savedpass);
        final String nombre_empresa = sharePrefs.getString(getString(R.string.nombre_empresa_pref), "");

        // A null intent, or one with no extras, goes to the restart branch at the end. An intent
        // with extras but no action string does nothing and still returns START_STICKY.
        if (intent != null && (intent.getExtras() != null)) {

            String action = intent.getStringExtra(getString(R.string.actionXMPP));
            if (action != null) {

                // This creates the API before the connectivity check, so both the online and the
                // offline branches below can use mApi without a null check.
                if (mApi == null) {
                    init = false;
                    initXMPP();
                }

                Log.d(TAG, "ACTION = " + action);

                // All online handling sits inside this branch; with no internet only send and
                // connectivity_off do work, and every other action shows a toast.
                if (mApi.getConnectionDetector().isConnectingToInternet()) {
                    if (action.equalsIgnoreCase("login_and_join")) {
                        new ServiceXMPPOperation(mApi).execute(action, login, password, nombre_empresa);
                    } else if (action.equalsIgnoreCase("join")) {
                        // A direct join needs both a LOGGED status and a prior login launch;
                        // otherwise a full relogin_and_join runs, and init is set true at once,
                        // before that task finishes.
                        if (mApi.getConnectionStatus() == TalkSmackAPI.ConexStatus.LOGGED && init) {
                            mJoinOperation = new ServiceXMPPOperation(mApi);
                            mJoinOperation.execute(action);
                        } else {
                            new ServiceXMPPOperation(mApi).execute("relogin_and_join", login, password, nombre_empresa);
                            init = true;
                        }
                    } else if (action.equalsIgnoreCase("new_channel") || action.equalsIgnoreCase("leave_channel")) {
                        // Room changes need a live connection, an internet link and init; if any
                        // check fails, the room request is dropped and a relogin runs instead.
                        if (mApi.getConnection() != null &&
                                mApi.getConnectionDetector() != null &&
                                mApi.getConnection().isConnected() &&
                                mApi.getConnectionDetector().isConnectingToInternet() &&
                                init) {
                            // A missing roomId extra yields -1, and the Long is unboxed for the
                            // comparison, so the request is then skipped without an error.
                            Long roomId = intent.getLongExtra(getString(R.string.roomId), -1);
                            // The roomType extra must name a RoomType constant exactly; valueOf
                            // throws on null or on an unknown name.
                            QueuedMessage.RoomType roomType = QueuedMessage.RoomType.valueOf(intent.getStringExtra(getString(R.string.roomType)));
                            if (roomId != -1) {
                                new ServiceXMPPOperation(mApi).execute(action, roomId.toString(), roomType.name());
                            }
                        } else {
                            new ServiceXMPPOperation(mApi).execute("relogin_and_join", login, password, nombre_empresa);
                            init = true;
                        }
                    } else if (action.equalsIgnoreCase("change_channel")) {
                        if (mApi.getConnection() != null &&
                                mApi.getConnectionDetector() != null &&
                                mApi.getConnection().isConnected() &&
                                mApi.getConnectionDetector().isConnectingToInternet() &&
                                init
                        ) {
                            // Both room ids are passed on as strings with no check for missing
                            // values, unlike new_channel.
                            String roomIdJoin = intent.getStringExtra(getString(R.string.roomIdJoin));
                            String roomIdLeave = intent.getStringExtra(getString(R.string.roomIdLeave));
                            QueuedMessage.RoomType roomType = QueuedMessage.RoomType.valueOf(intent.getStringExtra(getString(R.string.roomType)));

                            new ServiceXMPPOperation(mApi).execute(action, roomIdJoin, roomIdLeave, roomType.name());
                        } else {
                            new ServiceXMPPOperation(mApi).execute("relogin_and_join", login, password, nombre_empresa);
                            init = true;
                        }
                    } else if (action.equalsIgnoreCase("send")) {
                        String message = intent.getStringExtra(getString(R.string.message));
                        String roomId = intent.getStringExtra(getString(R.string.roomId));
                        String roomType = intent.getStringExtra(getString(R.string.roomType));

                        // The message is stored first, marked DIRTY=1, whatever the connection
                        // state. Long.parseLong throws if the roomId extra is missing or not
                        // numeric.
                        addMessageProvider(message, roomType, Long.parseLong(roomId));

                        if (mApi == null) {
                            initXMPP();
                        }
                        // An immediate send happens only when the connection is up and the status
                        // is JOINED; otherwise the stored row waits.
                        if (new ConnectionDetector(this).isConnectingToInternet() && mApi.getConnection() != null && mApi.getConnection().isConnected() && mApi.getConnectionStatus() == TalkSmackAPI.ConexStatus.JOINED) {
                            new ServiceXMPPOperation(mApi).execute(action, message, roomId, roomType);
                        } else
                        if (new ConnectionDetector(this).isConnectingToInternet() && (mApi.getConnection() != null && !mApi.getConnection().isConnected() ||
                                (!mApi.isConnectedToAllRooms() && mApi.getConnectionStatus() == TalkSmackAPI.ConexStatus.JOINED))) {
                            new ServiceXMPPOperation(mApi).execute("relogin_and_join", login, password, nombre_empresa);
                        }

                    } else if (action.equalsIgnoreCase("change_notification")) {

                        // Passes through the one-argument showNotification, so the sync-failure
                        // counters decide whether the error text appears.
                        if (mApi != null && mApi.getConnectionDetector().isConnectingToInternet()) {
                            showNotification(mApi.getConnectionDetector().isConnectingToInternet());
                        }
                    } else if (action.equalsIgnoreCase("error_sync")) {

                        if (mApi != null && mApi.getConnectionDetector().isConnectingToInternet()) {
                            // Forces the sync-error text no matter what the counters say.
                            showNotification(mApi.getConnectionDetector().isConnectingToInternet(), true);
                        }
                    } else if (action.equalsIgnoreCase("stopXMPP")) {

                        stopXMPP();
                        // finished is left unchanged, so unless it is already true a
                        // "disconnected" foreground notification replaces the current one.
                        showNotification(false);
                    } else if (action.equalsIgnoreCase("DestroyService")) {

                        mApi = null;
                        // Setting finished before stopForeground makes any later showNotification
                        // call remove the notification rather than post it again.
                        finished = true;
                        stopForeground(true);
                        stopSelf();
                    } else if (action.equalsIgnoreCase("relogin_alarm")) {
                        // At most one relogin every 5 minutes
                        if ((
                                System.currentTimeMillis() - mLastTriggeredAlarm > 5 * 60 * 1000)
                                &&
                                !TalkSmackAPI.mConnectionCreated) {

                            // This uses the same reconnect test as send. When it fails, init is
                            // cleared so that the next join or channel action goes through
                            // relogin_and_join.
                            if (new ConnectionDetector(this).isConnectingToInternet() &&
                                    (mApi.getConnection() != null && !mApi.getConnection().isConnected() ||
                                            (!mApi.isConnectedToAllRooms() && mApi.getConnectionStatus() == TalkSmackAPI.ConexStatus.JOINED))) {
                                mLastTriggeredAlarm = System.currentTimeMillis();
                                mJoinOperation = new ServiceXMPPOperation(mApi);
                                // The thread pool lets the relogin run alongside tasks started
                                // with plain execute, which share AsyncTask's serial executor.
                                mJoinOperation.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "relogin_and_join", login, password, nombre_empresa);
                                connected = true;
                                init = true;
                                finished = false;
                            } else {
                                init = false;
                            }
                        }
                    } else if (action.equalsIgnoreCase("check_and_relogin")) {
                        if (new ConnectionDetector(this).isConnectingToInternet()) {

                            if (mApi == null) {
                                initXMPP();
                            }

                            // The status must not be ERROR, and the connection must be up or the
                            // status PRELOGGED. A PRELOGGED state with no live connection starts
                            // nothing and only updates the notification.
                            if (mApi.getConnectionStatus() != TalkSmackAPI.ConexStatus.ERROR && (mApi.getConnection() != null &&
                                    mApi.getConnection().isConnected() || mApi.getConnectionStatus() == TalkSmackAPI.ConexStatus.PRELOGGED)) {
                                if (mApi.getConnection() != null && mApi.getConnection().isConnected()) {
                                    mLastTriggeredAlarm = System.currentTimeMillis();
                                    // With the connection already up, only the rooms are rejoined;
                                    // no new login is made.
                                    new ServiceXMPPOperation(mApi).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                                            "join_rooms", login, password, nombre_empresa);
                                    connected = true;
                                    init = true;
                                    finished = false;
                                }
                                showNotification(false);
                            } else {
                                // In every other case, including ERROR, a full relogin runs and
                                // the notification shows the connecting or on state.
                                mLastTriggeredAlarm = System.currentTimeMillis();
                                new ServiceXMPPOperation(mApi).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                                        "relogin_and_join", login, password, nombre_empresa);
                                connected = true;
                                init = true;
                                finished = false;
                                showNotification(true);
                            }
                            // Runs after either branch whenever the device is online, so the
                            // periodic chat alarm stops once a reconnect attempt has been made.
                            EPCTrackerUtils.stopChatAlarmManager(this);
                        }
                    } else if (action.equalsIgnoreCase("force_relogin")) {
                        // Skips the five-minute throttle and the flag updates; it only needs an
                        // internet link.
                        if (new ConnectionDetector(this).isConnectingToInternet()) {

                            mLastTriggeredAlarm = System.currentTimeMillis();
                            new ServiceXMPPOperation(mApi).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                                    "relogin_and_join", login, password, nombre_empresa);
                        }

                    } else if (action.equalsIgnoreCase("connectivity_on")) {
                        // If no login was ever launched, start from scratch. mApi is non-null here
                        // because of the earlier lazy creation.
                        if (!init) {
                            mJoinOperation = new ServiceXMPPOperation(mApi);
                            mJoinOperation.execute("login_and_join", login, password, nombre_empresa);
                            connected = true;
                            init = true;
                        } else {
                            if (mApi == null) {
                                initXMPP();
                            }
                            // Relogin when the status is ERROR, or when there is no live
                            // connection and the status is not PRELOGGED. For example, PRELOGGED
                            // with the connection down falls to the else branch and does nothing
                            // because the connection is not up.
                            if (new ConnectionDetector(this).isConnectingToInternet() &&
                                    (mApi.getConnectionStatus() == TalkSmackAPI.ConexStatus.ERROR || (mApi.getConnection() == null ||
                                            !mApi.getConnection().isConnected()) && mApi.getConnectionStatus() != TalkSmackAPI.ConexStatus.PRELOGGED)) {
                                mLastTriggeredAlarm = System.currentTimeMillis();
                                new ServiceXMPPOperation(mApi).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                                        "relogin_and_join", login, password, nombre_empresa);
                                connected = true;
                                init = true;
                                finished = false;
                                showNotification(true);
                            } else {
                                if (mApi != null && mApi.getConnection() != null && mApi.getConnection().isConnected()) {
                                    mLastTriggeredAlarm = System.currentTimeMillis();
                                    new ServiceXMPPOperation(mApi).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                                            "join_rooms", login, password, nombre_empresa);
                                    connected = true;
                                    init = true;
                                    finished = false;
                                    showNotification(true);
                                }
                            }
                        }
                        // Per-table failure counters; a value above 0 triggers a retry of that
                        // sync through EPCTrackerServiceHelper, and missing keys default to 0,
                        // which means no retry. The one-argument showNotification treats 10 or
                        // more as an error.
                        long incidentSync = sharePrefs.getLong(getString(R.string.inc_syncFail), 0);
                        long activitySync = sharePrefs.getLong(getString(R.string.act_syncFail), 0);
                        long departmentSync = sharePrefs.getLong(getString(R.string.dep_syncFail), 0);
                        long emplacementSync = sharePrefs.getLong(getString(R.string.emp_syncFail), 0);
                        long activityDocumentSync = sharePrefs.getLong(getString(R.string.act_doc_syncFail), 0);
                        long incidentDocumentSync = sharePrefs.getLong(getString(R.string.inc_doc_syncFail), 0);
                        long incidentParticipantsSync = sharePrefs.getLong(getString(R.string.inc_part_syncFail), 0);
                        long activityCommentsSync = sharePrefs.getLong(getString(R.string.act_comm_syncFail), 0);
                        long incidentCommentsSync = sharePrefs.getLong(getString(R.string.inc_comm_syncFail), 0);
                        long activityParticipantsSync = sharePrefs.getLong(getString(R.string.act_part_syncFail), 0);
                        long tilesSync = sharePrefs.getLong(getString(R.string.tiles_syncFail), 0);
                        sharePrefs.getLong(getString(R.string.event_syncFail), 0);
                        long relatedActivitiesSync = sharePrefs.getLong(getString(R.string.rel_act_syncFail), 0);
                        long relatedIncidentsSync = sharePrefs.getLong(getString(R.string.rel_inc_syncFail), 0);
                        long chatMessagesSync = sharePrefs.getLong(getString(R.string.chat_syncFail), 0);

                        if (incidentParticipantsSync > 0) {
                            EPCTrackerServiceHelper.getInstance(this).getIncidentParticipantsSync();
                        }
                        if (incidentSync > 0) {
                            EPCTrackerServiceHelper.getInstance(this).getIncidenceSync();
                        }
                        if (activitySync > 0) {
                            EPCTrackerServiceHelper.getInstance(this).getActivitySync();
                        }
                        if (departmentSync > 0) {
                            EPCTrackerServiceHelper.getInstance(this).getDepartmentSync();
                        }
                        if (emplacementSync > 0) {
                            EPCTrackerServiceHelper.getInstance(this).getEmplacementSync();
                        }
                        if (activityDocumentSync > 0) {
                            EPCTrackerServiceHelper.getInstance(this).getActivityDocumentSync();
                        }
                        if (incidentDocumentSync > 0) {
                            EPCTrackerServiceHelper.getInstance(this).getIncidenceDocumentSync();
                        }
                        if (activityCommentsSync > 0) {
                            EPCTrackerServiceHelper.getInstance(this).getActivityCommentSync();
                        }
                        if (incidentCommentsSync > 0) {
                            EPCTrackerServiceHelper.getInstance(this).getIncidentCommentSync();
                        }
                        if (tilesSync > 0) {
                            EPCTrackerServiceHelper.getInstance(this).getTilesSync();
                        }
                        if (activityParticipantsSync > 0) {
                            EPCTrackerServiceHelper.getInstance(this).getActivityParticipantsSync();
                        }
                        if (relatedActivitiesSync > 0) {
                            EPCTrackerServiceHelper.getInstance(this).getRelatedActivitiesSync();
                        }
                        if (relatedIncidentsSync > 0) {
                            EPCTrackerServiceHelper.getInstance(this).getRelatedIncidentsSync();
                        }

                        if (chatMessagesSync > 0) {
                            EPCTrackerServiceHelper.getInstance(this).getChatSync();
                        }

                        // The upload is scheduled only outside flight mode.
                        // connection_document_key "1" (the default) allows any connection, "0"
                        // allows only Wi-Fi, and any other value schedules nothing.
                        if (!uploadFileStarted) {
                            boolean mFlightMode = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("pref_connection_flight_mode", false);
                            if (!mFlightMode) {

                                String connectionDocumentKey = PreferenceManager.getDefaultSharedPreferences(this).getString("connection_document_key", "1");

                                if (connectionDocumentKey.equals("1") || (connectionDocumentKey.equals("0") && new ConnectionDetector(this).isConnectedByWifi())) {

                                    if (uploadFileStarted) {
                                        return START_STICKY;
                                    }
                                    // The flag is set before posting, so another connectivity_on
                                    // within the 35-second window does not queue a second upload.
                                    uploadFileStarted = true;
                                    // Handler() binds to the looper of the calling thread, the one
                                    // that delivered onStartCommand. After 35 * 1000 = 35000 ms it
                                    // checks the network and the Wi-Fi rule again, because either
                                    // may have changed during the delay.
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            String connectionDocumentKey = PreferenceManager.getDefaultSharedPreferences(XMPPService.this).getString("connection_document_key", "1");
                                            if (new ConnectionDetector(XMPPService.this).isConnectingToInternet()) {
                                                if (connectionDocumentKey.equals("1") || (connectionDocumentKey.equals("0") && new ConnectionDetector(XMPPService.this).isConnectedByWifi())) {
                                                    // If the first upload call throws, the work-order
                                                    // upload is skipped for this round; the exception is
                                                    // only printed.
                                                    try {
                                                        DocumentUtils.uploadPendingFiles(XMPPService.this);
                                                        DocumentUtils.uploadWorkOrderPendingFiles(XMPPService.this);
                                                    } catch (Exception e) {
                                                        //TODO: Mirar si hay que anyadir al listado en caso de error?
                                                        e.printStackTrace();
                                                    }
                                                } else {
                                                    // When the network no longer meets the rule, pending
                                                    // uploads are cancelled instead of left running.
                                                    DocumentUtils.cancelAllUploadFiles();
                                                }
                                            } else {
                                                DocumentUtils.cancelAllUploadFiles();
                                            }
                                            // The flag is cleared on every path, including after a
                                            // caught exception, so a later connectivity_on can
                                            // schedule again.
                                            uploadFileStarted = false;
                                        }
                                    }, 35 * 1000);
                                }
                            }
                        }
                    } else if (action.equalsIgnoreCase("connectivity_off")) {
                        // This arrives while the detector still reports internet; the connection
                        // is marked DISC and uploads are cancelled.
                        connected = false;
                        showNotification(false);
                        DocumentUtils.cancelAllUploadFiles();
                        if (mApi != null) {
                            mApi.setConnectionStatus(TalkSmackAPI.ConexStatus.DISC);
                        }
                    }
                } else {
                    // Offline, a send is only stored locally, ready to be sent by a later send or
                    // relogin.
                    if (action.equalsIgnoreCase("send")) {
                        String message = intent.getStringExtra(getString(R.string.message));
                        String roomId = intent.getStringExtra(getString(R.string.roomId));
                        String roomType = intent.getStringExtra(getString(R.string.roomType));
                        addMessageProvider(message, roomType, Long.parseLong(roomId));
                    } else if (action.equalsIgnoreCase("connectivity_off")) {
                        // Unlike the online variant, this path does not cancel pending uploads.
                        connected = false;
                        showNotification(false);
                        if (mApi != null) {
                            mApi.setConnectionStatus(TalkSmackAPI.ConexStatus.DISC);
                        }
                    } else {
                        Toast.makeText(this, getString(R.string.toast_no_conexion_internet), Toast.LENGTH_LONG).show();
                    }
                }
            }
        } else {
            // This branch also runs for an intent with no extras, such as the one onTaskRemoved
            // schedules. initXMPP resets the flags before the state is rebuilt.
            initXMPP();
            // With no connection object, a fresh login is tried if online, or the off notification
            // is shown if not. An existing object gets relogin_and_join on the thread pool.
            if (mApi.getConnection() == null) {
                if (new ConnectionDetector(this).isConnectingToInternet()) {
                    mJoinOperation = new ServiceXMPPOperation(mApi);
                    mJoinOperation.execute("login_and_join", login, password, nombre_empresa);
                    connected = true;
                    init = true;
                    finished = false;
                    showNotification(true);
                } else {
                    init = false;
                    connected = false;
                    showNotification(false);
                }
            } else {
                mLastTriggeredAlarm = System.currentTimeMillis();
                new ServiceXMPPOperation(mApi).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "relogin_and_join", login, password, nombre_empresa);
                connected = true;
                init = true;
                finished = false;
                showNotification(true);
            }
        }

        // Every path returns START_STICKY except the logged-out early return and the return inside
        // the upload block.
        return START_STICKY;
    }

    /**
     * Releases the Smack connection through the API when one exists, then drops the connectivity
     * receiver registered in onCreate.
     */
    @Override
    public void onDestroy() {
        Log.v(TAG, "onDestroy");
        super.onDestroy();
        if (mApi != null) {
            mApi.onDestroySmack();
        }
        unregisterReceiver(mReceiver);
        mReceiver = null;
    }

    /**
     * cancel(true) may interrupt the tracked join task. The logout runs on the thread pool so that
     * it is not queued behind tasks on the serial executor.
     */
    public void stopXMPP() {
        Log.v(TAG, "stopXMPP");
        if (mApi != null) {
            if (mJoinOperation != null) {
                mJoinOperation.cancel(true);
            }
            new ServiceXMPPOperation(mApi).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "logout");
        } else {
            Toast.makeText(this, getString(R.string.toast_no_talk_api_xmppservice), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Inserts an outgoing message row that is still unconfirmed. roomType picks which id column
     * gets roomid and which is set to SQL NULL. If RoomType has constants other than ACTIVITY and
     * INCIDENCE, typeColumn stays null and the room-name line dereferences it.
     */
    private void addMessageProvider(String message, String roomType, long roomid) {


        String typeColumn = null;
        String typeNULLColumn = null;

        QueuedMessage.RoomType type = QueuedMessage.RoomType.valueOf(roomType);
        switch (type) {
            case ACTIVITY:
                typeColumn = "CODACTIVIDAD";
                typeNULLColumn = "CODINCIDENCIA";
                break;
            case INCIDENCE:
                typeColumn = "CODINCIDENCIA";
                typeNULLColumn = "CODACTIVIDAD";
                break;
        }

        String login, company;

        SharedPreferences sharePrefs = getSharedPreferences(getString(R.string.PREFERENCES_EPCTRACKER),
                Context.MODE_PRIVATE);
        login = sharePrefs.getString(getString(R.string.USER_LOGIN), "");
        // Both parts are lowercased before being joined; for example, login "USER" and company
        // "ORG" give the author "org.user".
        login = login.toLowerCase();
        company = sharePrefs.getString(getString(R.string.nombre_empresa_pref), "");
        company = company.toLowerCase();

        ContentValues messValues = new ContentValues();
        // The id comes from the API's current maximum plus one; a maximum of 41 gives _id 42. This
        // needs mApi to be non-null, which onStartCommand ensures before any send.
        messValues.put("_id", mApi.getMaxMessageId() + 1L);
        messValues.put("FECHAMENSAJE", DateFormat.getNow());
        messValues.put("AUTOR", company + "." + login);
        messValues.put("CONTENIDO", message);
        // CONFIRMADO=0 and DIRTY=1 mark the row as local and not yet acknowledged; PACKETID holds
        // "-" until a real packet id exists.
        messValues.put("CONFIRMADO", 0);
        messValues.put("DIRTY", 1);
        messValues.put("PACKETID", "-");
        messValues.put(typeColumn, roomid);
        messValues.putNull(typeNULLColumn);
        messValues.put("TIPOMENSAJE", "text");
        // For an activity room 42 this builds "room.activity.42@conference." followed by the
        // configured chat server address.
        messValues.put("NOMBRE_SALA", "room." + (typeColumn.equals("CODACTIVIDAD") ? "activity." : "incidence.") + roomid +
                "@conference." + getString(R.string.chat_server_address));
        getContentResolver().insert(EPCTrackerContentProvider.CONTENT_URI_MESSAGE, messValues);
    }

    /**
     * Chooses the notification text in a fixed order: flight mode, then sync error, then on
     * (connecting or connected), then off. When finished is true it removes the foreground
     * notification instead.
     */
    private void showNotification(boolean isOn, boolean showError) {
        if (finished) {
            stopForeground(true);
        } else {
            CharSequence text;
            NotificationCompat.Builder mBuilder;
            // The channel is created at most once per process; on older versions the channel id
            // passed to the builder is ignored.
            if (Build.VERSION.SDK_INT >= 26) {
                NotificationManager mNotManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                if (mForegroundChannel == null && mNotManager != null) {
                    mForegroundChannel = new NotificationChannel("EPCTrackerForeground",
                            "EPCTracker Foreground Service",
                            NotificationManager.IMPORTANCE_HIGH);
                    mForegroundChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                    mNotManager.createNotificationChannel(mForegroundChannel);
                }
            }

            boolean mFlightMode = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("pref_connection_flight_mode", false);

            if (mFlightMode) {
                text = getText(R.string.xmpp_service_notification_flight_mode);
                mBuilder = new NotificationCompat.Builder(this, "EPCTrackerForeground")
                        .setOngoing(true)
                        .setOnlyAlertOnce(true)
                        .setSmallIcon(R.drawable.ic_stat_noconectado)
                        .setContentTitle(text)
                        .setWhen(System.currentTimeMillis())
                        .setWhen(System.currentTimeMillis())
                        .setCategory(Notification.CATEGORY_SERVICE)
                        .setPriority(Notification.PRIORITY_MAX);
            } else if (showError) {
                text = getText(R.string.xmpp_service_notification_error_sync);
                mBuilder = new NotificationCompat.Builder(this, "EPCTrackerForeground")
                        .setOngoing(true)
                        .setOnlyAlertOnce(true)
                        .setSmallIcon(R.drawable.ic_stat_noconectado)
                        .setContentTitle(text)
                        .setWhen(System.currentTimeMillis())
                        .setWhen(System.currentTimeMillis())
                        .setCategory(Notification.CATEGORY_SERVICE)
                        .setPriority(Notification.PRIORITY_MAX);
            } else if (isOn) {
                // "Connecting" is shown when the connection is missing or down, or when not every
                // room is joined. A null mApi falls to the plain "on" text.
                if (mApi != null && (mApi.getConnection() == null || !mApi.getConnection().isConnected() || !mApi.isConnectedToAllRooms())) {
                    text = getText(R.string.xmpp_service_notification_text_connecting);
                    mBuilder = new NotificationCompat.Builder(this, "EPCTrackerForeground")
                            .setOngoing(true)
                            .setOnlyAlertOnce(true)
                            .setSmallIcon(R.drawable.ic_stat_inestable)
                            .setContentTitle(text)
                            .setWhen(System.currentTimeMillis())
                            .setCategory(Notification.CATEGORY_SERVICE)
                            .setPriority(Notification.PRIORITY_MAX);

                    SharedPreferences sharePrefs = getSharedPreferences(getString(R.string.PREFERENCES_EPCTRACKER), Context.MODE_PRIVATE);
                    // The preference defaults to true, so the relogin below only runs after that
                    // preference has been stored as false.
                    boolean showDialogUpdate = sharePrefs.getBoolean(getString(R.string.principalview_dialog_update), true);

                    // Building the notification can itself start a relogin_and_join when the
                    // status is JOINED but some rooms are missing; it is tracked in
                    // mJoinOperation.
                    if (!mApi.isConnectedToAllRooms() && mApi.getConnectionStatus() == TalkSmackAPI.ConexStatus.JOINED && !showDialogUpdate) {
                        String login = sharePrefs.getString(getString(R.string.USER_LOGIN), "");
                        String savedpass = sharePrefs.getString(getString(R.string.USER_PASSWORD), "");
                        String password = Crypto.toDecode(savedpass);
                        String nombre_empresa = sharePrefs.getString(getString(R.string.nombre_empresa_pref), "");
                        if (new ConnectionDetector(this).isConnectingToInternet()) {
                            mJoinOperation = new ServiceXMPPOperation(mApi);
                            mJoinOperation.execute("relogin_and_join", login, password, nombre_empresa);
                        }
                    }
                } else {
                    text = getText(R.string.xmpp_service_notification_text_on);
                    mBuilder = new NotificationCompat.Builder(this, "EPCTrackerForeground")
                            .setOngoing(true)
                            .setOnlyAlertOnce(true)
                            .setSmallIcon(R.drawable.ic_stat_conectado)
                            .setContentTitle(text)
                            .setWhen(System.currentTimeMillis())
                            .setCategory(Notification.CATEGORY_SERVICE)
                            .setPriority(Notification.PRIORITY_MAX);
                }
            } else {
                text = getText(R.string.xmpp_service_notification_text_off);
                mBuilder = new NotificationCompat.Builder(this, "EPCTrackerForeground")
                        .setOngoing(true)
                        .setOnlyAlertOnce(true)
                        .setSmallIcon(R.drawable.ic_stat_noconectado)
                        .setContentTitle(text)
                        .setWhen(System.currentTimeMillis())
                        .setCategory(Notification.CATEGORY_SERVICE)
                        .setPriority(Notification.PRIORITY_MAX);
            }
            Intent notificationIntent;

            // Tapping the notification opens the phone or tablet main screen on the NOVEDADES menu
            // entry.
            if (!getResources().getBoolean(R.bool.is_tablet)) {
                notificationIntent = new Intent(this, PrincipalView.class);
            } else {
                notificationIntent = new Intent(this, PrincipalViewTablet.class);
            }

            notificationIntent.putExtra(PrincipalView.INIT_FRAGMENT, MenuType.NOVEDADES.name());
            notificationIntent.putExtra(getString(R.string.ItemSelectedMenuMain), MenuType.NOVEDADES.ordinal());
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
            // extras on each call.
            PendingIntent intent = PendingIntent.getActivity(this, 0,
                    notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            mBuilder.setContentInfo(getText(R.string.xmpp_service_label))
                    .setContentText(text)
                    .setContentIntent(intent);
            // The fixed id makes every call replace the same foreground notification rather than
            // add a new one.
            startForeground(1259264, mBuilder.build());
        }
    }

    /**
     * Sets the error flag when any tracked table has failed 10 or more times; for example, 9
     * activity failures show no error, but 10 do. The mention and event counters count here even
     * though connectivity_on retries none of them, and the chat counter is not checked.
     */
    private void showNotification(boolean isOn) {

        SharedPreferences sharePrefs = getSharedPreferences(getString(R.string.PREFERENCES_EPCTRACKER), Context.MODE_PRIVATE);
        long incidentSync = sharePrefs.getLong(getString(R.string.inc_syncFail), 0);
        long activitySync = sharePrefs.getLong(getString(R.string.act_syncFail), 0);
        long departmentSync = sharePrefs.getLong(getString(R.string.dep_syncFail), 0);
        long emplacementSync = sharePrefs.getLong(getString(R.string.emp_syncFail), 0);
        long activityDocumentSync = sharePrefs.getLong(getString(R.string.act_doc_syncFail), 0);
        long incidentDocumentSync = sharePrefs.getLong(getString(R.string.inc_doc_syncFail), 0);
        long incidentParticipantsSync = sharePrefs.getLong(getString(R.string.inc_part_syncFail), 0);
        long activityCommentsSync = sharePrefs.getLong(getString(R.string.act_comm_syncFail), 0);
        long incidentCommentsSync = sharePrefs.getLong(getString(R.string.inc_comm_syncFail), 0);
        long activityParticipantsSync = sharePrefs.getLong(getString(R.string.act_part_syncFail), 0);
        long tilesSync = sharePrefs.getLong(getString(R.string.tiles_syncFail), 0);
        long eventSync = sharePrefs.getLong(getString(R.string.event_syncFail), 0);
        long commentMentionSync = sharePrefs.getLong(getString(R.string.mention_syncFail), 0);
        long incCommentMentionSync = sharePrefs.getLong(getString(R.string.comment_mention_syncFail), 0);
        long incChatMentionSync = sharePrefs.getLong(getString(R.string.chat_mention_syncFail), 0);

        long relatedActivitiesSync = sharePrefs.getLong(getString(R.string.rel_act_syncFail), 0);
        long relatedIncidentsSync = sharePrefs.getLong(getString(R.string.rel_inc_syncFail), 0);
        // Si alguna tabla ha fallado 10 o mas veces al sincronizar, se muestra el error
        boolean showError = (activitySync >= 10 || incidentSync >= 10 || activityDocumentSync >= 10 ||
                incidentDocumentSync >= 10 || emplacementSync >= 10 || departmentSync >= 10 ||
                incidentParticipantsSync >= 10 || activityCommentsSync >= 10 ||
                incidentCommentsSync >= 10 || activityParticipantsSync >= 10 || eventSync >= 10 ||
                tilesSync >= 10 || commentMentionSync >= 10 || incCommentMentionSync >= 10 || incChatMentionSync >= 10
                || relatedActivitiesSync >= 10 || relatedIncidentsSync >= 10);

        showNotification(isOn, showError);
    }

    /**
     * When the task is swiped away, a restart is scheduled 1000 ms later on the ELAPSED_REALTIME
     * clock, which does not wake the device. The restart intent carries no extras, so
     * onStartCommand takes its restart branch. FLAG_ONE_SHOT lets the PendingIntent fire only
     * once.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Intent restartService = new Intent(this,
                this.getClass());
        restartService.setPackage(getPackageName());
        PendingIntent restartServicePI = PendingIntent.getService(
                this, 1, restartService,
                PendingIntent.FLAG_ONE_SHOT);

        AlarmManager alarmService = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        alarmService.set(
                AlarmManager.ELAPSED_REALTIME,
                SystemClock.elapsedRealtime() + 1000,
                restartServicePI);

        super.onTaskRemoved(rootIntent);
    }

    /**
     * The static field limits creation to once per process, and the null check on
     * NotificationManager skips creation when the service is unavailable.
     */
    private void createBackgroundChannel() {
        if (Build.VERSION.SDK_INT >= 26) { // Only needed on 8.0 and later
            NotificationManager mNotManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (mBackgroundChannel == null && mNotManager != null) {
                mBackgroundChannel = new NotificationChannel("EPCTrackerBackground",
                        "EPCTracker Notification Service",
                        NotificationManager.IMPORTANCE_HIGH);
                mBackgroundChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                mBackgroundChannel.setLightColor(Color.WHITE);
                mNotManager.createNotificationChannel(mBackgroundChannel);
            }
        }
    }
}
