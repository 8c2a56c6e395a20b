/*
 * Turns a news-feed cursor into list tiles: activity, incidence, deletion, comment, image or video
 * document, plain document, and an empty fallback for rows it cannot classify. getItemViewType
 * reads each row's source table and deletion flag to pick a tile type. newView inflates that
 * type's layout, and bindView fills it, caching view lookups and column indices in a
 * NewsViewHolder kept as the view's tag. Activity and incidence tiles run extra provider queries
 * for that entity's chats, comments and documents and embed rows built by other adapters, while
 * author names come from RawContacts. Thumbnails decode off the UI thread in ShowImageTask into an
 * LruCache shared by all tiles, and the ImageView tag drops results for recycled views.
 */
package com.lanlenix.epctrackerapp.adapter;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.ContactsContract.RawContacts;
import android.provider.MediaStore;
import android.text.Html;
import android.util.Log;
import android.util.LruCache;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.webkit.MimeTypeMap;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanlenix.epctrackerapp.R;
import com.lanlenix.epctrackerapp.entities.Usuario;
import com.lanlenix.epctrackerapp.providers.EPCTrackerContentProvider;
import com.lanlenix.epctrackerapp.sqlite.DBActivityComment;
import com.lanlenix.epctrackerapp.sqlite.DBIncidenceComment;
import com.lanlenix.epctrackerapp.utils.DateFormat;
import com.lanlenix.epctrackerapp.utils.ImageUtils;
import com.lanlenix.epctrackerapp.utils.QueuedMessage;
import com.lanlenix.epctrackerapp.utils.UtilUsuario;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;

/**
 * A CursorAdapter whose view-type ids are TilesType ordinals; every bind re-derives the type from
 * the row, so newView and bindView always agree on the layout used.
 */
public class NewsFragmentCursorAdapter extends CursorAdapter {

    private final static String TAG = "NewsFragCursorAdapter";
    /**
     * The only column read in the first-image lookup for activity and incidence tiles; it is read
     * back by the bare name "RUTADOCUMENTO" without the table prefix.
     */
    private static final String[] mProjection = new String[]{"DOCUMENTOS_MULTIMEDIA.RUTADOCUMENTO"};
    /**
     * Newest documents come first, so the thumbnail picked for an entity tile is the most recent
     * matching image.
     */
    private static final String orderBy = "DOCUMENTOS_MULTIMEDIA.FECHADOCUMENTO DESC ";
    private final Context mContext;
    /**
     * Keyed by the Uri string of the file and measured in kilobytes. It is shared by entity and
     * document tiles, so a file shown in both is decoded only once while it stays cached.
     */
    private LruCache<String,Bitmap> mMemoryCache;
    /**
     * Passed to ImageUtils.getSmallerBitmap as the target size for still images; video thumbnails
     * use the platform mini size instead.
     */
    private static final int REQUIRED_SIZE=1024;
    /**
     * May be null; both click handlers check it before calling.
     */
    private newsActionListener mActionListener;
    private LayoutInflater inflater;
    /**
     * Created on the first entity tile that has chats, bound to that entity's room type and id;
     * later tiles only swap its cursor, so the room type and id stay those of the first entity.
     */
    private ChatFragmentCursorAdapter mChatAdapter;
    /**
     * Position of the row bound last. It starts at 0 and only chooses the slide direction of the
     * next tile's animation.
     */
    private int lastposition;

    /**
     * Receives taps on the linked entity name shown in document tiles, with the activity or
     * incidence id read from the document row.
     */
    public interface newsActionListener {
        void showIncidence(long mIncidenceID);

        void showActivity(long mActivityID);
    }

    /**
     * Ordinals double as the view-type ids handed to the list, so the order of the constants
     * matters for recycling. TILE_MAX_TYPE_COUNT is both the fallback type for unknown rows and,
     * plus one, the number of types.
     */
    public enum TilesType {
        TILE_ACTIVITY, TILE_INCIDENCE, TILE_DELETION, TILE_DOCUMENT,TILE_COMMENT,
        TILE_SIMPLE_DOCUMENT,TILE_MAX_TYPE_COUNT
    }

    /**
     * Filled on the first bind of an activity or incidence view. mColName comes from
     * getColumnIndex and may be -1; the other indices come from getColumnIndexOrThrow.
     */
    static class NewsEntityViewHolder {
        public LinearLayout mChatList;
        public ImageView mIVImage;
        public TextView mTvDesc;
        public TextView mTvName;
        public TextView mTvModifier;
        public ProgressBar mProgressBar;
        public int mColDesc;
        public int mColName;
        public int mColNew;
        public int mColId;
        public int mColSourceTable;
        public int mColModifier;
    }

    /**
     * Shared by both document tile types because they inflate the same layout.
     */
    static class NewsDocumentViewHolder {
        public ImageView mIVImage;
        public ProgressBar mProgressBar;
        public TextView mTvName;
        public TextView mTvAuthor;
        public int mColSourceTable;
        public int mColId;
        public int mColAuthor;
    }

    /**
     * Deletion tiles only show a kind label in the header and the removed item's title.
     */
    static class NewsDeletionViewHolder {
        public TextView mTvTitle;
        public int mColTitle;
        public int mColSource;
    }

    /**
     * The title column of a comment row is read as the author id, not as text.
     */
    static class NewsCommentViewHolder {
        public TextView mTvContent;
        public TextView mTvUser;
        public TextView mTvEntityTitle;
        public TextView mTvEntityType;
        public int mColSource;
        public int mColContent;
        public int mColUser;
        public int mColActTitle;
        public int mColIncTitle;
        public int mColActId;
        public int mColIncId;
    }

    /**
     * Filled lazily by bindHeader for every tile type, since all layouts share the date and info
     * text views.
     */
    static class NewsHeaderViewHolder {
        public TextView mTvDate;
        public TextView mTvInfo;
        public int mColDate;
    }

    /**
     * One composite holder per view. Only the sub-holder for that view's type is filled, plus the
     * header; the list recycles a view only into rows of the same type.
     */
    static class NewsViewHolder {
        public NewsCommentViewHolder comment;
        public NewsDeletionViewHolder deletion;
        public NewsEntityViewHolder entity;
        public NewsDocumentViewHolder document;
        public NewsHeaderViewHolder header;
    }

    public NewsFragmentCursorAdapter(Context context,
                                     newsActionListener actionListener,
                                     Cursor c) {
        // The third argument turns on auto-requery, so data changes reach onContentChanged.
        super(context, c, true);
        mActionListener = actionListener;
        inflater = LayoutInflater.from(context);
        mContext = context;
        // Use 1/8th of the maximum heap (in kilobytes) for this memory cache.
        final int cacheSize = (int) (Runtime.getRuntime().maxMemory() / 1024L) / 8;
        mMemoryCache = new LruCache<String,Bitmap>(cacheSize){
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // Entries are weighed in the same kilobyte unit as the budget; a 1024x768
                // ARGB_8888 bitmap is 3145728 bytes, so it counts as 3072.
                return bitmap.getByteCount() / 1024;
            }
        };
    }

    /**
     * Only logs, then lets CursorAdapter handle the change.
     */
    @Override
    protected void onContentChanged() {
        Log.d(TAG, "onContentChanged");
        super.onContentChanged();
    }

    @Override
    public int getViewTypeCount() {
        // Six real types plus the fallback give 7, so the fallback's ordinal 6 is still a valid
        // type id below the count.
        return TilesType.TILE_MAX_TYPE_COUNT.ordinal()+1;
    }

    @Override
    public int getItemViewType(int position) throws IllegalStateException {
        // Stays the fallback when the source table matches none of the known tables.
        TilesType type = TilesType.TILE_MAX_TYPE_COUNT;
        // Moves the adapter's own cursor, so any caller that then reads getCursor() sees this row.
        // bindView relies on that when it reads the deletion title through getCursor().
        if (getCursor().moveToPosition(position)) {
            int mColSourceTable = getCursor().getColumnIndexOrThrow(
                    "NEWS_SOURCE_TABLE_COLUMN");
            // Every row needs a non-null source table, because equalsIgnoreCase is called on it
            // directly below.
            String sourcetable = getCursor().getString(mColSourceTable);
            int mColDeletion = getCursor().getColumnIndexOrThrow(
                    "NEWS_DELETION_COLUMN");
            // Only the value 1 marks a deletion; any other value gives the normal tile for that
            // table.
            int deletion = getCursor().getInt(mColDeletion);
            // Table names are matched case-insensitively. Activity and incidence rows split into a
            // deletion tile or their own entity tile.
            if (sourcetable.equalsIgnoreCase("ACTIVIDAD")) {
                if (deletion == 1) {
                    type = TilesType.TILE_DELETION;
                } else
                    type = TilesType.TILE_ACTIVITY;
            } else if (sourcetable.equalsIgnoreCase("INCIDENCIA")) {
                if (deletion == 1)
                    type = TilesType.TILE_DELETION;
                else
                    type = TilesType.TILE_INCIDENCE;
            } else if (sourcetable.equalsIgnoreCase(DBActivityComment.TABLE_ACTIVITY_COMMENT)
                || sourcetable.equalsIgnoreCase(DBIncidenceComment.TABLE_INCIDENCE_COMMENT))
            {
                if (deletion == 1)
                    type = TilesType.TILE_DELETION;
                else
                    type = TilesType.TILE_COMMENT;
            } else if (sourcetable.equalsIgnoreCase("DOCUMENTOS_MULTIMEDIA")){
                // Document rows start as simple documents and are promoted to TILE_DOCUMENT only
                // when the title's extension maps to an image or video MIME type.
                type = TilesType.TILE_SIMPLE_DOCUMENT;
                int mColTitleDocument = getCursor().getColumnIndexOrThrow(
                        "NEWS_TITLE_COlUMN");
                String title = getCursor().getString(mColTitleDocument);
                if (title!=null && !title.isEmpty()){
                    // For "photo.JPG" the dot is at 5, so the extension is "jpg". A title with no
                    // dot gives index -1+1 = 0, so the whole lowercased title is looked up as the
                    // extension, and it stays a simple document unless MimeTypeMap knows that
                    // string.
                    String extension = title.toLowerCase().substring(title.lastIndexOf('.') + 1);
                    if (extension!=null && !extension.isEmpty()) {
                        MimeTypeMap myMime = MimeTypeMap.getSingleton();
                        String currentFileMimeType = myMime.getMimeTypeFromExtension(extension);
                        if (currentFileMimeType != null) {
                            // The 3gpp extension stays a simple document whatever its MIME type
                            // is; bindView labels such files as audio.
                            if (!extension.equalsIgnoreCase("3gpp"))
                                if (currentFileMimeType.contains("video")
                                        || currentFileMimeType.contains("image"))
                                    type = TilesType.TILE_DOCUMENT;
                        }
                    }
                }
            } else {
                // The row keeps the fallback type, so newView gives it an empty View and bindView
                // only logs.
                Log.e(TAG, "No se ha cargado ningun row layout en las novedades");
            }
        } else {
            // Thrown when the position is outside the cursor, for example past its last row.
            throw new IllegalStateException("Couldn't move cursor to position "
                    + position);
        }

        return type.ordinal();

    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // Re-derives the type from the current row rather than trusting the view. This also moves
        // getCursor() to this row.
        TilesType type = TilesType.values()[getItemViewType(cursor.getPosition())];
        view.setVisibility(View.VISIBLE);
        // A fresh view has no tag; the composite holder is created once and keeps its sub-holders
        // across recycling.
        NewsViewHolder holder = (NewsViewHolder) view.getTag();
        if (holder == null) {
            holder = new NewsViewHolder();
            view.setTag(holder);
        }
        switch (type){
            case TILE_COMMENT:
                // Column indices are cached on the first bind and reused, so every cursor handed
                // to this adapter must keep the same column layout.
                if (holder.comment == null){
                    holder.comment = new NewsCommentViewHolder();
                    holder.comment.mTvContent = (TextView) view.findViewById(R.id.textViewNewsCommentContent);
                    holder.comment.mTvUser = (TextView) view.findViewById(R.id.textViewNewsCommentUser);
                    holder.comment.mTvEntityTitle = (TextView) view.findViewById(R.id.textViewNewsCommentEntityTitle);
                    holder.comment.mTvEntityType = (TextView) view.findViewById(R.id.textViewNewsCommentEntity);
                    holder.comment.mColSource = cursor.getColumnIndexOrThrow(
                            "NEWS_SOURCE_TABLE_COLUMN");
                    holder.comment.mColContent = cursor.getColumnIndexOrThrow(
                            "NEWS_DESC_COlUMN");
                    holder.comment.mColUser= cursor.getColumnIndexOrThrow(
                            "NEWS_TITLE_COlUMN");
                    holder.comment.mColActTitle = cursor.getColumnIndexOrThrow(
                            "NEWS_RELATED_ACTIVITY_TITLE_COLUMN");
                    holder.comment.mColIncTitle= cursor.getColumnIndexOrThrow(
                            "NEWS_RELATED_INCIDENCE_TITLE_COLUMN");
                    holder.comment.mColActId= cursor.getColumnIndexOrThrow(
                            "NEWS_RELATED_ACTIVITY_ID_COLUMN");
                    holder.comment.mColIncId= cursor.getColumnIndexOrThrow(
                            "NEWS_RELATED_INCIDENCE_ID_COLUMN");
                    view.setTag(holder);
                } else {
                    Log.d(TAG, "Utilizando holder previo");
                }
                // An activity title wins over an incidence title. When both are null, neither text
                // view is touched.
                if (!cursor.isNull(holder.comment.mColActTitle)) {
                    holder.comment.mTvEntityType.setText(mContext
                            .getString(R.string.news_activity_type));
                    holder.comment.mTvEntityTitle.setText(cursor
                            .getString(holder.comment.mColActTitle));
                } else if (!cursor.isNull(holder.comment.mColIncTitle)) {
                    holder.comment.mTvEntityType.setText(mContext
                            .getString(R.string.news_incidence_type));
                    holder.comment.mTvEntityTitle.setText(cursor
                            .getString(holder.comment.mColIncTitle));
                }
                // The author id sits in the title column for comment rows. It is matched against
                // RawContacts.SOURCE_ID within the app's account type. If no contact matches, the
                // user text is left empty.
                Integer autor = cursor.getInt(holder.comment.mColUser);
                // Cleared first, so a recycled view does not keep the previous author's name when
                // no contact matches.
                holder.comment.mTvUser.setText("");
                // The author id is spliced into the selection as a quoted literal. The null
                // projection returns all raw-contact columns, of which only the primary display
                // name is read.
                Cursor c = mContext.getContentResolver().query(RawContacts.CONTENT_URI, null, RawContacts.SOURCE_ID +
                        " = '" + autor + "' and " + RawContacts.ACCOUNT_TYPE + " = 'com.lanlenix.epctrackerapp'", null, null);
                if (c != null && c.moveToFirst()) {
                    // Get the contact name
                    holder.comment.mTvUser.setText(c.getString(c.getColumnIndex(RawContacts.DISPLAY_NAME_PRIMARY)));
                }
                // Closed whether or not a contact matched.
                if (c != null) c.close();
                String mComment = cursor.getString(holder.comment.mColContent);
                // The content is parsed as HTML, so markup in the comment is rendered as styled
                // text.
                holder.comment.mTvContent.setText(Html.fromHtml(mComment));
                // Called after the holder is set as the tag, because bindHeader reads its holder
                // from the tag and does nothing without one.
                bindHeader(view,context,cursor,mContext.getString(R.string.new_comment));
                break;
            case TILE_ACTIVITY:
            case TILE_INCIDENCE:
                int mColTitle;
                // Starts as the entity kind, such as activity or incidence, and later gets a new
                // or updated suffix.
                String new_title = "";
                Log.d(TAG, "Tipo de vista incidencia o actividad");
                if (holder.entity == null) {
                    holder.entity = new NewsEntityViewHolder();
                    holder.entity.mProgressBar = (ProgressBar) view
                            .findViewById(R.id.progressBarNews);
                    holder.entity.mIVImage = (ImageView) view
                            .findViewById(R.id.imageViewNews);
                    holder.entity.mTvName = (TextView) view
                            .findViewById(R.id.textViewNewsTitle);
                    holder.entity.mTvDesc = (TextView) view
                            .findViewById(R.id.textViewNewsDesc);
                    holder.entity.mTvModifier = (TextView) view
                            .findViewById(R.id.textViewNewsUser);
                    holder.entity.mColDesc = cursor.getColumnIndexOrThrow(
                            "NEWS_DESC_COlUMN");
                    holder.entity.mColNew = cursor.getColumnIndexOrThrow(
                            "NEWS_NEW_COLUMN");
                    holder.entity.mColId = cursor.getColumnIndexOrThrow(
                            "NEWS_SOURCE_ID_COLUMN");
                    holder.entity.mColSourceTable = cursor.getColumnIndexOrThrow(
                            "NEWS_SOURCE_TABLE_COLUMN");
                    // Looked up without throwing, so a cursor lacking the title column just leaves
                    // the name view untouched.
                    holder.entity.mColName = cursor.getColumnIndex(
                            "NEWS_TITLE_COlUMN");
                    holder.entity.mColModifier = cursor.getColumnIndexOrThrow(
                            "NEWS_ID_AUTHOR_COLUMN");
                    view.setTag(holder);
                } else {
                    Log.d(TAG, "Utilizando view previo");
                }
                // Stays Uri.EMPTY only when the table is neither activity nor incidence, which
                // getItemViewType never routes here.
                Uri uri = Uri.EMPTY;
                String sourcetable = cursor.getString(holder.entity.mColSourceTable);
                long sourceid = cursor.getLong(holder.entity.mColId);
                if (sourcetable.equalsIgnoreCase("ACTIVIDAD")) {
                    uri = ContentUris.withAppendedId(
                            EPCTrackerContentProvider.CONTENT_URI_DOCUMENT_PER_ACTIVITY,
                            sourceid);
                    new_title = mContext.getString(R.string.activity_title);

                } else if (sourcetable
                        .equalsIgnoreCase("INCIDENCIA")) {
                    uri = ContentUris.withAppendedId(
                            EPCTrackerContentProvider.CONTENT_URI_DOCUMENT_PER_INCIDENCE,
                            sourceid);
                    new_title = mContext.getString(R.string.incidence_title);

                }


                // The current user, passed to the embedded chat and comment adapters.
                Usuario mUser = UtilUsuario.getUsuario(context);

                // Get last chat
                Cursor chatCursor = getChatCursorForEntity(sourcetable,sourceid);
                // Looked up on every bind and emptied, so embedded rows from the entity previously
                // shown in a recycled view do not pile up.
                holder.entity.mChatList = (LinearLayout) view.findViewById(R.id.listViewNewsChat);
                Uri pathUri = Uri.EMPTY;
                if (holder.entity.mChatList != null) {
                    holder.entity.mChatList.removeAllViews();
                    if (chatCursor.moveToFirst()) {
                        // The count is read after moveToFirst succeeded, so it is at least 1 here.
                        int allChats = chatCursor.getCount();
                        if (allChats > 0) {
                            if (mChatAdapter == null) {
                                if (sourcetable.equalsIgnoreCase("ACTIVIDAD")) {
                                    mChatAdapter = new ChatFragmentCursorAdapter(context,chatCursor,mUser,QueuedMessage.RoomType.ACTIVITY,sourceid);
                                } else {
                                    mChatAdapter = new ChatFragmentCursorAdapter(context,chatCursor,mUser,QueuedMessage.RoomType.INCIDENCE,sourceid);
                                }
                            } else {
                                mChatAdapter.changeCursor(chatCursor);
                            }
                            // add chat title header
                            TextView chatheader = new TextView(mContext);
                            chatheader.setText(mContext.getString(R.string.chat_fragment_name));
                            chatheader.setTextAppearance(mContext, R.style.ActivityListAuthor);
                            holder.entity.mChatList.addView(chatheader);

                            // Chats are sorted by ascending MENSAJE._id. The loop adds positions
                            // from min(count, 3)-1 down to 0, so with 5 chats it adds rows 2, 1
                            // and 0 in that order.
                            int limit = 3;
                            for (int i = Math.min(allChats,limit) - 1; i >= 0; i--) {
                                // Passing a null convertView makes the chat adapter build a new
                                // row each time, and the row is embedded directly in this tile.
                                holder.entity.mChatList.addView(mChatAdapter.getView(i, null, null));
                            }
                            // With 5 chats the remainder is 2, giving a "more chats" line for 2;
                            // with 3 or fewer, no line is added.
                            int remainder = allChats - limit;
                            if (remainder > 0) {
                                TextView view_more =  new TextView(mContext);
                                view_more.setGravity(Gravity.END);
                                view_more.setTextAppearance(mContext, R.style.ActivityListAuthor);
                                // getQuantityString picks the plural form for the remainder and
                                // also formats that number into the text.
                                view_more.setText(mContext.getResources().getQuantityString(R.plurals.more_chats, remainder,remainder) + "...");
                                holder.entity.mChatList.addView(view_more);
                            }
                        }
                    }
                    // Closed after the embedded rows are built from it.
                    chatCursor.close();
                    // Same thing with comments
                    Cursor commentCursor = getCommentCursorForEntity(sourcetable,sourceid);
                    // A null result, for example from a failed query, just skips the comments
                    // section.
                    if (commentCursor!=null) {
                        int allComments = commentCursor.getCount();
                        if (allComments > 0) {
                            // add comment title header
                            TextView commentHeader = new TextView(mContext);
                            commentHeader.setText(mContext.getString(R.string.comments_fragment_name));
                            commentHeader.setTextAppearance(mContext, R.style.ActivityListAuthor);
                            holder.entity.mChatList.addView(commentHeader);
                            if (sourcetable.equalsIgnoreCase("ACTIVIDAD")) {
                                ActivityCommentCursorAdapter adapter = new ActivityCommentCursorAdapter(mContext,commentCursor,mUser,sourceid);
                                // Shows at most two comments, in the descending update-time order
                                // of the query.
                                for (int i = 0; i < Math.min(allComments,2); i++) {
                                    commentCursor.moveToPosition(i);
                                    View item = adapter.getView(i, null, null);
                                    holder.entity.mChatList.addView(item);
                                }
                            } else if (sourcetable.equalsIgnoreCase("INCIDENCIA")) {
                                // The incidence branch relies on CursorAdapter.getView to move the
                                // cursor to each position itself.
                                IncidenceCommentCursorAdapter adapter = new IncidenceCommentCursorAdapter(mContext,commentCursor,mUser,sourceid);
                                for (int i = 0; i < Math.min(allComments,2); i++) {
                                        View item = adapter.getView(i, null, null);
                                        holder.entity.mChatList.addView(item);
                                }
                            }
                            // The same cap of 2 as the loops; with 4 comments the line reads
                            // "more" for 2.
                            int remainder = allComments - 2;
                            if (remainder > 0) {
                                TextView view_more =  new TextView(mContext);
                                view_more.setGravity(Gravity.END);
                                view_more.setTextAppearance(mContext, R.style.ActivityListAuthor);
                                view_more.setText(mContext.getResources().getQuantityString(R.plurals.more_comments, remainder,remainder) + "...");
                                holder.entity.mChatList.addView(view_more);
                            }
                        }
                        commentCursor.close();
                    }
                    // Non-deleted documents of the entity, with no sort order given, so the
                    // provider's default order applies.
                    Cursor documentCursor = getDocumentCursorForEntity(sourcetable,sourceid);
                    if (documentCursor!=null) {
                        int allDocs = documentCursor.getCount();
                        if (allDocs > 0) {
                            // add document title header
                            TextView docHeader = new TextView(mContext);
                            docHeader.setText(mContext.getString(R.string.documents_fragment_name));
                            docHeader.setTextAppearance(mContext, R.style.ActivityListAuthor);
                            holder.entity.mChatList.addView(docHeader);
                            SimpleDocumentAdapter adapter = new SimpleDocumentAdapter(mContext,documentCursor);
                            // The first three documents in that order; with 7 documents the extra
                            // line counts 4.
                            int limit = 3;
                            for (int i =0; i<Math.min(allDocs,limit); i++) {
                                View doc = adapter.getView(i,null,null);
                                holder.entity.mChatList.addView(doc);
                            }
                            int remainder = allDocs - limit;
                            if (remainder > 0) {
                                TextView view_more = new TextView(mContext);
                                view_more.setGravity(Gravity.END);
                                view_more.setTextAppearance(mContext, R.style.ActivityListAuthor);
                                view_more.setText(mContext.getResources().getQuantityString(R.plurals.more_documents, remainder, remainder) + "...");
                                holder.entity.mChatList.addView(view_more);
                            }

                        }
                        documentCursor.close();
                    }
                }
                // Reuses c to find the entity's newest non-deleted document whose local path is a
                // jpg, JPG, jpeg or png file. Other endings, such as "PNG", are skipped.
                c = mContext.getContentResolver().query(uri,
                        mProjection, "DOCUMENTOS_MULTIMEDIA.DOCUBORRADO = '0'", null, orderBy);
                if (c != null) {
                    while (c.moveToNext()) {
                        // Once a path is found, the next row ends the loop, so only the first
                        // match counts.
                        if (pathUri != Uri.EMPTY) {
                            break;
                        } else {
                            if (!c.isNull(c.getColumnIndexOrThrow("RUTADOCUMENTO"))) {
                                String mPath = c.getString(c
                                        .getColumnIndexOrThrow("RUTADOCUMENTO"));
                                if (mPath.endsWith("jpg") || mPath.endsWith("JPG")
                                        || mPath.endsWith("jpeg") || mPath.endsWith("png") )
                                    pathUri = Uri.fromFile(new File(mPath));
                                else {
                                    Log.e(TAG, "Falta implementar la miniatura del video y del audio");
                                }
                            }
                        }
                    }
                    c.close();
                }
                // Hidden, and tagged with the new Uri or Uri.EMPTY, so an older ShowImageTask
                // still running for this recycled view sees a different tag and leaves it alone.
                holder.entity.mIVImage.setVisibility(View.GONE);
                holder.entity.mIVImage.setTag(pathUri);
                // An identity check is enough here, because pathUri is either the Uri.EMPTY
                // constant or a new Uri from Uri.fromFile.
                if (pathUri != Uri.EMPTY) {
                    holder.entity.mIVImage.setVisibility(View.VISIBLE);
                    Object[] params = {pathUri,holder.entity.mIVImage,holder.entity.mProgressBar};
                    new ShowImageTask().executeOnExecutor(
                            AsyncTask.THREAD_POOL_EXECUTOR, params);
                } else {
                    holder.entity.mProgressBar.setVisibility(View.GONE);
                }
                mColTitle = holder.entity.mColNew;
                Log.d(TAG, "NEWS_NEW_COLUMN column = " + cursor.getInt(holder.entity.mColNew));
                // mColNew comes from getColumnIndexOrThrow, so it is never -1. A flag of 0 appends
                // the updated label and any other value appends the new label, such as activity
                // title + " " + new.
                new_title = mColTitle != -1 ? (cursor
                        .getInt(mColTitle) == 0 ? new_title + " "
                        + mContext.getString(R.string.updated_title) : new_title
                        + " "
                        + mContext.getString(R.string.new_title)) : new_title;
                bindHeader(view,context,cursor,new_title);
                mColTitle = holder.entity.mColDesc;
                // The description is stored as HTML and rendered as styled text.
                if (mColTitle != -1) {
                    String title = cursor.getString(mColTitle);
                    holder.entity.mTvDesc.setText(Html.fromHtml(title));
                }
                mColTitle = holder.entity.mColName;
                if (mColTitle != -1) {
                    String name = cursor.getString(mColTitle);
                    holder.entity.mTvName.setText(name);
                }
                // The modifier line is shown whenever an author id is present, whether or not a
                // contact name was found.
                if (!cursor.isNull(holder.entity.mColModifier)) {
                    Integer modifiedby = cursor.getInt(holder.entity.mColModifier);
                    // Same RawContacts lookup as for comments, keyed by the modifier id within the
                    // app's account type.
                    c = mContext.getContentResolver().query(RawContacts.CONTENT_URI, null, RawContacts.SOURCE_ID +
                            " = '"+modifiedby+"' and " + RawContacts.ACCOUNT_TYPE + " = 'com.lanlenix.epctrackerapp'", null, null);
                    if(c != null && c.moveToFirst()) {
                        // Get the contact name
                        holder.entity.mTvModifier.setText(c.getString(c.getColumnIndex(RawContacts.DISPLAY_NAME_PRIMARY)));
                    }
                    if (c!=null) c.close();
                    holder.entity.mTvModifier.setVisibility(View.VISIBLE);
                } else {
                    holder.entity.mTvModifier.setVisibility(View.GONE);
                }
                break;
            case TILE_DELETION:
                Log.d(TAG, "Tipo de vista eliminacion");
                // Column indices are cached once; both come from getColumnIndexOrThrow, so they
                // are never -1.
                if (holder.deletion == null) {
                    holder.deletion = new NewsDeletionViewHolder();
                    holder.deletion.mTvTitle = (TextView) view
                            .findViewById(R.id.textViewNewsDelTitle);
                    holder.deletion.mColSource = cursor
                            .getColumnIndexOrThrow("NEWS_SOURCE_TABLE_COLUMN");
                    holder.deletion.mColTitle = cursor
                            .getColumnIndexOrThrow("NEWS_TITLE_COlUMN");
                    view.setTag(holder);
                }
                // Reads through getCursor(), which getItemViewType already moved to this same row.
                String sourceTable = getCursor().getString(
                        holder.deletion.mColSource);
                // Comment-table deletions also land here and get the literal "Eliminacion" as
                // their header.
                String title = sourceTable.equalsIgnoreCase("ACTIVIDAD") ? mContext
                        .getString(R.string.deleted_activity)
                        : sourceTable.equalsIgnoreCase("INCIDENCIA") ? mContext
                                .getString(R.string.deleted_incident) : "Eliminacion";
                bindHeader(view,context,cursor,title);
                // The header shows the kind of deletion, while this text view shows the removed
                // item's title.
                if (holder.deletion.mColTitle != -1) {
                    title = cursor.getString(holder.deletion.mColTitle);
                    holder.deletion.mTvTitle.setText(title);
                }
                break;
            case TILE_DOCUMENT:
            case TILE_SIMPLE_DOCUMENT:
                if (holder.document == null) {
                    holder.document = new NewsDocumentViewHolder();
                    holder.document.mIVImage = (ImageView) view
                            .findViewById(R.id.imageViewNewsDocument);
                    holder.document.mProgressBar = (ProgressBar) view
                            .findViewById(R.id.progressBarNewsDocument);
                    holder.document.mTvName = (TextView) view
                            .findViewById(R.id.textViewNewsDocumentName);
                    holder.document.mTvAuthor = (TextView) view
                            .findViewById(R.id.textViewNewsDocumentUser);
                    holder.document.mColSourceTable = cursor.getColumnIndexOrThrow(
                            "NEWS_SOURCE_TABLE_COLUMN");
                    holder.document.mColId = cursor.getColumnIndexOrThrow(
                            "NEWS_SOURCE_ID_COLUMN");
                    holder.document.mColAuthor = cursor.getColumnIndexOrThrow(
                            "NEWS_ID_AUTHOR_COLUMN");
                    view.setTag(holder);
                } else {
                    Log.d(TAG, "Utilizando holder previo");
                }
                // Reset before the async load, so a task started by an earlier bind of this view
                // finds a null tag and does nothing.
                holder.document.mIVImage.setVisibility(View.GONE);
                holder.document.mIVImage.setTag(null);
                String documentName;
                // Local path of the document; only local files get a thumbnail
                String documentPath = null;
                Uri docuri = Uri.EMPTY, thumbnailUri = Uri.EMPTY;
                // These locals are declared in the entity case above and reused, because a switch
                // shares one scope across its cases.
                sourcetable = cursor.getString(holder.document.mColSourceTable);
                sourceid = cursor.getLong(holder.document.mColId);
                // For document rows the news source id is the document's own id, used to load the
                // full document row.
                docuri = ContentUris.withAppendedId(
                        EPCTrackerContentProvider.CONTENT_URI_DOCUMENT_ID,
                        sourceid);
                c = mContext.getContentResolver().query(docuri, null, null, null, null);
                documentName = "";
                Integer mActivityID = null, mIncidenceID = null;
                if (c != null) {
                    if (c.moveToFirst()) {
                        // The preview path column is what the tile shows as the document name.
                        if (!c.isNull(c.getColumnIndexOrThrow("RUTAPREVIEWDOCUMENTO"))) {
                            documentName = c.getString(c.getColumnIndexOrThrow("RUTAPREVIEWDOCUMENTO"));
                        }
                        // The local path is preferred. The remote path is used only when the local
                        // one is null, and both become file Uris, so an extension can be read from
                        // either.
                        if (!c.isNull(c.getColumnIndexOrThrow("RUTADOCUMENTO"))) {
                            documentPath = c.getString(c.getColumnIndexOrThrow("RUTADOCUMENTO"));
                            if (documentPath!= null && !documentPath.isEmpty())
                                thumbnailUri = Uri.fromFile(new File(documentPath));
                        } else {
                            if (!c.isNull(c.getColumnIndexOrThrow("RUTAREMOTA"))) {
                                String remotepath = c.getString(c.getColumnIndexOrThrow("RUTAREMOTA"));
                                if(remotepath!= null && !remotepath.isEmpty())
                                    thumbnailUri = Uri.fromFile(new File(remotepath));
                            }
                        }

                        // A linked incidence takes precedence; the activity column is checked only
                        // when the incidence column is null. An incidence id of 0 skips the title
                        // lookup.
                        if (!c.isNull(c.getColumnIndexOrThrow("CODINCIDENCIAASOCIADA"))) {
                            mIncidenceID = c.getInt(c.getColumnIndexOrThrow("CODINCIDENCIAASOCIADA"));
                            if (mIncidenceID != 0) {
                                Uri incidenceUri = ContentUris.withAppendedId(
                                        EPCTrackerContentProvider.CONTENT_URI_INCIDENCE_ID,
                                        mIncidenceID);
                                Cursor incidenceCursor = null;
                                incidenceCursor = mContext.getContentResolver().query(incidenceUri, null, null, null, null);
                                if (incidenceCursor != null) {
                                    if (incidenceCursor.moveToFirst()) {
                                        String incidenceTitle = incidenceCursor.getString(incidenceCursor.getColumnIndexOrThrow("NOMBREINCIDENCIA"));
                                        // The linked entity's name becomes clickable and reports
                                        // that entity's id through the listener.
                                        TextView nombreIncidencia = (TextView) view.findViewById(R.id.textViewNewsDocument);
                                        nombreIncidencia.setText(incidenceTitle);
                                        // Copied to a final local so the anonymous click listener
                                        // can capture it.
                                        final long IncidenceID = mIncidenceID;
                                        ((TextView) view.findViewById(R.id.textViewNewsDocumentEntity)).setText(mContext.getString(R.string.news_incidence_type));
                                        nombreIncidencia.setOnClickListener(new View.OnClickListener() {
                                            public void onClick(View v) {
                                                Log.d(TAG, "mostrar incidencia");
                                                if (mActionListener != null)
                                                    mActionListener.showIncidence(IncidenceID);
                                            }
                                        });
                                    }
                                    incidenceCursor.close();
                                }
                            } else {
                                Log.d(TAG, "El documento no esta relacionado a nada");
                            }
                        } else if (!c.isNull(c.getColumnIndexOrThrow("CODACTIVIDADASOCIADA"))) {
                            mActivityID = c.getInt(c.getColumnIndexOrThrow("CODACTIVIDADASOCIADA"));
                            Uri ActivityUri = ContentUris.withAppendedId(
                                    EPCTrackerContentProvider.CONTENT_URI_ACTIVITY,
                                    mActivityID);
                            Cursor activityCursor = null;
                            activityCursor = mContext.getContentResolver().query(ActivityUri, null, null, null, null);
                            if (activityCursor != null) {
                                if (activityCursor.moveToFirst()) {
                                    String activityTitle = activityCursor.getString(activityCursor.getColumnIndexOrThrow("NOMBREACTIVIDAD"));
                                    TextView nombreIncidencia = (TextView) view.findViewById(R.id.textViewNewsDocument);
                                    nombreIncidencia.setText(activityTitle);
                                    final long ActivityId = mActivityID;
                                    ((TextView) view.findViewById(R.id.textViewNewsDocumentEntity)).setText(mContext.getString(R.string.news_activity_type));
                                    nombreIncidencia.setOnClickListener(new View.OnClickListener() {
                                        public void onClick(View v) {
                                            Log.d(TAG, "mostrar actividad");
                                            if (mActionListener != null)
                                                mActionListener.showActivity(ActivityId);
                                        }
                                    });
                                }
                                activityCursor.close();
                            }
                        }
                    }
                    c.close();
                    // The author lookup runs only when the document row itself was found.
                    if (!cursor.isNull(holder.document.mColAuthor)) {
                        autor = cursor.getInt(holder.document.mColAuthor);
                        c = mContext.getContentResolver().query(RawContacts.CONTENT_URI, null, RawContacts.SOURCE_ID +
                                " = '" + autor + "' and " + RawContacts.ACCOUNT_TYPE + " = 'com.lanlenix.epctrackerapp'", null, null);
                        if (c != null && c.moveToFirst()) {
                            // Get the contact name
                            holder.document.mTvAuthor.setText(c.getString(c.getColumnIndex(RawContacts.DISPLAY_NAME_PRIMARY)));
                            c.close();
                        }
                        if (c!=null)
                            c.close();
                        holder.document.mTvAuthor.setVisibility(View.VISIBLE);
                    } else {
                        holder.document.mTvAuthor.setVisibility(View.GONE);
                    }
                } else {
                    Log.e(TAG,"Document cursor is null");
                }

                // A document tile is filled in only when the document is linked to an incidence or
                // an activity and has some path. Otherwise the view is hidden. An incidence id of
                // 0 still counts as linked here, because mIncidenceID is non-null.
                if (mActivityID != null || mIncidenceID != null) { // it is necessary that document has an ID
                    // No stored path means the whole tile is hidden, and break leaves the switch
                    // with the view gone.
                    if (thumbnailUri == Uri.EMPTY) {
                        Log.e(TAG, "eliminamos por completo el tile porque no hay ruta hacia el mismo.");
                        view.setVisibility(View.GONE);
                        break;
                    } else {
                        String path = thumbnailUri.toString();
                        String extension = path.toLowerCase().substring(path.lastIndexOf('.') + 1);
                        if (!extension.isEmpty()) {
                            String mime_type;
                            MimeTypeMap myMime;
                            myMime = MimeTypeMap.getSingleton();
                            mime_type = myMime.getMimeTypeFromExtension(extension);

                            holder.document.mTvName.setText(documentName);
                            if (mime_type == null) {
                                bindHeader(view,context,cursor,context.getString(R.string.nuevo_doc));
                            } else {
                                // Header label examples: "voice.3gpp" gives audio, "clip.mp4"
                                // video, "photo.png" image, and "notes.pdf" or an unknown
                                // extension gives document.
                                if (!extension.equalsIgnoreCase("3gpp") && mime_type.contains("video"))
                                    bindHeader(view,context,cursor,context.getString(R.string.nuevo_vid));
                                else if (extension.equalsIgnoreCase("3gpp") || mime_type.contains("audio")) {
                                    bindHeader(view,context,cursor,context.getString(R.string.nuevo_audio));
                                } else if (mime_type.contains("image")){
                                    bindHeader(view,context,cursor,context.getString(R.string.nuevo_img));
                                } else {
                                    bindHeader(view,context,cursor,context.getString(R.string.nuevo_doc));
                                }
                            }
                        }
                        // A thumbnail is loaded only for TILE_DOCUMENT rows with a local path;
                        // remote-only documents never show an image.
                        if (documentPath != null && (type == TilesType.TILE_DOCUMENT)) {
                            holder.document.mProgressBar.setVisibility(View.VISIBLE);
                            // The tag is set before the task starts, so onPostExecute can confirm
                            // the view still belongs to this Uri.
                            holder.document.mIVImage.setTag(thumbnailUri);
                            Object[] params = {thumbnailUri,holder.document.mIVImage,holder.document.mProgressBar};
                            new ShowImageTask().executeOnExecutor(
                                    AsyncTask.THREAD_POOL_EXECUTOR, params);
                        } else {
                            holder.document.mProgressBar.setVisibility(View.GONE);
                            holder.document.mIVImage.setVisibility(View.GONE);
                        }
                        Log.d(TAG,"Cabecera establecida");
                        break;
                    }
                } else {
                    Log.e(TAG, "eliminamos por completo el tile porque no hay ruta hacia el mismo.");
                    view.setVisibility(View.GONE);
                    break;
                }
            // Unknown rows get no content, but still get the animation below.
            case TILE_MAX_TYPE_COUNT:
                Log.i(TAG,"Tipo de vista desconocido");
                break;
        }
        // Add animation and transform
        AnimationSet mAnimationset = new AnimationSet(true);
        Animation animation;
        // Fade-in animation: controls the time it takes the tile to fade in.
        animation =  new AlphaAnimation(0.0f, 1.0f);
        // The fade-in runs 800 ms, longer than the 600 ms slide, so the tile is still fading after
        // it has settled in place.
        animation.setDuration(800);
        mAnimationset.addAnimation(animation);

        // Slide in from below when scrolling down, from above when scrolling up.
        int mPosition = cursor.getPosition();

        // Slides in from one tile height below when the position is at or after the last bound
        // one, and from above otherwise. The very first bind at position 0 counts as at or after
        // 0.
        if (mPosition >= lastposition){
            animation = new TranslateAnimation(
                    Animation.RELATIVE_TO_SELF, 0.0f,Animation.RELATIVE_TO_SELF,0.0f,
                    Animation.RELATIVE_TO_SELF, +1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
        }
        else {
            animation = new TranslateAnimation(
                    Animation.RELATIVE_TO_SELF, 0.0f,Animation.RELATIVE_TO_SELF,0.0f,
                    Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
        }
        // Set the Transform Animation duration
        animation.setDuration(600);
        // Add the Transform Animation to the AnimationSet
        mAnimationset.addAnimation(animation);

        // starts the animation.
        view.startAnimation(mAnimationset);
        // Stored after the animation is chosen, so the next bind compares against this row.
        lastposition = mPosition;
        Log.d(TAG, "bindView lastposition = " + lastposition);
    }

    /**
     * Returns the entity's non-deleted documents. For a table other than activity or incidence,
     * the query goes to Uri.EMPTY with the same selection.
     */
    private Cursor getDocumentCursorForEntity(String sourcetable, Long sourceid) {
        // Document Loader
        Uri uri = Uri.EMPTY;
        ArrayList<String> selectionArgs = new ArrayList<>();
        String selection = "DOCUMENTOS_MULTIMEDIA.DOCUBORRADO = ?";
        String[] projection = {
                "DOCUMENTOS_MULTIMEDIA.FECHADOCUMENTO",
                "DOCUMENTOS_MULTIMEDIA._id",
                "DOCUMENTOS_MULTIMEDIA.DOCUNUEVO",
                "DOCUMENTOS_MULTIMEDIA.RUTADOCUMENTO",
                "DOCUMENTOS_MULTIMEDIA.RUTAREMOTA",
                "DOCUMENTOS_MULTIMEDIA.RUTAPREVIEWDOCUMENTO",
                "DOCUMENTOS_MULTIMEDIA.CODACTIVIDADASOCIADA",
                "DOCUMENTOS_MULTIMEDIA.CODINCIDENCIAASOCIADA",
                "DOCUMENTOS_MULTIMEDIA.FUENTEDOCUMENTO",
                "DOCUMENTOS_MULTIMEDIA.ENVIANDO",
                "DOCUMENTOS_MULTIMEDIA.DESCARGANDO",
                "DOCUMENTOS_MULTIMEDIA.PORCENTAJE",
                "DOCUMENTOS_MULTIMEDIA.FLAGPENDIENTESUBIR"
                };
        // The single argument fills the DOCUBORRADO placeholder, so only rows with that column
        // equal to "0" match.
        selectionArgs.add("0");
        if (sourcetable.equalsIgnoreCase("ACTIVIDAD")) {
            uri = ContentUris
                    .withAppendedId(
                            EPCTrackerContentProvider.CONTENT_URI_DOCUMENT_PER_ACTIVITY,
                            sourceid);
        } else if (sourcetable.equalsIgnoreCase("INCIDENCIA")) {
            uri = ContentUris
                    .withAppendedId(
                            EPCTrackerContentProvider.CONTENT_URI_DOCUMENT_PER_INCIDENCE,
                            sourceid);
        }
        return mContext.getContentResolver()
                .query(uri, projection, selection,
                        selectionArgs.toArray(new String[selectionArgs.size()]),null);
    }

    /**
     * Returns the entity's non-deleted comments sorted by last update, newest first. Each branch
     * lists its own columns and the trailing comments give their positions in the cursor.
     */
    private Cursor getCommentCursorForEntity(String sourcetable, Long sourceid) {
        Uri uri = Uri.EMPTY;
        ArrayList<String> selectionArgs = new ArrayList<>();
        String selection;
        String sortOrder;
        String[] projection = null;
        if (sourcetable.equalsIgnoreCase("ACTIVIDAD")) {
            projection = new String[]{
                    DBActivityComment.TABLE_ACTIVITY_COMMENT + "." + DBActivityComment.COLUMN_ACTIVITY_COMMENT_CONTENT, // 0
                    DBActivityComment.TABLE_ACTIVITY_COMMENT + "." + DBActivityComment.COLUMN_ACTIVITY_COMMENT_ASSOCIATED_USER, // 1
                    DBActivityComment.TABLE_ACTIVITY_COMMENT + "." + DBActivityComment.COLUMN_ACTIVITY_COMMENT_TIMEPOSTED, // 2
                    DBActivityComment.TABLE_ACTIVITY_COMMENT + "." + DBActivityComment.COLUMN_ACTIVITY_COMMENT_ASSOCIATED_ACTIVITY_LOCAL, // 3
                    DBActivityComment.TABLE_ACTIVITY_COMMENT + "." + DBActivityComment.COLUMN_ACTIVITY_COMMENT_DEPTH, // 4
                    DBActivityComment.TABLE_ACTIVITY_COMMENT + "." + DBActivityComment.COLUMN_ACTIVITY_COMMENT_NEW, // 5
                    DBActivityComment.TABLE_ACTIVITY_COMMENT + "." + DBActivityComment.COLUMN_ACTIVITY_COMMENT_ID, // 6
                    DBActivityComment.TABLE_ACTIVITY_COMMENT + "." + DBActivityComment.COLUMN_ACTIVITY_COMMENT_UPDATED, // 7
                    DBActivityComment.TABLE_ACTIVITY_COMMENT + "." + DBActivityComment.COLUMN_ACTIVITY_COMMENT_TAG //8

            };
            uri = ContentUris
                    .withAppendedId(
                            EPCTrackerContentProvider.CONTENT_URI_ACTIVITY_COMMENT_BY_ACTIVITY_ID,
                            sourceid);
            selection = DBActivityComment.TABLE_ACTIVITY_COMMENT + "." + DBActivityComment.COLUMN_ACTIVITY_COMMENT_DELETED + " = ?";
            selectionArgs.add("0");
            // The activity sort column is not prefixed with the table name, unlike the incidence
            // branch.
            sortOrder = DBActivityComment.COLUMN_ACTIVITY_COMMENT_TIME_UPDATED+ " DESC";
        } else if (sourcetable.equalsIgnoreCase("INCIDENCIA")) {
            projection = new String[]{
                    DBIncidenceComment.TABLE_INCIDENCE_COMMENT + "." + DBIncidenceComment.COLUMN_INCIDENCE_COMMENT_CONTENT, // 0
                    DBIncidenceComment.TABLE_INCIDENCE_COMMENT + "." + DBIncidenceComment.COLUMN_INCIDENCE_COMMENT_ASSOCIATED_USER, // 1
                    DBIncidenceComment.TABLE_INCIDENCE_COMMENT + "." + DBIncidenceComment.COLUMN_INCIDENCE_COMMENT_TIMEPOSTED, // 2
                    DBIncidenceComment.TABLE_INCIDENCE_COMMENT + "." + DBIncidenceComment.COLUMN_INCIDENCE_COMMENT_NEW, // 3
                    DBIncidenceComment.TABLE_INCIDENCE_COMMENT + "." + DBIncidenceComment.COLUMN_INCIDENCE_COMMENT_UPDATED, // 4
                    DBIncidenceComment.TABLE_INCIDENCE_COMMENT + "." + DBIncidenceComment.COLUMN_INCIDENCE_COMMENT_ID, // 5
                    DBIncidenceComment.TABLE_INCIDENCE_COMMENT + "." + DBIncidenceComment.COLUMN_INCIDENCE_COMMENT_ASSOCIATED_INCIDENCE, // 6
                    DBIncidenceComment.TABLE_INCIDENCE_COMMENT + "." + DBIncidenceComment.COLUMN_INCIDENCE_COMMENT_TAG // 7
            };
            uri = ContentUris
                    .withAppendedId(
                            EPCTrackerContentProvider.CONTENT_URI_INCIDENCE_COMMENT_BY_INCIDENCE_ID,
                            sourceid);
            selection = DBIncidenceComment.TABLE_INCIDENCE_COMMENT + "." + DBIncidenceComment.COLUMN_INCIDENCE_COMMENT_DELETED + " = ?";
            selectionArgs.add("0");
            sortOrder = DBIncidenceComment.TABLE_INCIDENCE_COMMENT+ "." + DBIncidenceComment.COLUMN_INCIDENCE_COMMENT_TIME_UPDATED+ " DESC";
        } else {
            // For other tables the query goes to Uri.EMPTY with a null projection and an empty
            // argument array.
            selection = null;
            sortOrder = null;
        }
        return mContext.getContentResolver()
                .query(uri, projection, selection,
                        selectionArgs.toArray(new String[selectionArgs.size()]),sortOrder);
    }

    /**
     * The second parameter holds the entity id appended to the URI. Returns null when either
     * argument is null; the selection is a join condition with no arguments.
     */
    private Cursor getChatCursorForEntity(String table, Long sourcetable) {
        Uri uri = Uri.EMPTY;
        String[] projection = null;
        String sortOrder;
        // Stays empty for a table other than activity or incidence, where the query goes to
        // Uri.EMPTY with a null projection.
        String selection="";
        if (table != null && sourcetable != null) {
            if (table.equalsIgnoreCase("ACTIVIDAD")) {
                projection = new String[]{
                        "MENSAJE._id", // 0
                        "MENSAJE.CONTENIDO", // 1
                        "MENSAJE.TIPOMENSAJE", // 2
                        "MENSAJE.FECHAMENSAJE", // 3
                        "MENSAJE.AUTOR", // 4
                        "MENSAJE.CONFIRMADO", // 5

                };
                uri = ContentUris
                        .withAppendedId(
                                EPCTrackerContentProvider.CONTENT_URI_MESSAGE_PER_ACTIVITY,
                                sourcetable);
                selection = "ACTIVIDAD.SOURCEID = MENSAJE.CODACTIVIDAD";
            } else if (table.equalsIgnoreCase("INCIDENCIA")) {
                projection = new String[]{
                        "MENSAJE._id", // 0
                        "MENSAJE.CONTENIDO", // 1
                        "MENSAJE.TIPOMENSAJE", // 2
                        "MENSAJE.FECHAMENSAJE", // 3
                        "MENSAJE.AUTOR", // 4
                        "MENSAJE.CONFIRMADO", // 5
                };
                uri = ContentUris
                        .withAppendedId(
                                EPCTrackerContentProvider.CONTENT_URI_MESSAGE_PER_INCIDENCE,
                                sourcetable);
                selection = "INCIDENCIA.SOURCEID = MENSAJE.CODINCIDENCIA";
            }
            // Ascending message id, so position 0 is the lowest id, which is the order bindView
            // counts down through.
            sortOrder = "MENSAJE._id";
            return mContext.getContentResolver()
                    .query(uri, projection, selection,
                            null,sortOrder);

        } else {
            return null;
        }
    }


    /**
     * Params must be a Uri, then an ImageView, then a ProgressBar. The result is the Uri string,
     * used as the cache key when the bitmap is applied on the UI thread.
     */
    private class ShowImageTask extends AsyncTask<Object, Integer, String> {

        private ImageView image_view;
        private ProgressBar pb;
        private Uri uri;

        protected String doInBackground(Object... params) {
            String result = null;
            // These fields are set in the background method and read in onPostExecute, which runs
            // only after it finishes.
            Uri path = (Uri) params[0];
            uri = path;
            image_view = (ImageView) params[1];
            pb = (ProgressBar) params[2];
            if (path != null) {
                Bitmap bitmap;
                try {
                    // A cache hit skips decoding, so a file seen by any tile is decoded once while
                    // it stays cached.
                    bitmap = getBitmapFromMemCache(path.toString());
                    if (bitmap == null) {
                        String extension = path.toString().toLowerCase().substring(path.toString().lastIndexOf('.') + 1);
                        if (extension != null && !extension.isEmpty()) {
                            MimeTypeMap myMime = MimeTypeMap.getSingleton();
                            String currentFileMimeType = myMime.getMimeTypeFromExtension(extension);
                            Log.d(TAG,"TABLE DOCUMENTS doInbackground path = " + path.getPath() + " extension = "+ currentFileMimeType);
                            if (currentFileMimeType != null) {
                                // Videos go through the platform's mini thumbnail and images
                                // through the downscaling helper. Any other MIME type leaves
                                // bitmap null.
                                if (currentFileMimeType.contains("video")) {
                                    bitmap = ThumbnailUtils.createVideoThumbnail(path.getPath(),
                                            MediaStore.Images.Thumbnails.MINI_KIND);
                                } else if (currentFileMimeType.contains("image")) {
                                    bitmap = ImageUtils.getSmallerBitmap(REQUIRED_SIZE,mContext,path);
                                }
                            } else {
                                // An unknown MIME type returns null, so onPostExecute hides the
                                // image and progress bar.
                                return null;
                            }
                        }
                        // A null bitmap is not cached, so onPostExecute then sets a null bitmap on
                        // a visible view.
                        addBitmapToMemoryCache(path.toString(), bitmap);
                    }
                } catch (FileNotFoundException e) {
                    // Thrown by the image helper. It is only logged, and the result still carries
                    // the path string.
                    e.printStackTrace();
                }
                result = path.toString();
            }
            return result;
        }

        protected void onPostExecute(String path) {
            // Applies only when the view's tag still equals the Uri this task was started for,
            // because each bind resets the tag.
            if(image_view != null && uri != null && uri.equals(image_view.getTag())) {
                if (path != null) {
                    if (pb!=null)
                        pb.setVisibility(View.GONE);
                    image_view.setImageBitmap(getBitmapFromMemCache(path));
                    image_view.setVisibility(View.VISIBLE);
                } else {
                    if (pb!=null)
                        pb.setVisibility(View.GONE);
                    image_view.setVisibility(View.GONE);
                }
            }
        }

        protected void onProgressUpdate(Integer... progress) {
        }

    }

    /**
     * Needs the composite holder already set as the view's tag, and does nothing without it. It
     * caches the date column and the two header views on first use.
     */
    private void bindHeader(View view, Context context, Cursor cursor, String info) {
        NewsViewHolder holder = (NewsViewHolder) view.getTag();
        if (holder!=null) {
            if (holder.header == null) {
                holder.header = new NewsHeaderViewHolder();
                holder.header.mTvInfo = (TextView) view
                        .findViewById(R.id.TextViewNewsInfo);
                holder.header.mTvDate = (TextView) view
                        .findViewById(R.id.textViewNewsDate);
                // getColumnIndexOrThrow never returns -1, so the check below always passes once
                // this succeeds.
                holder.header.mColDate = cursor.getColumnIndexOrThrow(
                        "NEWSDATE_COLUMN");
                view.setTag(holder);
            } else
                Log.d(TAG, "Utilizando view header previo");
            Log.d(TAG,"date column = " + holder.header.mColDate);
            if (holder.header.mColDate != -1) {
                String sData = cursor.getString(holder.header.mColDate);
                Log.d(TAG, "fecha actualizacion = " + sData);
                // The raw date string is formatted by DateFormat.getStringDate with its third
                // argument set to true.
                holder.header.mTvDate.setText(DateFormat.getStringDate(context,sData,true));
            }
            holder.header.mTvInfo.setText(info);
        }
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view = null;
        // Uses the same classification as bindView, so the inflated layout matches what bindView
        // expects to find.
        TilesType type = TilesType.values()[getItemViewType(cursor.getPosition())];
         switch (type){
             case TILE_COMMENT:
                  view = inflater
                     .inflate(R.layout.news_tile_comment, parent, false);
                 break;
             case TILE_ACTIVITY:
             case TILE_INCIDENCE:
                 view = inflater
                     .inflate(R.layout.news_tile_layout, parent, false);
                 break;
             case TILE_DELETION:
                 view = inflater
                     .inflate(R.layout.news_tile_deletion, parent, false);
                 break;
             // Both document types inflate the same layout, but as separate view types, so
             // recycling never mixes them.
             case TILE_DOCUMENT:
                 view = inflater
                         .inflate(R.layout.news_tile_document_layout, parent, false);
                 break;
             case TILE_SIMPLE_DOCUMENT:
                 view = inflater
                         .inflate(R.layout.news_tile_document_layout, parent, false);
                 break;
             case TILE_MAX_TYPE_COUNT:
                 Log.i(TAG,"View type desconocido");
                 // A bare View for the fallback type; bindView only logs for it.
                 view = new View(context);
                 break;
         }
        return view;
    }

    /**
     * Returns true when the key was already cached or the bitmap was stored, and false only when
     * the key was absent and the bitmap null.
     */
    private boolean addBitmapToMemoryCache(String key, Bitmap bitmap) {
        boolean added;
        // An existing entry is never replaced, so the first bitmap decoded for a path stays until
        // it is evicted.
        if (getBitmapFromMemCache(key) == null) {
            if(bitmap != null) {
                mMemoryCache.put(key, bitmap);
                added = true;
            } else
                added = false;
        } else {
            added = true;
        }
        return added;
    }

    private Bitmap getBitmapFromMemCache(String key) {
        // LruCache.get marks a hit as most recently used and returns null on a miss.
        return mMemoryCache.get(key);
    }

}
