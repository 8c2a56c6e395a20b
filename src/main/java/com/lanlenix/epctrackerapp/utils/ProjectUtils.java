/*
 * Removes everything stored locally for one server project, both database rows and downloaded
 * files. The subquery constants list the local _id or SOURCEID of the project's activities and
 * incidences. Child rows are deleted by either key, so rows linked only locally or only by server
 * id are both caught. Child rows go first and the ACTIVIDAD and INCIDENCIA rows after them,
 * because each subquery reads those tables.
 */
package com.lanlenix.epctrackerapp.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.lanlenix.epctrackerapp.providers.EPCTrackerContentProvider;

import java.io.File;

/**
 * Utilidades sobre los proyectos guardados en el dispositivo.
 */
public class ProjectUtils {

    private static final String TAG = "ProjectUtils";

    /**
     * Each subquery has one ? for the project id, so every selection needs one argument per
     * embedded subquery.
     */
    private static final String ACTIVITY_IDS = "SELECT _id FROM ACTIVIDAD WHERE PROYECTO = ?";
    private static final String ACTIVITY_SOURCE_IDS = "SELECT SOURCEID FROM ACTIVIDAD WHERE PROYECTO = ?";
    private static final String INCIDENCE_IDS = "SELECT _id FROM INCIDENCIA WHERE PROYECTO = ?";
    private static final String INCIDENCE_SOURCE_IDS = "SELECT SOURCEID FROM INCIDENCIA WHERE PROYECTO = ?";

    /**
     * Borra del dispositivo un proyecto eliminado en el servidor: sus actividades e incidencias con
     * sus documentos (y los ficheros descargados), mensajes, comentarios y participantes, los
     * participantes del proyecto y el propio proyecto.
     * @param projectId el id del proyecto en el servidor (SOURCEID, el valor de la columna PROYECTO)
     */
    public static void deleteProjectInfo(Context context, long projectId) {

        ContentResolver cr = context.getContentResolver();
        String id = String.valueOf(projectId);
        // idTwice fits selections with two subqueries and idFourTimes fits the message selection
        // with four.
        String[] idTwice = new String[]{id, id};
        String[] idFourTimes = new String[]{id, id, id, id};

        String documents = "CODACTIVIDADASOCIADA IN (" + ACTIVITY_IDS + ") OR CODINCIDENCIAASOCIADA IN (" + INCIDENCE_IDS + ")";
        // Solo los ficheros descargados; los pendientes de subir son del usuario
        Cursor c = cr.query(EPCTrackerContentProvider.CONTENT_URI_DOCUMENT, new String[]{"RUTADOCUMENTO"},
                "(" + documents + ") AND FLAGPENDIENTESUBIR = 0 AND RUTADOCUMENTO IS NOT NULL", idTwice, null);
        // A null cursor skips the file cleanup, but the document rows below are still deleted.
        if (c != null) {
            while (c.moveToNext()) {
                File f = new File(c.getString(0));
                // Files that are already missing are skipped. A failed delete is only logged, so
                // its row is still removed and the file is left on disk.
                if (f.exists() && !f.delete()) {
                    Log.w(TAG, "No se ha podido borrar " + f.getPath());
                }
            }
            c.close();
        }
        // This must run after the file loop, since the paths are read from these rows.
        cr.delete(EPCTrackerContentProvider.CONTENT_URI_DOCUMENT, documents, idTwice);

        cr.delete(EPCTrackerContentProvider.CONTENT_URI_MESSAGE,
                "CODACTIVIDAD IN (" + ACTIVITY_SOURCE_IDS + ") OR CODACTIVIDADLOCAL IN (" + ACTIVITY_IDS + ") OR " +
                        "CODINCIDENCIA IN (" + INCIDENCE_SOURCE_IDS + ") OR CODINCIDENCIALOCAL IN (" + INCIDENCE_IDS + ")", idFourTimes);
        cr.delete(EPCTrackerContentProvider.CONTENT_URI_ACTIVITY_COMMENT,
                "CODACTIVIDADASOCIADALOCAL IN (" + ACTIVITY_IDS + ") OR CODACTIVIDADASOCIADA IN (" + ACTIVITY_SOURCE_IDS + ")", idTwice);
        cr.delete(EPCTrackerContentProvider.CONTENT_URI_INCIDENCE_COMMENT,
                "CODINCIDENCIAASOCIADA IN (" + INCIDENCE_IDS + ") OR CODINCIDENCIAASOCIADA_SOURCEID IN (" + INCIDENCE_SOURCE_IDS + ")", idTwice);
        cr.delete(EPCTrackerContentProvider.CONTENT_URI_PARTICIPANTS_ACTIVITY,
                "ACTIVIDAD__LOCAL IN (" + ACTIVITY_IDS + ") OR ACTIVIDADASOCIADA IN (" + ACTIVITY_SOURCE_IDS + ")", idTwice);
        cr.delete(EPCTrackerContentProvider.CONTENT_URI_PARTICIPANTS_INCIDENCE,
                "INCIDENCIAASOCIADALOCAL IN (" + INCIDENCE_IDS + ") OR INCIDENCIAASOCIADA IN (" + INCIDENCE_SOURCE_IDS + ")", idTwice);

        // These deletes come last. Removing INCIDENCIA or ACTIVIDAD earlier would empty the IN
        // lists above and leave their child rows behind.
        String[] idOnce = new String[]{id};
        cr.delete(EPCTrackerContentProvider.CONTENT_URI_INCIDENCE, "PROYECTO = ?", idOnce);
        cr.delete(EPCTrackerContentProvider.CONTENT_URI_ACTIVITY, "PROYECTO = ?", idOnce);
        cr.delete(EPCTrackerContentProvider.CONTENT_URI_PROJECT_PARTICIPANTS, "PROYECTO = ?", idOnce);
        // The project row is matched by SOURCEID because projectId is the server id, not the local
        // _id.
        cr.delete(EPCTrackerContentProvider.CONTENT_URI_PROJECT, "SOURCEID = ?", idOnce);
    }
}
