/*
 * Shows the comments of one incidence in a list and lets the signed-in user edit, soft-delete or
 * retag the comments they wrote. The list calls getView, which moves the shared cursor, records
 * the row position and then calls bindView. bindView fills each row with the date, the tag name,
 * the author's name and picture, and the content with participant mentions swapped for HTML.
 * Author profiles come from the MyContact cache, or are loaded on a thread-pool AsyncTask when not
 * cached. The edit and delete actions write through the content provider, set the dirty flag and
 * then ask EPCTrackerServiceHelper to sync incidence comments.
 */
package com.lanlenix.epctrackerapp.adapter;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.CursorAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import androidx.core.content.ContextCompat;

import com.lanlenix.epctrackerapp.NewCommentActivity;
import com.lanlenix.epctrackerapp.R;
import com.lanlenix.epctrackerapp.entities.Usuario;
import com.lanlenix.epctrackerapp.providers.EPCTrackerContentProvider;
import com.lanlenix.epctrackerapp.services.EPCTrackerServiceHelper;
import com.lanlenix.epctrackerapp.sqlite.DBIncidence;
import com.lanlenix.epctrackerapp.sqlite.DBIncidenceComment;
import com.lanlenix.epctrackerapp.sqlite.DBParticipantsIncidence;
import com.lanlenix.epctrackerapp.sqlite.DBProjectDocumentTags;
import com.lanlenix.epctrackerapp.utils.DateFormat;
import com.lanlenix.epctrackerapp.utils.QueuedMessage;
import com.lanlenix.epctrackerapp.utils.StringUtils;
import com.lanlenix.epctrackerapp.utils.UtilUsuario;
import com.lanlenix.epctrackerapp.widgets.ExpandablePanel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * CursorAdapter over incidence comment rows. Passing 0 as flags to the superclass turns off
 * automatic requery, so the owner must swap or replace the cursor when the data changes.
 */
public class IncidenceCommentCursorAdapter extends CursorAdapter {
    private static String TAG = IncidenceCommentCursorAdapter.class.getCanonicalName();
    private final LayoutInflater mInflater;
    /**
     * Maps each participant mention key to the HTML that replaces it in the comment text. It is
     * loaded once in the constructor for this incidence, so participants added later are not
     * highlighted until a new adapter is built.
     */
    private final Map<String, String> mColorUsernames;

    /**
     * Position most recently passed to getView. bindView copies it so a background author lookup
     * can tell whether its row has since been rebound.
     */
    private int mPosition;
    private final Long userID;
    private Context mContext;
    private Long mIncidentId;
    /**
     * One field holds whichever dialog was shown last, whether the delete dialog or the tag
     * dialog, so onPause can dismiss it.
     */
    private AlertDialog dialogo;
    /**
     * Id of the comment whose delete dialog is open. It is null once the dialog is accepted,
     * rejected or cancelled.
     */
    private String mIdCommentDelete;
    /**
     * Index into the tag lists built by editCommentTag. The single-choice listener updates it, and
     * the OK button reads it.
     */
    private int mIndexSelectedTag = -1;
    private String mIdTagComment;
    /**
     * Source of author profiles. It stays null if the constructor could not create it, and then
     * uncached authors keep a blank header.
     */
    private MyContact contact;

    //Constructor
    public IncidenceCommentCursorAdapter(Context context, Cursor c, Usuario usuario, Long incidentId) {
        super(context, c, 0);
        Log.v(TAG, "ActivityCommentCursorAdapter");
        mInflater = LayoutInflater.from(context);
        mContext = context;
        userID = usuario.getIdUsuario();
        // Failing to create the contact helper is logged rather than thrown, so the list still
        // shows comments without author details.
        try {
            contact = new MyContact(context);
        } catch (Exception e) {
            Log.d(TAG, e.getMessage());
            e.printStackTrace();
        }
        mColorUsernames = DBParticipantsIncidence.getParticipantMentionKeys(context, incidentId);
        mIncidentId = incidentId;
    }

    //Getters
    public String getIDComentarioBorrar() {
        return mIdCommentDelete;
    }
    public String getIDCommentTag() {
        return mIdTagComment;
    }

    /**
     * Asks for confirmation and, on accept, marks the comment as deleted and dirty instead of
     * removing the row. The sync then sends the change to the server.
     */
    public void eliminarComentario(final String idComentario) {
        mIdCommentDelete = idComentario;
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setMessage(mContext.getString(R.string.delete_comment_dialog_msg));
        builder.setPositiveButton(R.string.aceptar, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface arg0, int arg1) {

                ContentValues cv = new ContentValues();
                // Both flags are needed: DELETED hides the comment locally and DIRTY queues it for
                // the next sync.
                cv.put(DBIncidenceComment.COLUMN_INCIDENCE_COMMENT_DELETED, 1);
                cv.put(DBIncidenceComment.COLUMN_INCIDENCE_COMMENT_DIRTY, 1);

                mContext.getContentResolver().update(EPCTrackerContentProvider.CONTENT_URI_INCIDENCE_COMMENT,
                        cv,
                        DBIncidenceComment.COLUMN_INCIDENCE_COMMENT_ID + " =? ",
                        new String[]{idComentario});
                // Each way out of the dialog clears the pending id, whether accept, cancel button
                // or back/outside touch, so getIDComentarioBorrar only reports an open dialog.
                mIdCommentDelete = null;
                EPCTrackerServiceHelper.getInstance(mContext).getIncidentCommentSync();
            }
        });
        builder.setNegativeButton(R.string.cancelar, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface arg0, int arg1) {
                mIdCommentDelete = null;

            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface arg0) {
                mIdCommentDelete = null;

            }
        });
        // Kept in dialogo so onPause can dismiss it before the window goes away.
        dialogo = builder.create();
        dialogo.setCanceledOnTouchOutside(true);
        dialogo.show();
    }

    /**
     * The ViewHolder pattern caches the row's views and the cursor
     * column indexes so they are not looked up again on every bind.
     */
    private static class ViewIncidenceCommentHolder {
        TextView mTvContent;
        TextView mTvHeader;
        TextView mTvTimePosted;
        TextView mTvTag;
        ImageView mImgAuthor;
        RelativeLayout mRowLayout;
        ViewSwitcher mSwitcher;

        ExpandablePanel mPanel;
        ImageButton mBTpopup;
        // Indexes of the columns from which the content is obtained for the activity
        int mColActivityCommentContent;
        int mColActivityCommentTimePosted;
        int mColActivityCommentHeader;
        int mColActivityCommentNew;
        int mColActivityCommentUpdate;
        int mColTag;
        /**
         * Database id of the comment currently bound to this row. It is refreshed on every bind
         * because rows are recycled.
         */
        Long idComentario;
        /**
         * Cursor position of the row currently bound, written on each bind and compared by the
         * author lookup when it completes.
         */
        int mPosition;

    }

    @Override
    public void bindView(View view, Context context, final Cursor c) {
        // Binds one comment to a row that may be recycled. Every visual state is set explicitly on
        // each branch, so nothing from the row's previous comment remains.
        Log.v(TAG, "bindView");
        final ViewIncidenceCommentHolder holder = (ViewIncidenceCommentHolder) view.getTag();
        // Captured before any async work starts. getView sets mPosition just before calling
        // bindView, so this equals c.getPosition() for rows bound through getView.
        final int currentPosition = mPosition;

        holder.idComentario = c.getLong(c.getColumnIndexOrThrow(DBIncidenceComment.COLUMN_INCIDENCE_COMMENT_ID));
        // Updated on every bind. A pending author lookup started for an earlier comment sees a
        // different value here and discards its result.
        holder.mPosition = c.getPosition();

        // Recycled rows start collapsed so an expanded state from another comment is not shown.
        holder.mPanel.setExpanded(false);

        holder.mPanel.setOnExpandListener(new ExpandablePanel.OnExpandListener() {
            @Override
            public void onCollapse(View handle, View content) {
                final ImageButton btn = (ImageButton) handle;
                // The handle button spins half a turn over 250 ms without keeping the rotated
                // state. The icon is then swapped at the end, so the arrow ends up pointing the
                // other way.
                Animation rotate = new RotateAnimation(0, -180, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                rotate.setInterpolator(new LinearInterpolator());
                rotate.setDuration(250);
                rotate.setFillAfter(false);
                rotate.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // The down icon marks a collapsed panel, and onExpand sets the up icon.
                        Drawable icon = ContextCompat.getDrawable(mContext, R.drawable.ic_comment_down);
                        btn.setImageDrawable(icon);
                        btn.clearAnimation();
                        btn.requestLayout();
                    }
                });
                btn.startAnimation(rotate);
            }

            @Override
            public void onExpand(View handle, View content) {
                final ImageButton btn = (ImageButton) handle;
                Animation rotate = new RotateAnimation(0, -180, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                rotate.setInterpolator(new LinearInterpolator());
                rotate.setDuration(250);
                rotate.setFillAfter(false);
                rotate.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        Drawable icon = ContextCompat.getDrawable(mContext, R.drawable.ic_comment_up);
                        btn.setImageDrawable(icon);
                        btn.clearAnimation();
                        btn.requestLayout();
                    }
                });
                btn.startAnimation(rotate);
            }
        });

        // If the panel still reports expanded, a click on its handle toggles it through the
        // panel's own path.
        if (holder.mPanel.isExpanded()) {
            holder.mPanel.getHandle().performClick();
        }

        // Obtain content
        final String content = c.getString(holder.mColActivityCommentContent);

        // Date visualization
        holder.mTvTimePosted.setText(DateFormat.getStringDate(mContext, c.getString(holder.mColActivityCommentTimePosted), true));
        // tag set text
        if (c.isNull(c.getColumnIndexOrThrow(DBIncidenceComment.COLUMN_INCIDENCE_COMMENT_TAG))) {
            holder.mTvTag.setVisibility(View.GONE);
        } else {
            // A tag is shown only when the column is non-null and the id resolves to a name. A tag
            // id with no matching document tag hides the label.
            final String tagName = DBProjectDocumentTags.nameBySourceId(mContext.getContentResolver(),
                    c.getLong(c.getColumnIndexOrThrow(DBIncidenceComment.COLUMN_INCIDENCE_COMMENT_TAG)));
            if (tagName != null) {
                holder.mTvTag.setVisibility(View.VISIBLE);
                holder.mTvTag.setText(tagName);
            } else {
                holder.mTvTag.setVisibility(View.GONE);
            }
        }

        // The author column holds the user id as text. It is used both as the cache key and,
        // below, parsed as a number for the ownership check.
        final String user_id_author = c.getString(holder.mColActivityCommentHeader);

        MyContact.ContactProfile contact_profile = MyContact.getCacheContact(user_id_author);

        if (contact_profile == null) {
            /* If you do not have the information cached */
            holder.mTvHeader.setText("");

            // The in-animation is removed while resetting to the placeholder child, so the reset
            // does not fade. The fade-in is then set for the later showNext once the profile
            // arrives.
            holder.mSwitcher.setInAnimation(null);
            holder.mSwitcher.setDisplayedChild(0);
            holder.mSwitcher.setInAnimation(AnimationUtils.loadAnimation(mContext, R.anim.fadein_contact));
            (new AsyncTask<ViewIncidenceCommentHolder, Void, MyContact.ContactProfile>() {
                private ViewIncidenceCommentHolder viewHolder;
                // Snapshot of the row position at the time the lookup started.
                private final int position = currentPosition;

                @Override
                protected MyContact.ContactProfile doInBackground(ViewIncidenceCommentHolder... v) {
                    viewHolder = v[0];
                    // With no contact helper the task returns null, and the placeholder stays
                    // visible.
                    if (contact != null) {
                        return contact.getContacto(user_id_author);
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(MyContact.ContactProfile contacto) {
                    super.onPostExecute(contacto);
                    Log.v(TAG, "onPostExecute con v.mPosition  = " + viewHolder.mPosition + " VS position = " + position);
                    //comprobar que el comentario no haya cambiado de posicion
                    if ((viewHolder.mPosition == position) && (contacto != null)) {
                        // The result is applied only if the holder is still bound to the same
                        // position and a profile was found. Otherwise a recycled row would get
                        // another comment's author.
                        viewHolder.mTvHeader.setText(mContext.getString(R.string.comment_autor_text, contacto.profile_name));
                        viewHolder.mImgAuthor.setImageDrawable(contacto.profile_picture);
                        // Only switch when the placeholder is showing, because showNext on child 1
                        // would cycle back to the placeholder.
                        if (viewHolder.mSwitcher.getDisplayedChild() == 0) {
                            viewHolder.mSwitcher.showNext();
                        }
                    }
                }
            }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, holder);
        } else {
            /* If you already have the information in the cache, do not wait more than the necessary. */
            holder.mTvHeader.setText(mContext.getString(R.string.comment_autor_text, contact_profile.profile_name));
            // For a cached profile the author child is shown at once, without the fade, because
            // there is nothing to wait for.
            holder.mSwitcher.setInAnimation(null);
            holder.mSwitcher.setDisplayedChild(1);
            holder.mImgAuthor.setImageDrawable(contact_profile.profile_picture);
        }

        // The author value must be numeric text, because Long.valueOf throws NumberFormatException
        // otherwise, including on null.
        Long user_id = Long.valueOf(user_id_author);

        // Only the author of a comment gets the popup menu. For example, if userID is 42, only
        // rows whose author column is "42" show the button.
        if (user_id.equals(userID)) {
            // The id and raw HTML content are stored in the button's tag, and the click handler
            // reads them back from the view it receives.
            Bundle bundle = new Bundle();
            bundle.putString("idComentario", Long.toString(holder.idComentario));
            bundle.putString("mTvContent", c.getString(holder.mColActivityCommentContent));
            holder.mBTpopup.setTag(bundle);
            holder.mBTpopup.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle data = (Bundle) v.getTag();
                    String idComentario = data.getString("idComentario");
                    String comment_html = data.getString("mTvContent");
                    onPopupButtonClick(v, idComentario, comment_html);
                }

            });
            holder.mBTpopup.setVisibility(View.VISIBLE);

        } else {
            holder.mBTpopup.setVisibility(View.GONE);
        }


        // The header colour is reset on every bind, because recycled rows would otherwise keep the
        // previous comment's highlight.
        setLayoutColor(holder, c);

        //Establish background color-medium if it has been mentioned in the comment.
        if (content.contains(UtilUsuario.getOwnMentionName(mContext))) {
            // A plain substring test: any occurrence of the user's own mention name in the raw
            // content marks the row as mentioned.
            holder.mRowLayout.setBackgroundResource(R.drawable.comment_row_background_mentioned);
        } else {
            holder.mRowLayout.setBackgroundResource(R.drawable.comment_row_background);

        }
        // The mention keys are joined with '|' into one alternation and used as regex text as they
        // stand. For example, keys "@ana" and "@luis" give the pattern "@ana|@luis".
        Pattern regex = Pattern.compile(
                StringUtils.join(
                        mColorUsernames.keySet().toArray(),
                        '|', 0, mColorUsernames.keySet().size()));

        Matcher matcher = regex.matcher(content);
        StringBuilder newViewEquivalent = new StringBuilder();
        int currentIndex = 0;
        // The text between matches is copied, and each match is replaced. With content "hi @ana
        // and @bob" and only "@ana" in the map, the result is "hi " + html(@ana) + " and @bob".
        while (matcher.find()) {
            String username = matcher.group(0);

            String html = mColorUsernames.get(username);

            newViewEquivalent.append(content.substring(currentIndex, matcher.start()));

            // Matched text that has no HTML value in the map is copied unchanged.
            if (html == null) {
                newViewEquivalent.append(matcher.group(0));
            } else {
                // only replace if color set for username
                newViewEquivalent.append(html);
            }

            currentIndex = matcher.end();
        }
        // Appends the tail after the last match, or the whole content when nothing matched.
        newViewEquivalent.append(content.substring(currentIndex, content.length()));
        // The rebuilt text is parsed as HTML, so both the inserted mention markup and any markup
        // in the stored content are rendered. Trailing whitespace, such as that produced by
        // paragraph tags, is trimmed.
        holder.mTvContent.setText(StringUtils.trimTrailingWhitespace(
                Html.fromHtml(newViewEquivalent.toString())));
    }

    @SuppressWarnings("deprecation")
    private void setLayoutColor(final ViewIncidenceCommentHolder holder, Cursor c) {

        // Clears any animation left on the header from an earlier bind.
        holder.mTvHeader.clearAnimation();

        // The header is highlighted only when the row has both the new flag and the updated flag
        // set to non-zero.
        if ((c.getInt(holder.mColActivityCommentNew) != 0) && (c.getInt(holder.mColActivityCommentUpdate) != 0)) {
            holder.mTvHeader.setTextColor(Color.parseColor("#009EE0"));

            // Highlighted headers alternate their background by cursor position. For example,
            // position 4 gets #E2E2E2 and position 3 gets #F0F0F0.
            if (holder.mPosition % 2 == 0) {
                holder.mTvHeader.setBackgroundColor(Color.parseColor("#E2E2E2"));
            } else
                holder.mTvHeader.setBackgroundColor(Color.parseColor("#F0F0F0"));
        } else {
            // The non-highlighted state sets colour, background and animation explicitly so
            // recycled rows lose any highlight.
            holder.mTvHeader.setTextColor(Color.BLACK);
            holder.mTvHeader.setBackgroundColor(Color.TRANSPARENT);
            holder.mTvHeader.setAnimation(null);
        }
    }

    /**
     * Inflates a row and attaches a holder to it. bindView relies on that holder being present as
     * the view's tag.
     */
    public View newView(Context context, Cursor c, ViewGroup parent) {
        Log.v(TAG, "newView");
        final View v = mInflater.inflate(R.layout.activity_comment_row_layout, parent, false);

        final ViewIncidenceCommentHolder holder = new ViewIncidenceCommentHolder();

        holder.mRowLayout = (RelativeLayout) v.findViewById(R.id.comment_layout);
        holder.mTvContent = (TextView) v.findViewById(R.id.activity_comment_content_text);
        holder.mTvHeader = (TextView) v.findViewById(R.id.activity_comment_header);
        holder.mTvTimePosted = (TextView) v.findViewById(R.id.activity_comment_date);
        holder.mTvTag = (TextView) v.findViewById(R.id.txt_tag);
        holder.mImgAuthor = (ImageView) v.findViewById(R.id.comment_img_user);
        holder.mSwitcher = (ViewSwitcher) v.findViewById(R.id.switcher_comment);
        holder.mPanel = (ExpandablePanel) v.findViewById(R.id.activity_comment_expandable_pannel);
        holder.mBTpopup = (ImageButton) v.findViewById(R.id.popup);

        // cache the column indexes used by bindView
        holder.mColActivityCommentContent = c.getColumnIndexOrThrow(DBIncidenceComment.COLUMN_INCIDENCE_COMMENT_CONTENT);
        // The column indexes are read from the cursor used at inflation time. They stay valid only
        // while later cursors keep the same projection order.
        holder.mColActivityCommentTimePosted = c.getColumnIndexOrThrow(DBIncidenceComment.COLUMN_INCIDENCE_COMMENT_TIMEPOSTED);
        holder.mColActivityCommentHeader = c.getColumnIndexOrThrow(DBIncidenceComment.COLUMN_INCIDENCE_COMMENT_ASSOCIATED_USER);
        holder.mColActivityCommentNew = c.getColumnIndexOrThrow(DBIncidenceComment.COLUMN_INCIDENCE_COMMENT_NEW);
        holder.mColActivityCommentUpdate = c.getColumnIndexOrThrow(DBIncidenceComment.COLUMN_INCIDENCE_COMMENT_UPDATED);
        holder.mColTag = c.getColumnIndexOrThrow(DBIncidenceComment.COLUMN_INCIDENCE_COMMENT_TAG);

        // add the view holder like tag view
        v.setTag(holder);

        return v;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Overridden so the position can be recorded in mPosition between moving the cursor and
        // binding the row.
        Log.v(TAG, "getView");
        // bindView reads the current cursor row, so the move must succeed before any binding is
        // done.
        if (!getCursor().moveToPosition(position)) {
            throw new IllegalStateException("couldn't move cursor to position " + position);
        }

        View v;
        // A supplied convertView is reused as it is. It must come from newView, because bindView
        // casts its tag to the holder.
        if (convertView == null) {
            v = newView(mContext, getCursor(), parent);
        } else {
            v = convertView;
        }

        // Must be set before bindView, which copies it for the stale-result check in the author
        // lookup.
        mPosition = position;
        bindView(v, mContext, getCursor());

        return v;
    }

    @Override
    public int getCount() {
        // A null cursor, for example before the first load or after a swap to null, gives an empty
        // list instead of throwing.
        return getCursor() == null ? 0 : getCursor().getCount();
    }
    /**
     * Dismisses the delete or tag dialog shown last and forgets it, so a second call does nothing.
     */
    public void onPause() {
        if (dialogo != null) {
            dialogo.dismiss();
            dialogo = null;
        }
    }

    //Pop ups options.
    public void onPopupButtonClick(View button, final String idComentario, final String comment_html) {
        // The menu is anchored to the row's popup button and built from R.menu.popup each time.
        PopupMenu popup = new PopupMenu(mContext, button);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.popup, popup.getMenu());
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {
                int menuItemId = item.getItemId();
                // Editing opens NewCommentActivity with the room type, the current HTML, the
                // comment id and the incidence id, so the activity can update the existing comment
                // instead of posting a new one.
                if (menuItemId == R.id.edit_popup_comment) {
                    Intent mod_comment = new Intent(mContext, NewCommentActivity.class);
                    mod_comment.putExtra(mContext.getString(R.string.itemType), QueuedMessage.RoomType.INCIDENCE.name());
                    mod_comment.putExtra("texto_html_que_habia_escrito_el_usuario",
                            comment_html);
                    mod_comment.putExtra("id_del_comentario_que_se_quiere_modificar",
                            idComentario);
                    // The incidence id travels under the CURSOR_ITEM_BASE_TYPE key as a string.
                    mod_comment.putExtra(ContentResolver.CURSOR_ITEM_BASE_TYPE, mIncidentId.toString());
                    mContext.startActivity(mod_comment);
                } else if (menuItemId == R.id.borrar_popup_comment) {
                    // Deleting and retagging each open their own confirmation dialog.
                    eliminarComentario(idComentario);
                } else if (menuItemId == R.id.edit_comment_tag) {
                    // action tag
                    editCommentTag(idComentario);
                }
                // Returning true marks every menu click as handled, including ids not matched
                // above.
                return true;
            }
        });
        popup.show();

    }

    public void editCommentTag(final String comment_id) {
        // Holds the comment being retagged until the dialog closes, and getIDCommentTag exposes
        // it.
        mIdTagComment = comment_id;
        List<String> names = new ArrayList<String>();
        final List<Long> tag_ids = new ArrayList<Long>();

        // names and tag_ids are parallel lists indexed by dialog position. Index 0 is always "no
        // tag", paired with the sentinel -1.
        names.add(mContext.getString(R.string.no_tag));
        tag_ids.add(-1L);

        // Only tags of the incidence's project that are not marked deleted are offered.
        int id_proyecto = DBIncidence.projectByIncId(mContext.getContentResolver(), mIncidentId);

        Cursor c = mContext.getContentResolver().query(EPCTrackerContentProvider.CONTENT_URI_DOCUMENT_TAGS,
                new String[]{
                        "NOMBREETIQUETA",
                        "SOURCE_ID"
                },
                "PROYECTO = ? AND BORRADO = ?",
                new String[]{
                        String.valueOf(id_proyecto),
                        "0"},
                null);
        if (c != null) {
            if (c.moveToFirst()) {
                do {
                    // Duplicate SOURCE_IDs are skipped so each tag appears once and both lists
                    // stay the same length.
                    if (!tag_ids.contains(c.getLong(c.getColumnIndexOrThrow("SOURCE_ID")))) {
                        names.add(c.getString(c.getColumnIndexOrThrow("NOMBREETIQUETA")));

                        tag_ids.add(c.getLong(c.getColumnIndexOrThrow("SOURCE_ID")));
                    }
                } while (c.moveToNext());
            }
            c.close();
        }
        // A size of 1 means only the "no tag" entry exists, so a toast is shown instead of a
        // dialog.
        if (names.size() == 1) {
            Toast.makeText(mContext, mContext.getString(R.string.no_tags_available),
                    Toast.LENGTH_LONG).show();
        } else {
            // The preselection defaults to index 0, "no tag", and stays there if the comment's
            // stored tag matches no listed id.
            int def = 0;
            c = mContext.getContentResolver().query(EPCTrackerContentProvider.CONTENT_URI_INCIDENCE_COMMENT,
                    new String[]{
                            DBIncidenceComment.COLUMN_INCIDENCE_COMMENT_TAG,
                    },
                    DBIncidenceComment.COLUMN_INCIDENCE_COMMENT_ID + " = ?",
                    new String[]{
                            String.valueOf(comment_id)},
                    null);

            if (c != null) {
                if (c.moveToFirst()) {
                    // The comment's current tag id is matched against the list to find the index
                    // to preselect. For example, a tag id 7 stored at index 2 sets def to 2.
                    long tag = c.getLong(c.getColumnIndexOrThrow(DBIncidenceComment.COLUMN_INCIDENCE_COMMENT_TAG));
                    for (int i = 0; i < tag_ids.size(); i++) {
                        if (tag_ids.get(i) == tag) {
                            def = i;
                        }
                    }
                }
                c.close();
            }
            // start from the preselected item so accepting without a change keeps the current tag
            mIndexSelectedTag = def;
            // The dialog is built from the names list, so the index the user picks also indexes
            // tag_ids.
            final String[] sNombres = names.toArray(new String[names.size()]);
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext)
                    .setTitle(mContext.getString(R.string.action_change_tag))
                    .setSingleChoiceItems(sNombres, def, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Each click only records the choice, and nothing is written until OK
                            // is pressed.
                            mIndexSelectedTag = which;
                        }
                    })
                    .setPositiveButton(mContext.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Passes the chosen tag id, or -1 when "no tag" was picked, so
                            // applyTagChange can clear the column.
                            applyTagChange(comment_id, tag_ids.get(mIndexSelectedTag));
                            // cancel also triggers the cancel listener, which clears mIdTagComment
                            // too.
                            dialogo.cancel();
                            mIdTagComment = null;
                        }
                    })
                    .setNegativeButton(mContext.getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialogo.cancel();
                            mIdTagComment = null;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            mIdTagComment = null;

                        }
                    });
            dialogo = builder.create();
            dialogo.setCanceledOnTouchOutside(true);
            dialogo.show();
        }
    }

    private void applyTagChange(String documentID, long mIdObjetoTag) {
        // Updates only the tag and dirty columns of the one comment, selected by its id.
        ContentValues values = new ContentValues();
        // The sentinel -1 from the "no tag" entry is stored as SQL NULL, which bindView treats as
        // no tag.
        if (mIdObjetoTag == -1) {
            values.putNull(DBIncidenceComment.COLUMN_INCIDENCE_COMMENT_TAG);
        } else {
            values.put(DBIncidenceComment.COLUMN_INCIDENCE_COMMENT_TAG, mIdObjetoTag);
        }

        // Marking the row dirty queues the tag change for upload by the sync below.
        values.put(DBIncidenceComment.COLUMN_INCIDENCE_COMMENT_DIRTY, 1);

        mContext.getContentResolver().update(EPCTrackerContentProvider.CONTENT_URI_INCIDENCE_COMMENT,
                values,
                DBIncidenceComment.COLUMN_INCIDENCE_COMMENT_ID + " = ?",
                new String[]{documentID});
        // Requests an incidence comment sync right after the local write, as deletion does.
        EPCTrackerServiceHelper.getInstance(mContext).getIncidentCommentSync();
    }

}
