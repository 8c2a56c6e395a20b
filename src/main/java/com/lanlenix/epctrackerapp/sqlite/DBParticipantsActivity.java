/*
 * Keeps a local SQLite table that links users to activities, and answers which users take part in
 * an activity and what names to show for them. onCreate and onUpgrade create the table through the
 * database helper. Every read goes through the app's content provider URI rather than the
 * SQLiteDatabase handle. The name and mention lookups run in two steps: first they collect user
 * ids from this table for an activity's local id, then they match those ids against the SOURCE_ID
 * of Android raw contacts of the app's own account type. The class holds no state besides
 * constants, so its methods can be called in any order.
 */
package com.lanlenix.epctrackerapp.sqlite;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.ContactsContract;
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
 * Static helper with no instances; columns are exposed as public constants so the content provider
 * and other callers can build projections and selections from them.
 */
public class DBParticipantsActivity {

    //------------------------------------- ATTR -------------------------------------------------

    private static final String TAG = "DBParticipantsActivity";

    /**
     * Name of the join table; the creation statement and the upgrade path both build from it.
     */
    public static final String TABLE_PARTICIPANTS_ACTIVITY = "PARTICIPANTES_ACTIVITY";

    public static final String COLUMN_PARTICIPANTS_ACTIVITY_ASSOCIATED_ACTIVITY = "ACTIVIDADASOCIADA";
    /**
     * User id column, declared TEXT NOT NULL, yet every reader in this class fetches it with
     * getLong, relying on SQLite to convert the stored text to an integer. Its values are matched
     * against RawContacts.SOURCE_ID.
     */
    public static final String COLUMN_PARTICIPANTS_ACTIVITY_ASSOCIATED_USER = "CODUSUARIO";
    /**
     * Primary key named "_id", the column name Android cursor adapters expect;
     * lookupRawActParticipant returns this value.
     */
    public static final String COLUMN_PARTICIPANTS_ACTIVITY_ADAPTER_ID = "_id";
    public static final String COLUMN_PARTICIPANTS_ACTIVITY_DIRTY = "DIRTY";

    /**
     * Soft-delete flag: the active-participant queries select rows where it equals 0, and
     * isDeletedParticipant reads a value of 1 as deleted.
     */
    public static final String COLUMN_PARTICIPANTS_ACTIVITY_DELETED = "PART_ACT_DELETED"; //0 o 1
    public static final String COLUMN_PARTICIPANTS_ACTIVITY_GUEST = "PART_ACT_INVITADO"; //0 o 1
    public static final String COLUMN_PARTICIPANTS_ACTIVITY_NEW = "PART_ACT_NEW"; //0 o 1
    public static final String COLUMN_PARTICIPANTS_ACTIVITY_UPDATED = "PART_ACT_UPDATED";  //0 o 1
    /**
     * Key that lookupRawActParticipant searches on to map an outside identifier to a local row.
     */
    public static final String COLUMN_PARTICIPANTS_ACTIVITY_SOURCE_ID = "SOURCE_ID";
    public static final String COLUMN_PARTICIPANTS_ACTIVITY_DATE = "PART_ACT_DATE";

    /**
     * Activity column that every activity filter in this class uses; the plain associated-activity
     * column above is not read by any method here.
     */
    public static final String COLUMN_PARTICIPANTS_ACTIVITY_ASSOCIATED_ACTIVITY_LOCAL = "ACTIVIDAD__LOCAL";

    /**
     * Creation DDL. All flag columns default to 0, and the activity, date and local activity
     * columns default to NULL, so an insert only has to supply the user id, the one NOT NULL
     * column.
     */
    private final static String TABLE_PARTICIPANTS_ACTIVITY_CREATE = "CREATE TABLE "
            + TABLE_PARTICIPANTS_ACTIVITY + "("

            + COLUMN_PARTICIPANTS_ACTIVITY_ADAPTER_ID + " "
            + " INTEGER PRIMARY KEY AUTOINCREMENT , "

            + COLUMN_PARTICIPANTS_ACTIVITY_ASSOCIATED_ACTIVITY + " INTEGER DEFAULT NULL, "

            + COLUMN_PARTICIPANTS_ACTIVITY_ASSOCIATED_USER + " TEXT NOT NULL, "

            + COLUMN_PARTICIPANTS_ACTIVITY_DIRTY + " INTEGER DEFAULT 0, "
            + COLUMN_PARTICIPANTS_ACTIVITY_DELETED + " INTEGER DEFAULT 0,"
            + COLUMN_PARTICIPANTS_ACTIVITY_GUEST + " INTEGER DEFAULT 0, "
            + COLUMN_PARTICIPANTS_ACTIVITY_NEW + " INTEGER DEFAULT 0,"
            + COLUMN_PARTICIPANTS_ACTIVITY_UPDATED + " INTEGER DEFAULT 0,"

            + COLUMN_PARTICIPANTS_ACTIVITY_SOURCE_ID + " INTEGER, "
            + COLUMN_PARTICIPANTS_ACTIVITY_DATE + " INTEGER DEFAULT NULL,"

            + COLUMN_PARTICIPANTS_ACTIVITY_ASSOCIATED_ACTIVITY_LOCAL + " INTEGER DEFAULT NULL);";


    /**
     * Returned by lookupRawActParticipant when no row matches; an AUTOINCREMENT key is always
     * positive, so -1 cannot clash with a real _id.
     */
    public static final long RAW_ACT_PARTICIPANT_NOT_FOUND = -1L;



    //------------------------------------- CONSTRUCT.-------------------------------------------

    // SQLite DB creation code
    public static void onCreate(SQLiteDatabase database) {
        Log.v(TAG, "onCreate");
        // Runs inside the helper's table-creation pass, so the table exists from the first
        // install.
        database.execSQL(TABLE_PARTICIPANTS_ACTIVITY_CREATE);
    }


    // SQLite DB upgrading code
    public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        Log.v(TAG,"onUpgrade from "+oldVersion+" to " + newVersion);
        // Cases 128 and 129 have no break and fall through into 130, so upgrading from any of
        // those three versions creates the table; older or newer versions leave the schema
        // untouched.
        switch(oldVersion){
            case 128:
            case 129:

            case 130:
                database.execSQL(TABLE_PARTICIPANTS_ACTIVITY_CREATE);

            break;

            default:

        }

    }


    //-------------------------------------- OPERATIONS ------------------------------------------


    public static Long lookupRawActParticipant(
            ContentResolver resolver,  Long sourceID) {
        // Starts at the not-found sentinel, so an empty or null cursor leaves -1 as the result.
        Long rawParticipantID = RAW_ACT_PARTICIPANT_NOT_FOUND;

        // The selection names the table explicitly, and the id goes in as a bound argument
        // converted to text.
        String where = TABLE_PARTICIPANTS_ACTIVITY + "."
                + COLUMN_PARTICIPANTS_ACTIVITY_SOURCE_ID + " = ?";


        // try-with-resources closes the cursor even if getColumnIndexOrThrow throws; a null cursor
        // is allowed here and is skipped by the check below.
        try (Cursor cursor=resolver.query(
                EPCTrackerContentProvider.CONTENT_URI_PARTICIPANTS_ACTIVITY,
                null,
                where,
                new String[]{Long.toString(sourceID)},
                null)){

            if (null != cursor) {
                if (cursor.moveToFirst()) {
                    //get the first
                    int idxRawActParticipantId =
                            cursor.getColumnIndexOrThrow(
                                    COLUMN_PARTICIPANTS_ACTIVITY_ADAPTER_ID);

                    // Only the first matching row is used; if several rows share a source id, the
                    // rest are ignored and which one comes first depends on the provider's default
                    // order.
                    rawParticipantID = cursor.getLong(idxRawActParticipantId);
                }
            }
        }
        return rawParticipantID;
    }

    /**
     * Returns the distinct user ids of non-deleted participants of the given local activity, in
     * the cursor's order. For rows with users 5, 9, 5 the result is [5, 9]. With no matches or a
     * null cursor the list is empty.
     */
    public static List<Long> getParticipantsId(Context context, Long activityId){
        List<Long> participantsId = new ArrayList<>();

        ContentResolver contentResolver = context.getContentResolver();
        // Only the user column is projected, and rows whose deleted flag is not 0 are excluded.
        Cursor rawParticipantsAct = contentResolver.query(
                EPCTrackerContentProvider.CONTENT_URI_PARTICIPANTS_ACTIVITY,
                new String[]{COLUMN_PARTICIPANTS_ACTIVITY_ASSOCIATED_USER},
                COLUMN_PARTICIPANTS_ACTIVITY_ASSOCIATED_ACTIVITY_LOCAL + " = ? AND " + COLUMN_PARTICIPANTS_ACTIVITY_DELETED + " = ?",
                new String[]{activityId.toString(), "0"},
                null
        );

        if (rawParticipantsAct != null){
            if (rawParticipantsAct.moveToFirst()){
                do{
                    // The contains check removes duplicates, since the same user can have several
                    // rows for one activity; it scans the whole list for each row, so cost grows
                    // with the square of the row count.
                    if (!participantsId.contains(rawParticipantsAct.getLong(rawParticipantsAct.getColumnIndexOrThrow(COLUMN_PARTICIPANTS_ACTIVITY_ASSOCIATED_USER)))) {
                        participantsId.add(rawParticipantsAct.getLong(rawParticipantsAct.getColumnIndexOrThrow(COLUMN_PARTICIPANTS_ACTIVITY_ASSOCIATED_USER)));
                    }
                }while (rawParticipantsAct.moveToNext());
            }
            // Closed only on the non-null path; a null cursor simply gives an empty list.
            rawParticipantsAct.close();
        }

        return participantsId;
    }

    /**
     * Maps each user id of the activity to the primary display name of the matching raw contact.
     * Unlike getParticipantsId, this does not filter on the participant deleted flag. Users with
     * no matching contact are left out of the map.
     */
    public static Map<Long, String> getParticipantsIdAndName(Context context, Long activityId){
        Map<Long, String> participantsIdAndName = new HashMap<>();
        List<Long> participantsId = new ArrayList<>();

        ContentResolver contentResolver = context.getContentResolver();
        // Sorted by user id, so the collected list, and the IN list built from it, come out in
        // that order.
        Cursor rawParticipantsAct = contentResolver.query(
                EPCTrackerContentProvider.CONTENT_URI_PARTICIPANTS_ACTIVITY,
                new String[]{COLUMN_PARTICIPANTS_ACTIVITY_ASSOCIATED_USER},
                COLUMN_PARTICIPANTS_ACTIVITY_ASSOCIATED_ACTIVITY_LOCAL + " = ?",
                new String[]{activityId.toString()},
                COLUMN_PARTICIPANTS_ACTIVITY_ASSOCIATED_USER
        );

        if (rawParticipantsAct != null){
            if (rawParticipantsAct.moveToFirst()){
                do{
                    if (!participantsId.contains(rawParticipantsAct.getLong(rawParticipantsAct.getColumnIndexOrThrow(COLUMN_PARTICIPANTS_ACTIVITY_ASSOCIATED_USER)))) {
                        participantsId.add(rawParticipantsAct.getLong(rawParticipantsAct.getColumnIndexOrThrow(COLUMN_PARTICIPANTS_ACTIVITY_ASSOCIATED_USER)));
                    }
                }while (rawParticipantsAct.moveToNext());
            }
            rawParticipantsAct.close();
        }

        // The contacts query is skipped when there are no ids, so an empty IN () clause is never
        // sent and the map stays empty.
        if (participantsId.size() > 0){
            // Builds an SQL IN list by text substitution: ids [12, 7] give "[12, 7]" from
            // Arrays.toString, which the two replacements turn into "(12, 7)".
            String participantsLongArrayAsList = Arrays.toString(participantsId.toArray());
            participantsLongArrayAsList = participantsLongArrayAsList.replace('[','(');
            participantsLongArrayAsList = participantsLongArrayAsList.replace(']',')');
            // Contacts are limited to the app's account type and to raw contacts whose DELETED
            // column is not 1. The id list goes straight into the selection text, with no
            // selection arguments.
            Cursor participantsRawCursor = context.getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI,
                    new String[]{ContactsContract.RawContacts.DISPLAY_NAME_PRIMARY, ContactsContract.RawContacts.SOURCE_ID},
                    ContactsContract.RawContacts.ACCOUNT_TYPE+ " = '"+ "com.lanlenix.epctrackerapp" +"'" + " and " + ContactsContract.RawContacts.DELETED + " <> " + 1 + " and "+ ContactsContract.RawContacts.SOURCE_ID + " IN " + participantsLongArrayAsList,
                    null,
                    null);

            if(null != participantsRawCursor){
                if(participantsRawCursor.moveToFirst()){
                    do{

                        // Keyed by the contact's SOURCE_ID, so two raw contacts with the same
                        // source id leave only the name read last.
                        participantsIdAndName.put(participantsRawCursor.getLong(participantsRawCursor.getColumnIndex(ContactsContract.RawContacts.SOURCE_ID)), participantsRawCursor.getString(participantsRawCursor.getColumnIndex(ContactsContract.RawContacts.DISPLAY_NAME_PRIMARY)));
                    }while(participantsRawCursor.moveToNext());

                }
                participantsRawCursor.close();
            }
        }


        // Returns an empty map when the activity has no participants or no contact matched.
        return participantsIdAndName;
    }

    /**
     * Maps each participant's mention key to the result of StringUtils.colorUserName for that key.
     * Ids are not deduplicated and the deleted flag is not checked, so every row of the activity
     * feeds the IN list; repeated ids in an IN list match the same contacts only once.
     */
    public static Map<String, String> getParticipantMentionKeys(Context context, Long activityId){
        Map<String, String> participantsMentions = new HashMap<>();
        List<Long> participantsId = new ArrayList<>();

        ContentResolver contentResolver = context.getContentResolver();
        Cursor rawParticipantsAct = contentResolver.query(
                EPCTrackerContentProvider.CONTENT_URI_PARTICIPANTS_ACTIVITY,
                new String[]{COLUMN_PARTICIPANTS_ACTIVITY_ASSOCIATED_USER},
                COLUMN_PARTICIPANTS_ACTIVITY_ASSOCIATED_ACTIVITY_LOCAL + " = ?",
                new String[]{activityId.toString()},
                null
        );

        if (rawParticipantsAct != null){
            if (rawParticipantsAct.moveToFirst()){
                do{
                    // Each row is added even if its id repeats; the IN clause built below
                    // tolerates repeats.
                    participantsId.add(rawParticipantsAct.getLong(rawParticipantsAct.getColumnIndexOrThrow(COLUMN_PARTICIPANTS_ACTIVITY_ASSOCIATED_USER)));
                }while (rawParticipantsAct.moveToNext());
            }
            rawParticipantsAct.close();
        }

        // Same IN-list construction as getParticipantsIdAndName: [3, 3, 8] becomes "(3, 3, 8)".
        if (participantsId.size() > 0){
            String participantsLongArrayAsList = Arrays.toString(participantsId.toArray());
            participantsLongArrayAsList = participantsLongArrayAsList.replace('[','(');
            participantsLongArrayAsList = participantsLongArrayAsList.replace(']',')');
            Cursor participantsRawCursor = context.getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI,
                    new String[]{ContactsContract.RawContacts.DISPLAY_NAME_PRIMARY},
                    ContactsContract.RawContacts.ACCOUNT_TYPE+ " = '"+ "com.lanlenix.epctrackerapp" +"'" + " and " + ContactsContract.RawContacts.DELETED + " <> " + 1 + " and "+ ContactsContract.RawContacts.SOURCE_ID + " IN " + participantsLongArrayAsList,
                    null,
                    null);

            if(null != participantsRawCursor){
                if(participantsRawCursor.moveToFirst()){
                    do{

                        // The mention key is "@" plus the display name with every space removed,
                        // so "First Last" becomes "@FirstLast".
                        String mention_key = "@" + participantsRawCursor.getString(participantsRawCursor.getColumnIndex(ContactsContract.RawContacts.DISPLAY_NAME_PRIMARY)).replace(" ","");
                        // Keyed by mention text, so two contacts whose names collapse to the same
                        // key leave one entry.
                        participantsMentions.put(mention_key, StringUtils.colorUserName(context,mention_key));
                    }while(participantsRawCursor.moveToNext());

                }
                participantsRawCursor.close();
            }
        }


        return participantsMentions;
    }

    /**
     * Maps the HTML-encoded form of each mention key to the plain key, so text that passed through
     * Html conversion can be mapped back to the plain mention. The participant and contact filters
     * are the same as in getParticipantMentionKeys.
     */
    public static Map<String, String> getParticipantMentionHTMLAndPlainKeys(Context context, Long activityId){
        Map<String, String> participantsMentions = new HashMap<>();
        List<Long> participantsId = new ArrayList<>();

        ContentResolver contentResolver = context.getContentResolver();
        Cursor rawParticipantsAct = contentResolver.query(
                EPCTrackerContentProvider.CONTENT_URI_PARTICIPANTS_ACTIVITY,
                new String[]{COLUMN_PARTICIPANTS_ACTIVITY_ASSOCIATED_USER},
                COLUMN_PARTICIPANTS_ACTIVITY_ASSOCIATED_ACTIVITY_LOCAL + " = ?",
                new String[]{activityId.toString()},
                null
        );

        if (rawParticipantsAct != null){
            if (rawParticipantsAct.moveToFirst()){
                do{
                    participantsId.add(rawParticipantsAct.getLong(rawParticipantsAct.getColumnIndexOrThrow(COLUMN_PARTICIPANTS_ACTIVITY_ASSOCIATED_USER)));
                }while (rawParticipantsAct.moveToNext());
            }
            rawParticipantsAct.close();
        }

        if (participantsId.size() > 0){
            String participantsLongArrayAsList = Arrays.toString(participantsId.toArray());
            participantsLongArrayAsList = participantsLongArrayAsList.replace('[','(');
            participantsLongArrayAsList = participantsLongArrayAsList.replace(']',')');
            Cursor participantsRawCursor = context.getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI,
                    new String[]{ContactsContract.RawContacts.DISPLAY_NAME_PRIMARY},
                    ContactsContract.RawContacts.ACCOUNT_TYPE+ " = '"+ "com.lanlenix.epctrackerapp" +"'" + " and " + ContactsContract.RawContacts.DELETED + " <> " + 1 + " and "+ ContactsContract.RawContacts.SOURCE_ID + " IN " + participantsLongArrayAsList,
                    null,
                    null);

            if(null != participantsRawCursor){
                if(participantsRawCursor.moveToFirst()){
                    do{

                        String mention_key = "@" + participantsRawCursor.getString(participantsRawCursor.getColumnIndex(ContactsContract.RawContacts.DISPLAY_NAME_PRIMARY)).replace(" ","");
                        // Html.toHtml wraps the text in tags and escapes some characters.
                        // Stripping every tag and newline leaves only the encoded text, so a name
                        // with characters that Html.toHtml escapes gives a key containing those
                        // entities, while the value stays the plain "@Name".
                        participantsMentions.put(Html.toHtml(new SpannableString(mention_key)).replaceAll("<.*?>","").replace("\n",""),mention_key);
                    }while(participantsRawCursor.moveToNext());

                }
                participantsRawCursor.close();
            }
        }


        // Empty when the activity has no participant rows or no contact matched.
        return participantsMentions;
    }

    /**
     * For each non-deleted participant with a matching contact of the app's account, maps the user
     * id to a pair of the mention key (first) and the unchanged display name (second). Ids come
     * out distinct because of the contains check below.
     */
    public static Map<Long, Pair<String,String>> getParticipantsIdAndMentionKeys(Context context, Long activityId){

        List<Long> participantsId = new ArrayList<>();
        Map<Long, Pair<String, String>> participantsIdAndMentionKeys = new HashMap<>();
        // Position in participantsId of the user id of the current contact row, or -1 if absent.
        int i = 0;

        // Same filter as getParticipantsId (local activity id, deleted flag 0), plus ordering by
        // user id.
        Cursor rawParticipantsAct = context.getContentResolver().query(EPCTrackerContentProvider.CONTENT_URI_PARTICIPANTS_ACTIVITY,
                new String[]{COLUMN_PARTICIPANTS_ACTIVITY_ASSOCIATED_USER},
                COLUMN_PARTICIPANTS_ACTIVITY_ASSOCIATED_ACTIVITY_LOCAL + " = ? AND " + COLUMN_PARTICIPANTS_ACTIVITY_DELETED + " = ?",
                new String[]{activityId.toString(), "0"},
                COLUMN_PARTICIPANTS_ACTIVITY_ASSOCIATED_USER);

        if(rawParticipantsAct != null){
            if(rawParticipantsAct.moveToFirst()){
                do {
                    if(!participantsId.contains(rawParticipantsAct.getLong(rawParticipantsAct.getColumnIndexOrThrow(COLUMN_PARTICIPANTS_ACTIVITY_ASSOCIATED_USER)))) {
                        participantsId.add(rawParticipantsAct.getLong(rawParticipantsAct.getColumnIndexOrThrow(COLUMN_PARTICIPANTS_ACTIVITY_ASSOCIATED_USER)));
                    }
                }while (rawParticipantsAct.moveToNext());
            }
            rawParticipantsAct.close();
        }

        // No contact query runs when the activity has no active participants, and an empty map is
        // returned.
        if (participantsId.size() > 0){
            String participantsLongArrayAsList = Arrays.toString(participantsId.toArray());
            participantsLongArrayAsList = participantsLongArrayAsList.replace('[','(');
            participantsLongArrayAsList = participantsLongArrayAsList.replace(']',')');
            // Unlike the other name lookups, raw contacts flagged DELETED are not excluded here.
            // Rows are sorted by SOURCE_ID.
            Cursor participantsRawCursor = context.getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI,
                    new String[]{ContactsContract.RawContacts.DISPLAY_NAME_PRIMARY, ContactsContract.RawContacts.SOURCE_ID},
                    ContactsContract.RawContacts.ACCOUNT_TYPE+ " = '"+ "com.lanlenix.epctrackerapp" +"'" + " and " + ContactsContract.RawContacts.SOURCE_ID + " IN " + participantsLongArrayAsList,
                    null,
                    ContactsContract.RawContacts.SOURCE_ID);

            if (participantsRawCursor != null){
                if(participantsRawCursor.moveToFirst()){
                    // Each contact row is matched to its participant by user id
                    do{
                        i = participantsId.indexOf(participantsRawCursor.getLong(participantsRawCursor.getColumnIndexOrThrow(ContactsContract.RawContacts.SOURCE_ID)));
                        // The map key is taken from participantsId rather than from the cursor,
                        // and contact rows whose source id is not in the list are skipped.
                        if (i >= 0){
                            // The same display name is read twice: with spaces removed and an "@"
                            // prefix for the first element, and unchanged for the second; "First
                            // Last" gives ("@FirstLast", "First Last").
                            Pair<String,String> userDisplayNameFormatted = new Pair<>("@" + participantsRawCursor.getString(participantsRawCursor.getColumnIndex(ContactsContract.RawContacts.DISPLAY_NAME_PRIMARY)).replace(" ",""),participantsRawCursor.getString(participantsRawCursor.getColumnIndex(ContactsContract.RawContacts.DISPLAY_NAME_PRIMARY)));
                            participantsIdAndMentionKeys.put(participantsId.get(i), userDisplayNameFormatted);
                        }
                    }while (participantsRawCursor.moveToNext());
                }
                participantsRawCursor.close();
            }
        }
        // Empty if the activity has no active participants or none of them has a matching contact.
        return participantsIdAndMentionKeys;
    }

    /**
     * Reports whether the user's row for this local activity carries a deleted flag of 1. Returns
     * false both when no row exists and when the flag is 0, so false does not mean the user takes
     * part.
     */
    public static boolean isDeletedParticipant(Context context, Long userId, Long activityId){
        boolean deleted = false;

        ContentResolver resolver = context.getContentResolver();
        Cursor cursor = resolver.query(EPCTrackerContentProvider.CONTENT_URI_PARTICIPANTS_ACTIVITY,
                new String[]{COLUMN_PARTICIPANTS_ACTIVITY_DELETED},
                COLUMN_PARTICIPANTS_ACTIVITY_ASSOCIATED_USER + " = ?  AND " + COLUMN_PARTICIPANTS_ACTIVITY_ASSOCIATED_ACTIVITY_LOCAL + " = ?",
                new String[]{userId.toString(), activityId.toString()}, null);

        if (cursor != null){
            if (cursor.moveToFirst()){
                // Only the first matching row is read; if several rows exist for the same user and
                // activity, the others are not checked.
                deleted = (cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_PARTICIPANTS_ACTIVITY_DELETED)) == 1);
            }
            cursor.close();
        }

        return deleted;
    }

    /**
     * True when at least one row links the user to the local activity with the deleted flag at 0.
     * Unlike isDeletedParticipant, a missing row and a deleted row both give false.
     */
    public static boolean isActiveParticipant(Context context, Long userId, Long activityId){
        boolean isParticipant = false;

        ContentResolver resolver = context.getContentResolver();
        Cursor cursor = resolver.query(EPCTrackerContentProvider.CONTENT_URI_PARTICIPANTS_ACTIVITY,
                new String[]{COLUMN_PARTICIPANTS_ACTIVITY_ADAPTER_ID},
                COLUMN_PARTICIPANTS_ACTIVITY_ASSOCIATED_USER + " = ?  AND " + COLUMN_PARTICIPANTS_ACTIVITY_ASSOCIATED_ACTIVITY_LOCAL + " = ?" + " AND " + COLUMN_PARTICIPANTS_ACTIVITY_DELETED + " = ?",
                new String[]{userId.toString(), activityId.toString(), "0"}, null);

        if (cursor != null){
            // moveToFirst returns true exactly when the query produced at least one row; a null
            // cursor keeps the false default.
            isParticipant = cursor.moveToFirst();
            cursor.close();
        }

        return isParticipant;
    }
}
