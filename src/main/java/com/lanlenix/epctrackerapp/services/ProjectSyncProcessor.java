/*
 * Uploads locally changed projects to the server and stores the server's project changes in the
 * local database, all in one POST exchange. syncProjects serializes the changed projects to JSON
 * and adds the stored sync cursors (last_sync, last_id) and the page size as parameters. It runs
 * the call and hands a 200 response to updateContentProvider. updateContentProvider turns each
 * received project into an insert or update, queues them in one batch, applies it, may raise a
 * notification, and then moves the cursors in shared preferences so the next request starts from
 * them. The callback gets HTTP_NEXT_PAGE instead of 200 when the received page was full.
 */
package com.lanlenix.epctrackerapp.services;

import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.os.RemoteException;
import android.util.Log;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.lanlenix.epctrackerapp.R;
import com.lanlenix.epctrackerapp.entities.Proyecto;
import com.lanlenix.epctrackerapp.providers.EPCTrackerContentProvider;
import com.lanlenix.epctrackerapp.rest.IRESTMethod;
import com.lanlenix.epctrackerapp.rest.RESTMethodFactory;
import com.lanlenix.epctrackerapp.rest.RESTMethodResult;
import com.lanlenix.epctrackerapp.rest.RESTMethods;
import com.lanlenix.epctrackerapp.rest.resource.RESTProjectList;
import com.lanlenix.epctrackerapp.sqlite.DBProject;
import com.lanlenix.epctrackerapp.utils.DBMapper;
import com.lanlenix.epctrackerapp.utils.DateFormat;
import com.lanlenix.epctrackerapp.utils.EPCTrackerNotificationManager;
import com.lanlenix.epctrackerapp.utils.EPCTrackerUtils;
import com.lanlenix.epctrackerapp.utils.ProjectUtils;

import java.io.IOException;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class ProjectSyncProcessor {
    protected static final String TAG = "ProjectSyncProcessor";
    /**
     * Context used for the shared preferences, string resources, content resolver and REST factory
     * during the processor's life.
     */
    private Context mContext;

    ProjectSyncProcessor(Context context) {
        mContext = context;
    }

    /**
     * Runs one sync round on the calling thread, since execute returns its result directly. When
     * the factory returns no method object, the callback is never called.
     */
    void syncProjects(IRESTBaseCallback callback) {
        Log.d(TAG, "syncProjects");

        // Get the updated projects
        List<Proyecto> projectsList = DBMapper.getUpdatedProjects(mContext);
        // Stays empty unless serialization succeeds, and its text becomes the "project" parameter.
        StringWriter writer = new StringWriter();

        ObjectMapper mapper = new ObjectMapper();
        // Together with NON_NULL inclusion, this leaves null fields and null map values out of the
        // JSON, so only set fields are sent.
        mapper.configure(SerializationFeature.WRITE_NULL_MAP_VALUES, false);
        mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);

        if (mapper.canSerialize(Proyecto.class)) {
            // A null or empty list serializes nothing, and the "project" parameter is then left
            // out below.
            if (projectsList != null && projectsList.size() > 0) {
                try {
                    mapper.writeValue(writer, projectsList);
                } catch (IOException e) {
                    e.printStackTrace();
                    // Clearing the list drops the "project" parameter while the cursors are still
                    // sent, so the round still downloads server changes.
                    projectsList = null;
                }
            }
            Log.d(TAG, "writer.toString(): " + writer.toString());
        }

        List<NameValuePair> params = new ArrayList<>();

        IRESTMethod restObject = null;
        RESTMethodResult result = null;

        SharedPreferences prefs = mContext.getSharedPreferences(mContext.getString(R.string.PREFERENCES_EPCTRACKER), 0);
        int affectedRows = 0;

        if (projectsList != null && projectsList.size() > 0 )
            params.add(new BasicNameValuePair("project", writer.toString()));
        // Cursor pair: the last stored update time in milliseconds and the last server project
        // code, both strings that default to "0" when nothing has been stored yet.
        params.add(new BasicNameValuePair("last_sync", prefs.getString(mContext.getString(R.string.last_update_project), "0")));
        params.add(new BasicNameValuePair("last_id", prefs.getString(mContext.getString(R.string.last_update_project_sent_id), "0")));
        // updateContentProvider compares its row count against this same page size to decide
        // whether the page was full.
        params.add(new BasicNameValuePair("page_size", EPCTrackerUtils.HTTP_PAGE_SIZE.toString()));
        Log.d(TAG, "params = " + params.toString());

        // The same JSON Accept and Content-type headers go with the params, and the method object
        // decides how both are put into the request.
        Map<String, List<String>> headers = new HashMap<>();
        List<String> acceptValues = new ArrayList<>();
        acceptValues.add("application/json");
        headers.put("Accept", acceptValues);

        List<String> contentTypeValues = new ArrayList<>();
        contentTypeValues.add("application/json");
        headers.put("Content-type", contentTypeValues);

        // Set up the object that will perform the REST call
        final RESTMethodFactory methodFactory = RESTMethodFactory.getInstance(mContext);
        // The project content URI selects which REST method the factory builds. A null return
        // skips both the call and the callback.
        restObject = methodFactory.getRestMethod(
                EPCTrackerContentProvider.CONTENT_URI_PROJECT,
                RESTMethods.POST,
                headers,
                params,
                null);

        if (restObject != null) {
            result = restObject.execute(mContext);
            Log.d(TAG, "RESULT CODE = " + result.getStatusCode());

            // Only a 200 response touches the database, so any other code leaves rows and cursors
            // unchanged.
            if (result.getStatusCode() == HttpURLConnection.HTTP_OK) {//Hemos sincronizado con el servidor
                affectedRows = updateContentProvider(result);
            }
            // A status code of -1 is reported as a successful sync
            if (result.getStatusCode() == -1) {
                callback.send(HttpURLConnection.HTTP_OK);
            } else if (result.getStatusCode() == HttpURLConnection.HTTP_OK &&
                    affectedRows >= EPCTrackerUtils.HTTP_PAGE_SIZE) {
                // Example: if the page size were 50, receiving 50 projects sends HTTP_NEXT_PAGE
                // and receiving 49 sends 200.
                callback.send(EPCTrackerUtils.HTTP_NEXT_PAGE);
            } else {
                // Any other code, including 200 with a short page, goes to the callback unchanged.
                callback.send(result.getStatusCode());
            }
        }
    }

    /**
     * <p>Updates the local database with the information received from the server</p>
     * <p>Updates the last update timestamp in native preferences</p>
     * @param restMethodResult a <code>RestMethodResult</code> object containing information of the REST call
     * @return int affectedRows
     */
    private int updateContentProvider(RESTMethodResult<RESTProjectList> restMethodResult) {
        Log.d(TAG, "updateContentProvider");

        SharedPreferences pref = mContext.getSharedPreferences(
                mContext.getString(R.string.PREFERENCES_EPCTRACKER), 0);
        int affectedRows = 0;
        // The -1 "source" values are fixed baselines, compared at the end to decide whether the
        // cursor block runs.
        long lastSourceCreatedProject = -1;
        // Highest update time among received projects that carry a mobile code. It stays -1 when
        // none do.
        long lastCreatedProject = -1;
        long lastSourceUpdatedProject = -1;
        // Starts at the stored cursor, so it can only grow past it. Long.valueOf throws if the
        // stored string is not numeric.
        long lastUpdatedProject = Long.valueOf(pref.getString(
                mContext.getString(R.string.last_update_project), "0"));
        // Server code of the last project in list order without a mobile code. 0 means there was
        // none, and last_id is then left as stored.
        Integer projectId = 0;

        // Every insert and update queues here and is applied together after the loop.
        ArrayList<ContentProviderOperation> contentProviderOperations = new ArrayList<>();

        if (restMethodResult == null) {
            return affectedRows;
        }

        RESTProjectList restResource = restMethodResult.getResource();
        if (restResource == null) {
            return affectedRows;
        }

        // Set by any update and by any insert of a project not marked deleted, and it decides
        // whether a notification is raised.
        boolean dirty = false;
        try {
            List<Proyecto> projectsList = restMethodResult.getResource().getProjects();
            // Counts every list entry, null ones included, and this is the number compared with
            // the page size.
            affectedRows = projectsList.size();
            Integer sourceId = -1;

            for (Proyecto proyecto : projectsList) {
                ContentProviderOperation.Builder builder;

                if (proyecto != null) {
                    ContentValues values = getProyectContentValuesFromObject(proyecto);
                    // A non-null mobile code is used directly as the local row id, with no lookup.
                    sourceId = proyecto.getCodProyectoMovil();

                    // Search the local project id
                    if (sourceId == null) {
                        // Without a mobile code the local id is looked up by server code, and
                        // RAW_PROJECT_NOT_FOUND leads to an insert.
                        sourceId = DBProject.lookupRawProject(mContext.getContentResolver(),
                                proyecto.getCodProyecto());

                        // Track the latest update timestamp received
                        if (proyecto.getFechaActualizacion() != null
                                && lastUpdatedProject < proyecto.getFechaActualizacion().getTime()) {
                            lastUpdatedProject = proyecto.getFechaActualizacion().getTime();
                        }
                        // Overwritten on each such project, so it keeps the last one in list
                        // order.
                        projectId = proyecto.getCodProyecto();
                    } else {
                        // Track the latest update of the projects that already have a local id
                        if (proyecto.getFechaActualizacion() != null
                                && lastCreatedProject < proyecto.getFechaActualizacion().getTime()) {
                            lastCreatedProject = proyecto.getFechaActualizacion().getTime();
                        }
                    }

                    // If the project is not present in local database, got to create the project
                    if (sourceId.equals(DBProject.RAW_PROJECT_NOT_FOUND)) {
                        // Deleted projects are still inserted, but they do not set dirty.
                        if (!proyecto.isBorrado())
                            dirty = true;
                        // We insert the project
                        builder = ContentProviderOperation
                                .newInsert(EPCTrackerContentProvider.CONTENT_URI_PROJECT);


                        SharedPreferences prefs = mContext.getSharedPreferences(
                                mContext.getString(R.string.PREFERENCES_EPCTRACKER), 0);

                        // When the principalview_dialog_update preference is false (its default is
                        // true), the new row gets NEWPROJECT 1, otherwise 0.
                        if (!prefs.getBoolean(mContext.getString(R.string.principalview_dialog_update), true))
                            values.put("NEWPROJECT", 1);
                        else
                            values.put("NEWPROJECT", 0);

                        // Yield points let the batch give way between operations on a long list.
                        contentProviderOperations.add(builder.withValues(values)
                                .withYieldAllowed(true).build());
                        continue; //Next project
                    }

                    //If we have project local source id, then we update local project
                    builder = ContentProviderOperation
                            .newUpdate(ContentUris.withAppendedId(
                                    EPCTrackerContentProvider.CONTENT_URI_PROJECT, sourceId));

                    SharedPreferences prefs = mContext.getSharedPreferences(
                            mContext.getString(R.string.PREFERENCES_EPCTRACKER), 0);

                    // Same preference rule as for inserts, written to UPDATEPROJECT instead.
                    if (!prefs.getBoolean(
                            mContext.getString(R.string.principalview_dialog_update), true))
                        values.put("UPDATEPROJECT", 1);
                    else
                        values.put("UPDATEPROJECT", 0);

                    contentProviderOperations.add(builder.withValues(values)
                            .withYieldAllowed(true).build());

                    if (proyecto.isBorrado()) {
                        // This delete runs at once inside the loop, before the queued update for
                        // the same project is applied below.
                        ProjectUtils.deleteProjectInfo(mContext, proyecto.getCodProyecto());
                    }
                    // Every update, deleted or not, counts toward the notification.
                    dirty = true;
                }
            }

        } catch (IOException e) {
            e.printStackTrace();
            // An IOException while reading the list returns 0, so nothing is applied and no cursor
            // moves. With a positive page size, syncProjects then reports plain 200.
            return 0;
        }

        try {
            // Operations apply in list order. A failed batch returns 0 without moving the cursors
            // below.
            mContext.getContentResolver().applyBatch("com.lanlenix.epctrakerapp.providers.EPCTrackerContentProvider", contentProviderOperations);
        } catch (RemoteException | OperationApplicationException e) {
            e.printStackTrace();
            return 0;
        }

        // The notification is raised only when the logged preference is true. It reads the
        // projects from the database, so it follows the batch.
        if (dirty && pref.getBoolean(
                mContext.getString(R.string.logged), false)) {
            EPCTrackerNotificationManager.generateNotificationForProject(mContext, true);
        }

        // lastUpdatedProject starts at the stored cursor, which defaults to "0". The block is
        // skipped only if the stored value is "-1", nothing newer arrived and no mobile-coded
        // project arrived.
        if (lastUpdatedProject != lastSourceUpdatedProject || lastCreatedProject != lastSourceCreatedProject) {
            SharedPreferences prefs = mContext.getSharedPreferences(
                    mContext.getString(R.string.PREFERENCES_EPCTRACKER), 0);
            long lastCreatedProjectSent = Long.valueOf(prefs.getString(mContext.getString(R.string.last_update_project_sent), "0"));
            // last_update_project_sent keeps the highest update time seen on mobile-coded projects
            // and only moves forward.
            if (lastCreatedProject > lastCreatedProjectSent) {
                prefs.edit().putString(mContext.getString(R.string.last_update_project_sent), "" + lastCreatedProject).apply();
            }
            // Picks the next last_sync. Example: stored 1000, newest server-side update 1500,
            // newest mobile-coded update 2000. A short page stores 2000, while a full page stores
            // 1500. With no mobile-coded projects, lastCreatedProject is -1 and 1500 is stored.
            if (affectedRows >= EPCTrackerUtils.HTTP_PAGE_SIZE || lastUpdatedProject >= lastCreatedProject) {
                lastCreatedProject = lastUpdatedProject;
            }
            if (projectId != 0) {
                // Sent as last_id on the next request, alongside the timestamp cursor.
                prefs.edit().putString(mContext.getString(R.string.last_update_project_sent_id), projectId.toString()).apply();
            }
            // Each edit is applied separately and written asynchronously by apply().
            prefs.edit().putString(mContext.getString(R.string.last_update_project), "" + lastCreatedProject).apply();
        }
        return affectedRows;
    }

    /**
     * Copies only non-null fields, so absent fields add no column to the insert or update. Dates
     * are converted with DateFormat.getMilisegundos.
     */
    private ContentValues getProyectContentValuesFromObject (Proyecto proyecto) {
        Log.d(TAG, "getProjectContentValuesFromObject");

        ContentValues values = new ContentValues();
        if (proyecto.getCodProyecto() != null)
            values.put("SOURCEID", proyecto.getCodProyecto());
        if (proyecto.getDescripcion() != null)
            values.put("DESCRIPCION", proyecto.getDescripcion());
        if (proyecto.getEstadoproyecto() != null)
            values.put("ESTADOPROYECTO", proyecto.getEstadoproyecto().getCodEstado());
        if (proyecto.getFechaActualizacion() != null)
            values.put("FECHAMODIFICACION", DateFormat.getMilisegundos(proyecto.getFechaActualizacion()));
        if (proyecto.getFechaCreacion() != null)
            values.put("FECHAREGISTRO", DateFormat.getMilisegundos(proyecto.getFechaCreacion()));
        if (proyecto.getFechaFin() != null)
            values.put("FECHAFIN", DateFormat.getMilisegundos(proyecto.getFechaFin()));
        if (proyecto.getFechaFinPrevisto() != null)
            values.put("FECHAPREVISTAFIN", DateFormat.getMilisegundos(proyecto.getFechaFinPrevisto()));
        if (proyecto.getFechaInicio() != null)
            values.put("FECHAINICIO", DateFormat.getMilisegundos(proyecto.getFechaInicio()));
        if (proyecto.getFechaInicioPrevisto() != null)
            values.put("FECHAPREVISTAINICIO", DateFormat.getMilisegundos(proyecto.getFechaInicioPrevisto()));
        if (proyecto.getIdentificador() != null)
            values.put("IDENTIFICADOR", proyecto.getIdentificador());
        if (proyecto.getNombre() != null)
            values.put("NOMBREPROYECTO", proyecto.getNombre());
        if (proyecto.getCapaPersonalizada() != null)
            values.put("CAPAPERSONALIZADA", proyecto.getCapaPersonalizada());

        // BORRADO and DIRTY are always written, with DIRTY 0 on every row built from server data.
        values.put("BORRADO", proyecto.isBorrado());
        values.put("DIRTY", 0);

        return values;
    }
}
