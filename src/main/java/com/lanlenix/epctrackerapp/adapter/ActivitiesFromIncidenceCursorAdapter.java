/*
 * Binds the rows of an activity cursor to list row views, filling in each row's title, department,
 * status badge, dates, highlight icon, and mention, chat, comment and document counters. It also
 * colors each row from the cursor columns and from a days-left calculation. newView inflates a row
 * and caches its child views and column indices in a holder that carries a unique identifier;
 * bindView then reads the current cursor row through that holder. The responsible person's name
 * and picture come from the MyContact cache when present. Otherwise a ProfileImageTask looks them
 * up on the thread pool executor and applies them on the UI thread only if the holder still shows
 * the same row. mLoadingRows, shared by bindView and the tasks, records which holders have a
 * lookup in flight.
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
import com.lanlenix.epctrackerapp.sqlite.DBParticipantsActivity;
import com.lanlenix.epctrackerapp.utils.DateFormat;
import com.lanlenix.epctrackerapp.utils.UtilUsuario;

import java.util.ArrayList;
import java.util.List;

public class ActivitiesFromIncidenceCursorAdapter extends CursorAdapter {
    private static String TAG = "ActFromIncCursorAdapter";
    private final LayoutInflater mInflater;
    private Context mContext;
    /**
     * Holds the mHolderIdentifier values of holders whose ProfileImageTask has started but not
     * finished. It is touched only from bindView, onPreExecute and onPostExecute, which all run on
     * the UI thread.
     */
    private List<Integer> mLoadingRows;
    /**
     * Stays null if the MyContact constructor throws; every task then returns no profile, and rows
     * keep the default picture.
     */
    private MyContact contact;
    /**
     * Next identifier to hand to a newly inflated row; it only grows, so each row view created by
     * this adapter gets a distinct value.
     */
    private int mCurrentIdentifier;


    public ActivitiesFromIncidenceCursorAdapter(Context context, Cursor cursor) {
        super(context, cursor, 0);
        Log.v(TAG, "ActivitiesFromIncidenceCursorAdapter");
        mInflater = LayoutInflater.from(context);
        mContext = context;
        mLoadingRows = new ArrayList<>();
        mCurrentIdentifier = 0;
        // Construction failure is logged and swallowed, so the adapter still works and only the
        // author lookup is disabled.
        try {
            contact = new MyContact(context);
        } catch (Exception e) {
            Log.d(TAG, e.getMessage());
            e.printStackTrace();
        }
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        Log.v(TAG, "bindView");
        ViewActivityHolder holder = (ViewActivityHolder) view.getTag();
        String responsible = cursor.getString(cursor.getColumnIndexOrThrow("RESPONSABLE"));
        int currentPosition = cursor.getPosition();
        // The position this view showed before this bind; if it differs from the current one, the
        // view was recycled for another row.
        int previousPosition = holder.mPosition;
        holder.mPosition = cursor.getPosition();
        // Both pictures are reset first so a recycled view never briefly shows the previous row's
        // author while a lookup runs.
        holder.mIvAuthorDefault.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.default_profile));
        holder.mIvAuthor.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.default_profile));
        MyContact.ContactProfile profile = MyContact.getCacheContact(responsible);
        if (profile == null) {
            // Keyed by the holder's identifier, not the row position. While a lookup for this row
            // view and the same row is still pending, no second task is started.
            if (!mLoadingRows.contains(holder.mHolderIdentifier) || previousPosition != currentPosition) {
                // The in-animation is removed before jumping to child 0 so the reset is instant,
                // then restored so the later showNext in onPostExecute fades the author in.
                holder.mTvAuthor.setText("");
                holder.mSwitcher.setInAnimation(null);
                holder.mSwitcher.setDisplayedChild(0);
                holder.mSwitcher.setInAnimation(AnimationUtils.loadAnimation(mContext, R.anim.fadein_contact));
                ProfileImageTask task = new ProfileImageTask(currentPosition, holder, responsible);
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        } else {
            holder.mTvAuthor.setText(profile.profile_name);
            holder.mSwitcher.setInAnimation(null);
            holder.mSwitcher.setDisplayedChild(1);
            holder.mIvAuthor.setImageDrawable(profile.profile_picture);
        }
        holder.mTvName.setText(cursor.getString(holder.mColActivityName));
        holder.mTvDepartment.setText(cursor.getString(holder.mColActivityDepartment));
        holder.mTvStatus.setText(cursor.getString(holder.mColActivityStatus));
        // PERSONALIZADO equal to 1 selects a custom status color from the COLOR column;
        // Color.parseColor throws IllegalArgumentException on a string it cannot parse.
        if (cursor.getInt(holder.mColActivityStatusCustom) == 1) {
            int col = Color.parseColor(cursor.getString(holder.mColActivityStatusColor));
            holder.mTvStatus.setBackgroundColor(col);
            // Weighted luminance picks readable text. For example, with COLOR "#FFFF00": 0.299*255
            // + 0.587*255 + 0.114*0 ≈ 225.7, which is above 186, so the text is black. With
            // "#0000FF" it is 0.114*255 ≈ 29.1, so the text is white.
            double lumin = (0.299 * Color.red(col) + 0.587 * Color.green(col) + 0.114 * Color.blue(col));
            if (lumin > 186) {
                holder.mTvStatus.setTextColor(Color.BLACK);
            } else {
                holder.mTvStatus.setTextColor(Color.WHITE);
            }
        } else {
            // A fresh drawable from the saved constant state restores the layout's original badge
            // background on a recycled view that earlier had a custom color. Each row gets its own
            // drawable instance.
            holder.mTvStatus.setBackgroundDrawable(holder.mStatusBackground == null ? null : holder.mStatusBackground.newDrawable());
            // The two-argument setTextAppearance is the form for API levels below 23 (M); the
            // single-argument form exists from M onward. Both reapply the row style after the
            // custom branch changed the text color on a reused view.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                holder.mTvStatus.setTextAppearance(mContext, R.style.ActivityListRowTextSize);
            } else {
                holder.mTvStatus.setTextAppearance(R.style.ActivityListRowTextSize);
            }
        }
        // endDateUTC must be stored before setStatusBarColor runs below, because that method reads
        // it from the holder.
        holder.endDateUTC = cursor.getString(holder.mColActivityEndDate);
        holder.beginDateUTC = cursor.getString(holder.mColActivityBeginDate);
        holder.mTvDates.setText(DateFormat.getStringDate(context, holder.endDateUTC, false));
        if (cursor.getInt(holder.mColActivityHighlighted) > 0) {
            holder.mIvHighlighted.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_highlighted_entity));
        } else {
            holder.mIvHighlighted.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_entity_not_highlighted));
        }

        // The mention counter is shown only when the total is positive. INVISIBLE rather than GONE
        // keeps the row layout the same size either way, and pending mentions switch the text to
        // the highlight color.
        if (cursor.getInt(holder.mColActivityTotalMentions) > 0) {
            holder.mTvMentions.setVisibility(View.VISIBLE);
            holder.mTvMentions.setText(mContext.getString(R.string.num_mentions_string, cursor.getInt(holder.mColActivityTotalMentions)));
            if (cursor.getInt(holder.mColActivityPendingMentions) > 0) {
                holder.mTvMentions.setTextColor(mContext.getResources().getColor(R.color.general_mention_color));
            } else {
                holder.mTvMentions.setTextColor(mContext.getResources().getColor(R.color.barDark));
            }
        } else {
            holder.mTvMentions.setVisibility(View.INVISIBLE);
        }
        setLayoutColor(view, cursor, holder);
        setStatusBarColor(holder);
        //Nuevos chats
        int newChats = cursor.getInt(holder.mColActivityNewChats);
        if (newChats > 0) {
            holder.mTvChats.setTextColor(mContext.getResources().getColor(R.color.general_mention_color));
            holder.mTvChats.setText(mContext.getString(R.string.text_new_items_blue, cursor.getInt(holder.mColActivityNewChats), cursor.getInt(holder.mColActivityTotalChats)));
            holder.mTvChats.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(mContext, R.drawable.ic_new_chats_list), null, null, null);
        } else {
            holder.mTvChats.setTextColor(mContext.getResources().getColor(R.color.barDark));
            holder.mTvChats.setText(cursor.getString(holder.mColActivityTotalChats));
            holder.mTvChats.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(mContext, R.drawable.ic_no_new_chat_list), null, null, null);
        }
        //Nuevos comentarios
        int newComms = cursor.getInt(holder.mColActivityNewComment);
        if (newComms > 0) {
            holder.mTvComms.setTextColor(mContext.getResources().getColor(R.color.general_mention_color));
            holder.mTvComms.setText(mContext.getString(R.string.text_new_items_blue, cursor.getInt(holder.mColActivityNewComment), cursor.getInt(holder.mColActivityTotalComms)));
            holder.mTvComms.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(mContext, R.drawable.ic_new_comments_list), null, null, null);
        } else {
            holder.mTvComms.setTextColor(mContext.getResources().getColor(R.color.barDark));
            holder.mTvComms.setText(cursor.getString(holder.mColActivityTotalComms));
            holder.mTvComms.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(mContext, R.drawable.ic_no_new_comments_list), null, null, null);
        }
        //Nuevos documentos
        int newDocs = cursor.getInt(holder.mColActivityDocCount);
        if (newDocs > 0) {
            holder.mTvDocs.setTextColor(mContext.getResources().getColor(R.color.general_mention_color));
            holder.mTvDocs.setText(mContext.getString(R.string.text_new_items_blue, cursor.getInt(holder.mColActivityDocCount), cursor.getInt(holder.mColActivityTotalDocs)));
            holder.mTvDocs.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(mContext, R.drawable.ic_new_document_list), null, null, null);
        } else {
            holder.mTvDocs.setTextColor(mContext.getResources().getColor(R.color.barDark));
            holder.mTvDocs.setText(cursor.getString(holder.mColActivityTotalDocs));
            holder.mTvDocs.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(mContext, R.drawable.ic_no_new_documents_list), null, null, null);
        }
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        Log.v(TAG, "newView");
        // Inflating with the parent but attachToRoot false gives the row the parent's layout
        // params while leaving attachment to the list.
        View view = mInflater.inflate(R.layout.activity_list_row_layout, parent, false);
        ViewActivityHolder holder = new ViewActivityHolder();
        holder.mTvName = view.findViewById(R.id.activity_title);
        holder.mTvAuthor = view.findViewById(R.id.activity_author);
        holder.mTvDepartment = view.findViewById(R.id.activity_department);
        holder.mTvStatus = view.findViewById(R.id.activity_status);
        // The layout's original badge background is captured once per row view so bindView can
        // restore it after a custom status color.
        holder.mStatusBackground = holder.mTvStatus.getBackground() == null ? null : holder.mTvStatus.getBackground().getConstantState();
        holder.mTvDates = view.findViewById(R.id.activity_dates);
        holder.mIvAuthor = view.findViewById(R.id.activity_image_author);
        holder.mLlStatusBar = view.findViewById(R.id.layout_status_bar);
        holder.mIvAuthorDefault = view.findViewById(R.id.activity_image_default);
        holder.mSwitcher = view.findViewById(R.id.switcher_activity);
        holder.mTvMentions = view.findViewById(R.id.txt_num_mentions);
        holder.mIvHighlighted = view.findViewById(R.id.img_activity_highlighted);
        holder.mTvChats = view.findViewById(R.id.txt_num_chats);
        holder.mTvDocs = view.findViewById(R.id.txt_num_documents);
        holder.mTvComms = view.findViewById(R.id.txt_num_comments);
        // Column indices are resolved once per row view and reused for every later bind, so any
        // cursor bound later must have the same columns in the same order. getColumnIndexOrThrow
        // throws IllegalArgumentException if a column is absent.
        holder.mColActivityName = cursor.getColumnIndexOrThrow("NOMBREACTIVIDAD");
        holder.mColActivityAuthor = cursor.getColumnIndexOrThrow("RESPONSABLE");
        holder.mColActivityDepartment = cursor.getColumnIndexOrThrow("NOMBREDEPARTAMENTO");
        holder.mColActivityNewChats = cursor.getColumnIndexOrThrow("MENSAJESPENDIENTES");
        holder.mColActivityStatus = cursor.getColumnIndexOrThrow("DESCESTADOACTIVIDAD");
        holder.mColActivityStatusColor = cursor.getColumnIndexOrThrow("COLOR");
        holder.mColActivityStatusCustom = cursor.getColumnIndexOrThrow("PERSONALIZADO");
        holder.mColActivityBeginDate = cursor.getColumnIndexOrThrow("FECHAINICIO");
        holder.mColActivityEndDate = cursor.getColumnIndexOrThrow("FECHAFIN");
        holder.mColActivityDocCount = cursor.getColumnIndexOrThrow("DOC_COUNT");
        holder.mColActivityNewComment = cursor.getColumnIndexOrThrow("COM_COUNT");
        holder.mColActivityTotalDocs = cursor.getColumnIndexOrThrow("DOC_TOTAL_COUNT");
        holder.mColActivityTotalComms = cursor.getColumnIndexOrThrow("COM_TOTAL_COUNT");
        holder.mColActivityTotalChats = cursor.getColumnIndexOrThrow("TOTAL_CHATS");
        holder.mColActivityHighlighted = cursor.getColumnIndexOrThrow("ACTIVIDADDESTACADA");
        holder.mColActivityPendingMentions = cursor.getColumnIndexOrThrow("MENCIONPENDIENTE");
        holder.mColActivityTotalMentions = cursor.getColumnIndexOrThrow("NUMEROMENCIONES");
        holder.mColActivityID = cursor.getColumnIndexOrThrow("_id");
        // Stamps the holder with a unique id that mLoadingRows uses to tell row views apart,
        // independent of which cursor position they show.
        holder.mHolderIdentifier = mCurrentIdentifier;
        mCurrentIdentifier++;
        view.setTag(holder);
        return view;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Log.v(TAG, "getView");
        // The cursor is positioned before newView and bindView, since both read the current row.
        // An out-of-range position fails fast instead of binding stale data.
        if (!getCursor().moveToPosition(position)) {
            throw new IllegalStateException("couldn't move cursor to position " + position);
        }
        View v;
        if (convertView == null) {
            v = newView(mContext, getCursor(), parent);
        } else {
            v = convertView;
        }
        bindView(v, mContext, getCursor());
        return v;
    }

    private void setStatusBarColor(ViewActivityHolder holder) {
        // The row's end date and the current time go into DateFormat.restarDias. Above 4 gives the
        // first color, above 0 up to 4 the second, and 0 or below the third; for example, 5 gives
        // the first, 2 the second and -1 the third.
        double daysLeft = DateFormat.restarDias(holder.endDateUTC, DateFormat.getNow());
        if (daysLeft > 4) {
            holder.mLlStatusBar.setBackgroundColor(0xAA6EC538);
        } else if (daysLeft > 0) {
            holder.mLlStatusBar.setBackgroundColor(0xAAFF6600);
        } else {
            holder.mLlStatusBar.setBackgroundColor(0xAAFF0000);
        }
    }

    private void setLayoutColor(View view, Cursor cursor, ViewActivityHolder holder) {
        LinearLayout layout = view.findViewById(R.id.row_activitylist_layout);
        // The row background is white when the current user is an active participant of the
        // activity with this _id; otherwise it uses the desactivado color.
        if (DBParticipantsActivity.isActiveParticipant(mContext, UtilUsuario.getIDUsuario(mContext), cursor.getLong(holder.mColActivityID)))
            layout.setBackgroundColor(Color.WHITE);
        else
            layout.setBackgroundColor(mContext.getResources().getColor(R.color.desactivado));
    }

    @Override
    public int getCount() {
        // A null cursor, such as before data is loaded or after it is swapped out, yields an empty
        // list instead of a NullPointerException.
        return getCursor() == null ? 0 : getCursor().getCount();
    }

    /**
     * Per-row cache created in newView and stored as the view tag, holding the child views, the
     * cursor column indices, and the per-bind state shared with ProfileImageTask.
     */
    private static class ViewActivityHolder {
        int mColActivityName;
        int mColActivityAuthor;
        int mColActivityDepartment;
        int mColActivityNewChats;
        int mColActivityStatus;
        int mColActivityStatusColor;
        int mColActivityStatusCustom;
        int mColActivityBeginDate;
        int mColActivityEndDate;
        int mColActivityDocCount;
        int mColActivityNewComment;
        int mColActivityTotalDocs;
        int mColActivityTotalComms;
        int mColActivityTotalChats;
        int mColActivityHighlighted;
        int mColActivityPendingMentions;
        int mColActivityTotalMentions;
        int mColActivityID;
        String endDateUTC;
        TextView mTvName;
        TextView mTvDepartment;
        TextView mTvAuthor;
        TextView mTvStatus;
        /**
         * Constant state of the badge's layout background, or null if the layout gave it none.
         */
        Drawable.ConstantState mStatusBackground;
        TextView mTvDates;
        ImageView mIvAuthor;
        LinearLayout mLlStatusBar;
        ImageView mIvAuthorDefault;
        ImageView mIvHighlighted;
        String beginDateUTC;
        ViewSwitcher mSwitcher;
        TextView mTvMentions;
        TextView mTvDocs;
        TextView mTvComms;
        TextView mTvChats;
        /**
         * Cursor position this view was last bound to; ProfileImageTask compares against it to
         * detect recycling.
         */
        int mPosition;
        /**
         * Declared as Integer so that mLoadingRows.remove removes this value rather than treating
         * it as a list index, as remove(int) would.
         */
        Integer mHolderIdentifier;
    }

    /**
     * One author lookup per bind miss. It marks the holder as loading on the UI thread, queries
     * contact off the UI thread, and writes the result back only if the view still shows the row
     * it was started for.
     */
    private class ProfileImageTask extends AsyncTask<Void, Void, MyContact.ContactProfile> {
        private ViewActivityHolder holder;
        private Integer position;
        private String mResponsible;

        ProfileImageTask(int position, ViewActivityHolder holder, String responsible) {
            this.holder = holder;
            this.position = position;
            this.mResponsible = responsible;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // onPreExecute runs on the UI thread before doInBackground, so the holder is marked
            // pending before any later bindView can check it.
            mLoadingRows.add(holder.mHolderIdentifier);
        }

        @Override
        protected MyContact.ContactProfile doInBackground(Void... params) {
            // contact is null when the constructor failed; returning null makes onPostExecute only
            // clear the pending mark.
            if (contact == null) {
                return null;
            }
            return contact.getContacto(mResponsible);
        }

        @Override
        protected void onPostExecute(MyContact.ContactProfile profile) {
            super.onPostExecute(profile);
            // position is boxed, so equals compares it with the unboxed holder.mPosition. If the
            // view was rebound to another row meanwhile, the result is dropped so that row does
            // not show the wrong author.
            if (position.equals(holder.mPosition) && profile != null) {
                holder.mTvAuthor.setText(profile.profile_name);
                holder.mIvAuthor.setImageDrawable(profile.profile_picture);
                // showNext runs only from the default child, so a view already showing the author
                // is not switched back.
                if (holder.mSwitcher.getDisplayedChild() == 0) {
                    holder.mSwitcher.showNext();
                }
            }
            // The pending mark is cleared whether or not a profile was found or applied, so a
            // later bind of this holder can start a new lookup.
            mLoadingRows.remove(holder.mHolderIdentifier);
        }
    }
}
