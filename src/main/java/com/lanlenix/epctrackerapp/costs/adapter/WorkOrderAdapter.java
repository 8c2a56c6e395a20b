/*
 * Fills list rows from a cursor of work orders, showing each order's number, date, resource
 * counts, a state icon and the responsible person's picture. newView inflates a row and caches its
 * views and column indexes in a holder that gets a sequential identifier. getView moves the
 * cursor, reuses or creates the row, stores the position and calls bindView. bindView looks up the
 * contact at once; on a miss it shows the default image and starts a ProfileImageTask, unless one
 * is already pending for that holder, tracked in mLoadingRows.
 */
package com.lanlenix.epctrackerapp.costs.adapter;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import androidx.core.content.ContextCompat;

import com.lanlenix.epctrackerapp.R;
import com.lanlenix.epctrackerapp.adapter.MyContact;
import com.lanlenix.epctrackerapp.utils.DateFormat;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Overrides getView, so newView and bindView run from there against the shared cursor.
 */
public class WorkOrderAdapter extends CursorAdapter {

    private static String TAG = "WorkOrderAdapter";
    private final LayoutInflater mInflater;
    /**
     * Row position handed from getView to bindView just before each bind, then passed to the
     * profile task.
     */
    private int mPosition;
    private Context mContext;
    /**
     * Current amount of rows (holders). This parameter is used to assign the id ({@link ViewWorkOrderHolder#mHolderIdentifier}
     * and {@link #mLoadingRows} keys) for each row (holder)
     */
    private int mCurrentIdentifier;
    /**
     * Identifiers of holders whose profile task is still running; added in onPreExecute and
     * removed in onPostExecute, both on the UI thread.
     */
    private List<Integer> mLoadingRows;
    /**
     * Shared by every background task; stays null if construction fails, in which case tasks
     * return no profile.
     */
    private MyContact contact;
    public WorkOrderAdapter(Context context, Cursor c) {
        super(context, c, 0);
        Log.v(TAG, "WorkOrderCursorAdapter");
        mInflater = LayoutInflater.from(context);
        mContext = context;
        mLoadingRows = new ArrayList<>();
        mCurrentIdentifier = 0;
        // A failure here is only logged, so the adapter is still built.
        try {
            contact = new MyContact(context);
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ViewWorkOrderHolder holder = (ViewWorkOrderHolder) view.getTag();
        String mResponsible;
        mResponsible = cursor.getString(cursor.getColumnIndexOrThrow("RESPONSABLE"));
        // Copied so the task can later compare it with the holder's current position.
        int position = this.mPosition;
        // A null SOURCE_ID falls back to the local _id with the not-synced text.
        if (!cursor.isNull(holder.mColPartSourceId)) {
            holder.mTvPartID.setText(context.getString(R.string.work_order_literal,cursor.getInt(holder.mColPartSourceId)));
        } else {
            holder.mTvPartID.setText(context.getString(R.string.work_order_literal_not_sync,cursor.getInt(holder.mColPartId)));
        }
        holder.mTvMachineryAmount.setText(cursor.getString(holder.mColAssignedMach));
        holder.mTvMaterialsAmount.setText(cursor.getString(holder.mColAssignedMats));
        holder.mTvPersonnelAmount.setText(cursor.getString(holder.mColAssignedPers));
        // FECHA_FIN is read as epoch milliseconds, as Date(long) expects.
        holder.mTvDate.setText(DateFormat.getStringDateNoHours(context, new Date(cursor.getLong(holder.mColDate))));
        // Lets a pending task detect that this holder has since been rebound to another row.
        holder.mPosition = cursor.getPosition();
        // Both images are reset so a recycled row does not keep the previous person's picture.
        holder.mIvAuthorDefault.setImageDrawable(ContextCompat.getDrawable(mContext,R.drawable.default_profile));
        holder.mIvAuthor.setImageDrawable(ContextCompat.getDrawable(mContext,R.drawable.default_profile));
        //If work order is signed display this icon
        if (cursor.getInt(holder.mColSigned) == 1) {
            holder.mIVWorkOrderState.setImageDrawable(ContextCompat.getDrawable(mContext,R.mipmap.ic_cost_work_order_signed));
        } else if(cursor.getInt(holder.mColEnded) == 1) { //If work order is ended display this icon
            holder.mIVWorkOrderState.setImageDrawable(ContextCompat.getDrawable(mContext,R.mipmap.ic_cost_work_order_not_signed));
        } else { //If work order is also not ended then display this
            holder.mIVWorkOrderState.setImageDrawable(ContextCompat.getDrawable(mContext,R.mipmap.ic_cost_work_order_not_finished));
        }
        // A fresh lookup on the UI thread; a profile found here is shown at once with no task.
        final MyContact myContact = new MyContact(mContext);
        final MyContact.ContactProfile mProfile = myContact.getContacto(mResponsible);
        if (mProfile == null) {
            // Prevents a second task for a holder whose earlier load has not finished.
            if (!mLoadingRows.contains(holder.mHolderIdentifier)) {
                // Clearing the animation makes the switch to the default child instant; the fade
                // is restored for the later showNext.
                holder.mSwitch.setInAnimation(null);
                holder.mSwitch.setDisplayedChild(0);
                holder.mSwitch.setInAnimation(AnimationUtils.loadAnimation(mContext, R.anim.fadein_contact));
                ProfileImageTask mProfileImageTask = new ProfileImageTask(position, holder, mResponsible);
                mProfileImageTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        } else {
            // No fade when the picture was found at once.
            holder.mSwitch.setInAnimation(null);
            holder.mSwitch.setDisplayedChild(1);
            holder.mIvAuthor.setImageDrawable(mProfile.profile_picture);
        }
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view = mInflater.inflate(R.layout.cost_work_order_list_row_layout, parent, false);
        ViewWorkOrderHolder holder = new ViewWorkOrderHolder();

        holder.mTvPartID = view.findViewById(R.id.work_order_title);
        holder.mTvDate = view.findViewById(R.id.work_order_date);
        holder.mTvMachineryAmount = view.findViewById(R.id.txt_machinery_list_amount);
        holder.mTvMaterialsAmount = view.findViewById(R.id.txt_materials_list_amount);
        holder.mTvPersonnelAmount = view.findViewById(R.id.txt_personnel_list_amount);

        holder.mSwitch = view.findViewById(R.id.switcher_work_order);
        holder.mIvAuthor = view.findViewById(R.id.work_order_image_responsible);
        holder.mIvAuthorDefault = view.findViewById(R.id.work_order_image_default);

        holder.mIVWorkOrderState = view.findViewById(R.id.work_order_state);


        // Resolved once per inflated row and reused on every bind; getColumnIndexOrThrow throws
        // IllegalArgumentException if a column is missing.
        holder.mColPartId = cursor.getColumnIndexOrThrow("_id");
        holder.mColPartSourceId = cursor.getColumnIndexOrThrow("SOURCE_ID");
        holder.mColDate = cursor.getColumnIndexOrThrow("FECHA_FIN");
        holder.mColSigned = cursor.getColumnIndexOrThrow("FIRMADO");
        holder.mColEnded = cursor.getColumnIndexOrThrow("FINALIZADO");
        holder.mColResponsible = cursor.getColumnIndexOrThrow("RESPONSABLE");
        holder.mColAssignedMats = cursor.getColumnIndexOrThrow("MAT_COUNT");
        holder.mColAssignedMach = cursor.getColumnIndexOrThrow("MACH_COUNT");
        holder.mColAssignedPers = cursor.getColumnIndexOrThrow("PERS_COUNT");

        // Each inflated row gets the next number, e.g. 0, 1, 2, and keeps it when recycled.
        holder.mHolderIdentifier = mCurrentIdentifier;
        mCurrentIdentifier++;

        view.setTag(holder);
        return view;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A position the cursor cannot reach fails loudly instead of binding stale data.
        if (!getCursor().moveToPosition(position)) {
            throw new IllegalStateException("couldn't move cursor to position " + position);
        }
        View v;
        if (convertView == null) {
            // mContext is passed rather than the parent's context.
            v = newView(mContext, getCursor(), parent);
        } else {
            v = convertView;
        }
        this.mPosition = position;
        bindView(v, mContext, getCursor());
        return v;
    }

    @Override
    public int getCount() {
        // A null cursor counts as an empty list.
        return null == getCursor() ? 0 : getCursor().getCount();
    }

    /**
     * Stored as the row view's tag so recycled rows skip the lookups.
     */
    private static class ViewWorkOrderHolder {
        TextView mTvPartID;
        TextView mTvDate;
        TextView mTvMachineryAmount;
        TextView mTvMaterialsAmount;
        TextView mTvPersonnelAmount;
        ImageView mIvAuthor;
        ImageView mIvAuthorDefault;
        ImageView mIVWorkOrderState;
        ViewSwitcher mSwitch;
        int mPosition;
        /**
         * Boxed so that mLoadingRows.remove receives an Object and removes this value rather than
         * an index.
         */
        Integer mHolderIdentifier;
        int mColPartId;
        int mColPartSourceId;
        int mColDate;
        int mColSigned;
        int mColEnded;
        int mColResponsible;
        int mColAssignedMats;
        int mColAssignedMach;
        int mColAssignedPers;
    }

    /**
     * Loads the responsible person's profile off the UI thread and shows it only if the holder
     * still shows the same row.
     */
    private class ProfileImageTask extends AsyncTask<Void,Void,MyContact.ContactProfile> {

        // holds row position
        private Integer position;
        private ViewWorkOrderHolder v;
        private String mResponsible;

        ProfileImageTask(int p, ViewWorkOrderHolder view, String resp) {
            v = view;
            position = p;
            mResponsible = resp;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mLoadingRows.add(v.mHolderIdentifier);
        }

        @Override
        protected MyContact.ContactProfile doInBackground(Void... params) {
            // With no shared contact, the row keeps the default image.
            if (contact == null) return null;
            return contact.getContacto(mResponsible);
        }

        @Override
        protected void onPostExecute(MyContact.ContactProfile profile) {
            super.onPostExecute(profile);
            // Drops stale results: a task started for row 3 whose holder was rebound to row 10
            // sees 10 ≠ 3 and changes nothing.
            if (position.equals(v.mPosition)) {
                if(profile!=null) {
                    v.mIvAuthor.setImageDrawable(profile.profile_picture);
                    // Flips to the picture with the fade-in set in bindView, only while the
                    // default is showing.
                    if (v.mSwitch.getDisplayedChild()==0) {
                        v.mSwitch.showNext();
                    }
                }
            }
            // image load process is finished, we can remove it from the array
            mLoadingRows.remove(v.mHolderIdentifier);
        }
    }
}
