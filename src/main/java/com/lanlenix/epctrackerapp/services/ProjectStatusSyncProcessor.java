package com.lanlenix.epctrackerapp.services;

import static com.lanlenix.epctrackerapp.utils.EPCTrackerUtils.HTTP_NEXT_PAGE;
import static com.lanlenix.epctrackerapp.utils.EPCTrackerUtils.HTTP_PAGE_SIZE;
import static java.net.HttpURLConnection.HTTP_OK;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.lanlenix.epctrackerapp.R;
import com.lanlenix.epctrackerapp.entities.Estadoproyecto;
import com.lanlenix.epctrackerapp.providers.EPCTrackerContentProvider;
import com.lanlenix.epctrackerapp.rest.IRESTMethod;
import com.lanlenix.epctrackerapp.rest.RESTMethodFactory;
import com.lanlenix.epctrackerapp.rest.RESTMethodResult;
import com.lanlenix.epctrackerapp.rest.RESTMethods;
import com.lanlenix.epctrackerapp.rest.resource.RESTProjectStatusList;
import com.lanlenix.epctrackerapp.utils.DBMapper;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Uploads changed project statuses and reports the server's reply. Only last_sync is sent: no
 * last_id or page_size.
 */
public class ProjectStatusSyncProcessor {

	////////////////////////////////////
	//CONSTANTS						  //
	////////////////////////////////////
	protected static final String TAG = "ProjStatusSyncProcessor";

	///////////////////////////////////
	//PRIVATE ATTRIBUTES			 //
	//////////////////////////////////
	private Context mContext;		

	////////////////////////////////
	//METHODS					  //
	///////////////////////////////

	/**
	 * Constructor
	 * 
	 * @param context
	 */
	ProjectStatusSyncProcessor(Context context){
		mContext = context;
	}

	/**
	 * Sincroniza los estados de los proyectos
	 * 
	 * @param broadcaster
	 */
	void syncProjectStatus(final IRESTBaseCallback broadcaster){
		Log.d(TAG,"syncProjectStatus");

		IRESTMethod restMethod;
		RESTMethodResult<RESTProjectStatusList> resp;
		Writer writer;
		List<Estadoproyecto> updatedStatus;

		//Obtenemos los estados a sincronizar con el servidor
		updatedStatus = DBMapper.getUpdatedProjectStatus(mContext);

		//Creamos un JSON con formato array a partir de la lista de objetos de estados del proyecto
		ObjectMapper mapper = new ObjectMapper();
		mapper.configure(SerializationFeature.WRITE_NULL_MAP_VALUES, false);
		mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);

		writer = new StringWriter();

		if (mapper.canSerialize(Estadoproyecto.class) )
		{			
			try {
				if(updatedStatus != null && updatedStatus.size() > 0) mapper.writeValue(writer, updatedStatus);
			} catch (IOException e) {
				e.printStackTrace();
				updatedStatus = null;
			}
			Log.d(TAG,"writer.toString(): "+  writer.toString());
		}			    

		//Parámetros de la petición
		List<NameValuePair> params = new ArrayList<NameValuePair>();

		//Obtenemos el timestamp de la última modificación del servidor
		SharedPreferences prefs = mContext.getSharedPreferences(mContext.getString(R.string.PREFERENCES_EPCTRACKER), 0);		

		if(updatedStatus != null && updatedStatus.size() > 0) params.add(new BasicNameValuePair("project_status", writer.toString()));        	
		// This class never writes this preference. The value sent is whatever was stored
		// elsewhere, or "0".
		params.add(new BasicNameValuePair("last_sync", prefs.getString(mContext.getString(R.string.last_update_project_status),"0")));

		Log.d(TAG, "params = "+params.toString());

		//Creamos el objeto AcceptType para indicar el Accept Content Type que se va a utilizar
		Map<String, List<String>> requestProperties = new HashMap<String, List<String>>();
		List<String> requestPropertyValues = new ArrayList<String>();
		//Enviamos siempre el tipo que queremos que utilice el servicio
		requestPropertyValues.add("application/json");
		requestProperties.put("Accept", requestPropertyValues);
		requestPropertyValues = new ArrayList<String>();
		requestProperties.put("Content-type", requestPropertyValues);
		// The list is added to the map before its value. This works because the map holds the same
		// list instance.
		requestPropertyValues.add("application/json");

		//Ejecutamos el servicio
		restMethod = RESTMethodFactory.getInstance(mContext).getRestMethod(EPCTrackerContentProvider.CONTENT_URI_PROJECT_STATUS, RESTMethods.POST, requestProperties, params, null);
		// Without a REST method this returns without notifying the broadcaster.
		if(restMethod != null) resp = (RESTMethodResult<RESTProjectStatusList>) restMethod.execute(mContext);
		else return;

		// Unlike the other processors, a -1 status is forwarded as is, not turned into HTTP_OK.
		Log.d(TAG,"RESULT CODE = "+resp.getStatusCode());

		//Actualizamos el content provider
		if (resp.getStatusCode() == HTTP_OK) updateContentProvider(resp);

		// A reply with at least HTTP_PAGE_SIZE statuses asks for another page. If reading the list
		// fails, the raw status code is sent instead.
		try {
			//Si hemos llegado al límite de elementos permitidos solicitamos página siguiente
			if (resp.getStatusCode() == HTTP_OK && resp.getResource().getProjectStatus().size() >= HTTP_PAGE_SIZE) broadcaster.send(HTTP_NEXT_PAGE);
			//En otro caso devolvemos el estado al broadcaster
			else broadcaster.send(resp.getStatusCode());
		} catch (IOException e) {
			e.printStackTrace();
			broadcaster.send(resp.getStatusCode());
		}
	}
	
	/**
	 * No guarda nada en local: los estados recibidos se descartan
	 * 
	 * @param resp
	 */
	private void updateContentProvider(RESTMethodResult<RESTProjectStatusList> resp)
	{
	}	
}
