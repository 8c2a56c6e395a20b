package com.lanlenix.epctrackerapp.utils;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.lanlenix.epctrackerapp.providers.EPCTrackerContentProvider;
import com.lanlenix.epctrackerapp.sqlite.DBIncidence;
import com.lanlenix.epctrackerapp.sqlite.DBIncidenceComment;
import com.lanlenix.epctrackerapp.sqlite.EmptyAsyncQueryHandler;

import java.util.Date;
import java.util.EnumSet;

/**
 * Clase con métodos para actualizar el estado de lectura de una incidencia (la pareja de Activities).
 * markAsRead, checkIfRead e isRead usan el _id local; markAsUnread y updateGeneralTimestampOnly el SOURCEID.
 */
public class Incidences {

    /** Documentos nuevos y no borrados de la incidencia */
    private static final String DOC_COUNT = "(SELECT COUNT(*) FROM DOCUMENTOS_MULTIMEDIA " +
            "WHERE DOCUMENTOS_MULTIMEDIA.CODINCIDENCIAASOCIADA = INCIDENCIA._id AND " +
            "DOCUMENTOS_MULTIMEDIA.DOCUNUEVO = 1 AND DOCUMENTOS_MULTIMEDIA.DOCUBORRADO = 0) AS DOC_COUNT";

    /** Comentarios nuevos y no borrados de la incidencia */
    private static final String COM_COUNT = "(SELECT COUNT(*) FROM " + DBIncidenceComment.TABLE_INCIDENCE_COMMENT +
            " WHERE " + DBIncidenceComment.TABLE_INCIDENCE_COMMENT + "." + DBIncidenceComment.COLUMN_INCIDENCE_COMMENT_ASSOCIATED_INCIDENCE +
            " = INCIDENCIA._id AND " + DBIncidenceComment.TABLE_INCIDENCE_COMMENT + "." + DBIncidenceComment.COLUMN_INCIDENCE_COMMENT_NEW +
            " = 1 AND " + DBIncidenceComment.TABLE_INCIDENCE_COMMENT + "." + DBIncidenceComment.COLUMN_INCIDENCE_COMMENT_DELETED + " = 0) AS COM_COUNT";

    /**
     * Marca la incidencia como leída en los módulos indicados. Con todos los módulos también se
     * ponen a 0 FLAGNUEVO y FLAGACTUALIZADO.
     * @return {@code false} si faltan el contexto o los módulos
     */
    public static boolean markAsRead(Context context, long incidenceId, EnumSet<Module> modules) {

        if (context == null || modules == null) {
            return false;
        }

        Uri incidenceUri = ContentUris.withAppendedId(EPCTrackerContentProvider.CONTENT_URI_INCIDENCE, incidenceId);
        EmptyAsyncQueryHandler asyncQueryHandler = new EmptyAsyncQueryHandler(context.getContentResolver());

        if (modules.contains(Module.COMMENT)) {
            ContentValues values = new ContentValues();
            values.put(DBIncidenceComment.COLUMN_INCIDENCE_COMMENT_NEW, 0);
            values.put(DBIncidenceComment.COLUMN_INCIDENCE_COMMENT_UPDATED, 0);
            String selection = DBIncidenceComment.COLUMN_INCIDENCE_COMMENT_ASSOCIATED_INCIDENCE + " = ? AND (" +
                    DBIncidenceComment.COLUMN_INCIDENCE_COMMENT_NEW + " = ? OR " + DBIncidenceComment.COLUMN_INCIDENCE_COMMENT_UPDATED + " = ?)";
            asyncQueryHandler.startUpdate(-1, null, EPCTrackerContentProvider.CONTENT_URI_INCIDENCE_COMMENT, values,
                    selection, new String[]{String.valueOf(incidenceId), "1", "1"});
        }

        if (modules.contains(Module.CHAT)) {
            ContentValues values = new ContentValues();
            values.put(DBIncidence.COLUMN_INCIDENCE_REMAINING_CHATS, 0);
            asyncQueryHandler.startUpdate(-1, null, incidenceUri, values, null, null);
        }

        if (modules.contains(Module.DOCUMENT)) {
            ContentValues values = new ContentValues();
            values.put("DOCUNUEVO", 0);
            asyncQueryHandler.startUpdate(-1, null, EPCTrackerContentProvider.CONTENT_URI_DOCUMENT, values,
                    "CODINCIDENCIAASOCIADA = ? AND DOCUNUEVO = ?", new String[]{String.valueOf(incidenceId), "1"});
        }

        if (modules.contains(Module.ITSELF)) {
            ContentValues values = new ContentValues();
            values.put(DBIncidence.COLUMN_INCIDENCE_UPDATE_ITSELF, 0);
            asyncQueryHandler.startUpdate(-1, null, incidenceUri, values, null, null);
        }

        if (modules.contains(Module.PENDING_MENTIONS)) {
            ContentValues values = new ContentValues();
            values.put(DBIncidence.COLUMN_INCIDENCE_PENDING_MENTION, 0);
            asyncQueryHandler.startUpdate(-1, null, incidenceUri, values, null, null);
        }

        // Solo con el conjunto completo se marca la incidencia en sí como leída
        if (modules.containsAll(EnumSet.allOf(Module.class))) {
            ContentValues values = new ContentValues();
            values.put(DBIncidence.COLUMN_INCIDENCE_UPDATED, 0);
            values.put(DBIncidence.COLUMN_INCIDENCE_NEW, 0);
            asyncQueryHandler.startUpdate(-1, null, incidenceUri, values, null, null);
        }

        return true;
    }

    /**
     * Si la incidencia ya no tiene documentos, comentarios, mensajes ni actualización propia
     * pendientes, se marca como leída (FLAGNUEVO y FLAGACTUALIZADO a 0).
     */
    public static void checkIfRead(Context context, long incidenceId) {

        String[] projection = new String[]{DOC_COUNT, COM_COUNT, "INCIDENCIA.MENSAJESPENDIENTES", "INCIDENCIA.FLAGACTUALIZADOPROPIO"};
        Cursor cursor = context.getContentResolver().query(EPCTrackerContentProvider.CONTENT_URI_INCIDENCE, projection,
                "INCIDENCIA._id = ?", new String[]{String.valueOf(incidenceId)}, null);
        if (cursor == null) {
            return;
        }
        try {
            if (cursor.moveToFirst()
                    && cursor.getInt(cursor.getColumnIndexOrThrow("DOC_COUNT")) == 0
                    && cursor.getInt(cursor.getColumnIndexOrThrow("COM_COUNT")) == 0
                    && cursor.getInt(cursor.getColumnIndexOrThrow("MENSAJESPENDIENTES")) == 0
                    && cursor.getInt(cursor.getColumnIndexOrThrow("FLAGACTUALIZADOPROPIO")) == 0) {

                ContentValues values = new ContentValues();
                values.put(DBIncidence.COLUMN_INCIDENCE_UPDATED, 0);
                values.put(DBIncidence.COLUMN_INCIDENCE_NEW, 0);
                new EmptyAsyncQueryHandler(context.getContentResolver()).startUpdate(0, null,
                        ContentUris.withAppendedId(EPCTrackerContentProvider.CONTENT_URI_INCIDENCE, incidenceId), values, null, null);
            }
        } finally {
            cursor.close();
        }
    }

    /**
     * @return {@code true} si la incidencia está leída en todas sus vertientes; una incidencia
     * desconocida cuenta como no leída
     */
    public static boolean isRead(Context context, long incidenceId) {

        String[] projection = new String[]{"INCIDENCIA.FLAGACTUALIZADO", "INCIDENCIA.FLAGNUEVO", "INCIDENCIA.FLAGACTUALIZADOPROPIO",
                DOC_COUNT, COM_COUNT, "INCIDENCIA.MENSAJESPENDIENTES"};
        Cursor cursor = context.getContentResolver().query(EPCTrackerContentProvider.CONTENT_URI_INCIDENCE, projection,
                "INCIDENCIA._id = ?", new String[]{String.valueOf(incidenceId)}, null);
        if (cursor == null) {
            return false;
        }
        try {
            return cursor.moveToFirst()
                    && cursor.getInt(cursor.getColumnIndexOrThrow("FLAGACTUALIZADO")) == 0
                    && cursor.getInt(cursor.getColumnIndexOrThrow("FLAGNUEVO")) == 0
                    && cursor.getInt(cursor.getColumnIndexOrThrow("FLAGACTUALIZADOPROPIO")) == 0
                    && cursor.getInt(cursor.getColumnIndexOrThrow("DOC_COUNT")) == 0
                    && cursor.getInt(cursor.getColumnIndexOrThrow("COM_COUNT")) == 0
                    && cursor.getInt(cursor.getColumnIndexOrThrow("MENSAJESPENDIENTES")) == 0;
        } finally {
            cursor.close();
        }
    }

    /**
     * Marca como no leída la incidencia con ese SOURCEID: activa FLAGACTUALIZADO y, si updDate es
     * más moderna que la guardada, la pone como GeneralTimestamp. Si no se encuentra no hace nada.
     */
    public static void markAsUnread(Context context, long incidenceId, Date updDate) {

        if (context == null) {
            return;
        }
        int isNewerDate = isNewerDate(context, incidenceId, updDate);
        if (isNewerDate == -1) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put(DBIncidence.COLUMN_INCIDENCE_UPDATED, 1);
        if (isNewerDate == 1) {
            values.put(DBIncidence.COLUMN_INCIDENCE_GENERAL_UPDATE_TIMESTAMP, DateFormat.getMilisegundos(updDate));
        }
        new EmptyAsyncQueryHandler(context.getContentResolver()).startUpdate(0, null, EPCTrackerContentProvider.CONTENT_URI_INCIDENCE,
                values, "INCIDENCIA.SOURCEID=?", new String[]{String.valueOf(incidenceId)});
    }

    /**
     * Pone updDate como GeneralTimestamp de la incidencia con ese SOURCEID solo si es más moderna.
     */
    public static void updateGeneralTimestampOnly(Context context, long incidenceId, Date updDate) {

        if (context != null && isNewerDate(context, incidenceId, updDate) == 1) {
            ContentValues values = new ContentValues();
            values.put(DBIncidence.COLUMN_INCIDENCE_GENERAL_UPDATE_TIMESTAMP, DateFormat.getMilisegundos(updDate));
            new EmptyAsyncQueryHandler(context.getContentResolver()).startUpdate(0, null, EPCTrackerContentProvider.CONTENT_URI_INCIDENCE,
                    values, "INCIDENCIA.SOURCEID=?", new String[]{String.valueOf(incidenceId)});
        }
    }

    /**
     * @return {@code 1} si updDate es más moderna que el GeneralTimestamp guardado, {@code 0} si no
     * lo es y {@code -1} si no se encuentra la incidencia (por SOURCEID)
     */
    private static int isNewerDate(Context context, long incidenceId, Date updDate) {

        Cursor cursor = context.getContentResolver().query(EPCTrackerContentProvider.CONTENT_URI_INCIDENCE,
                new String[]{DBIncidence.COLUMN_INCIDENCE_GENERAL_UPDATE_TIMESTAMP}, "SOURCEID = ?",
                new String[]{String.valueOf(incidenceId)}, null);
        if (cursor == null) {
            return -1;
        }
        try {
            if (!cursor.moveToFirst()) {
                return -1;
            }
            long generalTimeStamp = cursor.getLong(cursor.getColumnIndexOrThrow(DBIncidence.COLUMN_INCIDENCE_GENERAL_UPDATE_TIMESTAMP));
            return generalTimeStamp < Long.valueOf(DateFormat.getMilisegundos(updDate)) ? 1 : 0;
        } finally {
            cursor.close();
        }
    }

    /**
     * Partes de una incidencia que se pueden marcar como leídas. El conjunto completo marca
     * además la incidencia en sí.
     */
    public enum Module {
        COMMENT,
        DOCUMENT,
        CHAT,
        ITSELF,
        PENDING_MENTIONS
    }
}
