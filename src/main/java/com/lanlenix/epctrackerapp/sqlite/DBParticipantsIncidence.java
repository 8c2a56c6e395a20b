/*
 * Defines the SQLite table that links user codes to incidences, creates and upgrades it, and reads
 * it back through EPCTrackerContentProvider's participants URI. The participant readers share one
 * path: query the user codes stored for a local incidence id, gather them into a list, turn that
 * list into a SQL IN clause, then query Android raw contacts of one fixed account type whose
 * SOURCE_ID is in the list and whose DELETED flag is not 1. Results come back as lists or maps
 * keyed by user code or by a "@"-prefixed, space-free display name. Each method opens its own
 * cursors and closes them in a finally block.
 */
package com.lanlenix.epctrackerapp.sqlite;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.ContactsContract;
import android.provider.ContactsContract.RawContacts;
import android.text.Html;
import android.text.SpannableString;
import android.util.Log;

import androidx.core.util.Pair;

import com.lanlenix.epctrackerapp.providers.EPCTrackerContentProvider;
import com.lanlenix.epctrackerapp.utils.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds only static members: schema constants, the create and upgrade hooks, and lookup helpers,
 * so nothing here keeps state between calls.
 */
public class DBParticipantsIncidence {
    private static final String TAG = "DBParticipantsIncidence";
    public static final String TABLE_PARTICIPANTS_INCIDENCE = "PARTICIPANTESINCIDENCIA";

    /**
     * Local row key, filled by AUTOINCREMENT; lookupRawIncParticipant returns it as the local id
     * for a source id.
     */
    public static final String COLUMN_PARTICIPANTS_INCIDENCE_ADAPTER_ID = "_id";
    public static final String COLUMN_PARTICIPANTS_INCIDENCE_ASSOCIATED_INCIDENCE = "INCIDENCIAASOCIADA";
    /**
     * Every participant reader and isActiveParticipant filter on this column, not on
     * INCIDENCIAASOCIADA, so rows whose local incidence is NULL never match their "= ?"
     * selections.
     */
    public static final String COLUMN_PARTICIPANTS_INCIDENCE_ASSOCIATED_INCIDENCE_LOCAL = "INCIDENCIAASOCIADALOCAL";

    /**
     * Declared TEXT NOT NULL, yet the readers fetch it with getLong and match it against raw
     * contacts' SOURCE_ID, so matching relies on it holding a number.
     */
    public static final String COLUMN_PARTICIPANTS_INCIDENCE_ASSOCIATED_USER = "CODUSUARIO";
    public static final String COLUMN_PARTICIPANTS_INCIDENCE_DIRTY = "DIRTY";

    /**
     * Soft-delete flag: getParticipantsId and isActiveParticipant keep only rows where it is 0,
     * while the name and mention-key readers ignore it.
     */
    public static final String COLUMN_PARTICIPANTS_INCIDENCE_DELETED = "PART_INC_DELETED";
    public static final String COLUMN_PARTICIPANTS_INCIDENCE_NEW = "PART_INC_NEW";
    public static final String COLUMN_PARTICIPANTS_INCIDENCE_UPDATED = "PART_INC_UPDATED";
    /**
     * Matched by lookupRawIncParticipant to find the local row for a given source id.
     */
    public static final String COLUMN_PARTICIPANTS_INCIDENCE_SOURCE_ID = "SOURCE_ID";

    public static final String COLUMN_PARTICIPANTS_INCIDENCE_DATE = "PART_INC_DATE";

    /**
     * The version 95 upgrade step reuses this same string to rebuild the table, so any column
     * added here also appears in rebuilt tables; a new NOT NULL column without a default would
     * make that step's INSERT ... SELECT fail on existing rows.
     */
    private static final String TABLE_PARTICIPANTS_INCIDENCE_CREATE = "CREATE TABLE "
            + TABLE_PARTICIPANTS_INCIDENCE + "("
            + COLUMN_PARTICIPANTS_INCIDENCE_ADAPTER_ID + "  INTEGER PRIMARY KEY AUTOINCREMENT , "
            + COLUMN_PARTICIPANTS_INCIDENCE_ASSOCIATED_INCIDENCE + " INTEGER DEFAULT NULL, "
            + COLUMN_PARTICIPANTS_INCIDENCE_ASSOCIATED_USER + " TEXT NOT NULL, "
            + COLUMN_PARTICIPANTS_INCIDENCE_DIRTY + " INTEGER DEFAULT 0, "
            + COLUMN_PARTICIPANTS_INCIDENCE_DELETED + " INTEGER DEFAULT 0,"
            + COLUMN_PARTICIPANTS_INCIDENCE_NEW + " INTEGER DEFAULT 0,"
            + COLUMN_PARTICIPANTS_INCIDENCE_UPDATED + " INTEGER DEFAULT 0,"
            + COLUMN_PARTICIPANTS_INCIDENCE_SOURCE_ID + " INTEGER, "
            + COLUMN_PARTICIPANTS_INCIDENCE_DATE + " INTEGER DEFAULT NULL,"
            + COLUMN_PARTICIPANTS_INCIDENCE_ASSOCIATED_INCIDENCE_LOCAL
            + " INTEGER DEFAULT NULL);";

    public static void onCreate(SQLiteDatabase db) {
        Log.v(TAG, "onCreate");
        db.execSQL(TABLE_PARTICIPANTS_INCIDENCE_CREATE );
    }
    /**
     * The cases have no break, so control falls through: starting from 93 runs the 93, 94 and 95
     * steps in order, from 94 runs 94 and 95, and from 95 only the rebuild. Any other old version
     * leaves the table unchanged.
     */
    public static void onUpgrade(SQLiteDatabase db, int oldVersion, int version) {
        Log.v(TAG, "onUpgrade from " + oldVersion  + " to " + version);

        switch (oldVersion) {
            case 93:
                db.execSQL("ALTER TABLE "+TABLE_PARTICIPANTS_INCIDENCE + " ADD COLUMN "+COLUMN_PARTICIPANTS_INCIDENCE_DIRTY+" INTEGER DEFAULT 0;");
                db.execSQL("ALTER TABLE "+TABLE_PARTICIPANTS_INCIDENCE+" ADD COLUMN "+COLUMN_PARTICIPANTS_INCIDENCE_SOURCE_ID + " INTEGER ;");
            // The columns added at 93 and 94 must exist before the 95 step runs, because its
            // INSERT ... SELECT reads them from the renamed table.
            case 94:
                db.execSQL("ALTER TABLE "+TABLE_PARTICIPANTS_INCIDENCE+" ADD COLUMN "+COLUMN_PARTICIPANTS_INCIDENCE_DELETED+" INTEGER DEFAULT 0;");
                db.execSQL("ALTER TABLE "+TABLE_PARTICIPANTS_INCIDENCE+" ADD COLUMN "+COLUMN_PARTICIPANTS_INCIDENCE_NEW+" INTEGER DEFAULT 0;");
                db.execSQL("ALTER TABLE "+TABLE_PARTICIPANTS_INCIDENCE+" ADD COLUMN "+COLUMN_PARTICIPANTS_INCIDENCE_UPDATED+" INTEGER DEFAULT 0;");
                db.execSQL("ALTER TABLE "+TABLE_PARTICIPANTS_INCIDENCE+" ADD COLUMN "+COLUMN_PARTICIPANTS_INCIDENCE_DATE+" INTEGER DEFAULT NULL;");
            case 95:
                // Rebuild by rename, create, copy and drop; this is how upgraded tables gain the
                // INCIDENCIAASOCIADALOCAL column, which the plain ALTER steps above never add.
                db.execSQL("ALTER table "+TABLE_PARTICIPANTS_INCIDENCE+" RENAME TO temp_table_incidence; ");
                db.execSQL(TABLE_PARTICIPANTS_INCIDENCE_CREATE);
                // _id and INCIDENCIAASOCIADALOCAL are left out of the copy, so copied rows get
                // fresh AUTOINCREMENT ids and a NULL local incidence.
                db.execSQL("INSERT INTO "+TABLE_PARTICIPANTS_INCIDENCE
                        +" ( "+COLUMN_PARTICIPANTS_INCIDENCE_ASSOCIATED_INCIDENCE
                        +", "+COLUMN_PARTICIPANTS_INCIDENCE_ASSOCIATED_USER
                        +", "+COLUMN_PARTICIPANTS_INCIDENCE_DIRTY
                        +", "+COLUMN_PARTICIPANTS_INCIDENCE_DELETED
                        +", "+COLUMN_PARTICIPANTS_INCIDENCE_NEW
                        +", "+COLUMN_PARTICIPANTS_INCIDENCE_UPDATED
                        +", "+COLUMN_PARTICIPANTS_INCIDENCE_SOURCE_ID
                        +", "+COLUMN_PARTICIPANTS_INCIDENCE_DATE
                        +" ) SELECT "+COLUMN_PARTICIPANTS_INCIDENCE_ASSOCIATED_INCIDENCE
                        +", "+COLUMN_PARTICIPANTS_INCIDENCE_ASSOCIATED_USER
                        +", "+COLUMN_PARTICIPANTS_INCIDENCE_DIRTY
                        +", "+COLUMN_PARTICIPANTS_INCIDENCE_DELETED
                        +", "+COLUMN_PARTICIPANTS_INCIDENCE_NEW
                        +", "+COLUMN_PARTICIPANTS_INCIDENCE_UPDATED
                        +", "+COLUMN_PARTICIPANTS_INCIDENCE_SOURCE_ID
                        +", "+COLUMN_PARTICIPANTS_INCIDENCE_DATE
                        +" from temp_table_incidence;");

                db.execSQL("DROP table temp_table_incidence;");

        }
    }

    /**
     * Sentinel returned by lookupRawIncParticipant when no row has the requested source id.
     */
    public static final long RAW_INC_PARTICIPANT_NOT_FOUND = -1;

    /**
     * Returns the local _id of the first row whose SOURCE_ID equals sourceId. The id is
     * concatenated into the selection text rather than bound as an argument, so 42 produces the
     * condition PARTICIPANTESINCIDENCIA.SOURCE_ID = 42.
     */
    public static Long lookupRawIncParticipant(ContentResolver cResolver, Long sourceId) {
        Cursor c = cResolver.query(EPCTrackerContentProvider.CONTENT_URI_PARTICIPANTS_INCIDENCE, null,
                TABLE_PARTICIPANTS_INCIDENCE + "." + COLUMN_PARTICIPANTS_INCIDENCE_SOURCE_ID + " = " + sourceId,
                null, null);

        // Stays -1 when the cursor is null or has no rows.
        long rawId = RAW_INC_PARTICIPANT_NOT_FOUND;

        try {
            if (c != null && c.moveToFirst()) {
                rawId = c.getLong(c.getColumnIndexOrThrow(COLUMN_PARTICIPANTS_INCIDENCE_ADAPTER_ID));
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return rawId;
    }

    /**
     * Returns the distinct user codes of non-deleted participants of local incidence localID, in
     * the order the provider returns them. localID must not be null, since its toString() builds
     * the selection argument.
     */
    public static List<Long> getParticipantsId(Context c, Long localID){
        List<Long> idList = new ArrayList<>();

        Cursor data = c.getContentResolver().query(EPCTrackerContentProvider.CONTENT_URI_PARTICIPANTS_INCIDENCE,
                new String[] { COLUMN_PARTICIPANTS_INCIDENCE_ASSOCIATED_USER },
                COLUMN_PARTICIPANTS_INCIDENCE_ASSOCIATED_INCIDENCE_LOCAL+" = ?"
                        +" AND "+COLUMN_PARTICIPANTS_INCIDENCE_DELETED+" = ?",
                new String[] { localID.toString(), "0" }, null);

        try {
            if (data != null && data.moveToFirst()) {
                do {
                    Long contactID = data.getLong(data.getColumnIndexOrThrow(COLUMN_PARTICIPANTS_INCIDENCE_ASSOCIATED_USER));

                    // The list scan drops repeated codes while keeping first-seen order.
                    if (!idList.contains(contactID)) {
                        idList.add(contactID);
                    }

                } while (data.moveToNext());
            }
        } finally {
            if (data != null) {
                data.close();
            }
        }
        return idList;
    }
    /**
     * Maps each participant's user id to its raw contact's display name. Unlike getParticipantsId,
     * this includes rows flagged deleted. Ids with no live raw contact of account type
     * com.lanlenix.epctrackerapp are left out of the map.
     */
    public static Map<Long, String> getParticipantsIdAndName(Context c, Long localID){

        Map<Long, String> idNameList = new HashMap<>();
        // Distinct user codes gathered here become the IN list of the contacts query below.
        List<Long> idList = new ArrayList<>();

        Cursor data = c.getContentResolver().query(EPCTrackerContentProvider.CONTENT_URI_PARTICIPANTS_INCIDENCE,
                new String[]{COLUMN_PARTICIPANTS_INCIDENCE_ASSOCIATED_USER },
                COLUMN_PARTICIPANTS_INCIDENCE_ASSOCIATED_INCIDENCE_LOCAL + " = ?",
                new String[]{localID.toString()}, null);
        try {
            if (data != null && data.moveToFirst()) {
                do {
                    long contactID = data.getLong(data.getColumnIndexOrThrow(COLUMN_PARTICIPANTS_INCIDENCE_ASSOCIATED_USER));

                    if (!idList.contains(contactID)) {
                        idList.add(contactID);
                    }

                } while (data.moveToNext());
            }
        } finally {
            if (data != null) {
                data.close();
            }
        }

        // With no participant rows the contacts query is skipped and an empty map is returned.
        if(idList.size()>0){
            // Builds the IN list from Arrays.toString by swapping brackets: ids 12 and 7 give
            // "[12, 7]", then "(12, 7)". The ids are longs, so the text holds only digits, minus
            // signs, commas and spaces.
            String inClause = Arrays.toString(idList.toArray()).replace('[', '(').replace(']', ')');
            // DELETED <> 1 keeps raw contacts whose flag is 0; the account type is a literal in
            // the selection text, so the query takes no bound arguments.
            Cursor rawParticipants =
                    c.getContentResolver().query(RawContacts.CONTENT_URI,
                            new String[] { RawContacts.DISPLAY_NAME_PRIMARY, RawContacts.SOURCE_ID },
                            ContactsContract.RawContacts.ACCOUNT_TYPE + " = 'com.lanlenix.epctrackerapp' and "
                                    + ContactsContract.RawContacts.DELETED + " <> 1" + " and " +
                                    ContactsContract.RawContacts.SOURCE_ID + " IN " + inClause, null, null);
            try {
                if (rawParticipants != null) {
                    if(rawParticipants.moveToFirst()){
                        do{
                            // Key is the raw contact's SOURCE_ID read as a long; if two raw
                            // contacts share a source id, the one read last replaces the earlier
                            // name.
                            idNameList.put(rawParticipants.getLong(rawParticipants.getColumnIndex(RawContacts.SOURCE_ID)),
                                    rawParticipants.getString(rawParticipants.getColumnIndex(RawContacts.DISPLAY_NAME_PRIMARY)));
                        } while (rawParticipants.moveToNext());
                    }
                }
            } finally {
                if (rawParticipants != null) {
                    rawParticipants.close();
                }
            }
        }

        return idNameList;
    }

    /**
     * Maps each participant's mention key ("@" plus display name without spaces) to the value
     * StringUtils.colorUserName gives for that key. Rows flagged deleted are included and repeated
     * user codes are kept; a repeat only repeats a value inside the IN list, which still matches
     * each contact once.
     */
    public static Map<String, String> getParticipantMentionKeys(Context c, Long localID){

        Map<String, String> idNameList = new HashMap<>();
        List<Long> idList = new ArrayList<>();

        //Sacamos los user ID (CODUSUARIO) de cada participante.
        Cursor data = c.getContentResolver().query(EPCTrackerContentProvider.CONTENT_URI_PARTICIPANTS_INCIDENCE,
                new String[]{COLUMN_PARTICIPANTS_INCIDENCE_ASSOCIATED_USER },
                COLUMN_PARTICIPANTS_INCIDENCE_ASSOCIATED_INCIDENCE_LOCAL + " = ?",
                new String[]{localID.toString()}, null);
        try {
            if (data != null && data.moveToFirst()) {
                do {
                    long contactID = data.getLong(data.getColumnIndexOrThrow(COLUMN_PARTICIPANTS_INCIDENCE_ASSOCIATED_USER));
                    idList.add(contactID);
                } while (data.moveToNext());
            }
        } finally {
            if (data != null) {
                data.close();
            }
        }

        // No participant rows means no contacts query and an empty map.
        if(idList.size()>0){
            //Convertimos a un objeto que podamos usar como cláusula WHERE
            String inClause = Arrays.toString(idList.toArray()).replace('[', '(').replace(']', ')');
            Cursor rawParticipants =
                    c.getContentResolver().query(RawContacts.CONTENT_URI,
                            new String[] { RawContacts.DISPLAY_NAME_PRIMARY },
                            ContactsContract.RawContacts.ACCOUNT_TYPE + " = 'com.lanlenix.epctrackerapp' and "
                                    + ContactsContract.RawContacts.DELETED + " <> 1" + " and " +
                                    ContactsContract.RawContacts.SOURCE_ID + " IN " + inClause, null, null);
            try {
                if (rawParticipants != null) {
                    if(rawParticipants.moveToFirst()){
                        do{
                            // Only plain space characters are removed: "Jo Ann Lee" becomes
                            // "@JoAnnLee". Two contacts whose names collapse to the same key, such
                            // as "Jo Lee" and "JoLee", share one entry, and the one read last
                            // wins.
                            String mentionKey = "@"+ rawParticipants.getString(rawParticipants.getColumnIndex(RawContacts.DISPLAY_NAME_PRIMARY)).replace(" ","");
                            // The value is whatever StringUtils.colorUserName returns for this key
                            // and context.
                            String coloredMentionKey = StringUtils.colorUserName(c, mentionKey);
                            idNameList.put(mentionKey, coloredMentionKey);
                        } while (rawParticipants.moveToNext());
                    }
                }
            } finally {
                if (rawParticipants != null) {
                    rawParticipants.close();
                }
            }
        }

        return idNameList;
    }

    /**
     * Maps each user id to a pair of (mention key, display name as stored). A pair is stored only
     * when a raw contact's SOURCE_ID equals one of the participant ids.
     */
    public static Map<Long, Pair<String, String>> getParticipantsIdAndMentionKeys(Context c, Long localID){
        // Participant user codes with repeats kept, including rows flagged deleted.
        List<Long> idList = new ArrayList<>();

        Map<Long, Pair<String, String>> participantMentionKeys = new HashMap<>();

        //Sacamos los user ID (CODUSUARIO) de cada participante.
        Cursor data = c.getContentResolver().query(EPCTrackerContentProvider.CONTENT_URI_PARTICIPANTS_INCIDENCE,
                new String[]{COLUMN_PARTICIPANTS_INCIDENCE_ASSOCIATED_USER },
                COLUMN_PARTICIPANTS_INCIDENCE_ASSOCIATED_INCIDENCE_LOCAL + " = ?",
                new String[]{localID.toString()}, COLUMN_PARTICIPANTS_INCIDENCE_ASSOCIATED_USER);
        try {
            if (data != null && data.moveToFirst()) {
                do {
                    long contactID = data.getLong(data.getColumnIndexOrThrow(COLUMN_PARTICIPANTS_INCIDENCE_ASSOCIATED_USER));
                    idList.add(contactID);
                } while (data.moveToNext());
            }
        } finally {
            if (data != null) {
                data.close();
            }
        }

        if(idList.size()>0){
            //Convertimos a un objeto que podamos usar como cláusula WHERE
            String inClause = Arrays.toString(idList.toArray()).replace('[', '(').replace(']', ')');
            Cursor rawParticipants =
                    c.getContentResolver().query(RawContacts.CONTENT_URI,
                            new String[] { RawContacts.DISPLAY_NAME_PRIMARY, RawContacts.SOURCE_ID },
                            ContactsContract.RawContacts.ACCOUNT_TYPE + " = 'com.lanlenix.epctrackerapp' and "
                                    + ContactsContract.RawContacts.DELETED + " <> 1" + " and " +
                                    ContactsContract.RawContacts.SOURCE_ID + " IN " + inClause, null,
                            RawContacts.SOURCE_ID);
            try {
                if (rawParticipants != null) {
                    if(rawParticipants.moveToFirst()){
                        // Each raw contact is matched to a participant id by value
                        do{
                            // The long is boxed here, so contains compares values with equals.
                            long sourceId = rawParticipants.getLong(rawParticipants.getColumnIndexOrThrow(RawContacts.SOURCE_ID));
                            // Rows admitted by the IN clause pass this check as well; it guards
                            // the put so that only listed ids become keys.
                            if(idList.contains(sourceId)){
                                // For display name "Jo Lee" the pair is ("@JoLee", "Jo Lee").
                                Pair<String, String> pair =
                                        new Pair<>("@"+rawParticipants.getString(rawParticipants.getColumnIndex(RawContacts.DISPLAY_NAME_PRIMARY)).replace(" ",""),
                                                rawParticipants.getString(rawParticipants.getColumnIndex(RawContacts.DISPLAY_NAME_PRIMARY)));
                                participantMentionKeys.put(sourceId, pair);
                            }
                        } while (rawParticipants.moveToNext());
                    }
                }
            } finally {
                if (rawParticipants != null) {
                    rawParticipants.close();
                }
            }
        }

        return participantMentionKeys;
    }

    public static Map<String, String> getParticipantMentionHTMLAndPlainKeys(Context c, Long localID){

        Map<String, String> idNameList = new HashMap<>();
        List<Long> idList = new ArrayList<>();

        //Sacamos los user ID (CODUSUARIO) de cada participante.
        Cursor data = c.getContentResolver().query(EPCTrackerContentProvider.CONTENT_URI_PARTICIPANTS_INCIDENCE,
                new String[]{COLUMN_PARTICIPANTS_INCIDENCE_ASSOCIATED_USER },
                COLUMN_PARTICIPANTS_INCIDENCE_ASSOCIATED_INCIDENCE_LOCAL + " = ?",
                new String[]{localID.toString()}, null);
        try {
            if (data != null && data.moveToFirst()) {
                do {
                    long contactID = data.getLong(data.getColumnIndexOrThrow(COLUMN_PARTICIPANTS_INCIDENCE_ASSOCIATED_USER));
                    idList.add(contactID);
                } while (data.moveToNext());
            }
        } finally {
            if (data != null) {
                data.close();
            }
        }

        // Skipped when no participant rows exist, leaving the map empty.
        if(idList.size()>0){
            //Convertimos a un objeto que podamos usar como cláusula WHERE
            String inClause = Arrays.toString(idList.toArray()).replace('[', '(').replace(']', ')');
            Cursor rawParticipants =
                    c.getContentResolver().query(RawContacts.CONTENT_URI,
                            new String[] { RawContacts.DISPLAY_NAME_PRIMARY },
                            ContactsContract.RawContacts.ACCOUNT_TYPE + " = 'com.lanlenix.epctrackerapp' and "
                                    + ContactsContract.RawContacts.DELETED + " <> 1" + " and " +
                                    ContactsContract.RawContacts.SOURCE_ID + " IN " + inClause, null, null);
            try {
                if (rawParticipants != null) {
                    if(rawParticipants.moveToFirst()){
                        do{
                            String mentionKey = "@"+ rawParticipants.getString(rawParticipants.getColumnIndex(RawContacts.DISPLAY_NAME_PRIMARY)).replace(" ","");
                            // Html.toHtml escapes non-ASCII and markup characters and wraps the
                            // text in a paragraph tag followed by a newline. For example, "@Café"
                            // becomes "<p dir="ltr">@Caf&#233;</p>" plus a newline. Stripping the
                            // tags and the newline leaves "@Caf&#233;".
                            String htmlMentionKey = Html.toHtml(new SpannableString(mentionKey));
                            // The lazy .*? removes each tag on its own; a greedy .* would run from
                            // the first < to the last > and delete the name between the tags.
                            mentionKey = htmlMentionKey.replaceAll("<.*?>","");
                            mentionKey = mentionKey.replace("\n","");
                            // The value is the unescaped key rebuilt from the same column; names
                            // that collapse to the same key keep only the last one read.
                            idNameList.put(mentionKey, "@"+ rawParticipants.getString(rawParticipants.getColumnIndex(RawContacts.DISPLAY_NAME_PRIMARY)).replace(" ",""));
                        } while (rawParticipants.moveToNext());
                    }
                }
            } finally {
                if (rawParticipants != null) {
                    rawParticipants.close();
                }
            }
        }

        return idNameList;
    }

    /**
     * True when at least one non-deleted row links userID to local incidence localIncidenceID.
     * Only _id is projected because the query only tests whether a row exists; both ids must be
     * non-null since their toString() builds the arguments.
     */
    public static boolean isActiveParticipant(Context c, Long userID, Long localIncidenceID){
        boolean exists = false;
        Cursor data = c.getContentResolver().query(EPCTrackerContentProvider.CONTENT_URI_PARTICIPANTS_INCIDENCE,
                new String[]{COLUMN_PARTICIPANTS_INCIDENCE_ADAPTER_ID },
                COLUMN_PARTICIPANTS_INCIDENCE_ASSOCIATED_USER +" = ? "
                        + " AND " +COLUMN_PARTICIPANTS_INCIDENCE_ASSOCIATED_INCIDENCE_LOCAL + " = ? AND " +COLUMN_PARTICIPANTS_INCIDENCE_DELETED + " = ?",
                new String[]{userID.toString(), localIncidenceID.toString(), "0"}, null);
        try {
            if (data != null) {
                // moveToFirst is true exactly when the cursor has a row; a null cursor leaves the
                // result false.
                exists = data.moveToFirst();
            }
        } finally {
            if (data != null) {
                data.close();
            }
        }
        return exists;
    }
}
