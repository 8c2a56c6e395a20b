/*
 * Binds rows of an activity list from a database cursor, filling a view holder whose widgets and
 * column indices are looked up once in newView and reused by bindView each time the row view is
 * recycled. bindView sets the title, status colours, end date, deadline band, mention and
 * chat/comment/document counters, and the author. A cached author profile is shown at once;
 * otherwise a ProfileImageTask fetches it on the thread pool and applies it on the UI thread only
 * if the holder still shows the same cursor position. mLoadingRows holds identifiers of holders
 * with a pending load and is shared by bindView and the tasks. getView moves the cursor to the
 * requested position before calling newView and bindView.
 */
package com.lanlenix.epctrackerapp.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import androidx.core.content.ContextCompat;

import com.lanlenix.epctrackerapp.R;
import com.lanlenix.epctrackerapp.utils.DateFormat;

import java.util.ArrayList;
import java.util.List;

/**
 * Cursor adapter for the activity list
 */
public class ActivityListCursorAdapter extends CursorAdapter {
    // TAG for logging
    private static final String TAG = "ActListCursorAdapter";
    // LayoutInflater for inflating the custom layouts
    private final LayoutInflater mInflater;
    // Context where the list is attached
    private Context mContext;
    // Rows that are calculating profile data
    private List<Integer> mLoadingRows;
    /**
     * Counter handed out by newView so that each inflated row view gets its own holder identifier.
     */
    private int mCurrentIdentifier;

    /**
     * Stays null if its construction throws in the constructor; ProfileImageTask then returns no
     * profile, and rows that were not cached keep the default picture.
     */
    private MyContact contact;

    public ActivityListCursorAdapter(Context context, Cursor cursor){
        super(context, cursor, 0);
        Log.v(TAG, "ActivityListCursorAdapter");
        mInflater = LayoutInflater.from(context);
        mContext = context;
        mLoadingRows = new ArrayList<>();
        mCurrentIdentifier = 0;
        try {
            // Construction failures are only logged, so the adapter still works and shows default
            // author images.
            contact = new MyContact(context);
        }
        catch(Exception ex) {
            Log.d(TAG, ex.getMessage());
            ex.printStackTrace();
        }
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // The holder was attached as the tag in newView, so views passed in here must have been
        // created by this adapter.
        ViewActivityholder v = (ViewActivityholder) view.getTag();

        // Same column as mColActivityAuthor; this value is the key for both the profile cache and
        // the background lookup.
        String profileClBigData = cursor.getString(cursor.getColumnIndexOrThrow("RESPONSABLE"));

        // Setting data
        Integer integer = cursor.getPosition();
        // Kept so the check below can tell whether this view is being rebound to a different row
        // while its own load is still pending.
        int previousPosition = v.mPosition;
        v.mPosition = cursor.getPosition();
        v.idProject = cursor.getInt(v.mColActivityIDProject);
        // Both images are reset so a recycled view never shows the previous row's author while a
        // new profile loads.
        v.mIvAuthorDefault.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.default_profile));
        v.mIvAuthor.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.default_profile));
        // A null result means the profile is not cached yet and must be loaded in the background.
        MyContact.ContactProfile profile = MyContact.getCacheContact(profileClBigData);
        if (profile == null){
            // Pending loads are tracked per holder, so a view rebound to the same row starts no
            // second profile task. The list is only touched from bindView, onPreExecute and
            // onPostExecute, all on the UI thread.
            if (!mLoadingRows.contains(v.mHolderIdentifier) || previousPosition != v.mPosition){
                // To avoid blank space
                v.mTvAuthor.setText("");
                // Directing still displayed image
                v.mSwitcher.setInAnimation(null);
                // Jumping to child 0 with the in-animation removed switches instantly; the fade-in
                // is restored right after so the later showNext in onPostExecute animates.
                v.mSwitcher.setDisplayedChild(0); // 0: Default
                v.mSwitcher.setInAnimation(AnimationUtils.loadAnimation(mContext, R.anim.fadein_contact));
                // Load the profile in the background
                new ProfileImageTask(integer, v, profileClBigData).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
        else {
            // Cached profile: child 1 holds the real picture, switched without animation so
            // scrolling does not flicker.
            v.mTvAuthor.setText(profile.profile_name);
            // Directing still displayed image
            v.mSwitcher.setInAnimation(null);
            v.mSwitcher.setDisplayedChild(1); // 1: Not default
            v.mIvAuthor.setImageDrawable(profile.profile_picture);
        }

        // There are solving incidences
        if (cursor.getLong(v.mColActivityAssociatedIncidence) > 0){
            // A value above zero marks an activity linked to an incidence, and the title gets a
            // prefix string.
            v.mTvName.setText(context.getString(R.string.activity_solving_prefix) +
                              cursor.getString(v.mColActivityName));
        }
        else v.mTvName.setText(cursor.getString(v.mColActivityName));
        // Shown as "project/department", from the IDENTIFICADOR and NOMBREDEPARTAMENTO columns.
        v.mTvDepartment.setText(cursor.getString(v.mColProjectName) +
                "/" + cursor.getString(v.mColActivityDepartment));
        v.mTvStatus.setText(cursor.getString(v.mColActivityStatus));

        // Only custom statuses carry their own colour; COLOR must be a string Color.parseColor
        // accepts, such as "#RRGGBB", or it throws IllegalArgumentException.
        if (cursor.getInt(v.mColActivityStatusCustom) == 1){
            int color = Color.parseColor(cursor.getString(v.mColActivityStatusColor));
            v.mTvStatus.setBackgroundColor(color);
            // Black text on light backgrounds, white text on dark ones
            double luminance = 0.299*Color.red(color) + 0.587*Color.green(color) +
                    0.114*Color.blue(color);
            // Weighted brightness of the background colour: for #FFCC00 it is 0.299*255 +
            // 0.587*204 + 0.114*0 = 195.9, above 186, so the text is black; for #0000FF it is
            // 29.1, so the text is white.
            if (luminance > 186) v.mTvStatus.setTextColor(Color.BLACK);
            else v.mTvStatus.setTextColor(Color.WHITE);
        }
        else {
            // A new drawable from the stored constant state restores the layout's original
            // background, overwriting any custom colour left from a previous row on this recycled
            // view.
            v.mTvStatus.setBackgroundDrawable(v.mStatusBackground == null ? null : v.mStatusBackground.newDrawable());
            // setTextAppearance(int) exists only from API 23; older versions need the overload
            // that takes a Context. Resetting the style undoes the black or white text set for
            // custom statuses.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                v.mTvStatus.setTextAppearance(R.style.ActivityListRowTextSize);
            }
            else{
                v.mTvStatus.setTextAppearance(mContext, R.style.ActivityListRowTextSize);
            }
        }

        // Stored on the holder because setStatusBarColor reads endDateUTC, so this must run before
        // that call.
        v.endDateUTC = cursor.getString(v.mColActivityEndDate);
        v.beginDateUTC = cursor.getString(v.mColActivityBeginDate);
        // Only the end date is displayed; the begin date is kept on the holder without being shown
        // here.
        v.mTvDates.setText(DateFormat.getStringDate(context, v.endDateUTC, false));

        // Highlighted
        if (cursor.getInt(v.mColActivityHighlighted) > 0){
            // Both branches set an image, so a recycled view never keeps the star from the row it
            // showed before.
            v.mIvHighlighted.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_highlighted_entity));
        }
        else {
            v.mIvHighlighted.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_entity_not_highlighted));
        }

        // Bell and mention number
        if (cursor.getInt(v.mColActivityMentions) > 0){
            // INVISIBLE rather than GONE in the else branch keeps the row layout the same width
            // whether or not there are mentions.
            v.mTvMentions.setVisibility(View.VISIBLE);
            v.mTvMentions.setText(mContext.getString(R.string.num_mentions_string,
                    cursor.getInt(v.mColActivityMentions)));
            if (cursor.getInt(v.mColActivityPendingMentions) > 0){
                // Pending mentions colour the counter; otherwise it uses the plain bar colour.
                v.mTvMentions.setTextColor(mContext.getResources().getColor(R.color.general_mention_color));
            }
            else {
                v.mTvMentions.setTextColor(mContext.getResources().getColor(R.color.barDark));
            }
        }
        else {
            v.mTvMentions.setVisibility(View.INVISIBLE);
        }

        // Called after endDateUTC is set, since setStatusBarColor depends on it.
        setLayoutColor(view, v, cursor);
        setStatusBarColor(v);
        // Chats, comments, documents
        if (cursor.getInt(v.mColNumNewChats) > 0){
            v.mTvNumChats.setTextColor(mContext.getResources().getColor(R.color.general_mention_color));
            // With new chats the text shows new and total counts through a format string, for
            // example 2 new of 10; without them only the total column is shown as text.
            v.mTvNumChats.setText(mContext.getString(R.string.text_new_items_blue,
                    cursor.getInt(v.mColNumNewChats), cursor.getInt(v.mColNumTotalChats)));

            v.mTvNumChats.setCompoundDrawablesWithIntrinsicBounds(
                    ContextCompat.getDrawable(mContext, R.drawable.ic_new_chats_list), null, null, null);

        }
        else{
            v.mTvNumChats.setTextColor(mContext.getResources().getColor(R.color.barDark));
            v.mTvNumChats.setText(cursor.getString(v.mColNumTotalChats));
            v.mTvNumChats.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(mContext,
                    R.drawable.ic_no_new_chat_list), null, null, null);
        }

        // Same new/total pattern as chats, applied to comments.
        if (cursor.getInt(v.mColNumNewComms) > 0){
            v.mTvNumComments.setTextColor(ContextCompat.getColor(mContext, R.color.general_mention_color));
            v.mTvNumComments.setText(mContext.getString(R.string.text_new_items_blue,
                    cursor.getInt(v.mColNumNewComms), cursor.getInt(v.mColNumTotalComms)));

            v.mTvNumComments.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(mContext,
                    R.drawable.ic_new_comments_list), null, null, null);

        }
        else{
            v.mTvNumComments.setTextColor(mContext.getResources().getColor(R.color.barDark));
            v.mTvNumComments.setText(cursor.getString(v.mColNumTotalComms));
            v.mTvNumComments.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(mContext,
                    R.drawable.ic_no_new_comments_list), null, null, null);
        }

        // Same new/total pattern as chats, applied to documents.
        if (cursor.getInt(v.mColNumNewDocs) > 0){
            v.mTvNumDocs.setTextColor(mContext.getResources().getColor(R.color.general_mention_color));
            v.mTvNumDocs.setText(mContext.getString(R.string.text_new_items_blue,
                    cursor.getInt(v.mColNumNewDocs), cursor.getInt(v.mColNumTotalDocs)));

            v.mTvNumDocs.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(mContext,
                    R.drawable.ic_new_document_list), null, null, null);

        }
        else{
            v.mTvNumDocs.setTextColor(mContext.getResources().getColor(R.color.barDark));
            v.mTvNumDocs.setText(cursor.getString(v.mColNumTotalDocs));
            v.mTvNumDocs.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(mContext,
                    R.drawable.ic_no_new_documents_list), null, null, null);
        }
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // Inflated with attachToRoot false because the list, not this adapter, adds the row to the
        // parent.
        final View view = mInflater.inflate(R.layout.activity_list_row_layout, parent, false);
        ViewActivityholder holder = new ViewActivityholder();
        holder.mTvName = (TextView) view.findViewById(R.id.activity_title);
        holder.mTvAuthor = (TextView) view.findViewById(R.id.activity_author);
        holder.mTvDepartment = (TextView) view.findViewById(R.id.activity_department);
        holder.mTvStatus = (TextView) view.findViewById(R.id.activity_status);
        // Keeps the layout's original status background so bindView can restore it for statuses
        // without a custom colour.
        holder.mStatusBackground = holder.mTvStatus.getBackground() == null ? null : holder.mTvStatus.getBackground().getConstantState();
        holder.mTvDates = (TextView) view.findViewById(R.id.activity_dates);
        holder.mIvAuthor = (ImageView) view.findViewById(R.id.activity_image_author);
        holder.mLlStatusBar = (LinearLayout) view.findViewById(R.id.layout_status_bar);
        holder.mIvAuthorDefault = (ImageView) view.findViewById(R.id.activity_image_default);
        holder.mSwitcher = (ViewSwitcher) view.findViewById(R.id.switcher_activity);
        holder.mTvMentions = (TextView) view.findViewById(R.id.txt_num_mentions);
        holder.mIvHighlighted = (ImageView) view.findViewById(R.id.img_activity_highlighted);
        holder.mTvNumChats = (TextView) view.findViewById(R.id.txt_num_chats);
        holder.mTvNumDocs = (TextView) view.findViewById(R.id.txt_num_documents);
        holder.mTvNumComments = (TextView) view.findViewById(R.id.txt_num_comments);
        // Columns
        holder.mColActivityId = cursor.getColumnIndexOrThrow("_id");
        holder.mColActivityName = cursor.getColumnIndexOrThrow("NOMBREACTIVIDAD" );
        holder.mColActivityAuthor = cursor.getColumnIndexOrThrow("RESPONSABLE");
        holder.mColActivityDepartment = cursor.getColumnIndexOrThrow("NOMBREDEPARTAMENTO");
        holder.mColProjectName = cursor.getColumnIndexOrThrow("IDENTIFICADOR");
        holder.mColNumNewChats = cursor.getColumnIndexOrThrow("MENSAJESPENDIENTES");
        holder.mColNumTotalChats = cursor.getColumnIndexOrThrow("TOTAL_CHATS");
        holder.mColActivityStatus = cursor.getColumnIndexOrThrow("DESCESTADOACTIVIDAD");
        holder.mColActivityStatusCustom = cursor.getColumnIndexOrThrow("PERSONALIZADO");
        holder.mColActivityStatusColor = cursor.getColumnIndexOrThrow("COLOR");
        holder.mColActivityBeginDate = cursor.getColumnIndexOrThrow("FECHAINICIO");
        holder.mColActivityEndDate = cursor.getColumnIndexOrThrow("FECHAFIN");
        holder.mColActivityNew = cursor.getColumnIndexOrThrow("FLAGNUEVO");
        holder.mColActivityUpdate = cursor.getColumnIndexOrThrow("FLAGACTUALIZADO");
        holder.mColActivityAssociatedIncidence = cursor.getColumnIndexOrThrow("CODINCIDENCIAASOCIADA");
        holder.mColNumNewDocs = cursor.getColumnIndexOrThrow("DOC_COUNT");
        holder.mColNumNewComms = cursor.getColumnIndexOrThrow("COM_COUNT");
        holder.mColNumTotalDocs = cursor.getColumnIndexOrThrow("DOC_TOTAL_COUNT");
        holder.mColNumTotalComms = cursor.getColumnIndexOrThrow("COM_TOTAL_COUNT");
        holder.mColActivityIDProject = cursor.getColumnIndexOrThrow("PROYECTO");
        holder.mColActivityHighlighted = cursor.getColumnIndexOrThrow("ACTIVIDADDESTACADA");
        holder.mColActivityPendingMentions = cursor.getColumnIndexOrThrow("MENCIONPENDIENTE");
        holder.mColActivityMentions = cursor.getColumnIndexOrThrow("NUMEROMENCIONES");

        // Each new view gets a distinct id (0, 1, 2, ...) that survives recycling and serves as
        // the key in mLoadingRows.
        holder.mHolderIdentifier = mCurrentIdentifier;
        mCurrentIdentifier++;

        // Setting tag
        view.setTag(holder);

        return view;
    }

    @Override
    public View getView(int position, View theView, ViewGroup parent){
        View v = theView;
        // The cursor is positioned before binding, because bindView reads the current row; an
        // unreachable position is reported as an IllegalStateException.
        if(!getCursor().moveToPosition(position)){
            throw new IllegalStateException("couldn't move cursor to position " + position);
        }
        // A passed-in view is reused and only rebound; a new one is inflated only when the list
        // has none to recycle.
        if (v == null) {
            v = newView(mContext, getCursor(), parent);
        }
        bindView(v, mContext, getCursor());
        return v;
    }

    private void setStatusBarColor(ViewActivityholder v){
        // The value DateFormat.restarDias returns for the end date and the current time picks one
        // of three bar colours: above 4 (e.g. 4.5), above 0 up to 4 (e.g. 4 or 1), and 0 or below.
        double diff = DateFormat.restarDias(v.endDateUTC, DateFormat.getNow());
        if (diff > 4) v.mLlStatusBar.setBackgroundColor(0xAA6EC538);
        else if (diff > 0) v.mLlStatusBar.setBackgroundColor(0xAAFF6600);
        else v.mLlStatusBar.setBackgroundColor(0xAAFF0000);
    }

    /**
     * Both branches set both the row background and the title colour, so recycled views never keep
     * the previous row's look.
     */
    private void setLayoutColor(View convertView, ViewActivityholder holder, Cursor cursor){
        LinearLayout layout = (LinearLayout) convertView.findViewById(R.id.row_activitylist_layout);
        // A row is highlighted when either the new flag or the updated flag equals exactly 1.
        if (cursor.getInt(holder.mColActivityNew) ==1
                || cursor.getInt(holder.mColActivityUpdate)==1){
            holder.mTvName.setTextColor(Color.BLACK);
            layout.setBackgroundColor(mContext.getResources().getColor(R.color.background_entity_mention));

        }
        else{
            // If what's new has been read and the activity's main properties have not changed
            layout.setBackgroundColor(Color.WHITE);
            holder.mTvName.setTextColor(Color.parseColor("#009EE0"));

        }
    }

    @Override
    public int getCount(){
        // With no cursor (for example before one is swapped in) the list reports zero rows instead
        // of failing.
        Cursor cursor = this.getCursor();
        if(cursor != null){
            return cursor.getCount();
        }
        else{
            return 0;
        }
    }

    /**
     * Container to avoid findViewById on list item
     */
    public static class ViewActivityholder{
        /**
         * Holder fields are filled in newView and rewritten by bindView each time the view is
         * rebound.
         */
        TextView mTvName;
        TextView mTvDates;
        TextView mTvAuthor;
        TextView mTvNumDocs;
        TextView mTvStatus;
        /**
         * Constant state, not the drawable, so each bind can create a fresh drawable from it.
         */
        Drawable.ConstantState mStatusBackground;
        TextView mTvNumChats;
        TextView mTvNumComments;
        TextView mTvDepartment;
        TextView mTvMentions;
        ImageView mIvAuthor;
        ImageView mIvAuthorDefault;
        ImageView mIvHighlighted;
        LinearLayout mLlStatusBar;
        ViewSwitcher mSwitcher;

        // Column with data
        int mColProjectName;
        int mColActivityName;
        int mColActivityStatus;
        int mColActivityAuthor;
        int mColActivityDepartment;
        int mColNumNewChats;
        int mColNumTotalChats;
        int mColNumNewDocs;
        int mColNumNewComms;
        int mColNumTotalDocs;
        int mColNumTotalComms;
        int mColActivityId;
        int mColActivityBeginDate;
        int mColActivityEndDate;
        int mColActivityStatusCustom;
        int mColActivityStatusColor;
        int mColActivityNew;
        int mColActivityUpdate;
        int mColActivityAssociatedIncidence;
        int mColActivityIDProject;
        int mColActivityHighlighted;
        int mColActivityPendingMentions;
        int mColActivityMentions;

        /**
         * Cursor position last bound to this view; ProfileImageTask compares it with its own
         * position to skip results for a row the view no longer shows.
         */
        int mPosition;

        String endDateUTC;
        String beginDateUTC;
        int idProject;

        /**
         * Boxed on purpose for List use: mLoadingRows.remove with an Integer argument removes that
         * element, while an int would remove by index.
         */
        Integer mHolderIdentifier;

        /**
         * Returns the PROYECTO value of the row last bound to this holder.
         */
        public int getIdProject(){
            return idProject;
        }
    }

    /**
     * Prepare the profile image for an item
     */
    private class ProfileImageTask extends AsyncTask<Void, Void, MyContact.ContactProfile>{
        /**
         * The holder may be rebound to another row before the task finishes, which is why position
         * is captured separately.
         */
        private ViewActivityholder v;
        private Integer position;
        private String mResponsible;

        /**
         * position is the cursor position at bind time, and mResponsible is the key used to look
         * up the profile.
         */
        ProfileImageTask (int position, ViewActivityholder v, String mResponsible) {
            this.v = v;
            this.position = position;
            this.mResponsible = mResponsible;

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Marks the holder as loading before doInBackground starts, so a rebind of the same
            // view to the same row in the meantime starts no second task.
            mLoadingRows.add(v.mHolderIdentifier);
        }

        @Override
        protected MyContact.ContactProfile doInBackground(Void... params){
            // No profile source could be created, so the row keeps its default image.
            if (contact == null) return null;
            return contact.getContacto(mResponsible);
        }

        @Override
        protected void onPostExecute(MyContact.ContactProfile result){
            super.onPostExecute(result);
            // Applies the result only if the holder still shows the row this task was started for;
            // a recycled view keeps whatever its newer binding set.
            if(position.equals(v.mPosition) && result != null){
                v.mTvAuthor.setText(result.profile_name);
                v.mIvAuthor.setImageDrawable(result.profile_picture);
                // We're showing the image
                if (v.mSwitcher.getDisplayedChild() == 0) v.mSwitcher.showNext();
            }
            // Runs whether or not the result was applied. remove drops one occurrence per task, so
            // if two tasks overlap for one holder, its id stays listed until both have finished.
            mLoadingRows.remove(v.mHolderIdentifier);
        }

    }

}
