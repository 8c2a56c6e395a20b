/*
 * Runs ContentResolver queries, inserts, updates and deletes off the calling thread through
 * AsyncQueryHandler and ignores every result, because each completion callback below is empty.
 */
package com.lanlenix.epctrackerapp.sqlite;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

public class EmptyAsyncQueryHandler extends AsyncQueryHandler {
    /**
     * Create a new asynchronous database query handler.
     *
     * @param cr The ContentResolver to use for queries
     */
    public EmptyAsyncQueryHandler(ContentResolver cr) {
        // Being a Handler, it must be built on a thread with a Looper; callbacks run on that
        // thread and do nothing, so tokens and cookies go unused.
        super(cr);
    }

    @Override
    protected void onQueryComplete(int token, Object cookie, Cursor cursor) {

    }

    @Override
    protected void onInsertComplete(int token, Object cookie, Uri uri) {

    }

    @Override
    protected void onUpdateComplete(int token, Object cookie, int result) {

    }

    @Override
    protected void onDeleteComplete(int token, Object cookie, int result) {

    }
}
