/*
 * Serves one GalleryFragment per cursor row to a ViewPager, creating it from the cursor moved to
 * that row, and finds a page index from a row's _id. getItem and getItemPositionById both move the
 * same cursor, so its position after either call is wherever they left it.
 */
package com.lanlenix.epctrackerapp.adapter;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.database.Cursor;

import androidx.legacy.app.FragmentStatePagerAdapter;

import com.lanlenix.epctrackerapp.GalleryFragment;
import com.lanlenix.epctrackerapp.interfaces.ViewPagerBlockListener;

public class GalleryCursorAdapter extends FragmentStatePagerAdapter {

    private Cursor mCursor;
    private ViewPagerBlockListener mListener;
    private Context mContext;

    public GalleryCursorAdapter(Context contex, FragmentManager fm, Cursor cursor, ViewPagerBlockListener mListenerPager) {
        super(fm);
        mContext = contex;
        mCursor = cursor;
        mListener = mListenerPager;
    }

    @Override
    public int getCount() {
        // Has no null guard, so the cursor must be set.
        return mCursor.getCount();

    }

    @Override
    public Fragment getItem(int position) {

        if (!mCursor.moveToPosition(position)) {
            throw new IllegalStateException("Cannot move cursor Gallery Cursor Adapter to position" + position);
        }

        // The cursor is handed over already positioned at this row.
        return GalleryFragment.newInstance(mCursor, mListener);
    }

    /**
     * Scans linearly from the first row comparing _id, and returns -1 for an empty cursor or no
     * match. For example, id 12 in the third row gives 2. id is unboxed for the comparison, so a
     * null id throws.
     */
    public int getItemPositionById(Long id) {

        int position = -1;

        if (getCount() == 0)
            return position;

        if (!mCursor.moveToFirst()) {
            throw new IllegalStateException("Cannot move cursor Gallery Cursor Adapter");
        }

        do {
            if (mCursor.getLong(mCursor.getColumnIndexOrThrow("_id")) == id) {
                position = mCursor.getPosition();
                return position;
            }

        } while (mCursor.moveToNext());

        return position;
    }

    public Cursor getCursor () {
        return mCursor;
    }

}
