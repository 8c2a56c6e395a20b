/*
 * Binds each row of an incidence list from a database cursor into a recycled row view. It fills in
 * the title, location, status and date, the mention and new-item counters, and a highlight for new
 * or updated rows. newView inflates a row once and stores its child views and the cursor's column
 * indices in a ViewIncidenceHolder, kept as the view's tag. bindView then reads the current row
 * through those indices. The responsible user's name and picture come from MyContact: a cached
 * profile is shown at once. Otherwise a ProfileImageTask fetches it off the UI thread and writes
 * it back only if the holder still shows that user.
 */
package com.lanlenix.epctrackerapp.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.text.TextUtils;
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
import com.lanlenix.epctrackerapp.entities.Usuario;
import com.lanlenix.epctrackerapp.utils.DateFormat;

import java.util.ArrayList;
import java.util.List;

public class IncidenceListCursorAdapter extends CursorAdapter {

    private static String TAG = "IncListCursorAdapter";
    private final LayoutInflater mInflater;
    /**
     * Context from the constructor, used for every string, colour and drawable in bindView, and
     * passed by getView to newView and bindView.
     */
    private Context mContext;
    /**
     * Stays null if MyContact cannot be constructed; every lookup then returns null and rows keep
     * the default picture.
     */
    private MyContact contact;
    /**
     * Identifiers of holders with a running ProfileImageTask. It is only changed in onPreExecute
     * and onPostExecute and read in bindView, all on the main thread. An identifier can appear
     * twice when a holder is rebound to another user mid-lookup; each task adds one copy and
     * removes one.
     */
    private List<Integer> mLoadingRows;
    /**
     * Next identifier for a new holder, counting up from 0, so the first three inflated rows get
     * 0, 1 and 2.
     */
    private int mCurrentIdentifier;

    public IncidenceListCursorAdapter(Context context, Cursor c, Usuario profile) {
        super(context, c,0);
        Log.v(TAG, "IncidenceListCursorAdapter");
        mInflater = LayoutInflater.from(context);
        mContext = context;
        mLoadingRows = new ArrayList<>();
        mCurrentIdentifier = 0;
        try { contact = new MyContact(context); } catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * Per-row cache created in newView and stored as the view's tag. It holds the child views, the
     * column indices resolved at inflation, and the state left by the last bind that
     * ProfileImageTask compares against.
     */
    public static class ViewIncidenceHolder{
        Integer mHolderIdentifier;
        TextView mTvName;
        TextView mTvEmplacement;
        TextView mTvStatus;
        TextView mTvDate;
        TextView mTvAuthor;
        TextView mTvMentions;
        TextView mTvChats;
        TextView mTvComms;
        TextView mTvDocs;
        ImageView mIvAuthor;
        ImageView mIvAuthorDefault;
        ViewSwitcher mSwitch;

        int mColIncidenceName;
        int mColIncidenceAuthor;
        int mColIncidenceEmplacement;
        int mColIncidenceStatus;
        int mColIncidenceCreationDate;
        int mColIncidenceNew;
        int mColIncidenceUpdate;
        int mColIncidenceNumber;
        int mColIncidencePendingMention;
        int mColIncidenceNumMentions;
        int mColIncidenceNewDocument;
        int mColIncidenceNewComment;
        int mColIncidenceTotalChats;
        int mColIncidenceTotalComms;
        int mColIncidenceTotalDocs;
        int mColIncidenceIDProject;
        int mColProjectName;

        /**
         * Set on every bind, so these describe the last row bound to this view, not the row it was
         * inflated for.
         */
        int idProject;
        int mPosition;
        /**
         * Responsible user code this holder last looked up or displayed; ProfileImageTask compares
         * it with its own code to detect that the view was recycled.
         */
        String mResponsible;


        /**
         * Returns the project id of the row most recently bound to this holder.
         */
        public int getIDProject() {
            return idProject;
        }
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {

        // The cast only works on views built by newView, which sets this tag.
        ViewIncidenceHolder holder = (ViewIncidenceHolder) view.getTag();

        final String mResponsible = cursor.getString(cursor.getColumnIndexOrThrow("CODUSUARIORESPONSABLE"));
        holder.mTvName.setText(cursor.getString(holder.mColIncidenceName));
        // Joins two columns with a slash, e.g. "P1" and "Zone A" give "P1/Zone A"; a null column
        // value is concatenated as the text null.
        holder.mTvEmplacement.setText(cursor.getString(holder.mColProjectName)+"/"+cursor.getString(holder.mColIncidenceEmplacement));
        holder.mTvStatus.setText(cursor.getString(holder.mColIncidenceStatus));
        holder.mTvDate.setText(DateFormat.getStringDate(context,
                cursor.getString(holder.mColIncidenceCreationDate), false));
        holder.mPosition = cursor.getPosition();
        holder.idProject = cursor.getInt(holder.mColIncidenceIDProject);
        // 5. Control imagenes autor
        holder.mIvAuthorDefault.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.default_profile));
        holder.mIvAuthor.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.default_profile));
        MyContact.ContactProfile profile = MyContact.getCacheContact(mResponsible);
        if (profile == null) {
            // While a lookup for the same responsible user is pending, a rebind starts no second
            // task.
            if (!mLoadingRows.contains(holder.mHolderIdentifier) || !TextUtils.equals(mResponsible, holder.mResponsible)) {
                holder.mResponsible = mResponsible;
                holder.mTvAuthor.setText("");
                // Clearing the in-animation makes the jump to child 0, the default picture,
                // immediate. The fade-in set afterwards only applies to the later showNext in
                // ProfileImageTask.
                holder.mSwitch.setInAnimation(null);
                holder.mSwitch.setDisplayedChild(0);
                holder.mSwitch.setInAnimation(AnimationUtils.loadAnimation(mContext, R.anim.fadein_contact));
                //Obtengo el perfil del responsable de la incidencia.
                ProfileImageTask task = new ProfileImageTask(holder, mResponsible);
                // The thread pool lets lookups for several rows run in parallel. onPreExecute runs
                // before this call returns, so the holder is already in mLoadingRows when the next
                // bind checks it.
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        } else {
            // A cached profile is shown on child 1 at once, with no animation.
            holder.mResponsible = mResponsible;
            holder.mTvAuthor.setText(profile.profile_name);
            holder.mSwitch.setInAnimation(null);
            holder.mSwitch.setDisplayedChild(1);
            holder.mIvAuthor.setImageDrawable(profile.profile_picture);
        }
        // 6. Control Menciones
        final int mentions = cursor.getInt(holder.mColIncidenceNumMentions);
        // When NUMEROMENCIONES is 3, the label shows the formatted count. It uses the mention
        // colour if MENCIONPENDIENTE is positive and the dark colour otherwise.
        if (mentions > 0) {
            holder.mTvMentions.setVisibility(View.VISIBLE);
            holder.mTvMentions.setText(mContext.getString(R.string.num_mentions_string, cursor.getInt(holder.mColIncidenceNumMentions)));
            if (cursor.getInt(holder.mColIncidencePendingMention) > 0) {
                holder.mTvMentions.setTextColor(mContext.getResources().getColor(R.color.general_mention_color));
            } else {
                holder.mTvMentions.setTextColor(mContext.getResources().getColor(R.color.barDark));
            }
        } else {
            // INVISIBLE rather than GONE keeps the label's space, so the rest of the row does not
            // shift.
            holder.mTvMentions.setVisibility(View.INVISIBLE);
        }
        // 7. Control bolitas
        if(cursor.getInt(holder.mColIncidenceNumber)>0){
            holder.mTvChats.setTextColor(mContext.getResources().getColor(R.color.general_mention_color));
            holder.mTvChats.setText(mContext.getString(R.string.text_new_items_blue,cursor.getInt(holder.mColIncidenceNumber),cursor.getInt(holder.mColIncidenceTotalChats)));
            holder.mTvChats.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(mContext,R.drawable.ic_new_chats_list), null, null, null);
        } else {
            holder.mTvChats.setTextColor(mContext.getResources().getColor(R.color.barDark));
            holder.mTvChats.setText(cursor.getString(holder.mColIncidenceTotalChats));
            holder.mTvChats.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(mContext,R.drawable.ic_no_new_chat_list), null, null, null);
        }

        // Comments and documents follow the same rule, using COM_COUNT with COM_TOTAL_COUNT and
        // DOC_COUNT with DOC_TOTAL_COUNT.
        if(cursor.getInt(holder.mColIncidenceNewComment)>0){
            holder.mTvComms.setTextColor(mContext.getResources().getColor(R.color.general_mention_color));
            holder.mTvComms.setText(mContext.getString(R.string.text_new_items_blue,cursor.getInt(holder.mColIncidenceNewComment),cursor.getInt(holder.mColIncidenceTotalComms)));
            holder.mTvComms.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(mContext,R.drawable.ic_new_comments_list), null, null, null);
        } else {
            holder.mTvComms.setTextColor(mContext.getResources().getColor(R.color.barDark));
            holder.mTvComms.setText(cursor.getString(holder.mColIncidenceTotalComms));
            holder.mTvComms.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(mContext,R.drawable.ic_no_new_comments_list), null, null, null);
        }

        if(cursor.getInt(holder.mColIncidenceNewDocument)>0){
            holder.mTvDocs.setTextColor(mContext.getResources().getColor(R.color.general_mention_color));
            holder.mTvDocs.setText(mContext.getString(R.string.text_new_items_blue,cursor.getInt(holder.mColIncidenceNewDocument),cursor.getInt(holder.mColIncidenceTotalDocs)));
            holder.mTvDocs.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(mContext,R.drawable.ic_new_document_list), null, null, null);
        } else {
            holder.mTvDocs.setTextColor(mContext.getResources().getColor(R.color.barDark));
            holder.mTvDocs.setText(cursor.getString(holder.mColIncidenceTotalDocs));
            holder.mTvDocs.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(mContext,R.drawable.ic_no_new_documents_list), null, null, null);
        }
        // 8. Control color de fondo (update)
        LinearLayout lyComentarios = (LinearLayout) view.findViewById(R.id.row_incidencelist_layout);
        // Only a flag value of exactly 1 highlights the row. Both branches set the title colour
        // and the background, so a recycled row never keeps the previous row's highlight.
        if (cursor.getInt(holder.mColIncidenceNew) == 1||cursor.getInt(holder.mColIncidenceUpdate) == 1) {
            holder.mTvName.setTextColor(Color.BLACK);
            lyComentarios.setBackgroundColor(mContext.getResources().getColor(R.color.background_entity_mention));
        } else {
            holder.mTvName.setTextColor(Color.parseColor("#009EE0"));
            lyComentarios.setBackgroundColor(Color.WHITE);
        }
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // The parent is passed only for layout parameters; with attachToRoot false, the list adds
        // the view itself.
        View v = mInflater.inflate(R.layout.incidence_list_row_layout, parent, false);
        ViewIncidenceHolder holder = new ViewIncidenceHolder();
        holder.mTvName = (TextView) v.findViewById(R.id.incidence_title);
        holder.mTvAuthor = (TextView) v.findViewById(R.id.incidence_person);
        holder.mTvEmplacement = (TextView) v.findViewById(R.id.incidence_emplacement);
        holder.mTvStatus = (TextView) v.findViewById(R.id.incidence_status);
        holder.mTvDate = (TextView) v.findViewById(R.id.incidence_date);
        holder.mIvAuthor = (ImageView)  v.findViewById(R.id.incidence_image_author);
        holder.mSwitch = (ViewSwitcher)  v.findViewById(R.id.switcher_incidence);
        holder.mIvAuthorDefault = (ImageView)  v.findViewById(R.id.incidence_image_default);
        holder.mTvMentions = (TextView) v.findViewById(R.id.txt_num_mentions);
        holder.mTvChats = (TextView) v.findViewById(R.id.txt_num_chats);
        holder.mTvComms = (TextView) v.findViewById(R.id.txt_num_comments);
        holder.mTvDocs = (TextView) v.findViewById(R.id.txt_num_documents);
        // Indices are resolved once per inflated view from the cursor current at that time and
        // reused by later binds, so a replacement cursor must keep the same column order. A
        // missing column makes getColumnIndexOrThrow throw IllegalArgumentException.
        holder.mColIncidenceName = cursor.getColumnIndexOrThrow("NOMBREINCIDENCIA");
        holder.mColIncidenceAuthor = cursor.getColumnIndexOrThrow("CODUSUARIORESPONSABLE");
        holder.mColIncidenceEmplacement = cursor.getColumnIndexOrThrow("DESCEMPLAZAMIENTO");
        holder.mColIncidenceStatus = cursor.getColumnIndexOrThrow("DESCESTADO");
        holder.mColIncidenceCreationDate = cursor.getColumnIndexOrThrow("FECHACREACION");
        holder.mColIncidenceNumber = cursor.getColumnIndexOrThrow("MENSAJESPENDIENTES");
        holder.mColIncidenceNew = cursor.getColumnIndexOrThrow("FLAGNUEVO");
        holder.mColIncidenceUpdate = cursor.getColumnIndexOrThrow("FLAGACTUALIZADO");
        holder.mColIncidencePendingMention = cursor.getColumnIndexOrThrow("MENCIONPENDIENTE");
        holder.mColIncidenceNumMentions = cursor.getColumnIndexOrThrow("NUMEROMENCIONES");
        holder.mColIncidenceNewDocument = cursor.getColumnIndexOrThrow("DOC_COUNT");
        holder.mColIncidenceNewComment = cursor.getColumnIndexOrThrow("COM_COUNT");
        holder.mColIncidenceTotalComms = cursor.getColumnIndexOrThrow("COM_TOTAL_COUNT");
        holder.mColIncidenceTotalDocs = cursor.getColumnIndexOrThrow("DOC_TOTAL_COUNT");
        holder.mColIncidenceTotalChats = cursor.getColumnIndexOrThrow("TOTAL_CHATS");
        holder.mColIncidenceIDProject = cursor.getColumnIndexOrThrow("PROYECTO");
        holder.mColProjectName = cursor.getColumnIndexOrThrow("IDENTIFICADOR");
        // Gives the holder its distinct identifier for mLoadingRows before the counter advances.
        holder.mHolderIdentifier = mCurrentIdentifier;
        mCurrentIdentifier++;
        v.setTag(holder);
        return v;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // Replaces CursorAdapter's own getView: it positions the cursor, reuses the recycled view
        // or inflates one, then binds.
        final Cursor c = getCursor();
        // The cursor is moved before binding. A position outside the cursor
        // throws rather than binding the wrong row.
        if (!c.moveToPosition(position)) throw new IllegalStateException("couldn't move cursor to position " + position);
        View v;
        if (view == null) v = newView(mContext, getCursor(), parent);
        else v = view;
        bindView(v, mContext, getCursor());
        return v;
    }

    @Override
    public int getCount() {
        // A null cursor yields 0 rows, so the list asks for no views; getView itself would
        // dereference the cursor.
        final Cursor cursor = getCursor();
        return cursor == null ? 0 : cursor.getCount();
    }

    /**
     * Fetches one responsible user's profile off the UI thread and fills the holder only if it
     * still shows the same responsible user.
     */
    private class ProfileImageTask extends AsyncTask<Void, Void, MyContact.ContactProfile> {
        private ViewIncidenceHolder v;
        private String mResponsible;

        ProfileImageTask(ViewIncidenceHolder view, String responsible) {
            this.v = view;
            this.mResponsible = responsible;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the main thread when the task is executed, before doInBackground starts.
            mLoadingRows.add(v.mHolderIdentifier);
        }

        @Override
        protected MyContact.ContactProfile doInBackground(Void... params) {
            // Returns null when MyContact could not be built; onPostExecute then leaves the row
            // unchanged.
            if (contact != null) {
                return contact.getContacto(mResponsible);
            }
            return null;
        }

        @Override
        protected void onPostExecute(final MyContact.ContactProfile profile) {
            super.onPostExecute(profile);
            // The view may have been recycled for another row while the lookup ran. The result is
            // applied only if the holder still shows the responsible user the task started for, and
            // only when a profile was found.
            if (TextUtils.equals(mResponsible, v.mResponsible) && profile != null) {
                v.mTvAuthor.setText(profile.profile_name);
                v.mIvAuthor.setImageDrawable(profile.profile_picture);
                // showNext from child 1 would wrap back to child 0, so it is only called while the
                // default picture is showing; this is where the fade-in plays.
                if (v.mSwitch.getDisplayedChild() == 0) {
                    v.mSwitch.showNext();
                }
            }
            // mHolderIdentifier is an Integer, so this calls List.remove(Object) and removes one
            // matching value; an int would remove by index instead. It also runs when the result
            // is discarded, so a later bind can start a new lookup.
            mLoadingRows.remove(v.mHolderIdentifier);
        }
    }
}
