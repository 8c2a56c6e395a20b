/*
 * Synchronizes departments with the server in pages. syncDepartments posts any locally updated
 * departments together with the last sync time, the last received department id and a page size.
 * On HTTP 200, updateContentProvider queues one insert or update per returned department and
 * applies them as a single batch. The stored time and id advance only after the batch succeeds.
 * When a full page arrives the callback gets HTTP_NEXT_PAGE, which tells the caller to run the
 * sync again for the following page.
 */
package com.lanlenix.epctrackerapp.services;

import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.RemoteException;
import android.util.Log;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.lanlenix.epctrackerapp.R;
import com.lanlenix.epctrackerapp.entities.Departamento;
import com.lanlenix.epctrackerapp.providers.EPCTrackerContentProvider;
import com.lanlenix.epctrackerapp.rest.IRESTMethod;
import com.lanlenix.epctrackerapp.rest.RESTMethodFactory;
import com.lanlenix.epctrackerapp.rest.RESTMethodResult;
import com.lanlenix.epctrackerapp.rest.RESTMethods;
import com.lanlenix.epctrackerapp.rest.resource.RESTDepartmentList;
import com.lanlenix.epctrackerapp.sqlite.DBDepartment;
import com.lanlenix.epctrackerapp.utils.DBMapper;
import com.lanlenix.epctrackerapp.utils.EPCTrackerUtils;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class DepartmentSyncProcessor {
    protected static final String TAG = "DepartmentSyncProcessor";

    /**
     * Source of preferences, resources, the content resolver and the REST factory.
     */
    private Context mContext;

    DepartmentSyncProcessor(Context context) {
        mContext = context;
    }

    /**
     * The callback gets exactly one of SC_OK (also for a -1 status), HTTP_NEXT_PAGE or the raw
     * status. If the factory returns no method for the departments URI, no request is made and the
     * callback is not called.
     */
    void syncDepartments(final IRESTBaseCallback onSyncCallback) {
        Log.d(TAG, "syncDepartments");
        int numRecords = 0;

        // Locally changed departments are pushed in the same request that pulls the server's
        // changes.
        List<Departamento> departmentsToUpdate = DBMapper.getUpdatedDepartments(mContext);
        ObjectMapper mapper = new ObjectMapper();
        mapper.configure(SerializationFeature.WRITE_NULL_MAP_VALUES, false);
        mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);

        StringWriter writer = new StringWriter();
        if (mapper.canSerialize(Departamento.class)) {

            if (departmentsToUpdate != null && departmentsToUpdate.size() > 0) {
                try {
                    mapper.writeValue(writer, departmentsToUpdate);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            Log.d(TAG, "writer.toString(): " + writer.toString());
        }

        List<NameValuePair> params = new ArrayList<>();
        SharedPreferences sharedPreferences = mContext.getSharedPreferences(mContext.getString(R.string.PREFERENCES_EPCTRACKER),
                Context.MODE_PRIVATE);

        // The departments parameter is sent only when there is something to push.
        if (departmentsToUpdate != null && departmentsToUpdate.size() > 0) {
            params.add(new BasicNameValuePair("departments", writer.toString()));
        }

        params.add(new BasicNameValuePair("last_sync",
                sharedPreferences.getString(mContext.getString(R.string.last_update_departments), "0")));

        // last_id together with last_sync lets the server continue after the last department of
        // the previous page; both default to "0" on the first run.
        params.add(new BasicNameValuePair("last_id",
                sharedPreferences.getString(mContext.getString(R.string.last_update_departments_sent_id), "0")));

        params.add(new BasicNameValuePair("page_size", EPCTrackerUtils.HTTP_PAGE_SIZE.toString()));

        Log.d(TAG, "params = " + params.toString());

        Map<String, List<String>> headers = new HashMap<>();
        List<String> acceptHeaders = new ArrayList<>();
        acceptHeaders.add("application/json");
        headers.put("Accept", acceptHeaders);
        List<String> contentTypeHeaders = new ArrayList<>();
        contentTypeHeaders.add("application/json");
        headers.put("Content-type", contentTypeHeaders);

        IRESTMethod sendDepartments = RESTMethodFactory.getInstance(mContext).getRestMethod(
                EPCTrackerContentProvider.CONTENT_URI_DEPARTMENT,
                RESTMethods.POST, headers, params, null
        );

        if (sendDepartments != null) {
            RESTMethodResult result = sendDepartments.execute(mContext);

            Log.d(TAG, "RESULT CODE = " + result.getStatusCode());

            if (result.getStatusCode() == HttpStatus.SC_OK) {
                numRecords = updateContentProvider(result);
            }

            // Returns early, so the -1 case never reaches the paging check below.
            if (result.getStatusCode() == -1) {
                onSyncCallback.send(HttpStatus.SC_OK);
                return;
            }

            // A page at least as large as HTTP_PAGE_SIZE counts as full, meaning more may follow.
            // numRecords is 0 when the merge failed, and that ends paging.
            if (result.getStatusCode() == HttpStatus.SC_OK && numRecords >= EPCTrackerUtils.HTTP_PAGE_SIZE) {
                onSyncCallback.send(EPCTrackerUtils.HTTP_NEXT_PAGE);
            } else {
                onSyncCallback.send(result.getStatusCode());
            }
        }
    }

    /**
     * Returns the number of entries in the received list, null entries included, or 0 when the
     * resource is missing or the batch fails. All operations are collected first and applied
     * together, so the provider changes only after every department has been mapped.
     */
    private int updateContentProvider(RESTMethodResult<RESTDepartmentList> restDepartmentsList) {
        Long maxFechaActualizacionDepartments = Long.parseLong(mContext.getSharedPreferences(mContext.getString(R.string.PREFERENCES_EPCTRACKER),
                Context.MODE_PRIVATE).getString(mContext.getString(R.string.last_update_departments), "0"));
        Integer idLastDepartment = 0;
        ContentValues departmentsContentValues;

        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        int numRecords = 0;

        if (restDepartmentsList == null) {
            return numRecords;
        }

        if (restDepartmentsList.getResource() == null) {
            return numRecords;
        }

        try {
            List<Departamento> departmentsList = restDepartmentsList.getResource().getDepartmentsList();
            numRecords = departmentsList.size();

            for (Departamento department : departmentsList) {

                if (department == null)
                    continue;

                departmentsContentValues = getDepartmentContentValuesFromObject(department);


                // Update maxFechaActualización
                if (department.getFechaActualizacion() != null &&
                        (maxFechaActualizacionDepartments < department.getFechaActualizacion().getTime())
                        ) {
                    maxFechaActualizacionDepartments = department.getFechaActualizacion().getTime();
                }

                // Taken from each department in turn, so it ends up as the code of the last
                // non-null entry in server order.
                idLastDepartment = department.getCodDepartamento();

                Integer codIdMovil = department.getCodDepartamentoMovil();

                // When the server does not send the device's own id, the local row is looked up
                // through the server code.
                if (codIdMovil == null) {
                    codIdMovil = DBDepartment.lookupRawDepartment(mContext.getContentResolver(), department.getCodDepartamento());
                }

                if (codIdMovil.equals(DBDepartment.RAW_DEPARTMENT_NOT_FOUND)) {
                    Uri insertUri = EPCTrackerContentProvider.CONTENT_URI_DEPARTMENT;
                    Log.d(TAG, "Inserting values in CONTENT_URI_DEPARTMENT = " + departmentsContentValues.keySet());
                    // withYieldAllowed lets the provider yield between operations of a long batch.
                    operations.add(ContentProviderOperation.newInsert(insertUri).withValues(departmentsContentValues).withYieldAllowed(true).build());

                } else {
                    // Updates target the local row by appending its id to the departments URI.
                    Uri updateUri = ContentUris.withAppendedId(EPCTrackerContentProvider.CONTENT_URI_DEPARTMENT, codIdMovil);
                    operations.add(ContentProviderOperation.newUpdate(updateUri).withValues(departmentsContentValues).withYieldAllowed(true).build());
                }
            }


        } catch (IOException e) {
            e.printStackTrace();
            return 0;
        }

        try {
            // On RemoteException or OperationApplicationException the method returns 0 and keeps
            // the old paging state, so the same page is requested next time.
            mContext.getContentResolver().applyBatch("com.lanlenix.epctrakerapp.providers.EPCTrackerContentProvider", operations);
        } catch (RemoteException | OperationApplicationException e) {
            e.printStackTrace();
            return 0;
        }

        // For example, a stored last_sync of "0" with departments updated at 1000 and 3000, the
        // last having code 42, gives last_sync "3000" and last_id "42". last_id keeps its old
        // value when the list recorded no code.
        if (maxFechaActualizacionDepartments != -1) {
            SharedPreferences sharedPreferences = mContext.getSharedPreferences(mContext.getString(R.string.PREFERENCES_EPCTRACKER), Context.MODE_PRIVATE);
            sharedPreferences.edit().putString(mContext.getString(R.string.last_update_departments), Long.toString(maxFechaActualizacionDepartments)).apply();

            if (idLastDepartment != 0) {
                sharedPreferences.edit().putString(mContext.getString(R.string.last_update_departments_sent_id), idLastDepartment.toString()).apply();
            }

        }

        return numRecords;
    }

    /**
     * Only non-null fields are put, so an update leaves unchanged any columns the server omitted.
     * FLAGDIRTY is always reset to 0 to mark the row as matching the server.
     */
    private ContentValues getDepartmentContentValuesFromObject(Departamento department) {
        ContentValues values = new ContentValues();

        if (department.getBorrado() != null) {
            Log.d(TAG, "Borrado = " + department.getBorrado());
            values.put("FLAGBORRADO", department.getBorrado() ? 1 : 0);
        }

        if (department.getDescDepartamento() != null) {
            Log.d(TAG, "getDescDepartamento = " + department.getDescDepartamento());
            values.put("DESCDEPARTAMENTO", department.getDescDepartamento());
        }

        if (department.getNombreDepartamento() != null) {
            Log.d(TAG, "getNombreDepartamento = " + department.getNombreDepartamento());
            values.put("NOMBREDEPARTAMENTO", department.getNombreDepartamento());
        }

        if (department.getCodDepartamento() != null) {
            Log.d(TAG, "getCodDepartamento = " + department.getCodDepartamento());
            values.put("SOURCEIDDEPARTAMENTO", department.getCodDepartamento());
        }

        if (department.getCodDepartamentoPadre() != null) {
            Log.d(TAG, "getCodDepartamentoPadre = " + department.getCodDepartamentoPadre());
            values.put("DEPARTAMENTOPADRE", department.getCodDepartamentoPadre());
        }

        if (department.getUsuario() != null) {
            values.put("MANAGERDEPARTAMENTO", department.getUsuario().getIdUsuario());
        }

        if (department.getLeftDepartment() != null) {
            Log.d(TAG, "getLeftDepartment = " + department.getLeftDepartment());
            values.put("DEPARTAMETOIZDA", department.getLeftDepartment());
        }

        if (department.getRightDepartment() != null) {
            Log.d(TAG, "getRightDepartment = " + department.getRightDepartment());
            values.put("DEPARTAMENTODCHA", department.getRightDepartment());
        }

        if (department.getProyecto() != null) {
            values.put("PROYECTODEPARTAMENTO", department.getProyecto().getCodProyecto());
        }

        values.put("FLAGDIRTY", 0);

        return values;
    }

}
