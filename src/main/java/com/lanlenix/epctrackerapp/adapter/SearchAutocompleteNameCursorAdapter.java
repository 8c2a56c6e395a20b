package com.lanlenix.epctrackerapp.adapter;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.lanlenix.epctrackerapp.R;
import com.lanlenix.epctrackerapp.providers.EPCTrackerContentProvider;
import com.lanlenix.epctrackerapp.utils.UtilUsuario;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Adapter el cual se usa para poder reconocer el nombre de las actividades en la busqueda.
 *
 */

public class SearchAutocompleteNameCursorAdapter extends CursorAdapter implements Filterable {

    private static final String TAG = "MultiAutoCompCurAdapter";
    private final LayoutInflater mInflater;
    private final Context mContext;
    private int mPosition;

    /**
     * @param context Context
     *
     */

    public SearchAutocompleteNameCursorAdapter(Context context, Cursor c) {
        super(context,c, 0);
        mInflater = LayoutInflater.from(context);
        mContext = context;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view = mInflater.inflate(R.layout.activity_search_name_row_layout, parent, false); // cada renglón de las sugerencias
        ViewActivityNameCommentHolder holder = new ViewActivityNameCommentHolder(); // reconocimiento de los items de los textviews
        Log.d(TAG , "Incializando holder. holder=null");
        holder.mTvName = view.findViewById(R.id.txt_activity_search_name);
        holder.mTvNameParent = view.findViewById(R.id.txt_activity_parent_search_name);
        view.setTag(holder);
        return view;
    }

    @Override
    public void bindView(View view, final Context context, Cursor cursor) {
        final ViewActivityNameCommentHolder holder = (ViewActivityNameCommentHolder) view.getTag();
        final int current_position = mPosition;

        // Every branch below sets the parent text, so a recycled row never keeps the parent name
        // of an earlier row.
        holder.mTvName.setText(cursor.getString(cursor.getColumnIndexOrThrow("NOMBREACTIVIDAD")));


        // Rows without CODACTIVIDADPADRE show an empty parent name. Otherwise the parent's name is
        // looked up by its _id.
        if (!cursor.isNull(cursor.getColumnIndexOrThrow("CODACTIVIDADPADRE")))
        {
            // Busca el nombre de la actividad padre
            Cursor cursor_buscar = mContext.getContentResolver().query(
                    EPCTrackerContentProvider.CONTENT_URI_ACTIVITY, //Providers
                    new String[]{"NOMBREACTIVIDAD"}, //Columnas que va a recuperar de la tabla de actividades
                    "_id = ?", //Condiciones para filtrar los datos de una actividad
                    new String[]{String.valueOf(cursor.getLong(cursor.getColumnIndexOrThrow("CODACTIVIDADPADRE")))}, //Argumentos para especificar los datos a buscar
                    null);

            if (cursor_buscar != null){

                // A parent id with no matching activity also gives an empty parent name.
                if (cursor_buscar.moveToFirst()) {
                    holder.mTvNameParent.setText(cursor_buscar.getString(cursor_buscar.getColumnIndexOrThrow("NOMBREACTIVIDAD")));
                }else
                    holder.mTvNameParent.setText("");

                cursor_buscar.close();

            }else
                holder.mTvNameParent.setText("");

        }else
            holder.mTvNameParent.setText("");


    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (!getCursor().moveToPosition(position)) {
            throw new IllegalStateException("couldn't move cursor to position " + position);
        }

        View v;

        if (convertView == null) {
            v = newView(mContext, getCursor(), parent);
        } else {
            v = convertView;
        }
        mPosition = position;
        bindView(v, mContext, getCursor());

        return v;

    }

    /**
     * Before the first filter result there may be no cursor, which gives an empty list.
     */
    @Override
    public int getCount() {
        if (getCursor() != null) {
            return getCursor().getCount();
        }

        return 0;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {

            @Override
            public String convertResultToString(Object resultValue) {
                Cursor cursor = (Cursor) resultValue;
                // The selected suggestion is inserted as the activity name only.
                return cursor.getString(cursor.getColumnIndexOrThrow("NOMBREACTIVIDAD"));
            }

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // Filter runs this on a worker thread, so the query results are only collected
                // here and the cursor is swapped in publishResults.
                FilterResults oReturn = new FilterResults();
                List<Long> results = new ArrayList<>();
                if (constraint != null) {
                    //Ahorita solo se buscan las actividades del usuario.
                    if (constraint.length() >= 3 ){ //Solo se busca si la palabra tiene al menos 3 letras
                        // Limits matches to activities with FLAGBORRADO 0 in which the current
                        // user appears in PARTICIPANTES_ACTIVITY. The name can match anywhere, for
                        // example "ped" finds "Inspección pedido".
                        Cursor cursor = mContext.getContentResolver().query(
                                EPCTrackerContentProvider.CONTENT_URI_ACTIVITY_BY_USER, //Providers
                                new String[]{"ACTIVIDAD._id"}, //Columnas que va a recuperar de la tabla de actividades
                                "ACTIVIDAD.FLAGBORRADO = ? AND PARTICIPANTES_ACTIVITY.CODUSUARIO = ?  AND NOMBREACTIVIDAD LIKE ?",
                                new String[] {"0", UtilUsuario.getUsuario(mContext).getIdUsuario().toString(), "%" + constraint.toString() + "%"},//Argumentos para especificar los datos a buscar
                                null);

                        if (cursor != null) {
                            if (cursor.moveToFirst()) {
                                // moveToFirst already positions the first row, so do/while reads
                                // each row exactly once.
                                do { //Se debe de mover siempre antes de leer los datos
                                    results.add(cursor.getLong(cursor.getColumnIndexOrThrow("_id")));
                                } while (cursor.moveToNext());
                            }
                            cursor.close();
                        }
                    }
                }
                oReturn.values = results;
                oReturn.count = results.size();
                return oReturn;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                if (results != null && results.count > 0) { // Si consiguió resultados
                    List<Long> filteredList = (List<Long>) results.values;
                    Cursor c;
                    String searchIds;


                    if (filteredList.size() > 0){
                        // Ids are Longs, so the IN list holds only digits, for example [12, 40]
                        // becomes "(12, 40)".
                        searchIds = Arrays.toString(filteredList.toArray()).replace('[', '(').replace(']', ')');
                        c = mContext.getContentResolver().query(
                                EPCTrackerContentProvider.CONTENT_URI_ACTIVITY, //Providers
                                new String[]{ "_id", "NOMBREACTIVIDAD", "CODACTIVIDADPADRE"}, //Columnas que se recuperan de la tabla de actividades
                                "_id IN " + searchIds, //Condiciones para filtrar los datos de las actividades
                                null, //Argumentos para especificar los datos a buscar
                                null);
                    }else{
                        c = mContext.getContentResolver().query(
                                EPCTrackerContentProvider.CONTENT_URI_ACTIVITY_BY_USER, //Providers
                                new String[]{"ACTIVIDAD._id", "NOMBREACTIVIDAD", "CODACTIVIDADPADRE"}, //Columnas que va a recuperar de la tabla de actividades
                                "ACTIVIDAD.FLAGBORRADO = ? AND PARTICIPANTES_ACTIVITY.CODUSUARIO = ?",
                                new String[] {"0", UtilUsuario.getUsuario(mContext).getIdUsuario().toString()}, //Argumentos para especificar los datos a buscar
                                null);
                    }

                    // swapCursor returns the old cursor without closing it, so it is closed here.
                    Cursor removeCursor = swapCursor(c);
                    if (removeCursor != null && !removeCursor.isClosed()) {
                        removeCursor.close();
                    }
                    notifyDataSetChanged();
                } else {
                    // With no matches the current cursor is kept and the dropdown is only
                    // invalidated.
                    notifyDataSetInvalidated();
                }
            }

        };
    }

    private static class ViewActivityNameCommentHolder {
        TextView mTvName;
        TextView mTvNameParent;
        int mPosition;
    }
}
