/*
 * Binds project rows from a cursor to list items showing long and short name, last update date, an
 * active or inactive badge and a status-coloured bar. newView inflates the row and stores the
 * needed column indexes on a holder, and bindView reads values at those indexes. Every cursor used
 * with this adapter must therefore keep the column layout of the cursor the view was created with.
 * getView positions the cursor and reuses convertView before binding.
 */
package com.lanlenix.epctrackerapp.adapter;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanlenix.epctrackerapp.R;
import com.lanlenix.epctrackerapp.utils.DateFormat;

/**
 * adaptador para la lista de proyectos que se muestran al usuario.
 */
public class ProjectListCursorAdapter extends CursorAdapter {

    private static String TAG = "com.lanlenix.epctrackerapp.adapter.ProjectListCursorAdapter";
    private final LayoutInflater mInflater;

    private Context mContext;

    /**
     * Holds the row's child views, the column indexes looked up once per inflated view, and the
     * last bound status and source id. It is public so code holding a row view can read the source
     * id through getSourceIDProyecto.
     */
    public static class ViewProjectHolder {
        TextView mProjectName;
        TextView mFechaActualizacion;
        TextView mActivado;
        TextView mProyectShortName;
        LinearLayout mLlStatusBar;
        int mEstadoID;
        int sourceIDProyecto;
        int mColFechaActualiza;
        int mColProjctName;
		int mColProjectShortName;
        int mColActivado;
        int mColEstadoID;
        int mColSourceID;

        public int getSourceIDProyecto(){
            return sourceIDProyecto;
        }
    }

    /**
     * Colorea la barra de estado según el estado del proyecto.
     * @param mViewHolder
     */
    private void setStatusBarColor(ViewProjectHolder mViewHolder){
        // Status ids 1, 2 and 3 each get a fixed background colour; any other id leaves the bar's
        // background as it was.
        switch(mViewHolder.mEstadoID){
            case 1:
                mViewHolder.mLlStatusBar.setBackgroundColor(0xaa6ec538);
                break;
            case 2:
                mViewHolder.mLlStatusBar.setBackgroundColor(0xaaff6600);
                break;
            case 3:
                mViewHolder.mLlStatusBar.setBackgroundColor(0xaaff0000);
                break;
            default:
                break;
        }
    }

    public ProjectListCursorAdapter(Context context, Cursor c) {
        // Flags 0 means no auto-requery and no content observer; the list changes only when a new
        // cursor is supplied.
        super(context, c, 0);
        Log.v(TAG , "projectlistcursoradapter");
        mInflater = LayoutInflater.from(context);
        mContext = context;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        Log.v(TAG , "bindView");
        ViewProjectHolder holder = (ViewProjectHolder) view.getTag();

        // Stored on the holder so the project's SOURCEID can be read from the row view after
        // binding.
        holder.sourceIDProyecto = cursor.getInt(holder.mColSourceID);
        holder.mFechaActualizacion.setText(DateFormat.getStringDate(mContext, cursor.getString(holder.mColFechaActualiza), true));
        holder.mProjectName.setText(cursor.getString(holder.mColProjctName));
        holder.mProyectShortName.setText(cursor.getString(holder.mColProjectShortName));
        holder.mEstadoID = cursor.getInt(holder.mColEstadoID);
        // Only a value of exactly 1 counts as active; 0 or any other value shows the inactive
        // badge.
        if (cursor.getInt(holder.mColActivado) == 1){
            holder.mActivado.setBackgroundResource(R.drawable.custom_background_remaining_chats);
            holder.mActivado.setText(R.string.projectprofile_activo);

        } else{
            holder.mActivado.setBackgroundResource(R.color.gris_oscuro);
            holder.mActivado.setText(R.string.projectprofile_NOactivo);
        }
        // Runs after mEstadoID is updated from this row, since the colour is chosen from the
        // holder's field.
        setStatusBarColor(holder);
    }

    /**
     * Implementa el newview
     * @param context
     * @param cursor
     * @param parent
     * @return View el row del item con lo pasado por parametro
     */
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        Log.v(TAG , "newView");
        View view = mInflater.inflate(R.layout.project_list_row_layout, parent, false);
        ViewProjectHolder holder = new ViewProjectHolder();

        holder.mProjectName = (TextView) view.findViewById(R.id.projectlist_nombrelargo);
        holder.mProyectShortName = (TextView) view.findViewById(R.id.projectlist_nombrecorto);
        holder.mFechaActualizacion = (TextView) view.findViewById(R.id.projectlist_fechaactualizacion);
        holder.mLlStatusBar = (LinearLayout) view.findViewById(R.id.layout_status_bar);
        holder.mActivado = (TextView) view.findViewById(R.id.projectlist_activado);

        // getColumnIndexOrThrow throws IllegalArgumentException if the cursor lacks any of these
        // columns, so a missing column fails as soon as the first row is inflated.
        holder.mColEstadoID = cursor.getColumnIndexOrThrow("_idstatus");
        holder.mColFechaActualiza = cursor.getColumnIndexOrThrow("FECHAMODIFICACION");
        holder.mColActivado = cursor.getColumnIndexOrThrow("ACTIVO");
        holder.mColProjctName = cursor.getColumnIndexOrThrow("NOMBREPROYECTO");
	    holder.mColProjectShortName = cursor.getColumnIndexOrThrow("IDENTIFICADOR");
        holder.mColSourceID = cursor.getColumnIndexOrThrow("SOURCEID");

        view.setTag(holder);
        return view;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Log.v(TAG , "getView");
        View row;

        // Fails fast if position lies outside the cursor's rows; newView and bindView both need
        // the cursor on that row.
        if (!getCursor().moveToPosition(position)) {
            throw new IllegalStateException("couldn't move cursor to position " + position);
        }

        if (convertView == null) {
            row = newView(mContext, getCursor(), parent);
        } else {
            row = convertView;
        }

        bindView(row, mContext, getCursor());

        return row;
    }

}
