/*
 * Exposes the app's local SQLite tables to other Android components through the ContentResolver,
 * choosing a route from each request URI's path. A static UriMatcher turns the path into an
 * integer code, and getType, delete, insert, query and update each switch on that code to pick a
 * table, an implicit join and often an extra WHERE fragment built from a numeric last path
 * segment. Writes go through the writable database of the shared EPCTrackerSQLiteHelper and then
 * call notifyChange on the request URI, while most query routes attach that URI to the returned
 * cursor so observers reload. The news-stream routes assemble SQL from the fragments in
 * NewsStreamAccess and merge activity, incidence and comment rows into one column layout, two of
 * them through UNION queries. A URI whose code a method has no case for throws
 * IllegalArgumentException, except in getType, which returns null.
 */
package com.lanlenix.epctrackerapp.providers;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.lanlenix.epctrackerapp.R;
import com.lanlenix.epctrackerapp.sqlite.DBActivityComment;
import com.lanlenix.epctrackerapp.sqlite.DBIncidenceComment;
import com.lanlenix.epctrackerapp.sqlite.EPCTrackerSQLiteHelper;
import com.lanlenix.epctrackerapp.utils.UtilUsuario;

/**
 * Only the database field is per-instance state; the URI constants, route codes and matcher are
 * static, so every instance and every client class share one routing table.
 */
public class EPCTrackerContentProvider extends ContentProvider {

    /**
     * Created in onCreate and asked for a readable or writable SQLiteDatabase on every call below;
     * nothing here closes it, so each method reuses whatever connection the helper keeps open.
     */
    private EPCTrackerSQLiteHelper database;
    private static final String TAG = "EPCTrackerContProvider";
    /**
     * Host part of every CONTENT_URI constant and of every pattern added to sURIMatcher; the two
     * must stay identical, because a URI with any other authority matches no route and is rejected
     * by delete, insert, query and update.
     */
    public static final String AUTHORITY = "com.lanlenix.epctrakerapp.providers.EPCTrackerContentProvider";

    /**
     * Returned by getType for routes that yield many rows; it is the bare dir prefix with no
     * subtype after the slash, and CONTENT_ITEM_TYPE is the matching single-row prefix.
     */
    public static final String CONTENT_TYPE = "vnd.android.cursor.dir";
    public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item";

    /**
     * Base URI of the plain activity table; a cursor registered on it is also refreshed by
     * notifications sent on child paths such as ACTIVITY/17, because query registers observers for
     * descendants.
     */
    public static final Uri CONTENT_URI_ACTIVITY = Uri.parse("content://" + AUTHORITY + "/ACTIVITY");
    /**
     * STATISTICS is a fixed text segment; since the # wildcard accepts digits only, it never
     * collides with ACTIVITY/#, and query serves it as a join of activities with the current
     * user's participant rows.
     */
    public static final Uri CONTENT_URI_ACTIVITY_STATISTICS = Uri.parse("content://" + AUTHORITY + "/ACTIVITY/STATISTICS");
    /**
     * Patterns ending in # match only when the last path segment is all digits; that number is
     * read back with getLastPathSegment and spliced into the WHERE clause as the row key.
     */
    public static final Uri CONTENT_URI_ACTIVITY_ID = Uri.parse("content://" + AUTHORITY
            + "/ACTIVITY/#");
    /**
     * The long path only labels the five-table join in query (activities with their status,
     * department, project and participant rows); its segments are matched as literal text and
     * never parsed.
     */
    public static final Uri CONTENT_URI_ACTIVITY_BY_USER = Uri.parse("content://" + AUTHORITY
            + "/ACTIVITY/ACTIVITY_STATUS/DEPARTMENT/PROJECT/PARTICIPANTS_ACTIVITY");
    /**
     * Collection of activity comments in the table named by DBActivityComment; the /# form picks
     * one comment by its id column and the ACTIVITY/# form picks all comments of one activity.
     */
    public static final Uri CONTENT_URI_ACTIVITY_COMMENT = Uri.parse("content://"
            + AUTHORITY + "/ACTIVITY_COMMENT");
    /**
     * Matched only with a trailing numeric activity _id; query then joins the comment table to
     * ACTIVIDAD and keeps comments whose local activity column equals that id.
     */
    public static final Uri CONTENT_URI_ACTIVITY_COMMENT_BY_ACTIVITY_ID = Uri.parse("content://"
            + AUTHORITY + "/ACTIVITY_COMMENT/ACTIVITY/#");
    public static final Uri CONTENT_URI_ACTIVITY_COMMENT_ID =  Uri.parse("content://"
            + AUTHORITY + "/ACTIVITY_COMMENT/#");
    /**
     * The matcher registers ACTIVITY/INCIDENCE/#, so a request on this base matches only once a
     * numeric incidence _id follows; query then lists activities whose CODINCIDENCIAASOCIADA
     * equals that incidence's SOURCEID.
     */
    public static final Uri CONTENT_URI_ACTIVITY_FROM_INCIDENCE = Uri.parse("content://" + AUTHORITY
            + "/ACTIVITY/INCIDENCE");
    /**
     * Also matched only with a trailing number, which query compares with
     * ACTIVIDAD.CODACTIVIDADPADRE to list the child activities of that parent together with their
     * department and status rows.
     */
    public static final Uri CONTENT_URI_ACTIVITY_FROM_PARENT = Uri.parse("content://" + AUTHORITY
            + "/ACTIVITY/PARENT_ACTIVITY");
    /**
     * Highlighted activities live in their own ACTIVIDADDESTACADA table; insert accepts only this
     * collection form, while delete, query and update also take the /# form.
     */
    public static final Uri CONTENT_URI_ACTIVITY_HIGHLIGHTED = Uri.parse("content://" + AUTHORITY
            + "/ACTIVITY_HIGHLIGHTED");
    public static final Uri CONTENT_URI_ACTIVITY_HIGHLIGHTED_ID = Uri.parse("content://" + AUTHORITY
            + "/ACTIVITY_HIGHLIGHTED/#");
    public static final Uri CONTENT_URI_CONTACT = Uri.parse("content://" + AUTHORITY
            + "/CONTACT");
    /**
     * Document rows in DOCUMENTOS_MULTIMEDIA; insert on this URI replaces a conflicting row
     * instead of failing.
     */
    public static final Uri CONTENT_URI_DOCUMENT = Uri.parse("content://" + AUTHORITY
            + "/DOCUMENT");
    public static final Uri CONTENT_URI_DOCUMENT_ID = Uri.parse("content://" + AUTHORITY
            + "/DOCUMENT/#");
    /**
     * Needs a trailing activity number; query filters DOCUMENTOS_MULTIMEDIA on
     * CODACTIVIDADASOCIADA equal to it, without joining ACTIVIDAD.
     */
    public static final Uri CONTENT_URI_DOCUMENT_PER_ACTIVITY = Uri.parse("content://" + AUTHORITY
            + "/DOCUMENT/ACTIVITY/#");
    /**
     * Needs a trailing incidence number; query filters on CODINCIDENCIAASOCIADA, and update also
     * accepts this route, AND-ing that filter after any caller selection.
     */
    public static final Uri CONTENT_URI_DOCUMENT_PER_INCIDENCE = Uri.parse("content://" + AUTHORITY
            + "/DOCUMENT/INCIDENCE");
    /**
     * MENSAJE is the one table whose insert uses plain insert rather than CONFLICT_REPLACE, so a
     * row that breaks a constraint is not replaced; SQLiteDatabase.insert then returns -1 and the
     * returned URI ends in -1.
     */
    public static final Uri CONTENT_URI_MESSAGE = Uri.parse("content://" + AUTHORITY
            + "/MESSAGE");
    /**
     * Both per-parent message routes need a trailing number; query pairs the chosen activity or
     * incidence row with MENSAJE rows without adding a join condition of its own.
     */
    public static final Uri CONTENT_URI_MESSAGE_PER_ACTIVITY = Uri.parse("content://" + AUTHORITY
            + "/MESSAGE/ACTIVITY");
    public static final Uri CONTENT_URI_MESSAGE_PER_INCIDENCE = Uri.parse("content://" + AUTHORITY
            + "/MESSAGE/INCIDENCE");
    /**
     * Detail route for one activity: with a trailing number, query joins ACTIVIDAD with its
     * status, department and project rows and returns the activity whose _id matches.
     */
    public static final Uri CONTENT_URI_DETAIL_ACTIVITY = Uri.parse("content://" + AUTHORITY
            + "/PROJECT/DEPARTMENT/ACTIVITY_STATUS/ACTIVITY");
    /**
     * The mention URIs take no row id; update reads the target key from the ContentValues and
     * changes counters with fixed SQL instead of writing the values as columns.
     */
    public static final Uri CONTENT_URI_UPDATE_PENDING_MENTION_ACTIVITY = Uri.parse("content://" + AUTHORITY
            + "/ACTIVITY/UPDATE_PENDING_MENTION");
    public static final Uri CONTENT_URI_UPDATE_MENTION_ACTIVITY = Uri.parse("content://" + AUTHORITY
            + "/ACTIVITY/UPDATE_MENTION");
    public static final Uri CONTENT_URI_DECREASE_MENTION_ACTIVITY = Uri.parse("content://" + AUTHORITY
            + "/ACTIVITY/DECREASE_MENTION");
    /**
     * Plain incidence table INCIDENCIA; update on it also accepts an _id inside the ContentValues
     * as an extra row filter.
     */
    public static final Uri CONTENT_URI_INCIDENCE = Uri.parse("content://" + AUTHORITY
            + "/INCIDENCE");
    public static final Uri CONTENT_URI_INCIDENCE_ID = Uri.parse("content://" + AUTHORITY
            + "/INCIDENCE/#");
    public static final Uri CONTENT_URI_INCIDENCE_COMMENT = Uri.parse("content://"
            + AUTHORITY + "/INCIDENCE_COMMENT");
    public static final Uri CONTENT_URI_INCIDENCE_COMMENT_ID = Uri.parse("content://" + AUTHORITY
            + "/INCIDENCE_COMMENT/#");
    /**
     * Matched with a trailing incidence _id; query joins the incidence comment table to INCIDENCIA
     * on the comment's associated-incidence column.
     */
    public static final Uri CONTENT_URI_INCIDENCE_COMMENT_BY_INCIDENCE_ID = Uri.parse("content://"
            + AUTHORITY + "/INCIDENCE_COMMENT/INCIDENCE/#");
    /**
     * Shares its path with the creator route registered in the static block; query handles both
     * codes with the same five-table join, so which code the matcher reports does not change the
     * result.
     */
    public static final Uri CONTENT_URI_INCIDENCE_BY_RESPONSIBLE = Uri.parse("content://" + AUTHORITY
            + "/INCIDENCE/INCIDENCE_STATUS/EMPLACEMENT/PROJECT");
    /**
     * Needs a trailing activity _id; query returns the incidences whose CODACTIVIDADASOCIADALOCAL
     * points at that activity, with status and emplacement rows joined in.
     */
    public static final Uri CONTENT_URI_INCIDENCE_FROM_ACTIVITY = Uri.parse("content://" + AUTHORITY
            + "/INCIDENCE/ACTIVITY");

    /**
     * Counters on INCIDENCIA: UPDATE_MENTION adds one to NUMEROMENCIONES, while DECREASE_MENTION
     * subtracts one but never goes below zero.
     */
    public static final Uri CONTENT_URI_UPDATE_MENTION_INCIDENCE = Uri.parse("content://" + AUTHORITY
            + "/INCIDENCE/UPDATE_MENTION");
    public static final Uri CONTENT_URI_DECREASE_MENTION_INCIDENCE = Uri.parse("content://" + AUTHORITY
            + "/INCIDENCE/DECREASE_MENTION");

    /**
     * Adds one to MENCIONPENDIENTE of the incidence whose SOURCEID is given in the ContentValues;
     * unlike the mention counters it never falls back to _id.
     */
    public static final Uri CONTENT_URI_UPDATE_PENDING_MENTION_INCIDENCE = Uri.parse("content://" + AUTHORITY
            + "/INCIDENCE/UPDATE_PENDING_MENTION");
    public static final Uri CONTENT_URI_DEPARTMENT = Uri.parse("content://" + AUTHORITY
            + "/DEPARTMENT");
    /**
     * Joins departments with project participant rows; DEPARTMENT here is literal text, so it does
     * not clash with PROJECT_PARTICIPANTS/#.
     */
    public static final Uri CONTENT_URI_DEPARTMENT_DETAIL_PARTICIPANTS_PROJECT = Uri.parse("content://" + AUTHORITY
            + "/PROJECT_PARTICIPANTS/DEPARTMENT");
    /**
     * The three status tables use _idstatus rather than _id as their key in the /# routes.
     */
    public static final Uri CONTENT_URI_INCIDENCE_STATUS = Uri.parse("content://" + AUTHORITY
            + "/INCIDENCE_STATUS");
    public static final Uri CONTENT_URI_ACTIVITY_STATUS = Uri.parse("content://" + AUTHORITY
            + "/ACTIVITY_STATUS");
    public static final Uri CONTENT_URI_QUEUED_MESSAGES = Uri.parse("content://" + AUTHORITY
            + "/" + "QUEUED_MESSAGE");
    public static final Uri CONTENT_URI_EMPLACEMENT = Uri.parse("content://" + AUTHORITY
            + "/EMPLACEMENT");
    /**
     * Needs a trailing activity _id; query returns that activity joined to the EMPLAZAMIENTO row
     * whose SOURCEIDEMP matches ACTIVIDAD.EMPLAZAMIENTO.
     */
    public static final Uri CONTENT_URI_EMPLACEMENT_BY_ACTIVITY = Uri.parse("content://" + AUTHORITY
            + "/EMPLACEMENT/ACTIVITY");
    /**
     * Participants of activities; besides the /# form by row _id, the ACTIVITY/# form works on
     * every participant row whose ACTIVIDADASOCIADA equals the number given.
     */
    public static final Uri CONTENT_URI_PARTICIPANTS_ACTIVITY = Uri.parse("content://" + AUTHORITY
            + "/PARTICIPANTS_ACTIVITY");
    public static final Uri CONTENT_URI_PARTICIPANTS_ACTIVITY_ID = Uri.parse("content://" + AUTHORITY
            + "/PARTICIPANTS_ACTIVITY/#");
    public static final Uri CONTENT_URI_PARTICIPANTS_ACTIVITY_BY_ACTIVITY_ID =  Uri.parse("content://" + AUTHORITY
            + "/PARTICIPANTS_ACTIVITY/ACTIVITY/#");
    /**
     * Participants of incidences, with the same three forms; the INCIDENCE/# form works on every
     * row whose INCIDENCIAASOCIADA equals the number given.
     */
    public static final Uri CONTENT_URI_PARTICIPANTS_INCIDENCE = Uri.parse("content://" + AUTHORITY
            + "/PARTICIPANTS_INCIDENCE");
    public static final Uri CONTENT_URI_PARTICIPANTS_INCIDENCE_ID = Uri.parse("content://" + AUTHORITY
            + "/PARTICIPANTS_INCIDENCE/#");
    public static final Uri CONTENT_URI_PARTICIPANTS_INCIDENCE_BY_INCIDENCE_ID = Uri.parse("content://"
            + AUTHORITY + "/PARTICIPANTS_INCIDENCE/INCIDENCE/#");
    /**
     * News routes: the plain one merges activities and incidences with a UNION, the COMMENTS one
     * merges both comment tables, and the other three each read one table into the same news
     * column layout; only query and getType have cases for them.
     */
    public static final Uri CONTENT_URI_NEWS_STREAM = Uri.parse("content://" + AUTHORITY
            + "/NEWS_STREAM");
    public static final Uri CONTENT_URI_NEWS_STREAM_DOCUMENTS = Uri.parse("content://" + AUTHORITY
            + "/NEWS_STREAM_DOCUMENTS");
    public static final Uri CONTENT_URI_NEWS_STREAM_INCIDENCES = Uri.parse("content://" + AUTHORITY
            + "/NEWS_STREAM_INCIDENCES");
    public static final Uri CONTENT_URI_NEWS_STREAM_ACTIVITIES = Uri.parse("content://" + AUTHORITY
            + "/NEWS_STREAM_ACTIVITIES");
    public static final Uri CONTENT_URI_NEWS_STREAM_COMMENTS = Uri.parse("content://"+AUTHORITY
            + "/NEWS_STREAM_COMMENTS");
    /**
     * Project states, keyed by _idstatus; delete on the /# form also restricts rows to the current
     * locale's language, while update and query on it filter on the status id only.
     */
    public static final Uri CONTENT_URI_PROJECT_STATUS = Uri.parse("content://" + AUTHORITY
            + "/PROJECT_STATUS");
    public static final Uri CONTENT_URI_PROJECT_STATUS_ID = Uri.parse("content://" + AUTHORITY
            + "/PROJECT_STATUS/#");

    /**
     * Notify routes return parent rows paired with their child documents, comments or
     * participants, keeping only parents not flagged deleted whose project is active or absent
     * from PROYECTOS; only query and getType have cases for them.
     */
    public static final Uri CONTENT_URI_NOTIFY_ACTIVITY_DOCUMENTS = Uri.parse("content://" + AUTHORITY+
            "/ACTIVITY/DOCUMENT");
    public static final Uri CONTENT_URI_NOTIFY_INCIDENCE_DOCUMENTS =  Uri.parse("content://" +AUTHORITY
            + "/INCIDENCE/DOCUMENT");
    public static final Uri CONTENT_URI_NOTIFY_ACTIVITY_COMMENTS = Uri.parse("content://" + AUTHORITY+
            "/ACTIVITY/ACTIVITY_COMMENT");
    public static final Uri CONTENT_URI_NOTIFY_INCIDENCE_COMMENTS =  Uri.parse("content://" + AUTHORITY
            + "/INCIDENCE/INCIDENCE_COMMENT");
    public static final Uri CONTENT_URI_NOTIFY_INCIDENCE_PARTICIPANTS =  Uri.parse("content://" + AUTHORITY
            + "/INCIDENCE/INCIDENCE_PARTICIPANTS");
    public static final Uri CONTENT_URI_NOTIFY_ACTIVITY_PARTICIPANTS =  Uri.parse("content://" + AUTHORITY
            + "/ACTIVITY/ACTIVITY_PARTICIPANTS");
    /**
     * Projects; PROJECT_DETAIL joins a project with its undeleted participant rows and its state
     * row.
     */
    public static final Uri CONTENT_URI_PROJECT = Uri.parse("content://" + AUTHORITY
            + "/PROJECT");
    public static final Uri CONTENT_URI_PROJECT_ID = Uri.parse("content://" + AUTHORITY
            + "/PROJECT/#");
    public static final Uri CONTENT_URI_PROJECT_PARTICIPANTS = Uri.parse("content://" + AUTHORITY
            + "/PROJECT_PARTICIPANTS");
    public static final Uri CONTENT_URI_PROJECT_PARTICIPANTS_ID = Uri.parse("content://" + AUTHORITY
            + "/PROJECT_PARTICIPANTS/#");
    public static final Uri CONTENT_URI_PROJECT_DETAIL = Uri.parse("content://"
            + AUTHORITY + "/PROJECT_DETAIL");
    /**
     * Only the collection form of custom tiles is registered in the matcher, so tiles are read and
     * written by selection rather than by an id path.
     */
    public static final Uri CONTENT_URI_CUSTOM_TILES = Uri.parse("content://"
            + AUTHORITY + "/CUSTOM_TILES");
    public static final Uri CONTENT_URI_CUSTOM_TILES_ID =
            Uri.parse("content://" + AUTHORITY + "/CUSTOM_TILES/#");
    public static final Uri CONTENT_URI_PENDING_MESSAGES= Uri.parse("content://" +
            AUTHORITY + "/PENDING_MESSAGES");

    /**
     * Events and seen events use _id in their /# routes; insert on either replaces a conflicting
     * row.
     */
    public static final Uri CONTENT_URI_EVENTS = Uri.parse("content://" + AUTHORITY + "/EVENTS");
    public static final Uri CONTENT_URI_EVENT_ID = Uri.parse("content://" + AUTHORITY + "/EVENTS/#");
    public static final Uri CONTENT_URI_SEEN_EVENTS = Uri.parse("content://" + AUTHORITY + "/SEEN_EVENTS");
    public static final Uri CONTENT_URI_SEEN_EVENT_ID = Uri.parse("content://" + AUTHORITY + "/SEEN_EVENTS/#");
    /**
     * Mention tables for documents, comments and chats, each with a collection route and a /#
     * route by _id for query and update; delete and insert take only the collection form.
     */
    public static final Uri CONTENT_URI_MENTIONED_DOCUMENTS =Uri.parse("content://" + AUTHORITY + "/MENT_DOCS");
    public static final Uri CONTENT_URI_MENTIONED_DOCUMENTS_ID = Uri.parse("content://" + AUTHORITY + "/MENT_DOCS/#");
    public static final Uri CONTENT_URI_MENTIONED_COMMENTS =Uri.parse("content://" + AUTHORITY + "/MENT_COMS");
    public static final Uri CONTENT_URI_MENTIONED_COMMENTS_ID = Uri.parse("content://" + AUTHORITY + "/MENT_COMS/#");
    public static final Uri CONTENT_URI_MENTIONED_CHATS =Uri.parse("content://" + AUTHORITY + "/MENT_CHATS");
    public static final Uri CONTENT_URI_MENTIONED_CHATS_ID = Uri.parse("content://" + AUTHORITY + "/MENT_CHATS/#");
    public static final Uri CONTENT_URI_REL_ACTIVITIES =Uri.parse("content://" + AUTHORITY + "/REL_ACT");
    public static final Uri CONTENT_URI_REL_INCIDENTS=Uri.parse("content://" + AUTHORITY + "/REL_INC");

    /**
     * Work-order cost tables: the base route is the work order itself, and the MATERIALS,
     * PERSONNEL, MACHINERY and SIGNATURES children are separate tables of assigned items, each
     * read and written by selection.
     */
    public static final Uri CONTENT_URI_WORK_ORDERS = Uri.parse("content://" + AUTHORITY + "/WORK_ORDERS");
    public static final Uri CONTENT_URI_WORK_ORDER_ASSIGNED_MATERIALS = Uri.parse("content://" + AUTHORITY + "/WORK_ORDERS/MATERIALS");
    public static final Uri CONTENT_URI_WORK_ORDER_ASSIGNED_PERSONNEL = Uri.parse("content://" + AUTHORITY + "/WORK_ORDERS/PERSONNEL");
    public static final Uri CONTENT_URI_WORK_ORDER_ASSIGNED_MACHINERY = Uri.parse("content://" + AUTHORITY + "/WORK_ORDERS/MACHINERY");
    public static final Uri CONTENT_URI_WORK_ORDER_PENDING_SIGNATURES = Uri.parse("content://" + AUTHORITY + "/WORK_ORDERS/SIGNATURES");
    /**
     * List routes join an assignment table with its work order, catalogue item, allocation,
     * provider and measure; the trailing number is the COSTE_PARTES_TRABAJO _id, and only query
     * and getType have cases for them.
     */
    public static final Uri CONTENT_URI_WORK_ORDER_ASSIGNED_MATERIALS_LIST = Uri.parse("content://" + AUTHORITY
                            + "/W_O/MAT/PROV/ALLOCATION/#");
    public static final Uri CONTENT_URI_WORK_ORDER_ASSIGNED_PERSONNEL_LIST =
            Uri.parse("content://" + AUTHORITY + "/W_O/PER/PROV/ALLOCATION/#");
    public static final Uri CONTENT_URI_WORK_ORDER_ASSIGNED_MACHINERY_LIST =
            Uri.parse("content://" + AUTHORITY + "/W_O/MAC/PROV/ALLOCATION/#");
    /**
     * Catalogue tables referenced by the work-order lists, each reached only as a whole table
     * filtered by the caller's selection.
     */
    public static final Uri CONTENT_URI_WORK_ORDER_PROVIDERS =Uri.parse("content://" + AUTHORITY + "/PROVIDERS");
    public static final Uri CONTENT_URI_WORK_ORDER_PERSONNEL =Uri.parse("content://" + AUTHORITY + "/PERSONNEL");
    public static final Uri CONTENT_URI_WORK_ORDER_MACHINERY =Uri.parse("content://" + AUTHORITY + "/MACHINERY");
    public static final Uri CONTENT_URI_WORK_ORDER_MATERIALS =Uri.parse("content://" + AUTHORITY + "/MATERIALS");
    public static final Uri CONTENT_URI_WORK_ORDER_MEASURES =Uri.parse("content://" + AUTHORITY + "/MEASURES");
    public static final Uri CONTENT_URI_WORK_ORDER_ALLOCATIONS =Uri.parse("content://" + AUTHORITY + "/ALLOCATIONS");
    public static final Uri CONTENT_URI_WORK_ORDER_PARTICIPANTS =Uri.parse("content://" + AUTHORITY + "/PARTICIPANTS");
    public static final Uri CONTENT_URI_WORK_ORDER_NEW =Uri.parse("content://" + AUTHORITY + "/WORK_ORDER/NEW");
    public static final Uri CONTENT_URI_WORK_ORDER_NEW_PROJECT =Uri.parse("content://" + AUTHORITY + "/WORK_ORDER/PROJECT");


    /**
     * Project document tags in ETIQUETADOCUMENTOPROYECTO; insert, query, update and getType have
     * cases for it, but delete does not and throws.
     */
    public static final Uri CONTENT_URI_DOCUMENT_TAGS = Uri.parse("content://" + AUTHORITY
            + "/DOCUMENTTAGS");

    /**
     * Root set to NO_MATCH, so match returns -1 for any unregistered URI and every switch below
     * lands in its default branch.
     */
    private static final UriMatcher sURIMatcher= new UriMatcher(UriMatcher.NO_MATCH);

    /**
     * Route codes are grouped by hundreds per entity; they are private, so a code only needs to be
     * unique among those registered in sURIMatcher and compared by this class's switches.
     */
    private static final int ACCESS_ACTIVITY = 101;
    private static final int ACCESS_ACTIVITY_ID = 102;
    private static final int ACCESS_ACTIVITY_BY_USER = 103;
    private static final int ACCESS_DETAIL_ACTIVITY = 104;
    private static final int ACCESS_ACTIVITY_FROM_INCIDENCE = 105;
    private static final int ACCESS_ACTIVITY_UPDATE_MENTION = 106;
    private static final int ACCESS_ACTIVITY_UPDATE_PENDING_MENTION = 107;
    private static final int ACCESS_ACTIVITY_DECREASE_MENTION = 108;
    private static final int ACCESS_ACTIVITY_HIGHLIGHTED = 109;
    private static final int ACCESS_ACTIVITY_HIGHLIGHTED_ID = 110;
    private static final int ACCESS_ACTIVITY_FROM_PARENT = 111;
    private static final int ACCESS_ACTIVITY_STATISTICS = 112;


    private static final int ACCESS_DOCUMENT = 301;
    private static final int ACCESS_DOCUMENT_ID = 302;
    private static final int ACCESS_DOCUMENT_PER_ACTIVITY = 303;
    private static final int ACCESS_DOCUMENT_PER_INCIDENCE = 304;

    private static final int ACCESS_MESSAGE = 401;
    private static final int ACCESS_MESSAGE_ID = 402;
    private static final int ACCESS_MESSAGE_PER_ACTIVITY = 403;
    private static final int ACCESS_MESSAGE_PER_INCIDENCE = 404;

    private static final int ACCESS_INCIDENCE = 601;
    private static final int ACCESS_INCIDENCE_ID= 602;
    /**
     * Registered with the same path as ACCESS_INCIDENCE_BY_RESPONSIBLE; query gives both codes the
     * same case.
     */
    private static final int ACCESS_INCIDENCE_BY_CREATOR= 603;
    private static final int ACCESS_INCIDENCE_BY_RESPONSIBLE= 604;
    private static final int ACCESS_INCIDENCE_FROM_ACTIVITY = 605;
    private static final int ACCESS_INCIDENCE_UPDATE_MENTION=606;
    private static final int ACCESS_INCIDENCE_UPDATE_PENDING_MENTION=607;
    private static final int ACCESS_INCIDENCE_DECREASE_MENTION=608;

    private static final int ACCESS_INCIDENCE_COMMENT = 701;
    private static final int ACCESS_INCIDENCE_COMMENT_BY_INCIDENCE_ID = 702;
    private static final int ACCESS_INCIDENCE_COMMENT_ID = 703;

    private static final int ACCESS_ACTIVITY_COMMENT = 801;
    private static final int ACCESS_ACTIVITY_COMMENT_BY_ACTIVITY_ID = 802;
    private static final int ACCESS_ACTIVITY_COMMENT_ID = 803;

    private static final int ACCESS_DEPARTMENT = 901;
    private static final int ACCESS_DEPARTMENT_ID = 902;
    private static final int ACCESS_DEPARTMENT_DETAIL_FROM_PARTICIPANTS_PROJECT = 903;

    private static final int ACCESS_INCIDENCE_STATUS = 1001;
    private static final int ACCESS_INCIDENCE_STATUS_ID = 1002;

    private static final int ACCESS_ACTIVITY_STATUS = 1101;
    private static final int ACCESS_ACTIVITY_STATUS_ID = 1102;

    private static final int ACCESS_EMPLACEMENT = 1201;
    private static final int ACCESS_EMPLACEMENT_BY_ACTIVITY = 1202;
    private static final int ACCESS_EMPLACEMENT_ID = 1203;

    private static final int ACCESS_PARTICIPANTS_ACTIVITY = 1301;
    private static final int ACCESS_PARTICIPANTS_ACTIVITY_ID = 1302;
    private static final int ACCESS_PARTICIPANTS_ACTIVITY_BY_ACTIVITY_ID = 1303;

    private static final int ACCESS_PARTICIPANTS_INCIDENCE = 1401;
    private static final int ACCESS_PARTICIPANTS_INCIDENCE_ID = 1402;
    private static final int ACCESS_PARTICIPANTS_INCIDENCE_BY_INCIDENCE_ID = 1403;

    /**
     * The news codes are declared out of numeric order; only their distinctness matters.
     */
    private static final int ACCESS_NEWS_STREAM = 1501;
    private static final int ACCESS_NEWS_STREAM_INCIDENCES = 1503;
    private static final int ACCESS_NEWS_STREAM_DOCUMENTS = 1502;
    private static final int ACCESS_NEWS_STREAM_COMMENTS = 1505;
    private static final int ACCESS_NEWS_STREAM_ACTIVITIES = 1504;

    private static final int ACCESS_PROJECT_STATUS = 1601;
    private static final int ACCESS_PROJECT_STATUS_ID = 1602;

    private static final int ACCESS_PROJECT = 1701;
    private static final int ACCESS_PROJECT_ID = 1702;
    private static final int ACCESS_PROJECT_DETAIL = 1703;

    private static final int ACCESS_PROJECT_PARTICIPANTS = 1801;
    private static final int ACCESS_PROJECT_PARTICIPANTS_ID = 1802;

    private static final int ACCESS_CUSTOM_TILES = 1901;
    private static final int ACCESS_CUSTOM_TILES_ID = 1902;

    private static final int ACCESS_NOTIFY_ACTIVITY_DOCUMENTS = 2001;
    private static final int ACCESS_NOTIFY_INCIDENT_DOCUMENTS = 2002;
    private static final int ACCESS_NOTIFY_INCIDENT_COMMENTS = 2003;
    private static final int ACCESS_NOTIFY_ACTIVITY_COMMENTS = 2004;
    private static final int ACCESS_NOTIFY_INCIDENT_PARTICIPANTS = 2005;
    private static final int ACCESS_NOTIFY_ACTIVITY_PARTICIPANTS = 2006;

    private static final int ACCESS_EVENTS = 2100;
    private static final int ACCESS_EVENT_ID = 2101;

    private static final int ACCESS_SEEN_EVENTS = 2200;
    private static final int ACCESS_SEEN_EVENT_ID = 2201;

    private static final int ACCESS_MENTIONED_DOCUMENTS = 2300;
    private static final int ACCESS_MENTIONED_DOCUMENTS_ID = 2301;
    private static final int ACCESS_MENTIONED_COMMENTS = 2400;
    private static final int ACCESS_MENTIONED_COMMENTS_ID = 2401;
    private static final int ACCESS_MENTIONED_CHATS = 2500;
    private static final int ACCESS_MENTIONED_CHATS_ID = 2501;


    /**
     * Each list code is its assignment code plus one, pairing a plain assignment table route with
     * its joined /# listing, for example 2700 and 2701 for materials.
     */
    private static final int ACCESS_WORK_ORDERS = 2600;
    private static final int ACCESS_WORK_ORDER_ASSIGNED_MATERIALS = 2700;
    private static final int ACCESS_WORK_ORDER_ASSIGNED_MATERIALS_LIST = 2701;
    private static final int ACCESS_WORK_ORDER_ASSIGNED_PERSONNEL = 2800;
    private static final int ACCESS_WORK_ORDER_ASSIGNED_PERSONNEL_LIST = 2801;
    private static final int ACCESS_WORK_ORDER_ASSIGNED_MACHINERY = 2900;
    private static final int ACCESS_WORK_ORDER_ASSIGNED_MACHINERY_LIST = 2901;
    private static final int ACCESS_WORK_ORDER_PENDING_SIGNATURES = 3000;
    private static final int ACCESS_WORK_ORDER_PROVIDERS = 3100;
    private static final int ACCESS_WORK_ORDER_PERSONNEL = 3200;
    private static final int ACCESS_WORK_ORDER_MACHINERY = 3300;
    private static final int ACCESS_WORK_ORDER_MATERIALS = 3400;
    private static final int ACCESS_WORK_ORDER_MEASURES = 3500;
    private static final int ACCESS_WORK_ORDER_ALLOCATIONS = 3600;
    private static final int ACCESS_WORK_ORDER_PARTICIPANTS = 3700;



    private static final int ACCESS_DOCUMENT_TAGS = 3800;

    static {
        // Filled once when the class loads, before any instance exists; UriMatcher walks a path
        // segment by segment, and because # accepts digits only, literal segments such as
        // STATISTICS, INCIDENCE or DOCUMENT under ACTIVITY never compete with ACTIVITY/#.
        sURIMatcher.addURI(AUTHORITY, "ACTIVITY", ACCESS_ACTIVITY);
        // Five literal segments; a request must spell them exactly to reach the joined
        // activity-by-user query.
        sURIMatcher.addURI(AUTHORITY, "ACTIVITY/ACTIVITY_STATUS/DEPARTMENT/PROJECT/PARTICIPANTS_ACTIVITY",
                ACCESS_ACTIVITY_BY_USER);
        // Example: a path of ACTIVITY/17 under this authority matches here and yields code 102,
        // while ACTIVITY/abc matches nothing and is rejected.
        sURIMatcher.addURI(AUTHORITY, "ACTIVITY/#", ACCESS_ACTIVITY_ID);
        sURIMatcher.addURI(AUTHORITY, "ACTIVITY_COMMENT/ACTIVITY/#", ACCESS_ACTIVITY_COMMENT_BY_ACTIVITY_ID);
        sURIMatcher.addURI(AUTHORITY, "ACTIVITY_COMMENT", ACCESS_ACTIVITY_COMMENT);
        sURIMatcher.addURI(AUTHORITY, "ACTIVITY_COMMENT/#", ACCESS_ACTIVITY_COMMENT_ID);
        // The incidence and parent routes under ACTIVITY carry their own trailing number, so
        // ACTIVITY/INCIDENCE alone matches no route.
        sURIMatcher.addURI(AUTHORITY, "ACTIVITY/INCIDENCE/#", ACCESS_ACTIVITY_FROM_INCIDENCE);
        sURIMatcher.addURI(AUTHORITY, "ACTIVITY/PARENT_ACTIVITY/#", ACCESS_ACTIVITY_FROM_PARENT);
        sURIMatcher.addURI(AUTHORITY, "ACTIVITY/STATISTICS", ACCESS_ACTIVITY_STATISTICS);
        // Mention routes are registered without a number; the row key comes from the ContentValues
        // passed to update.
        sURIMatcher.addURI(AUTHORITY, "ACTIVITY/UPDATE_MENTION", ACCESS_ACTIVITY_UPDATE_MENTION);
        sURIMatcher.addURI(AUTHORITY, "ACTIVITY/DECREASE_MENTION", ACCESS_ACTIVITY_DECREASE_MENTION);
        sURIMatcher.addURI(AUTHORITY, "ACTIVITY/UPDATE_PENDING_MENTION", ACCESS_ACTIVITY_UPDATE_PENDING_MENTION);

        sURIMatcher.addURI(AUTHORITY, "ACTIVITY_HIGHLIGHTED", ACCESS_ACTIVITY_HIGHLIGHTED);
        sURIMatcher.addURI(AUTHORITY, "ACTIVITY_HIGHLIGHTED/#", ACCESS_ACTIVITY_HIGHLIGHTED_ID);

        sURIMatcher.addURI(AUTHORITY, "DOCUMENT", ACCESS_DOCUMENT);
        sURIMatcher.addURI(AUTHORITY, "DOCUMENT/#", ACCESS_DOCUMENT_ID);
        sURIMatcher.addURI(AUTHORITY, "DOCUMENT/ACTIVITY/#", ACCESS_DOCUMENT_PER_ACTIVITY);
        // DOCUMENT/ACTIVITY/# and DOCUMENT/INCIDENCE/# sit beside DOCUMENT/#; a request for
        // DOCUMENT/ACTIVITY/8 reaches the per-activity route because ACTIVITY is not numeric.
        sURIMatcher.addURI(AUTHORITY, "DOCUMENT/INCIDENCE/#", ACCESS_DOCUMENT_PER_INCIDENCE);

        sURIMatcher.addURI(AUTHORITY, "MESSAGE", ACCESS_MESSAGE);
        sURIMatcher.addURI(AUTHORITY, "MESSAGE/#", ACCESS_MESSAGE_ID);
        sURIMatcher.addURI(AUTHORITY, "MESSAGE/ACTIVITY/#", ACCESS_MESSAGE_PER_ACTIVITY);
        sURIMatcher.addURI(AUTHORITY, "MESSAGE/INCIDENCE/#", ACCESS_MESSAGE_PER_INCIDENCE);

        // Single-activity detail path; the number after the final ACTIVITY segment is that
        // activity's _id.
        sURIMatcher.addURI(AUTHORITY, "PROJECT/DEPARTMENT/ACTIVITY_STATUS/ACTIVITY/#", ACCESS_DETAIL_ACTIVITY);

        sURIMatcher.addURI(AUTHORITY, "INCIDENCE", ACCESS_INCIDENCE);
        sURIMatcher.addURI(AUTHORITY, "INCIDENCE/#", ACCESS_INCIDENCE_ID);
        // This path is added twice with two codes; query treats both codes alike.
        sURIMatcher.addURI(AUTHORITY, "INCIDENCE/INCIDENCE_STATUS/EMPLACEMENT/PROJECT",
                ACCESS_INCIDENCE_BY_CREATOR);
        sURIMatcher.addURI(AUTHORITY, "INCIDENCE/INCIDENCE_STATUS/EMPLACEMENT/PROJECT",
                ACCESS_INCIDENCE_BY_RESPONSIBLE);
        sURIMatcher.addURI(AUTHORITY, "INCIDENCE/ACTIVITY/#", ACCESS_INCIDENCE_FROM_ACTIVITY);
        sURIMatcher.addURI(AUTHORITY, "INCIDENCE/UPDATE_MENTION", ACCESS_INCIDENCE_UPDATE_MENTION);
        sURIMatcher.addURI(AUTHORITY, "INCIDENCE/UPDATE_PENDING_MENTION", ACCESS_INCIDENCE_UPDATE_PENDING_MENTION);
        sURIMatcher.addURI(AUTHORITY, "INCIDENCE/DECREASE_MENTION", ACCESS_INCIDENCE_DECREASE_MENTION);

        // INCIDENCE_COMMENT/# and INCIDENCE_COMMENT/INCIDENCE/# differ in their second segment, so
        // a comment id and an incidence id cannot be confused.
        sURIMatcher.addURI(AUTHORITY, "INCIDENCE_COMMENT/#", ACCESS_INCIDENCE_COMMENT_ID);
        sURIMatcher.addURI(AUTHORITY, "INCIDENCE_COMMENT", ACCESS_INCIDENCE_COMMENT);
        sURIMatcher.addURI(AUTHORITY, "INCIDENCE_COMMENT/INCIDENCE/#", ACCESS_INCIDENCE_COMMENT_BY_INCIDENCE_ID);

        sURIMatcher.addURI(AUTHORITY, "INCIDENCE_STATUS", ACCESS_INCIDENCE_STATUS);
        sURIMatcher.addURI(AUTHORITY, "INCIDENCE_STATUS/#", ACCESS_INCIDENCE_STATUS_ID);
        sURIMatcher.addURI(AUTHORITY, "ACTIVITY_STATUS", ACCESS_ACTIVITY_STATUS);
        sURIMatcher.addURI(AUTHORITY, "ACTIVITY_STATUS/#", ACCESS_ACTIVITY_STATUS_ID);
        sURIMatcher.addURI(AUTHORITY, "DEPARTMENT", ACCESS_DEPARTMENT);
        sURIMatcher.addURI(AUTHORITY, "DEPARTMENT/#", ACCESS_DEPARTMENT_ID);
        // Registered without a number; the participant-to-department join covers every participant
        // row unless the caller's selection narrows it.
        sURIMatcher.addURI(AUTHORITY, "PROJECT_PARTICIPANTS/DEPARTMENT",
                ACCESS_DEPARTMENT_DETAIL_FROM_PARTICIPANTS_PROJECT);

        sURIMatcher.addURI(AUTHORITY, "EMPLACEMENT", ACCESS_EMPLACEMENT);
        sURIMatcher.addURI(AUTHORITY, "EMPLACEMENT/#", ACCESS_EMPLACEMENT_ID);
        sURIMatcher.addURI(AUTHORITY, "EMPLACEMENT/ACTIVITY/#", ACCESS_EMPLACEMENT_BY_ACTIVITY);
        sURIMatcher.addURI(AUTHORITY, "PARTICIPANTS_ACTIVITY", ACCESS_PARTICIPANTS_ACTIVITY);
        sURIMatcher.addURI(AUTHORITY, "PARTICIPANTS_ACTIVITY/#", ACCESS_PARTICIPANTS_ACTIVITY_ID);
        sURIMatcher.addURI(AUTHORITY, "PARTICIPANTS_ACTIVITY/ACTIVITY/#",
                ACCESS_PARTICIPANTS_ACTIVITY_BY_ACTIVITY_ID);
        sURIMatcher.addURI(AUTHORITY, "PARTICIPANTS_INCIDENCE", ACCESS_PARTICIPANTS_INCIDENCE);
        sURIMatcher.addURI(AUTHORITY, "PARTICIPANTS_INCIDENCE/#", ACCESS_PARTICIPANTS_INCIDENCE_ID);
        sURIMatcher.addURI(AUTHORITY, "PARTICIPANTS_INCIDENCE/INCIDENCE/#",
                ACCESS_PARTICIPANTS_INCIDENCE_BY_INCIDENCE_ID);

        sURIMatcher.addURI(AUTHORITY, "NEWS_STREAM", ACCESS_NEWS_STREAM);
        sURIMatcher.addURI(AUTHORITY, "NEWS_STREAM_ACTIVITIES", ACCESS_NEWS_STREAM_ACTIVITIES);
        sURIMatcher.addURI(AUTHORITY, "NEWS_STREAM_INCIDENCES", ACCESS_NEWS_STREAM_INCIDENCES);
        sURIMatcher.addURI(AUTHORITY, "NEWS_STREAM_DOCUMENTS", ACCESS_NEWS_STREAM_DOCUMENTS);
        sURIMatcher.addURI(AUTHORITY, "NEWS_STREAM_COMMENTS", ACCESS_NEWS_STREAM_COMMENTS);

        sURIMatcher.addURI(AUTHORITY, "PROJECT_STATUS", ACCESS_PROJECT_STATUS);
        sURIMatcher.addURI(AUTHORITY, "PROJECT_STATUS/#", ACCESS_PROJECT_STATUS_ID);

        sURIMatcher.addURI(AUTHORITY, "PROJECT", ACCESS_PROJECT);
        sURIMatcher.addURI(AUTHORITY, "PROJECT/#", ACCESS_PROJECT_ID);
        sURIMatcher.addURI(AUTHORITY, "PROJECT_PARTICIPANTS", ACCESS_PROJECT_PARTICIPANTS);
        sURIMatcher.addURI(AUTHORITY, "PROJECT_PARTICIPANTS/#", ACCESS_PROJECT_PARTICIPANTS_ID);
        sURIMatcher.addURI(AUTHORITY, "PROJECT_DETAIL", ACCESS_PROJECT_DETAIL);

        // Only the collection route is registered for custom tiles.
        sURIMatcher.addURI(AUTHORITY, "CUSTOM_TILES", ACCESS_CUSTOM_TILES);

        // Notify routes reuse ACTIVITY and INCIDENCE as their first segment but continue with
        // literal text, so they stay apart from the numeric id routes.
        sURIMatcher.addURI(AUTHORITY, "ACTIVITY/DOCUMENT", ACCESS_NOTIFY_ACTIVITY_DOCUMENTS);
        sURIMatcher.addURI(AUTHORITY, "INCIDENCE/DOCUMENT", ACCESS_NOTIFY_INCIDENT_DOCUMENTS);
        sURIMatcher.addURI(AUTHORITY, "ACTIVITY/ACTIVITY_COMMENT", ACCESS_NOTIFY_ACTIVITY_COMMENTS);
        sURIMatcher.addURI(AUTHORITY, "INCIDENCE/INCIDENCE_COMMENT", ACCESS_NOTIFY_INCIDENT_COMMENTS);
        sURIMatcher.addURI(AUTHORITY, "INCIDENCE/INCIDENCE_PARTICIPANTS", ACCESS_NOTIFY_INCIDENT_PARTICIPANTS);
        sURIMatcher.addURI(AUTHORITY, "ACTIVITY/ACTIVITY_PARTICIPANTS", ACCESS_NOTIFY_ACTIVITY_PARTICIPANTS);


        sURIMatcher.addURI(AUTHORITY, "EVENTS", ACCESS_EVENTS);
        sURIMatcher.addURI(AUTHORITY, "EVENTS/#", ACCESS_EVENT_ID);
        sURIMatcher.addURI(AUTHORITY, "SEEN_EVENTS", ACCESS_SEEN_EVENTS);
        sURIMatcher.addURI(AUTHORITY, "SEEN_EVENTS/#", ACCESS_SEEN_EVENT_ID);
        sURIMatcher.addURI(AUTHORITY, "MENT_DOCS", ACCESS_MENTIONED_DOCUMENTS);
        sURIMatcher.addURI(AUTHORITY, "MENT_DOCS/#", ACCESS_MENTIONED_DOCUMENTS_ID);
        sURIMatcher.addURI(AUTHORITY, "MENT_COMS", ACCESS_MENTIONED_COMMENTS);
        sURIMatcher.addURI(AUTHORITY, "MENT_COMS/#", ACCESS_MENTIONED_COMMENTS_ID);
        sURIMatcher.addURI(AUTHORITY, "MENT_CHATS", ACCESS_MENTIONED_CHATS);
        sURIMatcher.addURI(AUTHORITY, "MENT_CHATS/#", ACCESS_MENTIONED_CHATS_ID);

        sURIMatcher.addURI(AUTHORITY, "WORK_ORDERS", ACCESS_WORK_ORDERS);
        sURIMatcher.addURI(AUTHORITY, "WORK_ORDERS/MATERIALS", ACCESS_WORK_ORDER_ASSIGNED_MATERIALS);
        sURIMatcher.addURI(AUTHORITY, "WORK_ORDERS/PERSONNEL", ACCESS_WORK_ORDER_ASSIGNED_PERSONNEL);
        sURIMatcher.addURI(AUTHORITY, "WORK_ORDERS/MACHINERY", ACCESS_WORK_ORDER_ASSIGNED_MACHINERY);
        // The W_O list paths need a numeric work-order _id as their final segment.
        sURIMatcher.addURI(AUTHORITY, "W_O/MAT/PROV/ALLOCATION/#", ACCESS_WORK_ORDER_ASSIGNED_MATERIALS_LIST);
        sURIMatcher.addURI(AUTHORITY, "W_O/PER/PROV/ALLOCATION/#", ACCESS_WORK_ORDER_ASSIGNED_PERSONNEL_LIST);
        sURIMatcher.addURI(AUTHORITY, "W_O/MAC/PROV/ALLOCATION/#", ACCESS_WORK_ORDER_ASSIGNED_MACHINERY_LIST);
        sURIMatcher.addURI(AUTHORITY, "WORK_ORDERS/SIGNATURES", ACCESS_WORK_ORDER_PENDING_SIGNATURES);
        // Catalogue routes are single literal segments at the root of the authority.
        sURIMatcher.addURI(AUTHORITY, "PROVIDERS", ACCESS_WORK_ORDER_PROVIDERS);
        sURIMatcher.addURI(AUTHORITY, "PERSONNEL", ACCESS_WORK_ORDER_PERSONNEL);
        sURIMatcher.addURI(AUTHORITY, "MACHINERY", ACCESS_WORK_ORDER_MACHINERY);
        sURIMatcher.addURI(AUTHORITY, "MATERIALS", ACCESS_WORK_ORDER_MATERIALS);
        sURIMatcher.addURI(AUTHORITY, "MEASURES", ACCESS_WORK_ORDER_MEASURES);
        sURIMatcher.addURI(AUTHORITY, "ALLOCATIONS", ACCESS_WORK_ORDER_ALLOCATIONS);
        sURIMatcher.addURI(AUTHORITY, "PARTICIPANTS", ACCESS_WORK_ORDER_PARTICIPANTS);

        sURIMatcher.addURI(AUTHORITY, "DOCUMENTTAGS", ACCESS_DOCUMENT_TAGS);
    }

    //Declaracion del content provider e incializacion al crearlo(onCreate)///

    public EPCTrackerContentProvider() { }

    /**
     * Only constructs the helper with the provider's context; SQLiteOpenHelper opens or creates
     * the database file lazily, on the first getReadableDatabase or getWritableDatabase call made
     * by query, insert, update or delete.
     */
    @Override
    public boolean onCreate() {

        database = new EPCTrackerSQLiteHelper(getContext());
        return false;
    }

    /**
     * Answers with only the two generic prefixes: CONTENT_TYPE for collections and listings,
     * CONTENT_ITEM_TYPE for id routes and most routes keyed by a parent id. Example: ACTIVITY/17
     * matches code 102 and returns vnd.android.cursor.item. Codes with no case here, among them
     * the incidence and activity status tables, the activity-by-user, from-incidence and
     * from-activity joins, the creator and responsible routes, the decrease-mention routes and the
     * participant department join, reach the default and return null, as does any unmatched URI.
     */
    @Override
    public String getType(@NonNull Uri uri) {
        switch (sURIMatcher.match(uri)) {
            case ACCESS_EMPLACEMENT:
                return CONTENT_TYPE;
            case ACCESS_EMPLACEMENT_BY_ACTIVITY:
                return CONTENT_ITEM_TYPE;
            case ACCESS_EMPLACEMENT_ID:
                return CONTENT_ITEM_TYPE;
            case ACCESS_NEWS_STREAM:
                return CONTENT_TYPE;
            case ACCESS_NEWS_STREAM_DOCUMENTS:
                return CONTENT_TYPE;
            case ACCESS_NEWS_STREAM_INCIDENCES:
                return CONTENT_TYPE;
            case ACCESS_NEWS_STREAM_ACTIVITIES:
                return CONTENT_TYPE;
            case ACCESS_NEWS_STREAM_COMMENTS:
                return CONTENT_TYPE;
            case ACCESS_DOCUMENT:
                return CONTENT_TYPE;
            case ACCESS_DOCUMENT_ID:
                return CONTENT_ITEM_TYPE;
            case ACCESS_DOCUMENT_PER_ACTIVITY:
                return CONTENT_ITEM_TYPE;
            case ACCESS_DOCUMENT_PER_INCIDENCE:
                return CONTENT_ITEM_TYPE;
            case ACCESS_MESSAGE:
                return CONTENT_TYPE;
            case ACCESS_MESSAGE_ID:
                return CONTENT_ITEM_TYPE;
            case ACCESS_MESSAGE_PER_ACTIVITY:
                return CONTENT_ITEM_TYPE;
            case ACCESS_MESSAGE_PER_INCIDENCE:
                return CONTENT_ITEM_TYPE;
            case ACCESS_ACTIVITY:
                return CONTENT_TYPE;
            case ACCESS_ACTIVITY_ID:
                return CONTENT_ITEM_TYPE;
            case ACCESS_ACTIVITY_UPDATE_MENTION:
                return CONTENT_ITEM_TYPE;
            case ACCESS_ACTIVITY_UPDATE_PENDING_MENTION:
                return CONTENT_ITEM_TYPE;
            case ACCESS_ACTIVITY_FROM_PARENT:
                return CONTENT_ITEM_TYPE;
            case ACCESS_ACTIVITY_STATISTICS:
                return CONTENT_ITEM_TYPE;
            case ACCESS_ACTIVITY_HIGHLIGHTED:
                return CONTENT_TYPE;
            case ACCESS_ACTIVITY_HIGHLIGHTED_ID:
                return CONTENT_ITEM_TYPE;
            case ACCESS_DETAIL_ACTIVITY:
                return CONTENT_ITEM_TYPE;
            case ACCESS_INCIDENCE:
                return CONTENT_TYPE;
            case ACCESS_INCIDENCE_ID:
                return CONTENT_ITEM_TYPE;
            case ACCESS_INCIDENCE_UPDATE_MENTION:
                return CONTENT_ITEM_TYPE;
            case ACCESS_INCIDENCE_UPDATE_PENDING_MENTION:
                return CONTENT_ITEM_TYPE;
            case ACCESS_INCIDENCE_COMMENT:
                return CONTENT_TYPE;
            case ACCESS_INCIDENCE_COMMENT_ID:
                return CONTENT_ITEM_TYPE;
            case ACCESS_ACTIVITY_COMMENT:
                return CONTENT_TYPE;
            case ACCESS_ACTIVITY_COMMENT_ID:
                return CONTENT_ITEM_TYPE;
            case ACCESS_ACTIVITY_COMMENT_BY_ACTIVITY_ID:
                return CONTENT_ITEM_TYPE;
            case ACCESS_INCIDENCE_COMMENT_BY_INCIDENCE_ID:
                return CONTENT_ITEM_TYPE;
            case ACCESS_DEPARTMENT:
                return CONTENT_TYPE;
            case ACCESS_DEPARTMENT_ID:
                return CONTENT_ITEM_TYPE;
            case ACCESS_PROJECT_STATUS:
                return CONTENT_TYPE;
            case ACCESS_PROJECT_STATUS_ID:
                return CONTENT_ITEM_TYPE;
            case ACCESS_PARTICIPANTS_ACTIVITY:
                return CONTENT_TYPE;
            case ACCESS_PARTICIPANTS_ACTIVITY_ID:
                return CONTENT_ITEM_TYPE;
            case ACCESS_PARTICIPANTS_ACTIVITY_BY_ACTIVITY_ID:
                return CONTENT_ITEM_TYPE;
            case ACCESS_PARTICIPANTS_INCIDENCE:
                return CONTENT_TYPE;
            case ACCESS_PARTICIPANTS_INCIDENCE_ID:
                return CONTENT_ITEM_TYPE;
            case ACCESS_PARTICIPANTS_INCIDENCE_BY_INCIDENCE_ID:
                return CONTENT_ITEM_TYPE;
            case ACCESS_PROJECT:
                return CONTENT_TYPE;
            case ACCESS_PROJECT_ID:
                return CONTENT_ITEM_TYPE;
            case ACCESS_PROJECT_DETAIL:
                return CONTENT_ITEM_TYPE;
            case ACCESS_PROJECT_PARTICIPANTS:
                return CONTENT_TYPE;
            case ACCESS_PROJECT_PARTICIPANTS_ID:
                return CONTENT_ITEM_TYPE;
            case ACCESS_CUSTOM_TILES:
                return CONTENT_TYPE;
            case ACCESS_CUSTOM_TILES_ID:
                return CONTENT_ITEM_TYPE;
            case ACCESS_NOTIFY_ACTIVITY_DOCUMENTS:
                return CONTENT_TYPE;
            case ACCESS_NOTIFY_ACTIVITY_COMMENTS:
                return CONTENT_TYPE;
            case ACCESS_NOTIFY_ACTIVITY_PARTICIPANTS:
                return CONTENT_TYPE;
            case ACCESS_NOTIFY_INCIDENT_DOCUMENTS:
                return CONTENT_TYPE;
            case ACCESS_NOTIFY_INCIDENT_COMMENTS:
                return CONTENT_TYPE;
            case ACCESS_NOTIFY_INCIDENT_PARTICIPANTS:
                return CONTENT_TYPE;
            case ACCESS_EVENTS:
                return CONTENT_TYPE;
            case ACCESS_EVENT_ID:
                return CONTENT_ITEM_TYPE;
            case ACCESS_SEEN_EVENTS:
                return CONTENT_TYPE;
            case ACCESS_SEEN_EVENT_ID:
                return CONTENT_ITEM_TYPE;
            case ACCESS_MENTIONED_DOCUMENTS:
                return CONTENT_TYPE;
            case ACCESS_MENTIONED_DOCUMENTS_ID:
                return CONTENT_ITEM_TYPE;
            case ACCESS_MENTIONED_COMMENTS:
                return CONTENT_TYPE;
            case ACCESS_MENTIONED_COMMENTS_ID:
                return CONTENT_ITEM_TYPE;
            case ACCESS_MENTIONED_CHATS:
                return CONTENT_TYPE;
            case ACCESS_MENTIONED_CHATS_ID:
                return CONTENT_ITEM_TYPE;
            case ACCESS_WORK_ORDERS:
                return CONTENT_TYPE;
            case ACCESS_WORK_ORDER_ASSIGNED_MATERIALS:
                return CONTENT_TYPE;
            case ACCESS_WORK_ORDER_ASSIGNED_MATERIALS_LIST:
                return CONTENT_TYPE;
            case ACCESS_WORK_ORDER_ASSIGNED_PERSONNEL:
                return CONTENT_TYPE;
            case ACCESS_WORK_ORDER_ASSIGNED_PERSONNEL_LIST:
                return CONTENT_TYPE;
            case ACCESS_WORK_ORDER_ASSIGNED_MACHINERY:
                return CONTENT_TYPE;
            case ACCESS_WORK_ORDER_ASSIGNED_MACHINERY_LIST:
                return CONTENT_TYPE;
            case ACCESS_WORK_ORDER_PENDING_SIGNATURES:
                return CONTENT_TYPE;
            case ACCESS_WORK_ORDER_PROVIDERS:
                return CONTENT_TYPE;
            case ACCESS_WORK_ORDER_PERSONNEL:
                return CONTENT_TYPE;
            case ACCESS_WORK_ORDER_MACHINERY:
                return CONTENT_TYPE;
            case ACCESS_WORK_ORDER_MATERIALS:
                return CONTENT_TYPE;
            case ACCESS_WORK_ORDER_MEASURES:
                return CONTENT_TYPE;
            case ACCESS_WORK_ORDER_ALLOCATIONS:
                return CONTENT_TYPE;
            case ACCESS_WORK_ORDER_PARTICIPANTS:
                return CONTENT_TYPE;
            case ACCESS_DOCUMENT_TAGS:
                return CONTENT_TYPE;
            default:
                return(null);
        }
    }

    /**
     * Removes rows from the table chosen by the route and returns SQLiteDatabase.delete's count.
     * Collection routes pass the caller's selection straight through, so a null selection empties
     * the whole table; id and parent routes prefix a key test built from the numeric last segment.
     * Routes without a case here, such as the joined, news, notify, counter and list routes, throw
     * IllegalArgumentException.
     */
    @Override
    public int delete(@NonNull Uri uri, String selection, String[] selectionArgs) {
        int cont = 0;
        String id ="";

        // If the writable database comes back null the method returns 0 before the switch, so no
        // notification is sent.
        SQLiteDatabase sqlDB =  database.getWritableDatabase();
        if(sqlDB == null) { return 0; }

        switch (sURIMatcher.match(uri)) {
            case ACCESS_DOCUMENT:
                cont = sqlDB.delete("DOCUMENTOS_MULTIMEDIA", selection, selectionArgs);
                break;
            // Example: DOCUMENT/42 with selection "DOCUBORRADO = 1" deletes with "_id=42 and
            // DOCUBORRADO = 1"; with an empty or null selection the args are dropped and only
            // "_id=42" is used. The caller's selection is appended without parentheses, so one
            // containing OR must bring its own.
            case ACCESS_DOCUMENT_ID:
                id = uri.getLastPathSegment();
                if (TextUtils.isEmpty(selection)) {
                    cont = sqlDB.delete("DOCUMENTOS_MULTIMEDIA",
                            "_id=" + id, null);
                } else {
                    cont = sqlDB.delete("DOCUMENTOS_MULTIMEDIA",
                            "_id=" + id + " and " + selection, selectionArgs);

                }
                break;
            case ACCESS_MESSAGE:
                cont = sqlDB.delete("MENSAJE",selection, selectionArgs);
                break;
            case ACCESS_MESSAGE_ID:
                id = uri.getLastPathSegment();
                if (TextUtils.isEmpty(selection)) {
                    cont = sqlDB.delete("MENSAJE",
                            "_id=" + id, null);
                } else {
                    cont = sqlDB.delete("MENSAJE",
                            "_id=" + id + " and " + selection, selectionArgs);
                }
                break;
            case ACCESS_ACTIVITY:
                cont = sqlDB.delete("ACTIVIDAD",selection, selectionArgs);
                break;

            case ACCESS_ACTIVITY_ID:
                id = uri.getLastPathSegment();

                if (TextUtils.isEmpty(selection)) {
                    cont = sqlDB.delete("ACTIVIDAD",
                            "_id=" + id, null);
                } else {
                    cont = sqlDB.delete("ACTIVIDAD", "_id=" + id +" and " + selection, selectionArgs);
                }
                break;
            case ACCESS_ACTIVITY_HIGHLIGHTED:
                cont = sqlDB.delete("ACTIVIDADDESTACADA",selection, selectionArgs);
                break;

            case ACCESS_ACTIVITY_HIGHLIGHTED_ID:
                id = uri.getLastPathSegment();

                if (TextUtils.isEmpty(selection)) {
                    cont = sqlDB.delete("ACTIVIDADDESTACADA",
                            "_id=" + id, null);
                } else {
                    cont = sqlDB.delete("ACTIVIDADDESTACADA",
                            "_id=" + id + " and " + selection, selectionArgs);
                }
                break;

            case ACCESS_INCIDENCE:
                cont = sqlDB.delete("INCIDENCIA",   selection, selectionArgs);
                break;
            case ACCESS_INCIDENCE_ID:
                id = uri.getLastPathSegment();
                if (TextUtils.isEmpty(selection)) {
                    cont = sqlDB.delete("INCIDENCIA", "_id=" + id, null);
                } else {
                    cont = sqlDB.delete("INCIDENCIA", "_id=" + id+ " and " + selection, selectionArgs);
                }
                break;
            // Comment tables and their key column come from DBIncidenceComment and
            // DBActivityComment, so renaming a column there changes the SQL built here.
            case ACCESS_INCIDENCE_COMMENT:
                cont = sqlDB.delete(DBIncidenceComment.TABLE_INCIDENCE_COMMENT,   selection, selectionArgs);
                break;
            case ACCESS_INCIDENCE_COMMENT_ID:
                id = uri.getLastPathSegment();
                if (TextUtils.isEmpty(selection)) {
                    cont = sqlDB.delete(DBIncidenceComment.TABLE_INCIDENCE_COMMENT,
                            DBIncidenceComment.COLUMN_INCIDENCE_COMMENT_ID + "=" + id, null);
                } else {
                    cont = sqlDB.delete(DBIncidenceComment.TABLE_INCIDENCE_COMMENT,
                            DBIncidenceComment.COLUMN_INCIDENCE_COMMENT_ID + "=" + id + " and " + selection, selectionArgs);
                }
                break;
            case ACCESS_ACTIVITY_COMMENT:
                cont = sqlDB.delete(DBActivityComment.TABLE_ACTIVITY_COMMENT,   selection, selectionArgs);
                break;
            case ACCESS_ACTIVITY_COMMENT_ID:
                id = uri.getLastPathSegment();
                if (TextUtils.isEmpty(selection)) {
                    cont = sqlDB.delete(DBActivityComment.TABLE_ACTIVITY_COMMENT,
                            DBActivityComment.COLUMN_ACTIVITY_COMMENT_ID + "=" + id, null);
                } else {
                    cont = sqlDB.delete(DBActivityComment.TABLE_ACTIVITY_COMMENT,
                            DBActivityComment.COLUMN_ACTIVITY_COMMENT_ID + "=" + id + " and " + selection, selectionArgs);
                }
                break;
            case ACCESS_DEPARTMENT:
                    cont = sqlDB.delete("DEPARTAMENTO", selection, selectionArgs);
                break;
            case ACCESS_DEPARTMENT_ID:
                id = uri.getLastPathSegment();
                if (TextUtils.isEmpty(selection)) {
                    cont = sqlDB.delete("DEPARTAMENTO", "_id=" + id, null);
                } else {
                    cont = sqlDB.delete("DEPARTAMENTO", "_id=" + id+ " and " + selection, selectionArgs);
                }
                break;
            case ACCESS_INCIDENCE_STATUS:
                cont = sqlDB.delete("ESTADOINCIDENCIA", selection, selectionArgs);
                break;
            // Status tables are keyed by _idstatus, not _id, so INCIDENCE_STATUS/3 deletes the
            // rows with _idstatus=3.
            case ACCESS_INCIDENCE_STATUS_ID:
                id = uri.getLastPathSegment();
                if (TextUtils.isEmpty(selection)) {
                    cont = sqlDB.delete("ESTADOINCIDENCIA", "_idstatus=" + id, null);
                } else {
                    cont = sqlDB.delete("ESTADOINCIDENCIA", "_idstatus=" + id+ " and " + selection, selectionArgs);
                }
                break;

            case ACCESS_ACTIVITY_STATUS:
                cont = sqlDB.delete("ESTADOACTIVIDAD", selection, selectionArgs);
                break;
            // Besides the status id, the clause pins language to the text of the string resource
            // R.string.locale, spliced in as written; ACTIVITY_STATUS/2 builds "_idstatus=2 AND
            // language = " followed by that text, so rows of other languages with the same status
            // id stay.
            case ACCESS_ACTIVITY_STATUS_ID:
                id = uri.getLastPathSegment();
                if (TextUtils.isEmpty(selection)) {
                    cont = sqlDB.delete("ESTADOACTIVIDAD", "_idstatus" +
                            "=" + id+" AND language = " +
                            getContext().getString(R.string.locale), null);
                } else
                {
                    cont = sqlDB.delete("ESTADOACTIVIDAD",
                            "_idstatus=" + id+" AND language = " +
                                    getContext().getString(R.string.locale)+" and " + selection, selectionArgs);
                }
                break;
            case ACCESS_PROJECT_STATUS:
                cont = sqlDB.delete("ESTADOPROYECTO",selection, selectionArgs);
                break;
            // Same locale restriction as the activity status case; the caller's selection follows
            // an uppercase AND, which SQL treats the same as the lowercase one.
            case ACCESS_PROJECT_STATUS_ID:
                id = uri.getLastPathSegment();
                if (TextUtils.isEmpty(selection)) {
                    cont = sqlDB.delete("ESTADOPROYECTO",
                            "_idstatus=" + id +
                                    " AND language="
                                    + getContext().getString(R.string.locale), null);
                } else {
                    cont = sqlDB.delete("ESTADOPROYECTO",
                            "_idstatus=" + id +
                                    " and language="+
                                    getContext().getString(R.string.locale) +" AND "+ selection, selectionArgs);
                }    break;

            case ACCESS_EMPLACEMENT:
                cont = sqlDB.delete("EMPLAZAMIENTO", selection, selectionArgs);
                break;
            case ACCESS_EMPLACEMENT_ID:
                id = uri.getLastPathSegment();
                if (TextUtils.isEmpty(selection)) {
                    cont = sqlDB.delete("EMPLAZAMIENTO", "_id=" + id, null);
                } else {
                    cont = sqlDB.delete("EMPLAZAMIENTO", "_id=" + id+ " and " + selection, selectionArgs);
                }
                break;
            case ACCESS_PARTICIPANTS_ACTIVITY:
                cont = sqlDB.delete("PARTICIPANTES_ACTIVITY",selection, selectionArgs);
                break;
            case ACCESS_PARTICIPANTS_ACTIVITY_ID:
                id = uri.getLastPathSegment();
                if (TextUtils.isEmpty(selection)) {
                    cont = sqlDB.delete("PARTICIPANTES_ACTIVITY",
                            "_id=" + id, null);
                } else {
                    cont = sqlDB.delete("PARTICIPANTES_ACTIVITY",
                            "_id=" + id+ " and " + selection, selectionArgs);
                }
                break;
            // Keyed by the parent: PARTICIPANTS_ACTIVITY/ACTIVITY/5 removes every participant row
            // whose ACTIVIDADASOCIADA is 5, not a single row.
            case ACCESS_PARTICIPANTS_ACTIVITY_BY_ACTIVITY_ID:
                id = uri.getLastPathSegment();
                if (TextUtils.isEmpty(selection)) {
                    cont = sqlDB.delete("PARTICIPANTES_ACTIVITY",
                            "ACTIVIDADASOCIADA=" + id, null);
                } else {
                    cont = sqlDB.delete("PARTICIPANTES_ACTIVITY",
                            "ACTIVIDADASOCIADA=" + id+ " and " + selection, selectionArgs);
                }
                break;
            case ACCESS_PARTICIPANTS_INCIDENCE:
                cont = sqlDB.delete("PARTICIPANTESINCIDENCIA",
                        selection, selectionArgs);
                break;
            case ACCESS_PARTICIPANTS_INCIDENCE_ID:
                id = uri.getLastPathSegment();
                if (TextUtils.isEmpty(selection)) {
                    cont = sqlDB.delete("PARTICIPANTESINCIDENCIA",
                            "_id=" + id, null);
                } else {
                    cont = sqlDB.delete("PARTICIPANTESINCIDENCIA",
                            "_id=" + id+ " and " + selection, selectionArgs);
                }
                break;

            // Removes every participant row of the incidence whose INCIDENCIAASOCIADA equals the
            // path number.
            case ACCESS_PARTICIPANTS_INCIDENCE_BY_INCIDENCE_ID:
                id = uri.getLastPathSegment();
                if (TextUtils.isEmpty(selection)) {
                    cont = sqlDB.delete("PARTICIPANTESINCIDENCIA",
                            "INCIDENCIAASOCIADA=" + id, null);
                } else {
                    cont = sqlDB.delete("PARTICIPANTESINCIDENCIA",
                            "INCIDENCIAASOCIADA=" + id+ " and " + selection, selectionArgs);
                }
                break;
            case ACCESS_PROJECT:
                cont = sqlDB.delete("PROYECTOS",
                        selection , selectionArgs);
                break;
            case ACCESS_PROJECT_ID:
                id = uri.getLastPathSegment();
                if (TextUtils.isEmpty(selection)) {
                    cont = sqlDB.delete("PROYECTOS",
                            "_id=" + id, null);
                } else {
                    cont = sqlDB.delete("PROYECTOS",
                            "_id=" + id+ " and " + selection, selectionArgs);
                }
                break;
            case ACCESS_PROJECT_PARTICIPANTS:
                cont = sqlDB.delete("PARTICIPANTESPROYECTO",
                        selection , selectionArgs);
                break;
            case ACCESS_PROJECT_PARTICIPANTS_ID:
                id = uri.getLastPathSegment();
                if (TextUtils.isEmpty(selection)) {
                    cont = sqlDB.delete("PARTICIPANTESPROYECTO",
                            "_id=" + id, null);
                } else {
                    cont = sqlDB.delete("PARTICIPANTESPROYECTO",
                            "_id=" + id+ " and " + selection, selectionArgs);
                }
                break;
            // From here on only collection routes have delete cases; the caller's selection alone
            // decides which rows go, so these tables cannot be deleted through an id path.
            case ACCESS_CUSTOM_TILES:
                cont = sqlDB.delete("CAPASPERSONALIZADAS",
                        selection , selectionArgs);
                break;
            case ACCESS_EVENTS:
                cont = sqlDB.delete("EVENTO",
                        selection , selectionArgs);
                break;
            case ACCESS_SEEN_EVENTS:
                cont = sqlDB.delete("EVENTO_VISTO",
                        selection , selectionArgs);
                break;
            case ACCESS_MENTIONED_DOCUMENTS:
                cont = sqlDB.delete("MENCIONDOCUMENTOS",
                        selection , selectionArgs);
                break;
            case ACCESS_MENTIONED_COMMENTS:
                cont = sqlDB.delete("MENCIONCOMENTARIOS",
                        selection , selectionArgs);
                break;
            case ACCESS_MENTIONED_CHATS:
                cont = sqlDB.delete("MENCION_CHAT",
                        selection , selectionArgs);
                break;
            case ACCESS_WORK_ORDERS:
                cont = sqlDB.delete("COSTE_PARTES_TRABAJO",
                        selection , selectionArgs);
                break;
            case ACCESS_WORK_ORDER_ASSIGNED_MATERIALS:
                cont = sqlDB.delete("COSTE_PARTES_MATERIAL",
                        selection , selectionArgs);
                break;
            case ACCESS_WORK_ORDER_ASSIGNED_PERSONNEL:
                cont = sqlDB.delete("COSTE_PARTES_PERSONAL",
                        selection , selectionArgs);
                break;
            case ACCESS_WORK_ORDER_ASSIGNED_MACHINERY:
                cont = sqlDB.delete("COSTE_PARTES_MAQUINARIA",
                        selection , selectionArgs);
                break;
            case ACCESS_WORK_ORDER_PENDING_SIGNATURES:
                cont = sqlDB.delete("COSTE_FIRMA_PARTICIPANTES",
                        selection , selectionArgs);
                break;
            case ACCESS_WORK_ORDER_PROVIDERS:
                cont = sqlDB.delete("COSTE_PROVEEDORES",
                        selection , selectionArgs);
                break;
            case ACCESS_WORK_ORDER_PERSONNEL:
                cont = sqlDB.delete("PERSONAL",
                        selection , selectionArgs);
                break;
            case ACCESS_WORK_ORDER_MACHINERY:
                cont = sqlDB.delete("MAQUINARIA",
                        selection , selectionArgs);
                break;
            case ACCESS_WORK_ORDER_MATERIALS:
                cont = sqlDB.delete("MATERIALES",
                        selection , selectionArgs);
                break;
            case ACCESS_WORK_ORDER_MEASURES:
                cont = sqlDB.delete("COSTE_MEDIDAS",
                        selection , selectionArgs);
                break;
            case ACCESS_WORK_ORDER_ALLOCATIONS:
                cont = sqlDB.delete("COSTE_IMPUTACIONES",
                        selection , selectionArgs);
                break;
            case ACCESS_WORK_ORDER_PARTICIPANTS:
                cont = sqlDB.delete("COSTE_PARTICIPANTES",
                        selection , selectionArgs);
                break;
            // Unknown codes throw before notifyChange, so a rejected request broadcasts nothing.
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        // Sent for every handled route even when cont is 0; cursors whose notification URI is this
        // one or an ancestor of it reload, so deleting via DOCUMENT/42 also refreshes a cursor
        // registered on DOCUMENT.
        getContext().getContentResolver().notifyChange(uri, null);
        return(cont);
    }

    /**
     * Writes one row into the table picked by a collection route and returns a relative URI made
     * of a label and the new row id, such as DOCUMENT/15; it has no scheme or authority, and the
     * label is not always the route path. Every table except MENSAJE uses CONFLICT_REPLACE, so a
     * row that violates a unique or primary key constraint deletes the old row and inserts the new
     * one. A null writable database yields Uri.EMPTY, and id, joined, news, counter and list
     * routes throw.
     */
    @Override
    public Uri insert(@NonNull Uri uri, ContentValues values) {
        long id = 0;

        SQLiteDatabase sqlDB = database.getWritableDatabase();
        if(sqlDB == null) { return Uri.EMPTY; }

        switch (sURIMatcher.match(uri)) {
            // A failed insertWithOnConflict returns -1, and the branch still notifies and returns
            // DOCUMENT/-1, so the returned id is the only sign of failure.
            case ACCESS_DOCUMENT:
                id = sqlDB.insertWithOnConflict("DOCUMENTOS_MULTIMEDIA", null,
                        values, SQLiteDatabase.CONFLICT_REPLACE);
                getContext().getContentResolver().notifyChange(uri, null);
                return(Uri.parse("DOCUMENT/" + id));
            case ACCESS_MESSAGE:
                id = sqlDB.insert("MENSAJE", null,
                        values);
                getContext().getContentResolver().notifyChange(uri, null);
                return(Uri.parse("MESSAGE/" + id));
            case ACCESS_INCIDENCE:
                id = sqlDB.insertWithOnConflict("INCIDENCIA", null,
                        values, SQLiteDatabase.CONFLICT_REPLACE);
                getContext().getContentResolver().notifyChange(uri, null);
                return(Uri.parse("INCIDENCE/" + id));
            case ACCESS_INCIDENCE_COMMENT:
                id = sqlDB.insertWithOnConflict(DBIncidenceComment.TABLE_INCIDENCE_COMMENT, null,
                        values, SQLiteDatabase.CONFLICT_REPLACE);
                getContext().getContentResolver().notifyChange(uri, null);
                return(Uri.parse("INCIDENCE_COMMENT/" + id));
            case ACCESS_ACTIVITY_COMMENT:
                id = sqlDB.insertWithOnConflict(DBActivityComment.TABLE_ACTIVITY_COMMENT, null,
                        values, SQLiteDatabase.CONFLICT_REPLACE);
                getContext().getContentResolver().notifyChange(uri, null);
                return(Uri.parse("ACTIVITY_COMMENT/" + id));
            case ACCESS_ACTIVITY:
                id = sqlDB.insertWithOnConflict("ACTIVIDAD", null,
                        values, SQLiteDatabase.CONFLICT_REPLACE);
                getContext().getContentResolver().notifyChange(uri, null);
                return(Uri.parse("ACTIVITY/" + id));
            case ACCESS_ACTIVITY_HIGHLIGHTED:
                id = sqlDB.insertWithOnConflict("ACTIVIDADDESTACADA", null,
                        values, SQLiteDatabase.CONFLICT_REPLACE);
                getContext().getContentResolver().notifyChange(uri, null);
                return(Uri.parse("ACTIVITY_HIGHLIGHTED/" + id));
            case ACCESS_DEPARTMENT:
                id = sqlDB.insertWithOnConflict("DEPARTAMENTO", null,
                        values, SQLiteDatabase.CONFLICT_REPLACE);
                getContext().getContentResolver().notifyChange(uri, null);
                return(Uri.parse("DEPARTMENT/" + id));
            case ACCESS_INCIDENCE_STATUS:
                id = sqlDB.insertWithOnConflict("ESTADOINCIDENCIA", null,
                        values, SQLiteDatabase.CONFLICT_REPLACE);
                getContext().getContentResolver().notifyChange(uri, null);
                return(Uri.parse("INCIDENCE_STATUS/" + id));
            case ACCESS_ACTIVITY_STATUS:
                id = sqlDB.insertWithOnConflict("ESTADOACTIVIDAD", null,
                        values, SQLiteDatabase.CONFLICT_REPLACE);
                getContext().getContentResolver().notifyChange(uri, null);
                return(Uri.parse("ACTIVITY_STATUS/" + id));
            case ACCESS_EMPLACEMENT:
                id = sqlDB.insertWithOnConflict("EMPLAZAMIENTO", null,
                        values, SQLiteDatabase.CONFLICT_REPLACE);
                getContext().getContentResolver().notifyChange(uri, null);
                return(Uri.parse("EMPLAZAMIENTO/" + id));
            case ACCESS_PARTICIPANTS_ACTIVITY:
                id = sqlDB.insertWithOnConflict("PARTICIPANTES_ACTIVITY", null,
                        values, SQLiteDatabase.CONFLICT_REPLACE);
                getContext().getContentResolver().notifyChange(uri, null);
                return(Uri.parse("PARTICIPANTESINCIDENCIA/" + id));
            case ACCESS_PARTICIPANTS_INCIDENCE:
                id = sqlDB.insertWithOnConflict("PARTICIPANTESINCIDENCIA", null,
                        values, SQLiteDatabase.CONFLICT_REPLACE);
                getContext().getContentResolver().notifyChange(uri, null);
                return(Uri.parse("PARTICIPANTESINCIDENCIA/" + id));
            case ACCESS_PROJECT_STATUS:
                id = sqlDB.insertWithOnConflict("ESTADOPROYECTO", null,
                        values, SQLiteDatabase.CONFLICT_REPLACE);
                getContext().getContentResolver().notifyChange(uri, null);
                return(Uri.parse("ESTADOPROYECTO/" + id));
            case ACCESS_PROJECT:
                id = sqlDB.insertWithOnConflict("PROYECTOS", null,
                        values, SQLiteDatabase.CONFLICT_REPLACE);
                getContext().getContentResolver().notifyChange(uri, null);
                return(Uri.parse("PROYECTOS/" + id));
            case ACCESS_PROJECT_PARTICIPANTS:
                id = sqlDB.insertWithOnConflict("PARTICIPANTESPROYECTO", null,
                        values, SQLiteDatabase.CONFLICT_REPLACE);
                getContext().getContentResolver().notifyChange(uri, null);
                return(Uri.parse("PROYECTOS/" + id));
            case ACCESS_CUSTOM_TILES:
                id = sqlDB.insertWithOnConflict("CAPASPERSONALIZADAS", null,
                        values, SQLiteDatabase.CONFLICT_REPLACE);
                getContext().getContentResolver().notifyChange(uri, null);
                return(Uri.parse("CAPASPERSONALIZADAS/" + id));
            case ACCESS_EVENTS:
                id = sqlDB.insertWithOnConflict("EVENTO", null,
                        values, SQLiteDatabase.CONFLICT_REPLACE);
                getContext().getContentResolver().notifyChange(uri, null);
                return(Uri.parse("EVENTO/" + id));
            case ACCESS_SEEN_EVENTS:
                id = sqlDB.insertWithOnConflict("EVENTO_VISTO", null,
                        values, SQLiteDatabase.CONFLICT_REPLACE);
                getContext().getContentResolver().notifyChange(uri, null);
                return(Uri.parse("EVENTO_VISTO/" + id));
            case ACCESS_MENTIONED_DOCUMENTS:
                id = sqlDB.insertWithOnConflict("MENCIONDOCUMENTOS", null,
                        values, SQLiteDatabase.CONFLICT_REPLACE);
                getContext().getContentResolver().notifyChange(uri, null);
                return(Uri.parse("MENCIONDOCUMENTOS/" + id));
            case ACCESS_MENTIONED_COMMENTS:
                id = sqlDB.insertWithOnConflict("MENCIONCOMENTARIOS", null,
                        values, SQLiteDatabase.CONFLICT_REPLACE);
                getContext().getContentResolver().notifyChange(uri, null);
                return(Uri.parse("MENCIONCOMENTARIOS/" + id));
            case ACCESS_MENTIONED_CHATS:
                id = sqlDB.insertWithOnConflict("MENCION_CHAT", null,
                        values, SQLiteDatabase.CONFLICT_REPLACE);
                getContext().getContentResolver().notifyChange(uri, null);
                return(Uri.parse("MENCION_CHAT/" + id));
            // Work-order and catalogue inserts also replace on conflict, so sending a row whose
            // key already exists overwrites that row instead of adding a second one.
            case ACCESS_WORK_ORDERS:
                id = sqlDB.insertWithOnConflict("COSTE_PARTES_TRABAJO", null,
                        values, SQLiteDatabase.CONFLICT_REPLACE);
                getContext().getContentResolver().notifyChange(uri, null);
                return(Uri.parse("COSTE_PARTES_TRABAJO/" + id));
            case ACCESS_WORK_ORDER_ASSIGNED_MATERIALS:
                id = sqlDB.insertWithOnConflict("COSTE_PARTES_MATERIAL", null,
                        values, SQLiteDatabase.CONFLICT_REPLACE);
                getContext().getContentResolver().notifyChange(uri, null);
                return(Uri.parse("COSTE_PARTES_MATERIAL/" + id));
            case ACCESS_WORK_ORDER_ASSIGNED_PERSONNEL:
                id = sqlDB.insertWithOnConflict("COSTE_PARTES_PERSONAL", null,
                        values, SQLiteDatabase.CONFLICT_REPLACE);
                getContext().getContentResolver().notifyChange(uri, null);
                return(Uri.parse("COSTE_PARTES_PERSONAL/" + id));
            case ACCESS_WORK_ORDER_ASSIGNED_MACHINERY:
                id = sqlDB.insertWithOnConflict("COSTE_PARTES_MAQUINARIA", null,
                        values, SQLiteDatabase.CONFLICT_REPLACE);
                getContext().getContentResolver().notifyChange(uri, null);
                return(Uri.parse("COSTE_PARTES_MAQUINARIA/" + id));
            case ACCESS_WORK_ORDER_PENDING_SIGNATURES:
                id = sqlDB.insertWithOnConflict("COSTE_FIRMA_PARTICIPANTES", null,
                        values, SQLiteDatabase.CONFLICT_REPLACE);
                getContext().getContentResolver().notifyChange(uri, null);
                return(Uri.parse("COSTE_FIRMA_PARTICIPANTES/" + id));
            case ACCESS_WORK_ORDER_PROVIDERS:
                id = sqlDB.insertWithOnConflict("COSTE_PROVEEDORES", null,
                        values, SQLiteDatabase.CONFLICT_REPLACE);
                getContext().getContentResolver().notifyChange(uri, null);
                return(Uri.parse("COSTE_PROVEEDORES/" + id));
            case ACCESS_WORK_ORDER_PERSONNEL:
                id = sqlDB.insertWithOnConflict("PERSONAL", null,
                        values, SQLiteDatabase.CONFLICT_REPLACE);
                getContext().getContentResolver().notifyChange(uri, null);
                return(Uri.parse("PERSONAL/" + id));
            case ACCESS_WORK_ORDER_MACHINERY:
                id = sqlDB.insertWithOnConflict("MAQUINARIA", null,
                        values, SQLiteDatabase.CONFLICT_REPLACE);
                getContext().getContentResolver().notifyChange(uri, null);
                return(Uri.parse("MAQUINARIA/" + id));
            case ACCESS_WORK_ORDER_MATERIALS:
                id = sqlDB.insertWithOnConflict("MATERIALES", null,
                        values, SQLiteDatabase.CONFLICT_REPLACE);
                getContext().getContentResolver().notifyChange(uri, null);
                return(Uri.parse("MATERIALES/" + id));
            case ACCESS_WORK_ORDER_MEASURES:
                id = sqlDB.insertWithOnConflict("COSTE_MEDIDAS", null,
                        values, SQLiteDatabase.CONFLICT_REPLACE);
                getContext().getContentResolver().notifyChange(uri, null);
                return(Uri.parse("COSTE_MEDIDAS/" + id));
            case ACCESS_WORK_ORDER_ALLOCATIONS:
                id = sqlDB.insertWithOnConflict("COSTE_IMPUTACIONES", null,
                        values, SQLiteDatabase.CONFLICT_REPLACE);
                getContext().getContentResolver().notifyChange(uri, null);
                return(Uri.parse("COSTE_IMPUTACIONES/" + id));
            case ACCESS_WORK_ORDER_PARTICIPANTS:
                id = sqlDB.insertWithOnConflict("COSTE_PARTICIPANTES", null,
                        values, SQLiteDatabase.CONFLICT_REPLACE);
                getContext().getContentResolver().notifyChange(uri, null);
                return(Uri.parse("COSTE_PARTICIPANTES/" + id));
            // Tag inserts go to ETIQUETADOCUMENTOPROYECTO; this route has insert and update cases
            // but no delete case.
            case ACCESS_DOCUMENT_TAGS:
                id = sqlDB.insertWithOnConflict("ETIQUETADOCUMENTOPROYECTO", null,
                        values, SQLiteDatabase.CONFLICT_REPLACE);
                getContext().getContentResolver().notifyChange(uri, null);
                return(Uri.parse("ETIQUETADOCUMENTOPROYECTO/" + id));
            // Id, joined, news, counter and list routes have no insert case and land here.
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
    }

    /**
     * Returns a cursor for the route's table or join. Most cases only set tables on the shared
     * queryBuilder and, for id or parent routes, append a WHERE fragment built from the numeric
     * last segment, then break to the common query at the end, which adds the caller's projection,
     * selection, args and sort order. The four news routes return from inside their case instead:
     * the two union routes through rawQuery, the three single-table ones through their own query
     * call with a fixed column list.
     */
    @Override
    public Cursor query(@NonNull Uri uri, String[] projection, String selection, String[]
            selectionArgs, String sortOrder) {

        // Used only by the single-table news routes, to AND the caller's selection with the
        // route's own filter.
        String partialSelection;
        // Shared by every case that breaks out of the switch; the single-table news cases also run
        // their own query on it, while the union cases build separate builders.
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();

        switch(sURIMatcher.match(uri)) {
            case ACCESS_NEWS_STREAM: {
                // Each union arm gets its own builder because the arms read different tables.
                SQLiteQueryBuilder activityTableQueryBuilder = new SQLiteQueryBuilder();
                SQLiteQueryBuilder incidenceTableQueryBuilder = new SQLiteQueryBuilder();
                activityTableQueryBuilder.setTables(NewsStreamAccess.act_news_tables);
                incidenceTableQueryBuilder.setTables(NewsStreamAccess.inc_news_tables);
                // buildUnionSubQuery turns each column array into one SELECT arm with the route's
                // filter as its WHERE; the offset of 14 tells the builder to take the array
                // entries up to that index as written expressions rather than look them up in the
                // column set, which is passed as null.
                String activityColumnsQuery = activityTableQueryBuilder.buildUnionSubQuery("TYPE_DISCRIMINATOR_COLUMN", NewsStreamAccess.computedColumnsOffsetForActivities, null, 14, "activity", NewsStreamAccess.act_news_selection, null, null);
                String incidenceColumnsQuery = incidenceTableQueryBuilder.buildUnionSubQuery("TYPE_DISCRIMINATOR_COLUMN", NewsStreamAccess.computedColumnsOffsetForIncidences, null, 14, "incidence", NewsStreamAccess.inc_news_selection, null, null);

                SQLiteQueryBuilder bigQueryBuilder = new SQLiteQueryBuilder();
                // Without DISTINCT the arms are joined with UNION ALL, so rows that happen to be
                // identical in every column are all kept.
                bigQueryBuilder.setDistinct(false);
                // When the caller gives no sort order, the union's own ORDER BY puts the
                // NEWS_NEW_COLUMN flag first and then newest NEWSDATE_COLUMN; a caller sort order
                // is applied both here and on the outer query.
                String queryUnion = bigQueryBuilder.buildUnionQuery(new String[]{activityColumnsQuery, incidenceColumnsQuery}, sortOrder == null ? "NEWS_NEW_COLUMN DESC, NEWSDATE_COLUMN DESC" : sortOrder, null);

                SQLiteQueryBuilder finalQueryBuilder = new SQLiteQueryBuilder();
                // Wrapping the union as a derived table lets the caller's projection and sort
                // order refer to the shared aliases such as NEWS_TITLE_COlUMN.
                finalQueryBuilder.setTables("(" + queryUnion + ")");
                // A null projection selects every column of the union.
                String unifiedQuery = finalQueryBuilder.buildQuery(projection, null, null, null, sortOrder, null);

                SQLiteDatabase db = this.database.getReadableDatabase();
                // The caller's selection and selectionArgs are not applied on this route, and the
                // cursor gets no notification URI, so it does not reload on notifyChange.
                return db.rawQuery(unifiedQuery, new String[]{});
            }
            case ACCESS_NEWS_STREAM_INCIDENCES: {
                // Fixed 14-column layout shared with the document and activity routes below; the
                // caller's projection is not used here, and the null related-item columns keep
                // every single-table news route in the same shape.
                String[] incidenceColumns = {"INCIDENCIA._id AS _id",
                        "'INCIDENCIA' AS NEWS_SOURCE_TABLE_COLUMN",
                        "INCIDENCIA.GENERALTIMESTAMP AS NEWSDATE_COLUMN",
                        "INCIDENCIA.FECHAREGISTRO AS NEWSDATE_SHOW_COLUMN",
                        "INCIDENCIA.DESCINCIDENCIA AS NEWS_DESC_COlUMN",
                        "INCIDENCIA.NOMBREINCIDENCIA AS NEWS_TITLE_COlUMN",
                        "INCIDENCIA.FLAGBORRADO AS NEWS_DELETION_COLUMN",
                        "INCIDENCIA.FLAGNUEVO AS NEWS_NEW_COLUMN",
                        "null AS NEWS_RELATED_INCIDENCE_ID_COLUMN",
                        "null AS NEWS_RELATED_INCIDENCE_TITLE_COLUMN",
                        "null AS NEWS_RELATED_ACTIVITY_ID_COLUMN",
                        "null AS NEWS_RELATED_ACTIVITY_TITLE_COLUMN",
                        "INCIDENCIA._id AS NEWS_SOURCE_ID_COLUMN",
                        "INCIDENCIA.IDUSUARIOMODIFICADOR AS NEWS_ID_AUTHOR_COLUMN"};
                // The literal string "null" counts as no selection. Example: selection
                // "INCIDENCIA.FLAGNUEVO = 1" becomes "INCIDENCIA.FLAGNUEVO = 1 AND  (
                // INC_PROJ.ACTIVO = '1' )"; the caller part is not parenthesized, so a clause with
                // OR must bring its own parentheses.
                partialSelection = (( selection != null ) && (!selection.equals("null")))?selection +
                        " AND " + NewsStreamAccess.inc_news_selection : NewsStreamAccess.inc_news_selection;
                // inc_news_tables left-joins the incidence's project as INC_PROJ, which the
                // route's filter refers to; without this join that alias would not resolve.
                queryBuilder.setTables(NewsStreamAccess.inc_news_tables);
                Cursor cursor = queryBuilder.query(database.getReadableDatabase(),
                        incidenceColumns, partialSelection,
                        selectionArgs, null, null, sortOrder);
                // Unlike the union routes, this cursor reloads when the news-incidences URI or a
                // descendant is notified.
                cursor.setNotificationUri(getContext().getContentResolver(), uri);
                return cursor;
            }
            //Acceso a los datos de documentos
            case ACCESS_NEWS_STREAM_DOCUMENTS: {
                // Documents have no description, so NEWS_DESC_COlUMN is an empty string, and the
                // document path fills the title column; FECHADOCUMENTO serves as both sort date
                // and display date.
                String[] documentColumns = {"DOCUMENTOS_MULTIMEDIA._id AS _id",
                        "'DOCUMENTOS_MULTIMEDIA' AS NEWS_SOURCE_TABLE_COLUMN",
                        "DOCUMENTOS_MULTIMEDIA.FECHADOCUMENTO AS NEWSDATE_COLUMN",
                        "DOCUMENTOS_MULTIMEDIA.FECHADOCUMENTO AS NEWSDATE_SHOW_COLUMN",
                        "'' AS NEWS_DESC_COlUMN",
                        "DOCUMENTOS_MULTIMEDIA.RUTADOCUMENTO AS NEWS_TITLE_COlUMN",
                        "DOCUMENTOS_MULTIMEDIA.DOCUBORRADO AS NEWS_DELETION_COLUMN",
                        "DOCUMENTOS_MULTIMEDIA.DOCUNUEVO AS NEWS_NEW_COLUMN",
                        "null AS NEWS_RELATED_INCIDENCE_ID_COLUMN",
                        "null AS NEWS_RELATED_INCIDENCE_TITLE_COLUMN",
                        "null AS NEWS_RELATED_ACTIVITY_ID_COLUMN",
                        "null AS NEWS_RELATED_ACTIVITY_TITLE_COLUMN",
                        "DOCUMENTOS_MULTIMEDIA._id AS NEWS_SOURCE_ID_COLUMN",
                        "DOCUMENTOS_MULTIMEDIA.AUTORDOCUMENTO AS NEWS_ID_AUTHOR_COLUMN"};
                // document_selection requires an undeleted document whose activity or incidence is
                // undeleted in an active project, using the aliases defined in
                // NewsStreamAccess.doc_tables.
                partialSelection = (( selection != null ) && (!selection.equals("null")))?selection +
                        " AND " + NewsStreamAccess.document_selection : NewsStreamAccess.document_selection;
                queryBuilder.setTables(NewsStreamAccess.doc_tables);
                Cursor cursor = queryBuilder.query(database.getReadableDatabase(),
                        documentColumns, partialSelection,
                        selectionArgs, null, null, sortOrder);
                cursor.setNotificationUri(getContext().getContentResolver(), uri);
                return cursor;
            }
            //Acceso a los datos de las actividades
            case ACCESS_NEWS_STREAM_ACTIVITIES: {
                // Activity rows use COMENTARIO as description, GENERALTIMESTAMP for sorting and
                // FECHAREGISTRO as the shown date, matching the incidence layout column for
                // column.
                String[] activityColumns = {"ACTIVIDAD._id AS _id",
                        "'ACTIVIDAD' AS NEWS_SOURCE_TABLE_COLUMN",
                        "ACTIVIDAD.GENERALTIMESTAMP AS NEWSDATE_COLUMN",
                        "ACTIVIDAD.FECHAREGISTRO AS NEWSDATE_SHOW_COLUMN",
                        "ACTIVIDAD.COMENTARIO AS NEWS_DESC_COlUMN",
                        "ACTIVIDAD.NOMBREACTIVIDAD AS NEWS_TITLE_COlUMN",
                        "ACTIVIDAD.FLAGBORRADO AS NEWS_DELETION_COLUMN",
                        "ACTIVIDAD.FLAGNUEVO AS NEWS_NEW_COLUMN",
                        "null AS NEWS_RELATED_INCIDENCE_ID_COLUMN",
                        "null AS NEWS_RELATED_INCIDENCE_TITLE_COLUMN",
                        "null AS NEWS_RELATED_ACTIVITY_ID_COLUMN",
                        "null AS NEWS_RELATED_ACTIVITY_TITLE_COLUMN",
                        "ACTIVIDAD._id AS NEWS_SOURCE_ID_COLUMN",
                        "ACTIVIDAD.IDUSUARIOMODIFICADOR AS NEWS_ID_AUTHOR_COLUMN"};
                // Same null handling as the incidence route, with the activity project filter.
                partialSelection = (( selection != null ) && (!selection.equals("null")))?selection +
                        " AND " + NewsStreamAccess.act_news_selection : NewsStreamAccess.act_news_selection;
                queryBuilder.setTables(NewsStreamAccess.act_news_tables);
                Cursor cursor = queryBuilder.query(database.getReadableDatabase(),
                        activityColumns, partialSelection,
                        selectionArgs, null, null, sortOrder);
                cursor.setNotificationUri(getContext().getContentResolver(), uri);
                return cursor;
            }
            // Merges activity and incidence comments into the news layout, incidence arm first; as
            // with the main news route, the caller's selection is not applied and no notification
            // URI is set.
            case ACCESS_NEWS_STREAM_COMMENTS: {
                SQLiteQueryBuilder activityTableQueryBuilder = new SQLiteQueryBuilder();
                SQLiteQueryBuilder incidenceTableQueryBuilder = new SQLiteQueryBuilder();
                incidenceTableQueryBuilder.setTables(NewsStreamAccess.inc_comment_news_tables);
                activityTableQueryBuilder.setTables(NewsStreamAccess.act_comment_news_tables);
                String incidenceColumnsQuery = incidenceTableQueryBuilder.buildUnionSubQuery("TYPE_DISCRIMINATOR_COLUMN", NewsStreamAccess.computedColumnsOffsetForCommentIncidences, null, 14, "inccomment", NewsStreamAccess.inc_comment_news_selection, null, null);
                String activityColumnsQuery = activityTableQueryBuilder.buildUnionSubQuery("TYPE_DISCRIMINATOR_COLUMN", NewsStreamAccess.computedColumnsOffsetForCommentActivities, null, 14, "actcomment", NewsStreamAccess.act_comment_news_selection, null, null);

                SQLiteQueryBuilder queryUnionBuilder = new SQLiteQueryBuilder();
                // With DISTINCT set, buildUnionQuery joins the arms with UNION, which drops rows
                // identical in every column.
                queryUnionBuilder.setDistinct(true);
                // The default order is newest NEWSDATE_COLUMN first.
                String queryUnion = queryUnionBuilder.buildUnionQuery(new String[]{incidenceColumnsQuery, activityColumnsQuery}, sortOrder == null ? "NEWSDATE_COLUMN DESC" : sortOrder, null);

                SQLiteQueryBuilder queryFinalBuilder = new SQLiteQueryBuilder();
                queryFinalBuilder.setTables("(" + queryUnion + ")");
                String finalQuery = queryFinalBuilder.buildQuery(projection, null, null, null, sortOrder, null);

                SQLiteDatabase db = this.database.getReadableDatabase();
                return db.rawQuery(finalQuery, new String[]{});
            }
            //Tablas para todas las actividades
            case ACCESS_ACTIVITY:
                // Plain table routes set only the table; the caller's selection alone filters, and
                // a null one returns every row.
                queryBuilder.setTables("ACTIVIDAD");
                break;
            // Implicit three-way join: ACTIVIDAD.DEPARTAMENTO to DEPARTAMENTO.SOURCEIDDEPARTAMENTO
            // and ACTIVIDAD.ESTADO to ESTADOACTIVIDAD._idstatus, then only children of the parent
            // code in the path. Example: ACTIVITY/PARENT_ACTIVITY/9 keeps activities with
            // CODACTIVIDADPADRE = 9.
            case ACCESS_ACTIVITY_FROM_PARENT:
                queryBuilder.setTables("ACTIVIDAD,DEPARTAMENTO,ESTADOACTIVIDAD");
                queryBuilder.appendWhere("ACTIVIDAD.DEPARTAMENTO = DEPARTAMENTO.SOURCEIDDEPARTAMENTO AND " +
                        "ESTADOACTIVIDAD._idstatus = ACTIVIDAD.ESTADO AND " +
                        "ACTIVIDAD.CODACTIVIDADPADRE = " + uri.getLastPathSegment());
                break;
            case ACCESS_ACTIVITY_ID:
                queryBuilder.setTables("ACTIVIDAD");
                // SQLiteQueryBuilder wraps appended WHERE chunks in parentheses and ANDs them with
                // the caller's selection, so ACTIVITY/17 with selection "FLAGBORRADO = 0" runs
                // WHERE (_id=17) AND (FLAGBORRADO = 0).
                queryBuilder.appendWhere("_id="+uri.getLastPathSegment());
                break;
            // Each activity is joined to its participant rows as PART_ACT, and the WHERE test
            // keeps only rows whose PART_ACT.CODUSUARIO equals the id UtilUsuario.getIDUsuario
            // returns for this context; an activity with no such participant row is therefore
            // filtered out.
            case ACCESS_ACTIVITY_STATISTICS:
                queryBuilder.setTables("ACTIVIDAD LEFT JOIN PARTICIPANTES_ACTIVITY AS PART_ACT ON " +
                        "(PART_ACT.ACTIVIDAD__LOCAL = ACTIVIDAD._id)");
                queryBuilder.appendWhere("PART_ACT.CODUSUARIO=" +
                        String.valueOf(UtilUsuario.getIDUsuario(getContext())));
                break;

            // Joins comments to ACTIVIDAD on the comment's local activity column and keeps those
            // of the activity whose _id is the path number.
            case ACCESS_ACTIVITY_COMMENT_BY_ACTIVITY_ID:
                queryBuilder.setTables(DBActivityComment.TABLE_ACTIVITY_COMMENT + ",ACTIVIDAD");
                queryBuilder.appendWhere(DBActivityComment.TABLE_ACTIVITY_COMMENT+"."+
                        DBActivityComment.COLUMN_ACTIVITY_COMMENT_ASSOCIATED_ACTIVITY_LOCAL +
                        " = ACTIVIDAD._id AND ACTIVIDAD._id = " +
                        uri.getLastPathSegment());
                break;
            case ACCESS_ACTIVITY_COMMENT:
                queryBuilder.setTables(DBActivityComment.TABLE_ACTIVITY_COMMENT);
                break;
            case ACCESS_ACTIVITY_COMMENT_ID:
                queryBuilder.setTables(DBActivityComment.TABLE_ACTIVITY_COMMENT);
                queryBuilder.appendWhere(DBActivityComment.COLUMN_ACTIVITY_COMMENT_ID
                        +"="+uri.getLastPathSegment());
                break;
            // No join condition links MENSAJE to the incidence here; every MENSAJE row pairs with
            // the chosen incidence unless the caller's selection ties them together.
            case ACCESS_MESSAGE_PER_INCIDENCE:
                queryBuilder.setTables("INCIDENCIA,MENSAJE");
                queryBuilder.appendWhere("INCIDENCIA._id="+uri.getLastPathSegment());
                break;
            case ACCESS_MESSAGE_PER_ACTIVITY:
                queryBuilder.setTables("ACTIVIDAD,MENSAJE");
                queryBuilder.appendWhere("ACTIVIDAD._id="+uri.getLastPathSegment());
                break;
            // Filters documents by CODINCIDENCIAASOCIADA alone, whereas the notify routes match
            // CODINCIDENCIAASOCIADASOURCE against the parent's SOURCEID.
            case ACCESS_DOCUMENT_PER_INCIDENCE:
                queryBuilder.setTables("DOCUMENTOS_MULTIMEDIA");
                queryBuilder.appendWhere("CODINCIDENCIAASOCIADA = "+uri.getLastPathSegment());
                break;
            case ACCESS_DOCUMENT_PER_ACTIVITY:
                queryBuilder.setTables("DOCUMENTOS_MULTIMEDIA");
                queryBuilder.appendWhere("CODACTIVIDADASOCIADA = "+uri.getLastPathSegment());
                break;
            case ACCESS_DOCUMENT:
                queryBuilder.setTables("DOCUMENTOS_MULTIMEDIA");
                break;
            case ACCESS_DOCUMENT_ID:
                queryBuilder.setTables("DOCUMENTOS_MULTIMEDIA");
                queryBuilder.appendWhere("_id="+uri.getLastPathSegment());
                break;
            case ACCESS_MESSAGE:
                queryBuilder.setTables("MENSAJE");
                break;
            case ACCESS_MESSAGE_ID:
                queryBuilder.setTables("MENSAJE");
                queryBuilder.appendWhere("_id="+uri.getLastPathSegment());
                break;
            case ACCESS_ACTIVITY_HIGHLIGHTED:
                queryBuilder.setTables("ACTIVIDADDESTACADA");
                break;
            case ACCESS_ACTIVITY_HIGHLIGHTED_ID:
                queryBuilder.setTables("ACTIVIDADDESTACADA");
                queryBuilder.appendWhere("_id="+uri.getLastPathSegment());
                break;
            // Joins each activity to its status, department, project and participant rows; no user
            // filter is added here, so the caller's selection decides whose participation counts,
            // and an activity appears once per participant row that passes it.
            case ACCESS_ACTIVITY_BY_USER:
                queryBuilder.setTables("ACTIVIDAD,ESTADOACTIVIDAD,DEPARTAMENTO,PROYECTOS,PARTICIPANTES_ACTIVITY");
                queryBuilder.appendWhere("ACTIVIDAD.ESTADO=ESTADOACTIVIDAD._idstatus" +
                        " AND ACTIVIDAD.DEPARTAMENTO = DEPARTAMENTO.SOURCEIDDEPARTAMENTO" +
                        " AND ACTIVIDAD.PROYECTO  =  PROYECTOS.SOURCEID" +
                        " AND PARTICIPANTES_ACTIVITY.ACTIVIDAD__LOCAL = ACTIVIDAD._id");
                break;

            //Acceso a la base de datos de la tabla Actividad para obtener los detalles de
            // una actividad especifica
            case ACCESS_DETAIL_ACTIVITY:
                queryBuilder.setTables("ACTIVIDAD,ESTADOACTIVIDAD,DEPARTAMENTO,PROYECTOS");
                queryBuilder.appendWhere("ACTIVIDAD.ESTADO=ESTADOACTIVIDAD._idstatus" +
                        " AND ACTIVIDAD._id=" + uri.getLastPathSegment() +
                        " AND ACTIVIDAD.DEPARTAMENTO=DEPARTAMENTO.SOURCEIDDEPARTAMENTO" +
                        " AND PROYECTOS.SOURCEID=ACTIVIDAD.PROYECTO");
                break;

            // The path number is INCIDENCIA._id, but activities link to the incidence through its
            // SOURCEID in CODINCIDENCIAASOCIADA.
            case ACCESS_ACTIVITY_FROM_INCIDENCE:
                queryBuilder.setTables("ACTIVIDAD,INCIDENCIA,DEPARTAMENTO,ESTADOACTIVIDAD");
                queryBuilder.appendWhere("ACTIVIDAD.CODINCIDENCIAASOCIADA = INCIDENCIA.SOURCEID AND " +
                        "ACTIVIDAD.DEPARTAMENTO = DEPARTAMENTO.SOURCEIDDEPARTAMENTO" +
                        " AND ESTADOACTIVIDAD._idstatus = ACTIVIDAD.ESTADO" +
                        " AND INCIDENCIA._id = "+uri.getLastPathSegment());
                break;

            // Joins incidences with status, emplacement, project and participant rows; each
            // incidence appears once per participant row, and the caller's selection narrows the
            // participants.
            case ACCESS_INCIDENCE_BY_CREATOR:
            case ACCESS_INCIDENCE_BY_RESPONSIBLE:
                queryBuilder.setTables("INCIDENCIA,ESTADOINCIDENCIA,EMPLAZAMIENTO,PROYECTOS,PARTICIPANTESINCIDENCIA");
                queryBuilder.appendWhere("INCIDENCIA.ESTADOINCIDENCIA=ESTADOINCIDENCIA._idstatus" +
                        " AND INCIDENCIA.EMPLAZAMIENTO = EMPLAZAMIENTO.SOURCEIDEMP" +
                        " AND INCIDENCIA.PROYECTO  =  PROYECTOS.SOURCEID" +
                        " AND PARTICIPANTESINCIDENCIA.INCIDENCIAASOCIADALOCAL = INCIDENCIA._id");
                 break;

            // Incidences link back to the activity through the local CODACTIVIDADASOCIADALOCAL
            // column, so the path number is the activity's local _id.
            case ACCESS_INCIDENCE_FROM_ACTIVITY:
                queryBuilder.setTables("INCIDENCIA,ACTIVIDAD,ESTADOINCIDENCIA,EMPLAZAMIENTO");
                queryBuilder.appendWhere("INCIDENCIA.CODACTIVIDADASOCIADALOCAL = ACTIVIDAD._id AND " +
                        "INCIDENCIA.ESTADOINCIDENCIA = ESTADOINCIDENCIA._idstatus AND " +
                        "INCIDENCIA.EMPLAZAMIENTO = EMPLAZAMIENTO.SOURCEIDEMP" +
                        " AND ACTIVIDAD._id = " +
                        uri.getLastPathSegment());
                break;

            case ACCESS_INCIDENCE:
                queryBuilder.setTables("INCIDENCIA");
                break;

            case ACCESS_INCIDENCE_ID:
                queryBuilder.setTables("INCIDENCIA");
                queryBuilder.appendWhere("_id="+uri.getLastPathSegment());
                break;

            case ACCESS_INCIDENCE_COMMENT:
                queryBuilder.setTables(DBIncidenceComment.TABLE_INCIDENCE_COMMENT);
                break;
            case ACCESS_INCIDENCE_COMMENT_ID:
                queryBuilder.setTables(DBIncidenceComment.TABLE_INCIDENCE_COMMENT);
                queryBuilder.appendWhere(DBIncidenceComment.COLUMN_INCIDENCE_COMMENT_ID
                        +"="+uri.getLastPathSegment());
                break;

            // Joins comments to INCIDENCIA on the comment's associated-incidence column and keeps
            // those of the incidence whose _id is the path number.
            case ACCESS_INCIDENCE_COMMENT_BY_INCIDENCE_ID:
                queryBuilder.setTables(DBIncidenceComment.TABLE_INCIDENCE_COMMENT + ",INCIDENCIA");
                queryBuilder.appendWhere(DBIncidenceComment.TABLE_INCIDENCE_COMMENT+"."+
                        DBIncidenceComment.COLUMN_INCIDENCE_COMMENT_ASSOCIATED_INCIDENCE +
                        " = INCIDENCIA._id AND INCIDENCIA._id = " +
                        uri.getLastPathSegment());
                break;
            case ACCESS_DEPARTMENT:
                queryBuilder.setTables("DEPARTAMENTO");
                break;

            case ACCESS_DEPARTMENT_ID:
                queryBuilder.setTables("DEPARTAMENTO");
                queryBuilder.appendWhere("_id="+uri.getLastPathSegment());
                break;
            // Joins each participant row to the department whose SOURCEIDDEPARTAMENTO equals the
            // DEPARTAMENTO column; with no selection every participant row with a known department
            // is returned.
            case ACCESS_DEPARTMENT_DETAIL_FROM_PARTICIPANTS_PROJECT:
                queryBuilder.setTables("DEPARTAMENTO,PARTICIPANTESPROYECTO");
                queryBuilder.appendWhere("DEPARTAMENTO.SOURCEIDDEPARTAMENTO=DEPARTAMENTO");
                break;
            case ACCESS_INCIDENCE_STATUS:
                queryBuilder.setTables("ESTADOINCIDENCIA");
                break;

            // Status routes filter on _idstatus only; any language restriction has to come from
            // the caller's selection.
            case ACCESS_INCIDENCE_STATUS_ID:
                queryBuilder.setTables("ESTADOINCIDENCIA");
                queryBuilder.appendWhere("_idstatus="+uri.getLastPathSegment());
                break;
            case ACCESS_ACTIVITY_STATUS:
                queryBuilder.setTables("ESTADOACTIVIDAD");
                break;

            case ACCESS_ACTIVITY_STATUS_ID:
                queryBuilder.setTables("ESTADOACTIVIDAD");
                queryBuilder.appendWhere("_idstatus=" +uri.getLastPathSegment());
                break;
            case ACCESS_PROJECT_STATUS:
                queryBuilder.setTables("ESTADOPROYECTO");
                break;
            case ACCESS_PROJECT_STATUS_ID:
                queryBuilder.setTables("ESTADOPROYECTO");
                queryBuilder.appendWhere("_idstatus=" +uri.getLastPathSegment());
                break;

            case ACCESS_EMPLACEMENT:
                queryBuilder.setTables("EMPLAZAMIENTO");
                break;
            case ACCESS_EMPLACEMENT_ID:
                queryBuilder.setTables("EMPLAZAMIENTO");
                queryBuilder.appendWhere("_id="+uri.getLastPathSegment());
                break;

            // Both ACTIVIDAD and EMPLAZAMIENTO have an _id column, so an unqualified _id in a
            // projection or selection on this route is ambiguous to SQLite.
            case ACCESS_EMPLACEMENT_BY_ACTIVITY:
                queryBuilder.setTables("ACTIVIDAD,EMPLAZAMIENTO");
                queryBuilder.appendWhere("EMPLAZAMIENTO.SOURCEIDEMP = ACTIVIDAD.EMPLAZAMIENTO" +
                        " AND ACTIVIDAD._id = "+ uri.getLastPathSegment());
                break;

            case ACCESS_PARTICIPANTS_ACTIVITY:
                queryBuilder.setTables("PARTICIPANTES_ACTIVITY");
                break;

            case ACCESS_PARTICIPANTS_ACTIVITY_ID:
                queryBuilder.setTables("PARTICIPANTES_ACTIVITY");
                queryBuilder.appendWhere("_id="+uri.getLastPathSegment());
                break;
            case ACCESS_PARTICIPANTS_ACTIVITY_BY_ACTIVITY_ID:
                queryBuilder.setTables("PARTICIPANTES_ACTIVITY");
                queryBuilder.appendWhere("ACTIVIDADASOCIADA="+uri.getLastPathSegment());
                break;

            case ACCESS_PARTICIPANTS_INCIDENCE:
                queryBuilder.setTables("PARTICIPANTESINCIDENCIA");
                break;

            case ACCESS_PARTICIPANTS_INCIDENCE_ID:
                queryBuilder.setTables("PARTICIPANTESINCIDENCIA");
                queryBuilder.appendWhere("_id="
                        +uri.getLastPathSegment());
                break;

            case ACCESS_PARTICIPANTS_INCIDENCE_BY_INCIDENCE_ID:
                queryBuilder.setTables("PARTICIPANTESINCIDENCIA");
                queryBuilder.appendWhere("INCIDENCIAASOCIADA="
                        +uri.getLastPathSegment());
                break;
            case ACCESS_PROJECT:
                queryBuilder.setTables("PROYECTOS");
                break;
            case ACCESS_PROJECT_ID:
                queryBuilder.setTables("PROYECTOS");
                queryBuilder.appendWhere("_id=" +uri.getLastPathSegment());
                break;
            // Joins projects with their participant rows whose BORRADO is 0 and with their state
            // row, so a project appears once per such participant.
            case ACCESS_PROJECT_DETAIL:
                queryBuilder.setTables("PROYECTOS,PARTICIPANTESPROYECTO,ESTADOPROYECTO");
                queryBuilder.appendWhere("PARTICIPANTESPROYECTO.BORRADO = 0 AND " +
                        "ESTADOPROYECTO._idstatus=PROYECTOS.ESTADOPROYECTO AND " +
                        "PARTICIPANTESPROYECTO.PROYECTO=PROYECTOS.SOURCEID AND " +
                        "PARTICIPANTESPROYECTO.BORRADO= 0 ");
                break;
            case ACCESS_PROJECT_PARTICIPANTS:
                queryBuilder.setTables("PARTICIPANTESPROYECTO");
                break;
            case ACCESS_PROJECT_PARTICIPANTS_ID:
                queryBuilder.setTables("PARTICIPANTESPROYECTO");
                queryBuilder.appendWhere("_id=" +uri.getLastPathSegment());
                break;
            case ACCESS_CUSTOM_TILES:
                queryBuilder.setTables("CAPASPERSONALIZADAS");
                break;
            // Activity documents are matched by source ids, not local ids; only undeleted
            // documents of undeleted activities pass, and the project test accepts an active
            // project or a project id absent from PROYECTOS. A NULL ACTIVIDAD.PROYECTO passes only
            // when PROYECTOS is empty, since both IN tests yield NULL otherwise.
            case ACCESS_NOTIFY_ACTIVITY_DOCUMENTS:
                queryBuilder.setTables("ACTIVIDAD,DOCUMENTOS_MULTIMEDIA");
                queryBuilder.appendWhere("DOCUMENTOS_MULTIMEDIA.CODACTIVIDADASOCIADASOURCE IS NOT NULL AND " +
                        "DOCUMENTOS_MULTIMEDIA.CODACTIVIDADASOCIADASOURCE = ACTIVIDAD.SOURCEID AND " +
                        "DOCUMENTOS_MULTIMEDIA.DOCUBORRADO = 0 AND " +
                        "ACTIVIDAD.FLAGBORRADO = 0 AND (" +
                        "ACTIVIDAD.PROYECTO IN ( SELECT PROYECTOS.SOURCEID FROM PROYECTOS WHERE PROYECTOS.ACTIVO= 1) OR " +
                        "ACTIVIDAD.PROYECTO NOT IN (SELECT PROYECTOS.SOURCEID FROM PROYECTOS))");
                break;
            // Same rules for incidence documents, matched on CODINCIDENCIAASOCIADASOURCE against
            // INCIDENCIA.SOURCEID.
            case ACCESS_NOTIFY_INCIDENT_DOCUMENTS:
                queryBuilder.setTables("INCIDENCIA,DOCUMENTOS_MULTIMEDIA");
                queryBuilder.appendWhere("DOCUMENTOS_MULTIMEDIA.CODINCIDENCIAASOCIADASOURCE IS NOT NULL AND " +
                        "DOCUMENTOS_MULTIMEDIA.CODINCIDENCIAASOCIADASOURCE = INCIDENCIA.SOURCEID AND " +
                        "DOCUMENTOS_MULTIMEDIA.DOCUBORRADO = 0 AND " +
                        "INCIDENCIA.FLAGBORRADO = 0 AND (" +
                        "INCIDENCIA.PROYECTO IN ( SELECT PROYECTOS.SOURCEID FROM PROYECTOS WHERE PROYECTOS.ACTIVO= 1) OR " +
                        "INCIDENCIA.PROYECTO NOT IN (SELECT PROYECTOS.SOURCEID FROM PROYECTOS))");
                break;
            // Participants are matched on INCIDENCIAASOCIADA against the incidence's SOURCEID,
            // with the same deletion and project tests as the document routes.
            case ACCESS_NOTIFY_INCIDENT_PARTICIPANTS:
                queryBuilder.setTables("INCIDENCIA,PARTICIPANTESINCIDENCIA");
                queryBuilder.appendWhere("PARTICIPANTESINCIDENCIA.INCIDENCIAASOCIADA IS NOT NULL AND " +
                        "INCIDENCIA.FLAGBORRADO = 0 AND " +
                        "PARTICIPANTESINCIDENCIA.INCIDENCIAASOCIADA = INCIDENCIA.SOURCEID AND (" +
                        "INCIDENCIA.PROYECTO IN ( SELECT PROYECTOS.SOURCEID FROM PROYECTOS WHERE PROYECTOS.ACTIVO= 1) OR " +
                        "INCIDENCIA.PROYECTO NOT IN (SELECT PROYECTOS.SOURCEID FROM PROYECTOS))");
                break;
            // The comment's associated-activity column is compared with an unqualified SOURCEID,
            // which SQLite resolves to whichever of the two tables has that column.
            case ACCESS_NOTIFY_ACTIVITY_COMMENTS:
                queryBuilder.setTables("ACTIVIDAD,"+
                        DBActivityComment.TABLE_ACTIVITY_COMMENT);
                queryBuilder.appendWhere(DBActivityComment.TABLE_ACTIVITY_COMMENT+"."+
                        DBActivityComment.COLUMN_ACTIVITY_COMMENT_ASSOCIATED_ACTIVITY+
                        " IS NOT NULL AND ACTIVIDAD.FLAGBORRADO = 0 AND "+
                        DBActivityComment.TABLE_ACTIVITY_COMMENT+"."+
                        DBActivityComment.COLUMN_ACTIVITY_COMMENT_ASSOCIATED_ACTIVITY +
                        " = SOURCEID AND (" +
                        "ACTIVIDAD.PROYECTO IN ( SELECT PROYECTOS.SOURCEID FROM PROYECTOS WHERE PROYECTOS.ACTIVO= 1) OR " +
                        "ACTIVIDAD.PROYECTO NOT IN (SELECT PROYECTOS.SOURCEID FROM PROYECTOS))");
                break;
            // The join uses the literal column CODINCIDENCIAASOCIADA_SOURCEID on the comment
            // table, while the IS NOT NULL test reads the associated-incidence column named by
            // DBIncidenceComment.
            case ACCESS_NOTIFY_INCIDENT_COMMENTS:
                queryBuilder.setTables("INCIDENCIA,"+
                        DBIncidenceComment.TABLE_INCIDENCE_COMMENT);
                queryBuilder.appendWhere(DBIncidenceComment.TABLE_INCIDENCE_COMMENT +"."+
                        DBIncidenceComment.COLUMN_INCIDENCE_COMMENT_ASSOCIATED_INCIDENCE+
                        " IS NOT NULL AND INCIDENCIA.FLAGBORRADO = 0 AND "+
                        DBIncidenceComment.TABLE_INCIDENCE_COMMENT+
                        ".CODINCIDENCIAASOCIADA_SOURCEID = SOURCEID AND (" +
                        "INCIDENCIA.PROYECTO IN ( SELECT PROYECTOS.SOURCEID FROM PROYECTOS WHERE PROYECTOS.ACTIVO= 1) OR " +
                        "INCIDENCIA.PROYECTO NOT IN (SELECT PROYECTOS.SOURCEID FROM PROYECTOS))");
                break;
            // Activity participants are matched on ACTIVIDADASOCIADA against ACTIVIDAD.SOURCEID,
            // with the same deletion and project tests.
            case ACCESS_NOTIFY_ACTIVITY_PARTICIPANTS:
                queryBuilder.setTables("ACTIVIDAD,PARTICIPANTES_ACTIVITY");
                queryBuilder.appendWhere("PARTICIPANTES_ACTIVITY.ACTIVIDADASOCIADA IS NOT NULL AND " +
                        "ACTIVIDAD.FLAGBORRADO = 0 AND " +
                        "PARTICIPANTES_ACTIVITY.ACTIVIDADASOCIADA = ACTIVIDAD.SOURCEID AND (" +
                        "ACTIVIDAD.PROYECTO IN ( SELECT PROYECTOS.SOURCEID FROM PROYECTOS WHERE PROYECTOS.ACTIVO= 1) OR " +
                        "ACTIVIDAD.PROYECTO NOT IN (SELECT PROYECTOS.SOURCEID FROM PROYECTOS))");
                break;
            case ACCESS_EVENTS:
                queryBuilder.setTables("EVENTO");
                break;
            case ACCESS_EVENT_ID:
                queryBuilder.setTables("EVENTO");
                queryBuilder.appendWhere("_id=" + uri.getLastPathSegment());
                break;
            case ACCESS_SEEN_EVENTS:
                queryBuilder.setTables("EVENTO_VISTO");
                break;
            case ACCESS_SEEN_EVENT_ID:
                queryBuilder.setTables("EVENTO_VISTO");
                queryBuilder.appendWhere("_id=" + uri.getLastPathSegment());
                break;
            case ACCESS_MENTIONED_DOCUMENTS:
                queryBuilder.setTables("MENCIONDOCUMENTOS");
                break;
            case ACCESS_MENTIONED_DOCUMENTS_ID:
                queryBuilder.setTables("MENCIONDOCUMENTOS");
                queryBuilder.appendWhere("_id=" + uri.getLastPathSegment());
                break;
            case ACCESS_MENTIONED_COMMENTS:
                queryBuilder.setTables("MENCIONCOMENTARIOS");
                break;
            case ACCESS_MENTIONED_COMMENTS_ID:
                queryBuilder.setTables("MENCIONCOMENTARIOS");
                queryBuilder.appendWhere("_id=" + uri.getLastPathSegment());
                break;
            case ACCESS_MENTIONED_CHATS:
                queryBuilder.setTables("MENCION_CHAT");
                break;
            case ACCESS_MENTIONED_CHATS_ID:
                queryBuilder.setTables("MENCION_CHAT");
                queryBuilder.appendWhere("_id=" + uri.getLastPathSegment());
                break;
            case ACCESS_WORK_ORDERS:
                queryBuilder.setTables("COSTE_PARTES_TRABAJO");
                break;
            case ACCESS_WORK_ORDER_ASSIGNED_MATERIALS:
                queryBuilder.setTables("COSTE_PARTES_MATERIAL");
                break;
            // Joins each assigned material to its work order, catalogue material, measure,
            // allocation and provider; here the provider comes from the assignment row itself, and
            // the path number is COSTE_PARTES_TRABAJO._id. An assignment missing any of those rows
            // is left out, since every join is an inner one.
            case ACCESS_WORK_ORDER_ASSIGNED_MATERIALS_LIST:
                queryBuilder.setTables("COSTE_PARTES_MATERIAL,COSTE_PARTES_TRABAJO,MATERIALES," +
                        "COSTE_IMPUTACIONES,COSTE_PROVEEDORES,COSTE_MEDIDAS");
                queryBuilder.appendWhere("COSTE_PARTES_MATERIAL.MATERIAL_SOURCE = MATERIALES.SOURCE_ID AND " +
                        "MATERIALES.ID_MEDIDAS = COSTE_MEDIDAS.SOURCE_ID AND " +
                        "COSTE_PARTES_MATERIAL.ID_IMPUTACION = COSTE_IMPUTACIONES.SOURCE_ID AND " +
                        "COSTE_PARTES_MATERIAL.ID_PROVEEDOR = COSTE_PROVEEDORES.SOURCE_ID AND " +
                        "COSTE_PARTES_MATERIAL.PARTE_LOCAL = COSTE_PARTES_TRABAJO._id AND " +
                        "COSTE_PARTES_TRABAJO._id="+uri.getLastPathSegment());
                break;
            case ACCESS_WORK_ORDER_ASSIGNED_PERSONNEL:
                queryBuilder.setTables("COSTE_PARTES_PERSONAL");
                break;
            // Same shape for personnel, but the measure and provider come from the PERSONAL
            // catalogue row, and the assignment links to PERSONAL through its MAQUINARIA_SOURCE
            // column.
            case ACCESS_WORK_ORDER_ASSIGNED_PERSONNEL_LIST:
                queryBuilder.setTables("COSTE_PARTES_PERSONAL,COSTE_PARTES_TRABAJO,PERSONAL," +
                        "COSTE_IMPUTACIONES,COSTE_PROVEEDORES,COSTE_MEDIDAS");
                queryBuilder.appendWhere("COSTE_PARTES_PERSONAL.MAQUINARIA_SOURCE = PERSONAL.SOURCE_ID AND " +
                        "PERSONAL.ID_MEDIDA = COSTE_MEDIDAS.SOURCE_ID AND " +
                        "COSTE_PARTES_PERSONAL.ID_IMPUTACION = COSTE_IMPUTACIONES.SOURCE_ID AND " +
                        "PERSONAL.ID_PROVEEDOR = COSTE_PROVEEDORES.SOURCE_ID AND " +
                        "COSTE_PARTES_PERSONAL.PARTE_LOCAL = COSTE_PARTES_TRABAJO._id AND " +
                        "COSTE_PARTES_TRABAJO._id="+uri.getLastPathSegment());
                break;
            case ACCESS_WORK_ORDER_ASSIGNED_MACHINERY:
                queryBuilder.setTables("COSTE_PARTES_MAQUINARIA");
                break;
            // Machinery assignments link to MAQUINARIA through MAQUINARIA_SOURCE and take measure
            // and provider from the catalogue row.
            case ACCESS_WORK_ORDER_ASSIGNED_MACHINERY_LIST:
                queryBuilder.setTables("COSTE_PARTES_MAQUINARIA,COSTE_PARTES_TRABAJO,MAQUINARIA," +
                        "COSTE_IMPUTACIONES,COSTE_PROVEEDORES,COSTE_MEDIDAS");
                queryBuilder.appendWhere("COSTE_PARTES_MAQUINARIA.MAQUINARIA_SOURCE = MAQUINARIA.SOURCE_ID AND " +
                        "MAQUINARIA.ID_MEDIDA = COSTE_MEDIDAS.SOURCE_ID AND " +
                        "COSTE_PARTES_MAQUINARIA.ID_IMPUTACION = COSTE_IMPUTACIONES.SOURCE_ID AND " +
                        "MAQUINARIA.ID_PROVEEDOR = COSTE_PROVEEDORES.SOURCE_ID AND " +
                        "COSTE_PARTES_MAQUINARIA.PARTE_LOCAL = COSTE_PARTES_TRABAJO._id AND " +
                        "COSTE_PARTES_TRABAJO._id="+uri.getLastPathSegment());
                break;
            case ACCESS_WORK_ORDER_PENDING_SIGNATURES:
                queryBuilder.setTables("COSTE_FIRMA_PARTICIPANTES");
                break;
            case ACCESS_WORK_ORDER_PROVIDERS:
                queryBuilder.setTables("COSTE_PROVEEDORES");
                break;
            case ACCESS_WORK_ORDER_PERSONNEL:
                queryBuilder.setTables("PERSONAL");
                break;
            case ACCESS_WORK_ORDER_MACHINERY:
                queryBuilder.setTables("MAQUINARIA");
                break;
            case ACCESS_WORK_ORDER_MATERIALS:
                queryBuilder.setTables("MATERIALES");
                break;
            case ACCESS_WORK_ORDER_MEASURES:
                queryBuilder.setTables("COSTE_MEDIDAS");
                break;
            case ACCESS_WORK_ORDER_ALLOCATIONS:
                queryBuilder.setTables("COSTE_IMPUTACIONES");
                break;
            case ACCESS_WORK_ORDER_PARTICIPANTS:
                queryBuilder.setTables("COSTE_PARTICIPANTES");
                break;
            case ACCESS_DOCUMENT_TAGS:
                queryBuilder.setTables("ETIQUETADOCUMENTOPROYECTO");
                break;
            // Routes that only update, such as the mention counters, have no query case and throw
            // here.
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        // groupBy and having are always null here; projection, selection, args and sort order come
        // straight from the caller.
        Cursor cursor = queryBuilder.query(database.getReadableDatabase(),
                projection, selection, selectionArgs, null,null, sortOrder);

        // The cursor observes this URI and its descendants, so an insert notified on ACTIVITY and
        // an update notified on ACTIVITY/17 both reload a cursor opened on ACTIVITY.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);

        return cursor;
    }

    /**
     * Applies ContentValues to the rows the route selects and returns the changed-row count. Plain
     * and id routes follow the same selection rules as delete; the mention routes instead run
     * fixed UPDATE statements through execSQL, which reports no count, so they return 0. A null
     * writable database yields -1, and unknown codes throw.
     */
    @Override
    public int update(@NonNull Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int rowsUpd = 0;
        String id;
        int uriType = sURIMatcher.match(uri);
        SQLiteDatabase sqlDB = database.getWritableDatabase();
        if(sqlDB == null) { return -1; }

        switch (uriType) {
            case ACCESS_INCIDENCE_COMMENT:
                rowsUpd = sqlDB.update(DBIncidenceComment.TABLE_INCIDENCE_COMMENT, values, selection, selectionArgs);
                break;
            case ACCESS_INCIDENCE_COMMENT_ID:
                id = uri.getLastPathSegment();
                if (TextUtils.isEmpty(selection)) {
                    rowsUpd = sqlDB.update(DBIncidenceComment.TABLE_INCIDENCE_COMMENT, values,
                            DBIncidenceComment.COLUMN_INCIDENCE_COMMENT_ID + "=" + id, null);
                } else {
                    rowsUpd = sqlDB.update(DBIncidenceComment.TABLE_INCIDENCE_COMMENT, values,
                            DBIncidenceComment.COLUMN_INCIDENCE_COMMENT_ID + "=" + id + " and " + selection, selectionArgs);
                }
                break;
            case ACCESS_ACTIVITY_COMMENT:
                rowsUpd = sqlDB.update(DBActivityComment.TABLE_ACTIVITY_COMMENT, values, selection, selectionArgs);
                break;
            case ACCESS_ACTIVITY_COMMENT_ID:
                id = uri.getLastPathSegment();
                if (TextUtils.isEmpty(selection)) {
                    rowsUpd = sqlDB.update(DBActivityComment.TABLE_ACTIVITY_COMMENT, values,
                            DBActivityComment.COLUMN_ACTIVITY_COMMENT_ID + "=" + id, null);
                } else {
                    rowsUpd = sqlDB.update(DBActivityComment.TABLE_ACTIVITY_COMMENT, values,
                            DBActivityComment.COLUMN_ACTIVITY_COMMENT_ID + "=" + id + " and " + selection, selectionArgs);
                }
                break;
            // NUMEROMENCIONES goes up by one on the row keyed by mentionKeyColumn, with the key
            // bound as a parameter; a NULL counter stays NULL, since NULL + 1 is NULL.
            case ACCESS_INCIDENCE_UPDATE_MENTION:
                sqlDB.execSQL("UPDATE INCIDENCIA SET NUMEROMENCIONES = NUMEROMENCIONES + 1"
                        + " WHERE " + mentionKeyColumn(values) + " = ?",
                        new Object[]{values.getAsString(mentionKeyColumn(values))});
                break;
            // The CASE floors the counter at zero: 3 becomes 2, 1 becomes 0 and 0 stays 0; a NULL
            // counter fails the > 0 test and is set to 0.
            case ACCESS_INCIDENCE_DECREASE_MENTION:
                sqlDB.execSQL("UPDATE INCIDENCIA SET NUMEROMENCIONES = (CASE WHEN "
                        + "NUMEROMENCIONES > 0 THEN NUMEROMENCIONES - 1 ELSE 0 END)"
                        + " WHERE " + mentionKeyColumn(values) + " = ?",
                        new Object[]{values.getAsString(mentionKeyColumn(values))});

                break;
            // Activity counters follow the same rules as the incidence ones above.
            case ACCESS_ACTIVITY_UPDATE_MENTION:
                sqlDB.execSQL("UPDATE ACTIVIDAD SET NUMEROMENCIONES = NUMEROMENCIONES + 1"
                        + " WHERE " + mentionKeyColumn(values) + " = ?",
                        new Object[]{values.getAsString(mentionKeyColumn(values))});
                break;
            case ACCESS_ACTIVITY_DECREASE_MENTION:
                sqlDB.execSQL("UPDATE ACTIVIDAD SET NUMEROMENCIONES = (CASE WHEN "
                        + "NUMEROMENCIONES > 0 THEN NUMEROMENCIONES - 1 ELSE 0 END)"
                        + " WHERE " + mentionKeyColumn(values) + " = ?",
                        new Object[]{values.getAsString(mentionKeyColumn(values))});
                break;

            // Keyed only on SOURCEID; without that key the bound value is null, "SOURCEID = NULL"
            // matches no row and nothing changes.
            case ACCESS_INCIDENCE_UPDATE_PENDING_MENTION:
                sqlDB.execSQL("UPDATE INCIDENCIA SET MENCIONPENDIENTE = MENCIONPENDIENTE + 1"
                        + " WHERE SOURCEID = ?",
                        new Object[]{values.getAsString("SOURCEID")});
                break;
            case ACCESS_ACTIVITY_UPDATE_PENDING_MENTION:
                sqlDB.execSQL("UPDATE ACTIVIDAD SET MENCIONPENDIENTE = MENCIONPENDIENTE + 1"
                        + " WHERE SOURCEID = ?",
                        new Object[]{values.getAsString("SOURCEID")});
                break;
            // When values carries _id it becomes an extra filter: values with _id=5 and selection
            // "FLAGNUEVO = 1" give "FLAGNUEVO = 1 AND _id = 5". Only a null selection counts as
            // absent here, and _id stays in values, so it is written back with its own value.
            case ACCESS_INCIDENCE:
                if(values.getAsLong("_id") != null){
                    rowsUpd = sqlDB.update("INCIDENCIA", values,
                            (selection == null)?"_id = "
                                    + values.getAsLong("_id"):
                                    selection + " AND _id = "
                                            + values.getAsLong("_id"), selectionArgs);
                }else{
                    rowsUpd = sqlDB.update("INCIDENCIA", values, selection, selectionArgs);
                }

                break;
            case ACCESS_INCIDENCE_ID:
                id = uri.getLastPathSegment();
                if (TextUtils.isEmpty(selection)) {
                    rowsUpd = sqlDB.update("INCIDENCIA", values,
                            "_id=" + id, null);
                } else {
                    rowsUpd = sqlDB.update("INCIDENCIA", values,
                            "_id=" + id + " and " + selection, selectionArgs);
                }
                break;

            case ACCESS_DEPARTMENT:
                rowsUpd = sqlDB.update("DEPARTAMENTO", values, selection, selectionArgs);
                break;
            case ACCESS_DEPARTMENT_ID:
                id = uri.getLastPathSegment();
                if (TextUtils.isEmpty(selection)) {
                    rowsUpd = sqlDB.update("DEPARTAMENTO", values,
                            "_id=" + id, null);
                } else {
                    rowsUpd = sqlDB.update("DEPARTAMENTO", values,
                            "_id=" + id + " and " + selection, selectionArgs);
                }
                break;
            case ACCESS_INCIDENCE_STATUS:
                rowsUpd = sqlDB.update("ESTADOINCIDENCIA", values, selection, selectionArgs);
                break;
            case ACCESS_INCIDENCE_STATUS_ID:
                id = uri.getLastPathSegment();
                if (TextUtils.isEmpty(selection)) {
                    rowsUpd = sqlDB.update("ESTADOINCIDENCIA", values,
                            "_idstatus=" + id, null);
                } else {
                    rowsUpd = sqlDB.update("ESTADOINCIDENCIA", values,
                            "_idstatus=" + id + " and " + selection, selectionArgs);
                }
                break;
            case ACCESS_EMPLACEMENT:
                rowsUpd = sqlDB.update("EMPLAZAMIENTO", values, selection, selectionArgs);
                break;
            case ACCESS_EMPLACEMENT_ID:
                id = uri.getLastPathSegment();
                if (TextUtils.isEmpty(selection)) {
                    rowsUpd = sqlDB.update("EMPLAZAMIENTO", values,
                            "_id=" + id, null);
                } else {
                    rowsUpd = sqlDB.update("EMPLAZAMIENTO", values,
                            "_id=" + id + " and " + selection, selectionArgs);
                }
                break;
            case ACCESS_ACTIVITY_STATUS:
                rowsUpd = sqlDB.update("ESTADOACTIVIDAD", values, selection, selectionArgs);
                break;

            // Like delete, this route pins language to R.string.locale next to the status id.
            case ACCESS_ACTIVITY_STATUS_ID:
                id = uri.getLastPathSegment();
                if (TextUtils.isEmpty(selection)) {
                    rowsUpd = sqlDB.update("ESTADOACTIVIDAD", values,
                            "_idstatus=" + id+" AND language = " +
                                    getContext().getString(R.string.locale), null);
                } else {
                    rowsUpd = sqlDB.update("ESTADOACTIVIDAD", values,
                            "_idstatus=" + id +
                                    " AND language = " +
                                    getContext().getString(R.string.locale)+ " and " + selection, selectionArgs);
                }
                break;
            case ACCESS_PROJECT_STATUS:
                rowsUpd = sqlDB.update("ESTADOPROYECTO",values,
                     selection,selectionArgs);
                break;
            // Project status updates filter on _idstatus only; delete on the same route also pins
            // the language.
            case ACCESS_PROJECT_STATUS_ID:
                id = uri.getLastPathSegment();
                if (TextUtils.isEmpty(selection)) {
                    rowsUpd = sqlDB.update("ESTADOPROYECTO", values,
                            "_idstatus=" + id, null);
                } else {
                    rowsUpd = sqlDB.update("ESTADOPROYECTO", values,
                            "_idstatus=" + id +
                                    " and " + selection, selectionArgs);
                }
                break;

            case ACCESS_PARTICIPANTS_ACTIVITY:
                rowsUpd = sqlDB.update("PARTICIPANTES_ACTIVITY", values, selection, selectionArgs);
                break;

            case ACCESS_PARTICIPANTS_ACTIVITY_ID:
                id = uri.getLastPathSegment();
                if (TextUtils.isEmpty(selection)) {
                    rowsUpd = sqlDB.update("PARTICIPANTES_ACTIVITY", values,
                            "_id=" + id, null);
                } else {
                    rowsUpd = sqlDB.update("PARTICIPANTES_ACTIVITY", values,
                            "_id=" + id + " and " + selection, selectionArgs);
                }
                break;
            // Updates every participant row of the activity in the path:
            // PARTICIPANTS_ACTIVITY/ACTIVITY/5 touches all rows with ACTIVIDADASOCIADA=5.
            case ACCESS_PARTICIPANTS_ACTIVITY_BY_ACTIVITY_ID:
                id = uri.getLastPathSegment();
                if (TextUtils.isEmpty(selection)) {
                    rowsUpd = sqlDB.update("PARTICIPANTES_ACTIVITY", values,
                            "ACTIVIDADASOCIADA=" + id, null);
                } else {
                    rowsUpd = sqlDB.update("PARTICIPANTES_ACTIVITY", values,
                            "ACTIVIDADASOCIADA=" + id + " and "
                                    + selection, selectionArgs);
                }
                break;

            case ACCESS_PARTICIPANTS_INCIDENCE:
                rowsUpd = sqlDB.update("PARTICIPANTESINCIDENCIA",
                        values, selection, selectionArgs);
                break;

            case ACCESS_PARTICIPANTS_INCIDENCE_ID:
                id = uri.getLastPathSegment();
                if (TextUtils.isEmpty(selection)) {
                    rowsUpd = sqlDB.update("PARTICIPANTESINCIDENCIA",
                            values,"_id=" + id, null);
                } else {
                    rowsUpd = sqlDB.update("PARTICIPANTESINCIDENCIA",
                            values,"_id=" + id + " and "
                                    + selection, selectionArgs);
                }
                break;

            case ACCESS_PARTICIPANTS_INCIDENCE_BY_INCIDENCE_ID:
                id = uri.getLastPathSegment();
                if (TextUtils.isEmpty(selection)) {
                    rowsUpd = sqlDB.update("PARTICIPANTESINCIDENCIA",
                            values,"INCIDENCIAASOCIADA=" + id, null);
                } else {
                    rowsUpd = sqlDB.update("PARTICIPANTESINCIDENCIA",
                            values,"INCIDENCIAASOCIADA=" + id + " and "
                                    + selection, selectionArgs);
                }
                break;

            case ACCESS_DOCUMENT:
                rowsUpd = sqlDB.update("DOCUMENTOS_MULTIMEDIA",
                        values, selection, selectionArgs);
                break;
            // Here the caller's selection comes first and the incidence filter follows: selection
            // "DOCUNUEVO = 1" with DOCUMENT/INCIDENCE/3 gives "DOCUNUEVO = 1 AND
            // CODINCIDENCIAASOCIADA=3".
            case ACCESS_DOCUMENT_PER_INCIDENCE:
                id = uri.getLastPathSegment();
                if (TextUtils.isEmpty(selection)) {
                    rowsUpd = sqlDB.update("DOCUMENTOS_MULTIMEDIA",
                            values,"CODINCIDENCIAASOCIADA="+id,
                            null);
                } else {
                    rowsUpd = sqlDB.update("DOCUMENTOS_MULTIMEDIA",
                            values, selection +" AND CODINCIDENCIAASOCIADA=" + id, selectionArgs);
                }
                break;

            case ACCESS_DOCUMENT_ID:
                id = uri.getLastPathSegment();
                if (TextUtils.isEmpty(selection)) {
                    rowsUpd = sqlDB.update("DOCUMENTOS_MULTIMEDIA", values,
                            "_id=" + id, null);
                } else {
                    rowsUpd = sqlDB.update("DOCUMENTOS_MULTIMEDIA", values,
                            "_id=" + id + " and " + selection, selectionArgs);
                }
                break;

            case ACCESS_MESSAGE:
                rowsUpd = sqlDB.update("MENSAJE", values, selection, selectionArgs);
                break;

            case ACCESS_MESSAGE_ID:
                id = uri.getLastPathSegment();
                if (TextUtils.isEmpty(selection)) {
                    rowsUpd = sqlDB.update("MENSAJE", values,
                            "_id=" + id, null);
                } else {
                    rowsUpd = sqlDB.update("MENSAJE", values,
                            "_id=" + id + " and " + selection, selectionArgs);
                }
                break;

            case ACCESS_ACTIVITY:
                rowsUpd = sqlDB.update("ACTIVIDAD", values, selection, selectionArgs);
                break;
            // This case and the highlighted id case notify inside the branch and again after the
            // switch, so observers of this URI receive two notifications per update.
            case ACCESS_ACTIVITY_ID:
                id = uri.getLastPathSegment();
                if (TextUtils.isEmpty(selection)){
                    rowsUpd = sqlDB.update("ACTIVIDAD",values,"_id="+id,null);
                }else{
                    rowsUpd = sqlDB.update("ACTIVIDAD",values,"_id="+id+" and "+selection,selectionArgs);
                }
                getContext().getContentResolver().notifyChange(uri, null);
                break;
            case ACCESS_ACTIVITY_HIGHLIGHTED:
                rowsUpd = sqlDB.update("ACTIVIDADDESTACADA", values, selection, selectionArgs);
                break;
            case ACCESS_ACTIVITY_HIGHLIGHTED_ID:
                id = uri.getLastPathSegment();
                if (TextUtils.isEmpty(selection)){
                    rowsUpd = sqlDB.update("ACTIVIDADDESTACADA",values,"_id="+id,null);
                }else{
                    rowsUpd = sqlDB.update("ACTIVIDADDESTACADA",values,"_id="+id+" and "+selection,selectionArgs);
                }
                getContext().getContentResolver().notifyChange(uri, null);
                break;
            case ACCESS_PROJECT:
                rowsUpd = sqlDB.update("PROYECTOS",values,selection,selectionArgs);
                break;
            case ACCESS_PROJECT_ID:
                id = uri.getLastPathSegment();
                if (TextUtils.isEmpty(selection)){
                    rowsUpd = sqlDB.update("PROYECTOS",values,"_id="+id,null);
                }else{
                    rowsUpd = sqlDB.update("PROYECTOS",values,"_id="+id+" and "+selection,selectionArgs);
                }
                break;
            case ACCESS_PROJECT_PARTICIPANTS:
                rowsUpd = sqlDB.update("PARTICIPANTESPROYECTO",values,selection,selectionArgs);
                break;
            case ACCESS_PROJECT_PARTICIPANTS_ID:
                id = uri.getLastPathSegment();
                if (TextUtils.isEmpty(selection)){
                    rowsUpd = sqlDB.update("PARTICIPANTESPROYECTO",values,
                            "_id="+id,null);
                }else{
                    rowsUpd = sqlDB.update("PARTICIPANTESPROYECTO",values,
                            "_id="+id+" and "
                                    +selection,selectionArgs);
                }
                break;
            case ACCESS_CUSTOM_TILES:
                rowsUpd = sqlDB.update("CAPASPERSONALIZADAS",values,selection,selectionArgs);
                break;
            case ACCESS_EVENTS:
                rowsUpd = sqlDB.update("EVENTO",values,selection,selectionArgs);
                break;
            case ACCESS_EVENT_ID:
                id = uri.getLastPathSegment();
                if (TextUtils.isEmpty(selection)){
                    rowsUpd = sqlDB.update("EVENTO",values,
                            "_id="+id,null);
                }else{
                    rowsUpd = sqlDB.update("EVENTO",values,
                            "_id="+id+" and "
                                    +selection,selectionArgs);
                }
                break;
            case ACCESS_SEEN_EVENTS:
                rowsUpd = sqlDB.update("EVENTO_VISTO",values,selection,selectionArgs);
                break;
            case ACCESS_SEEN_EVENT_ID:
                id = uri.getLastPathSegment();
                if (TextUtils.isEmpty(selection)){
                    rowsUpd = sqlDB.update("EVENTO_VISTO",values,
                            "_id="+id,null);
                }else{
                    rowsUpd = sqlDB.update("EVENTO_VISTO",values,
                            "_id="+id+" and "
                                    +selection,selectionArgs);
                }
                break;
            case ACCESS_MENTIONED_DOCUMENTS:
                rowsUpd = sqlDB.update("MENCIONDOCUMENTOS",values,
                        selection,selectionArgs);
                break;
            case ACCESS_MENTIONED_DOCUMENTS_ID:
                id = uri.getLastPathSegment();
                if (TextUtils.isEmpty(selection)){
                    rowsUpd = sqlDB.update("MENCIONDOCUMENTOS",values,
                            "_id="+id,null);
                }else{
                    rowsUpd = sqlDB.update("MENCIONDOCUMENTOS",values,
                            "_id="+id+" and "
                                    +selection,selectionArgs);
                }
                break;
            case ACCESS_MENTIONED_COMMENTS:
                rowsUpd = sqlDB.update("MENCIONCOMENTARIOS",values,
                        selection,selectionArgs);
                break;
            case ACCESS_MENTIONED_COMMENTS_ID:
                id = uri.getLastPathSegment();
                if (TextUtils.isEmpty(selection)){
                    rowsUpd = sqlDB.update("MENCIONCOMENTARIOS",values,
                            "_id="+id,null);
                }else{
                    rowsUpd = sqlDB.update("MENCIONCOMENTARIOS",values,
                            "_id="+id+" and "
                                    +selection,selectionArgs);
                }
                break;
            case ACCESS_MENTIONED_CHATS:
                rowsUpd = sqlDB.update("MENCION_CHAT",values,
                        selection,selectionArgs);
                break;
            case ACCESS_MENTIONED_CHATS_ID:
                id = uri.getLastPathSegment();
                if (TextUtils.isEmpty(selection)){
                    rowsUpd = sqlDB.update("MENCION_CHAT",values,
                            "_id="+id,null);
                }else{
                    rowsUpd = sqlDB.update("MENCION_CHAT",values,
                            "_id="+id+" and "
                                    +selection,selectionArgs);
                }
                break;
            // Work-order and catalogue tables are updated only by selection; they have no id
            // routes here.
            case ACCESS_WORK_ORDERS:
                rowsUpd = sqlDB.update("COSTE_PARTES_TRABAJO",values,
                        selection,selectionArgs);
                break;
            case ACCESS_WORK_ORDER_ASSIGNED_MATERIALS:
                rowsUpd = sqlDB.update("COSTE_PARTES_MATERIAL",values,
                        selection,selectionArgs);
                break;
            case ACCESS_WORK_ORDER_ASSIGNED_PERSONNEL:
                rowsUpd = sqlDB.update("COSTE_PARTES_PERSONAL",values,
                        selection,selectionArgs);
                break;
            case ACCESS_WORK_ORDER_ASSIGNED_MACHINERY:
                rowsUpd = sqlDB.update("COSTE_PARTES_MAQUINARIA",values,
                        selection,selectionArgs);
                break;
            case ACCESS_WORK_ORDER_PENDING_SIGNATURES:
                rowsUpd = sqlDB.update("COSTE_FIRMA_PARTICIPANTES",values,
                        selection,selectionArgs);
                break;
            case ACCESS_WORK_ORDER_PROVIDERS:
                rowsUpd = sqlDB.update("COSTE_PROVEEDORES",values,
                        selection,selectionArgs);
                break;
            case ACCESS_WORK_ORDER_PERSONNEL:
                rowsUpd = sqlDB.update("PERSONAL",values,
                        selection,selectionArgs);
                break;
            case ACCESS_WORK_ORDER_MACHINERY:
                rowsUpd = sqlDB.update("MAQUINARIA",values,
                        selection,selectionArgs);
                break;
            case ACCESS_WORK_ORDER_MATERIALS:
                rowsUpd = sqlDB.update("MATERIALES",values,
                        selection,selectionArgs);
                break;
            case ACCESS_WORK_ORDER_MEASURES:
                rowsUpd = sqlDB.update("COSTE_MEDIDAS",values,
                        selection,selectionArgs);
                break;
            case ACCESS_WORK_ORDER_ALLOCATIONS:
                rowsUpd = sqlDB.update("COSTE_IMPUTACIONES",values,
                        selection,selectionArgs);
                break;
            case ACCESS_WORK_ORDER_PARTICIPANTS:
                rowsUpd = sqlDB.update("COSTE_PARTICIPANTES",values,
                        selection,selectionArgs);
                break;
            // Tag rows are updated by selection; there is no id route for them.
            case ACCESS_DOCUMENT_TAGS:
                rowsUpd = sqlDB.update("ETIQUETADOCUMENTOPROYECTO",values,
                        selection,selectionArgs);
                break;
            // Codes with no update case, including the news, notify, joined and list routes, throw
            // before any notification.
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        // Notifies even when no row changed, including the counter routes whose count stays 0.
        getContext().getContentResolver().notifyChange(uri, null);
        return(rowsUpd);
    }

    /**
     * Chooses the key column for the mention counters: SOURCEID when values holds that key, even
     * with a null value, otherwise _id. Example: values {SOURCEID="A1"} give WHERE SOURCEID = ?,
     * values {_id=7} give WHERE _id = ?, and values with neither key bind null and update nothing.
     */
    private static String mentionKeyColumn(ContentValues values) {
        return values.containsKey("SOURCEID") ? "SOURCEID" : "_id";
    }

    //Definicones de tablas para el flujo de noticias
    private static class NewsStreamAccess {
        /**
         * NewsStreamAccess holds only SQL fragments for the news routes in query. doc_tables
         * starts from DOCUMENTOS_MULTIMEDIA, left-joins the document's activity (ACT_DOC) and
         * incidence (INC_DOC) by their local ids, then each parent's project by SOURCEID; a
         * document with only one parent gets NULLs under the other aliases.
         */
        static final String doc_tables =
                "DOCUMENTOS_MULTIMEDIA"
                        + " LEFT OUTER JOIN ACTIVIDAD ACT_DOC ON (ACT_DOC._id = DOCUMENTOS_MULTIMEDIA.CODACTIVIDADASOCIADA)"
                        + " LEFT OUTER JOIN INCIDENCIA INC_DOC ON (INC_DOC._id = DOCUMENTOS_MULTIMEDIA.CODINCIDENCIAASOCIADA)"
                        + " LEFT OUTER JOIN PROYECTOS PRO_ACT_DOC ON (PRO_ACT_DOC.SOURCEID = ACT_DOC.PROYECTO)"
                        + " LEFT OUTER JOIN PROYECTOS PRO_INC_DOC ON (PRO_INC_DOC.SOURCEID = INC_DOC.PROYECTO)";

        /**
         * A document passes when it is not deleted and at least one parent is undeleted in an
         * active project. Example: a document of an undeleted activity in an active project passes
         * even though its INC_DOC columns are NULL, because the NULL comparisons only make the
         * second branch fail. The flags are written as quoted text.
         */
        static final String document_selection =  "( ( ACT_DOC.FLAGBORRADO = '0' AND PRO_ACT_DOC.ACTIVO = '1' ) OR "
                + "(INC_DOC.FLAGBORRADO = '0' AND PRO_INC_DOC.ACTIVO = '1' ) ) AND "
                + "DOCUMENTOS_MULTIMEDIA.DOCUBORRADO = '0' ";

        public static final String[] computedColumnsOffsetForDocuments = {"DOCUMENTOS_MULTIMEDIA._id AS _id",
                "'DOCUMENTOS_MULTIMEDIA' AS NEWS_SOURCE_TABLE_COLUMN",
                "DOCUMENTOS_MULTIMEDIA.FECHADOCUMENTO AS NEWSDATE_COLUMN",
                "DOCUMENTOS_MULTIMEDIA.FECHADOCUMENTO AS NEWSDATE_SHOW_COLUMN",
                "'' AS NEWS_DESC_COlUMN",
                "DOCUMENTOS_MULTIMEDIA.RUTADOCUMENTO AS NEWS_TITLE_COlUMN",
                "DOCUMENTOS_MULTIMEDIA.DOCUBORRADO AS NEWS_DELETION_COLUMN",
                "DOCUMENTOS_MULTIMEDIA.DOCUNUEVO AS NEWS_NEW_COLUMN",
                "null AS NEWS_NEW_COLUMN",
                "INC_DOC._id AS NEWS_RELATED_INCIDENCE_ID_COLUMN",
                "INC_DOC.NOMBREINCIDENCIA AS NEWS_RELATED_INCIDENCE_TITLE_COLUMN",
                "ACT_DOC._id AS NEWS_RELATED_ACTIVITY_ID_COLUMN",
                "ACT_DOC.NOMBREACTIVIDAD AS NEWS_RELATED_ACTIVITY_TITLE_COLUMN",
                "DOCUMENTOS_MULTIMEDIA._id AS NEWS_SOURCE_ID_COLUMN",
                "DOCUMENTOS_MULTIMEDIA.AUTORDOCUMENTO"};
        //Definiciones de tablas para la tabla de incidencias
        static final String inc_news_tables = "INCIDENCIA LEFT OUTER JOIN PROYECTOS INC_PROJ ON "+
                "( INC_PROJ.SOURCEID = INCIDENCIA.PROYECTO)";

        /**
         * Incidences keep only rows whose project, joined as INC_PROJ by SOURCEID in
         * inc_news_tables, is active; an incidence with no matching project row has a NULL ACTIVO
         * and is left out.
         */
        static final String inc_news_selection =  " ( INC_PROJ.ACTIVO = '1' )";

        /**
         * One union arm's column list; UNION pairs columns by position and names them after the
         * first arm, so this array and computedColumnsOffsetForActivities must keep the same order
         * and count, 15 entries each.
         */
        static final String[] computedColumnsOffsetForIncidences =
                {"INCIDENCIA._id AS _id",
                        "'INCIDENCIA' AS NEWS_SOURCE_TABLE_COLUMN",
                        "INCIDENCIA.GENERALTIMESTAMP AS NEWSDATE_COLUMN",
                        "INCIDENCIA.FECHAREGISTRO AS NEWSDATE_SHOW_COLUMN",
                        "INCIDENCIA.DESCINCIDENCIA AS NEWS_DESC_COlUMN",
                        "INCIDENCIA.NOMBREINCIDENCIA AS NEWS_TITLE_COlUMN",
                        "INCIDENCIA.FLAGBORRADO AS NEWS_DELETION_COLUMN",
                        "INCIDENCIA.FLAGACTUALIZADO AS NEWS_NEW_COLUMN",
                        "INCIDENCIA.FLAGNUEVO AS NEWS_NEW_COLUMN",
                        "null AS NEWS_RELATED_INCIDENCE_ID_COLUMN",
                        "null AS NEWS_RELATED_INCIDENCE_TITLE_COLUMN",
                        "null AS NEWS_RELATED_ACTIVITY_ID_COLUMN",
                        "null AS NEWS_RELATED_ACTIVITY_TITLE_COLUMN",
                        "INCIDENCIA._id AS NEWS_SOURCE_ID_COLUMN",
                        "INCIDENCIA.IDUSUARIOMODIFICADOR AS NEWS_ID_AUTHOR_COLUMN"};

        //Definiciones de tablas para la tabla de actividades
        static final String act_news_tables = "ACTIVIDAD LEFT OUTER JOIN PROYECTOS ACT_PROJ ON ( "+
                "ACT_PROJ.SOURCEID = ACTIVIDAD.PROYECTO)";

        /**
         * Activities keep only rows whose project, joined as ACT_PROJ in act_news_tables, is
         * active, with the same NULL outcome for a missing project row.
         */
        static final String act_news_selection = " ( ACT_PROJ.ACTIVO = '1' )";

        /**
         * First arm of the main news union, so its aliases name the result columns; the
         * related-item columns are NULL because activities and incidences are themselves the news
         * items.
         */
        static final String[] computedColumnsOffsetForActivities = {
                "ACTIVIDAD._id AS _id",
                "'ACTIVIDAD' AS NEWS_SOURCE_TABLE_COLUMN",
                "ACTIVIDAD.GENERALTIMESTAMP AS NEWSDATE_COLUMN",
                "ACTIVIDAD.FECHAREGISTRO AS NEWSDATE_SHOW_COLUMN",
                "ACTIVIDAD.COMENTARIO AS NEWS_DESC_COlUMN",
                "ACTIVIDAD.NOMBREACTIVIDAD AS NEWS_TITLE_COlUMN",
                "ACTIVIDAD.FLAGBORRADO AS NEWS_DELETION_COLUMN",
                "ACTIVIDAD.FLAGACTUALIZADO AS NEWS_NEW_COLUMN",
                "ACTIVIDAD.FLAGNUEVO AS NEWS_NEW_COLUMN",
                "null AS NEWS_RELATED_INCIDENCE_ID_COLUMN",
                "null AS NEWS_RELATED_INCIDENCE_TITLE_COLUMN",
                "null AS NEWS_RELATED_ACTIVITY_ID_COLUMN",
                "null AS NEWS_RELATED_ACTIVITY_TITLE_COLUMN",
                "ACTIVIDAD._id AS NEWS_SOURCE_ID_COLUMN",
                "ACTIVIDAD.IDUSUARIOMODIFICADOR AS NEWS_ID_AUTHOR_COLUMN"};
        /**
         * Joins each activity comment to its activity by local id as ACT_COM and to that
         * activity's project as PROJ_COM_ACT, both as left joins so the selection can test their
         * flags.
         */
        static final String act_comment_news_tables = DBActivityComment.TABLE_ACTIVITY_COMMENT +
                " LEFT OUTER JOIN ACTIVIDAD ACT_COM ON ( ACT_COM._id = "+
                DBActivityComment.TABLE_ACTIVITY_COMMENT+"."+DBActivityComment.COLUMN_ACTIVITY_COMMENT_ASSOCIATED_ACTIVITY_LOCAL+")" +
                " LEFT OUTER JOIN PROYECTOS PROJ_COM_ACT ON ( PROJ_COM_ACT.SOURCEID = ACT_COM.PROYECTO) ";

        /**
         * Keeps undeleted comments of undeleted activities in active projects; a comment whose
         * activity or project row is missing fails, because its NULL flags do not equal the quoted
         * values.
         */
        static final String act_comment_news_selection = " ( ACT_COM.FLAGBORRADO = '0' AND "
                +DBActivityComment.TABLE_ACTIVITY_COMMENT+"."+DBActivityComment.COLUMN_ACTIVITY_COMMENT_DELETED+" = '0' AND "+
                "PROJ_COM_ACT.ACTIVO = '1' )";

        /**
         * Second arm of the comments union: the comment text fills the description, the associated
         * user fills the title column, and the related-activity columns carry the parent's id and
         * name.
         */
        static final String[] computedColumnsOffsetForCommentActivities =   {
                DBActivityComment.TABLE_ACTIVITY_COMMENT+"."+DBActivityComment.COLUMN_ACTIVITY_COMMENT_ID +" AS _id",
                "'"+DBActivityComment.TABLE_ACTIVITY_COMMENT+"' AS NEWS_SOURCE_TABLE_COLUMN",
                DBActivityComment.TABLE_ACTIVITY_COMMENT+"."+DBActivityComment.COLUMN_ACTIVITY_COMMENT_TIME_UPDATED +" AS NEWSDATE_COLUMN",
                DBActivityComment.TABLE_ACTIVITY_COMMENT+"."+DBActivityComment.COLUMN_ACTIVITY_COMMENT_TIME_UPDATED+
                        " AS NEWSDATE_SHOW_COLUMN",
                DBActivityComment.TABLE_ACTIVITY_COMMENT+"."+DBActivityComment.COLUMN_ACTIVITY_COMMENT_CONTENT+" AS NEWS_DESC_COlUMN",
                DBActivityComment.TABLE_ACTIVITY_COMMENT+"."+DBActivityComment.COLUMN_ACTIVITY_COMMENT_ASSOCIATED_USER +" AS NEWS_TITLE_COlUMN",
                DBActivityComment.TABLE_ACTIVITY_COMMENT+"."+DBActivityComment.COLUMN_ACTIVITY_COMMENT_DELETED  +" AS NEWS_DELETION_COLUMN",
                DBActivityComment.TABLE_ACTIVITY_COMMENT+"."+DBActivityComment.COLUMN_ACTIVITY_COMMENT_UPDATED +" AS NEWS_NEW_COLUMN",
                DBActivityComment.TABLE_ACTIVITY_COMMENT+"."+DBActivityComment.COLUMN_ACTIVITY_COMMENT_NEW +" AS NEWS_NEW_COLUMN",
                "null AS NEWS_RELATED_INCIDENCE_ID_COLUMN",
                "null AS NEWS_RELATED_INCIDENCE_TITLE_COLUMN",
                "ACT_COM._id AS NEWS_RELATED_ACTIVITY_ID_COLUMN",
                "ACT_COM.NOMBREACTIVIDAD AS NEWS_RELATED_ACTIVITY_TITLE_COLUMN",
                DBActivityComment.TABLE_ACTIVITY_COMMENT+"._id AS NEWS_SOURCE_ID_COLUMN",
                "null AS NEWS_ID_AUTHOR_COLUMN"};

        /**
         * Mirror of the activity comment joins for incidence comments, aliased INC_COM and
         * PROJ_COM_INC, joining the comment's associated-incidence column to INCIDENCIA._id.
         */
        static final String inc_comment_news_tables = DBIncidenceComment.TABLE_INCIDENCE_COMMENT+
                " LEFT OUTER JOIN INCIDENCIA INC_COM ON ( INC_COM._id = "+
                DBIncidenceComment.TABLE_INCIDENCE_COMMENT+"."+
                DBIncidenceComment.COLUMN_INCIDENCE_COMMENT_ASSOCIATED_INCIDENCE+")" +
                "  LEFT OUTER JOIN PROYECTOS PROJ_COM_INC ON (  PROJ_COM_INC.SOURCEID = INC_COM.PROYECTO ) ";

        /**
         * Same three tests as the activity comment filter, on the incidence side.
         */
        static final String inc_comment_news_selection = " ( INC_COM.FLAGBORRADO = '0' AND "
                +DBIncidenceComment.TABLE_INCIDENCE_COMMENT+'.'+DBIncidenceComment.COLUMN_INCIDENCE_COMMENT_DELETED+" = '0' AND "+
                "PROJ_COM_INC.ACTIVO = '1' )";

        /**
         * First arm of the comments union, so its aliases name that result; it fills the
         * related-incidence columns where the activity arm fills the related-activity ones,
         * keeping the positions aligned.
         */
        static final String[] computedColumnsOffsetForCommentIncidences = {
                DBIncidenceComment.TABLE_INCIDENCE_COMMENT+"."+
                        DBIncidenceComment.COLUMN_INCIDENCE_COMMENT_ID +" AS _id",
                "'"+DBIncidenceComment.TABLE_INCIDENCE_COMMENT+"' AS NEWS_SOURCE_TABLE_COLUMN",
                DBIncidenceComment.TABLE_INCIDENCE_COMMENT+"."+
                        DBIncidenceComment.COLUMN_INCIDENCE_COMMENT_TIME_UPDATED +" AS NEWSDATE_COLUMN",
                DBIncidenceComment.TABLE_INCIDENCE_COMMENT+"."+
                        DBIncidenceComment.COLUMN_INCIDENCE_COMMENT_TIME_UPDATED+
                        " AS NEWSDATE_SHOW_COLUMN",
                DBIncidenceComment.TABLE_INCIDENCE_COMMENT+"."+
                        DBIncidenceComment.COLUMN_INCIDENCE_COMMENT_CONTENT+
                        " AS NEWS_DESC_COlUMN",
                DBIncidenceComment.TABLE_INCIDENCE_COMMENT+"."+
                        DBIncidenceComment.COLUMN_INCIDENCE_COMMENT_ASSOCIATED_USER +
                        " AS NEWS_TITLE_COlUMN",
                DBIncidenceComment.TABLE_INCIDENCE_COMMENT+"."+
                        DBIncidenceComment.COLUMN_INCIDENCE_COMMENT_DELETED  +" AS NEWS_DELETION_COLUMN",
                DBIncidenceComment.TABLE_INCIDENCE_COMMENT+"."+
                        DBIncidenceComment.COLUMN_INCIDENCE_COMMENT_UPDATED +" AS NEWS_NEW_COLUMN",
                DBIncidenceComment.TABLE_INCIDENCE_COMMENT+"."+
                        DBIncidenceComment.COLUMN_INCIDENCE_COMMENT_NEW +" AS NEWS_NEW_COLUMN",
                "INC_COM._id AS NEWS_RELATED_INCIDENCE_ID_COLUMN",
                "INC_COM.NOMBREINCIDENCIA AS NEWS_RELATED_INCIDENCE_TITLE_COLUMN",
                "null AS NEWS_RELATED_ACTIVITY_ID_COLUMN",
                "null AS NEWS_RELATED_ACTIVITY_TITLE_COLUMN",
                DBIncidenceComment.TABLE_INCIDENCE_COMMENT+"._id AS NEWS_SOURCE_ID_COLUMN",
                "null AS NEWS_ID_AUTHOR_COLUMN"};

    }
}
