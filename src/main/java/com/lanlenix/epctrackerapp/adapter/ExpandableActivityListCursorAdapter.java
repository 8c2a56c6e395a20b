/*
 * Shows activities as a two-level expandable list. The group cursor given to the constructor
 * supplies the top-level rows. When multi-level mode is on, each group's children are queried
 * through the content resolver and cached by parent _id. getGroupView and getChildView move the
 * matching cursor to the requested position, create a row view and holder when no recycled view is
 * given, and then bind text, counters, colors and the author. Each group's expanded flag lives in
 * a boolean array that getGroupView replays onto the list and that the children counter toggles
 * when tapped. Author profiles come from a cache or from a background task that fills the row only
 * if it still shows the same author.
 */
package com.lanlenix.epctrackerapp.adapter;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.CursorTreeAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import androidx.core.content.ContextCompat;

import com.lanlenix.epctrackerapp.R;
import com.lanlenix.epctrackerapp.providers.EPCTrackerContentProvider;
import com.lanlenix.epctrackerapp.sqlite.DBActivity;
import com.lanlenix.epctrackerapp.sqlite.DBActivityComment;
import com.lanlenix.epctrackerapp.sqlite.DBParticipantsActivity;
import com.lanlenix.epctrackerapp.utils.DateFormat;
import com.lanlenix.epctrackerapp.utils.UtilUsuario;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Group rows and child rows use separate layouts and separate new and bind methods, but both use
 * ViewActivityholder. Only group holders resolve the project name, custom status color and
 * children-count columns.
 */
public class ExpandableActivityListCursorAdapter extends CursorTreeAdapter {

    private static final String TAG = "ActListCursorAdapter";
    /**
     * Created once from the constructor's context and reused by newGroupView and newChildView for
     * every row inflation.
     */
    private final LayoutInflater mInflater;
    /**
     * Used for drawables, colors, strings, the content resolver and the locale selection argument.
     * getGroupView and getChildView also pass it as the context argument to the new and bind
     * methods.
     */
    private Context mContext;
    /**
     * Read only when getChildrenCursor builds a new query. When true, the last selection argument
     * must be strictly exceeded rather than just reached.
     */
    private boolean mFilterMentions;
    /**
     * Read only when getChildrenCursor builds a new query. When true, it turns the highlight
     * condition from a "<=" test into an "=" test.
     */
    private boolean mFilterHighlight;
    /**
     * When false, getChildrenCursor returns null for every group, so getChildrenCount reports 0
     * and no group has children.
     */
    private boolean mMultiLevel;
    /**
     * Incremented by every group or child view created, so each holder gets a distinct identifier
     * starting at 0. mLoadingRows tracks holders by this identifier.
     */
    private int mCurrentIdentifier;
    /**
     * Identifiers of holders with a ProfileImageTask in flight. The task's onPreExecute adds the
     * identifier and its onPostExecute removes it. A holder that launched two tasks is listed
     * twice until both finish.
     */
    private List<Integer> mLoadingRows;
    /**
     * Loader used by ProfileImageTask. It stays null if its constructor threw, and then every
     * background load returns null and rows keep the placeholder picture.
     */
    private MyContact contact;
    /**
     * Child cursors keyed by parent _id. The adapter owns them and closes them only in
     * clearChildrenCursor. An entry may hold null when the content resolver query returned null.
     */
    private Map<Long, Cursor> mChildrenCursor = new HashMap<>();
    /**
     * Expanded flag per group position. It can be null, either from the constructor argument or
     * after resetGroups, until the next getGroupView allocates it. It grows whenever a larger
     * position is drawn.
     */
    private boolean mExpandedGroups[];

    /**
     * The expandedGroups array is stored by reference, not copied, so the caller and the adapter
     * see the same flags.
     */
    public ExpandableActivityListCursorAdapter(Context mContext, Cursor c, boolean filterMentions, boolean filterHighlight, boolean multiChildren, boolean[] expandedGroups) {
        // Passing true for autoRequery makes CursorTreeAdapter requery the group cursor when its
        // content changes.
        super(c, mContext, true);

        Log.v(TAG, "ActivityListCursorAdapter");

        this.mInflater = LayoutInflater.from(mContext);
        this.mContext = mContext;
        this.mLoadingRows = new ArrayList<>();
        this.mCurrentIdentifier = 0;
        this.mFilterMentions = filterMentions;
        this.mFilterHighlight = filterHighlight;
        this.mMultiLevel = multiChildren;
        this.mExpandedGroups = expandedGroups;

        // A failure while building the contact helper is logged and swallowed, so the adapter
        // still works, only without profile loading.
        try {
            contact = new MyContact(mContext);
        } catch (Exception e) {
            Log.d(TAG, e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Sets the filter mentions
     */
    public void setFilterMentions(boolean mFilterMentions) {
        // Only stores the flag. No query or notify call follows in this setter.
        this.mFilterMentions = mFilterMentions;
    }

    /**
     * Sets the filter highlight
     */
    public void setFilterHighlight(boolean mFilterHighlight) {
        // Only stores the flag. No query or notify call follows in this setter.
        this.mFilterHighlight = mFilterHighlight;
    }

    /**
     * Returns the (cached) cursor with the child activities of the given parent
     */
    @Override
    protected Cursor getChildrenCursor(Cursor cursor) {

        // A group whose _id is null, or any group when multi-level mode is off, gets null. Callers
        // such as getChildrenCount treat null as zero children.
        if (!cursor.isNull(cursor.getColumnIndexOrThrow("_id")) && mMultiLevel) {

            Long parentId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
            // Cached cursors are keyed by parent _id. One is reused whenever it is open, even
            // when it has no rows; a closed one is queried again and its map entry
            // replaced. Because of the cache, a change of filter flags only reaches children
            // queried afterwards, or all of them once clearChildrenCursor empties the map.
            if (mChildrenCursor.containsKey(parentId)) {
                Cursor childCursor = mChildrenCursor.get(parentId);
                if (childCursor != null && !childCursor.isClosed()) {
                    // Rewinds the reused cursor so it always comes back on its first row
                    // (moveToFirst is false if it is empty), whatever child position was bound
                    // last.
                    childCursor.moveToFirst();
                    return childCursor;
                }

            }


            // Besides plain columns, four subqueries count rows in the multimedia document and
            // comment tables that are not marked deleted for this activity. One count of each pair
            // keeps only rows flagged new. TOTAL_CHATS counts MENSAJE rows matching either
            // SOURCEID or the local _id. These aliases must match the names the new and bind
            // methods look up.
            String[] projection = new String[]{"ACTIVIDAD._id",
                        "(SELECT " +
                        "COUNT(*) FROM " +
                        "DOCUMENTOS_MULTIMEDIA" +
                        " WHERE " +
                        "DOCUMENTOS_MULTIMEDIA.CODACTIVIDADASOCIADA" +
                        " = " +
                        "ACTIVIDAD._id" +
                        " AND " +
                        "DOCUMENTOS_MULTIMEDIA.DOCUNUEVO" +
                        " = 1" +
                        " AND " +
                        "DOCUMENTOS_MULTIMEDIA.DOCUBORRADO" +
                        " = 0)" +
                        " AS DOC_COUNT",
                        "(SELECT " +
                        "COUNT(*) FROM " +
                        "DOCUMENTOS_MULTIMEDIA" +
                        " WHERE " +
                        "DOCUMENTOS_MULTIMEDIA.CODACTIVIDADASOCIADA" +
                        " = " +
                        "ACTIVIDAD._id" +
                        " AND " +
                        "DOCUMENTOS_MULTIMEDIA.DOCUBORRADO" +
                        " = 0)" +
                        " AS DOC_TOTAL_COUNT",
                        "(SELECT " +
                        "COUNT(*) FROM " +
                        DBActivityComment.TABLE_ACTIVITY_COMMENT +
                        " WHERE " +
                        DBActivityComment.TABLE_ACTIVITY_COMMENT + "." +
                        DBActivityComment.COLUMN_ACTIVITY_COMMENT_ASSOCIATED_ACTIVITY_LOCAL +
                        " = " +
                        "ACTIVIDAD._id" +
                        " AND " +
                        DBActivityComment.TABLE_ACTIVITY_COMMENT + "." +
                        DBActivityComment.COLUMN_ACTIVITY_COMMENT_NEW +
                        " = 1" +
                        " AND " +
                        DBActivityComment.TABLE_ACTIVITY_COMMENT + "." +
                        DBActivityComment.COLUMN_ACTIVITY_COMMENT_DELETED +
                        " = 0)" +
                        " AS COM_COUNT",
                        "(SELECT " +
                        "COUNT(*) FROM " +
                        DBActivityComment.TABLE_ACTIVITY_COMMENT +
                        " WHERE " +
                        DBActivityComment.TABLE_ACTIVITY_COMMENT + "." +
                        DBActivityComment.COLUMN_ACTIVITY_COMMENT_ASSOCIATED_ACTIVITY_LOCAL +
                        " = " +
                        "ACTIVIDAD._id" +
                        " AND " +
                        DBActivityComment.TABLE_ACTIVITY_COMMENT + "." +
                        DBActivityComment.COLUMN_ACTIVITY_COMMENT_DELETED +
                        " = 0)" +
                        " AS COM_TOTAL_COUNT",
                        "ACTIVIDAD.NOMBREACTIVIDAD",
                        "ACTIVIDAD.RESPONSABLE",
                        "ACTIVIDAD.MENSAJESPENDIENTES",
                        "(SELECT " +
                        "COUNT(*) FROM " +
                        "MENSAJE" +
                        " WHERE " +
                        "(" +
                        "MENSAJE.CODACTIVIDAD" +
                        " = " +
                        "ACTIVIDAD.SOURCEID" +
                        " OR " +
                        "MENSAJE.CODACTIVIDADLOCAL" +
                        " = " +
                        "ACTIVIDAD._id" +
                        ")" +
                        ")" +
                        " AS TOTAL_CHATS",
                        "ACTIVIDAD.DEPARTAMENTO",
                        "ACTIVIDAD.ESTADO",
                        "ACTIVIDAD.FECHAINICIO",
                        "ACTIVIDAD.FECHAFIN",
                        "ACTIVIDAD.FLAGNUEVO",
                        "ACTIVIDAD.FLAGACTUALIZADO",
                        "ACTIVIDAD.PROYECTO",
                        "ACTIVIDAD.CODINCIDENCIAASOCIADA",
                        "ACTIVIDAD.NUMEROMENCIONES",
                        "ACTIVIDAD.MENCIONPENDIENTE",
                        "ACTIVIDAD.ACTIVIDADDESTACADA",
                        "ESTADOACTIVIDAD.DESCESTADOACTIVIDAD",
                        "ESTADOACTIVIDAD.PERSONALIZADO",
                        "ESTADOACTIVIDAD.COLOR",
                        "DEPARTAMENTO.NOMBREDEPARTAMENTO"
                };

                //WHERE clause about filter
                String selectClause;
                // The placeholders in order are FLAGBORRADO, language, two _idstatus exclusions,
                // ACTIVIDADDESTACADA, and then the NUMEROMENCIONES test appended below. The six
                // selection arguments passed to query are bound in exactly this order.
                if (mFilterHighlight) {
                    // Compared with the fifth argument "1", this keeps only rows whose
                    // ACTIVIDADDESTACADA equals 1.
                    selectClause = "ACTIVIDAD.FLAGBORRADO" +
                        " = ? AND " +
                        "ESTADOACTIVIDAD.language" +
                        " = ? AND " +
                        "ESTADOACTIVIDAD._idstatus" +
                        " <> ? AND " +
                        "ESTADOACTIVIDAD._idstatus" +
                        " <> ? " +
                        " AND " +
                        "ACTIVIDADDESTACADA" +
                        " = ?";
                } else {
                    // Compared with the same "1", this keeps rows whose ACTIVIDADDESTACADA is 1 or
                    // lower, for example both 0 and 1.
                    selectClause = "ACTIVIDAD.FLAGBORRADO"
                        + " = ? AND " +
                        "ESTADOACTIVIDAD.language" +
                        " = ? AND " +
                        "ESTADOACTIVIDAD._idstatus" +
                        " <> ? AND " +
                        "ESTADOACTIVIDAD._idstatus" +
                        " <> ? " +
                        " AND " +
                        "ACTIVIDADDESTACADA" +
                        " <= ?";
                }

                //Filter the mentions if it's necessary
                if (mFilterMentions) {
                    // Against the final argument "0", this keeps only rows with at least one
                    // mention. For example, 3 passes and 0 does not.
                    selectClause = selectClause + " AND " +
                        "NUMEROMENCIONES" +
                        " > ?";
                } else {
                    // Against the same "0", this keeps every row whose mention count is zero or
                    // more.
                    selectClause = selectClause + " AND " +
                        "NUMEROMENCIONES" +
                        " >= ?";
                }

                //ORDER BY
                String orderStatement = "FLAGACTUALIZADO DESC," +
                    "ACTIVIDAD.GENERALTIMESTAMP" + " DESC, " +
                    "ACTIVIDAD." +
                    DBActivity.COLUMN_ACTIVITY_CREATION_DATE + " DESC ";

                // The parent id becomes the last path segment, so parent 42 yields the from-parent
                // URI ending in /42.
                Uri mCurrentActivityUri =
                    ContentUris.withAppendedId(EPCTrackerContentProvider.CONTENT_URI_ACTIVITY_FROM_PARENT, parentId);

                // Bound arguments: "0" for FLAGBORRADO, the locale string resource for language,
                // "7" and "6" as excluded status ids, "1" for the highlight test and "0" for the
                // mention test. Results are sorted by FLAGACTUALIZADO, then GENERALTIMESTAMP, then
                // creation date, each descending. An updated child therefore precedes a
                // non-updated one whatever their timestamps.
                Cursor childrenCursor = mContext.getContentResolver().query(
                    mCurrentActivityUri,
                    projection,
                    selectClause,
                    new String[]{"0", mContext.getString(R.string.locale), "7", "6", "1", "0"},
                    orderStatement);

                // Add it in the Map
                mChildrenCursor.put(parentId, childrenCursor);


                // The caller receives the same instance that the map keeps. It must not close it
                // itself, because a later call would hand back a closed cursor only to requery it.
                return childrenCursor;

        } else {
            return null;
        }
    }

    /**
     * Overridden so the stored expansion state can be pushed into the list before binding. The
     * parent must be an ExpandableListView because of the cast below.
     */
    @Override
    public View getGroupView(int groupPosition, boolean isExpanded,
                             View convertView, ViewGroup parent) {
        // bindGroupView reads whatever row the group cursor is on, so this move must happen first.
        // An out-of-range position throws instead of binding a wrong row.
        if (!getCursor().moveToPosition(groupPosition)) {
            throw new IllegalStateException("couldn't move cursor to position " + groupPosition);
        }
        View v;
        if (convertView == null) {
            v = newGroupView(mContext, getCursor(), isExpanded, parent);
        } else {
            v = convertView;
        }
        // Allocated lazily with all groups collapsed, sized to the current group count.
        if (mExpandedGroups == null) {
            mExpandedGroups = new boolean[getGroupCount()];
        }
        // For example, an array of length 3 and group position 5 give a new array of length 6.
        // Flags 0 to 2 are copied and flags 3 to 5 start as false.
        if (groupPosition >= mExpandedGroups.length) {
            boolean tempGroups[] = new boolean[groupPosition + 1];
            System.arraycopy(mExpandedGroups, 0, tempGroups, 0, mExpandedGroups.length);
            mExpandedGroups = tempGroups;
        }

        // Each time a group row is built, the list is forced into the stored state, so the array
        // rather than the list decides expansion. A state change made only on the list would be
        // undone here.
        ExpandableListView expListView= (ExpandableListView) parent;
        if (mExpandedGroups[groupPosition]) {
            expListView.expandGroup(groupPosition);
        } else {
            expListView.collapseGroup(groupPosition);
        }

        // This runs after the array has been sized, because bindGroupView indexes mExpandedGroups
        // with the group position.
        bindGroupView(v, mContext, getCursor(), isExpanded);
        return v;
    }



    /**
     * The next getGroupView allocates a new all-collapsed array sized to the current group count.
     * Until then getExpandedGroups returns null.
     */
    public void resetGroups() {
        mExpandedGroups = null;
    }

    /**
     * Set up the outer layout for various external views
     */
    @Override
    protected View newGroupView(Context context, Cursor cursor, boolean isExpanded,
                                final ViewGroup parent) {

        // attachToRoot is false because the list view adds the row itself.
        final View parentView = mInflater.inflate(R.layout.activity_list_row_layout, parent,
                false);
        // The holder stores view references and column indexes resolved once per inflated view. It
        // is kept as the view's tag, so later rebinds skip findViewById and column lookups.
        ViewActivityholder holder = new ViewActivityholder();
        //Linear Layout container
        holder.mLlRow = (LinearLayout) parentView
                .findViewById(R.id.row_activitylist_layout);
        //Text boxes
        holder.mTvName = parentView.findViewById(R.id.activity_title);
        holder.mTvAuthor = parentView.findViewById(R.id.activity_author);
        holder.mTvDepartment = parentView.findViewById(R.id.activity_department);
        holder.mTvStatus = parentView.findViewById(R.id.activity_status);
        holder.mTvDates = parentView.findViewById(R.id.activity_dates);
        holder.mIvAuthor = (ImageView) parentView.findViewById(R.id.activity_image_author);
        holder.mLlStatusBar = (LinearLayout) parentView.findViewById(R.id.layout_status_bar);
        holder.mIvAuthorDefault = parentView.findViewById(R.id.activity_image_default);

        //ViewSwitcher
        holder.mSwitcher = parentView.findViewById(R.id.switcher_activity);

        holder.mTvMentions = parentView.findViewById(R.id.txt_num_mentions);
        holder.mIvHighlighted = parentView.findViewById(R.id.img_activity_highlighted);

        //TextViews estadísticos
        holder.mTvNumChats = parentView.findViewById(R.id.txt_num_chats);
        holder.mTvNumDocs = parentView.findViewById(R.id.txt_num_documents);
        holder.mTvNumComments = parentView.findViewById(R.id.txt_num_comments);
        holder.mTvNumChildren = (TextView) parentView.findViewById(R.id.txt_num_children);

        // One listener per group view. It reads the group position from the view's tag, which
        // bindGroupView rewrites on every bind, so a recycled row toggles the group it currently
        // shows.
        holder.mTvNumChildren.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // parent is the ViewGroup that newGroupView was called with, which getGroupView
                // passes through from the list.
                ExpandableListView parentListView = (ExpandableListView) parent;
                if (parentListView.isGroupExpanded((Integer) v.getTag())) {
                    parentListView.collapseGroup((Integer) v.getTag());
                    // The array is updated along with the list so the next getGroupView replays
                    // the same state. Without this, getGroupView would undo the tap.
                    mExpandedGroups[(Integer) v.getTag()] = false;
                } else {
                    parentListView.expandGroup((Integer) v.getTag());
                    mExpandedGroups[(Integer) v.getTag()] = true;

                }
            }
        });


        //Column ID
        holder.mColActivityId = cursor.getColumnIndexOrThrow("_id");
        //Column activity name
        holder.mColActivityName = cursor.getColumnIndexOrThrow("NOMBREACTIVIDAD");
        //Column primary key for author
        holder.mColActivityAuthor = cursor
                .getColumnIndexOrThrow("RESPONSABLE");
        //Column activity department name
        holder.mColActivityDepartment = cursor.getColumnIndexOrThrow(
                "NOMBREDEPARTAMENTO");
        // IDENTIFICADOR, TOTAL_CHILDREN and UPDATED_CHILDREN are not in the child projection, so
        // they are resolved only for groups. getColumnIndexOrThrow throws IllegalArgumentException
        // if the group cursor lacks any of them.
        holder.mColProjectName = cursor.getColumnIndexOrThrow("IDENTIFICADOR"
        );
        //Column call back for number of pending chats
        holder.mColNumNewChats =
                cursor.getColumnIndexOrThrow(
                "MENSAJESPENDIENTES"
        );
        //Column call back for number of total chats
        holder.mColNumTotalChats =
                cursor.getColumnIndexOrThrow(
                "TOTAL_CHATS"
        );
        //Column for status name
        holder.mColActivityStatus =
                cursor.getColumnIndexOrThrow(
                "DESCESTADOACTIVIDAD"
        );
        //Column for status background color
        holder.mColActivityStatusColor =
                cursor.getColumnIndexOrThrow(
                "COLOR"
        );
        //Column for flag for statuts activity color customized
        holder.mColActivityStatusCustom =
                cursor.getColumnIndexOrThrow(
                "PERSONALIZADO"
        );
        //Column for begin date
        holder.mColActivityBeginDate =
                cursor.getColumnIndexOrThrow(
                "FECHAINICIO"
        );
        //Column for end date
        holder.mColActivityEndDate =
                cursor.getColumnIndexOrThrow(
                "FECHAFIN"
        );
        //Column flag new
        holder.mColActivityNew =
                cursor.getColumnIndexOrThrow(
                "FLAGNUEVO"
        );
        //Column flag updated
        holder.mColActivityUpdate =
                cursor.getColumnIndexOrThrow(
                "FLAGACTUALIZADO"
        );
        //Column call back for associated incidence (if any)
        holder.mColActivityAssociatedIncidence = cursor.
                getColumnIndexOrThrow(
                "CODINCIDENCIAASOCIADA"
        );


        // DOC_COUNT, COM_COUNT and their totals are aliases, so the group cursor must expose
        // columns under these same names as the child query does.
        holder.mColNumNewDocs = cursor.getColumnIndexOrThrow(
            "DOC_COUNT"
        );

        holder.mColNumNewComms = cursor.getColumnIndexOrThrow(
            "COM_COUNT"
        );

        holder.mColNumTotalDocs = cursor.getColumnIndexOrThrow(
            "DOC_TOTAL_COUNT"
        );

        holder.mColNumTotalComms = cursor.getColumnIndexOrThrow(
            "COM_TOTAL_COUNT"
        );
        //Column call back for IDProyecto
        holder.mColActivityIDProject = cursor.getColumnIndexOrThrow(
                "PROYECTO"
        );

        holder.mColActivityHighlighted = cursor.getColumnIndexOrThrow(
                "ACTIVIDADDESTACADA"
        );

        holder.mColActivityPendingMentions = cursor.getColumnIndexOrThrow(
                "MENCIONPENDIENTE"
        );

        holder.mColActivityMentions = cursor.getColumnIndexOrThrow(
                "NUMEROMENCIONES"
        );

        // Group-only column giving the number of children shown on the counter. Zero hides the
        // counter.
        holder.mColNumOfChildren = cursor.getColumnIndexOrThrow(
            "TOTAL_CHILDREN"
        );

        // Group-only column. A value above zero picks the arrow icons and the color that mark
        // updated children.
        holder.nColNumOfUpdatedChildren = cursor.getColumnIndexOrThrow(
            "UPDATED_CHILDREN"
        );
        //Set the row identifier
        holder.mHolderIdentifier = mCurrentIdentifier;
        // The shared counter advances after each assignment, so group and child holders never
        // share an identifier.
        mCurrentIdentifier++;


        // The tag carries the holder to bindGroupView, which casts it back.
        parentView.setTag(holder);

        return parentView;
    }

    @Override
    protected void bindGroupView(View view, Context context, Cursor cursor, boolean isExpanded) {

        // The author is looked up by column name on every bind, even though an index for it is
        // resolved in newGroupView.
        final ViewActivityholder holder = (ViewActivityholder) view.getTag();
        //Activity names and authors
        String rowAuthor = cursor
                .getString(cursor
                        .getColumnIndexOrThrow("RESPONSABLE"));

        // This equals groupPosition because getGroupView moved the group cursor there before
        // binding.
        holder.mPosition = cursor.getPosition();
        // The boxed position set here is what the click listener casts back with (Integer)
        // v.getTag().
        holder.mTvNumChildren.setTag(holder.mPosition);

        // Stored so getIdProject can report the project of the row this holder last showed.
        holder.idProject = cursor.getInt(holder.mColActivityIDProject);
        //Clean imageview and put the default one by default
        holder.mIvAuthorDefault.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.default_profile));
        // Both images are reset so a recycled row never shows the previous author's picture while
        // a new profile loads.
        holder.mIvAuthor.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.default_profile));

        MyContact.ContactProfile userProfile = MyContact.getCacheContact(rowAuthor);

        //If no cached profile was found, load it in background
        boolean sameAuthor = TextUtils.equals(rowAuthor, holder.mAuthor);
        // Recorded before any task starts. ProfileImageTask compares its own author against this
        // value when it finishes.
        holder.mAuthor = rowAuthor;
        // For example, a holder bound to author A starts a task. If it is rebound to A while that
        // task runs, no second task starts. If it is rebound to B, the author differs and a second
        // task starts for B.
        if (userProfile == null) {

            // A missing profile starts a background load unless this view already has one running
            // for the same author.
            // The in-animation is cleared so the jump to placeholder child 0 is immediate. The
            // fade-in is then installed for the switch the task makes when it finishes.
            if (!mLoadingRows.contains(holder.mHolderIdentifier) || !sameAuthor) {
                //Txtauthor cleaning while loading
                holder.mTvAuthor.setText("");
                holder.mSwitcher.setInAnimation(null);
                holder.mSwitcher.setDisplayedChild(0);
                holder.mSwitcher.setInAnimation(AnimationUtils.
                        loadAnimation(mContext, R.anim.fadein_contact));
                new ProfileImageTask(holder, rowAuthor).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }

        } else {
            // A cached profile is shown at once by switching straight to child 1 with no
            // animation, so no fade plays on scroll.
            holder.mTvAuthor.setText(userProfile.profile_name);
            holder.mSwitcher.setInAnimation(null);
            holder.mSwitcher.setDisplayedChild(1);
            holder.mIvAuthor.setImageDrawable(userProfile.profile_picture);
        }

        //Set activity name checking if is a incidence solution (which name should be prefixed
        //with solving)
        if (cursor.getLong(holder.mColActivityAssociatedIncidence) > 0) {
            // Any CODINCIDENCIAASOCIADA above zero adds the activity_solving_prefix string in
            // front of the name.
            holder.mTvName.setText(context.getString(R.string.activity_solving_prefix)
                    + cursor.getString(holder.mColActivityName));
        } else {
            holder.mTvName.setText(cursor.getString(holder.mColActivityName));
        }
        //Activity project and department
        holder.mTvDepartment.setText(cursor.getString(holder.mColProjectName) +
                "/" +
                cursor.getString(holder.mColActivityDepartment));
        //Activity status
        holder.mTvStatus.setText(cursor.getString(holder.mColActivityStatus));
        //Check if state color has changed
        if (cursor.getInt(holder.mColActivityStatusCustom) == 1) {
            // Color.parseColor accepts "#RRGGBB", "#AARRGGBB" or a named color and throws
            // IllegalArgumentException for anything else.
            int colorStatus = Color.parseColor(cursor.getString(holder.mColActivityStatusColor));
            holder.mTvStatus.setBackgroundColor(colorStatus);

            // Weighted brightness of the status color. For #FFCC00 it is 0.299*255 + 0.587*204 +
            // 0.114*0 ≈ 196.0. For #336699 it is 0.299*51 + 0.587*102 + 0.114*153 ≈ 92.6.
            double luminance = (0.299 * Color.red(colorStatus)) + (0.587 * (Color.green(colorStatus))) + (0.114 * (Color.blue(colorStatus)));
            // Brightness above 186 gets black text and anything else gets white. In the examples,
            // #FFCC00 gets black and #336699 gets white.
            if (luminance > 186) {
                holder.mTvStatus.setTextColor(0xff000000);
            } else {
                holder.mTvStatus.setTextColor(0xffffffff);
            }

        } else {
            // A transparent background, and the row text style is reapplied, so a recycled view
            // drops the background of a previous custom status.
            holder.mTvStatus.setBackgroundColor(0x00000000);

            // setTextAppearance(int) exists only from API 23. Older devices use the overload that
            // takes a Context.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                holder.mTvStatus.setTextAppearance(R.style.ActivityListRowTextSize);
            } else {
                holder.mTvStatus.setTextAppearance(mContext, R.style.ActivityListRowTextSize);
            }
        }
        //Start and end dates
        holder.endDateUTC = cursor.getString(holder.mColActivityEndDate);
        // setStatusBarColor reads endDateUTC from the holder, so both dates must be stored before
        // that call below.
        holder.beginDateUTC = cursor.getString(holder.mColActivityBeginDate);
        // Only the end date is displayed, formatted by DateFormat.getStringDate with false as its
        // last argument.
        holder.mTvDates.setText(DateFormat.getStringDate(context,
                holder.endDateUTC, false));

        //Img highlighted
        holder.mIvHighlighted.setImageDrawable(cursor.getInt(holder.mColActivityHighlighted) > 0 ? ContextCompat.getDrawable(mContext, R.drawable.ic_highlighted_entity) : ContextCompat.getDrawable(mContext, R.drawable.ic_entity_not_highlighted));

        //TextView mentions
        if (cursor.getInt(holder.mColActivityMentions) > 0) {

            // The count fills the num_mentions_string format. Pending mentions choose the mention
            // color and otherwise barDark.
            holder.mTvMentions.setVisibility(View.VISIBLE);
            holder.mTvMentions.setText(mContext.getString(R.string.num_mentions_string, cursor.getInt(holder.mColActivityMentions)));

            if (cursor.getInt(holder.mColActivityPendingMentions) > 0) {
                holder.mTvMentions.setTextColor(mContext.getResources()
                        .getColor(R.color.general_mention_color));
            } else {
                holder.mTvMentions.setTextColor(mContext.getResources()
                        .getColor(R.color.barDark));
            }
        } else {
            // INVISIBLE keeps the mention slot's space in the layout, unlike the children counter,
            // which becomes GONE.
            holder.mTvMentions.setVisibility(View.INVISIBLE);
        }
        //Is activity new or updated??
        setParentLayoutColor(holder, cursor);

        //Set the status bar color
        setStatusBarColor(holder);

        //Activity chat icon
        if (cursor.getInt(holder.mColNumNewChats) > 0) {
            // When new chats exist, new and total counts fill text_new_items_blue as format
            // arguments, for example 2 and 10. The left icon switches to the new-chats drawable.
            holder.mTvNumChats.setTextColor(mContext.getResources()
                    .getColor(R.color.general_mention_color));
            holder.mTvNumChats.setText(
                    mContext.getString(R.string.text_new_items_blue,
                            cursor.getInt(holder.mColNumNewChats),
                            cursor.getInt(holder.mColNumTotalChats)
                            )
            );
            holder.mTvNumChats.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(mContext, R.drawable.ic_new_chats_list),
                    null,
                    null,
                    null);
        } else {
            holder.mTvNumChats.setTextColor(mContext.getResources()
                    .getColor(R.color.barDark));
            // With no new chats, only the total is shown, read as a string straight from the
            // cursor.
            holder.mTvNumChats.setText(cursor.getString(holder.mColNumTotalChats));
            holder.mTvNumChats.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(mContext, R.drawable.ic_no_new_chat_list),
                    null,
                    null,
                    null);
        }

        //Activity comments icon
        if (cursor.getInt(holder.mColNumNewComms) > 0) {
            holder.mTvNumComments.setTextColor(mContext.getResources()
                    .getColor(R.color.general_mention_color));
            holder.mTvNumComments.setText(
                    mContext.getString(R.string.text_new_items_blue,
                            cursor.getInt(holder.mColNumNewComms),
                            cursor.getInt(holder.mColNumTotalComms)
                    )
            );
            holder.mTvNumComments.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(mContext, R.drawable.ic_new_comments_list),
                    null,
                    null,
                    null);
        } else {
            holder.mTvNumComments.setTextColor(mContext.getResources()
                    .getColor(R.color.barDark));
            holder.mTvNumComments.setText(cursor.getString(holder.mColNumTotalComms));
            holder.mTvNumComments.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(mContext, R.drawable.ic_no_new_comments_list),
                    null,
                    null,
                    null);
        }

        //Activity documents icon
        if (cursor.getInt(holder.mColNumNewDocs) > 0) {
            holder.mTvNumDocs.setTextColor(mContext.getResources()
                    .getColor(R.color.general_mention_color));
            holder.mTvNumDocs.setText(
                    mContext.getString(R.string.text_new_items_blue,
                            cursor.getInt(holder.mColNumNewDocs),
                            cursor.getInt(holder.mColNumTotalDocs)
                    )
            );
            holder.mTvNumDocs.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(mContext, R.drawable.ic_new_document_list),
                    null,
                    null,
                    null);
        } else {
            holder.mTvNumDocs.setTextColor(mContext.getResources()
                    .getColor(R.color.barDark));
            holder.mTvNumDocs.setText(cursor.getString(holder.mColNumTotalDocs));
            holder.mTvNumDocs.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(mContext, R.drawable.ic_no_new_documents_list),
                    null,
                    null,
                    null);
        }

        //Children icon
        if (cursor.getInt(holder.mColNumOfChildren) > 0) {

            // The children count is shown as the raw column string, for example "4".
            holder.mTvNumChildren.setVisibility(View.VISIBLE);
            holder.mTvNumChildren.setText(cursor.getString(holder.mColNumOfChildren));

            // Four cases: expanded or collapsed picks the arrow direction (desplegada or plegada),
            // and updated children above zero pick the "new" icon and mention color instead of
            // barDark.
            if (mExpandedGroups[holder.mPosition]) {

                if (cursor.getInt(holder.nColNumOfUpdatedChildren) > 0) {
                    holder.mTvNumChildren.setCompoundDrawablesWithIntrinsicBounds(null,
                        null,
                        ContextCompat.getDrawable(mContext,
                                    R.drawable.ic_flecha_desplegada_new),
                        null);
                    holder.mTvNumChildren.setTextColor(mContext.getResources()
                            .getColor(R.color.general_mention_color));
                } else {
                    holder.mTvNumChildren.setCompoundDrawablesWithIntrinsicBounds(null,
                            null,
                            ContextCompat.getDrawable(mContext,
                                    R.drawable.ic_flecha_desplegada_no_new),
                            null);
                    holder.mTvNumChildren.setTextColor(mContext.getResources()
                            .getColor(R.color.barDark));
                }

            } else {

                if (cursor.getInt(holder.nColNumOfUpdatedChildren) > 0) {
                    holder.mTvNumChildren.setCompoundDrawablesWithIntrinsicBounds(null,
                        null,
                        ContextCompat.getDrawable(mContext,
                                    R.drawable.ic_flecha_plegada_new),
                        null);
                    holder.mTvNumChildren.setTextColor(mContext.getResources()
                            .getColor(R.color.general_mention_color));
                } else {
                    holder.mTvNumChildren.setCompoundDrawablesWithIntrinsicBounds(null,
                            null,
                            ContextCompat.getDrawable(mContext,
                                    R.drawable.ic_flecha_plegada_no_new),
                            null);
                    holder.mTvNumChildren.setTextColor(mContext.getResources()
                            .getColor(R.color.barDark));
                }

            }

        } else {
            // GONE removes the counter and its space when there are no children, so there is
            // nothing to tap.
            holder.mTvNumChildren.setVisibility(View.GONE);
        }


    }

    /**
     * Like getGroupView, but with no expansion handling. The group cursor is positioned first
     * because getChildrenCursor reads that row's _id.
     */
    @Override
    public View getChildView(int groupPosition, int childPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {

        Cursor parentCursor = getCursor();
        parentCursor.moveToPosition(groupPosition);

        // Returns the cached cursor for this group when it is still open, so repeated calls for
        // the same group reuse one instance.
        Cursor cursor = getChildrenCursor(parentCursor);

        // A child position past the cursor's count throws instead of binding a wrong row.
        if (!cursor.moveToPosition(childPosition)) {
            throw new IllegalStateException("couldn't move child cursor to position "
                    + childPosition);
        }
        View v;
        if (convertView == null) {
            v = newChildView(mContext, cursor, isLastChild, parent);
        } else {
            v = convertView;
        }

        bindChildView(v, mContext, cursor, isLastChild);
        return v;

    }

    @Override
    protected View newChildView(Context context, Cursor cursor, boolean isLastChild, ViewGroup parent) {

        // Child rows use their own layout. It has a last-child view but no children counter.
        View parentView = mInflater.inflate(R.layout.activity_list_children_row_layout, parent,
                false);
        ViewActivityholder holder = new ViewActivityholder();
        //Linear Layout container
        holder.mLlRow = (LinearLayout) parentView
                .findViewById(R.id.row_activitylist_layout);
        //Text boxes
        holder.mTvName = parentView.findViewById(R.id.activity_title);
        holder.mTvAuthor = parentView.findViewById(R.id.activity_author);
        holder.mTvDepartment = parentView.findViewById(R.id.activity_department);
        holder.mTvStatus = parentView.findViewById(R.id.activity_status);
        holder.mTvDates = parentView.findViewById(R.id.activity_dates);
        holder.mIvAuthor = parentView.findViewById(R.id.activity_image_author);
        holder.mLlStatusBar = parentView.findViewById(R.id.layout_status_bar);
        holder.mIvAuthorDefault = parentView.findViewById(R.id.activity_image_default);

        //ViewSwitcher
        holder.mSwitcher = parentView.findViewById(R.id.switcher_activity);

        holder.mTvMentions = parentView.findViewById(R.id.txt_num_mentions);
        holder.mIvHighlighted = parentView.findViewById(R.id.img_activity_highlighted);

        //TextViews estadísticos
        holder.mTvNumChats = parentView.findViewById(R.id.txt_num_chats);
        holder.mTvNumDocs = parentView.findViewById(R.id.txt_num_documents);
        holder.mTvNumComments = parentView.findViewById(R.id.txt_num_comments);
        // Only child holders get this view. It stays null in group holders.
        holder.mViewLastChild = parentView.findViewById(R.id.view_last_child);

        //Column ID
        holder.mColActivityId = cursor.getColumnIndexOrThrow("_id");
        //Column activity name
        holder.mColActivityName = cursor.getColumnIndexOrThrow("NOMBREACTIVIDAD");
        //Column primary key for author
        holder.mColActivityAuthor = cursor
                .getColumnIndexOrThrow("RESPONSABLE");
        //Column activity department name
        holder.mColActivityDepartment = cursor.getColumnIndexOrThrow(
                "NOMBREDEPARTAMENTO");
        //Column call back for number of pending chats
        holder.mColNumNewChats =
                cursor.getColumnIndexOrThrow(
                "MENSAJESPENDIENTES"
        );
        //Column call back for number of total chats
        holder.mColNumTotalChats =
                cursor.getColumnIndexOrThrow(
                "TOTAL_CHATS"
        );
        //Column for status name
        holder.mColActivityStatus =
                cursor.getColumnIndexOrThrow(
                "DESCESTADOACTIVIDAD"
        );
        //Column for begin date
        holder.mColActivityBeginDate =
                cursor.getColumnIndexOrThrow(
                "FECHAINICIO"
        );
        //Column for end date
        holder.mColActivityEndDate =
                cursor.getColumnIndexOrThrow(
                "FECHAFIN"
        );
        //Column flag new
        holder.mColActivityNew =
                cursor.getColumnIndexOrThrow(
                "FLAGNUEVO"
        );
        //Column flag updated
        holder.mColActivityUpdate =
                cursor.getColumnIndexOrThrow(
                "FLAGACTUALIZADO"
        );
        //Column call back for associated incidence (if any)
        holder.mColActivityAssociatedIncidence = cursor.
                getColumnIndexOrThrow(
                "CODINCIDENCIAASOCIADA"
        );


        holder.mColNumNewDocs = cursor.getColumnIndexOrThrow(
            "DOC_COUNT"
        );

        holder.mColNumNewComms = cursor.getColumnIndexOrThrow(
            "COM_COUNT"
        );

        holder.mColNumTotalDocs = cursor.getColumnIndexOrThrow(
            "DOC_TOTAL_COUNT"
        );

        holder.mColNumTotalComms = cursor.getColumnIndexOrThrow(
            "COM_TOTAL_COUNT"
        );

        holder.mColActivityHighlighted = cursor.getColumnIndexOrThrow(
                "ACTIVIDADDESTACADA"
        );

        holder.mColActivityPendingMentions = cursor.getColumnIndexOrThrow(
                "MENCIONPENDIENTE"
        );

        holder.mColActivityMentions = cursor.getColumnIndexOrThrow(
                "NUMEROMENCIONES"
        );
        //Set the row identifier
        holder.mHolderIdentifier = mCurrentIdentifier;
        // Child views share the group counter, which keeps identifiers unique across both kinds of
        // holder.
        mCurrentIdentifier++;


        parentView.setTag(holder);

        return parentView;
    }

    /**
     * Differs from bindGroupView: the department has no project prefix, there is no custom status
     * color or children counter, and the background depends on participation.
     */
    @Override
    protected void bindChildView(View view, Context context, Cursor cursor, boolean isLastChild) {

        final ViewActivityholder holder = (ViewActivityholder) view.getTag();

        //Activity names and authors
        String rowAuthor = cursor
                .getString(cursor
                        .getColumnIndexOrThrow("RESPONSABLE"));

        // This is the row's position in the child cursor. Unlike the group case, it is not used as
        // a tag.
        holder.mPosition = cursor.getPosition();
        //Clean imageview and put the default one by default
        holder.mIvAuthorDefault.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.default_profile));
        holder.mIvAuthor.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.default_profile));

        MyContact.ContactProfile userProfile = MyContact.getCacheContact(rowAuthor);

        //If no cached profile was found, load it in background
        boolean sameAuthor = TextUtils.equals(rowAuthor, holder.mAuthor);
        holder.mAuthor = rowAuthor;
        if (userProfile == null) {

            // Same launch rule as for groups: start a task unless this holder is already loading
            // the same author.
            if (!mLoadingRows.contains(holder.mHolderIdentifier) || !sameAuthor) {
                //Txtauthor cleaning while loading
                holder.mTvAuthor.setText("");
                holder.mSwitcher.setInAnimation(null);
                holder.mSwitcher.setDisplayedChild(0);
                holder.mSwitcher.setInAnimation(AnimationUtils.
                        loadAnimation(mContext, R.anim.fadein_contact));
                new ProfileImageTask(holder, rowAuthor).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }

        } else {
            holder.mTvAuthor.setText(userProfile.profile_name);
            holder.mSwitcher.setInAnimation(null);
            holder.mSwitcher.setDisplayedChild(1);
            holder.mIvAuthor.setImageDrawable(userProfile.profile_picture);
        }

        //Set activity name checking if is a incidence solution (which name should be prefixed
        //with solving)
        if (cursor.getLong(holder.mColActivityAssociatedIncidence) > 0) {
            holder.mTvName.setText(context.getString(R.string.activity_solving_prefix)
                    + cursor.getString(holder.mColActivityName));
        } else {
            holder.mTvName.setText(cursor.getString(holder.mColActivityName));
        }
        //Activity department
        holder.mTvDepartment.setText(cursor.getString(holder.mColActivityDepartment));
        //Activity status
        holder.mTvStatus.setText(cursor.getString(holder.mColActivityStatus));

        //Start and end dates
        holder.endDateUTC = cursor.getString(holder.mColActivityEndDate);
        // Stored before setStatusBarColor, which reads endDateUTC from the holder.
        holder.beginDateUTC = cursor.getString(holder.mColActivityBeginDate);
        holder.mTvDates.setText(DateFormat.getStringDate(context,
                holder.endDateUTC, false));

        //Img highlighted
        holder.mIvHighlighted.setImageDrawable(cursor.getInt(holder.mColActivityHighlighted) > 0 ? ContextCompat.getDrawable(mContext, R.drawable.ic_highlighted_entity) : ContextCompat.getDrawable(mContext, R.drawable.ic_entity_not_highlighted));

        //TextView mentions
        if (cursor.getInt(holder.mColActivityMentions) > 0) {

            holder.mTvMentions.setVisibility(View.VISIBLE);
            holder.mTvMentions.setText(mContext.getString(R.string.num_mentions_string, cursor.getInt(holder.mColActivityMentions)));

            if (cursor.getInt(holder.mColActivityPendingMentions) > 0) {
                holder.mTvMentions.setTextColor(mContext.getResources()
                        .getColor(R.color.general_mention_color));
            } else {
                holder.mTvMentions.setTextColor(mContext.getResources()
                        .getColor(R.color.barDark));
            }
        } else {
            holder.mTvMentions.setVisibility(View.INVISIBLE);
        }

        //Set the status bar color
        setStatusBarColor(holder);

        //Activity chat icon
        if (cursor.getInt(holder.mColNumNewChats) > 0) {
            holder.mTvNumChats.setTextColor(mContext.getResources()
                    .getColor(R.color.general_mention_color));
            holder.mTvNumChats.setText(
                    mContext.getString(R.string.text_new_items_blue,
                            cursor.getInt(holder.mColNumNewChats),
                            cursor.getInt(holder.mColNumTotalChats))
            );
            holder.mTvNumChats.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(mContext, R.drawable.ic_new_chats_list),
                    null,
                    null,
                    null);
        } else {
            holder.mTvNumChats.setTextColor(mContext.getResources()
                    .getColor(R.color.barDark));
            holder.mTvNumChats.setText(cursor.getString(holder.mColNumTotalChats));
            holder.mTvNumChats.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(mContext, R.drawable.ic_no_new_chat_list),
                    null,
                    null,
                    null);
        }

        //Activity comments icon
        if (cursor.getInt(holder.mColNumNewComms) > 0) {
            holder.mTvNumComments.setTextColor(mContext.getResources()
                    .getColor(R.color.general_mention_color));
            holder.mTvNumComments.setText(
                    mContext.getString(R.string.text_new_items_blue,
                            cursor.getInt(holder.mColNumNewComms),
                            cursor.getInt(holder.mColNumTotalComms)
                    )
            );
            holder.mTvNumComments.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(mContext, R.drawable.ic_new_comments_list),
                    null,
                    null,
                    null);
        } else {
            holder.mTvNumComments.setTextColor(mContext.getResources()
                    .getColor(R.color.barDark));
            holder.mTvNumComments.setText(cursor.getString(holder.mColNumTotalComms));
            holder.mTvNumComments.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(mContext, R.drawable.ic_no_new_comments_list),
                    null,
                    null,
                    null);
        }

        //Activity documents icon
        if (cursor.getInt(holder.mColNumNewDocs) > 0) {
            holder.mTvNumDocs.setTextColor(mContext.getResources()
                    .getColor(R.color.general_mention_color));
            holder.mTvNumDocs.setText(
                    mContext.getString(R.string.text_new_items_blue,
                            cursor.getInt(holder.mColNumNewDocs),
                            cursor.getInt(holder.mColNumTotalDocs)
                    )
            );
            holder.mTvNumDocs.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(mContext, R.drawable.ic_new_document_list),
                    null,
                    null,
                    null);
        } else {
            holder.mTvNumDocs.setTextColor(mContext.getResources()
                    .getColor(R.color.barDark));
            holder.mTvNumDocs.setText(cursor.getString(holder.mColNumTotalDocs));
            holder.mTvNumDocs.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(mContext, R.drawable.ic_no_new_documents_list),
                    null,
                    null,
                    null);
        }

        // The view is shown only on the last child of a group and hidden on the others, since
        // recycled views may have shown it before.
        if (isLastChild) {
            holder.mViewLastChild.setVisibility(View.VISIBLE);
        } else {
            holder.mViewLastChild.setVisibility(View.GONE);
        }

        //Row background color
        setChildLayoutColor(holder, cursor);

    }

    /**
     * With no group cursor the list reports zero groups instead of failing.
     */
    @Override
    public int getGroupCount() {
        return getCursor() != null ? getCursor().getCount() : 0;
    }

    /**
     * Returns -1 when there is no group cursor. Otherwise it returns the group's _id and throws
     * for positions the cursor cannot reach.
     */
    @Override
    public long getGroupId(int groupPosition) {
        if (getCursor() == null) {
            return -1;
        }
        Cursor c = getCursor();
        if (!c.moveToPosition(groupPosition)) {
            throw new IllegalStateException("couldn't move group cursor to position "
                    + groupPosition);
        }

        return c.getLong(c.getColumnIndexOrThrow("_id"));
    }

    /**
     * Returns -1 both when there is no group cursor and when the group has no children cursor,
     * such as in single-level mode.
     */
    @Override
    public long getChildId(int groupPosition, int childPosition) {
        if (getCursor() == null) {
            return -1;
        }
        Cursor c = getCursor();
        if (!c.moveToPosition(groupPosition)) {
            throw new IllegalStateException("couldn't move group cursor to position "
                    + groupPosition);
        }
        // This may run a content resolver query and cache its cursor if the group has none open
        // yet.
        c = getChildrenCursor(c);
        if (c == null) {
            return -1;
        }
        if (!c.moveToPosition(childPosition)) {
            throw new IllegalStateException("couldn't move child cursor to position " + childPosition);
        }
        return c.getLong(c.getColumnIndexOrThrow("_id"));
    }

    /**
     * The count comes from the cached or newly queried children cursor. A null cursor counts as
     * zero.
     */
    @Override
    public int getChildrenCount(int groupPosition) {
        Cursor c = getCursor();
        if (!c.moveToPosition(groupPosition)) {
            throw new IllegalStateException("couldn't move group cursor to position "
                    + groupPosition);
        }
        c = getChildrenCursor(c);
        return c != null ? c.getCount() : 0;
    }

    /**
     * Loads an author's profile off the main thread, and fills the holder only if it still shows
     * the same author.
     */
    private class ProfileImageTask extends AsyncTask<Void, Void, MyContact.ContactProfile> {

        /**
         * The author this task was launched for. It is compared with the holder's current author
         * on completion.
         */
        private String mResponsible;
        /**
         * The holder may be rebound to another row before the task finishes, so the result is
         * written only after the author check.
         */
        private ViewActivityholder v;

        ProfileImageTask(ViewActivityholder v, String responsible) {
            super();
            this.v = v;
            this.mResponsible = responsible;

        }

        /**
         * Runs on the main thread before the background work, so the holder is marked as loading
         * before any later bind can check mLoadingRows.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // mLoadingRows is touched only from here, onPostExecute and the bind methods, all of
            // which run on the main thread.
            mLoadingRows.add(v.mHolderIdentifier);
        }

        /**
         * Runs on AsyncTask.THREAD_POOL_EXECUTOR, so several profile loads, and so calls to
         * getContacto, can run in parallel.
         */
        @Override
        protected MyContact.ContactProfile doInBackground(Void... params) {
            //No contact helper available
            if (contact == null) {
                return null;
            }
            // A null result from getContacto is dropped in onPostExecute, and the placeholder
            // stays.
            return contact.getContacto(mResponsible);
        }

        @Override
        protected void onPostExecute(MyContact.ContactProfile user) {
            super.onPostExecute(user);

            // The holder may have been rebound to another row while loading. Its current author
            // is compared with the one at launch, and a stale or null result is dropped.
            if (TextUtils.equals(mResponsible, v.mAuthor) && user != null) {
                v.mTvAuthor.setText(user.profile_name);
                v.mIvAuthor.setImageDrawable(user.profile_picture);

                // The flip happens only while the placeholder is shown. showNext then moves to
                // child 1 using the fade-in installed before launch. If a cached bind already
                // switched to 1, nothing more happens.
                if (v.mSwitcher.getDisplayedChild() == 0) {
                    v.mSwitcher.showNext();
                }
            }

            // This runs whether or not the result was used. The argument is an Integer, so
            // List.remove(Object) removes one matching identifier rather than treating it as an
            // index.
            mLoadingRows.remove(v.mHolderIdentifier);
        }
    }

    /**
     * Stores a row's views, cursor column indexes and last-bound values. It lives in the row
     * view's tag for as long as the view is recycled.
     */
    public static class ViewActivityholder {
        TextView mTvName;
        TextView mTvAuthor;
        TextView mTvDepartment;
        TextView mTvStatus;
        TextView mTvDates;
        ImageView mIvHighlighted;
        TextView mTvMentions;
        TextView mTvNumChats;
        ImageView mIvAuthor;
        ImageView mIvAuthorDefault;
        TextView mTvNumDocs;
        TextView mTvNumComments;
        TextView mTvNumChildren;
        ViewSwitcher mSwitcher;
        LinearLayout mLlStatusBar;
        LinearLayout mLlRow;
        /**
         * Boxed on purpose, so that mLoadingRows.contains and remove match by value.
         */
        Integer mHolderIdentifier;
        View mViewLastChild;
        /**
         * The author last bound to this holder. ProfileImageTask.onPostExecute compares against it
         * to drop stale results.
         */
        String mAuthor;

        /**
         * Column indexes are resolved in newGroupView or newChildView and stay valid only for
         * cursors with the same column layout. The group-only indexes keep their default 0 in
         * child holders.
         */
        int mColActivityId;
        int mColActivityName;
        int mColActivityAuthor;
        int mColActivityDepartment;
        /**
         * Resolved from IDENTIFICADOR and shown before the department as "project/department", for
         * example "P1/Ops".
         */
        int mColProjectName;
        int mColNumNewChats;
        int mColNumTotalChats;
        int mColActivityStatus;
        int mColActivityStatusColor;
        int mColActivityStatusCustom;
        int mColActivityBeginDate;
        int mColActivityEndDate;
        int mColActivityNew;
        int mColActivityUpdate;
        int mColActivityAssociatedIncidence;
        int mColNumNewDocs;
        int mColNumNewComms;
        int mColNumTotalDocs;
        int mColNumTotalComms;
        int mColActivityIDProject;
        int mColActivityHighlighted;
        int mColActivityPendingMentions;
        int mColActivityMentions;
        /**
         * Children counts, resolved only for group holders.
         */
        int mColNumOfChildren;
        int nColNumOfUpdatedChildren;

        /**
         * Raw date strings from the cursor. endDateUTC drives the status bar color, while
         * beginDateUTC is stored but not displayed here.
         */
        String endDateUTC;
        String beginDateUTC;

        /**
         * Set only in bindGroupView, so it stays 0 for child holders.
         */
        int idProject;
        /**
         * For group holders this is the group position, used as the counter's tag. For child
         * holders it is the child position.
         */
        int mPosition;

        /**
         * Returns the project of the group row this holder last bound.
         */
        public int getIdProject() {
            return idProject;
        }

    }

    /**
     * Picks the status bar color from the value DateFormat.restarDias returns for the row's end
     * date and the current time.
     */
    private void setStatusBarColor(final ExpandableActivityListCursorAdapter.ViewActivityholder holder) {
        double diasTotales = DateFormat.restarDias(holder.endDateUTC, DateFormat.getNow());
        // For example, 5 selects 0xaa6ec538, while 4 fails the strict test and falls through to
        // the next check. All three colors share the 0xaa alpha, so the bar is partly translucent.
        if (diasTotales > 4) {
            //Se muestran en barra verde
            holder.mLlStatusBar.setBackgroundColor(0xaa6ec538);
        } else {
            // Values of 1 to 4, or fractions above 0, get 0xaaff6600. Zero or any negative value,
            // such as -2, gets 0xaaff0000.
            if (diasTotales > 0) {
                //Se muestran en barra naranja
                holder.mLlStatusBar.setBackgroundColor(0xaaff6600);
            } else {
                //Se muestran en barra roja
                holder.mLlStatusBar.setBackgroundColor(0xaaff0000);
            }
        }
    }

    /**
     * Child rows are colored by participation first. isActiveParticipant is called on every bind,
     * on the main thread, with the current user id and the child's _id.
     */
    private void setChildLayoutColor (final ExpandableActivityListCursorAdapter.ViewActivityholder holder, Cursor cursor) {

        if (DBParticipantsActivity.isActiveParticipant(mContext, UtilUsuario.getIDUsuario(mContext), cursor.getLong(holder.mColActivityId))) {
            // Same rule as setParentLayoutColor: either flag exactly 1 gets the mention background
            // and black name, and otherwise the row is white with a #009EE0 name.
            if (cursor.getInt(holder.mColActivityNew) == 1 || cursor.getInt(holder.mColActivityUpdate) == 1) {
                //Set textview name color to black
                holder.mTvName.setTextColor(0xff000000);
                holder.mLlRow.setBackgroundColor(mContext.getResources()
                        .getColor(R.color.background_entity_mention));
            } else {
                holder.mLlRow.setBackgroundColor(Color.WHITE);
                holder.mTvName.setTextColor(Color.parseColor("#009EE0"));
            }

        } else {
            // Only the background changes in this branch, and the name keeps whatever text color
            // the view last had.
            holder.mLlRow.setBackgroundColor(mContext.getResources()
                    .getColor(R.color.desactivado));
        }
    }

    /**
     * Group rows get no participation check. Only the new and updated flags choose the colors.
     */
    private void setParentLayoutColor (final ExpandableActivityListCursorAdapter.ViewActivityholder holder, Cursor cursor) {

        // Only the exact value 1 counts. For example, FLAGNUEVO 2 with FLAGACTUALIZADO 0 falls to
        // the white branch.
        if (cursor.getInt(holder.mColActivityNew) == 1 || cursor.getInt(holder.mColActivityUpdate) == 1) {
            //Set textview name color to black
            holder.mTvName.setTextColor(0xff000000);
            holder.mLlRow.setBackgroundColor(mContext.getResources()
                    .getColor(R.color.background_entity_mention));
        } else {
            holder.mLlRow.setBackgroundColor(Color.WHITE);
            holder.mTvName.setTextColor(Color.parseColor("#009EE0"));
        }
    }

    /**
     * Closes every cached children cursor and empties the map. The next getChildView, getChildId
     * or getChildrenCount then queries fresh cursors instead of touching closed ones.
     */
    public void clearChildrenCursor () {

        // The values are closed before the map is cleared. Clearing first would leave these
        // cursors unreachable and never closed.
        for (Cursor cursor : mChildrenCursor.values()) {

            cursor.close();
        }
        mChildrenCursor.clear();
    }

    /**
     * Returns the adapter's own array reference, not a copy, so a caller's writes change the
     * adapter's state. It returns null after resetGroups until the next getGroupView.
     */
    public boolean[] getExpandedGroups () {
        return mExpandedGroups;
    }
}
