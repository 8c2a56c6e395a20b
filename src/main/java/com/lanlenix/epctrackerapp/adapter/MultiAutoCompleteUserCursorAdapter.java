/*
 * Supplies mention suggestions for a multi-auto-complete text box, showing each matching
 * participant's name, mention name and photo. The Filter reads participant ids and mention keys
 * for one activity or incidence, chosen by mRoomType and mEntityId. It then swaps in a
 * raw-contacts cursor for the matches, which getView and bindView render row by row. Each row is
 * filled at once from the static MyContact cache or, on a miss, from a background lookup whose
 * result is applied only if the view still shows the same position.
 */
package com.lanlenix.epctrackerapp.adapter;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.CursorAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import androidx.core.util.Pair;

import com.lanlenix.epctrackerapp.R;
import com.lanlenix.epctrackerapp.sqlite.DBParticipantsActivity;
import com.lanlenix.epctrackerapp.sqlite.DBParticipantsIncidence;
import com.lanlenix.epctrackerapp.utils.QueuedMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Adapter el cual se usa para poder reconocer las menciones en la vista de comentarios de actividad.
 *
 */

public class MultiAutoCompleteUserCursorAdapter extends CursorAdapter implements Filterable {

    private static final String TAG = "MultiAutoCompCurAdapter";
    private final LayoutInflater mInflater;
    private final Context mContext;
    /**
     * Looks up contacts missing from the static cache; getContacto caches a profile only when both
     * its id and its name are non-empty.
     */
    private MyContact contact;
    /**
     * Position of the row being bound, written by getView just before bindView, which captures it
     * for the stale-result check.
     */
    private int mPosition;
    private final Long mEntityId;
    private final QueuedMessage.RoomType mRoomType;

    /**
     * @param context Context
     *
     */

    public MultiAutoCompleteUserCursorAdapter(Context context, Cursor c, QueuedMessage.RoomType room_type, Long entity_id) {
        // Flags 0 registers no content observer, so the list changes only when the filter swaps in
        // a new cursor.
        super(context,c, 0);
        mInflater = LayoutInflater.from(context);
        mContext = context;
        contact = new MyContact(mContext);
	    mRoomType = room_type;
	    mEntityId = entity_id;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view = mInflater.inflate(R.layout.user_mention_row_layout, parent, false); // cada renglón de las sugerencias
        ViewActivityCommentHolder holder = new ViewActivityCommentHolder(); // reconocimiento de los items de los textviews
        Log.d(TAG , "Incializando holder. holder=null");
        holder.mTvName = view.findViewById(R.id.txt_user_full_name);
        holder.mTvMentionName = view.findViewById(R.id.txt_user_mention_name);
        holder.mImgUser = view.findViewById(R.id.user_img_final);
        holder.mSwitcher = view.findViewById(R.id.switcher_user);
        // The holder is stored as the view tag so bindView can reuse the found child views when
        // the row is recycled.
        view.setTag(holder);
        return view;
    }

    @Override
    public void bindView(View view, final Context context, Cursor cursor) {
        final ViewActivityCommentHolder holder = (ViewActivityCommentHolder) view.getTag();
	    final int current_position = mPosition;
        // Throws IllegalArgumentException if the cursor has no sourceid column;
        // getRawContactCursorForParticipants includes it in its projection.
        final String user_id = cursor.getString(cursor.getColumnIndexOrThrow(MyContact.ACCOUNT_ID));

        // Records which row this view now shows; a pending lookup started for an earlier row
        // compares against it.
        holder.mPosition = cursor.getPosition();

        // getCacheContact returns null both on a miss and for an entry whose name equals the id,
        // so both take the lookup path.
        MyContact.ContactProfile cached_contact = MyContact.getCacheContact(user_id);

        if (cached_contact != null) {
            // Cached values go through the comment_autor_text format string, while the background
            // path below sets the raw name and mention name.
            holder.mTvName.setText(mContext.getString(R.string.comment_autor_text, cached_contact.profile_name));
            holder.mTvMentionName.setText(mContext.getString(R.string.comment_autor_text, cached_contact.mentionName));
            holder.mSwitcher.setInAnimation(null);
            // The in-animation is cleared first so child 1, the loaded contact, appears without
            // fading.
            holder.mSwitcher.setDisplayedChild(1);
            holder.mImgUser.setImageDrawable(cached_contact.profile_picture);
        } else {
            holder.mSwitcher.setInAnimation(null);
            holder.mSwitcher.setDisplayedChild(0);
            // Child 0 is shown instantly while loading; the fade-in set afterwards applies only to
            // the later showNext.
            holder.mSwitcher.setInAnimation(AnimationUtils.loadAnimation(mContext, R.anim.fadein_contact));

            // THREAD_POOL_EXECUTOR lets lookups for several rows run in parallel instead of one
            // after another on the default serial executor.
            new AsyncTask<ViewActivityCommentHolder, Void, MyContact.ContactProfile>() {
                private ViewActivityCommentHolder v;
                private final int position = current_position;

                @Override
                protected MyContact.ContactProfile doInBackground(ViewActivityCommentHolder... holder) {
                    v = holder[0];
                    MyContact.ContactProfile contacto = null;
                    if (contact != null) {
                        contacto = contact.getContacto(user_id);
                    }
                    return contacto;
                }

                @Override
                protected void onPostExecute(MyContact.ContactProfile result) {
                    super.onPostExecute(result);
                    // Drops stale results: if the view was bound for position 3 and then recycled
                    // for position 7 before the lookup ends, holder.mPosition is 7, differs from
                    // the captured 3, and nothing is written.
                    if (v.mPosition == position && result != null) {
                        v.mTvName.setText(result.profile_name);
                        v.mTvMentionName.setText(result.mentionName);
                        v.mImgUser.setImageDrawable(result.profile_picture);
                        // showNext cycles through both children, so it is called only while the
                        // loading child is shown; otherwise it would switch back to it.
                        if (v.mSwitcher.getDisplayedChild() == 0)
                            v.mSwitcher.showNext();
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, holder);
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Fails fast if position lies outside the current cursor; newView and bindView both need
        // the cursor on that row.
        if (!getCursor().moveToPosition(position)) {
            throw new IllegalStateException("couldn't move cursor to position " + position);
        }

        View v;

        if (convertView == null) {
            v = newView(mContext, getCursor(), parent);
        } else {
            v = convertView;
        }
        // Must be set before bindView, which copies it into the background task.
        mPosition = position;
        bindView(v, mContext, getCursor());

        return v;

    }

    @Override
    public int getCount() {
        // Returns 0 while no cursor is set.
        if (getCursor() != null) {
            return getCursor().getCount();
        }

        return 0;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {

            @Override
            public String convertResultToString(Object resultValue) {
                Cursor cursor = (Cursor) resultValue;
                // Builds the text inserted on selection: a display name "Ana Ruiz" becomes
                // "@AnaRuiz".
                return "@" + cursor.getString(cursor.getColumnIndexOrThrow(MyContact.DISPLAY_NAME))
                        .replace(" ", "");
            }

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults oReturn = new FilterResults();
                List<Long> results = new ArrayList<>();
                if (constraint != null) {

                	Map<Long, Pair<String, String>> participants_id_nickname;

                	if (mRoomType == QueuedMessage.RoomType.ACTIVITY) {
		                participants_id_nickname = DBParticipantsActivity.getParticipantsIdAndMentionKeys(mContext, mEntityId);
	                }
                	else { // RoomType.INCIDENCE
		                participants_id_nickname = DBParticipantsIncidence.getParticipantsIdAndMentionKeys(mContext, mEntityId);
	                }

                    for(Long id : participants_id_nickname.keySet()) {
                    	// Ignoring case, a participant matches if the first key starts with the
                    	// whole input, or if the input begins with '@' and has more characters and
                    	// the second key starts with the rest. For example, "@ju" matches a second
                    	// key "Juan".
                    	if (participants_id_nickname.get(id).first.toLowerCase().startsWith(constraint.toString().toLowerCase()) ||

		                    ((constraint.length() > 1) &&
				                    (constraint.charAt(0) == '@') &&
				                    participants_id_nickname.get(id).second.toLowerCase().startsWith(constraint.toString().substring(1).toLowerCase()))) {
		                    results.add(id);
	                    }
                    }
                }
                // A null constraint or no match yields an empty list with count 0.
                oReturn.values = results;
                oReturn.count = results.size();
                return oReturn;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                if (results != null && results.count > 0) { // Si consiguió resultados
                    List<Long> filteredList = (List<Long>) results.values;
                    // The ids are joined into an SQL IN list, so [4, 9] becomes "(4, 9)".
                    Cursor c = MyContact.getRawContactCursorForParticipants(mContext, filteredList);
                    // swapCursor hands back the old cursor without closing it, so it is closed
                    // here.
                    Cursor removeCursor = swapCursor(c);
                    if (removeCursor != null && !removeCursor.isClosed()) {
                        removeCursor.close();
                    }
                    notifyDataSetChanged();
                } else {
                    // On no match the current cursor is kept and observers are told the data set
                    // is invalid.
                    notifyDataSetInvalidated();
                }
            }

        };
    }

    /**
     * Per-row view cache; mPosition is the cursor row the view was last bound to.
     */
    private static class ViewActivityCommentHolder {
        TextView mTvName;
	    TextView mTvMentionName;
        ImageView mImgUser;
        ViewSwitcher mSwitcher;
        int mPosition;
    }
}
