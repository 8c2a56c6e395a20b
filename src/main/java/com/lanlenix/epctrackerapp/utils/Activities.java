package com.lanlenix.epctrackerapp.utils;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.lanlenix.epctrackerapp.providers.EPCTrackerContentProvider;
import com.lanlenix.epctrackerapp.sqlite.DBActivityComment;
import com.lanlenix.epctrackerapp.sqlite.EmptyAsyncQueryHandler;

import java.util.Date;
import java.util.EnumSet;

/**
 * Clase con métodos para actualizar el estado de lectura de una actividad.
 */
public class Activities {

    /* CONSTANTS */

    /** Identificador de la clase para el logger */
    private static final String TAG = "Activities";

    /* METHODS */

    /**
     * Método para marcar una actividad como leída para una serie de módulos
     * @param context el contexto
     * @param activityId el id de la actividad
     * @param modules el conjunto de módulos. Si se quiere marcar como leída en su globalidad se debe pasar todos los posibles
     * @return {@code true} si se ha marcado como leída para todos los módulos indicados y {@code false} en caso contrario
     */
    public static boolean markAsRead(Context context, long activityId, EnumSet<Module> modules) {

        // Si el contexto es null salir retornando false
        if (context == null) {
            return false;
        }

        // Si el conjunto de módulos es null salir retornando false
        if (modules == null) {
            return false;
        }

        // Borrar las notificaciones de comentarios nuevos asociados a la actividad
        Uri activityUri = ContentUris.withAppendedId(EPCTrackerContentProvider.CONTENT_URI_ACTIVITY, activityId);
        // Every write below goes through this one async handler, so startUpdate returns before the
        // rows change. The boolean result says nothing about whether the database was updated.
        // Token -1 and a null cookie are passed because no completion callback is read.
        EmptyAsyncQueryHandler asyncQueryHandler = new EmptyAsyncQueryHandler(context.getContentResolver());
        if (modules.contains(Module.COMMENT)) {

            ContentValues valuesDeleteComm = new ContentValues();
            valuesDeleteComm.put(DBActivityComment.COLUMN_ACTIVITY_COMMENT_NEW, 0);
            valuesDeleteComm.put(DBActivityComment.COLUMN_ACTIVITY_COMMENT_UPDATED, 0);
            // Only comment rows of this activity that still have NEW or UPDATED at 1 are touched,
            // and both flags are reset together.
            String selectionDeleteComm = DBActivityComment.COLUMN_ACTIVITY_COMMENT_ASSOCIATED_ACTIVITY_LOCAL + " = ? AND " +
                    "(" + DBActivityComment.COLUMN_ACTIVITY_COMMENT_NEW + " = ? OR " + DBActivityComment.COLUMN_ACTIVITY_COMMENT_UPDATED + " = ?)";
            // Placeholders bind in order: the activity id, then "1" for NEW, then "1" for UPDATED.
            String[] selectionArgsDeleteComm = new String[]{String.valueOf(activityId), "1", "1"};
            asyncQueryHandler.startUpdate(-1, null, EPCTrackerContentProvider.CONTENT_URI_ACTIVITY_COMMENT, valuesDeleteComm, selectionDeleteComm, selectionArgsDeleteComm);

        }

        // Borrar las notificaciones de los mensajes pendientes
        boolean chatOK = true;
        // chatOK and activityOK start as true and turn false only when the URI check fails. Apart
        // from the null-argument exits, that is the only way this method returns false.
        if (modules.contains(Module.CHAT)) {

            if (activityUri == null) {

                chatOK = false;

            } else {

                ContentValues valuesDeletePendentMessage = new ContentValues();
                valuesDeletePendentMessage.put("MENSAJESPENDIENTES", 0);
                // The local _id is appended to the URI, so the single activity row is addressed
                // without a selection.
                asyncQueryHandler.startUpdate(-1, null, activityUri, valuesDeletePendentMessage, null, null);

            }

        }

        // Borrar las notificaciones de documentos nuevos asociados a la actividad
        if (modules.contains(Module.DOCUMENT)) {

            ContentValues values = new ContentValues();
            values.put("DOCUNUEVO", 0);
            // This clears only documents still flagged as new for this activity.
            String selectionNewDocBelongActiv = "CODACTIVIDADASOCIADA = ? AND DOCUNUEVO = ?";
            String[] selectionNewDocBelongActivArgs = new String[]{String.valueOf(activityId), "1"};
            asyncQueryHandler.startUpdate(-1, null, EPCTrackerContentProvider.CONTENT_URI_DOCUMENT, values, selectionNewDocBelongActiv, selectionNewDocBelongActivArgs);

        }

        // Borrar las notificaciones propias de la "actividad"
        if (modules.contains(Module.ITSELF)) {

            ContentValues valuesDeleteActivity = new ContentValues();
            valuesDeleteActivity.put("FLAGACTUALIZACIONPROPIA", 0);
            asyncQueryHandler.startUpdate(-1, null, activityUri, valuesDeleteActivity, null, null);

        }

        // Borrar las menciones pendientes
        if (modules.contains(Module.PENDING_MENTIONS)) {

            ContentValues valuesPendingMentions = new ContentValues();
            valuesPendingMentions.put("MENCIONPENDIENTE", 0);
            asyncQueryHandler.startUpdate(-1, null, activityUri, valuesPendingMentions, null, null);

        }

        // Borrar las notificaciones "generales" de la actividad
        boolean activityOK = true;
        // FLAGACTUALIZADO and FLAGNUEVO are reset only when the set holds every Module value. For
        // example, {COMMENT, CHAT} clears those two areas but leaves the activity itself unread. A
        // new Module constant is picked up by EnumSet.allOf, but callers building the full set by
        // hand must add it.
        if (modules.containsAll(EnumSet.allOf(Module.class))) {

            if (activityUri == null) {

                activityOK = false;

            } else {

                ContentValues valuesNotReadedActivity = new ContentValues();
                valuesNotReadedActivity.put("FLAGACTUALIZADO", 0);
                valuesNotReadedActivity.put("FLAGNUEVO", 0);
                asyncQueryHandler.startUpdate(-1, null, activityUri, valuesNotReadedActivity, null, null);

            }

        }

        // Si no se ha podido marcar como leída alguna de los módulos retornar false como valor de éxito
        return !(!activityOK || !chatOK);

    }

    /**
     * Método para comprobar si una actividad ya esta leída al completo.
     * @param context el contexto
     * @param activityId el identificador de la actividad
     */
    public static void checkIfRead(Context context, long activityId) {

        // Obtener las notificaciones asociadas a la actividad
        Uri activityUri = ContentUris.withAppendedId(EPCTrackerContentProvider.CONTENT_URI_ACTIVITY, activityId);
        // Deleted documents and deleted comments are excluded from the counts, so they never keep
        // the activity unread. The comment count looks only at the NEW flag, not UPDATED.
        // MENCIONPENDIENTE is not part of this check.
        String[] projection = new String[]{
                // Documentos nuevos asociados a la actividad
                "(SELECT COUNT(*) " +
                        "FROM DOCUMENTOS_MULTIMEDIA " +
                        "WHERE DOCUMENTOS_MULTIMEDIA.CODACTIVIDADASOCIADA = ACTIVIDAD._id AND " +
                        "DOCUMENTOS_MULTIMEDIA.DOCUNUEVO = 1 AND " +
                        "DOCUMENTOS_MULTIMEDIA.DOCUBORRADO = 0)" + " AS DOC_COUNT",
                // Comentarios nuevos asociados a la actividad
                "(SELECT COUNT(*) " +
                        "FROM " + DBActivityComment.TABLE_ACTIVITY_COMMENT + " " +
                        "WHERE " + DBActivityComment.TABLE_ACTIVITY_COMMENT + "." +
                        DBActivityComment.COLUMN_ACTIVITY_COMMENT_ASSOCIATED_ACTIVITY_LOCAL + " = ACTIVIDAD._id AND " +
                        DBActivityComment.TABLE_ACTIVITY_COMMENT + "." + DBActivityComment.COLUMN_ACTIVITY_COMMENT_NEW + " = 1 AND " +
                        DBActivityComment.TABLE_ACTIVITY_COMMENT + "." + DBActivityComment.COLUMN_ACTIVITY_COMMENT_DELETED + " = 0)" + " AS COM_COUNT",
                // Mensajes pendientes
                "ACTIVIDAD.MENSAJESPENDIENTES",
                // Flag de actualización propia
                "ACTIVIDAD.FLAGACTUALIZACIONPROPIA"
        };
        // The query runs synchronously on the calling thread and matches the local _id. If no row
        // matches, nothing is written.
        Cursor cursor = context.getContentResolver().query(EPCTrackerContentProvider.CONTENT_URI_ACTIVITY, projection, "ACTIVIDAD._id = ?", new String[]{String.valueOf(activityId)}, null);
        if (cursor != null) {

            // Si el cursor es NO nulo obtener el valor de las columnas
            if (cursor.moveToFirst()) {

                // Obtener el valor de las columnas
                int docCount = cursor.getInt(cursor.getColumnIndexOrThrow("DOC_COUNT"));
                int comCount = cursor.getInt(cursor.getColumnIndexOrThrow("COM_COUNT"));
                int mpCount = cursor.getInt(cursor.getColumnIndexOrThrow("MENSAJESPENDIENTES"));
                int faCount = cursor.getInt(cursor.getColumnIndexOrThrow("FLAGACTUALIZACIONPROPIA"));

                // Comprobar que todas las notificaciones estén a 0
                if (docCount == 0 && comCount == 0 && mpCount == 0 && faCount == 0) {

                    // Marcar como leída
                    if (activityUri != null) {

                        ContentValues values = new ContentValues();
                        values.put("FLAGACTUALIZADO", 0);
                        values.put("FLAGNUEVO", 0);
                        EmptyAsyncQueryHandler asyncQueryHandler = new EmptyAsyncQueryHandler(context.getContentResolver());
                        // The flags are cleared only when all four values read above are 0.
                        asyncQueryHandler.startUpdate(0, null, activityUri, values, null, null);

                    }

                }

            }

            // Cerrar cursor
            cursor.close();

        }

    }

    /**
     * Método para saber si una actividad esta leída o no.
     * @param context el contexto
     * @param activityId el identificador de la actividad
     * @return {@code true} si está marcada como leída en todos todas sus vertientes y {@code false} en caso contrario
     */
    public static boolean isRead(Context context, long activityId) {

        // Obtener los flags y las notificaciones asociadas a la actividad
        String[] projection = new String[]{
                // Flag de actualización
                "ACTIVIDAD.FLAGACTUALIZADO",
                // Flag de nuevo
                "ACTIVIDAD.FLAGNUEVO",
                // Flag de actualización propia
                "ACTIVIDAD.FLAGACTUALIZACIONPROPIA",
                // Documentos nuevos asociados a la actividad
                "(SELECT COUNT(*) " +
                        "FROM DOCUMENTOS_MULTIMEDIA " +
                        "WHERE DOCUMENTOS_MULTIMEDIA.CODACTIVIDADASOCIADA = ACTIVIDAD._id AND " +
                        "DOCUMENTOS_MULTIMEDIA.DOCUNUEVO = 1 AND " +
                        "DOCUMENTOS_MULTIMEDIA.DOCUBORRADO = 0)" + " AS DOC_COUNT",
                // Comentarios nuevos asociados a la actividad
                "(SELECT COUNT(*) " +
                        "FROM " + DBActivityComment.TABLE_ACTIVITY_COMMENT + " " +
                        "WHERE " + DBActivityComment.TABLE_ACTIVITY_COMMENT + "." +
                        DBActivityComment.COLUMN_ACTIVITY_COMMENT_ASSOCIATED_ACTIVITY_LOCAL + " = ACTIVIDAD._id AND " +
                        DBActivityComment.TABLE_ACTIVITY_COMMENT + "." + DBActivityComment.COLUMN_ACTIVITY_COMMENT_NEW + " = 1 AND " +
                        DBActivityComment.TABLE_ACTIVITY_COMMENT + "." + DBActivityComment.COLUMN_ACTIVITY_COMMENT_DELETED + " = 0)" + " AS COM_COUNT",
                // Mensajes pendientes
                "ACTIVIDAD.MENSAJESPENDIENTES"
        };
        // This is the same check as checkIfRead plus the FLAGACTUALIZADO and FLAGNUEVO flags. All
        // six values must be 0 for the activity to count as read.
        Cursor cursor = context.getContentResolver().query(EPCTrackerContentProvider.CONTENT_URI_ACTIVITY, projection, "ACTIVIDAD._id = ?", new String[]{String.valueOf(activityId)}, null);
        if (cursor != null) {

            // Si el cursor es NO nulo obtener el valor de las columnas
            if (cursor.moveToFirst()) {

                // Obtener el valor de las columnas
                int docCount = cursor.getInt(cursor.getColumnIndexOrThrow("DOC_COUNT"));
                int comCount = cursor.getInt(cursor.getColumnIndexOrThrow("COM_COUNT"));
                int mpCount = cursor.getInt(cursor.getColumnIndexOrThrow("MENSAJESPENDIENTES"));
                // Here faCount holds FLAGACTUALIZADO, while in checkIfRead faCount holds
                // FLAGACTUALIZACIONPROPIA.
                int faCount = cursor.getInt(cursor.getColumnIndexOrThrow("FLAGACTUALIZADO"));
                int fnCount = cursor.getInt(cursor.getColumnIndexOrThrow("FLAGNUEVO"));
                int fapCount = cursor.getInt(cursor.getColumnIndexOrThrow("FLAGACTUALIZACIONPROPIA"));

                // Comprobar que todas las notificaciones estén a 0
                if (docCount == 0 && comCount == 0 && mpCount == 0 && faCount == 0 && fnCount == 0 && fapCount == 0) {

                    // Cerrar cursor y retornar true
                    cursor.close();
                    // The cursor is closed by hand before this early return because there is no
                    // finally block.
                    return true;

                }

            }

            // Cerrar cursor
            cursor.close();

        }

        // A null cursor or an unknown activity is reported as unread.
        return false;

    }

    /**
     * Método para marcar una actividad como no leída. Se activa el flag de actualizado y se pone el GeneralTimestamp a la hora actual
     * @param context el contexto
     * @param activityId el id (SourceID) de la actividad
     */
    public static void markAsUnread(Context context, long activityId) {

        // The match is on SOURCEID, not the local _id used by markAsRead, checkIfRead and isRead,
        // so the two ids are not interchangeable. Unlike the other overload, this update is
        // synchronous.
        if (context != null) {

            // Marcar la actividad como actualizada
            ContentValues values = new ContentValues();
            int genericCounter = 1;
            values.put("FLAGACTUALIZADO", genericCounter);
            values.put("GENERALTIMESTAMP", System.currentTimeMillis());
            String selection = "ACTIVIDAD.SOURCEID=?";
            String[] selectionArgs = {String.valueOf(activityId)};
            context.getContentResolver().update(EPCTrackerContentProvider.CONTENT_URI_ACTIVITY, values, selection, selectionArgs);

        }

    }

    /**
     * Método para marcar una actividad como no leída. Se activa el flag de actualizado y, si la fecha recibida es más moderna, se actualiza el GeneralTimestamp
     * @param context el contexto
     * @param activityId el id (SourceID) de la actividad
     * @param updDate fecha oficial de actualización de la actividad
     */
    public static void markAsUnread(Context context, long activityId, Date updDate) {

        if (context != null) {

            // Comparar con la fecha de actualización en la tabla
            ContentValues values = new ContentValues();
            int genericCounter = 1;
            values.put("FLAGACTUALIZADO", genericCounter);
            // isNewerDate returns three outcomes: 1 sets the flag and the new timestamp, 0 sets
            // only the flag, and -1 writes nothing.
            int isNewerDate = isNewerDate(context, activityId, updDate);
            if (isNewerDate == 1) {

                values.put("GENERALTIMESTAMP", DateFormat.getMilisegundos(updDate));

            } else if (isNewerDate == -1) {

                // If the activity was not found or the query failed, even FLAGACTUALIZADO is left
                // unchanged.
                return;

            }
            String selection = "ACTIVIDAD.SOURCEID=?";
            String[] selectionArgs = {String.valueOf(activityId)};
            EmptyAsyncQueryHandler asyncQueryHandler = new EmptyAsyncQueryHandler(context.getContentResolver());
            asyncQueryHandler.startUpdate(0, null, EPCTrackerContentProvider.CONTENT_URI_ACTIVITY, values, selection, selectionArgs);

        }

    }

    /**
     * Método para actualizar solamente el GeneralTimestamp, si la fecha recibida es más moderna que la guardada
     * @param context el contexto
     * @param activityId el id (SourceID) de la actividad
     * @param updDate fecha oficial de actualización de la actividad
     */
    public static void updateGeneralTimestampOnly(Context context, long activityId, Date updDate) {

        if (context != null) {

            // Comparar con la fecha de actualización en la tabla
            ContentValues values = new ContentValues();
            // The timestamp only moves forward. A stored value equal to or later than updDate is
            // kept.
            int isNewerDate = isNewerDate(context, activityId, updDate);
            if (isNewerDate == 1) {

                values.put("GENERALTIMESTAMP", DateFormat.getMilisegundos(updDate));
                String selection = "ACTIVIDAD.SOURCEID=?";
                String[] selectionArgs = {String.valueOf(activityId)};
                EmptyAsyncQueryHandler asyncQueryHandler = new EmptyAsyncQueryHandler(context.getContentResolver());
                asyncQueryHandler.startUpdate(0, null, EPCTrackerContentProvider.CONTENT_URI_ACTIVITY, values, selection, selectionArgs);

            }

        }

    }

    /**
     * Método para actualizar solamente el GeneralTimestamp con la hora actual
     * @param context el contexto
     * @param activityId el id (SourceID) de la actividad
     */
    public static void updateGeneralTimestampOnly(Context context, long activityId) {

        if (context != null) {

            // Poner la hora actual como GeneralTimestamp
            ContentValues values = new ContentValues();
            // Unlike the Date overload, this overwrites the timestamp with no comparison, even if
            // the stored value is later.
            values.put("GENERALTIMESTAMP", System.currentTimeMillis());
            String selection = "ACTIVIDAD.SOURCEID=?";
            String[] selectionArgs = {String.valueOf(activityId)};
            EmptyAsyncQueryHandler asyncQueryHandler = new EmptyAsyncQueryHandler(context.getContentResolver());
            asyncQueryHandler.startUpdate(0, null, EPCTrackerContentProvider.CONTENT_URI_ACTIVITY, values, selection, selectionArgs);

        }

    }

    /**
     * Método para comprobar si la fecha de actualización que se pasa como argumento es más moderna que la guardada en la tabla de la base de datos
     * @param context el contexto
     * @param activityId el id de la actividad
     * @param updDate fecha oficial de actualización de la actividad
     * @return {@code 0} si el timestamp guardado es mas moderno o igual que la fecha recibida,
     * {@code 1} si la fecha guardada es menos moderna que la fecha recibida
     * y {@code -1} si hay algún error (como por ejemplo no encontrar la actividad)
     */
    private static int isNewerDate(Context context, long activityId, Date updDate) {

        // Obtener timestamp en la tabla
        Cursor cursor = context.getContentResolver().query(EPCTrackerContentProvider.CONTENT_URI_ACTIVITY, new String[]{"GENERALTIMESTAMP"}, "SOURCEID = ?", new String[]{String.valueOf(activityId)}, null);
        // This matches SOURCEID, the same id the public callers use in their updates.
        if (cursor == null) {

            return -1;

        } else {

            try {

                if (cursor.moveToFirst()) {

                    long generalTimeStamp = cursor.getLong(cursor.getColumnIndexOrThrow("GENERALTIMESTAMP"));
                    // The comparison is strict. For example, stored 1000 against updDate 2000
                    // gives 1, while stored 2000 against 2000 gives 0.
                    if (generalTimeStamp < Long.valueOf(DateFormat.getMilisegundos(updDate))) {

                        return 1;

                    } else {

                        return 0;

                    }

                }

            } finally {

                cursor.close();

            }

        }

        // This is reached only when the cursor has no row for that SOURCEID.
        return -1;

    }

    /**
     * Enumerado para saber que evento se debe marcar como leído.
     */
    public enum Module {

        /**
         * Any constant added here also changes what counts as a full set in markAsRead.
         */
        COMMENT,
        DOCUMENT,
        CHAT,
        ITSELF,
        PENDING_MENTIONS

    }

}
