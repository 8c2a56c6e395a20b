/*
 * Binds activity comment rows from a cursor to recycled row views and gives the comment's author
 * edit, delete and retag actions. getView positions the cursor and records the position before
 * bindView fills a ViewActivityCommentHolder built once in newView. The holder's cached column
 * indexes and position drive the per-row work. Author names and pictures come from the MyContact
 * cache, or from a background task that checks the holder's position before writing, so a recycled
 * row is not overwritten. Delete and retag open an AlertDialog kept in a shared field, write the
 * change through the content provider with the dirty flag set, then request a comment sync.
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
import com.lanlenix.epctrackerapp.sqlite.DBActivity;
import com.lanlenix.epctrackerapp.sqlite.DBActivityComment;
import com.lanlenix.epctrackerapp.sqlite.DBParticipantsActivity;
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
 * Also acts as the expand listener of every row's panel, so this one instance animates the handles
 * of all rows.
 */
public class ActivityCommentCursorAdapter extends CursorAdapter implements ExpandablePanel.OnExpandListener{
    private static String TAG = "ActCommentCursorAdapter";
    private final LayoutInflater mInflater;
    /**
     * Activity whose comments are listed; used to find the project for tag choices and passed on
     * to the edit screen.
     */
    private Long mActivityId;
    private Context mContext;
    /**
     * Id of the comment whose delete confirmation is open. It is cleared on accept, cancel or
     * back, but not when onPause dismisses the dialog.
     */
    private String mIdDeleteComment;

    /**
     * Id of the comment whose tag dialog is open, with the same clearing rules as the delete id.
     */
    private String mIdTagComment;
    /**
     * Position last passed to getView, set just before bindView so bindView can capture it for its
     * background task.
     */
    private int mPosition;
    /**
     * Maps mention keys found in comment text to the names shown in their place.
     */
    private final Map<String, String> mColorUsernames;
    /**
     * Current user's id; rows whose author matches it get the actions button.
     */
    private long userID;
    /**
     * Only the most recent delete or tag dialog is kept here, so onPause can dismiss it.
     */
    private AlertDialog dialogo;
    /**
     * Index into the tag dialog's parallel lists of the chosen item; -1 until a tag dialog is
     * first opened.
     */
    private int mIndexSelectedTag = -1;
    /**
     * Stays null if MyContact construction throws; background author lookups then return null and
     * the row keeps its placeholder.
     */
    private MyContact contact;

    public ActivityCommentCursorAdapter(Context context, Cursor cursor, Usuario user, Long activityId) {
        super(context, cursor, 0);
        mInflater = LayoutInflater.from(context);

        mContext = context;
        userID = user.getIdUsuario();
        // A failure here is only logged, so the list still works without contact profiles.
        try {
            contact = new MyContact(context);
        } catch (Exception e) {
            Log.d(TAG,e.getMessage());
            e.printStackTrace();
        }
        // Loaded once here; mentions added later are not picked up until a new adapter is built.
        mColorUsernames = DBParticipantsActivity.getParticipantMentionKeys(mContext, activityId);
        mActivityId = activityId;
    }

    /**
     * Lets the host read which comment awaits delete confirmation; null when none does.
     */
    public String getIDComentarioBorrar() {
        return this.mIdDeleteComment;
    }

    public String getIDCommentTag() {
        return this.mIdTagComment;
    }

    /**
     * Dismissing does not run the cancel listeners, so a pending delete or tag id stays set after
     * this call.
     */
    public void onPause() {
        if (dialogo != null) {
            dialogo.dismiss();
            dialogo = null;
        }
    }

    /**
     * Asks for confirmation before a soft delete. Accept marks the row DELETED and DIRTY instead
     * of removing it, then requests a comment sync; every outcome except onPause clears
     * mIdDeleteComment.
     */
    public void eliminarComentario(final String idComentario) {
        mIdDeleteComment = idComentario;
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setMessage(mContext.getString(R.string.delete_comment_dialog_msg));
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.aceptar, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ContentValues values = new ContentValues();
                values.put(DBActivityComment.COLUMN_ACTIVITY_COMMENT_DELETED, 1);
                values.put(DBActivityComment.COLUMN_ACTIVITY_COMMENT_DIRTY, 1);
                mContext.getContentResolver().update(
                        EPCTrackerContentProvider.CONTENT_URI_ACTIVITY_COMMENT,
                        values,
                        DBActivityComment.COLUMN_ACTIVITY_COMMENT_ID + " =? ",
                        new String[]{idComentario});

                // Called after the update, so the sync starts with the row already flagged.
                EPCTrackerServiceHelper.getInstance(mContext).getActivityCommentSync();
                mIdDeleteComment = null;
            }
        });
        builder.setNegativeButton(R.string.cancelar, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mIdDeleteComment = null;
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                mIdDeleteComment = null;
            }
        });
        dialogo = builder.create();
        // Touching outside cancels, which runs the cancel listener and clears the id.
        dialogo.setCanceledOnTouchOutside(true);
        dialogo.show();
    }
    /**
     * Builds a single-choice list of the project's tags, led by a no-tag entry with id -1, and
     * preselects the comment's current tag. Names and ids sit in two lists aligned by index, which
     * the OK handler relies on.
     */
    public void editCommentTag(final String comment_id) {
        mIdTagComment = comment_id;
        int stringIndex = 0;
        CharSequence listItems[];
        List<String> tag_names = new ArrayList<>();
        final List<Long> tag_ids = new ArrayList<>();
        tag_names.add(mContext.getString(R.string.no_tag));
        tag_ids.add(Long.valueOf(-1));
        //Obtenemos el proyecto a traves de la actividad
        int proyectoID = DBActivity.projectByActId(mContext.getContentResolver(), mActivityId);
        // Only tags of that project whose BORRADO column is 0 are offered.
        Cursor cursor = mContext.getContentResolver().query(
                EPCTrackerContentProvider.CONTENT_URI_DOCUMENT_TAGS,
                new String[]{"NOMBREETIQUETA", "SOURCE_ID"},
                "PROYECTO = ? AND BORRADO = ?",
                new String[]{String.valueOf(proyectoID), "0"},
                null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    // Skips a SOURCE_ID already in the list, so repeated rows for one tag appear
                    // once and both lists stay aligned.
                    if (!tag_ids.contains(cursor.getLong(cursor.getColumnIndexOrThrow("SOURCE_ID")))) {
                        tag_names.add(cursor.getString(cursor.getColumnIndexOrThrow("NOMBREETIQUETA")));
                        tag_ids.add(cursor.getLong(cursor.getColumnIndexOrThrow("SOURCE_ID")));
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
        }

        // Size 1 means only the no-tag entry exists, so there is nothing to pick and no dialog
        // opens.
        if (tag_names.size() == 1){
            Toast.makeText(mContext, mContext.getString(R.string.no_tags_available),Toast.LENGTH_LONG).show();
            return;
        }

        Cursor cursorComment = mContext.getContentResolver().query(
                EPCTrackerContentProvider.CONTENT_URI_ACTIVITY_COMMENT,
                new String[]{DBActivityComment.COLUMN_ACTIVITY_COMMENT_TAG},
                DBActivityComment.COLUMN_ACTIVITY_COMMENT_ID + " = ?",
                new String[]{String.valueOf(comment_id)},
                null);
        if (cursorComment != null) {
            if (cursorComment.moveToFirst()) {
                // Example: ids [-1, 12, 7] and a stored tag of 7 give stringIndex 2. A value
                // matching no id leaves stringIndex at 0, the no-tag entry.
                long tag_id = cursorComment.getLong(cursorComment.getColumnIndexOrThrow(DBActivityComment.COLUMN_ACTIVITY_COMMENT_TAG));
                for (int i = 0; i < tag_ids.size(); i++) {
                    if (tag_ids.get(i).equals(tag_id)){
                        stringIndex = i;
                    }
                }
            }
                cursorComment.close();
        }
        listItems = tag_names.toArray(new String[tag_names.size()]);
        // The preselected item counts as the selection until the user picks another one
        mIndexSelectedTag = stringIndex;
        dialogo = new AlertDialog.Builder(mContext)
                .setTitle(mContext.getString(R.string.action_change_tag))
                .setSingleChoiceItems(listItems, stringIndex, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mIndexSelectedTag = which;
                    }
                }).setPositiveButton(mContext.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Looks up the id at the chosen index, so picking the first entry passes
                        // -1 and clears the tag.
                        applyTagChange(comment_id, tag_ids.get(mIndexSelectedTag));
                        // cancel also runs the cancel listener, which clears mIdTagComment as
                        // well.
                        dialogo.cancel();
                        mIdTagComment = null;
                    }
                }).setNegativeButton(mContext.getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialogo.cancel();
                        mIdTagComment = null;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        mIdTagComment = null;
                    }
                }).create();
        dialogo.setCanceledOnTouchOutside(true);
        dialogo.show();
    }
    /**
     * Writes the chosen tag, storing NULL for -1 so the row shows no tag, marks the row DIRTY and
     * requests a comment sync.
     */
    private void applyTagChange(String comment_id, long tag_id) {
        ContentValues values = new ContentValues();
        if (tag_id == -1) {
            values.putNull(DBActivityComment.COLUMN_ACTIVITY_COMMENT_TAG);
        } else {
            values.put(DBActivityComment.COLUMN_ACTIVITY_COMMENT_TAG, tag_id);
        }
        values.put(DBActivityComment.COLUMN_ACTIVITY_COMMENT_DIRTY, 1);
        mContext.getContentResolver().update(
                EPCTrackerContentProvider.CONTENT_URI_ACTIVITY_COMMENT,
                values,
                DBActivityComment.COLUMN_ACTIVITY_COMMENT_ID + " = ?",
                new String[]{comment_id});
        EPCTrackerServiceHelper.getInstance(mContext).getActivityCommentSync();
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // Captured up front so the background task can later tell whether this view has since been
        // bound to another row.
        final int current_position = mPosition;
        final ViewActivityCommentHolder holder = (ViewActivityCommentHolder) view.getTag();

        holder.idComentario = cursor.getString(cursor.getColumnIndexOrThrow(DBActivityComment.COLUMN_ACTIVITY_COMMENT_ID));
        // Compared by the author lookup task; rebinding the view to another row changes it.
        holder.mPosition = cursor.getPosition();

        //Obtenemos el contenido de la fila para poder poner estilo al nombre de los participantes mencionados
        final String content = cursor.getString(holder.mColActivityCommentContent);

        // Replaced further down by the text with mentions substituted, so this value never
        // survives the call.
        holder.mTvContent.setText(Html.fromHtml(cursor.getString(holder.mColActivityCommentContent)));
        holder.mTvTimePosted.setText(DateFormat.getStringDate(context, cursor.getString(holder.mColActivityCommentTimePosted), true));
        // Recycled views may carry an expanded panel and an up arrow, so both are reset here.
        holder.mPanel.setExpanded(false);
        holder.mHandle.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_comment_down));
        //TAG de comentarios de actividad
        if (cursor.isNull(cursor.getColumnIndexOrThrow(DBActivityComment.COLUMN_ACTIVITY_COMMENT_TAG))){
            holder.mTvTag.setVisibility(View.GONE);
        } else {
            // A tag id with no matching name hides the label, as if the row had no tag.
            String tag_name =
                    DBProjectDocumentTags.nameBySourceId(
                            mContext.getContentResolver(),
                            cursor.getLong(cursor.getColumnIndexOrThrow(DBActivityComment.COLUMN_ACTIVITY_COMMENT_TAG)));
            if (tag_name != null) {
                holder.mTvTag.setVisibility(View.VISIBLE);
                holder.mTvTag.setText(tag_name);
            } else {
                holder.mTvTag.setVisibility(View.GONE);
            }
        }

        // The author's user id as a string; it serves as the cache key, the placeholder header
        // text and the ownership check.
        final String user_id_author = cursor.getString(holder.mColActivityCommentHeader);

        // A cache hit fills the row at once; a miss shows the placeholder child and loads the
        // profile off the main thread.
        MyContact.ContactProfile cachedUser = MyContact.getCacheContact(user_id_author);

        if (cachedUser == null) {
            // it's not in cache, load it in the background
            holder.mTvHeader.setText(mContext.getString(R.string.comment_autor_text, user_id_author));
            // clean the animation
            holder.mSwitcher.setInAnimation(null);
            // ensure showing first view
            holder.mSwitcher.setDisplayedChild(0);
            // set correct animation
            holder.mSwitcher.setInAnimation(AnimationUtils.loadAnimation(mContext, R.anim.fadein_contact));

            // Runs on the thread pool so several rows can load their authors in parallel instead
            // of queuing on the serial default executor.
            new AsyncTask<ViewActivityCommentHolder, Void, MyContact.ContactProfile>() {
                private final int position = current_position;
                private ViewActivityCommentHolder v;

                @Override
                protected MyContact.ContactProfile doInBackground(ViewActivityCommentHolder... params) {
                    v = params[0];
                    if (contact != null)
                        return contact.getContacto(user_id_author);
                    return null;
                }

                @Override
                protected void onPostExecute(MyContact.ContactProfile result) {
                    super.onPostExecute(result);
                    // Example: a view bound at position 3 and later rebound to 9 holds mPosition
                    // 9, so the result for 3 is dropped. A null profile also leaves the
                    // placeholder in place.
                    if (v.mPosition == position && result != null) {
                        // cell was not recycled
                        v.mTvHeader.setText(mContext.getString(R.string.comment_autor_text, result.profile_name));
                        v.mImgAuthor.setImageDrawable(result.profile_picture);
                        // Switches only while the placeholder shows, so the fade-in set above
                        // plays at most once.
                        if (v.mSwitcher.getDisplayedChild() == 0) {
                            v.mSwitcher.showNext();
                        }
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, holder);
        } else {
            // It's cached, use it!
            holder.mTvHeader.setText(mContext.getString(R.string.comment_autor_text, cachedUser.profile_name));
            // Animation is removed before jumping to child 1, so a cached row shows its picture
            // without a fade.
            holder.mSwitcher.setInAnimation(null);
            holder.mSwitcher.setDisplayedChild(1);
            holder.mImgAuthor.setImageDrawable(cachedUser.profile_picture);
        }

        // The author column must parse as a long; the boxed value is unboxed to compare with
        // userID. Only the author's own comments get the actions button.
        if (Long.valueOf(user_id_author) == userID) {
            Bundle bundle = new Bundle();
            bundle.putString("idComentario", holder.idComentario);
            bundle.putString("mTvContent", content);
            // The click listener reads the id and raw content back from this tag.
            holder.mBTpopup.setTag(bundle);
            holder.mBTpopup.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Bundle bundle = (Bundle) view.getTag();
                    String idComentario = bundle.getString("idComentario");
                    String mTvContent = bundle.getString("mTvContent");
                    onPopupButtonClick(view, idComentario, mTvContent);
                }
            });

            holder.mBTpopup.setVisibility(View.VISIBLE);
        } else {
            // Hidden explicitly because a recycled view may come from one of the author's own
            // rows.
            holder.mBTpopup.setVisibility(View.GONE);
        }

        setLayoutColor(holder, cursor);

        //cadena para buscar las claves
        String keysJoined = StringUtils.join(mColorUsernames.keySet().toArray(), '|', 0, mColorUsernames.keySet().size());
        // Keys are joined with '|' into one alternation and compiled as a regex on every bind.
        Pattern p = Pattern.compile(keysJoined);
        Matcher m = p.matcher(content);

        StringBuilder sb = new StringBuilder();

        int lastOffset = 0;
        // Copies the text between matches and swaps each match for its mapped name. Example:
        // content 'hi K1!' with K1 mapped to 'userA' appends 'hi ', then 'userA', sets lastOffset
        // to 5, and the tail '!' gives 'hi userA!'.
        while (m.find()) {
            //substitucion de clave por nombre en objetos
            String username = mColorUsernames.get(m.group(0));
            sb.append(content.substring(lastOffset, m.start()));
            // A match whose text is not itself a key, which can happen because keys are read as
            // patterns, is kept unchanged.
            if (username == null) {
                sb.append(m.group(0));
            } else {
                sb.append(username);
            }
            lastOffset = m.end();
        }
        // Appends everything after the last match, or the whole text when nothing matched.
        sb.append(content.substring(lastOffset, content.length()));

        // here we trim the last whitespace becuse it is usual that the content of the comment ends with a new line that the: Html.fromHtml() doesn't trim
        holder.mTvContent.setText(StringUtils.trimTrailingWhitespace(Html.fromHtml(sb.toString())));

        // color for mentions
        if (content.contains(UtilUsuario.getOwnMentionName(mContext))) {
            // The check uses the raw text, before keys were replaced by names.
            holder.mRowLayout.setBackgroundResource(R.drawable.comment_row_background_mentioned);
        } else {
            holder.mRowLayout.setBackgroundResource(R.drawable.comment_row_background);
        }

    }

    /**
     * Highlights the header only when both the NEW and UPDATED columns are nonzero: blue text on a
     * grey that alternates with row parity. For example, position 4 gets #E2E2E2 and position 5
     * gets #F0F0F0. Otherwise it resets colour, background and animation, which a recycled view
     * may still carry.
     */
    private void setLayoutColor(ViewActivityCommentHolder holder, Cursor cursor) {
        if (cursor.getInt(holder.mColActivityCommentNew) != 0 && cursor.getInt(holder.mColActivityCommentUpdate) != 0) {
            //La fila tiene una actualizacion
            holder.mTvHeader.setTextColor(Color.parseColor("#009EE0"));
            int rowColor;
            if (holder.mPosition % 2 == 0) {
                // pintamos la fila como es normal
                rowColor = Color.parseColor("#E2E2E2"); // gris
            } else {
                // pintamos la fila con el nuevo color
                rowColor = Color.parseColor("#F0F0F0"); // gris schema
            }
            holder.mTvHeader.setBackgroundColor(rowColor);
        } else {
            holder.mTvHeader.setTextColor(Color.BLACK);
            holder.mTvHeader.setBackgroundColor(Color.TRANSPARENT);
            holder.mTvHeader.setAnimation(null);
        }
    }

    /**
     * Inflates a row and builds its holder, resolving column indexes once from this cursor.
     * bindView reuses them, so every cursor bound later must have the same column layout.
     */
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {

        View view = mInflater.inflate(R.layout.activity_comment_row_layout, parent, false);

        Log.d(TAG, "Incializando holder. holder=null");
        ViewActivityCommentHolder holder = new ViewActivityCommentHolder();

        holder.mRowLayout = (RelativeLayout) view.findViewById(R.id.comment_layout);
        holder.mTvContent = (TextView) view.findViewById(R.id.activity_comment_content_text);
        holder.mTvHeader = (TextView) view.findViewById(R.id.activity_comment_header);
        holder.mTvTimePosted = (TextView) view.findViewById(R.id.activity_comment_date);
        holder.mPanel = (ExpandablePanel) view.findViewById(R.id.activity_comment_expandable_pannel);
        holder.mImgAuthor = (ImageView) view.findViewById(R.id.comment_img_user);
        holder.mSwitcher = (ViewSwitcher) view.findViewById(R.id.switcher_comment);
        holder.mBTpopup = (ImageButton) view.findViewById(R.id.popup);
        holder.mHandle = (ImageButton) view.findViewById(R.id.expand);
        holder.mTvTag = (TextView) view.findViewById(R.id.txt_tag);

        // The adapter handles expand and collapse for every panel.
        holder.mPanel.setOnExpandListener(this);

        holder.mColActivityCommentContent = cursor.getColumnIndexOrThrow(DBActivityComment.COLUMN_ACTIVITY_COMMENT_CONTENT);
        holder.mColActivityCommentTimePosted = cursor.getColumnIndexOrThrow(DBActivityComment.COLUMN_ACTIVITY_COMMENT_TIMEPOSTED);
        holder.mColActivityCommentHeader = cursor.getColumnIndexOrThrow(DBActivityComment.COLUMN_ACTIVITY_COMMENT_ASSOCIATED_USER);
        holder.mColActivityCommentNew = cursor.getColumnIndexOrThrow(DBActivityComment.COLUMN_ACTIVITY_COMMENT_NEW);
        holder.mColActivityCommentUpdate = cursor.getColumnIndexOrThrow(DBActivityComment.COLUMN_ACTIVITY_COMMENT_UPDATED);
        view.setTag(holder);
        return view;
    }

    /**
     * Positions the cursor itself, reuses convertView when given, and stores the position in
     * mPosition before bindView reads it. A position the cursor can't reach throws
     * IllegalStateException.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (!mCursor.moveToPosition(position)) {
            throw new IllegalStateException("couldn't move cursor to position " + position);
        }
        View v;
        if (convertView == null) {
            v = newView(mContext, mCursor, parent);
        } else {
            v = convertView;
        }
        mPosition = position;
        bindView(v, mContext, mCursor);
        return v;
    }

    /**
     * Returns 0 when no cursor is set instead of failing.
     */
    @Override
    public int getCount() {
        if (getCursor() != null) {
            return getCursor().getCount();
        }
        return 0;
    }

    /**
     * Rotates the handle 180 degrees about its centre over 250 ms, then swaps in the up arrow.
     * Because fillAfter is false, the rotation is undone at the end and the new drawable alone
     * shows the flipped arrow.
     */
    @Override
    public void onExpand(View handle, View content) {
        final ImageButton btn = (ImageButton) handle;
        Animation animation = new RotateAnimation(0, -180f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setInterpolator(new LinearInterpolator());
        animation.setDuration(250);
        animation.setFillAfter(false);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                Drawable drawable = ContextCompat.getDrawable(mContext, R.drawable.ic_comment_up);
                btn.setImageDrawable(drawable);
                // Clears the finished animation so the new icon is drawn unrotated.
                btn.clearAnimation();
                btn.requestLayout();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        btn.startAnimation(animation);
    }

    /**
     * Same rotation as onExpand, ending on the down arrow; both turn in the same direction.
     */
    @Override
    public void onCollapse(View handle, View content) {
        final ImageButton btn = (ImageButton) handle;
        Animation animation = new RotateAnimation(0, -180f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setInterpolator(new LinearInterpolator());
        animation.setDuration(250);
        animation.setFillAfter(false);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }
            @Override
            public void onAnimationEnd(Animation animation) {
                Drawable drawable = ContextCompat.getDrawable(mContext, R.drawable.ic_comment_down);
                btn.setImageDrawable(drawable);
                btn.clearAnimation();
                btn.requestLayout();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        btn.startAnimation(animation);
    }

    /**
     * Shows the author's action menu for one comment and routes each item. Edit opens
     * NewCommentActivity with the raw HTML, the comment id and the activity id; delete and retag
     * open this adapter's dialogs. Every click is reported as handled.
     */
    private void onPopupButtonClick(final View button, final String idComentario, final String comment_html) {
        //creating a popup menu
        PopupMenu popup = new PopupMenu(mContext, button);
        //inflating menu from xml resource
        popup.getMenuInflater().inflate(R.menu.popup, popup.getMenu());
        //adding click listener
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == R.id.edit_popup_comment) {
                    Intent mIntent;
                    mIntent = new Intent(mContext, NewCommentActivity.class);
                    mIntent.putExtra(mContext.getString(R.string.itemType), QueuedMessage.RoomType.ACTIVITY.toString());
                    mIntent.putExtra("texto_html_que_habia_escrito_el_usuario", comment_html);
                    mIntent.putExtra("id_del_comentario_que_se_quiere_modificar", idComentario);
                    // The activity id goes under ContentResolver.CURSOR_ITEM_BASE_TYPE, used here
                    // as an extra key.
                    mIntent.putExtra(ContentResolver.CURSOR_ITEM_BASE_TYPE, mActivityId.toString());
                    mContext.startActivity(mIntent);
                } else if (item.getItemId() == R.id.borrar_popup_comment) {
                    eliminarComentario(idComentario);
                } else if (item.getItemId() == R.id.edit_comment_tag) {
                    editCommentTag(idComentario);
                }
                return true;
            }
        });
        popup.show();
    }
    /**
     * ViewHolder class para adapter de lista de comments de las actividades.
     */
    private static class ViewActivityCommentHolder {
        /**
         * Id of the comment currently bound, set on every bind.
         */
        String idComentario;
        ImageButton mBTpopup;
        ImageView mImgAuthor;
        ExpandablePanel mPanel;
        ImageButton mHandle;
        TextView mTvContent;
        TextView mTvHeader;
        TextView mTvTag;
        TextView mTvTimePosted;
        RelativeLayout mRowLayout;
        ViewSwitcher mSwitcher;
        /**
         * Column indexes are resolved in newView and reused on every bind of this view.
         */
        int mColActivityCommentContent;
        /**
         * Cursor position last bound; the author lookup task compares it to detect reuse.
         */
        int mPosition;
        int mColActivityCommentTimePosted;
        int mColActivityCommentHeader;
        int mColActivityCommentNew;
        int mColActivityCommentUpdate;
        int mColTag;
    }
}
