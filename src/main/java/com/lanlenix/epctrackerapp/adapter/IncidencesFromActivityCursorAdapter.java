/*
 * Shows a list of incidences from a database cursor, one inflated row per record, with the name,
 * location, status, date, counters for mentions, chats, comments and documents, and the
 * responsible user's name and picture. newView inflates a row and stores its views and cursor
 * column indexes in a holder kept in the view's tag. getView moves the cursor, records the row
 * position and calls bindView, which fills the holder from the current cursor row. When the
 * responsible user's profile is not found at once, a ProfileImageTask looks it up on a background
 * thread and fills the row later. Views held in mLoadingRows have a lookup in progress.
 */
package com.lanlenix.epctrackerapp.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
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
import com.lanlenix.epctrackerapp.sqlite.DBParticipantsIncidence;
import com.lanlenix.epctrackerapp.utils.DateFormat;
import com.lanlenix.epctrackerapp.utils.UtilUsuario;

import java.util.ArrayList;
import java.util.List;

public class IncidencesFromActivityCursorAdapter extends CursorAdapter {

    /**
     * A failure to build MyContact leaves contact null, and ProfileImageTask checks for that.
     */
    private final LayoutInflater mInflater;
    private Context mContext;
    private MyContact contact;
    private static String TAG = "IncFromActCurAdapter";
    /**
     * List position of the row being bound, set by getView just before it calls bindView.
     */
    private int mPosition;
    /**
     * Identifiers of holders whose ProfileImageTask has not finished; only touched in onPreExecute
     * and onPostExecute, which AsyncTask runs on the main thread.
     */
    private List<Integer> mLoadingRows;
    /**
     * Next holder identifier to hand out; it goes up by one for each view newView inflates, so
     * every inflated view gets its own value.
     */
    private int mCurrentIdentifier;

    public IncidencesFromActivityCursorAdapter(Context context, Cursor c) {
        super(context, c, 0);
        Log.v(TAG, "IncidencesFromActivityCursorAdapter");
        this.mInflater = LayoutInflater.from(context);
        this.mContext = context;
        mLoadingRows = new ArrayList<>();
        mCurrentIdentifier = 0;
        try {
            this.contact = new MyContact(context);
        } catch (Exception e) {
            Log.d(TAG, e.getMessage());
            e.printStackTrace();
        }
    }

    @Override
    public void bindView(final View view, final Context context, final Cursor cursor) {

        Log.v(TAG, "bindView");
        ViewActivityHolder holder = (ViewActivityHolder) view.getTag();
        String usuarioResponsable = cursor.getString(cursor.getColumnIndexOrThrow("CODUSUARIORESPONSABLE"));
        int position = mPosition;

        holder.mTvName.setText(cursor.getString(holder.mColIncidenceName));
        holder.mTvEmplacement.setText(cursor.getString(holder.mColIncidenceEmplacement));
        holder.mTvStatus.setText(cursor.getString(holder.mColIncidenceStatus));
        holder.mTvDate.setText(DateFormat.getStringDate(context, cursor.getString(holder.mColIncidenceCreationDate),false));
        // The cursor was already moved to the list position by getView, so this matches mPosition;
        // ProfileImageTask compares against it to detect a recycled view.
        holder.mPosition = cursor.getPosition();
        // Both images are reset on every bind so a recycled row never keeps the previous author's
        // picture.
        holder.mIvAuthorDefault.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.default_profile));
        holder.mIvAuthor.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.default_profile));

        // The profile is first looked up synchronously on the main thread; only a null result
        // falls back to the background task.
        MyContact.ContactProfile cp = new MyContact(mContext).getContacto(usuarioResponsable);
        if(cp == null) {
            // A task already running for this view is not duplicated.
            if (mLoadingRows.contains(holder.mHolderIdentifier)){
                /* Esta row está cargando, no hacemos nada*/
            } else {
                holder.mTvAuthor.setText("");
                // Clearing the animation first makes the switch to the placeholder child 0
                // immediate; the fade-in is then put back so the later showNext in the task
                // animates.
                holder.mSwitch.setInAnimation(null);
                holder.mSwitch.setDisplayedChild(0);
                holder.mSwitch.setInAnimation(AnimationUtils.loadAnimation(mContext, R.anim.fadein_contact));
                ProfileImageTask pit = new ProfileImageTask(position, holder, usuarioResponsable);
                pit.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        } else {
            holder.mTvAuthor.setText(cp.profile_name);
            holder.mSwitch.setInAnimation(null);
            // Child 1 holds the author's picture; it is shown without animation because the
            // profile is already known.
            holder.mSwitch.setDisplayedChild(1);
            holder.mIvAuthor.setImageDrawable(cp.profile_picture);
        }
        // Mentions are shown only when the count is above zero; INVISIBLE keeps the row's layout
        // space.
        if (cursor.getInt(holder.mColIncidenceNumMentions) > 0) {
            holder.mTvMentions.setVisibility(View.VISIBLE);
            holder.mTvMentions.setText(mContext.getString(R.string.num_mentions_string, cursor.getInt(holder.mColIncidenceNumMentions)));
            if (cursor.getInt(holder.mColIncidencePendingMention) > 0) {
                /* Actualizamos el color de la mención si está pendiente*/
                holder.mTvMentions.setTextColor(mContext.getResources().getColor(R.color.general_mention_color));
            } else {
                /* Actualizamos el color de la mención si está leída*/
                holder.mTvMentions.setTextColor(mContext.getResources().getColor(R.color.barDark));
            }
        } else {
            holder.mTvMentions.setVisibility(View.INVISIBLE);
        }
        // With pending messages the text formats the new count and the total (for example 2 and 7)
        // and uses the highlighted colour and icon; otherwise only the total is shown.
        if (cursor.getInt(holder.mColIncidenceNumber)>0){
            holder.mTvChats.setTextColor(mContext.getResources().getColor(R.color.general_mention_color));
            holder.mTvChats.setText(mContext.getString(R.string.text_new_items_blue, cursor.getInt(holder.mColIncidenceNumber), cursor.getInt(holder.mColIncidenceTotalChats)));
            holder.mTvChats.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(mContext, R.drawable.ic_new_chats_list), null, null, null);
        } else {
            holder.mTvChats.setTextColor(mContext.getResources().getColor(R.color.barDark));
            holder.mTvChats.setText(cursor.getString(holder.mColIncidenceTotalChats));
            holder.mTvChats.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(mContext, R.drawable.ic_no_new_chat_list), null, null, null);
        }
        // Same pattern as chats: the new comment count against the total comment count.
        if (cursor.getInt(holder.mColIncidenceNewComment)>0){
            holder.mTvComms.setTextColor(mContext.getResources().getColor(R.color.general_mention_color));
            holder.mTvComms.setText(mContext.getString(R.string.text_new_items_blue, cursor.getInt(holder.mColIncidenceNewComment), cursor.getInt(holder.mColIncidenceTotalComms)));
            holder.mTvComms.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(mContext, R.drawable.ic_new_comments_list), null, null, null);
        } else {
            holder.mTvComms.setTextColor(mContext.getResources().getColor(R.color.barDark));
            holder.mTvComms.setText(cursor.getString(holder.mColIncidenceTotalComms));
            holder.mTvComms.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(mContext, R.drawable.ic_no_new_comments_list), null, null, null);
        }
        // Same pattern again: the DOC_COUNT value against the total document count.
        if (cursor.getInt(holder.mColIncidenceDocCount)>0){
            holder.mTvDocs.setTextColor(mContext.getResources().getColor(R.color.general_mention_color));
            holder.mTvDocs.setText(mContext.getString(R.string.text_new_items_blue, cursor.getInt(holder.mColIncidenceDocCount), cursor.getInt(holder.mColIncidenceTotalDocs)));
            holder.mTvDocs.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(mContext, R.drawable.ic_new_document_list), null, null, null);
        } else {
            holder.mTvDocs.setTextColor(mContext.getResources().getColor(R.color.barDark));
            holder.mTvDocs.setText(cursor.getString(holder.mColIncidenceTotalDocs));
            holder.mTvDocs.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(mContext, R.drawable.ic_no_new_documents_list), null, null, null);
        }

        /* Actualizamos los colores de la lista */
        LinearLayout row_layout = view.findViewById(R.id.row_incidencelist_layout);
        holder.mTvName.setTextColor(Color.parseColor("#009EE0"));
        // The row is white only when the current user is an active participant of the incidence
        // with this _id; otherwise it gets the disabled colour.
        if (DBParticipantsIncidence.isActiveParticipant(mContext,UtilUsuario.getIDUsuario(mContext),cursor.getLong(holder.mColIncidenceID))) {
            row_layout.setBackgroundColor(Color.WHITE);
        } else {
            row_layout.setBackgroundColor(mContext.getResources().getColor(R.color.desactivado));
        }
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        Log.v(TAG, "newView");
        // Inflated with attachToRoot false because the list adds the row itself.
        View view = mInflater.inflate(R.layout.incidence_list_row_layout, parent, false);
        ViewActivityHolder holder = new ViewActivityHolder();
        holder.mTvName = view.findViewById(R.id.incidence_title);
        holder.mTvAuthor = view.findViewById(R.id.incidence_person);
        holder.mTvEmplacement = view.findViewById(R.id.incidence_emplacement);
        holder.mTvStatus = view.findViewById(R.id.incidence_status);
        holder.mTvDate = view.findViewById(R.id.incidence_date);
        holder.mIvAuthor = view.findViewById(R.id.incidence_image_author);
        holder.mSwitch = view.findViewById(R.id.switcher_incidence);
        holder.mIvAuthorDefault = view.findViewById(R.id.incidence_image_default);

        holder.mTvMentions = view.findViewById(R.id.txt_num_mentions);
        holder.mTvChats = view.findViewById(R.id.txt_num_chats);
        holder.mTvComms = view.findViewById(R.id.txt_num_comments);
        holder.mTvDocs = view.findViewById(R.id.txt_num_documents);

        // Column indexes are resolved once per inflated view and reused on each rebind;
        // getColumnIndexOrThrow throws IllegalArgumentException if the cursor lacks a column.
        holder.mColIncidenceName = cursor.getColumnIndexOrThrow("NOMBREINCIDENCIA");
        holder.mColIncidenceAuthor = cursor.getColumnIndexOrThrow("CODUSUARIORESPONSABLE");
        holder.mColIncidenceEmplacement = cursor.getColumnIndexOrThrow("DESCEMPLAZAMIENTO");
        holder.mColIncidenceStatus = cursor.getColumnIndexOrThrow("DESCESTADO");
        holder.mColIncidenceCreationDate = cursor.getColumnIndexOrThrow("FECHACREACION");
        holder.mColIncidenceNumber = cursor.getColumnIndexOrThrow("MENSAJESPENDIENTES");
        holder.mColIncidenceDocCount = cursor.getColumnIndexOrThrow("DOC_COUNT");
        holder.mColIncidenceNewComment = cursor.getColumnIndexOrThrow("COM_COUNT");
        holder.mColIncidenceTotalComms = cursor.getColumnIndexOrThrow("COM_TOTAL_COUNT");
        holder.mColIncidenceTotalDocs = cursor.getColumnIndexOrThrow("DOC_TOTAL_COUNT");
        holder.mColIncidenceTotalChats = cursor.getColumnIndexOrThrow("TOTAL_CHATS");
        holder.mColIncidencePendingMention = cursor.getColumnIndexOrThrow("MENCIONPENDIENTE");
        holder.mColIncidenceNumMentions = cursor.getColumnIndexOrThrow("NUMEROMENCIONES");
        holder.mColIncidenceID = cursor.getColumnIndexOrThrow("_id");
        // The identifier names the view, not the row, so it stays the same while the view is
        // recycled across positions.
        holder.mHolderIdentifier = mCurrentIdentifier;
        mCurrentIdentifier++;
        view.setTag(holder);
        return view;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Log.v(TAG,"getView");
        // A cursor that cannot reach the position is treated as a broken state and raises an
        // exception.
        if (!getCursor().moveToPosition(position)) {
            throw new IllegalStateException("couldn't move cursor to position " + position);
        }
        View v;
        if (convertView == null) {
            v = newView(mContext, getCursor(), parent);
        } else {
            v = convertView;
        }
        mPosition = position;
        bindView(v, mContext, getCursor());
        return v;
    }

    @Override
    public int getCount() {
        // With no cursor the list is empty rather than failing.
        return (getCursor() == null)?0:getCursor().getCount();
    }


    /**
     * Loads one row's responsible-user profile off the main thread and applies it only if the view
     * still shows the same position.
     */
    private class ProfileImageTask extends AsyncTask<Void, Void, MyContact.ContactProfile> {

        private ViewActivityHolder holder;
        /**
         * Boxed so onPostExecute can compare it with equals against the holder's current position.
         */
        private Integer position;
        private String mResponsible;

        ProfileImageTask(int position, ViewActivityHolder holder, String responsible){
            super();
            this.holder = holder;
            this.position = position;
            mResponsible = responsible;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Marked before the background work starts so a rebind of the same view meanwhile does
            // not start a second task.
            mLoadingRows.add(holder.mHolderIdentifier);
        }

        @Override
        protected MyContact.ContactProfile doInBackground(Void... voids) {
            if (contact == null) return null; //Controlamos el fallo al crear MyContact
            else return contact.getContacto(mResponsible);
        }

        @Override
        protected void onPostExecute(MyContact.ContactProfile contacto) {
            super.onPostExecute(contacto);
            // When the view was recycled to another position while loading, the positions differ
            // and the result is dropped; a null profile also leaves the placeholder.
            if (position.equals(holder.mPosition) && contacto != null) {
                holder.mTvAuthor.setText(contacto.profile_name);
                holder.mIvAuthor.setImageDrawable(contacto.profile_picture);
                // showNext is called only from the placeholder child 0, so a row already showing
                // child 1 is not switched back.
                if (holder.mSwitch.getDisplayedChild() == 0){
                    holder.mSwitch.showNext();
                }
            }
            // mHolderIdentifier is an Integer, so List.remove removes that value rather than the
            // element at that index.
            mLoadingRows.remove(holder.mHolderIdentifier);
        }
    }

    /**
     * Cached per inflated view through setTag, holding the row's views and the cursor column
     * indexes found in newView.
     */
    static class ViewActivityHolder {
        ImageView mIvAuthor;
        ImageView mIvAuthorDefault;
        TextView mTvName;
        TextView mTvAuthor;
        TextView mTvEmplacement;
        TextView mTvStatus;
        TextView mTvDate;
        TextView mTvChats;
        TextView mTvComms;
        TextView mTvDocs;
        TextView mTvMentions;

        int mPosition; // posición del cursor ligada al viewholder
        int mColIncidenceName;
        int mColIncidenceAuthor;
        int mColIncidenceEmplacement;
        int mColIncidenceStatus;
        int mColIncidenceCreationDate;
        int mColIncidenceNumber;
        int mColIncidenceDocCount;
        int mColIncidenceNewComment;
        int mColIncidenceTotalComms;
        int mColIncidenceTotalDocs;
        int mColIncidenceTotalChats;
        int mColIncidenceNumMentions;
        int mColIncidencePendingMention;
        int mColIncidenceID;
        /**
         * Boxed so it can be stored in and removed from mLoadingRows by value.
         */
        Integer mHolderIdentifier;

        ViewSwitcher mSwitch;
    }
}
