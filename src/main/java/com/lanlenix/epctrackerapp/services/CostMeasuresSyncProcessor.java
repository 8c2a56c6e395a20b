/*
 * Pulls the cost measure records changed since the last stored sync point from the server and
 * merges them into the local content provider. syncMeasures reads the saved timestamp from shared
 * preferences and posts it with JSON headers. It hands a 200 response to updateContentProvider and
 * always reports a status to the callback. updateContentProvider inserts or updates each record,
 * then stores the newest update time it saw, so the next request carries a later sync point. Both
 * methods read the same preference key, which is the only state kept between runs.
 */
package com.lanlenix.epctrackerapp.services;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.lanlenix.epctrackerapp.R;
import com.lanlenix.epctrackerapp.entities.CostesMedidas;
import com.lanlenix.epctrackerapp.providers.EPCTrackerContentProvider;
import com.lanlenix.epctrackerapp.rest.RESTMethodFactory;
import com.lanlenix.epctrackerapp.rest.RESTMethodResult;
import com.lanlenix.epctrackerapp.rest.RESTMethods;
import com.lanlenix.epctrackerapp.rest.resource.RESTCostMeasuresList;
import com.lanlenix.epctrackerapp.sqlite.DBCostMeasures;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class CostMeasuresSyncProcessor
{
	private static final String TAG = "CostMeasuresSyncProcess";
	
	private Context mContext;
	
	CostMeasuresSyncProcessor(Context context)
	{
		Log.v(TAG,"CostMeasuresSyncProcessor");
		
		mContext = context;
	}
	
	void syncMeasures(final IRESTBaseCallback callback)
	{
		Log.v(TAG,"syncMeasures");
		List<NameValuePair> params = new ArrayList<NameValuePair>();

		// Mode 0 is Context.MODE_PRIVATE; updateContentProvider opens the same file, so both
		// methods see one shared sync point.
		SharedPreferences settings = mContext.getSharedPreferences(mContext.getString(R.string.PREFERENCES_EPCTRACKER), 0);
		
		// Until a sync has been saved, the default "0" is what goes out as last_sync.
		String last_sync = settings.getString(mContext.getString(R.string.last_update_cost_measures), "0");
		
		params.add(new BasicNameValuePair("last_sync",last_sync));
		
		Log.d(TAG, "params = " + params.toString());
		
		Map<String,List<String>> headers = new HashMap<>();
		
		List<String> headerValues = new ArrayList<>();
		headerValues.add("application/json");
		
		headers.put("Accept", headerValues);
		
		// A fresh list is built for Content-type because each header owns its own value list in
		// the map.
		headerValues = new ArrayList<>();
		headerValues.add("application/json");
		headers.put("Content-type", headerValues);
		
		// The measures content URI selects which REST method the factory builds; execute returns
		// the finished result, so the status can be checked right after.
		RESTMethodResult<RESTCostMeasuresList> restMethodResult = RESTMethodFactory.getInstance(mContext).getRestMethod(
				EPCTrackerContentProvider.CONTENT_URI_WORK_ORDER_MEASURES, RESTMethods.POST, headers, params, null).execute(mContext);
		
		Log.d(TAG,"syncAlloactions result code = " + restMethodResult.getStatusCode());
		
		// Only a 200 touches local data; any other code, -1 included, leaves the rows and the
		// stored sync point as they were.
		if (restMethodResult.getStatusCode() == 200)
		{
			updateContentProvider(restMethodResult);
		}
		
		// -1 is reported to the caller as success
		if (restMethodResult.getStatusCode() == -1)
        {
        	callback.send(200);
        }
        else
        {
        	callback.send(restMethodResult.getStatusCode());
        }
	}
	
	private void updateContentProvider(RESTMethodResult<RESTCostMeasuresList> restMethodResult)
	{
		SharedPreferences settings = mContext.getSharedPreferences(mContext.getString(R.string.PREFERENCES_EPCTRACKER), 0);
		
		// The stored string is parsed before the null checks below, so a value that is not numeric
		// makes Long.valueOf throw even when there is nothing to merge.
		Long last_update_timestamp = Long.valueOf(settings.getString(mContext.getString(R.string.last_update_cost_measures), "0"));
		
		if (restMethodResult == null)
		{
			return;
		}
		
		if (restMethodResult.getResource() == null)
		{
			return;
		}
		
		List<CostesMedidas> measuresList;
		try
		{
			RESTCostMeasuresList measuresListResource = restMethodResult.getResource();
			
			measuresList = measuresListResource.getMeasuresList();
			
			// Records are merged one by one; for example, with 1000 stored and records updated at
			// 1500 and 1200, the timestamp ends at 1500 and only that is saved.
			for (CostesMedidas measure : measuresList)
			{
				if (measure != null)
				{
					ContentValues measuresContentValues = getCostMeasureDBFromObject(measure);
					
					// The lookup uses the server id; it returns either a local row id or
					// DBCostMeasures.RAW_MEASURE_NOT_FOUND, which decides between insert and
					// update.
					Integer rawId = DBCostMeasures.lookForRawMeasure(mContext.getContentResolver(),measure.getId());
					
		    		if (measure.getFechaActualizacion() != null)
		    		{
		    			if (last_update_timestamp < measure.getFechaActualizacion().getTime())
		    			{
		    				last_update_timestamp = measure.getFechaActualizacion().getTime();
		    			}
		    		}
					
					// Integer.equals compares values, so this holds for any boxed instance of the
					// not-found marker.
					if (rawId.equals(DBCostMeasures.RAW_MEASURE_NOT_FOUND))
					{
						mContext.getContentResolver().insert(EPCTrackerContentProvider.CONTENT_URI_WORK_ORDER_MEASURES, measuresContentValues);
					}
					else
					{
						//Se actualizan los datos en la base de datos
						mContext.getContentResolver().update(EPCTrackerContentProvider.CONTENT_URI_WORK_ORDER_MEASURES,
								measuresContentValues, "_id = ?",new String[]{rawId.toString()});
					}
					
				}
			}
		}
		catch (IOException e)
		{
			// Returning here skips the save below, so rows already written stay but the sync point
			// does not move, and the next sync sends the old value again.
			e.printStackTrace();
			return;
		}
		
		if (last_update_timestamp != -1)
		{
			// Saved as a string because both readers use getString and parse it afterwards.
			settings.edit().putString(mContext.getString(R.string.last_update_cost_measures), last_update_timestamp.toString()).apply();
		}
	}
	
	/**
	 * Copies the server record into the provider's column names; getProyecto() must not be null,
	 * and BORRADO is stored as 1 or 0.
	 */
	private ContentValues getCostMeasureDBFromObject(CostesMedidas costMeasure)
	{
		ContentValues measuresContentValues = new ContentValues();

		measuresContentValues.put("SOURCE_ID", costMeasure.getId());
		measuresContentValues.put("ID_PROYECTO", costMeasure.getProyecto().getCodProyecto());
		measuresContentValues.put("NOMBRE_UNIDAD", costMeasure.getUnidades());
		measuresContentValues.put("BORRADO", costMeasure.isBorrado() ? 1 : 0);
		measuresContentValues.put("DESCRIPCION", costMeasure.getDescripcion());
		measuresContentValues.put("TIPO", costMeasure.getTipo());
		
		return measuresContentValues;
	}
}
