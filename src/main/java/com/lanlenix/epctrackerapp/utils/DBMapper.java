package com.lanlenix.epctrackerapp.utils;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.lanlenix.epctrackerapp.R;
import com.lanlenix.epctrackerapp.entities.Actividad;
import com.lanlenix.epctrackerapp.entities.Actividaddestacada;
import com.lanlenix.epctrackerapp.entities.Chatroomhistory;
import com.lanlenix.epctrackerapp.entities.Comentariosactividad;
import com.lanlenix.epctrackerapp.entities.Comentariosincidencia;
import com.lanlenix.epctrackerapp.entities.CostesFirmantesPartes;
import com.lanlenix.epctrackerapp.entities.CostesImputaciones;
import com.lanlenix.epctrackerapp.entities.CostesMaquinaria;
import com.lanlenix.epctrackerapp.entities.CostesMateriales;
import com.lanlenix.epctrackerapp.entities.CostesParteMaquinaria;
import com.lanlenix.epctrackerapp.entities.CostesPartePersonal;
import com.lanlenix.epctrackerapp.entities.CostesParteRecursos;
import com.lanlenix.epctrackerapp.entities.CostesPartes;
import com.lanlenix.epctrackerapp.entities.CostesPersonal;
import com.lanlenix.epctrackerapp.entities.CostesProveedores;
import com.lanlenix.epctrackerapp.entities.Departamento;
import com.lanlenix.epctrackerapp.entities.Documentomultimediaactividad;
import com.lanlenix.epctrackerapp.entities.Documentomultimediaincidencia;
import com.lanlenix.epctrackerapp.entities.Emplazamiento;
import com.lanlenix.epctrackerapp.entities.Estadoactividad;
import com.lanlenix.epctrackerapp.entities.Estadoincidencia;
import com.lanlenix.epctrackerapp.entities.Estadoproyecto;
import com.lanlenix.epctrackerapp.entities.Etiquetadocumentosproyecto;
import com.lanlenix.epctrackerapp.entities.EventoVisto;
import com.lanlenix.epctrackerapp.entities.Incidencia;
import com.lanlenix.epctrackerapp.entities.Mencionchats;
import com.lanlenix.epctrackerapp.entities.Mencioncomentarios;
import com.lanlenix.epctrackerapp.entities.Menciondocumentos;
import com.lanlenix.epctrackerapp.entities.Participanteproyecto;
import com.lanlenix.epctrackerapp.entities.Participantesactividad;
import com.lanlenix.epctrackerapp.entities.Participantesincidencia;
import com.lanlenix.epctrackerapp.entities.Proyecto;
import com.lanlenix.epctrackerapp.entities.Usuario;
import com.lanlenix.epctrackerapp.providers.EPCTrackerContentProvider;
import com.lanlenix.epctrackerapp.sqlite.DBActivityComment;
import com.lanlenix.epctrackerapp.sqlite.DBIncidenceComment;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Static helpers that read the local rows marked dirty through EPCTrackerContentProvider and turn
 * each one into an entity object for sending. Related entities are mostly bare objects that carry
 * only a key. Every getUpdated method returns null, not an empty list, when the provider gives no
 * cursor or no rows, and closes the cursor on both paths.
 */
public class DBMapper {

    private static final String TAG = "utils.DBMapper";

    /**
     * Obtiene las actividades que han cambiado en la base de datos local
     *
     * @param context Contexto de aplicación
     * @return Lista de actividades cambiadas o null
     */
    public static List<Actividad> getUpdatedActivities(Context context) {
        Log.v(TAG, "getUpdatedActivities");

        /* ****************
            1- Obtener las actividades que tienen el flag dirty a 1
            2- Por cada actividad obtener lo siguiente
                Departamento
                Emplazamiento
                Incidencia asociada
                Usuario creador
                Usuario responsable
                Usuario modificador
                Estado de actividad
                ID local
                ID remoto
                Flag borrado
                Proyecto
                Porcentaje avance
                Comentario
                Fecha inicio
                Fecha fin
                Nombre actividad
                Actividad padre
         */

        String selectActivitiesQuery = "FLAGDIRTY = 1 AND ((CODINCIDENCIAASOCIADALOCAL IS NULL AND CODINCIDENCIAASOCIADA IS NULL)  OR (CODINCIDENCIAASOCIADA IS NOT NULL AND CODINCIDENCIAASOCIADALOCAL IS NOT NULL)) AND ((CODACTIVIDADPADRE IS NULL AND CODACTIVIDADPADRESOURCE IS NULL)  OR (CODACTIVIDADPADRESOURCE IS NOT NULL AND CODACTIVIDADPADRE IS NOT NULL))";
        // The selection holds back a dirty activity while its incident or parent link is only half
        // filled. CODINCIDENCIAASOCIADALOCAL and CODINCIDENCIAASOCIADA must be both null or both
        // set, and CODACTIVIDADPADRE and CODACTIVIDADPADRESOURCE follow the same rule. A row with
        // only one side filled keeps its flag, since nothing here clears it, and is picked up by a
        // later call once the other side is written.
        Cursor activitiesCursor = context.getContentResolver().query(EPCTrackerContentProvider.CONTENT_URI_ACTIVITY, null, selectActivitiesQuery, null, null);

        // moveToFirst must succeed before the fill method runs. Every fill loop is a do-while that
        // reads the current row before advancing, so it relies on the cursor already sitting on a
        // row. The empty case returns null, and callers must treat null as nothing to send.
        if (activitiesCursor != null && activitiesCursor.moveToFirst()) {
            // The cursor is closed only after the list is built, because the fill method reads
            // values straight from it.
            List<Actividad> activities = fillActivities(activitiesCursor);
            activitiesCursor.close();
            return activities;
        } else {
            if (activitiesCursor != null) activitiesCursor.close();
            return null;
        }
    }

    /**
     * Devuelve un objeto actividad con solo el código indicado
     * @param actividadNemoID Código de la actividad
     * @return Actividad con el código indicado
     */
    public static Actividad getNewActivity(Long actividadNemoID) {
        // Builds a reference that carries only the remote code. Every other field keeps the
        // entity's default.
        Actividad newActivity = new Actividad();
        newActivity.setCodActividad(actividadNemoID);
        return newActivity;
    }

    /**
     * Devuelve un objeto incidencia con solo el código indicado
     * @param incidenteNemoID Código de la incidencia
     * @return Incidencia con el código indicado
     */
    public static Incidencia getNewIncident(Long incidenteNemoID) {
        // Builds an incident reference that carries only the remote code. Every other field keeps
        // its default.
        Incidencia newIncident = new Incidencia();
        newIncident.setCodIncidencia(incidenteNemoID);
        return newIncident;
    }

    /**
     * Devuelve un objeto proyecto con solo el código indicado
     * @param proyectoNemoID Código del proyecto
     * @return Proyecto con el código indicado
     */
    public static Proyecto getNewProject(Integer proyectoNemoID) {
        // Builds a project reference that carries only the project code.
        Proyecto newProject = new Proyecto();
        newProject.setCodProyecto(proyectoNemoID);
        return newProject;
    }

    /**
     * Devuelve un objeto parte de trabajo con solo el id indicado
     * @param workOrderNemoID ID del parte de trabajo
     * @return CostesPartes con el id indicado
     */
    public static CostesPartes getNewWorkOrder(Integer workOrderNemoID) {
        // Builds a work order reference that carries only its id, the same field SOURCE_ID fills
        // in fillWorkOrders.
        CostesPartes newWO = new CostesPartes();
        newWO.setId(workOrderNemoID);
        return newWO;
    }

    /**
     * Convierte las actividades obtenidas de la bd local a objetos Actividad
     *
     * @param activitiesCursor Cursor pasado con los resultados
     * @return Lista de actividades
     */
    private static List<Actividad> fillActivities(Cursor activitiesCursor) {
        List<Actividad> activities = new ArrayList<>();

        // The caller has already placed the cursor on the first row. The loop reads that row
        // before calling moveToNext.
        do {
            Actividad activity = new Actividad();

            // Department
            Departamento department = new Departamento();
            // DEPARTAMENTO, EMPLAZAMIENTO, CREADOR, PROYECTO and ESTADO are read without null
            // checks, so every dirty activity row is expected to hold them.
            department.setCodDepartamento(activitiesCursor.getInt(activitiesCursor.getColumnIndexOrThrow("DEPARTAMENTO")));
            activity.setDepartamento(department);

            // Emplazamiento
            Emplazamiento emplacement = new Emplazamiento();
            emplacement.setCodEmplazamiento(activitiesCursor.getInt(activitiesCursor.getColumnIndexOrThrow("EMPLAZAMIENTO")));
            activity.setEmplazamiento(emplacement);

            // Incidencia
            if (!activitiesCursor.isNull(activitiesCursor.getColumnIndexOrThrow("CODINCIDENCIAASOCIADA"))) {
                // CODINCIDENCIAASOCIADA fills codIncidencia, the remote code field, not the mobile
                // one. The selection guarantees that CODINCIDENCIAASOCIADALOCAL is set whenever
                // this column is.
                Incidencia incident = new Incidencia();
                incident.setCodIncidencia(activitiesCursor.getLong(activitiesCursor.getColumnIndexOrThrow("CODINCIDENCIAASOCIADA")));
                activity.setIncidencia(incident);
            }

            // Creador
            Usuario creator = new Usuario();
            creator.setIdUsuario(activitiesCursor.getLong(activitiesCursor.getColumnIndexOrThrow("CREADOR")));
            activity.setUsuarioByCodUsuarioCreador(creator);

            // Responsable
            if (!activitiesCursor.isNull(activitiesCursor.getColumnIndexOrThrow("RESPONSABLE"))) {
                Usuario responsible = new Usuario();
                responsible.setIdUsuario(activitiesCursor.getLong(activitiesCursor.getColumnIndexOrThrow("RESPONSABLE")));
                activity.setUsuarioByCodUsuarioResponsable(responsible);
            }

            // Estado de la actividad
            Estadoactividad activityStatus = new Estadoactividad();
            activityStatus.setId(activitiesCursor.getInt(activitiesCursor.getColumnIndexOrThrow("ESTADO")));
            // ESTADO feeds both setId and setCodEstado, so the two always hold the same value on
            // the sent status.
            activityStatus.setCodEstado(activitiesCursor.getInt(activitiesCursor.getColumnIndexOrThrow("ESTADO")));
            activity.setEstadoactividad(activityStatus);

            // ID local
            activity.setCodActividadMovil(activitiesCursor.getLong(activitiesCursor.getColumnIndexOrThrow("_id")));

            // ID remoto (solo si no existe no se incluye)
            if (!activitiesCursor.isNull(activitiesCursor.getColumnIndexOrThrow("SOURCEID"))){
                // _id always becomes codActividadMovil. SOURCEID becomes codActividad only when
                // present, so an activity without it is identified by its local id alone.
                activity.setCodActividad(activitiesCursor.getLong(activitiesCursor.getColumnIndexOrThrow("SOURCEID")));
            }

            // Proyecto
            Proyecto project = new Proyecto();
            project.setCodProyecto(activitiesCursor.getInt(activitiesCursor.getColumnIndexOrThrow("PROYECTO")));
            activity.setProyecto(project);

            // Progreso (solo si existe)
            if (!activitiesCursor.isNull(activitiesCursor.getColumnIndexOrThrow("PROGRESO"))){
                // PROGRESO is copied only when set. A NULL leaves porcentajeAvance at the entity's
                // default instead of writing 0.
                activity.setPorcentajeAvance(activitiesCursor.getInt(activitiesCursor.getColumnIndexOrThrow("PROGRESO")));
            }

            // Usuario editor (solo si existe)
            if (!activitiesCursor.isNull(activitiesCursor.getColumnIndexOrThrow("IDUSUARIOMODIFICADOR"))) {
                Usuario updater = new Usuario();
                updater.setIdUsuario(activitiesCursor.getLong(activitiesCursor.getColumnIndexOrThrow("IDUSUARIOMODIFICADOR")));
                activity.setUsuarioByCodUsuarioModificador(updater);
            }

            // Nombre de actividad
            activity.setTituloActividad(activitiesCursor.getString(activitiesCursor.getColumnIndexOrThrow("NOMBREACTIVIDAD")));

            // Comentario
            activity.setDescripcion(activitiesCursor.getString(activitiesCursor.getColumnIndexOrThrow("COMENTARIO")));

            // Fecha inicio (solo si no viene null)
            if(!activitiesCursor.isNull(activitiesCursor.getColumnIndexOrThrow("FECHAINICIO"))){
                Calendar startDate = Calendar.getInstance();
                // FECHAINICIO holds epoch milliseconds. The Calendar round trip yields the same
                // instant as new Date(millis).
                startDate.setTimeInMillis(activitiesCursor.getLong(activitiesCursor.getColumnIndexOrThrow("FECHAINICIO")));
                activity.setFechaInicio(startDate.getTime());
            }

            // Fecha fin (solo si no viene null)
            if(!activitiesCursor.isNull(activitiesCursor.getColumnIndexOrThrow("FECHAFIN"))){
                Calendar finishDate = Calendar.getInstance();
                // FECHAFIN uses the same milliseconds format and round trip as the start date.
                finishDate.setTimeInMillis(activitiesCursor.getLong(activitiesCursor.getColumnIndexOrThrow("FECHAFIN")));
                activity.setFechaFin(finishDate.getTime());
            }

            // Borrado
            activity.setBorrado(activitiesCursor.getInt(activitiesCursor.getColumnIndexOrThrow("FLAGBORRADO")) == 1);

            // Actividad padre (solo si existe)
            if (!activitiesCursor.isNull(activitiesCursor.getColumnIndexOrThrow("CODACTIVIDADPADRESOURCE"))){
                // The parent reference uses the remote column CODACTIVIDADPADRESOURCE. The
                // selection guarantees that CODACTIVIDADPADRE is set whenever this column is.
                Actividad activityParent = new Actividad();
                activityParent.setCodActividad(activitiesCursor.getLong(activitiesCursor.getColumnIndexOrThrow("CODACTIVIDADPADRESOURCE")));
                activity.setActividad(activityParent);
            }

            activities.add(activity);
        } while (activitiesCursor.moveToNext());

        return activities;
    }

    /**
     * Obtiene las relaciones de participantes de incidencias que todavía no se han
     * insertado en la base.
     *
     * @param context Contexto de aplicación
     * @return Lista de participantes de incidencias o null
     */
    public static List<Participantesincidencia> getUpdatedIncidentParticipants(Context context) {
        Log.v(TAG, "getUpdatedIncidentParticipants");

        /* **************
            1- Obtener los elementos de participantes de incidencia que tienen el DIRTY a 1
            2- Por cada elemento obtener lo siguiente
                Incidencia
                Usuario
                Fecha de actualización
                ID local
                ID remoto
                Borrado
         */

        String incidentParticipantsDirtySelection = "DIRTY = ? AND INCIDENCIAASOCIADA IS NOT NULL";
        // Incident participants are sent only when tied to an incident. INCIDENCIAASOCIADA becomes
        // the incident code of the reference.
        String[] incidentParticipantsArgs = {"1"};
        Cursor incidentParticipantsCursor = context.getContentResolver().query(EPCTrackerContentProvider.CONTENT_URI_PARTICIPANTS_INCIDENCE, null, incidentParticipantsDirtySelection, incidentParticipantsArgs, null);

        if (incidentParticipantsCursor != null && incidentParticipantsCursor.moveToFirst()) {
            List<Participantesincidencia> results = fillIncidentParticipants(incidentParticipantsCursor, context);
            incidentParticipantsCursor.close();
            return results;
        } else {
            if (incidentParticipantsCursor != null) incidentParticipantsCursor.close();
            return null;
        }
    }

    /**
     * Obtiene los participantes de actividad que han cambiado en la base de datos local
     *
     * @param context Contexto de aplicación
     * @return Lista de objetos Participantesactividad o null
     */
    public static List<Participantesactividad> getUpdatedActivityParticipants(Context context) {
        Log.v(TAG, "getUpdatedActivityParticipants");

        /*
            1- Obtener lo elementos de participantes de actividad que tienen el DIRTY a 1
            2- Por cada elemento obtener lo siguiente:
                Actividad
                Usuario
                Fecha actualización
                ID local
                ID remoto
                Borrado
                Invitado
         */
        String activityParticipantsDirtySelection = "DIRTY = ? AND ACTIVIDADASOCIADA IS NOT NULL";
        // Activity participants are sent only when tied to an activity. ACTIVIDADASOCIADA becomes
        // the activity code of the reference.
        String[] activityParticipantsArgs = {"1"};
        Cursor activityParticipantsCursor = context.getContentResolver().query(EPCTrackerContentProvider.CONTENT_URI_PARTICIPANTS_ACTIVITY, null, activityParticipantsDirtySelection, activityParticipantsArgs, null);

        if (activityParticipantsCursor != null && activityParticipantsCursor.moveToFirst()) {
            List<Participantesactividad> results = fillActivityParticipants(activityParticipantsCursor, context);
            activityParticipantsCursor.close();
            return results;
        } else {
            if (activityParticipantsCursor != null) activityParticipantsCursor.close();
            return null;
        }
    }

    /**
     * Obtiene las incidencias que han cambiado en la base de datos local
     *
     * @param context Contexto de aplicación
     * @return Lista de incidencias o null
     */
    public static List<Incidencia> getUpdatedIncidents(Context context) {
        Log.v(TAG, "getUpdatedIncidents");
        /*
            1- Obtener todas las incidencias que tienen el FLAGDIRTY a 1
            2- Por cada incidencia obtener lo siguiente:
                Id local
                Id remoto
                Usuario creador
                Borrado
                Título incidencia
                Fecha de creación
                Descripción de la incidencia
                Usuario responsable
                Coordenadas
                Emplazamiento
                Actividad asociada
                Estado de incidencia
                Proyecto
                Usuario modificador
         */

        String incidentsDirtySelection = "FLAGDIRTY = ?";
        // Every dirty incident is sent, with or without a remote id, unlike activities, which wait
        // for their links.
        String[] incidentsArgs = {"1"};
        Cursor updatedIncidentsCursor = context.getContentResolver().query(EPCTrackerContentProvider.CONTENT_URI_INCIDENCE, null, incidentsDirtySelection, incidentsArgs, null);

        if (updatedIncidentsCursor != null && updatedIncidentsCursor.moveToFirst()) {
            List<Incidencia> updatedIncidents = fillIncidents(updatedIncidentsCursor);
            updatedIncidentsCursor.close();
            return updatedIncidents;
        } else {
            if (updatedIncidentsCursor != null) updatedIncidentsCursor.close();
            return null;
        }
    }

    /**
     * Obtiene los documentos multimedia de actividad que han cambiado en la base de datos local
     *
     * @param context Contexto de aplicación
     * @return Lista de objetos Documentomultimediaactividad o null
     */
    public static List<Documentomultimediaactividad> getUpdatedActivityDocuments(Context context) {

        /*
            1- Obtener todos los documentos multimedia de actividad que tengan el FLAGDIRTY a 1
            2- Por cada documento obtener lo siguiente:
                activity: clave ajena
         */
        String activityDocumentsDirtySelection = "FLAGDIRTY = ? AND CODACTIVIDADASOCIADASOURCE IS NOT NULL AND RUTAREMOTA IS NOT NULL";
        // Activity documents are sent only when they have a remote activity id and a remote path.
        // A dirty document that lacks either one stays dirty and is not sent.
        String[] activityDocumentsArgs = {"1"};
        Cursor activityDocumentsCursor = context.getContentResolver().query(EPCTrackerContentProvider.CONTENT_URI_DOCUMENT, null, activityDocumentsDirtySelection, activityDocumentsArgs, null);

        if (activityDocumentsCursor != null && activityDocumentsCursor.moveToFirst()) {
            List<Documentomultimediaactividad> updatedActivityDocuments = fillActivityDocuments(activityDocumentsCursor, context);
            activityDocumentsCursor.close();
            return updatedActivityDocuments;
        } else {
            if (activityDocumentsCursor != null) activityDocumentsCursor.close();
            return null;
        }
    }

    /**
     * Obtiene los eventos vistos de la tabla correspondiente
     *
     * @param context Contexto de aplicación
     * @return Lista de objetos EventoVisto o null
     */
    public static List<EventoVisto> getUpdatedSeenEvents(Context context) {
        /*
            1- Obtener todos los eventos vistos que tienen el DIRTY a 1
            2- Por cada evento obtener lo siguiente:
                Timestamp (fecha y hora en String)
                Dispositivo
                Event ID
                ID User
                Source ID
                ID local
         */

        // Solo obtenemos los eventos vistos que no se han sincronizado todavía con el servidor
        String seenEventsDirtySelection = "DIRTY = ?";
        // DIRTY 1 marks seen events not yet synced with the server. Every such row is returned in
        // one list.
        String[] seenEventsArgs = {"1"};
        Cursor seenEventsCursor = context.getContentResolver().query(EPCTrackerContentProvider.CONTENT_URI_SEEN_EVENTS, null, seenEventsDirtySelection, seenEventsArgs, null);

        if (seenEventsCursor != null && seenEventsCursor.moveToFirst()) {
            List<EventoVisto> updatedSeenEvents = fillSeenEvents(seenEventsCursor, context);
            seenEventsCursor.close();
            return updatedSeenEvents;
        } else {
            if (seenEventsCursor != null) seenEventsCursor.close();
            return null;
        }
    }

    /**
     * Obtiene los comentarios de actividad que han cambiado en la base de datos local
     *
     * @param context Contexto de aplicación
     * @return Lista de objetos Comentariosactividad o null
     */
    public static List<Comentariosactividad> getUpdatedActivityComments(Context context) {

        /*
            1- Obtener todos los comentarios de actividad que tengan el DIRTY a 1
            2- Por cada comentario obtener lo siguiente:
                activity: clave ajena
                Usuario asociado
                Usuario que resuelve la interacción
                Comentario
                ID local
                ID remoto
                Es html
                Borrado
                Etiqueta
         */
        String activityCommentsDirtySelection = DBActivityComment.COLUMN_ACTIVITY_COMMENT_DIRTY + " = ? AND " +
                DBActivityComment.COLUMN_ACTIVITY_COMMENT_ASSOCIATED_ACTIVITY + " IS NOT NULL";
        // Only comments linked to an activity are sent. The column names come from
        // DBActivityComment, so the selection and the reads below stay in step with that class.
        String[] activityCommentsArgs = {"1"};
        Cursor activityCommentsCursor = context.getContentResolver().query(EPCTrackerContentProvider.CONTENT_URI_ACTIVITY_COMMENT, null, activityCommentsDirtySelection, activityCommentsArgs, null);

        if (activityCommentsCursor != null && activityCommentsCursor.moveToFirst()) {
            List<Comentariosactividad> updatedActivityComments = fillActivityComments(activityCommentsCursor);
            activityCommentsCursor.close();
            return updatedActivityComments;
        } else {
            if (activityCommentsCursor != null) activityCommentsCursor.close();
            return null;
        }
    }

    /**
     * Obtiene los comentarios de incidencia que han cambiado en la base de datos local
     *
     * @param context Contexto de aplicación
     * @return Lista de objetos Comentariosincidencia o null
     */
    public static List<Comentariosincidencia> getUpdatedIncidentComments(Context context) {

        /*
            1- Obtener todos los comentarios de incidencia que tengan el DIRTY a 1
            2- Por cada comentario obtener lo siguiente:
                incidencia: clave ajena
                Usuario asociado
                Usuario que resuelve la interacción
                Comentario
                ID local
                ID remoto
                Es html
                Borrado
                Etiqueta
         */
        String incidentCommentsDirtySelection = DBIncidenceComment.COLUMN_INCIDENCE_COMMENT_DIRTY + " = ? AND " +
                "CODINCIDENCIAASOCIADA_SOURCEID IS NOT NULL";
        // Incident comments wait for CODINCIDENCIAASOCIADA_SOURCEID, the column that
        // fillIncidentComments sends as the incident code.
        String[] incidentCommentsArgs = {"1"};
        Cursor incidentCommentsCursor = context.getContentResolver().query(EPCTrackerContentProvider.CONTENT_URI_INCIDENCE_COMMENT, null, incidentCommentsDirtySelection, incidentCommentsArgs, null);

        if (incidentCommentsCursor != null && incidentCommentsCursor.moveToFirst()) {
            List<Comentariosincidencia> updatedIncidentComments = fillIncidentComments(incidentCommentsCursor);
            incidentCommentsCursor.close();
            return updatedIncidentComments;
        } else {
            if (incidentCommentsCursor != null) incidentCommentsCursor.close();
            return null;
        }
    }

    /**
     * Obtiene los documentos multimedia de incidencia que han cambiado en la base de datos local
     *
     * @param context Contexto de aplicación
     * @return Lista de objetos Documentomultimediaincidencia o null
     */
    public static List<Documentomultimediaincidencia> getUpdatedIncidentDocuments(Context context) {

        /*
            1- Obtener todos los documentos multimedia de incidencia que tengan el FLAGDIRTY a 1
            2- Por cada documento obtener lo siguiente:
                incidencia: clave ajena
         */
        String incidentDocumentsDirtySelection = "FLAGDIRTY = ? AND CODINCIDENCIAASOCIADA IS NOT NULL AND RUTAREMOTA IS NOT NULL  AND CODINCIDENCIAASOCIADASOURCE IS NOT NULL ";
        // Incident documents need the local incident link, a remote path and the remote incident
        // id. A dirty row missing any one of them stays dirty for a later call.
        String[] incidentDocumentsArgs = {"1"};
        Cursor incidentDocumentsCursor = context.getContentResolver().query(EPCTrackerContentProvider.CONTENT_URI_DOCUMENT, null, incidentDocumentsDirtySelection, incidentDocumentsArgs, null);

        if (incidentDocumentsCursor != null && incidentDocumentsCursor.moveToFirst()) {
            List<Documentomultimediaincidencia> updatedIncidentDocuments = fillIncidentDocuments(incidentDocumentsCursor, context);
            incidentDocumentsCursor.close();
            return updatedIncidentDocuments;
        } else {
            if (incidentDocumentsCursor != null) incidentDocumentsCursor.close();
            return null;
        }
    }

    /**
     * Obtiene los materiales asignados a partes no guardados en servidor
     *
     * @param context Contexto de aplicación
     * @return Lista de objetos CostesParteRecursos o null
     */
    public static List<CostesParteRecursos> getUpdatedCostAssignedMaterials(Context context) {

        // Assigned materials wait until their work order has a remote id in PARTE_SOURCE. The work
        // order reference built in fillAssignedMaterials reads that same column.
        String selectionMaterials = "FLAG_DIRTY = ? AND PARTE_SOURCE IS NOT NULL";
        String[] args = {"1"};
        Cursor materialsCursor = context.getContentResolver().query(EPCTrackerContentProvider.CONTENT_URI_WORK_ORDER_ASSIGNED_MATERIALS, null, selectionMaterials, args, null);

        if (materialsCursor != null && materialsCursor.moveToFirst()) {
            List<CostesParteRecursos> materialsInWO = fillAssignedMaterials(materialsCursor);
            materialsCursor.close();
            return materialsInWO;
        } else {
            if (materialsCursor != null) materialsCursor.close();
            return null;
        }
    }

    private static List<CostesParteRecursos> fillAssignedMaterials(Cursor materialsCursor) {
        List<CostesParteRecursos> materialsInWO = new ArrayList<>();
        do{
            CostesParteRecursos assignedMaterial = new CostesParteRecursos();

            // ID source (solo si no es nulo)
            if (!materialsCursor.isNull(materialsCursor.getColumnIndexOrThrow("SOURCE_ID"))){
                // codIdMovil always gets _id. The remote id is set only when SOURCE_ID is
                // non-null.
                assignedMaterial.setId(materialsCursor.getInt(materialsCursor.getColumnIndexOrThrow("SOURCE_ID")));
            }
            // ID local
            assignedMaterial.setCodIdMovil(materialsCursor.getInt(materialsCursor.getColumnIndexOrThrow("_id")));
            // Borrado
            assignedMaterial.setBorrado(materialsCursor.getInt(materialsCursor.getColumnIndexOrThrow("BORRADO")) == 1);
            // Cantidad
            assignedMaterial.setCantidad(materialsCursor.getInt(materialsCursor.getColumnIndexOrThrow("CANTIDAD")));
            // Albaran
            assignedMaterial.setCodigoAlbaran(materialsCursor.getString(materialsCursor.getColumnIndexOrThrow("ALBARAN")));
            // Destino
            if (!materialsCursor.isNull(materialsCursor.getColumnIndexOrThrow("DESTINO"))){
                assignedMaterial.setDestino(materialsCursor.getString(materialsCursor.getColumnIndexOrThrow("DESTINO")));
            }
            // PKZ
            if (!materialsCursor.isNull(materialsCursor.getColumnIndexOrThrow("PKZ"))){
                assignedMaterial.setPkz(materialsCursor.getString(materialsCursor.getColumnIndexOrThrow("PKZ")));
            }
            // Document path remote
            if (!materialsCursor.isNull(materialsCursor.getColumnIndexOrThrow("RUTA_REMOTA"))){
                assignedMaterial.setRutaDocumento(materialsCursor.getString(materialsCursor.getColumnIndexOrThrow("RUTA_REMOTA")));
            }
            // Precio
            if (!materialsCursor.isNull(materialsCursor.getColumnIndexOrThrow("PRECIO"))){
                // new BigDecimal(double) keeps the exact binary value of the stored double, not a
                // rounded decimal. 2.5 stays 2.5, while 0.1 becomes
                // 0.1000000000000000055511151231257827021181583404541015625.
                assignedMaterial.setPrecio(new BigDecimal(materialsCursor.getDouble(materialsCursor.getColumnIndexOrThrow("PRECIO"))));
            }
            // Imputacion
            CostesImputaciones expenseMaterialImputation = new CostesImputaciones();
            // ID_IMPUTACION, MATERIAL_SOURCE and ID_PROVEEDOR are read without null checks, so
            // each material row is expected to hold them. The selection only guarantees
            // PARTE_SOURCE.
            expenseMaterialImputation.setId(materialsCursor.getInt(materialsCursor.getColumnIndexOrThrow("ID_IMPUTACION")));
            assignedMaterial.setCostesImputaciones(expenseMaterialImputation);
            // Material asignado (foranea)
            CostesMateriales assignedMaterialEntity = new CostesMateriales();
            assignedMaterialEntity.setId(materialsCursor.getInt(materialsCursor.getColumnIndexOrThrow("MATERIAL_SOURCE")));
            assignedMaterial.setCostesMateriales(assignedMaterialEntity);
            // Parte de trabajo (foranea)
            CostesPartes workOrder = new CostesPartes();
            workOrder.setId(materialsCursor.getInt(materialsCursor.getColumnIndexOrThrow("PARTE_SOURCE")));
            assignedMaterial.setCostesPartes(workOrder);

            // Proveedor
            CostesProveedores supplier = new CostesProveedores();
            supplier.setId(materialsCursor.getInt(materialsCursor.getColumnIndexOrThrow("ID_PROVEEDOR")));
            assignedMaterial.setCostesProveedores(supplier);

            materialsInWO.add(assignedMaterial);
        } while(materialsCursor.moveToNext());

        return materialsInWO;
    }

    /**
     * Obtiene los Costes parte personal no guardados en servidor
     *
     * @param context Contexto de aplicación
     * @return Lista de objetos CostesPartePersonal o null
     */
    public static List<CostesPartePersonal> getUpdatedCostAssignedPersonnel(Context context) {

        // Assigned personnel wait for a remote work order id in PARTE_SOURCE, the same rule as
        // materials.
        String selectionPersonnel = "FLAG_DIRTY = ? AND PARTE_SOURCE IS NOT NULL";
        String[] args = {"1"};
        Cursor personnelCursor = context.getContentResolver().query(EPCTrackerContentProvider.CONTENT_URI_WORK_ORDER_ASSIGNED_PERSONNEL, null, selectionPersonnel, args, null);

        if (personnelCursor != null && personnelCursor.moveToFirst()) {
            List<CostesPartePersonal> personnelInWO = fillAssignedPersonnel(personnelCursor, context);
            personnelCursor.close();
            return personnelInWO;
        } else {
            if (personnelCursor != null) personnelCursor.close();
            return null;
        }
    }

    private static List<CostesPartePersonal> fillAssignedPersonnel(Cursor personnelCursor, Context context) {
        List<CostesPartePersonal> personnelInWO = new ArrayList<>();
        do{
            CostesPartePersonal assignedPersonnel = new CostesPartePersonal();

            // ID source (solo si no es nulo)
            if (!personnelCursor.isNull(personnelCursor.getColumnIndexOrThrow("SOURCE_ID"))){
                assignedPersonnel.setId(personnelCursor.getInt(personnelCursor.getColumnIndexOrThrow("SOURCE_ID")));
            }

            // ID local
            assignedPersonnel.setCodIdMovil(personnelCursor.getInt(personnelCursor.getColumnIndexOrThrow("_id")));
            // Borrado
            assignedPersonnel.setBorrado(personnelCursor.getInt(personnelCursor.getColumnIndexOrThrow("BORRADO")) == 1);

            // Cantidad
            if(!personnelCursor.isNull(personnelCursor.getColumnIndexOrThrow("CANTIDAD"))){
                // The three schedule forms are exclusive. A CANTIDAD value wins and no dates or
                // hours are read. Without it, a FECHA_INICIO value selects a date range. Without
                // either, the four morning and afternoon hour strings are copied as text, even
                // when they are NULL.
                assignedPersonnel.setCantidad(personnelCursor.getInt(personnelCursor.getColumnIndexOrThrow("CANTIDAD")));
            } else {
                // Fecha inicio
                // Devuelve la fecha de inicio tal y como lo mostraria la ui
                if (!personnelCursor.isNull(personnelCursor.getColumnIndexOrThrow("FECHA_INICIO"))){
                    SimpleDateFormat dateFormatter;
                    try {
                        // The pattern comes from a string resource and is read with the default
                        // locale, so how much of the time is dropped depends on that resource, not
                        // on this code.
                        dateFormatter = new SimpleDateFormat(context.getString(R.string.print_date_format_no_hours), Locale.getDefault());
                        // FECHA_INICIO holds epoch milliseconds. Formatting it and parsing it back
                        // with the same pattern drops every field the pattern does not print. With
                        // a day, month and year pattern, a start at 14:35 on a day becomes 00:00
                        // of that same day in the device's default time zone.
                        Date startParsed = dateFormatter.parse(dateFormatter.format(new Date(personnelCursor.getLong(personnelCursor.getColumnIndexOrThrow("FECHA_INICIO")))));
                        assignedPersonnel.setFechaInicio(startParsed);

                        // Fecha fin
                        // Devuelve la fecha de fin tal y como lo mostraria la ui
                        Date endParsed = dateFormatter.parse(dateFormatter.format(new Date(personnelCursor.getLong(personnelCursor.getColumnIndexOrThrow("FECHA_FIN")))));
                        // FECHA_FIN is read under the FECHA_INICIO check only, so both columns are
                        // expected to be filled together. It gets the same truncation as the start
                        // date.
                        assignedPersonnel.setFechaFin(endParsed);

                    } catch (ParseException e) {
                        // A parse failure is only logged. The start date may already be set while
                        // the end date stays unset, and the row is still added to the list.
                        e.printStackTrace();
                    }
                } else {
                    // Hora inicio mañana
                    assignedPersonnel.setHoraInicioManana(personnelCursor.getString(personnelCursor.getColumnIndexOrThrow("HORA_MANANA_INICIO")));
                    // Hora fin mañana
                    assignedPersonnel.setHoraFinManana(personnelCursor.getString(personnelCursor.getColumnIndexOrThrow("HORA_MANANA_FIN")));
                    // Hora inicio tarde
                    assignedPersonnel.setHoraInicioTarde(personnelCursor.getString(personnelCursor.getColumnIndexOrThrow("HORA_TARDE_INICIO")));
                    // Hora fin tarde
                    assignedPersonnel.setHoraFinTarde(personnelCursor.getString(personnelCursor.getColumnIndexOrThrow("HORA_TARDE_FIN")));
                }
            }
            // Albaran
            assignedPersonnel.setCodigoAlbaran(personnelCursor.getString(personnelCursor.getColumnIndexOrThrow("ALBARAN")));
            // Comentario
            if (!personnelCursor.isNull(personnelCursor.getColumnIndexOrThrow("COMENTARIO"))){
                assignedPersonnel.setComentario(personnelCursor.getString(personnelCursor.getColumnIndexOrThrow("COMENTARIO")));
            }
            // PKZ
            if (!personnelCursor.isNull(personnelCursor.getColumnIndexOrThrow("PKZ"))){
                assignedPersonnel.setPkz(personnelCursor.getString(personnelCursor.getColumnIndexOrThrow("PKZ")));
            }
            // Document path remote
            if (!personnelCursor.isNull(personnelCursor.getColumnIndexOrThrow("RUTA_REMOTA"))){
                assignedPersonnel.setRutaDocumento(personnelCursor.getString(personnelCursor.getColumnIndexOrThrow("RUTA_REMOTA")));
            }
            // Precio
            if (!personnelCursor.isNull(personnelCursor.getColumnIndexOrThrow("PRECIO"))){
                // Same exact-double conversion as for materials: the price carries the full binary
                // expansion of the stored value.
                assignedPersonnel.setPrecio(new BigDecimal(personnelCursor.getDouble(personnelCursor.getColumnIndexOrThrow("PRECIO"))));
            }
            // Imputacion
            CostesImputaciones expensePersonnelImputation = new CostesImputaciones();
            expensePersonnelImputation.setId(personnelCursor.getInt(personnelCursor.getColumnIndexOrThrow("ID_IMPUTACION")));
            assignedPersonnel.setCostesImputaciones(expensePersonnelImputation);
            // Personal asignado (foranea)
            CostesPersonal assignedPersonnelEntity = new CostesPersonal();
            assignedPersonnelEntity.setId(personnelCursor.getInt(personnelCursor.getColumnIndexOrThrow("MAQUINARIA_SOURCE")));
            assignedPersonnel.setCostesPersonal(assignedPersonnelEntity);
            // Parte de trabajo (foranea)
            CostesPartes workOrder = new CostesPartes();
            // PARTE_SOURCE is non-null here because the selection requires it.
            workOrder.setId(personnelCursor.getInt(personnelCursor.getColumnIndexOrThrow("PARTE_SOURCE")));
            assignedPersonnel.setCostesPartes(workOrder);
            personnelInWO.add(assignedPersonnel);
        } while(personnelCursor.moveToNext());

        return personnelInWO;
    }

    /**
     * Obtiene los Costes parte maquinaria no guardados en servidor
     *
     * @param context Contexto de aplicación
     * @return Lista de objetos CostesParteMaquinaria o null
     */
    public static List<CostesParteMaquinaria> getUpdatedCostAssignedMachinery(Context context) {

        // Assigned machinery waits for a remote work order id in PARTE_SOURCE, the same rule as
        // materials and personnel.
        String selectionMachinery = "FLAG_DIRTY = ? AND PARTE_SOURCE IS NOT NULL";
        String[] args = {"1"};
        Cursor machineryCursor = context.getContentResolver().query(EPCTrackerContentProvider.CONTENT_URI_WORK_ORDER_ASSIGNED_MACHINERY, null, selectionMachinery, args, null);

        if (machineryCursor != null && machineryCursor.moveToFirst()) {
            List<CostesParteMaquinaria> machineryInWO = fillAssignedMachinery(machineryCursor, context);
            machineryCursor.close();
            return machineryInWO;
        } else {
            if (machineryCursor != null) machineryCursor.close();
            return null;
        }
    }

    private static List<CostesParteMaquinaria> fillAssignedMachinery(Cursor machineryCursor, Context context) {
        List<CostesParteMaquinaria> machineryInWO = new ArrayList<>();
        do{
            CostesParteMaquinaria assignedMachinery = new CostesParteMaquinaria();

            // ID local
            assignedMachinery.setCodIdMovil(machineryCursor.getInt(machineryCursor.getColumnIndexOrThrow("_id")));

            // ID source (solo si no es nulo)
            if (!machineryCursor.isNull(machineryCursor.getColumnIndexOrThrow("SOURCE_ID"))){
                assignedMachinery.setId(machineryCursor.getInt(machineryCursor.getColumnIndexOrThrow("SOURCE_ID")));
            }

            // Borrado
            assignedMachinery.setBorrado(machineryCursor.getInt(machineryCursor.getColumnIndexOrThrow("BORRADO")) == 1);

            // Cantidad
            if(!machineryCursor.isNull(machineryCursor.getColumnIndexOrThrow("CANTIDAD"))){
                // Same three exclusive forms as the personnel rows: quantity first, then a date
                // range, then the four hour strings.
                assignedMachinery.setCantidad(machineryCursor.getInt(machineryCursor.getColumnIndexOrThrow("CANTIDAD")));
            } else {
                // Fecha inicio
                // Devuelve la fecha de inicio tal y como lo mostraria la ui
                if (!machineryCursor.isNull(machineryCursor.getColumnIndexOrThrow("FECHA_INICIO"))){
                    SimpleDateFormat dateFormatter;
                    try {
                        dateFormatter = new SimpleDateFormat(context.getString(R.string.print_date_format_no_hours), Locale.getDefault());
                        // Same truncation as for personnel: the stored milliseconds are cut down
                        // to what the resource pattern prints, in the default time zone.
                        Date startParsed = dateFormatter.parse(dateFormatter.format(new Date(machineryCursor.getLong(machineryCursor.getColumnIndexOrThrow("FECHA_INICIO")))));
                        assignedMachinery.setFechaInicio(startParsed);

                        // Fecha fin
                        // Devuelve la fecha de fin tal y como lo mostraria la ui
                        Date endParsed = dateFormatter.parse(dateFormatter.format(new Date(machineryCursor.getLong(machineryCursor.getColumnIndexOrThrow("FECHA_FIN")))));
                        assignedMachinery.setFechaFin(endParsed);

                    } catch (ParseException e) {
                        // As with personnel, a failure here is only logged and the row is still
                        // sent, possibly with a start date but no end date.
                        e.printStackTrace();
                    }
                } else {
                    // Hora inicio mañana
                    assignedMachinery.setHoraInicioManana(machineryCursor.getString(machineryCursor.getColumnIndexOrThrow("HORA_MANANA_INICIO")));
                    // Hora fin mañana
                    assignedMachinery.setHoraFinManana(machineryCursor.getString(machineryCursor.getColumnIndexOrThrow("HORA_MANANA_FIN")));
                    // Hora inicio tarde
                    assignedMachinery.setHoraInicioTarde(machineryCursor.getString(machineryCursor.getColumnIndexOrThrow("HORA_TARDE_INICIO")));
                    // Hora fin tarde
                    assignedMachinery.setHoraFinTarde(machineryCursor.getString(machineryCursor.getColumnIndexOrThrow("HORA_TARDE_FIN")));
                }
            }
            // Albaran
            assignedMachinery.setCodigoAlbaran(machineryCursor.getString(machineryCursor.getColumnIndexOrThrow("ALBARAN")));
            // Comentario
            if (!machineryCursor.isNull(machineryCursor.getColumnIndexOrThrow("COMENTARIO"))){
                assignedMachinery.setComentario(machineryCursor.getString(machineryCursor.getColumnIndexOrThrow("COMENTARIO")));
            }
            // PKZ
            if (!machineryCursor.isNull(machineryCursor.getColumnIndexOrThrow("PKZ"))){
                assignedMachinery.setPkz(machineryCursor.getString(machineryCursor.getColumnIndexOrThrow("PKZ")));
            }
            // Document path remote
            if (!machineryCursor.isNull(machineryCursor.getColumnIndexOrThrow("RUTA_REMOTA"))){
                assignedMachinery.setRutaDocumento(machineryCursor.getString(machineryCursor.getColumnIndexOrThrow("RUTA_REMOTA")));
            }
            // Precio
            if (!machineryCursor.isNull(machineryCursor.getColumnIndexOrThrow("PRECIO"))){
                // Same exact-double conversion as for materials and personnel.
                assignedMachinery.setPrecio(new BigDecimal(machineryCursor.getDouble(machineryCursor.getColumnIndexOrThrow("PRECIO"))));
            }
            // Imputacion
            CostesImputaciones expenseMachineryImputation = new CostesImputaciones();
            expenseMachineryImputation.setId(machineryCursor.getInt(machineryCursor.getColumnIndexOrThrow("ID_IMPUTACION")));
            assignedMachinery.setCostesImputaciones(expenseMachineryImputation);
            // Maquinaria asignada (foranea)
            CostesMaquinaria assignedMachineryEntity = new CostesMaquinaria();
            assignedMachineryEntity.setId(machineryCursor.getInt(machineryCursor.getColumnIndexOrThrow("MAQUINARIA_SOURCE")));
            assignedMachinery.setCostesMaquinaria(assignedMachineryEntity);
            // Parte de trabajo (foranea)
            CostesPartes workOrder = new CostesPartes();
            // PARTE_SOURCE is non-null here because the selection requires it.
            workOrder.setId(machineryCursor.getInt(machineryCursor.getColumnIndexOrThrow("PARTE_SOURCE")));
            assignedMachinery.setCostesPartes(workOrder);
            machineryInWO.add(assignedMachinery);
        } while(machineryCursor.moveToNext());

        return machineryInWO;
    }

    /**
     * Obtiene los Costes Firmantes no firmados en el servidor
     *
     * @param context Contexto de aplicación
     * @return Lista de objetos CostesFirmantesPartes o null
     */
    public static List<CostesFirmantesPartes> getUpdatedWOSignatures(Context context) {

        // A signature needs a PARTE value, which becomes the id of the work order reference below.
        String selectionSignature = "FLAG_DIRTY = ? AND PARTE IS NOT NULL";
        String[] args = {"1"};
        Cursor signatureCursor = context.getContentResolver().query(EPCTrackerContentProvider.CONTENT_URI_WORK_ORDER_PENDING_SIGNATURES, null, selectionSignature, args, null);

        if (signatureCursor != null && signatureCursor.moveToFirst()) {
            List<CostesFirmantesPartes> signatureParticipantsInWO = fillSignParticipants(signatureCursor);
            signatureCursor.close();
            return signatureParticipantsInWO;
        } else {
            if (signatureCursor != null) signatureCursor.close();
            return null;
        }
    }

    private static List<CostesFirmantesPartes> fillSignParticipants(Cursor signatureCursor) {
        List<CostesFirmantesPartes> signatureParticipantsInWO = new ArrayList<>();

        do{
            CostesFirmantesPartes woSignatureParticipants = new CostesFirmantesPartes();

            // Borrado
            woSignatureParticipants.setBorrado(signatureCursor.getInt(signatureCursor.getColumnIndexOrThrow("BORRADO")) == 1);
            // FIRMADO and BORRADO count as true only when they hold 1. Any other value is sent as
            // false.
            woSignatureParticipants.setFirmado(signatureCursor.getInt(signatureCursor.getColumnIndexOrThrow("FIRMADO")) == 1);
            // ID source
            if (!signatureCursor.isNull(signatureCursor.getColumnIndexOrThrow("SOURCE_ID"))){
                // The remote id is set only when SOURCE_ID is non-null. The local _id is always
                // sent as codIdMovil.
                woSignatureParticipants.setId(signatureCursor.getInt(signatureCursor.getColumnIndexOrThrow("SOURCE_ID")));
            }
            // ID local
            woSignatureParticipants.setCodIdMovil(signatureCursor.getInt(signatureCursor.getColumnIndexOrThrow("_id")));

            // Parte de trabajo (foranea)
            CostesPartes workOrder = new CostesPartes();
            workOrder.setId(signatureCursor.getInt(signatureCursor.getColumnIndexOrThrow("PARTE")));
            woSignatureParticipants.setCostesPartes(workOrder);
            // Usuario (foranea)
            Usuario signUser = new Usuario();
            signUser.setIdUsuario(signatureCursor.getLong(signatureCursor.getColumnIndexOrThrow("FIRMADOR")));
            woSignatureParticipants.setUsuario(signUser);

            signatureParticipantsInWO.add(woSignatureParticipants);
        } while(signatureCursor.moveToNext());
        return signatureParticipantsInWO;
    }

    /**
     * Obtiene los Costes parte no guardados en servidor
     *
     * @param context Contexto de aplicación
     * @return Lista de objetos CostesPartes o null
     */
    public static List<CostesPartes> getUpdatedWorkOrders(Context context) {
        // Work orders have no extra filter: every dirty one is sent, with or without a remote id.
        String workOrdersDirtySelection = "FLAG_DIRTY = ?";
        String[] workOrdersArgs = {"1"};
        Cursor workOrdersCursor = context.getContentResolver().query(EPCTrackerContentProvider.CONTENT_URI_WORK_ORDERS, null, workOrdersDirtySelection, workOrdersArgs, null);

        if (workOrdersCursor != null && workOrdersCursor.moveToFirst()) {
            List<CostesPartes> workorderResults = fillWorkOrders(workOrdersCursor, context);
            workOrdersCursor.close();
            return workorderResults;
        } else {
            if (workOrdersCursor != null) workOrdersCursor.close();
            return null;
        }
    }

    private static List<CostesPartes> fillWorkOrders(Cursor workOrdersCursor, Context context) {
        List<CostesPartes> results = new ArrayList<>();
        do{
            CostesPartes workOrder = new CostesPartes();
            // ID source (si no es nula)
            if (!workOrdersCursor.isNull(workOrdersCursor.getColumnIndexOrThrow("SOURCE_ID"))){
                // Rows without SOURCE_ID leave the id unset and are identified only by _id as
                // codIdMovil.
                workOrder.setId(workOrdersCursor.getInt(workOrdersCursor.getColumnIndexOrThrow("SOURCE_ID")));
            }
            // Borrado
            workOrder.setBorrado(workOrdersCursor.getInt(workOrdersCursor.getColumnIndexOrThrow("BORRADO")) == 1);
            // Firmado
            workOrder.setFirmado(workOrdersCursor.getInt(workOrdersCursor.getColumnIndexOrThrow("FIRMADO")) == 1);
            // Finalizado
            workOrder.setFinalizado(workOrdersCursor.getInt(workOrdersCursor.getColumnIndexOrThrow("FINALIZADO")) == 1);
            // ID local
            workOrder.setCodIdMovil(workOrdersCursor.getInt(workOrdersCursor.getColumnIndexOrThrow("_id")));
            // Fecha
            workOrder.setFecha(new Date(workOrdersCursor.getLong(workOrdersCursor.getColumnIndexOrThrow("FECHA_FIN"))));
            // Usuario (foranea)
            Usuario workOrderUser = new Usuario();
            // The order date set just above comes from FECHA_FIN. RESPONSABLE, DEPARTAMENTO and
            // ID_PROYECTO are read without null checks, so each work order row is expected to hold
            // them.
            workOrderUser.setIdUsuario(workOrdersCursor.getLong(workOrdersCursor.getColumnIndexOrThrow("RESPONSABLE")));
            workOrder.setUsuario(workOrderUser);
            // Departamento (foranea)
            Departamento workOrderDepartment = new Departamento();
            workOrderDepartment.setCodDepartamento(workOrdersCursor.getInt(workOrdersCursor.getColumnIndexOrThrow("DEPARTAMENTO")));
            workOrder.setDepartamento(workOrderDepartment);
            // Proyecto (foranea)
            Proyecto workOrderProject = new Proyecto();
            workOrderProject.setCodProyecto(workOrdersCursor.getInt(workOrdersCursor.getColumnIndexOrThrow("ID_PROYECTO")));
            workOrder.setProyecto(workOrderProject);

            results.add(workOrder);
        } while(workOrdersCursor.moveToNext());
        return results;
    }

    /**
     * Convierte los documentos mutimedia de actividad obtenidos de la bd local a objetos Documentomultimediaactividad
     *
     * @param activityDocumentsCursor Cursor devuelto por el provider
     * @param context Contexto de aplicación
     * @return Lista de documentos multimedia de actividad
     */
    private static List<Documentomultimediaactividad> fillActivityDocuments(Cursor activityDocumentsCursor, Context context) {
        // A null cursor yields null here. The only caller in this class checks for null before
        // calling, so this guard is never reached from it.
        if (activityDocumentsCursor == null) return null;
        List<Documentomultimediaactividad> updatedActivityDocuments = new ArrayList<>();

        // The caller has already moved to the first row. Moving there again is harmless, and the
        // loop starts from the first row.
        activityDocumentsCursor.moveToFirst();
        do {
            Documentomultimediaactividad activityDocument = new Documentomultimediaactividad();

            // No se añade el documento si no tiene asignada una actividad
            if (!activityDocumentsCursor.isNull(activityDocumentsCursor.getColumnIndexOrThrow("CODACTIVIDADASOCIADASOURCE"))) {
                // Actividad asociada
                Long idAssociatedActivity = activityDocumentsCursor.getLong(activityDocumentsCursor.getColumnIndexOrThrow("CODACTIVIDADASOCIADASOURCE"));
                // The selection already requires CODACTIVIDADASOCIADASOURCE, but the check above
                // still skips any row without it. The list can therefore come back empty rather
                // than null.
                Actividad associatedActivity = new Actividad();
                associatedActivity.setCodActividad(idAssociatedActivity);
                activityDocument.setActividad(associatedActivity);

                // ID remoto (solo si no existe no se incluye)
                if (!activityDocumentsCursor.isNull(activityDocumentsCursor.getColumnIndexOrThrow("SOURCEID"))){
                    activityDocument.setCodDocumento(activityDocumentsCursor.getLong(activityDocumentsCursor.getColumnIndexOrThrow("SOURCEID")));
                }
                // Fecha creación (solo si no es null)
                if (!activityDocumentsCursor.isNull(activityDocumentsCursor.getColumnIndexOrThrow("FECHADOCUMENTO"))) {
                    // FECHADOCUMENTO is stored as text and is turned into a Date by
                    // DateFormat.getDate using the context.
                    activityDocument.setFechaCreacion(DateFormat.getDate(context, activityDocumentsCursor.getString(activityDocumentsCursor.getColumnIndexOrThrow("FECHADOCUMENTO"))));
                }
                // Borrado (solo si no es null)
                if (!activityDocumentsCursor.isNull(activityDocumentsCursor.getColumnIndexOrThrow("DOCUBORRADO"))) {
                    activityDocument.setBorrado(activityDocumentsCursor.getInt(activityDocumentsCursor.getColumnIndexOrThrow("DOCUBORRADO")) == 1);
                }
                // ID local (solo si no es nulo)
                if (!activityDocumentsCursor.isNull(activityDocumentsCursor.getColumnIndexOrThrow("_id"))) {
                    activityDocument.setCodDocumentoMovil(activityDocumentsCursor.getLong(activityDocumentsCursor.getColumnIndexOrThrow("_id")));
                }
                // Nombre (solo si no es nulo)
                if (!activityDocumentsCursor.isNull(activityDocumentsCursor.getColumnIndexOrThrow("RUTAPREVIEWDOCUMENTO"))) {
                    activityDocument.setNombreDocumento(activityDocumentsCursor.getString(activityDocumentsCursor.getColumnIndexOrThrow("RUTAPREVIEWDOCUMENTO")));
                }
                // Ruta remota (solo si no es nula)
                if (!activityDocumentsCursor.isNull(activityDocumentsCursor.getColumnIndexOrThrow("RUTAREMOTA"))) {
                    activityDocument.setRutaDocumento(activityDocumentsCursor.getString(activityDocumentsCursor.getColumnIndexOrThrow("RUTAREMOTA")));
                }
                // Versión (solo si no está vacía)
                if (!activityDocumentsCursor.isNull(activityDocumentsCursor.getColumnIndexOrThrow("VERSIONDOCUMENTO"))) {
                    activityDocument.setVersion(activityDocumentsCursor.getInt(activityDocumentsCursor.getColumnIndexOrThrow("VERSIONDOCUMENTO")));
                }
                // Fuente del documento (web o android)
                if (!activityDocumentsCursor.isNull(activityDocumentsCursor.getColumnIndexOrThrow("FUENTEDOCUMENTO"))) {
                    // FUENTEDOCUMENTO 1 marks a web upload, and any other number means Android. A
                    // NULL leaves subidoEnWeb at its default.
                    if (activityDocumentsCursor.getInt(activityDocumentsCursor.getColumnIndexOrThrow("FUENTEDOCUMENTO")) == 1) {
                        // Si se creo desde web
                        activityDocument.setSubidoEnWeb(true);
                    } else {
                        // Si se creo desde android
                        activityDocument.setSubidoEnWeb(false);
                    }
                }
                // Etiqueta (solo si no es null)
                if (!activityDocumentsCursor.isNull(activityDocumentsCursor.getColumnIndexOrThrow("ETIQUETADOCUMENTO"))) {
                    Etiquetadocumentosproyecto etiquetadocumentosproyecto = new Etiquetadocumentosproyecto();
                    etiquetadocumentosproyecto.setCodEtiqueta(activityDocumentsCursor.getLong(activityDocumentsCursor.getColumnIndexOrThrow("ETIQUETADOCUMENTO")));
                    activityDocument.setEtiquetadocumentosproyecto(etiquetadocumentosproyecto);
                } else {
                    // The tag is always assigned, null when the column is NULL, so the object
                    // states the absence of a tag explicitly.
                    activityDocument.setEtiquetadocumentosproyecto(null);
                }
                // Autor (solo si no es nulo)
                if (!activityDocumentsCursor.isNull(activityDocumentsCursor.getColumnIndexOrThrow("AUTORDOCUMENTO"))) {
                    Usuario usuarioByCodUsuarioCreador = new Usuario();
                    usuarioByCodUsuarioCreador.setIdUsuario(activityDocumentsCursor.getLong(activityDocumentsCursor.getColumnIndexOrThrow("AUTORDOCUMENTO")));
                    activityDocument.setUsuario(usuarioByCodUsuarioCreador);
                }
                // Only rows that passed the activity check reach the list.
                updatedActivityDocuments.add(activityDocument);
            }
        } while (activityDocumentsCursor.moveToNext());

        return updatedActivityDocuments;
    }

    /**
     * Convierte los comentarios de actividad obtenidos de la bd local a objetos Comentariosactividad
     *
     * @param activityCommentsCursor Cursor devuelto por el provider
     * @return Lista de comentarios de actividad o null
     */
    private static List<Comentariosactividad> fillActivityComments(Cursor activityCommentsCursor) {
        if (activityCommentsCursor == null) return null;
        List<Comentariosactividad> updatedActivityComments = new ArrayList<>();

        activityCommentsCursor.moveToFirst();
        do {
            Comentariosactividad activityComment = new Comentariosactividad();

            // Actividad asociada
            if (!activityCommentsCursor.isNull(activityCommentsCursor.getColumnIndexOrThrow(DBActivityComment.COLUMN_ACTIVITY_COMMENT_ASSOCIATED_ACTIVITY))) {
                Long idAssociatedActivity = activityCommentsCursor.getLong(activityCommentsCursor.getColumnIndexOrThrow(DBActivityComment.COLUMN_ACTIVITY_COMMENT_ASSOCIATED_ACTIVITY));
                Actividad associatedActivity = new Actividad();
                associatedActivity.setCodActividad(idAssociatedActivity);
                activityComment.setActividad(associatedActivity);
            }
            // Usuario asociado
            if (!activityCommentsCursor.isNull(activityCommentsCursor.getColumnIndexOrThrow(DBActivityComment.COLUMN_ACTIVITY_COMMENT_ASSOCIATED_USER))) {
                Long idUserAssociated = activityCommentsCursor.getLong(activityCommentsCursor.getColumnIndexOrThrow(DBActivityComment.COLUMN_ACTIVITY_COMMENT_ASSOCIATED_USER));
                Usuario userAssociated = new Usuario();
                userAssociated.setIdUsuario(idUserAssociated);
                activityComment.setUsuarioByCodUsuario(userAssociated);
            }
            // Usuario resolviendo la interacción
            if (!activityCommentsCursor.isNull(activityCommentsCursor.getColumnIndexOrThrow(DBActivityComment.COLUMN_ACTIVITY_COMMENT_RESOLVING_USER))) {
                Long idUserResolvingInteraction = activityCommentsCursor.getLong(activityCommentsCursor.getColumnIndexOrThrow(DBActivityComment.COLUMN_ACTIVITY_COMMENT_RESOLVING_USER));
                Usuario userResolving = new Usuario();
                userResolving.setIdUsuario(idUserResolvingInteraction);
                activityComment.setUsuarioByCodUsuarioResuelto(userResolving);
            }
            // Comentario
            if (!activityCommentsCursor.isNull(activityCommentsCursor.getColumnIndexOrThrow(DBActivityComment.COLUMN_ACTIVITY_COMMENT_CONTENT))) {
                activityComment.setComentario(activityCommentsCursor.getString(activityCommentsCursor.getColumnIndexOrThrow(DBActivityComment.COLUMN_ACTIVITY_COMMENT_CONTENT)));
            }
            // ID local
            if (!activityCommentsCursor.isNull(activityCommentsCursor.getColumnIndexOrThrow(DBActivityComment.COLUMN_ACTIVITY_COMMENT_ID))) {
                activityComment.setCodComentarioMovil(activityCommentsCursor.getLong(activityCommentsCursor.getColumnIndexOrThrow(DBActivityComment.COLUMN_ACTIVITY_COMMENT_ID)));
            }
            // ID remoto
            if (!activityCommentsCursor.isNull(activityCommentsCursor.getColumnIndexOrThrow(DBActivityComment.COLUMN_ACTIVITY_COMMENT_SOURCE_ID))) {
                activityComment.setCodComentario(activityCommentsCursor.getLong(activityCommentsCursor.getColumnIndexOrThrow(DBActivityComment.COLUMN_ACTIVITY_COMMENT_SOURCE_ID)));
            }
            // Es html
            if (!activityCommentsCursor.isNull(activityCommentsCursor.getColumnIndexOrThrow(DBActivityComment.COLUMN_ACTIVITY_COMMENT_IS_HTML))) {
                // Flags are set only when the column is non-null. 1 means true and any other value
                // means false.
                activityComment.setEsHtml(activityCommentsCursor.getInt(activityCommentsCursor.getColumnIndexOrThrow(DBActivityComment.COLUMN_ACTIVITY_COMMENT_IS_HTML)) == 1);
            }
            // Borrado
            if (!activityCommentsCursor.isNull(activityCommentsCursor.getColumnIndexOrThrow(DBActivityComment.COLUMN_ACTIVITY_COMMENT_DELETED))) {
                activityComment.setBorrado(activityCommentsCursor.getInt(activityCommentsCursor.getColumnIndexOrThrow(DBActivityComment.COLUMN_ACTIVITY_COMMENT_DELETED)) == 1);
            }
            // Etiqueta proyecto
            if (!activityCommentsCursor.isNull(activityCommentsCursor.getColumnIndexOrThrow(DBActivityComment.COLUMN_ACTIVITY_COMMENT_TAG))) {
                Etiquetadocumentosproyecto etiquetadocumentosproyecto = new Etiquetadocumentosproyecto();
                etiquetadocumentosproyecto.setCodEtiqueta(activityCommentsCursor.getLong(activityCommentsCursor.getColumnIndexOrThrow(DBActivityComment.COLUMN_ACTIVITY_COMMENT_TAG)));
                activityComment.setEtiquetadocumentosproyecto(etiquetadocumentosproyecto);
            } else {
                // The tag is always assigned, null when the column is NULL.
                activityComment.setEtiquetadocumentosproyecto(null);
            }
            updatedActivityComments.add(activityComment);
        } while (activityCommentsCursor.moveToNext());

        return updatedActivityComments;
    }

    /**
     * Convierte los comentarios de incidencia obtenidos de la bd local a objetos Comentariosincidencia
     *
     * @param incidentCommentsCursor Cursor devuelto por el provider
     * @return Lista de comentarios de incidencia o null
     */
    private static List<Comentariosincidencia> fillIncidentComments(Cursor incidentCommentsCursor) {
        if (incidentCommentsCursor == null) return null;
        List<Comentariosincidencia> updatedIncidentComments = new ArrayList<>();

        incidentCommentsCursor.moveToFirst();
        do {
            Comentariosincidencia incidentComment = new Comentariosincidencia();

            // Incidencia asociada
            if (!incidentCommentsCursor.isNull(incidentCommentsCursor.getColumnIndexOrThrow("CODINCIDENCIAASOCIADA_SOURCEID"))) {
                // This reads the same column the selection requires, so the check always passes
                // for rows from getUpdatedIncidentComments.
                Long idAssociatedIncidence = incidentCommentsCursor.getLong(incidentCommentsCursor.getColumnIndexOrThrow("CODINCIDENCIAASOCIADA_SOURCEID"));
                Incidencia associatedIncidence = new Incidencia();
                associatedIncidence.setCodIncidencia(idAssociatedIncidence);
                incidentComment.setIncidencia(associatedIncidence);
            }
            // Usuario asociado
            if (!incidentCommentsCursor.isNull(incidentCommentsCursor.getColumnIndexOrThrow(DBIncidenceComment.COLUMN_INCIDENCE_COMMENT_ASSOCIATED_USER))) {
                Long idUserAssociated = incidentCommentsCursor.getLong(incidentCommentsCursor.getColumnIndexOrThrow(DBIncidenceComment.COLUMN_INCIDENCE_COMMENT_ASSOCIATED_USER));
                Usuario userAssociated = new Usuario();
                userAssociated.setIdUsuario(idUserAssociated);
                incidentComment.setUsuarioByCodUsuario(userAssociated);
            }
            // Usuario resolviendo la interacción
            if (!incidentCommentsCursor.isNull(incidentCommentsCursor.getColumnIndexOrThrow(DBIncidenceComment.COLUMN_INCIDENCE_COMMENT_RESOLVING_USER))) {
                Long idUserResolvingInteraction = incidentCommentsCursor.getLong(incidentCommentsCursor.getColumnIndexOrThrow(DBIncidenceComment.COLUMN_INCIDENCE_COMMENT_RESOLVING_USER));
                Usuario userResolving = new Usuario();
                userResolving.setIdUsuario(idUserResolvingInteraction);
                incidentComment.setUsuarioByCodUsuarioResuelto(userResolving);
            }
            // Comentario
            if (!incidentCommentsCursor.isNull(incidentCommentsCursor.getColumnIndexOrThrow(DBIncidenceComment.COLUMN_INCIDENCE_COMMENT_CONTENT))) {
                incidentComment.setComentario(incidentCommentsCursor.getString(incidentCommentsCursor.getColumnIndexOrThrow(DBIncidenceComment.COLUMN_INCIDENCE_COMMENT_CONTENT)));
            }
            // ID local
            if (!incidentCommentsCursor.isNull(incidentCommentsCursor.getColumnIndexOrThrow(DBIncidenceComment.COLUMN_INCIDENCE_COMMENT_ID))) {
                incidentComment.setCodComentarioMovil(incidentCommentsCursor.getLong(incidentCommentsCursor.getColumnIndexOrThrow(DBIncidenceComment.COLUMN_INCIDENCE_COMMENT_ID)));
            }
            // ID remoto
            if (!incidentCommentsCursor.isNull(incidentCommentsCursor.getColumnIndexOrThrow(DBIncidenceComment.COLUMN_INCIDENCE_COMMENT_SOURCE_ID))) {
                incidentComment.setCodComentario(incidentCommentsCursor.getLong(incidentCommentsCursor.getColumnIndexOrThrow(DBIncidenceComment.COLUMN_INCIDENCE_COMMENT_SOURCE_ID)));
            }
            // Es html
            if (!incidentCommentsCursor.isNull(incidentCommentsCursor.getColumnIndexOrThrow(DBIncidenceComment.COLUMN_INCIDENCE_COMMENT_IS_HTML))) {
                // Flags are set only when the column is non-null. 1 means true and any other value
                // means false.
                incidentComment.setEsHtml(incidentCommentsCursor.getInt(incidentCommentsCursor.getColumnIndexOrThrow(DBIncidenceComment.COLUMN_INCIDENCE_COMMENT_IS_HTML)) == 1);
            }
            // Borrado
            if (!incidentCommentsCursor.isNull(incidentCommentsCursor.getColumnIndexOrThrow(DBIncidenceComment.COLUMN_INCIDENCE_COMMENT_DELETED))) {
                incidentComment.setBorrado(incidentCommentsCursor.getInt(incidentCommentsCursor.getColumnIndexOrThrow(DBIncidenceComment.COLUMN_INCIDENCE_COMMENT_DELETED)) == 1);
            }
            // Etiqueta proyecto
            if (!incidentCommentsCursor.isNull(incidentCommentsCursor.getColumnIndexOrThrow(DBIncidenceComment.COLUMN_INCIDENCE_COMMENT_TAG))) {
                Etiquetadocumentosproyecto etiquetadocumentosproyecto = new Etiquetadocumentosproyecto();
                etiquetadocumentosproyecto.setCodEtiqueta(incidentCommentsCursor.getLong(incidentCommentsCursor.getColumnIndexOrThrow(DBIncidenceComment.COLUMN_INCIDENCE_COMMENT_TAG)));
                incidentComment.setEtiquetadocumentosproyecto(etiquetadocumentosproyecto);
            } else {
                // The tag is always assigned, null when the column is NULL.
                incidentComment.setEtiquetadocumentosproyecto(null);
            }
            updatedIncidentComments.add(incidentComment);
        } while (incidentCommentsCursor.moveToNext());

        return updatedIncidentComments;
    }

    /**
     * Convierte los documentos mutimedia de incidencia obtenidos de la bd local a objetos Documentomultimediaincidencia
     *
     * @param incidentDocumentsCursor Cursor devuelto por el provider
     * @param context Contexto de aplicación
     * @return Lista de documentos multimedia de incidencia
     */
    private static List<Documentomultimediaincidencia> fillIncidentDocuments(Cursor incidentDocumentsCursor, Context context) {
        if (incidentDocumentsCursor == null) return null;
        List<Documentomultimediaincidencia> updatedIncidentDocuments = new ArrayList<>();

        incidentDocumentsCursor.moveToFirst();
        do {
            Documentomultimediaincidencia incidentDocument = new Documentomultimediaincidencia();

            // Incidencia asociada (ID local)
            if (!incidentDocumentsCursor.isNull(incidentDocumentsCursor.getColumnIndexOrThrow("CODINCIDENCIAASOCIADA"))) {
                Long idAssociatedIncident = incidentDocumentsCursor.getLong(incidentDocumentsCursor.getColumnIndexOrThrow("CODINCIDENCIAASOCIADA"));
                Incidencia associatedIncident = new Incidencia();
                associatedIncident.setCodIncidenciaMovil(idAssociatedIncident);
                // The URI is built for every row that has a local incident, but it is only queried
                // below when the remote id is missing.
                Uri uriAssociatedIncidenceId = ContentUris.withAppendedId(EPCTrackerContentProvider.CONTENT_URI_INCIDENCE_ID, idAssociatedIncident);
                // The incident table is queried by local id only when this document row has no
                // remote incident id, to fetch that incident's SOURCEID. If the incident row is
                // not found, the remote code stays unset and the reference carries only the mobile
                // code.
                if (incidentDocumentsCursor.isNull(incidentDocumentsCursor.getColumnIndexOrThrow("CODINCIDENCIAASOCIADASOURCE"))) {
                    // Si no conocemos incidencia remota intentaremos obtenerlo de la base de datos local
                    Cursor idealSourceIdAssociatedIncident = context.getContentResolver().query(uriAssociatedIncidenceId, null, null, null, null);
                    if (idealSourceIdAssociatedIncident != null) {
                        if (idealSourceIdAssociatedIncident.moveToFirst()) {
                            associatedIncident.setCodIncidencia(idealSourceIdAssociatedIncident.getLong(idealSourceIdAssociatedIncident.getColumnIndexOrThrow("SOURCEID")));
                        }
                        // This second cursor is opened and closed once per document row, inside
                        // the loop, so none outlives the row that needed it.
                        idealSourceIdAssociatedIncident.close();
                    }
                }
                // The reference is attached here only when the local incident column is set. The
                // block below can still attach one from the remote column alone.
                incidentDocument.setIncidencia(associatedIncident);
            }

            // Incidencia asociada (ID remoto)
            if (!incidentDocumentsCursor.isNull(incidentDocumentsCursor.getColumnIndexOrThrow("CODINCIDENCIAASOCIADASOURCE"))) {
                // Reuses the Incidencia built from the local id when there is one, so a single
                // object ends up holding both the mobile code and the remote code. The remote
                // column always overwrites whatever the lookup above found.
                Incidencia associatedIncident = incidentDocument.getIncidencia() == null ? new Incidencia() : incidentDocument.getIncidencia();
                associatedIncident.setCodIncidencia(incidentDocumentsCursor.getLong(incidentDocumentsCursor.getColumnIndexOrThrow("CODINCIDENCIAASOCIADASOURCE")));
                incidentDocument.setIncidencia(associatedIncident);
            }

            // Fecha creación (solo si no es null)
            if (!incidentDocumentsCursor.isNull(incidentDocumentsCursor.getColumnIndexOrThrow("FECHADOCUMENTO"))) {
                // FECHADOCUMENTO is text that DateFormat.getDate turns into a Date.
                incidentDocument.setFechaCreacion(DateFormat.getDate(context, incidentDocumentsCursor.getString(incidentDocumentsCursor.getColumnIndexOrThrow("FECHADOCUMENTO"))));
            }
            // Borrado (solo si no es null)
            if (!incidentDocumentsCursor.isNull(incidentDocumentsCursor.getColumnIndexOrThrow("DOCUBORRADO"))) {
                incidentDocument.setBorrado(incidentDocumentsCursor.getInt(incidentDocumentsCursor.getColumnIndexOrThrow("DOCUBORRADO")) == 1);
            }
            // ID local (solo si no es nulo)
            if (!incidentDocumentsCursor.isNull(incidentDocumentsCursor.getColumnIndexOrThrow("_id"))) {
                incidentDocument.setCodDocumentoMovil(incidentDocumentsCursor.getLong(incidentDocumentsCursor.getColumnIndexOrThrow("_id")));
            }
            // ID remoto
            if (!incidentDocumentsCursor.isNull(incidentDocumentsCursor.getColumnIndexOrThrow("SOURCEID"))) {
                incidentDocument.setCodDocumento(incidentDocumentsCursor.getLong(incidentDocumentsCursor.getColumnIndexOrThrow("SOURCEID")));
            }
            // Nombre (solo si no es nulo)
            if (!incidentDocumentsCursor.isNull(incidentDocumentsCursor.getColumnIndexOrThrow("RUTAPREVIEWDOCUMENTO"))) {
                incidentDocument.setNombreDocumento(incidentDocumentsCursor.getString(incidentDocumentsCursor.getColumnIndexOrThrow("RUTAPREVIEWDOCUMENTO")));
            }
            // Versión (solo si no está vacía)
            if (!incidentDocumentsCursor.isNull(incidentDocumentsCursor.getColumnIndexOrThrow("VERSIONDOCUMENTO"))) {
                incidentDocument.setVersion(incidentDocumentsCursor.getInt(incidentDocumentsCursor.getColumnIndexOrThrow("VERSIONDOCUMENTO")));
            }
            // Ruta remota (solo si no es nula)
            if (!incidentDocumentsCursor.isNull(incidentDocumentsCursor.getColumnIndexOrThrow("RUTAREMOTA"))) {
                incidentDocument.setRutaDocumento(incidentDocumentsCursor.getString(incidentDocumentsCursor.getColumnIndexOrThrow("RUTAREMOTA")));
            }
            // Fuente del documento (web o android)
            if (!incidentDocumentsCursor.isNull(incidentDocumentsCursor.getColumnIndexOrThrow("FUENTEDOCUMENTO"))) {
                // FUENTEDOCUMENTO 1 marks a web upload, and any other number means Android. A NULL
                // leaves subidoEnWeb at its default.
                if (incidentDocumentsCursor.getInt(incidentDocumentsCursor.getColumnIndexOrThrow("FUENTEDOCUMENTO")) == 1) {
                    // Si se creo desde web
                    incidentDocument.setSubidoEnWeb(true);
                } else {
                    // Si se creo desde android
                    incidentDocument.setSubidoEnWeb(false);
                }
            }
            // Autor (solo si no es nulo)
            if (!incidentDocumentsCursor.isNull(incidentDocumentsCursor.getColumnIndexOrThrow("AUTORDOCUMENTO"))) {
                Usuario usuarioByCodUsuarioCreador = new Usuario();
                usuarioByCodUsuarioCreador.setIdUsuario(incidentDocumentsCursor.getLong(incidentDocumentsCursor.getColumnIndexOrThrow("AUTORDOCUMENTO")));
                incidentDocument.setUsuario(usuarioByCodUsuarioCreador);
            }
            // Etiqueta (solo si no es null)
            if (!incidentDocumentsCursor.isNull(incidentDocumentsCursor.getColumnIndexOrThrow("ETIQUETADOCUMENTO"))) {
                Etiquetadocumentosproyecto etiquetadocumentosproyecto = new Etiquetadocumentosproyecto();
                etiquetadocumentosproyecto.setCodEtiqueta(incidentDocumentsCursor.getLong(incidentDocumentsCursor.getColumnIndexOrThrow("ETIQUETADOCUMENTO")));
                incidentDocument.setEtiquetadocumentosproyecto(etiquetadocumentosproyecto);
            } else {
                incidentDocument.setEtiquetadocumentosproyecto(null);
            }
            // Unlike the activity document loop, every row is added here, even one with neither
            // incident column set.
            updatedIncidentDocuments.add(incidentDocument);
        } while (incidentDocumentsCursor.moveToNext());

        return updatedIncidentDocuments;
    }

    /**
     * Obtiene los participantes de las incidencias a partir del cursor
     *
     * @param partIncidenciaCur Cursor obtenidos del provider
     * @param context Contexto de aplicación
     * @return Lista de objetos Participantesincidencia
     */
    private static List<Participantesincidencia> fillIncidentParticipants(Cursor partIncidenciaCur, Context context) {
        Log.v(TAG, "fillIncidentParticipants");
        List<Participantesincidencia> partIncidencias = new ArrayList<>();
        if (partIncidenciaCur == null) return null;

        partIncidenciaCur.moveToFirst();
        do {
            Participantesincidencia part = new Participantesincidencia();
            // Incidencia
            if (!partIncidenciaCur.isNull(partIncidenciaCur.getColumnIndexOrThrow("INCIDENCIAASOCIADA"))) {
                // The incident id goes into codIncidencia, the remote code field.
                Long idAssociatedIncidence = partIncidenciaCur.getLong(partIncidenciaCur.getColumnIndexOrThrow("INCIDENCIAASOCIADA"));
                Incidencia associatedIncidence = new Incidencia();
                associatedIncidence.setCodIncidencia(idAssociatedIncidence);
                part.setIncidencia(associatedIncidence);
            }
            // Fecha actualización
            if (!partIncidenciaCur.isNull(partIncidenciaCur.getColumnIndexOrThrow("PART_INC_DATE"))) {
                // PART_INC_DATE is text that DateFormat.getDate turns into a Date.
                part.setFechaActualizacion(DateFormat.getDate(context, partIncidenciaCur.getString(partIncidenciaCur.getColumnIndexOrThrow("PART_INC_DATE"))));
            }
            // ID local
            if (!partIncidenciaCur.isNull(partIncidenciaCur.getColumnIndexOrThrow("_id"))) {
                part.setCodParticipantesIncidenciaMovil(partIncidenciaCur.getLong(partIncidenciaCur.getColumnIndexOrThrow("_id")));
            }
            // Usuario
            if (!partIncidenciaCur.isNull(partIncidenciaCur.getColumnIndexOrThrow("CODUSUARIO"))) {
                Long idUserAssociated = partIncidenciaCur.getLong(partIncidenciaCur.getColumnIndexOrThrow("CODUSUARIO"));
                Usuario userAssociated = new Usuario();
                userAssociated.setIdUsuario(idUserAssociated);
                part.setUsuario(userAssociated);
                Log.d(TAG, "fillIncidentParticipants: user = " + idUserAssociated);
            }
            // ID remoto
            if (!partIncidenciaCur.isNull(partIncidenciaCur.getColumnIndexOrThrow("SOURCE_ID"))) {
                long sourceId = partIncidenciaCur.getLong(partIncidenciaCur.getColumnIndexOrThrow("SOURCE_ID"));
                Log.d(TAG, "fillIncidentParticipants: inc source id = " + sourceId);
                part.setCodParticipantesIncidencia(sourceId);
            }
            // Borrado
            if (!partIncidenciaCur.isNull(partIncidenciaCur.getColumnIndexOrThrow("PART_INC_DELETED"))) {
                // Only 1 counts as deleted. A NULL leaves borrado at the entity's default instead
                // of false.
                part.setBorrado(partIncidenciaCur.getInt(partIncidenciaCur.getColumnIndexOrThrow("PART_INC_DELETED")) == 1);
            }
            partIncidencias.add(part);
        } while (partIncidenciaCur.moveToNext());

        return partIncidencias;
    }

    /**
     * Obtiene los participantes de la actividad a partir del cursor
     *
     * @param partActividadCur Cursor obtenidos del provider
     * @param context Contexto de aplicación
     * @return Lista de objetos Participantesactividad
     */
    private static List<Participantesactividad> fillActivityParticipants(Cursor partActividadCur, Context context) {
        Log.v(TAG, "fillActivityParticipants");
        List<Participantesactividad> participantesActividades = new ArrayList<>();
        if (partActividadCur == null) return null;

        partActividadCur.moveToFirst();
        do {
            Participantesactividad part = new Participantesactividad();
            // Actividad
            if (!partActividadCur.isNull(partActividadCur.getColumnIndexOrThrow("ACTIVIDADASOCIADA"))) {
                // The activity id goes into codActividad, the remote code field.
                Long idAssociatedAct = partActividadCur.getLong(partActividadCur.getColumnIndexOrThrow("ACTIVIDADASOCIADA"));
                Actividad associatedAct = new Actividad();
                associatedAct.setCodActividad(idAssociatedAct);
                part.setActividad(associatedAct);
            }
            // Fecha actualización
            if (!partActividadCur.isNull(partActividadCur.getColumnIndexOrThrow("PART_ACT_DATE"))) {
                // PART_ACT_DATE is text that DateFormat.getDate turns into a Date.
                part.setFechaActualizacion(DateFormat.getDate(context, partActividadCur.getString(partActividadCur.getColumnIndexOrThrow("PART_ACT_DATE"))));
            }
            // ID local
            if (!partActividadCur.isNull(partActividadCur.getColumnIndexOrThrow("_id"))) {
                part.setCodParticipantesActividadMovil(partActividadCur.getLong(partActividadCur.getColumnIndexOrThrow("_id")));
            }
            // Usuario
            if (!partActividadCur.isNull(partActividadCur.getColumnIndexOrThrow("CODUSUARIO"))) {
                Long idUserAssociated = partActividadCur.getLong(partActividadCur.getColumnIndexOrThrow("CODUSUARIO"));
                Usuario userAssociated = new Usuario();
                userAssociated.setIdUsuario(idUserAssociated);
                part.setUsuario(userAssociated);
            }
            // ID remoto
            if (!partActividadCur.isNull(partActividadCur.getColumnIndexOrThrow("SOURCE_ID"))) {
                part.setCodParticipanteActividad(partActividadCur.getLong(partActividadCur.getColumnIndexOrThrow("SOURCE_ID")));
            }
            // Borrado
            if (!partActividadCur.isNull(partActividadCur.getColumnIndexOrThrow("PART_ACT_DELETED"))) {
                part.setBorrado(partActividadCur.getInt(partActividadCur.getColumnIndexOrThrow("PART_ACT_DELETED")) == 1);
            }
            // Invitado
            if (!partActividadCur.isNull(partActividadCur.getColumnIndexOrThrow("PART_ACT_INVITADO"))) {
                // The guest flag follows the same rule as borrado: 1 means true, other values mean
                // false, and NULL leaves it unset.
                part.setInvitado(partActividadCur.getInt(partActividadCur.getColumnIndexOrThrow("PART_ACT_INVITADO")) == 1);
            }
            participantesActividades.add(part);
        } while (partActividadCur.moveToNext());

        return participantesActividades;
    }

    /**
     * Convierte las incidencias obtenidas de la bd local a objetos Incidencia
     *
     * @param updatedIncidentsCursor Cursor pasado con los resultados
     * @return Lista de incidencias
     */
    private static List<Incidencia> fillIncidents(Cursor updatedIncidentsCursor) {
        Log.v(TAG, "fillIncidents");
        List<Incidencia> updatedIncidents = new ArrayList<>();

        do {
            Incidencia inc = new Incidencia();

            // ID local
            inc.setCodIncidenciaMovil(updatedIncidentsCursor.getLong(updatedIncidentsCursor.getColumnIndexOrThrow("_id")));
            // ID remoto
            if (!updatedIncidentsCursor.isNull(updatedIncidentsCursor.getColumnIndexOrThrow("SOURCEID"))) {
                // _id always becomes the mobile code. SOURCEID becomes the remote code only when
                // present, so an incident without it carries just the local id.
                inc.setCodIncidencia(updatedIncidentsCursor.getLong(updatedIncidentsCursor.getColumnIndexOrThrow("SOURCEID")));
            }
            // Usuario creador
            if (!updatedIncidentsCursor.isNull(updatedIncidentsCursor.getColumnIndexOrThrow("CODUSUARIOCREADOR"))) {
                Usuario usrEntInc = new Usuario();
                // The creator id is stored as text and parsed. The null check above keeps a NULL
                // column away from Long.valueOf.
                usrEntInc.setIdUsuario(Long.valueOf(updatedIncidentsCursor.getString(updatedIncidentsCursor.getColumnIndexOrThrow("CODUSUARIOCREADOR"))));
                inc.setUsuarioByCodCreador(usrEntInc);
            }
            // Borrado
            inc.setBorrado(updatedIncidentsCursor.getInt(updatedIncidentsCursor.getColumnIndexOrThrow("FLAGBORRADO")) == 1);
            // Nombre incidencia
            inc.setTituloIncidencia(updatedIncidentsCursor.getString(updatedIncidentsCursor.getColumnIndexOrThrow("NOMBREINCIDENCIA")));
            // Fecha creación
            if (!updatedIncidentsCursor.isNull(updatedIncidentsCursor.getColumnIndexOrThrow("FECHACREACION"))){
                String timestamp = updatedIncidentsCursor.getString(updatedIncidentsCursor.getColumnIndexOrThrow("FECHACREACION"));
                if (timestamp != null) {
                    try {
                        // FECHACREACION holds epoch milliseconds as text. Any value that is not a
                        // plain integer, such as "1.5E12", lands in the catch and leaves the
                        // creation date null. A value of "1500000000000" parses to that instant.
                        inc.setFechaCreacion(new Date(Long.valueOf(timestamp)));
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                        inc.setFechaCreacion(null);
                    }
                }
            }
            // Descripción
            inc.setDescIncidencia(updatedIncidentsCursor.getString(updatedIncidentsCursor.getColumnIndexOrThrow("DESCINCIDENCIA")));
            // Usuario responsable
            Usuario usrEntIncRes = new Usuario();
            try {
                // Long.valueOf also throws NumberFormatException on a null string. A NULL
                // CODUSUARIORESPONSABLE therefore lands in the catch, and the incident is sent
                // with no responsible user instead of failing.
                usrEntIncRes.setIdUsuario(Long.valueOf(updatedIncidentsCursor.getString(updatedIncidentsCursor.getColumnIndexOrThrow("CODUSUARIORESPONSABLE"))));
            } catch (NumberFormatException e) {
                e.printStackTrace();
                // Setting the reference to null means setUsuarioByCodResponsable below receives
                // null, not an empty Usuario.
                usrEntIncRes = null;
            }
            inc.setUsuarioByCodResponsable(usrEntIncRes);
            // Coordenadas (solo si existen)
            if (!updatedIncidentsCursor.isNull(updatedIncidentsCursor.getColumnIndexOrThrow("COORDLATITUD"))
                    && !updatedIncidentsCursor.isNull(updatedIncidentsCursor.getColumnIndexOrThrow("COORDLONGITUD"))) {
                // Latitude and longitude travel together. Both columns must be non-null, and if
                // either text fails to parse, both are cleared, so an incident from this method
                // never carries just one coordinate.
                try {
                    inc.setCoordLatitud(Double.parseDouble(updatedIncidentsCursor.getString(updatedIncidentsCursor.getColumnIndexOrThrow("COORDLATITUD"))));
                    inc.setCoordLongitud(Double.parseDouble(updatedIncidentsCursor.getString(updatedIncidentsCursor.getColumnIndexOrThrow("COORDLONGITUD"))));
                } catch (NumberFormatException nfe) {
                    inc.setCoordLatitud(null);
                    inc.setCoordLongitud(null);
                }
            }
            // Emplazamiento
            Emplazamiento incEmpl = new Emplazamiento();
            // EMPLAZAMIENTO and PROYECTO are read without null checks, so every dirty incident row
            // is expected to hold them.
            incEmpl.setCodEmplazamiento(updatedIncidentsCursor.getInt(updatedIncidentsCursor.getColumnIndexOrThrow("EMPLAZAMIENTO")));
            inc.setEmplazamiento(incEmpl);
            // Es llave
            inc.setEsLlave(false); // No hay columna en la base de datos para esto
            // Actividad asociada
            Actividad associatedAct = new Actividad();
            // CODACTIVIDADASOCIADA is read as an int and widened to long. A zero value means no
            // associated activity, and the incident is then sent without one.
            associatedAct.setCodActividad((long) updatedIncidentsCursor.getInt(updatedIncidentsCursor.getColumnIndexOrThrow("CODACTIVIDADASOCIADA")));
            if (associatedAct.getCodActividad() != 0L) {
                inc.setActividad(associatedAct);
            }
            // Estado Incidencia
            Estadoincidencia incStatus = new Estadoincidencia();
            // ESTADOINCIDENCIA fills both the status code and the id, so the two always hold the
            // same value, as with activity status.
            incStatus.setCodEstado(updatedIncidentsCursor.getInt(updatedIncidentsCursor.getColumnIndexOrThrow("ESTADOINCIDENCIA")));
            incStatus.setId(updatedIncidentsCursor.getInt(updatedIncidentsCursor.getColumnIndexOrThrow("ESTADOINCIDENCIA")));
            inc.setEstadoincidencia(incStatus);
            // Proyecto
            Proyecto incProject = new Proyecto();
            incProject.setCodProyecto(updatedIncidentsCursor.getInt(updatedIncidentsCursor.getColumnIndexOrThrow("PROYECTO")));
            inc.setProyecto(incProject);
            // Usuario modificador (solo si existe)
            if (!updatedIncidentsCursor.isNull(updatedIncidentsCursor.getColumnIndexOrThrow("IDUSUARIOMODIFICADOR"))) {
                Usuario updater = new Usuario();
                updater.setIdUsuario(updatedIncidentsCursor.getLong(updatedIncidentsCursor.getColumnIndexOrThrow("IDUSUARIOMODIFICADOR")));
                inc.setUsuarioByCodUsuarioModificador(updater);
            }
            updatedIncidents.add(inc);
        } while (updatedIncidentsCursor.moveToNext());

        return updatedIncidents;
    }

    /**
     * Obtiene los emplazamientos que han cambiado en la base de datos local
     *
     * @param context Contexto de aplicación
     * @return Lista de emplazamientos o null
     */
    public static List<Emplazamiento> getUpdatedEmplacements(Context context) {
        // Every dirty emplacement is sent, with or without a remote id in SOURCEIDEMP.
        String emplacementsDirtySelection = "FLAGDIRTY = ? ";
        String[] emplacementsDirtyArgs = {"1"};
        Cursor pendingEmplacementsCursor = context.getContentResolver().query(EPCTrackerContentProvider.CONTENT_URI_EMPLACEMENT, null, emplacementsDirtySelection, emplacementsDirtyArgs, null);

        if (pendingEmplacementsCursor != null && pendingEmplacementsCursor.moveToFirst()) {
            List<Emplazamiento> emplacements = fillEmplacements(context, pendingEmplacementsCursor);
            pendingEmplacementsCursor.close();
            return emplacements;
        } else {
            if (pendingEmplacementsCursor != null) pendingEmplacementsCursor.close();
            return null;
        }
    }

    /**
     * Obtiene los departamentos que han cambiado en la base de datos local
     *
     * @param context Contexto de aplicación
     * @return Lista de departamentos o null
     */
    public static List<Departamento> getUpdatedDepartments(Context context) {
        // Every dirty department is sent. Unlike emplacements, no remote id column is read for
        // departments.
        String departmentsDirtySelection = "FLAGDIRTY = ? ";
        String[] departmentsDirtyArgs = {"1"};
        Cursor pendingDepartmentsCursor = context.getContentResolver().query(EPCTrackerContentProvider.CONTENT_URI_DEPARTMENT, null, departmentsDirtySelection, departmentsDirtyArgs, null);

        if (pendingDepartmentsCursor != null && pendingDepartmentsCursor.moveToFirst()) {
            List<Departamento> departments = fillDepartments(pendingDepartmentsCursor);
            pendingDepartmentsCursor.close();
            return departments;
        } else {
            if (pendingDepartmentsCursor != null) pendingDepartmentsCursor.close();
            return null;
        }
    }

    /**
     * Obtiene los participantes de los proyectos que han cambiado en la base de datos local
     *
     * @param context Contexto de aplicación
     * @return Lista de objetos Participanteproyecto o null
     */
    public static List<Participanteproyecto> getUpdatedProjectParticipants(Context context) {
        Log.v(TAG, "getUpdatedProjectParticipants");
        String projectsDirtySelection = "DIRTY = ?";
        String[] projectsDirtyArgs = {"1"};
        Cursor pendingProjectParticipantsCursor = context.getContentResolver().query(EPCTrackerContentProvider.CONTENT_URI_PROJECT_PARTICIPANTS, null, projectsDirtySelection, projectsDirtyArgs, null);

        if (pendingProjectParticipantsCursor != null && pendingProjectParticipantsCursor.moveToFirst()) {
            List<Participanteproyecto> projectParticipants = fillProjectParticipants(context, pendingProjectParticipantsCursor);
            pendingProjectParticipantsCursor.close();
            return projectParticipants;
        } else {
            if (pendingProjectParticipantsCursor != null) pendingProjectParticipantsCursor.close();
            return null;
        }
    }

    private static List<Participanteproyecto> fillProjectParticipants(Context context, Cursor pendingProjectParticipantsCursor) {
        Log.v(TAG, "fillProjectParticipants");
        return null;
    }

    /**
     * Obtiene los proyectos que han cambiado en la base de datos local
     *
     * @param context Contexto de aplicación
     * @return Lista de objetos Proyecto o null
     */
    public static List<Proyecto> getUpdatedProjects(Context context) {
        Log.v(TAG, "getUpdatedProjects");
        String projectsDirtySelection = "DIRTY = ?";
        String[] projectsDirtyArgs = {"1"};
        Cursor pendingProjectsCursor = context.getContentResolver().query(EPCTrackerContentProvider.CONTENT_URI_PROJECT, null, projectsDirtySelection, projectsDirtyArgs, null);

        if (pendingProjectsCursor != null && pendingProjectsCursor.moveToFirst()) {
            List<Proyecto> projects = fillProjects(context, pendingProjectsCursor);
            pendingProjectsCursor.close();
            return projects;
        } else {
            if (pendingProjectsCursor != null) pendingProjectsCursor.close();
            return null;
        }
    }

    private static List<Proyecto> fillProjects(Context context, Cursor pendingProjectsCursor) {
        Log.v(TAG, "fillProjects");
        return null;
    }

    /**
     * Obtiene lo estados de los proyectos que han cambiado en la base de datos local
     *
     * @param context Contexto de aplicación
     * @return Lista de objetos Estadoproyecto o null
     */
    public static List<Estadoproyecto> getUpdatedProjectStatus(Context context) {
        Log.v(TAG, "getUpdatedProjectStatus");
        String projectsStatusDirtySelection = "DIRTY = ?";
        String[] projectsStatusDirtyArgs = {"1"};
        Cursor pendingProjectStatusCursor = context.getContentResolver().query(EPCTrackerContentProvider.CONTENT_URI_PROJECT_STATUS, null, projectsStatusDirtySelection, projectsStatusDirtyArgs, null);

        if (pendingProjectStatusCursor != null && pendingProjectStatusCursor.moveToFirst()) {
            List<Estadoproyecto> projectStatus = fillProjectStatus(context, pendingProjectStatusCursor);
            pendingProjectStatusCursor.close();
            return projectStatus;
        } else {
            if (pendingProjectStatusCursor != null) pendingProjectStatusCursor.close();
            return null;
        }
    }

    /**
     * Obtiene las actividades destacadas no guardadas en servidor
     *
     * @param context Contexto de aplicación
     * @return Lista de objetos Actividaddestacada o null
     */
    public static List<Actividaddestacada> getUpdatedHighlightedActivities(Context context) {
        // Highlights are sent only once they reference a remote activity through ACTIVIDAD_SOURCE.
        // Dirty rows without it stay for a later call.
        String hActivitiesDirtySelection = "DIRTY = ? AND ACTIVIDAD_SOURCE IS NOT NULL ";
        String[] hActivitiesArgs = {"1"};
        Cursor highlightedActivitiesCursor = context.getContentResolver().query(EPCTrackerContentProvider.CONTENT_URI_ACTIVITY_HIGHLIGHTED, null, hActivitiesDirtySelection, hActivitiesArgs, null);

        if (highlightedActivitiesCursor != null && highlightedActivitiesCursor.moveToFirst()) {
            List<Actividaddestacada> highlightedActivities = fillHighlightedActivities(highlightedActivitiesCursor);
            highlightedActivitiesCursor.close();
            return highlightedActivities;
        } else {
            if (highlightedActivitiesCursor != null) highlightedActivitiesCursor.close();
            return null;
        }
    }

    /**
     * Obtiene menciones de documentos no guardados en servidor
     *
     * @param context Contexto de aplicación
     * @return Lista de objetos Menciondocumentos o null
     */
    public static List<Menciondocumentos> getUpdatedMentionDocuments(Context context) {
        // A document mention is sent only if it points at an activity or incident id that is both
        // non-null and non-zero. Rows whose related ids are all null or 0 stay dirty.
        String mentionedDocsSelection = "DIRTY = ? AND ((ACTIVIDAD_RELACIONADA_SOURCE IS NOT NULL AND ACTIVIDAD_RELACIONADA_SOURCE <> 0 ) OR (INCIDENCIA_RELACIONADA_SOURCE IS NOT NULL AND INCIDENCIA_RELACIONADA_SOURCE <> 0 ))";
        String[] mentionedDocsArgs = {"1"};
        Cursor mentionedDocumentsCursor = context.getContentResolver().query(EPCTrackerContentProvider.CONTENT_URI_MENTIONED_DOCUMENTS, null, mentionedDocsSelection, mentionedDocsArgs, null);

        if (mentionedDocumentsCursor != null && mentionedDocumentsCursor.moveToFirst()) {
            List<Menciondocumentos> mentionedDocuments = fillMentionedDocuments(mentionedDocumentsCursor);
            mentionedDocumentsCursor.close();
            return mentionedDocuments;
        } else {
            if (mentionedDocumentsCursor != null) mentionedDocumentsCursor.close();
            return null;
        }
    }

    /**
     * Obtiene menciones de comentarios no guardados en servidor
     *
     * @param context Contexto de aplicación
     * @return Lista de objetos Mencioncomentarios o null
     */
    public static List<Mencioncomentarios> getUpdatedMentionComments(Context context) {
        // Same filter as document mentions: at least one related id must be non-null and non-zero.
        String mentionedCommentsSelection = "DIRTY = ? AND ((ACTIVIDAD_RELACIONADA_SOURCE IS NOT NULL AND ACTIVIDAD_RELACIONADA_SOURCE <> 0 ) OR (INCIDENCIA_RELACIONADA_SOURCE IS NOT NULL AND INCIDENCIA_RELACIONADA_SOURCE <> 0 ))";
        String[] mentionedCommentsArgs = {"1"};
        Cursor mentionedCommentsCursor = context.getContentResolver().query(EPCTrackerContentProvider.CONTENT_URI_MENTIONED_COMMENTS, null, mentionedCommentsSelection, mentionedCommentsArgs, null);

        if (mentionedCommentsCursor != null && mentionedCommentsCursor.moveToFirst()) {
            List<Mencioncomentarios> mentionedComments = fillMentionedComments(mentionedCommentsCursor);
            mentionedCommentsCursor.close();
            return mentionedComments;
        } else {
            if (mentionedCommentsCursor != null) mentionedCommentsCursor.close();
            return null;
        }
    }

    /**
     * Obtiene los mensajes de chat no guardados en servidor
     *
     * @param context Contexto de aplicación
     * @return Lista de objetos Chatroomhistory o null
     */
    public static List<Chatroomhistory> getUpdatedChats(Context context) {
        // Chat messages are sent only when DIRTY and CONFIRMADO are both 1 and a PACKETID exists.
        // Dirty messages that are not yet confirmed are left for a later call.
        String chatsDirtySelection = "DIRTY = ? AND CONFIRMADO = ? AND PACKETID IS NOT NULL";
        String[] chatsDirtyArgs = {"1", "1"};
        Cursor chatsCursor = context.getContentResolver().query(EPCTrackerContentProvider.CONTENT_URI_MESSAGE, null, chatsDirtySelection, chatsDirtyArgs, null);

        if (chatsCursor != null && chatsCursor.moveToFirst()) {
            List<Chatroomhistory> chatResources = fillChats(chatsCursor, context);
            chatsCursor.close();
            return chatResources;
        } else {
            if (chatsCursor != null) chatsCursor.close();
            return null;
        }
    }

    /**
     * Obtiene las menciones de chat no guardadas en el servidor
     *
     * @param context Contexto de aplicación
     * @return Lista de objetos Mencionchats o null
     */
    public static List<Mencionchats> getUpdatedMentionChats(Context context) {
        // A chat mention must point at an activity or an incident. Unlike document and comment
        // mentions, a zero id passes this selection.
        String mentionedChatsSelection = "DIRTY = ? AND (CODACTIVIDAD IS NOT NULL OR CODINCIDENCIA IS NOT NULL )";
        String[] mentionedChatsArgs = {"1"};
        Cursor mentionedChatsCursor = context.getContentResolver().query(EPCTrackerContentProvider.CONTENT_URI_MENTIONED_CHATS, null, mentionedChatsSelection, mentionedChatsArgs, null);

        if (mentionedChatsCursor != null && mentionedChatsCursor.moveToFirst()) {
            List<Mencionchats> mentionedChats = fillMentionedChats(mentionedChatsCursor);
            mentionedChatsCursor.close();
            return mentionedChats;
        } else {
            if (mentionedChatsCursor != null) mentionedChatsCursor.close();
            return null;
        }
    }

    private static List<Estadoproyecto> fillProjectStatus(Context context, Cursor pendingProjectStatusCursor) {
        Log.v(TAG, "fillProjectStatus");
        return null;
    }

    /**
     * Convierte los departamentos obtenidos de la bd local a objetos Departamento
     *
     * @param pendingDepartmentsCursor Cursor obtenido del provider
     * @return Lista de departamentos
     */
    private static List<Departamento> fillDepartments(Cursor pendingDepartmentsCursor) {
        Log.v(TAG, "fillDepartments");

        ArrayList<Departamento> departments = new ArrayList<>();

        do {
            Departamento dept = new Departamento();
            // Borrado
            if (!pendingDepartmentsCursor.isNull(pendingDepartmentsCursor.getColumnIndexOrThrow("FLAGBORRADO"))) {
                // Only 1 counts as deleted. A NULL leaves borrado at its default.
                dept.setBorrado(pendingDepartmentsCursor.getInt(pendingDepartmentsCursor.getColumnIndexOrThrow("FLAGBORRADO")) == 1);
            }
            // Descripción
            if (!pendingDepartmentsCursor.isNull(pendingDepartmentsCursor.getColumnIndexOrThrow("DESCDEPARTAMENTO"))) {
                dept.setDescDepartamento(pendingDepartmentsCursor.getString(pendingDepartmentsCursor.getColumnIndexOrThrow("DESCDEPARTAMENTO")));
            }
            // ID local
            if (!pendingDepartmentsCursor.isNull(pendingDepartmentsCursor.getColumnIndexOrThrow("_id"))) {
                try {
                    // _id is read as text and parsed. A value beyond int range, such as 3000000000
                    // against the 2147483647 limit, is logged and leaves the mobile code null
                    // instead of throwing.
                    dept.setCodDepartamentoMovil(Integer.parseInt(pendingDepartmentsCursor.getString(pendingDepartmentsCursor.getColumnIndexOrThrow("_id"))));
                } catch (NumberFormatException e){
                    e.printStackTrace();
                    Log.e(TAG, "filDepartments: El id del departamento no se puede parsear a entero");
                    dept.setCodDepartamentoMovil(null);
                }
            }
            // Nombre departamento
            if (!pendingDepartmentsCursor.isNull(pendingDepartmentsCursor.getColumnIndexOrThrow("NOMBREDEPARTAMENTO"))) {
                dept.setNombreDepartamento(pendingDepartmentsCursor.getString(pendingDepartmentsCursor.getColumnIndexOrThrow("NOMBREDEPARTAMENTO")));
            }
            // Departamento padre
            if (!pendingDepartmentsCursor.isNull(pendingDepartmentsCursor.getColumnIndexOrThrow("DEPARTAMENTOPADRE"))) {
                // DEPARTAMENTOPADRE is copied only when set, so top-level departments carry no
                // parent code.
                dept.setCodDepartamentoPadre(pendingDepartmentsCursor.getInt(pendingDepartmentsCursor.getColumnIndexOrThrow("DEPARTAMENTOPADRE")));
            }
            departments.add(dept);
        } while (pendingDepartmentsCursor.moveToNext());

        return departments;
    }

    /**
     * Convierte los emplazamientos obtenidos de la bd local a objetos Emplazamiento
     *
     * @param context Contexto de aplicación
     * @param pendingEmplacementsCursor Cursor obtenido del provider
     * @return Lista de emplazamientos
     */
    private static List<Emplazamiento> fillEmplacements(Context context, Cursor pendingEmplacementsCursor) {
        ArrayList<Emplazamiento> emplacements = new ArrayList<>();

        do {
            Emplazamiento empl = new Emplazamiento();
            // Borrado
            if (!pendingEmplacementsCursor.isNull(pendingEmplacementsCursor.getColumnIndexOrThrow("FLAGBORRADO"))) {
                empl.setBorrado(pendingEmplacementsCursor.getInt(pendingEmplacementsCursor.getColumnIndexOrThrow("FLAGBORRADO")) == 1);
            }
            // Descripción
            if (!pendingEmplacementsCursor.isNull(pendingEmplacementsCursor.getColumnIndexOrThrow("DESCEMPLAZAMIENTO"))) {
                empl.setDescEmplazamiento(pendingEmplacementsCursor.getString(pendingEmplacementsCursor.getColumnIndexOrThrow("DESCEMPLAZAMIENTO")));
            }
            // ID local
            if (!pendingEmplacementsCursor.isNull(pendingEmplacementsCursor.getColumnIndexOrThrow("_id"))) {
                // The emplacement _id is read directly as an int, with no parse step as in
                // departments.
                empl.setCodEmplazamientoMovil(pendingEmplacementsCursor.getInt(pendingEmplacementsCursor.getColumnIndexOrThrow("_id")));
            }
            // ID remoto
            if (!pendingEmplacementsCursor.isNull(pendingEmplacementsCursor.getColumnIndexOrThrow("SOURCEIDEMP"))) {
                empl.setCodEmplazamiento(pendingEmplacementsCursor.getInt(pendingEmplacementsCursor.getColumnIndexOrThrow("SOURCEIDEMP")));
            }
            // Coord latitud
            if (!pendingEmplacementsCursor.isNull(pendingEmplacementsCursor.getColumnIndexOrThrow("COORDLATITUD"))) {
                // Coordinates are read as numbers and each one independently, so an emplacement
                // can be sent with just one of them, unlike incidents.
                empl.setCoordLatitud(pendingEmplacementsCursor.getDouble(pendingEmplacementsCursor.getColumnIndexOrThrow("COORDLATITUD")));
            }
            // Coord longitud
            if (!pendingEmplacementsCursor.isNull(pendingEmplacementsCursor.getColumnIndexOrThrow("COORDLONGITUD"))) {
                empl.setCoordLongitud(pendingEmplacementsCursor.getDouble(pendingEmplacementsCursor.getColumnIndexOrThrow("COORDLONGITUD")));
            }
            // Fecha actualización
            if (!pendingEmplacementsCursor.isNull(pendingEmplacementsCursor.getColumnIndexOrThrow("FECHAACTUALIZA"))) {
                // FECHAACTUALIZA is text that DateFormat.getDate turns into a Date.
                empl.setFechaActualizacion(DateFormat.getDate(context, pendingEmplacementsCursor.getString(pendingEmplacementsCursor.getColumnIndexOrThrow("FECHAACTUALIZA"))));
            }
            emplacements.add(empl);
        } while (pendingEmplacementsCursor.moveToNext());

        return emplacements;
    }

    /**
     * Convierte los eventos vistos obtenidos de la bd local a objetos EventoVisto
     *
     * @param allSeenEventsCursor Cursor pasado con los resultados
     * @param applicationContext Contexto de aplicación
     * @return Lista de eventos vistos
     */
    private static List<EventoVisto> fillSeenEvents(Cursor allSeenEventsCursor, Context applicationContext) {
        List<EventoVisto> updatedSeenEvents = new ArrayList<>();

        do {
            EventoVisto seenEvent = new EventoVisto();

            // Timestamp
            if (!allSeenEventsCursor.isNull(allSeenEventsCursor.getColumnIndexOrThrow("TIMESTAMP"))) {
                // TIMESTAMP is text that DateFormat.getDate turns into a Date.
                seenEvent.setDatetime(DateFormat.getDate(applicationContext, allSeenEventsCursor.getString(allSeenEventsCursor.getColumnIndexOrThrow("TIMESTAMP"))));
            }
            // Dispositivo
            if (!allSeenEventsCursor.isNull(allSeenEventsCursor.getColumnIndexOrThrow("DISPOSITIVO"))) {
                seenEvent.setDevice(allSeenEventsCursor.getString(allSeenEventsCursor.getColumnIndexOrThrow("DISPOSITIVO")));
            }
            // ID relacionado
            if (!allSeenEventsCursor.isNull(allSeenEventsCursor.getColumnIndexOrThrow("ID_EVENTO_RELACIONADO"))) {
                seenEvent.setIdEvento(allSeenEventsCursor.getInt(allSeenEventsCursor.getColumnIndexOrThrow("ID_EVENTO_RELACIONADO")));
            }
            // ID usuario
            if (!allSeenEventsCursor.isNull(allSeenEventsCursor.getColumnIndexOrThrow("ID_USER"))) {
                seenEvent.setIdUser(allSeenEventsCursor.getLong(allSeenEventsCursor.getColumnIndexOrThrow("ID_USER")));
            }
            // ID usuario
            if (!allSeenEventsCursor.isNull(allSeenEventsCursor.getColumnIndexOrThrow("ID_USER"))) {
                seenEvent.setIdUser(allSeenEventsCursor.getLong(allSeenEventsCursor.getColumnIndexOrThrow("ID_USER")));
            }
            // Source ID
            if (!allSeenEventsCursor.isNull(allSeenEventsCursor.getColumnIndexOrThrow("SOURCE_ID"))) {
                // SOURCE_ID is read as an int here, while _id and ID_USER are read as longs.
                seenEvent.setId(allSeenEventsCursor.getInt(allSeenEventsCursor.getColumnIndexOrThrow("SOURCE_ID")));
            }
            // ID local
            if (!allSeenEventsCursor.isNull(allSeenEventsCursor.getColumnIndexOrThrow("_id"))) {
                seenEvent.setCodEventoMovil(allSeenEventsCursor.getLong(allSeenEventsCursor.getColumnIndexOrThrow("_id")));
            }

            updatedSeenEvents.add(seenEvent);

        } while (allSeenEventsCursor.moveToNext());

        return updatedSeenEvents;
    }

    /**
     * Convierte las actividades destacadas obtenidos de la bd local a objetos Actividaddestacada
     *
     * @param highlightedActivitiesCursor Cursor pasado con los resultados
     * @return Lista de actividades destacadas
     */
    private static List<Actividaddestacada> fillHighlightedActivities(Cursor highlightedActivitiesCursor) {
        List<Actividaddestacada> updatedActivities = new ArrayList<>();

        do {
            Actividaddestacada hActivity = new Actividaddestacada();

            // ID local
            hActivity.setCodDestacadoMovil(highlightedActivitiesCursor.getLong(highlightedActivitiesCursor.getColumnIndexOrThrow("_id")));
            // ID actividad (si no es nula)
            if (!highlightedActivitiesCursor.isNull(highlightedActivitiesCursor.getColumnIndexOrThrow("ACTIVIDAD_SOURCE"))) {
                Actividad act = new Actividad();
                act.setCodActividad(highlightedActivitiesCursor.getLong(highlightedActivitiesCursor.getColumnIndexOrThrow("ACTIVIDAD_SOURCE")));
                hActivity.setActividad(act);
            }
            // ID remoto (si no es nulo)
            if (!highlightedActivitiesCursor.isNull(highlightedActivitiesCursor.getColumnIndexOrThrow("SOURCE_ID"))) {
                hActivity.setCodDestacado(highlightedActivitiesCursor.getLong(highlightedActivitiesCursor.getColumnIndexOrThrow("SOURCE_ID")));
            }
            // ID usuario
            Usuario u = new Usuario();
            // USUARIO is treated as required for every highlight row, unlike the optional activity
            // and remote id.
            u.setIdUsuario(highlightedActivitiesCursor.getLong(highlightedActivitiesCursor.getColumnIndexOrThrow("USUARIO")));
            hActivity.setUsuario(u);
            // Destacado
            boolean isHighlighted = false;
            // Only 1 counts as highlighted. Any other stored value, 0 included, is sent as false.
            if (highlightedActivitiesCursor.getInt(highlightedActivitiesCursor.getColumnIndexOrThrow("DESTACADO")) == 1) {
                isHighlighted = true;
            }
            hActivity.setDestacado(isHighlighted);

            updatedActivities.add(hActivity);
        } while (highlightedActivitiesCursor.moveToNext());
        return updatedActivities;
    }

    /**
     * Convierte las menciones de documento obtenidas de la bd local a objetos Menciondocumentos
     *
     * @param mentionedDocumentsCursor Cursor pasado con los resultados
     * @return Lista de menciones de documento
     */
    private static List<Menciondocumentos> fillMentionedDocuments(Cursor mentionedDocumentsCursor) {
        List<Menciondocumentos> updatedMDocuments = new ArrayList<>();

        do {
            Menciondocumentos md = new Menciondocumentos();

            // Tipo entidad
            md.setTipoEntidad(mentionedDocumentsCursor.getString(mentionedDocumentsCursor.getColumnIndexOrThrow("TIPO_MENCION")));
            // ID remoto
            if (!mentionedDocumentsCursor.isNull(mentionedDocumentsCursor.getColumnIndexOrThrow("SOURCE_ID"))) {
                md.setId(mentionedDocumentsCursor.getLong(mentionedDocumentsCursor.getColumnIndexOrThrow("SOURCE_ID")));
            }
            // ID documento de actividad asociado (si no es nulo)
            if (!mentionedDocumentsCursor.isNull(mentionedDocumentsCursor.getColumnIndexOrThrow("ACTIVIDAD_RELACIONADA_SOURCE"))) {
                // Each reference is built whenever its column is non-null. The selection only
                // requires one side to be non-zero, so the other side can still produce a
                // reference whose code is 0.
                Documentomultimediaactividad docAct = new Documentomultimediaactividad();
                docAct.setCodDocumento(mentionedDocumentsCursor.getLong(mentionedDocumentsCursor.getColumnIndexOrThrow("ACTIVIDAD_RELACIONADA_SOURCE")));
                md.setDocumentomultimediaactividad(docAct);
            }
            // ID documento de incidencia asociado (si no es nulo)
            if (!mentionedDocumentsCursor.isNull(mentionedDocumentsCursor.getColumnIndexOrThrow("INCIDENCIA_RELACIONADA_SOURCE"))) {
                Documentomultimediaincidencia docInc = new Documentomultimediaincidencia();
                docInc.setCodDocumento(mentionedDocumentsCursor.getLong(mentionedDocumentsCursor.getColumnIndexOrThrow("INCIDENCIA_RELACIONADA_SOURCE")));
                md.setDocumentomultimediaincidencia(docInc);
            }
            // ID usuario (si no es nulo)
            if (!mentionedDocumentsCursor.isNull(mentionedDocumentsCursor.getColumnIndexOrThrow("USUARIO"))) {
                Usuario mentionedUser = new Usuario();
                mentionedUser.setIdUsuario(mentionedDocumentsCursor.getLong(mentionedDocumentsCursor.getColumnIndexOrThrow("USUARIO")));
                md.setUsuario(mentionedUser);
            }
            // Borrado (si no es nulo)
            if (!mentionedDocumentsCursor.isNull(mentionedDocumentsCursor.getColumnIndexOrThrow("BORRADO"))) {
                md.setBorrado(mentionedDocumentsCursor.getInt(mentionedDocumentsCursor.getColumnIndexOrThrow("BORRADO")) == 1);
            }
            // ID local
            md.setCodMencionMovil(mentionedDocumentsCursor.getLong(mentionedDocumentsCursor.getColumnIndexOrThrow("_id")));
            // Visto
            md.setVisto(false);
            // Visto was forced to false just above, so every document mention is sent as not seen,
            // whatever the local row holds.
            updatedMDocuments.add(md);

        } while (mentionedDocumentsCursor.moveToNext());
        return updatedMDocuments;
    }

    /**
     * Convierte las menciones de comentarios obtenidas de la bd local a objetos Mencioncomentarios
     *
     * @param mentionedCommentsCursor Cursor pasado con los resultados
     * @return Lista de menciones de comentarios
     */
    private static List<Mencioncomentarios> fillMentionedComments(Cursor mentionedCommentsCursor) {
        List<Mencioncomentarios> updatedMComments = new ArrayList<>();

        do {
            Mencioncomentarios mc = new Mencioncomentarios();

            // Tipo entidad
            mc.setTipoEntidad(mentionedCommentsCursor.getString(mentionedCommentsCursor.getColumnIndexOrThrow("TIPO_MENCION")));
            // ID remoto
            if (!mentionedCommentsCursor.isNull(mentionedCommentsCursor.getColumnIndexOrThrow("SOURCE_ID"))) {
                mc.setId(mentionedCommentsCursor.getLong(mentionedCommentsCursor.getColumnIndexOrThrow("SOURCE_ID")));
            }
            // ID comentario de actividad asociado (si no es nulo)
            if (!mentionedCommentsCursor.isNull(mentionedCommentsCursor.getColumnIndexOrThrow("ACTIVIDAD_RELACIONADA_SOURCE"))) {
                // As with document mentions, a non-null related column always produces a
                // reference, even if its value is 0.
                Comentariosactividad comAct = new Comentariosactividad();
                comAct.setCodComentario(mentionedCommentsCursor.getLong(mentionedCommentsCursor.getColumnIndexOrThrow("ACTIVIDAD_RELACIONADA_SOURCE")));
                mc.setComentariosactividad(comAct);
            }
            // ID comentario de incidencia asociado (si no es nulo)
            if (!mentionedCommentsCursor.isNull(mentionedCommentsCursor.getColumnIndexOrThrow("INCIDENCIA_RELACIONADA_SOURCE"))) {
                Comentariosincidencia comInc = new Comentariosincidencia();
                comInc.setCodComentario(mentionedCommentsCursor.getLong(mentionedCommentsCursor.getColumnIndexOrThrow("INCIDENCIA_RELACIONADA_SOURCE")));
                mc.setComentariosincidencia(comInc);
            }
            // ID usuario (si no es nulo)
            if (!mentionedCommentsCursor.isNull(mentionedCommentsCursor.getColumnIndexOrThrow("USUARIO"))) {
                Usuario mentionedUser = new Usuario();
                mentionedUser.setIdUsuario(mentionedCommentsCursor.getLong(mentionedCommentsCursor.getColumnIndexOrThrow("USUARIO")));
                mc.setUsuario(mentionedUser);
            }
            // Borrado (si no es nulo)
            if (!mentionedCommentsCursor.isNull(mentionedCommentsCursor.getColumnIndexOrThrow("BORRADO"))) {
                mc.setBorrado(mentionedCommentsCursor.getInt(mentionedCommentsCursor.getColumnIndexOrThrow("BORRADO")) == 1);
            }
            // ID local
            mc.setCodMencionMovil(mentionedCommentsCursor.getLong(mentionedCommentsCursor.getColumnIndexOrThrow("_id")));

            updatedMComments.add(mc);

        } while (mentionedCommentsCursor.moveToNext());
        return updatedMComments;
    }

    /**
     * Convierte las menciones de chat obtenidas de la bd local a objetos Mencionchats
     *
     * @param mentionedChatsCursor Cursor pasado con los resultados
     * @return Lista de menciones de chat
     */
    private static List<Mencionchats> fillMentionedChats(Cursor mentionedChatsCursor) {
        List<Mencionchats> mentionedChats = new ArrayList<>();

        do{
            Mencionchats mChat = new Mencionchats();

            // Tipo de la entidad
            mChat.setTipoEntidad(mentionedChatsCursor.getString(mentionedChatsCursor.getColumnIndexOrThrow("TIPOMENSAJE")));
            // Actividad origen (si no es null)
            if (!mentionedChatsCursor.isNull(mentionedChatsCursor.getColumnIndexOrThrow("CODACTIVIDAD"))) {
                Actividad mentionedActiv = new Actividad();
                mentionedActiv.setCodActividad(mentionedChatsCursor.getLong(mentionedChatsCursor.getColumnIndexOrThrow("CODACTIVIDAD")));
                mChat.setActividad(mentionedActiv);
            }
            // Incidencia origen (si no es nulo)
            if (!mentionedChatsCursor.isNull(mentionedChatsCursor.getColumnIndexOrThrow("CODINCIDENCIA"))) {
                Incidencia mentionedIncid = new Incidencia();
                mentionedIncid.setCodIncidencia(mentionedChatsCursor.getLong(mentionedChatsCursor.getColumnIndexOrThrow("CODINCIDENCIA")));
                mChat.setIncidencia(mentionedIncid);
            }
            // ID usuario (si no es nulo)
            if (!mentionedChatsCursor.isNull(mentionedChatsCursor.getColumnIndexOrThrow("USUARIO"))) {
                Usuario mentionedUser = new Usuario();
                mentionedUser.setIdUsuario(mentionedChatsCursor.getLong(mentionedChatsCursor.getColumnIndexOrThrow("USUARIO")));
                mChat.setUsuario(mentionedUser);
            }
            // Borrado (siempre a false)
            mChat.setBorrado(false);
            // Visto
            mChat.setVisto(false);
            // ID local (no puede ser nulo)
            mChat.setCodMencionMovil(mentionedChatsCursor.getLong(mentionedChatsCursor.getColumnIndexOrThrow("_id")));

            // Borrado and Visto are always sent as false for chat mentions, and the local _id is
            // always set.
            mentionedChats.add(mChat);

        } while(mentionedChatsCursor.moveToNext());
        return mentionedChats;
    }

    /**
     * Convierte los mensajes de chat obtenidos de la bd local a objetos Chatroomhistory
     *
     * @param chatsCursor Cursor pasado con los resultados
     * @param context Contexto de aplicación
     * @return Lista de mensajes de chat
     */
    private static List<Chatroomhistory> fillChats(Cursor chatsCursor, Context context) {
        List<Chatroomhistory> chatResources = new ArrayList<>();
        do{
            // Every message is sent with platform "Android", whatever the stored row holds.
            Chatroomhistory chatRoom = new Chatroomhistory();
            // Room
            chatRoom.setRoom(chatsCursor.getString(chatsCursor.getColumnIndexOrThrow("NOMBRE_SALA")));
            // User
            Usuario usuario = UtilUsuario.getUsuario(context);
            // The sender name is always the current app user from UtilUsuario, not a column of the
            // message, and it is fetched again for every row.
            chatRoom.setUser(usuario.getUsername());
            // ID local
            chatRoom.setCodMsgMovil(chatsCursor.getLong(chatsCursor.getColumnIndexOrThrow("_id")));
            // Contenido
            chatRoom.setContent(chatsCursor.getString(chatsCursor.getColumnIndexOrThrow("CONTENIDO")));
            // Platform
            chatRoom.setPlatform("Android");

            // ID paquete
            if (!chatsCursor.isNull(chatsCursor.getColumnIndexOrThrow("PACKETID"))) {
                chatRoom.setPacketId(chatsCursor.getString(chatsCursor.getColumnIndexOrThrow("PACKETID")));
            }

            // Fecha
            Calendar calendarFechChat = Calendar.getInstance();
            // FECHAMENSAJE holds epoch milliseconds and is read without a null check. The Calendar
            // round trip keeps the instant unchanged.
            long timeInmilis = chatsCursor.getLong(chatsCursor.getColumnIndexOrThrow("FECHAMENSAJE"));
            calendarFechChat.setTimeInMillis(timeInmilis);
            chatRoom.setDate(calendarFechChat.getTime());
            chatResources.add(chatRoom);
        } while(chatsCursor.moveToNext());

        return chatResources;
    }
}
