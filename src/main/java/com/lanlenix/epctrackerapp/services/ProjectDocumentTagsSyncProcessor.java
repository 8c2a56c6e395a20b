package com.lanlenix.epctrackerapp.services;

import static com.lanlenix.epctrackerapp.utils.EPCTrackerUtils.HTTP_NEXT_PAGE;
import static com.lanlenix.epctrackerapp.utils.EPCTrackerUtils.HTTP_PAGE_SIZE;
import static java.net.HttpURLConnection.HTTP_OK;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.RemoteException;
import android.util.Log;

import com.lanlenix.epctrackerapp.R;
import com.lanlenix.epctrackerapp.entities.Etiquetadocumentosproyecto;
import com.lanlenix.epctrackerapp.providers.EPCTrackerContentProvider;
import com.lanlenix.epctrackerapp.rest.IRESTMethod;
import com.lanlenix.epctrackerapp.rest.RESTMethodFactory;
import com.lanlenix.epctrackerapp.rest.RESTMethodResult;
import com.lanlenix.epctrackerapp.rest.RESTMethods;
import com.lanlenix.epctrackerapp.rest.resource.RESTProjectDocumentTagList;
import com.lanlenix.epctrackerapp.sqlite.DBProjectDocumentTags;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Objeto que sincroniza las etiquetas de los proyectos con el servidor
 */
class ProjectDocumentTagsSyncProcessor {

	////////////////////////////////////
	//CONSTANTS						  //
	////////////////////////////////////
	private static final String TAG = "ProjDocTagSyncProcessor";

	///////////////////////////////////
	//PRIVATE ATTRIBUTES			 //
	//////////////////////////////////
	private Context mContext;		//Context utilizado por el procesador

	////////////////////////////////
	//METHODS					  //
	///////////////////////////////

	/**
	 * Constructor
	 * 
	 * @param context
	 */
	ProjectDocumentTagsSyncProcessor(Context context){
		Log.v(TAG,"ProjectDocumentTagsSyncProcessor");
		mContext = context;
	}

	/**
	 * Sincroniza las etiquetas seleccionadas en los proyectos
	 * 
	 * @param broadcaster
	 */
	void syncTags(final IRESTBaseCallback broadcaster){
		Log.v(TAG, "syncTags");
		IRESTMethod restMethod;
		RESTMethodResult<RESTProjectDocumentTagList> resp;

		//Parámetros de la petición
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		int updated_elements = 0;

		//Obtenemos el timestamp de la última modificación del servidor
		SharedPreferences prefs = mContext.getSharedPreferences(mContext.getString(R.string.PREFERENCES_EPCTRACKER), 0);		
		// Both values are written back by updateContentProvider after a successful page. "0" is
		// sent when nothing has been stored yet.
		params.add(new BasicNameValuePair("last_sync", prefs.getString(mContext.getString(R.string.last_update_project_document_tags),"0")));
		params.add(new BasicNameValuePair("last_id", prefs.getString(mContext.getString(R.string.last_update_project_document_tags_sent_id), "0")));
		// The page size sent here is the same threshold syncTags uses to decide whether to ask for
		// another page.
		params.add(new BasicNameValuePair("page_size", HTTP_PAGE_SIZE.toString()));

		Log.d(TAG, "params = "+params.toString());
		//Creamos el objeto AcceptType para indicar el Accept Content Type que se va a utilizar
		Map<String, List<String>> requestProperties = new HashMap<String, List<String>>();
		List<String> requestPropertyValues = new ArrayList<String>();
		//Enviamos siempre el tipo que queremos que utilice el servicio
		requestPropertyValues.add("application/json");
		requestProperties.put("Accept", requestPropertyValues);
		requestPropertyValues = new ArrayList<String>();
		requestPropertyValues.add("application/json");
		requestProperties.put("Content-type", requestPropertyValues);
		//Ejecutamos el servicio
		restMethod = RESTMethodFactory.getInstance(mContext).getRestMethod(EPCTrackerContentProvider.CONTENT_URI_DOCUMENT_TAGS, RESTMethods.POST, requestProperties, params, null);
		// A status code of -1 is treated below as "no connectivity", not as an HTTP status.
		resp = (RESTMethodResult<RESTProjectDocumentTagList>) restMethod.execute(mContext);

		// A -1 result is reported as HTTP_OK. A 200 carrying at least HTTP_PAGE_SIZE elements
		// becomes HTTP_NEXT_PAGE, so the caller asks again with the last_sync and last_id just
		// stored. Any other code is forwarded unchanged.
		Log.d(TAG,"syncTags result code = "+resp.getStatusCode());

		//Actualizamos el content provider
		if (resp.getStatusCode() == HTTP_OK) updated_elements = updateContentProvider(resp);

		//Si no ha habido conectividad notificamos que en modo connected ha sido todo ok
		if (resp.getStatusCode() == -1) broadcaster.send(HTTP_OK);
		//Si hemos llegado al límite de elementos permitidos solicitamos página siguiente
		else if(resp.getStatusCode() == HTTP_OK && updated_elements >= HTTP_PAGE_SIZE) broadcaster.send(HTTP_NEXT_PAGE);
		//En otro caso devolvemos el estado al broadcaster
		else broadcaster.send(resp.getStatusCode());
	}

	/**
	 * Actualiza el content provider con los datos recibidos
	 * 
	 * @param resp
	 */
	private int updateContentProvider(RESTMethodResult<RESTProjectDocumentTagList> resp)
	{
		RESTProjectDocumentTagList resource = null;
		List<Etiquetadocumentosproyecto> tagsList = null;
		ArrayList<ContentProviderOperation> cpo;
		ContentResolver remoteResolver;
		// This starts from the stored timestamp, so the stored value only ever moves forward. For
		// example, with 1000 stored and tags dated 900 and 1500, 1500 is kept.
		Long newer = Long.parseLong(mContext.getSharedPreferences(mContext.getString(R.string.PREFERENCES_EPCTRACKER), 0).getString(mContext.getString(R.string.last_update_project_document_tags), "0")); 

		// It stays 0 when no non-null tag arrives, and in that case last_id is not overwritten.
		Long newer_id = 0L;
		
		Uri uri = EPCTrackerContentProvider.CONTENT_URI_DOCUMENT_TAGS;

		cpo = new ArrayList<ContentProviderOperation>();

		//Cogemos un ContentResolver del context
		remoteResolver = mContext.getContentResolver();

		//Si no hay datos disponibles devolvemos 
		if (resp == null) 
			return 0;                        
		if (resp.getResource() == null) return 0;

		resource = resp.getResource();
		//Recorremos las etiquetas recibidas y preparamos las inserciones o actualizaciones
		Etiquetadocumentosproyecto tag;
		try {
			tagsList = resource.getProjectDocumentList();

			// newer_id ends as the code of the last non-null tag in list order, not of the tag
			// with the highest date.
			for(final Iterator<Etiquetadocumentosproyecto> it = tagsList.iterator(); it.hasNext();)
			{
				tag = it.next();
				if(tag != null)
				{
					ContentValues values = getProjectTagsContentValuesFromObject(tag);

					if ((tag.getFechaActualizacion() != null) && (newer < tag.getFechaActualizacion().getTime()))
						newer = tag.getFechaActualizacion().getTime();
							
					//Marcamos el id del elemento más reciente para la siguiente.
					newer_id = tag.getCodEtiqueta();

					//Comprobamos si el objeto ya existe a través de su _ID heredado
					Long mappedID = DBProjectDocumentTags.lookupForRawTag(mContext.getContentResolver(), tag.getCodEtiqueta());

					// Lookups run before the batch is applied. A code repeated within one page is
					// therefore queued as two inserts, while a code already stored locally becomes
					// an update of its local _id.
					if (mappedID.equals(DBProjectDocumentTags.RAW_TAG_NOT_FOUND))
					{
						Log.d(TAG,"Inserting values in CONTENT_URI_TAG = "+values.keySet());
						// Allowing a yield between operations lets the provider break up a long
						// batch instead of holding one transaction for the whole page.
						cpo.add(ContentProviderOperation.newInsert(uri)
								.withValues(values)
								.withYieldAllowed(true)
								.build());
					}
					else
					{
						cpo.add(ContentProviderOperation.newUpdate(uri)
								.withValues(values)
								.withSelection("_id = ?", new String[]{mappedID.toString()})
								.withYieldAllowed(true)
								.build());
					}
				}
			}
		} catch (IOException e1) {
			// A parse failure applies nothing, leaves both preferences untouched and returns 0, so
			// no next page is requested.
			e1.printStackTrace();
			return 0;
		}

		// A batch failure returns 0 and leaves both preferences untouched.
		try {
			//Insertamos por lotes
			remoteResolver.applyBatch("com.lanlenix.epctrakerapp.providers.EPCTrackerContentProvider", cpo);
		} catch (RemoteException e) {
			e.printStackTrace();
			return 0;
		} catch (OperationApplicationException e) {
			e.printStackTrace();
			return 0;
		}   

		//Anotamos en las preferencias la fecha del elemento más actualizado sincronizado
		if (newer != -1) {
			SharedPreferences prefs = mContext.getSharedPreferences(mContext.getString(R.string.PREFERENCES_EPCTRACKER), 0);

			prefs.edit().putString(mContext.getString(R.string.last_update_project_document_tags), Long.toString(newer)).apply();

			if (newer_id != 0){
				prefs.edit().putString(mContext.getString(R.string.last_update_project_document_tags_sent_id), newer_id.toString()).apply();
			}
		}
		// The count includes null entries, so a full page still triggers HTTP_NEXT_PAGE even if
		// some entries were skipped.
		return tagsList.size();
	}

	/**
	 * Obtiene un contentValues a partir de la etiqueta
	 * 
	 * @param tag
	 * @return
	 */
	private ContentValues getProjectTagsContentValuesFromObject(Etiquetadocumentosproyecto tag){

		//Creo un ContentValues que va a almacenar todos los valores que le debo insertar a la etiqueta
		ContentValues values = new ContentValues();

		// SOURCE_ID holds the server's code for the tag. The local _id is a separate column.
		values.put("SOURCE_ID", tag.getCodEtiqueta());
		values.put("NOMBREETIQUETA", tag.getNombre());     	
		values.put("BORRADO", tag.isBorrado() ? 1 : 0);
		// getProyecto() must not be null here, otherwise this throws.
		values.put("PROYECTO", tag.getProyecto().getCodProyecto());

		return values;
	}
}
