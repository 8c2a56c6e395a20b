/*
 * Shows a checkable list of users for an invite dialog, built from parallel arrays indexed by list
 * position: names, whether each user is selected, and whether each can be changed. getView reuses
 * or inflates a row and bindView fills it, creating the view holder on first bind.
 * changeItemChecked flips a user's selection in the same array that bindView reads.
 */
package com.lanlenix.epctrackerapp.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.lanlenix.epctrackerapp.R;

public class InviteDialogArrayAdapter extends ArrayAdapter<String> {

    private String[] mNames;
    private boolean[] mIsParticipating;
    private boolean[] mInitialParticipating;
    private boolean[] mDeletableUsers;
    private Context mContext;
    private LayoutInflater mInflater;

    private static final String TAG = "InviteDialogAdapter";

    public InviteDialogArrayAdapter(Context context, boolean[] isChecked, String[] names, boolean[] deletableUsers){
        // Resource id 0 is passed because getView is overridden and rows come from newView; the
        // row count comes from the names array, so the other arrays must be at least as long.
        super(context, 0, names);
        // The caller's array is stored by reference, so toggles made here are visible to the
        // caller.
        mIsParticipating = isChecked;
        mNames = names;
        mDeletableUsers = deletableUsers;
        mContext = context;
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public @NonNull
    View getView(int position, View convertView,@NonNull ViewGroup parent) {
        View v;
        if (convertView == null) {
            v = newView(parent);
        } else {
            v = convertView;
        }
        bindView(v, mContext, position);
        return v;
    }

    public View newView(ViewGroup parent) {
        Log.v(TAG, "newView");
        View view = mInflater.inflate(R.layout.invite_dialog_row_layout, parent, false);

        return view;
    }

    /**
     * Binding para añadir los valores a la caja de texto.
     * @param view
     * @param context
     * @param position
     */
    public void bindView(View view, Context context, int position) {

        Log.v(TAG, "bindView");
        ViewActivityHolder holder = (ViewActivityHolder) view.getTag();
        // A holder is built only the first time a view is bound and then kept in its tag.
        if (holder == null){
            holder = new ViewActivityHolder();
            holder.mTvName = view.findViewById(R.id.txt_invite_name);
            holder.mTvDepartment = view.findViewById(R.id.txt_invite_department);
            holder.mCheckSelected = view.findViewById(R.id.check_invite_user);
            holder.mLlBackground = view.findViewById(R.id.ll_invite_background);
            view.setTag(holder);
        }

        // A name holds the name and department separated by a newline: "Ana\nSales" gives "Ana"
        // and "Sales"; without a newline the department is empty.
        String nombre = mNames[position].split("\n")[0];
        String depto = (mNames[position].split("\n").length>1)?mNames[position].split("\n")[1]:"";
        holder.mTvName.setText(nombre);
        holder.mTvDepartment.setText(depto);
        holder.mCheckSelected.setChecked(mIsParticipating[position]);

        // Only users marked deletable have an enabled checkbox and a white row; the rest are
        // greyed out and locked.
        if (mDeletableUsers[position]) {
            // Podremos añadirles a la incidencia
            holder.mLlBackground.setBackgroundColor(context.getResources().getColor(android.R.color.white));
            holder.mCheckSelected.setEnabled(true);
        } else {
            // Ya están en la incidencia y no podemos quitarles
            holder.mLlBackground.setBackgroundColor(context.getResources().getColor(R.color.gris));
            holder.mCheckSelected.setEnabled(false);
        }


    }

    /**
     * Cambiamos el valor seleccionado de un item.
     * @param position
     * @return true si ha sido incluido, false si ha sido borrado
     */
    public boolean changeItemChecked(int position){

        // Only the array changes; the checkbox updates on the next bindView, so the caller must
        // refresh the list to show it.
        mIsParticipating[position] = !mIsParticipating[position];
        return mIsParticipating[position];
    }

    public static class ViewActivityHolder {
        TextView mTvName;
        TextView mTvDepartment;
        CheckBox mCheckSelected;
        LinearLayout mLlBackground;
    }
}
