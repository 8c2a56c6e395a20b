package com.lanlenix.epctrackerapp.services;

import static com.lanlenix.epctrackerapp.utils.EPCTrackerUtils.HTTP_NEXT_PAGE;
import static com.lanlenix.epctrackerapp.utils.EPCTrackerUtils.HTTP_PAGE_SIZE;
import static java.net.HttpURLConnection.HTTP_OK;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.util.Log;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.lanlenix.epctrackerapp.R;
import com.lanlenix.epctrackerapp.entities.Participanteproyecto;
import com.lanlenix.epctrackerapp.providers.EPCTrackerContentProvider;
import com.lanlenix.epctrackerapp.rest.IRESTMethod;
import com.lanlenix.epctrackerapp.rest.RESTMethodFactory;
import com.lanlenix.epctrackerapp.rest.RESTMethodResult;
import com.lanlenix.epctrackerapp.rest.RESTMethods;
import com.lanlenix.epctrackerapp.rest.resource.RESTProjectParticipantsList;
import com.lanlenix.epctrackerapp.sqlite.DBProjectParticipants;
import com.lanlenix.epctrackerapp.utils.DBMapper;
import com.lanlenix.epctrackerapp.utils.DateFormat;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Uploads locally changed project participants and stores the server's changes page by page. The
 * server's rows are kept in two timestamps: one for all rows and one for rows this device sent.
 */
public class ProjectParticipantsSyncProcessor {

	////////////////////////////////////
	//CONSTANTS						  //
	////////////////////////////////////
	protected static final String TAG = "ProjPartSyncProcessor";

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
	ProjectParticipantsSyncProcessor(Context context)
	{
		mContext = context;
	}

	/**
	 * Sincroniza todos los datos necesarios de los participantes del proyecto
	 * 
	 * @param broadcaster
	 */
	void syncProjectParticipants(final IRESTBaseCallback broadcaster){
		Log.d(TAG,"syncProjectParticipants");

		IRESTMethod restMethod;
		RESTMethodResult<RESTProjectParticipantsList> resp;
		Writer writer;
		List<Participanteproyecto> updatedParts;
		int updated_elements = 0;

		//Obtenemos los participantes a sincronizar con el servidor
		updatedParts = DBMapper.getUpdatedProjectParticipants(mContext);

		//Creamos un JSON con formato array a partir de la lista de participantes del proyecto
		ObjectMapper mapper = new ObjectMapper();
		// Null fields and null map values are left out of the JSON array.
		mapper.configure(SerializationFeature.WRITE_NULL_MAP_VALUES, false);
		mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);

		writer = new StringWriter();

		if (mapper.canSerialize(Participanteproyecto.class) )
		{			
			try {
				// JSON is only written when there are local changes. The project_participants
				// parameter is added only in that case as well.
				if(updatedParts != null && updatedParts.size() > 0) mapper.writeValue(writer, updatedParts);
			} catch (IOException e) {
				e.printStackTrace();
				updatedParts = null;
			}
			Log.d(TAG,"writer.toString(): "+  writer.toString());
		}			    

		//Parámetros de la petición
		List<NameValuePair> params = new ArrayList<NameValuePair>();

		//Obtenemos el timestamp de la última modificación del servidor
		SharedPreferences prefs = mContext.getSharedPreferences(mContext.getString(R.string.PREFERENCES_EPCTRACKER), 0);		

		// updatedParts is null when serialization failed, so a partial array is never sent; the rows
		// stay dirty for the next sync.
		if(updatedParts != null && updatedParts.size() > 0) params.add(new BasicNameValuePair("project_participants", writer.toString()));  
		
		params.add(new BasicNameValuePair("last_sync", prefs.getString(mContext.getString(R.string.last_update_project_participants),"0")));
		params.add(new BasicNameValuePair("last_id", prefs.getString(mContext.getString(R.string.last_update_project_participants_sent_id), "0")));
		params.add(new BasicNameValuePair("page_size", HTTP_PAGE_SIZE.toString()));

		Log.d(TAG, "params = "+params.toString());

		//Creamos el objeto AcceptType para indicar el Accept Content Type que se va a utilizar
		Map<String, List<String>> requestProperties = new HashMap<String, List<String>>();
		List<String> requestPropertyValues = new ArrayList<String>();
		//Enviamos siempre el tipo que queremos que utilice el servicio
		requestPropertyValues.add("application/json");
		requestProperties.put("Accept", requestPropertyValues);
		requestPropertyValues = new ArrayList<String>();
		// The list is added to the map before its value. This works because the map keeps the same
		// list instance.
		requestProperties.put("Content-type", requestPropertyValues);
		requestPropertyValues.add("application/json");

		//Ejecutamos el servicio
		restMethod = RESTMethodFactory.getInstance(mContext).getRestMethod(EPCTrackerContentProvider.CONTENT_URI_PROJECT_PARTICIPANTS, RESTMethods.POST, requestProperties, params, null);
		// Without a REST method this returns without notifying the broadcaster.
		if(restMethod != null) resp = (RESTMethodResult<RESTProjectParticipantsList>) restMethod.execute(mContext);
		else return;

		// The reply is handled the same way as tags: -1 is reported as HTTP_OK, a full 200 page
		// becomes HTTP_NEXT_PAGE, and anything else is forwarded.
		Log.d(TAG,"RESULT CODE = "+resp.getStatusCode());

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
	private int updateContentProvider(RESTMethodResult<RESTProjectParticipantsList> resp)
	{
		Log.d(TAG,"updateContentProvider");
		RESTProjectParticipantsList resource = null;
		// -1 means no row sent from this device was seen in the reply.
		Long newer_sent = -1L;
		Long newer = Long.valueOf(mContext.getSharedPreferences(mContext.getString(R.string.PREFERENCES_EPCTRACKER), 0).getString(mContext.getString(R.string.last_update_project_participants), "0")); 
		Long newer_id = 0L;

		List<Participanteproyecto> partList = null;
		ArrayList<ContentProviderOperation> cpo;
		ContentResolver remoteResolver;

		Uri uri = null;

		cpo = new ArrayList<ContentProviderOperation>();

		//Cogemos un ContentResolver del context
		remoteResolver = mContext.getContentResolver();

		//Si no hay datos disponibles devolvemos 
		if (resp == null) 
			return 0;                        
		if (resp.getResource() == null) 
			return 0;

		resource = resp.getResource();

		//Recorremos los participantes recibidos y preparamos las inserciones o actualizaciones
		Participanteproyecto part;
		try {
			partList = resource.getProjectParticipants();

			for(final Iterator<Participanteproyecto> it = partList.iterator();it.hasNext();)
			{
				part = it.next();
				if(part != null)
				{
					ContentValues values = getPartProyectContentValuesFromObject(part);

					uri = EPCTrackerContentProvider.CONTENT_URI_PROJECT_PARTICIPANTS;

					//Comprobamos si el objeto ya existe a través de idMovil para saber si lo tenemos creado en
					//estado dirty.
					Long mappedIdMovil = part.getIdMovil();
					// A non-null idMovil marks a row that originated on this device and already
					// holds its local _id. Such rows only raise newer_sent. Rows without it are
					// looked up by server id and move newer and newer_id.
					if (mappedIdMovil == null)
					{
						//En otro caso, comprobamos si está mapeado a través de _ID heredado
						mappedIdMovil = DBProjectParticipants.lookupRawPartProject(mContext.getContentResolver(), part.getId());

						if ((part.getFechaActualizacion() != null) && (newer < part.getFechaActualizacion().getTime()))
							newer = part.getFechaActualizacion().getTime();

						//Marcamos el id del elemento más reciente para la siguiente
						newer_id = part.getId();
					}
					else
					{
						if ((part.getFechaActualizacion() != null) && (newer_sent < part.getFechaActualizacion().getTime()))
							newer_sent = part.getFechaActualizacion().getTime();						
					}					

					//Si no se ha encontrado es que no existía dicho participante
					if (mappedIdMovil.equals(DBProjectParticipants.RAW_PART_PROJECT_NOT_FOUND))
					{
						cpo.add(ContentProviderOperation.newInsert(EPCTrackerContentProvider.CONTENT_URI_PROJECT_PARTICIPANTS)
							.withValues(values)
							.withYieldAllowed(true)
							.build());
					}
					else
					{
						// Rows that already exist locally are updated through their _id URI rather
						// than a selection.
						uri = ContentUris.withAppendedId(EPCTrackerContentProvider.CONTENT_URI_PROJECT_PARTICIPANTS, mappedIdMovil);
						
						cpo.add(ContentProviderOperation.newUpdate(uri)
							.withValues(values)
							.withYieldAllowed(true)
							.build());
					}
				}
			}
		} catch (IOException e1) {
			e1.printStackTrace();
			return 0;
		}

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

		//Anotamos en las preferencias la fecha del elemento más reciente de todos y del más reciente 
		//enviado que será el que utilicemos como referencia min para la siguiente sincronización
		if (!newer.equals(-1L) || !newer_sent.equals(-1L)) {
			SharedPreferences prefs = mContext.getSharedPreferences(mContext.getString(R.string.PREFERENCES_EPCTRACKER), 0);
			// The "sent" timestamp is only ever raised. For example, with 1200 stored and a reply
			// holding 1500, 1500 is written, while a reply holding 1100 leaves 1200.
			Long lastsent = Long.valueOf(prefs.getString(mContext.getString(R.string.last_update_project_participants_sent), "0"));

			if (newer_sent > lastsent){
				prefs.edit().putString(mContext.getString(R.string.last_update_project_participants_sent), newer_sent.toString()).apply();
			}
			
			// On a short, last page the general sync time jumps to the newest echoed row. For
			// example, with newer 1000 and newer_sent 1500, 1500 is stored. On a full page it is
			// left alone while more pages may follow.
			if (partList.size() < HTTP_PAGE_SIZE && newer < newer_sent)
				newer = newer_sent;

			if (newer_id != 0){
				prefs.edit().putString(mContext.getString(R.string.last_update_project_participants_sent_id), newer_id.toString()).apply();
			}

			// This is written whenever the block runs, even if unchanged.
			prefs.edit().putString(mContext.getString(R.string.last_update_project_participants), newer.toString()).apply();
		}
		
		
		//requestSync en todas las cuentas
		Account accounts[] = AccountManager.get(mContext).getAccountsByType("com.lanlenix.epctrackerapp");
		for (Account account : accounts) {
			if ( ContentResolver.isSyncPending(account, ContactsContract.AUTHORITY) || ContentResolver.isSyncActive(account, ContactsContract.AUTHORITY)) {
                Log.i("ContentResolver", "SyncPending, canceling");
                ContentResolver.cancelSync(account, ContactsContract.AUTHORITY);
            }
            Bundle bundle = new Bundle();
            ContentResolver.requestSync(account, ContactsContract.AUTHORITY, bundle);
		}

		
		// This includes null entries, matching the page-size comparison in
		// syncProjectParticipants.
		return partList.size();
	}

	/**
	 * Obtiene un contentValues a partir del objeto
	 * 
	 * @param baseObject
	 * @return
	 */
	private ContentValues getPartProyectContentValuesFromObject(Participanteproyecto baseObject){
    	Log.d(TAG,"getProjectContentValuesFromObject");    	
    	
    	//Creo un ContentValues que va a almacenar todos los valores que le debo insertar al participante
    	ContentValues values = new ContentValues();

    	// Null fields are skipped, so an update keeps the stored column value for them.
    	if(baseObject.getId() != null)	values.put("PARTPROJECTSOURCEID", baseObject.getId());
    	if(baseObject.getBorrado() != null)	values.put("BORRADO", baseObject.getBorrado());
    	// This is written unconditionally, so a null flag is stored as null.
    	values.put("ESMANAGER", baseObject.getEsManager());
    	if(baseObject.getDepartamento() != null) values.put("DEPARTAMENTO", baseObject.getDepartamento().getCodDepartamento());
    	if(baseObject.getFechaActualizacion() != null)	values.put("FECHAACTUALIZACION", DateFormat.getMilisegundos(baseObject.getFechaActualizacion()));
    	if(baseObject.getFechaCreacion() != null) values.put("FECHAREGISTRO", DateFormat.getMilisegundos(baseObject.getFechaCreacion()));
    	if(baseObject.getJerarquia() != null) values.put("ROL", baseObject.getJerarquia().getPuesto());
    	if(baseObject.getProyecto() != null) values.put("PROYECTO", baseObject.getProyecto().getCodProyecto());
    	if(baseObject.getUsuario() != null) values.put("USUARIO", baseObject.getUsuario().getIdUsuario());
    	// Every row written from the server is marked as not dirty.
    	values.put("DIRTY", 0);

    	return values;
	}
	
}
