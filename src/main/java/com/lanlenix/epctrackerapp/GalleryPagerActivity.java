/*
 * Shows a swipeable gallery of the multimedia documents attached to one activity or incidence,
 * named by the launching intent's entity id and room type. onCreate reads those extras, and
 * initCursor queries the document provider and wraps the rows in a GalleryCursorAdapter. The pager
 * then opens on the selected document and titles the screen with its position out of the total.
 * Each page reaches back through setViewPagerBlocked to stop swiping while a video plays. When
 * launched from a notification, Up builds an intent for ActivityPagerActivity's gallery page.
 * onDestroy closes the cursor and calls DocumentUtils.
 */
package com.lanlenix.epctrackerapp;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.viewpager.widget.ViewPager;

import com.lanlenix.epctrackerapp.adapter.GalleryCursorAdapter;
import com.lanlenix.epctrackerapp.interfaces.ViewPagerBlockListener;
import com.lanlenix.epctrackerapp.providers.EPCTrackerContentProvider;
import com.lanlenix.epctrackerapp.sqlite.DBActivity;
import com.lanlenix.epctrackerapp.sqlite.DBIncidence;
import com.lanlenix.epctrackerapp.utils.DocumentUtils;
import com.lanlenix.epctrackerapp.utils.FragmentUtils;
import com.lanlenix.epctrackerapp.utils.QueuedMessage;
import com.lanlenix.epctrackerapp.widgets.OptionalSwipableViewPager;

public class GalleryPagerActivity extends Activity implements ViewPagerBlockListener {

    private static final String TAG = "GalleryPagerActivity";

    private OptionalSwipableViewPager mPager;
    private GalleryCursorAdapter mAdapter;

    private Long mEntityId;
    private Long mSelectedId;
    private QueuedMessage.RoomType mType;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gallery_pager_activity_layout);
        mPager = findViewById(R.id.pager);
        // Keeps one page alive on each side of the current one, so neighbouring fragments are
        // built before they become visible.
        mPager.setOffscreenPageLimit(1);

        mPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i2) {

            }

            @Override
            public void onPageSelected(int i) {
                // Titles count from 1: selecting index 2 of 5 pages formats the string with 3 and
                // 5.
                setTitle(getString(R.string.paged_gallery_document, i + 1, mAdapter.getCount()));
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });

        Intent data = getIntent();
        if (data != null) {
            // Missing ids read as -1. The room type extra must hold a RoomType constant's name,
            // since valueOf rejects anything else.
            mEntityId = getIntent().getLongExtra(getString(R.string.entity_id), -1L);
            mType = QueuedMessage.RoomType.valueOf(getIntent().getExtras().getString(getString(R.string.roomType)));
            mSelectedId = getIntent().getLongExtra(getString(R.string.item_selected), -1L);
        }

        // Bad ids are only logged; loading continues, and the checks below decide whether the
        // screen closes.
        if (mEntityId.equals(-1L) || mSelectedId.equals(-1L)) {
            Log.w(TAG, "Error receiving parameters");
        } else {
            Log.v(TAG, " Correct Intent with ID = " + mEntityId.toString() + " TYPE = " + mType.toString() + " AND SELECTED ITEM ID = " + mSelectedId);
        }

        initCursor();
        mPager.setAdapter(mAdapter);

        // Positioning runs only on first creation, because on recreation the pager restores its
        // own page. A null or empty cursor ends the activity, but finish() only schedules that, so
        // the lookup below still runs.
        if (savedInstanceState == null && mSelectedId != -1) {
            if (mAdapter.getCursor() == null || mAdapter.getCursor().getCount() == 0) {
                Toast toast = Toast.makeText(this, getString(R.string.error_accesing_gallery), Toast.LENGTH_LONG);
                toast.show();
                finish();
            }

            // A position of -1 is treated as not found, and the screen closes. The selected
            // document can be absent because the query drops deleted, non-multimedia and pathless
            // rows.
            int item_position = mAdapter.getItemPositionById(mSelectedId);
            if (item_position != -1) {
                mPager.setCurrentItem(item_position);
                setTitle(getString(R.string.paged_gallery_document, item_position + 1, mAdapter.getCount()));
            } else finish();
        }
        if (getActionBar() != null) getActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.v(TAG, "onOptionsItemSelected");

        // Custom Up handling applies only when the call_from_notification extra is true. Other
        // menu items and normal launches use the default behaviour.
        if (item.getItemId() == android.R.id.home && getIntent().getBooleanExtra(getString(R.string.call_from_notification), false)) {
            if (mType == QueuedMessage.RoomType.ACTIVITY) {
                Intent myIntent = new Intent(GalleryPagerActivity.this, com.lanlenix.epctrackerapp.ActivityPagerActivity.class);

                // The item URI points at this activity's message list. The incidence branch below
                // differs only in this URI, the source id lookup and the page set.
                myIntent.putExtra("vnd.android.cursor.item",
                        ContentUris.withAppendedId(EPCTrackerContentProvider.CONTENT_URI_MESSAGE_PER_ACTIVITY,
                                mEntityId).toString());

                myIntent.putExtra("tipo.de.chat.a.poner", mType.name());

                myIntent.putExtra(getString(R.string.itemType), mType.name());
                myIntent.putExtra(getString(R.string.activity_pager_fragment), ActivityPagerActivity.SelectFragment.GALLERY.ordinal());
                myIntent.putExtra(getString(R.string.notification), 1);
                // The room type is sent twice: as its name under itemType and as the enum itself
                // under roomType.
                myIntent.putExtra(getString(R.string.roomType), mType);
                myIntent.putExtra(getString(R.string.sourceId), DBActivity.lookupSourceActivity(getContentResolver(), mEntityId));
                // The page set depends on the kind of activity, checked in this order: solving,
                // then child, then plain.
                if (FragmentUtils.isSolvingActivity(this, mEntityId)) {
                    myIntent.putExtra(getString(R.string.bundle_pages), FragmentUtils.getSolvingActivityPages(this));
                } else if (FragmentUtils.isChildActivity(this, mEntityId)) {
                    myIntent.putExtra(getString(R.string.bundle_pages), FragmentUtils.getChildActivityPages(this));
                } else {
                    myIntent.putExtra(getString(R.string.bundle_pages), FragmentUtils.getActivityPages(this));
                }

                startActivity(myIntent);
            } else {
                Intent myIntent = new Intent(GalleryPagerActivity.this, com.lanlenix.epctrackerapp.ActivityPagerActivity.class);

                myIntent.putExtra("vnd.android.cursor.item",
                        ContentUris.withAppendedId(EPCTrackerContentProvider.CONTENT_URI_MESSAGE_PER_INCIDENCE,
                                mEntityId).toString());

                myIntent.putExtra("tipo.de.chat.a.poner", mType.name());

                myIntent.putExtra(getString(R.string.itemType), mType.name());
                myIntent.putExtra(getString(R.string.activity_pager_fragment), ActivityPagerActivity.SelectFragment.GALLERY.ordinal());
                myIntent.putExtra(getString(R.string.notification), 1);
                myIntent.putExtra(getString(R.string.roomType), mType);
                myIntent.putExtra(getString(R.string.sourceId), DBIncidence.lookupSourceIncident(getContentResolver(), mEntityId));

                myIntent.putExtra(getString(R.string.bundle_pages), FragmentUtils.getPagesIncidence(this));
                startActivity(myIntent);
            }

            // Finishing removes the gallery, so the newly started pager screen takes its place in
            // the back stack.
            finish();
            return true;
        } else return super.onOptionsItemSelected(item);
    }

    /**
     * Keeps only rows with DOCUBORRADO 0, MULTIMEDIA 1 and a non-null path that are linked to
     * mEntityId, newest FECHADOCUMENTO first. The link column follows the room type, and any type
     * other than ACTIVITY is matched on the incidence column.
     */
    private void initCursor() {
        String selection;
        String[] selectionArgs;

        if (mType == QueuedMessage.RoomType.ACTIVITY) {
            selection = "DOCUBORRADO = ? AND "
                    + "MULTIMEDIA = ? AND "
                    + "RUTADOCUMENTO IS NOT NULL AND "
                    + "CODACTIVIDADASOCIADA = ?";
        } else {
            selection = "DOCUBORRADO = ? AND "
                    + "MULTIMEDIA = ? AND "
                    + "RUTADOCUMENTO IS NOT NULL AND "
                    + "CODINCIDENCIAASOCIADA = ?";
        }
        selectionArgs = new String[]{"0", "1", mEntityId.toString()};

        // The projection supplies _id plus the two path columns that GalleryFragment.newInstance
        // reads by name. query may return null, which onCreate checks through the adapter.
        Cursor mCursor = getContentResolver().query(EPCTrackerContentProvider.CONTENT_URI_DOCUMENT,
                new String[]{"_id", "RUTAPREVIEWDOCUMENTO", "RUTADOCUMENTO"},
                selection, selectionArgs, "FECHADOCUMENTO DESC");

        // No other reference to the cursor is kept, so onDestroy reaches it only through the
        // adapter.
        mAdapter = new GalleryCursorAdapter(this, getFragmentManager(), mCursor, this);
    }

    @Override
    public void onDestroy() {
        Cursor cursor = mAdapter.getCursor();
        if (cursor != null) {
            cursor.close();
        }
        // Runs after the cursor is closed and before the framework teardown in super.onDestroy.
        DocumentUtils.unblockDocumentsFromBeingDeleted(this);
        super.onDestroy();
    }

    /**
     * Page fragments call this through ViewPagerBlockListener while a video plays, so swiping
     * stays locked until they release it.
     */
    @Override
    public void setViewPagerBlocked(boolean blocked) {
        mPager.setBlocked(blocked);
    }
}
