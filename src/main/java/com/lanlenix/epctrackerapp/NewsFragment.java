/*
 * Shows a paged, filterable news feed of activities, incidences, documents and comments read
 * through the app's content provider, and opens the matching screen or file when a row is tapped.
 * The action-bar spinner position picks both the URI the single news loader queries and the set of
 * content observers registered, so registration in onResume and the navigation listener must stay
 * mirrored by unregistration in the listener and in onPause. Scrolling to the bottom raises the
 * row limit by 30 and restarts the loader, whose finished cursor is swapped into the adapter.
 * mLoading, mListLimit, mListSize and mStartListPosition are shared between scroll handling,
 * loader callbacks and saved state.
 */
package com.lanlenix.epctrackerapp;

import android.app.ActionBar;
import android.app.ListFragment;
import android.app.LoaderManager;
import android.content.ActivityNotFoundException;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.lanlenix.epctrackerapp.adapter.NewsFragmentCursorAdapter;
import com.lanlenix.epctrackerapp.providers.EPCTrackerContentProvider;
import com.lanlenix.epctrackerapp.sqlite.DBActivity;
import com.lanlenix.epctrackerapp.sqlite.DBIncidence;
import com.lanlenix.epctrackerapp.utils.DocumentUtils;
import com.lanlenix.epctrackerapp.utils.EPCTrackerNotificationManager;
import com.lanlenix.epctrackerapp.utils.EnumLoaderType;
import com.lanlenix.epctrackerapp.utils.FragmentUtils;
import com.lanlenix.epctrackerapp.utils.OpenFileReceiver;
import com.lanlenix.epctrackerapp.utils.QueuedMessage;

import java.io.File;

/**
 * Acts as its own loader callback and as the adapter's listener, so tiles can call showActivity
 * and showIncidence directly.
 */
public class NewsFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor>, NewsFragmentCursorAdapter.newsActionListener
{
    private static final String TAG = "NewsFragment";

    /**
     * Replaced with a new empty adapter whenever the filter changes; loader results are swapped
     * into whichever instance is current.
     */
    private NewsFragmentCursorAdapter mAdapter;

    /**
     * Registered on the activity and incidence URIs; these trigger no reload when notified.
     */
    private NewsEntityObserver mActivityObserver, mIncidenceObserver;
    /**
     * Registered on the document URI; each change starts the refresh path in NewsObserver.
     */
    private NewsObserver mDocumentObserver;
    /**
     * Registered on the two comment URIs; each change starts the refresh path in NewsObserver.
     */
    private NewsObserver mCommentActivityObserver, mCommentIncidenceObserver;

    /**
     * True while a load is in flight; it blocks further page requests until onLoadFinished clears
     * it.
     */
    private boolean mLoading = false;

    /**
     * List index to scroll back to after each load: the first row of the newly added page, the
     * saved position, or 0 after a filter change.
     */
    private int mStartListPosition;
    /**
     * Total row count for the current filter, -1 until known; paging stops once the adapter holds
     * this many rows.
     */
    private int mListSize = -1;
    /**
     * Row cap for the query, growing by 30 per page: 30, 60, 90 and so on.
     */
    private int mListLimit = 30;
    /**
     * Spinner position; it indexes mSelectedUri and picks which observers are registered.
     */
    private int mSelectedFilter;

    /**
     * Query URI per filter position, built once from resource arrays.
     */
    private Uri[] mSelectedUri = null;

    @Override
    public View onCreateView (@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        android.util.Log.v(TAG, "onCreateView");

        return inflater.inflate (R.layout.news_fragment, container, false);
    }

    @Override
    public boolean onOptionsItemSelected (MenuItem item)
    {
        return super.onOptionsItemSelected (item);
    }

    @Override
    public void onCreate (Bundle savedInstanceState)
    {
        android.util.Log.v(TAG, "onCreate");

        super.onCreate (savedInstanceState);

        // Each creation starts at the top; a saved position is restored later in
        // onActivityCreated.
        mStartListPosition = 0;

        // The two arrays are matched by index: entry i of filter_news_uri is the URI for spinner
        // entry i. If the URI array is shorter, the trailing slots stay null.
        if (mSelectedUri == null) {
            mSelectedUri = new Uri[(getActivity().getResources()).getTextArray(R.array.filter_news).length];
            CharSequence[] array_uri = (getActivity().getResources()).getTextArray(R.array.filter_news_uri);

            setHasOptionsMenu (true);

            for (int i = 0; i < array_uri.length; i++) {
                mSelectedUri[i] = Uri.parse(array_uri[i].toString());
            }
        }

        // The adapter starts with no cursor; onLoadFinished supplies one.
        mAdapter = new NewsFragmentCursorAdapter(getActivity (), this, null);

        // initLoader reuses an existing loader with this id if the activity already has one,
        // otherwise it calls onCreateLoader.
        getActivity ().getLoaderManager ().initLoader (EnumLoaderType.LOADER_NEWS_LIST.ordinal (), null, this);

        // Marked as loading so the scroll listener cannot request a second page before the first
        // result arrives.
        mLoading = true;

        setHasOptionsMenu (true);

        // A null handler means onChange runs on a binder thread, which is why the observers post
        // their work to the UI thread.
        mActivityObserver = new NewsEntityObserver(null);
        mIncidenceObserver =new NewsEntityObserver(null);
        mCommentActivityObserver = new NewsObserver(null);
        mCommentIncidenceObserver = new NewsObserver(null);
        mDocumentObserver = new NewsObserver(null);
    }

    /**
     * Attaches the current adapter and scroll listener and restores the remembered scroll
     * position; called from onResume and after each filter change.
     */
    public void setAdapter ()
    {
        android.util.Log.v(TAG, "setAdapter");

        setListAdapter (mAdapter);

        getListView ().setOnScrollListener(new AbsListView.OnScrollListener () {
            @Override
            public void onScroll (AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
            {
                // Each page grows the limit and restarts the loader, which re-queries from the
                // start with the larger limit. Example: limit 30 becomes 60 and the list returns
                // to row 30, the first row of the new page.
                if (load(firstVisibleItem, visibleItemCount, totalItemCount)) {
                    mLoading = true;

                    mStartListPosition = mListLimit;
                    mListLimit += 30;

                    getActivity ().getLoaderManager ().restartLoader (EnumLoaderType.LOADER_NEWS_LIST.ordinal (), null, NewsFragment.this);
                }
            }

            @Override
            public void onScrollStateChanged (AbsListView view, int scrollState)
            {
            }

            // Next page is loaded once the last item is fully visible and more items remain
            private boolean load (int firstVisibleItem, int visibleItemCount, int totalItemCount)
            {
                boolean bottomReached = false;

                // Example: first visible 25, 5 visible and 30 total gives 30 == 30, so the last
                // child (index 4) is checked to see that its bottom lies within the list height.
                if ((firstVisibleItem + visibleItemCount) == totalItemCount) {
                    if ((getListView ().getChildAt (visibleItemCount - 1) != null) &&
                            (getListView ().getChildAt (visibleItemCount - 1).getBottom () <= getListView ().getHeight())) {
                        bottomReached = true;
                    }
                }

                // With mListSize at -1 (a failed count) or equal to the current count, no more
                // pages are requested.
                return (((getListAdapter ().getCount() < mListSize) && bottomReached) && !mLoading);
            }
        });

        getListView ().setSelectionFromTop (mStartListPosition, 0);

        // The intent extra is only a first value; onCreateLoader overwrites mListSize with a fresh
        // count on each load.
        if (mListSize == -1) {
            mListSize = getActivity ().getIntent ().getIntExtra (getString (R.string.list_size), 0);
        }
    }

    @Override
    public void onActivityCreated (Bundle savedInstanceState)
    {
        super.onActivityCreated (savedInstanceState);

        android.util.Log.v(TAG, "onActivityCreated");

        // Restoring limit and filter before restarting the loader makes the first query use them.
        // A list position that was not saved, because the list was not visible, reads back as 0.
        if (savedInstanceState != null) {
            mListLimit = savedInstanceState.getInt (getString (R.string.list_limit));
            mListSize = savedInstanceState.getInt (getString (R.string.list_size));
            mSelectedFilter = savedInstanceState.getInt (getString (R.string.selected_filter));
            mStartListPosition = savedInstanceState.getInt (getString (R.string.list_position));

            getActivity ().getLoaderManager ().restartLoader (EnumLoaderType.LOADER_NEWS_LIST.ordinal (), null, this);
        }
    }

    @Override
    public void onResume ()
    {
        super.onResume ();

        android.util.Log.v(TAG, "onResume");

        ActionBar actionBar = getActivity ().getActionBar()   ;
        if (actionBar != null) {
            actionBar.setNavigationMode (ActionBar.NAVIGATION_MODE_LIST);
            actionBar.setDisplayShowTitleEnabled (false);
        }

        ArrayAdapter<CharSequence> mSpinnerAdapter = ArrayAdapter.createFromResource (getActivity (), R.array.filter_news, android.R.layout.simple_spinner_item);
        mSpinnerAdapter.setDropDownViewResource (android.R.layout.simple_spinner_dropdown_item);

        // Register observers for the current filter: 0 all five URIs, 1 documents, 2 incidences, 3
        // activities, 4 both comment URIs. onPause and the navigation listener remove exactly this
        // set.
        switch (mSelectedFilter) {
            case 0:
                getActivity ().getContentResolver ().registerContentObserver (EPCTrackerContentProvider.CONTENT_URI_ACTIVITY, true, mActivityObserver);
                getActivity ().getContentResolver ().registerContentObserver (EPCTrackerContentProvider.CONTENT_URI_INCIDENCE, true, mIncidenceObserver);
                getActivity ().getContentResolver ().registerContentObserver (EPCTrackerContentProvider.CONTENT_URI_DOCUMENT, true, mDocumentObserver);
                getActivity ().getContentResolver ().registerContentObserver (EPCTrackerContentProvider.CONTENT_URI_ACTIVITY_COMMENT, true, mCommentActivityObserver);
                getActivity ().getContentResolver ().registerContentObserver (EPCTrackerContentProvider.CONTENT_URI_INCIDENCE_COMMENT, true, mCommentIncidenceObserver);
                break;

            case 1:
                getActivity ().getContentResolver ().registerContentObserver (EPCTrackerContentProvider.CONTENT_URI_DOCUMENT, true, mDocumentObserver);
                break;

            case 2:
                getActivity ().getContentResolver ().registerContentObserver (EPCTrackerContentProvider.CONTENT_URI_INCIDENCE, true, mIncidenceObserver);
                break;

            case 3:
                getActivity ().getContentResolver ().registerContentObserver (EPCTrackerContentProvider.CONTENT_URI_ACTIVITY, true, mActivityObserver);
                break;

            case 4:
                getActivity ().getContentResolver ().registerContentObserver (EPCTrackerContentProvider.CONTENT_URI_ACTIVITY_COMMENT, true, mCommentActivityObserver);
                getActivity ().getContentResolver ().registerContentObserver (EPCTrackerContentProvider.CONTENT_URI_INCIDENCE_COMMENT, true, mCommentIncidenceObserver);
                break;

            default:
                break;
        }

        // Forces a fresh query on the existing loader so the list reflects changes made while
        // paused.
        getActivity ().getLoaderManager ().getLoader (EnumLoaderType.LOADER_NEWS_LIST.ordinal ()).forceLoad ();

        if (actionBar != null) {
            actionBar.setListNavigationCallbacks (mSpinnerAdapter, new ActionBar.OnNavigationListener () {
                @Override
                public boolean onNavigationItemSelected (int itemPosition, long itemId)
                {
                    // Only a real change of position swaps observers and reloads; reselecting the
                    // current filter returns true with no work.
                    if (itemPosition != mSelectedFilter) {

                        // Unregistering by the old filter has to happen before mSelectedFilter
                        // changes, otherwise the new filter's set would be removed instead.
                        switch (mSelectedFilter) {
                            case 0:
                                getActivity ().getContentResolver ().unregisterContentObserver (mActivityObserver);
                                getActivity ().getContentResolver ().unregisterContentObserver (mIncidenceObserver);
                                getActivity ().getContentResolver ().unregisterContentObserver (mDocumentObserver);
                                getActivity ().getContentResolver ().unregisterContentObserver (mCommentActivityObserver);
                                getActivity ().getContentResolver ().unregisterContentObserver (mCommentIncidenceObserver);
                                break;

                            case 1:
                                getActivity ().getContentResolver ().unregisterContentObserver (mDocumentObserver);
                                break;

                            case 2:
                                getActivity ().getContentResolver ().unregisterContentObserver (mIncidenceObserver);
                                break;

                            case 3:
                                getActivity ().getContentResolver ().unregisterContentObserver (mActivityObserver);
                                break;

                            case 4:
                                getActivity ().getContentResolver ().unregisterContentObserver (mCommentActivityObserver);
                                getActivity ().getContentResolver ().unregisterContentObserver (mCommentIncidenceObserver);
                                break;

                            default:
                                break;
                        }

                        mSelectedFilter = itemPosition;

                        switch (mSelectedFilter) {
                            case 0:
                                getActivity ().getContentResolver ().registerContentObserver (EPCTrackerContentProvider.CONTENT_URI_ACTIVITY, true, mActivityObserver);
                                getActivity ().getContentResolver ().registerContentObserver (EPCTrackerContentProvider.CONTENT_URI_INCIDENCE, true, mIncidenceObserver);
                                getActivity ().getContentResolver ().registerContentObserver (EPCTrackerContentProvider.CONTENT_URI_DOCUMENT, true, mDocumentObserver);
                                getActivity ().getContentResolver ().registerContentObserver (EPCTrackerContentProvider.CONTENT_URI_ACTIVITY_COMMENT, true, mCommentActivityObserver);
                                getActivity ().getContentResolver ().registerContentObserver (EPCTrackerContentProvider.CONTENT_URI_INCIDENCE_COMMENT, true, mCommentIncidenceObserver);
                                break;

                            case 1:
                                getActivity ().getContentResolver ().registerContentObserver (EPCTrackerContentProvider.CONTENT_URI_DOCUMENT, true, mDocumentObserver);
                                break;

                            case 2:
                                getActivity ().getContentResolver ().registerContentObserver (EPCTrackerContentProvider.CONTENT_URI_INCIDENCE, true, mIncidenceObserver);
                                break;

                            case 3:
                                getActivity ().getContentResolver ().registerContentObserver (EPCTrackerContentProvider.CONTENT_URI_ACTIVITY, true, mActivityObserver);
                                break;

                            case 4:
                                getActivity ().getContentResolver ().registerContentObserver (EPCTrackerContentProvider.CONTENT_URI_ACTIVITY_COMMENT, true, mCommentActivityObserver);
                                getActivity ().getContentResolver ().registerContentObserver (EPCTrackerContentProvider.CONTENT_URI_INCIDENCE_COMMENT, true, mCommentIncidenceObserver);
                                break;

                            default:
                                break;
                        }

                        // A new adapter drops the old filter's rows at once; the restarted loader
                        // then fills it from the new URI.
                        mAdapter = new NewsFragmentCursorAdapter(getActivity (), NewsFragment.this, null);
                        setAdapter ();

                        mStartListPosition = 0;

                        getActivity ().getLoaderManager ().restartLoader (EnumLoaderType.LOADER_NEWS_LIST.ordinal (), null, NewsFragment.this);

                        return true;
                    }
                    else {
                        return true;
                    }
                }
            });

            // Shows the stored filter in the spinner; any callback this fires sees an equal
            // position and does nothing.
            actionBar.setSelectedNavigationItem (mSelectedFilter);
        }

        android.util.Log.v(TAG, "SELECTED = " + mSelectedFilter);

        setAdapter ();
    }

    @Override
    public void onListItemClick (ListView lv, View ltv, int position, long id)
    {
        super.onListItemClick(lv, ltv, position, id);

        android.util.Log.v(TAG, "onListItemClick position = " + position + " id = " + id);

        Context context = getActivity ();
        // The adapter's view type is used as an ordinal of TilesType, so both must keep the same
        // order.
        NewsFragmentCursorAdapter.TilesType view_type = NewsFragmentCursorAdapter.TilesType.values()[lv.getAdapter().getItemViewType(position)];

        switch (view_type) {
            case TILE_INCIDENCE:
                showIncidence (id);
                break;
            case TILE_ACTIVITY:
                showActivity (id);
                break;
            case TILE_COMMENT:
                Intent comment_intent =  new Intent (ltv.getContext(), ActivityPagerActivity.class);
                // Defaults kept when the row has neither related id.
                Uri comment_uri = Uri.EMPTY;

                Bundle comment_bundle = Bundle.EMPTY;

                // Reads the related ids from the row cursor the adapter holds at that position.
                Cursor cursor = ((Cursor) getListView().getItemAtPosition(position));

                QueuedMessage.RoomType roomType = null;

                // A related activity id wins over a related incidence id; if both are null
                // roomType stays null and no screen opens, though the loader is still destroyed
                // below.
                if (!cursor.isNull(cursor.getColumnIndexOrThrow("NEWS_RELATED_ACTIVITY_ID_COLUMN"))) {

                    Long idCursor = cursor.getLong(cursor.getColumnIndexOrThrow("NEWS_RELATED_ACTIVITY_ID_COLUMN"));

                    comment_uri = ContentUris.withAppendedId(EPCTrackerContentProvider.CONTENT_URI_MESSAGE_PER_ACTIVITY, idCursor);
                    roomType = QueuedMessage.RoomType.ACTIVITY;

                    // The page set depends on the kind of activity: solving is checked first, then
                    // child, else the default pages.
                    if (FragmentUtils.isSolvingActivity(context, idCursor)) {
                        comment_bundle = FragmentUtils.getSolvingActivityPages(context);
                    }
                    else if (FragmentUtils.isChildActivity(context, idCursor)) {
                        comment_bundle = FragmentUtils.getChildActivityPages(context);
                    }
                    else {
                        comment_bundle = FragmentUtils.getActivityPages(context);
                    }
                    android.util.Log.d(TAG, "Activity id = " + idCursor);
                    comment_intent.putExtra(context.getString(R.string.sourceId),
                            DBActivity.lookupSourceActivity(context.getContentResolver (), idCursor));

                }
                else if (!cursor.isNull(cursor.getColumnIndexOrThrow("NEWS_RELATED_INCIDENCE_ID_COLUMN"))) {

                    Long idCursor = cursor.getLong(cursor.getColumnIndexOrThrow("NEWS_RELATED_INCIDENCE_ID_COLUMN"));

                    comment_uri = ContentUris.withAppendedId(EPCTrackerContentProvider.CONTENT_URI_MESSAGE_PER_INCIDENCE, idCursor);
                    roomType = QueuedMessage.RoomType.INCIDENCE;

                    comment_bundle = FragmentUtils.getPagesIncidence(context);

                    android.util.Log.d(TAG, "Incidence id = " + idCursor);
                    comment_intent.putExtra(context.getString(R.string.sourceId),
                            DBIncidence.lookupSourceIncident(
                                    getActivity().getContentResolver(), idCursor));
                }

                if (roomType != null) {

                    // The comment tab is preselected through the COMMENTS ordinal; the room type
                    // goes out both as its toString and as its name under separate keys.
                    comment_intent.putExtra("vnd.android.cursor.item", comment_uri.toString());
                    comment_intent.putExtra(context.getString(R.string.itemType), roomType.toString());
                    comment_intent.putExtra("tipo.de.chat.a.poner", roomType.name());
                    comment_intent.putExtra(context.getString(R.string.activity_pager_fragment), ActivityPagerActivity.SelectFragment.COMMENTS.ordinal());
                    comment_intent.putExtra(context.getString(R.string.bundle_pages), comment_bundle);

                    context.startActivity(comment_intent);
                }

                // Destroying the loader calls onLoaderReset, which detaches and closes the list
                // cursor while the other screen is shown.
                getLoaderManager().destroyLoader(EnumLoaderType.LOADER_NEWS_LIST.ordinal());

                break;
            case TILE_SIMPLE_DOCUMENT:
            case TILE_DOCUMENT:
                // The position is remembered before leaving so the list can return to it.
                if (isVisible()) {
                    mStartListPosition = getListView ().getFirstVisiblePosition ();
                }
                Uri document_uri = ContentUris.withAppendedId (EPCTrackerContentProvider.CONTENT_URI_DOCUMENT, id);
                ContentValues values = new ContentValues ();

                // Clears the document's DOCUNUEVO column, addressed by the row id, before anything
                // is opened.
                values.put("DOCUNUEVO", 0);
                getActivity ().getContentResolver ().update (document_uri, values, null, null);

                Intent documentIntent = new Intent (Intent.ACTION_VIEW);
                String absolutepathstr = "";

                cursor = ((Cursor) getListView().getItemAtPosition(position));

                // When the title column is null the file path is found through the document's
                // source id; otherwise that column itself holds the path.
                if (cursor.isNull(cursor.getColumnIndexOrThrow("NEWS_TITLE_COlUMN"))) {
                    if (!cursor.isNull(cursor.getColumnIndexOrThrow("NEWS_SOURCE_ID_COLUMN"))) {
                        Long sourceId = cursor.getLong(cursor.getColumnIndexOrThrow("NEWS_SOURCE_ID_COLUMN"));
                        document_uri = ContentUris.withAppendedId(
                                EPCTrackerContentProvider.CONTENT_URI_DOCUMENT_ID,
                                sourceId);
                        android.util.Log.d(TAG, "document_uri = " + document_uri.toString ());

                        // Looks up the document record by source id to get its remote, local and
                        // preview paths and its associated activity or incidence.
                        Cursor cursorAux = context.getContentResolver ().query (document_uri, null, null, null, null);

                        if (cursorAux != null) {
                            if (cursorAux.moveToFirst ()) {
                                String rutaremotastr = cursorAux.getString (cursorAux.getColumnIndexOrThrow ("RUTAREMOTA"));

                                // No local path yet: drop the pending notification of the matching
                                // kind, then start a download that reports to the row's progress
                                // bar. absolutepathstr stays empty, so nothing is opened on this
                                // tap.
                                if (cursorAux.isNull(cursorAux.getColumnIndexOrThrow("RUTADOCUMENTO"))) {

                                    if (!cursorAux.isNull(cursorAux.getColumnIndexOrThrow("CODACTIVIDADASOCIADA"))) {
                                        EPCTrackerNotificationManager.deleteNotification(
                                                this.getActivity(),
                                                sourceId.toString()
                                                , false,
                                                EPCTrackerNotificationManager.NotificationType.DOCUMENT_ACTIVITY);
                                    }
                                    else if (!cursorAux.isNull(cursorAux.getColumnIndexOrThrow("CODINCIDENCIAASOCIADA"))) {
                                        EPCTrackerNotificationManager.deleteNotification(
                                                this.getActivity(),
                                                sourceId.toString()
                                                , false,
                                                EPCTrackerNotificationManager.NotificationType.DOCUMENT_INCIDENCE);
                                    }
                                    else {
                                        android.util.Log.e(TAG, "room type invalida");
                                    }

                                    ProgressBar bar = (ProgressBar) ltv.findViewById(R.id.progressBarNewsDocument);
                                    bar.setIndeterminate(false);
                                    bar.setVisibility(View.VISIBLE);
                                    DocumentUtils.downloadSingleFile (
                                            sourceId,
                                            -1L,
                                            rutaremotastr,
                                            cursorAux.getString(
                                                    cursorAux.getColumnIndexOrThrow(
                                                            "RUTAPREVIEWDOCUMENTO")),
                                            getActivity(),
                                            QueuedMessage.RoomType.ACTIVITY,
                                            true,
                                            bar);
                                }
                                else {
                                    absolutepathstr = cursorAux.getString (cursorAux.getColumnIndexOrThrow ("RUTADOCUMENTO"));
                                }
                            }

                            cursorAux.close ();
                            cursorAux = null;
                        }
                    }
                }
                else {
                    absolutepathstr = cursor.getString(cursor.getColumnIndexOrThrow("NEWS_TITLE_COlUMN"));
                }

                // Opens only a non-empty path to an existing file; otherwise the tap just clears
                // the flag and destroys the loader.
                if ((absolutepathstr != null) && (!absolutepathstr.isEmpty())) {
                    File f = new File (absolutepathstr);

                    if (f.exists ()) {
                        Uri uri = OpenFileReceiver.viewUri(getActivity(), documentIntent, f);

                        android.util.Log.d(TAG, "path str to open file = " + absolutepathstr);

                        // Example: '/x/Report.PDF' gives idx at the last dot and ext 'pdf'. A path
                        // with no dot gives idx -1 and the whole path as ext, which usually has no
                        // MIME type and so falls back to text/plain.
                        int idx = absolutepathstr.toLowerCase().lastIndexOf('.');
                        String ext = absolutepathstr.toLowerCase().substring (idx + 1);
                        String mime_type = MimeTypeMap.getSingleton ().getMimeTypeFromExtension (ext);

                        if (mime_type == null) {
                            mime_type = "text/plain";
                        }

                        documentIntent.setDataAndType (uri, mime_type);

                        try {
                            // A negative request code asks for no result to be delivered back; a
                            // missing viewer only shows a toast.
                            startActivityForResult (documentIntent, -1);
                        }
                        catch (ActivityNotFoundException e) {
                            Toast.makeText (getActivity (), getString (R.string.imposibleVerArchivo), Toast.LENGTH_LONG).show ();

                            android.util.Log.i(TAG, e.getMessage ());
                        }
                    }
                }

                getLoaderManager ().destroyLoader (EnumLoaderType.LOADER_NEWS_LIST.ordinal ());

                break;
            default:
                android.util.Log.i(TAG, "View type desconocido");
        }
    }

    /**
     * Opens the detail page of an activity by its list id, carrying its message URI, room type,
     * the source id from DBActivity and a page bundle chosen the same way as in the comment case
     * of onListItemClick.
     */
    @Override
    public void showActivity(long id)
    {
        Context context = getActivity ();
        if (context == null) {
            android.util.Log.e(TAG, "Context is null. Exiting");
            return;
        }
        Intent intent = new Intent (context, ActivityPagerActivity.class);
        Uri uri = ContentUris.withAppendedId(EPCTrackerContentProvider.CONTENT_URI_MESSAGE_PER_ACTIVITY, id);
        if (uri != null) {
            intent.putExtra("vnd.android.cursor.item", uri.toString());
        }
        intent.putExtra("tipo.de.chat.a.poner", QueuedMessage.RoomType.ACTIVITY.name());
        intent.putExtra(context.getString(R.string.itemType), "ACTIVITY");
        intent.putExtra(getActivity().getString(R.string.activity_pager_fragment), ActivityPagerActivity.SelectFragment.DETAIL.ordinal());
        intent.putExtra(context.getString(R.string.notification), 1);
        intent.putExtra(context.getString(R.string.sourceId),
                DBActivity.lookupSourceActivity(
                        context.getContentResolver (), id));

        if (FragmentUtils.isSolvingActivity(getActivity(), id)) {
            intent.putExtra(context.getString(R.string.bundle_pages), FragmentUtils.getSolvingActivityPages(getActivity()));
        }
        else if (FragmentUtils.isChildActivity(getActivity(), id)) {
            intent.putExtra(context.getString(R.string.bundle_pages), FragmentUtils.getChildActivityPages(getActivity()));
        }
        else {
            intent.putExtra(context.getString(R.string.bundle_pages), FragmentUtils.getActivityPages(getActivity()));
        }

        context.startActivity (intent);

        // As in onListItemClick, the list cursor is released while the detail screen is shown.
        getLoaderManager ().destroyLoader (EnumLoaderType.LOADER_NEWS_LIST.ordinal ());
    }

    /**
     * Opens an incidence's detail page; its source id is read from the provider by _id and stays
     * -1 when no row matches or the query returns no cursor.
     */
    @Override
    public void showIncidence(long id)
    {
        Intent intent;
        QueuedMessage.RoomType roomType;
        Cursor cursor;
        Context context = getActivity ();
        if (context == null) {
            android.util.Log.e(TAG, "Context is null, exiting");
            return;
        }
        intent = new Intent (context, ActivityPagerActivity.class);
        long _SOURCE_ID = -1;

        cursor = (context.getContentResolver ()).query (EPCTrackerContentProvider.CONTENT_URI_INCIDENCE,
                new String[] {"SOURCEID"}, "_id" + " = " + id, null, null);

        if (cursor != null) {
            if (cursor.moveToFirst ()) {
                _SOURCE_ID = cursor.getLong(cursor.getColumnIndexOrThrow("SOURCEID"));
            }

            cursor.close ();
        }

        Uri uri = ContentUris.withAppendedId(EPCTrackerContentProvider.CONTENT_URI_MESSAGE_PER_INCIDENCE, id);
        roomType = QueuedMessage.RoomType.INCIDENCE;
        if (uri != null) {
            intent.putExtra("vnd.android.cursor.item", uri.toString());
        }
        intent.putExtra(context.getString(R.string.itemType), "INCIDENCE");
        intent.putExtra("tipo.de.chat.a.poner", roomType.name());
        intent.putExtra(context.getString(R.string.activity_pager_fragment), ActivityPagerActivity.SelectFragment.DETAIL.ordinal());
        intent.putExtra(context.getString(R.string.notification), 1);
        intent.putExtra(context.getString(R.string.sourceId), _SOURCE_ID);
        intent.putExtra(context.getString(R.string.bundle_pages), FragmentUtils.getPagesIncidence(context));

        context.startActivity (intent);

        getLoaderManager ().destroyLoader (EnumLoaderType.LOADER_NEWS_LIST.ordinal ());
    }

    /**
     * Runs for initLoader and for every restartLoader. It first counts every row of the filter URI
     * with no limit, which feeds the paging check, then returns a loader whose sort-order argument
     * also carries the row limit.
     */
    @Override
    public Loader<Cursor> onCreateLoader (int id, Bundle fromWhere)
    {
        android.util.Log.v(TAG, "onCreateLoader");

        mListSize = getListSize ();

        // Example: with mListLimit 60 the order string ends 'NEWSDATE_COLUMN DESC LIMIT 60', so at
        // most the first 60 rows are requested.
        String clause = "NEWS_NEW_COLUMN DESC, "
                + "NEWS_NEW_COLUMN DESC, "
                + "NEWSDATE_COLUMN DESC" + " LIMIT " + mListLimit;

        return new CursorLoader(getActivity(),
                mSelectedUri[mSelectedFilter],
                null,
                null,
                null,
                clause);
    }

    /**
     * Swaps in the new cursor, closes the one it replaces, restores the remembered scroll position
     * and clears mLoading so the next page may be requested.
     */
    @Override
    public void onLoadFinished (Loader<Cursor> loader, Cursor data)
    {
        android.util.Log.v(TAG, "onLoadFinished");

        if (mAdapter != null) {
            Cursor oldCursor = mAdapter.swapCursor (data);

            if ((oldCursor != null) && (!oldCursor.isClosed ())) {
                oldCursor.close ();
            }

            if (isVisible ()) {
                getListView ().setSelectionFromTop (mStartListPosition, 0);
            }
        }

        mLoading = false;
    }

    /**
     * Runs when the loader is destroyed or reset; the adapter is detached from the cursor before
     * that cursor is closed.
     */
    @Override
    public void onLoaderReset (Loader<Cursor> loader)
    {
        android.util.Log.v(TAG, "onLoaderReset");

        if (mAdapter != null) {
            Cursor oldCursor = mAdapter.swapCursor (null);

            if ((oldCursor != null) && (!oldCursor.isClosed ())) {
                oldCursor.close ();
            }
        }
    }

    /**
     * Stores the paging and filter state that onActivityCreated reads back; the position is stored
     * only when the list is visible.
     */
    @Override
    public void onSaveInstanceState (Bundle outState)
    {
        android.util.Log.v(TAG, "onSaveInstanceState");

        outState.putInt (getString (R.string.list_limit), mListLimit);
        outState.putInt (getString (R.string.selected_filter), mSelectedFilter);
        outState.putInt (getString (R.string.list_size), mListSize);

        if (isVisible ()) {
            mStartListPosition = getListView ().getFirstVisiblePosition ();

            outState.putInt (getString (R.string.list_position), getListView ().getFirstVisiblePosition ());
        }

        super.onSaveInstanceState (outState);
    }

    /**
     * Undoes the observer registration made in onResume for the same filter, so changes while
     * paused trigger no refresh.
     */
    @Override
    public void onPause ()
    {
        super.onPause ();

        android.util.Log.v(TAG, "onPause");

        // Without an activity or resolver the observers cannot be reached, so nothing is
        // unregistered.
        if ((getActivity () == null) || (getActivity ().getContentResolver () == null)) {
            android.util.Log.e(TAG, "Impossible register to content providers. No autoupdate available");
            return;
        }

        switch (mSelectedFilter) {
            case 0:
                getActivity ().getContentResolver ().unregisterContentObserver (mActivityObserver);
                getActivity ().getContentResolver ().unregisterContentObserver (mIncidenceObserver);
                getActivity ().getContentResolver ().unregisterContentObserver (mCommentActivityObserver);
                getActivity ().getContentResolver ().unregisterContentObserver (mCommentIncidenceObserver);
                getActivity ().getContentResolver ().unregisterContentObserver (mDocumentObserver);
                break;

            case 1:
                getActivity ().getContentResolver ().unregisterContentObserver (mDocumentObserver);
                break;

            case 2:
                getActivity ().getContentResolver ().unregisterContentObserver (mIncidenceObserver);
                break;

            case 3:
                getActivity ().getContentResolver ().unregisterContentObserver (mActivityObserver);
                break;

            case 4:
                getActivity ().getContentResolver ().unregisterContentObserver (mCommentActivityObserver);
                getActivity ().getContentResolver ().unregisterContentObserver (mCommentIncidenceObserver);
                break;

            default:
                break;
        }
    }

    /**
     * Counts all rows behind the current filter URI by running a query with no limit; returns -1
     * if the provider gives no cursor.
     */
    private int getListSize ()
    {
        int ret = -1;

        Cursor cursor = (getActivity ().getContentResolver ()).query(mSelectedUri[mSelectedFilter],
                null,
                null,
                null,
                null);

        if (cursor != null) {
            ret = cursor.getCount ();

            cursor.close ();
            cursor = null;
        }

        return ret;
    }

    /**
     * Restarts the news loader on the UI thread. The activity is checked again inside the runnable
     * because the fragment may detach before it runs.
     */
    public void onRefreshList ()
    {
        if (getActivity () != null) {
            getActivity ().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (getActivity () != null) {
                        getActivity ().getLoaderManager ().restartLoader (EnumLoaderType.LOADER_NEWS_LIST.ordinal (), null, NewsFragment.this);
                    }
                }
            });
        }
    }

    /**
     * Observer for the activity and incidence URIs; it asks not to receive its own changes and
     * starts no reload.
     */
    private class NewsEntityObserver extends ContentObserver {

        NewsEntityObserver(Handler handler) {
            super(handler);
        }

        @Override
        public boolean deliverSelfNotifications() {
            return false;
        }

        @Override
        public void onChange (boolean selfChange, Uri uri)
        {
            if (getActivity () != null) {
                getActivity ().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                    }
                });
            }

            super.onChange(selfChange);
        }
    }

    /**
     * Observer for the document and comment URIs: on each change it records the first visible row
     * on the UI thread and hands the fragment to RepetitiveNewsTimerTask.runTimerTask.
     */
    private class NewsObserver extends ContentObserver {

        NewsObserver(Handler handler) {
            super(handler);
        }

        @Override
        public boolean deliverSelfNotifications() {
            return false;
        }

        @Override
        public void onChange (boolean selfChange, Uri uri)
        {
            if (getActivity () != null) {
                getActivity ().runOnUiThread (new Runnable() {
                    @Override
                    public void run() {
                        // The list view is read only while the fragment is visible, so a hidden
                        // list keeps the previous position.
                        if (isVisible ()) {
                            mStartListPosition = getListView ().getFirstVisiblePosition ();
                        }
                        RepetitiveNewsTimerTask.runTimerTask(NewsFragment.this);
                    }
                });
            }

            super.onChange(selfChange);
        }
    }

}
