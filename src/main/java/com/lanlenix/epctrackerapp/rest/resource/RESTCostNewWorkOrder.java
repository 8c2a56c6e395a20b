/*
 * Splits one REST payload for a new work order into its parts. The payload is a JSON object whose
 * keys work_order, signatures, materials, personnel and machinery hold the order itself and its
 * lists. Each getter reparses the whole stored text with org.json, extracts one key as text and
 * hands that text to Jackson. Because of this, getters can be called in any order and none depends
 * on another.
 */
package com.lanlenix.epctrackerapp.rest.resource;

import android.util.Log;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanlenix.epctrackerapp.entities.CostesFirmantesPartes;
import com.lanlenix.epctrackerapp.entities.CostesParteMaquinaria;
import com.lanlenix.epctrackerapp.entities.CostesPartePersonal;
import com.lanlenix.epctrackerapp.entities.CostesParteRecursos;
import com.lanlenix.epctrackerapp.entities.CostesPartes;

import java.io.IOException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

//* Instancia los datos REST en su objeto correspondiente al crear un parte
	 
	  
public class RESTCostNewWorkOrder implements IResource {
	private static final String TAG = "RESTCostNewWorkOrder";
	
	/**
	 * The raw payload is kept unparsed, and every getter parses it again from scratch.
	 */
	private String mWorkOrderData;

	public RESTCostNewWorkOrder (String workOrderData) {
		Log.v(TAG, "RESTCostNewWorkOrder");
		mWorkOrderData = workOrderData;
	}
	
	/**
	 * getString turns the nested signatures array back into JSON text, which Jackson then maps to
	 * typed elements. A missing key raises JSONException, and an element Jackson cannot map raises
	 * IOException.
	 */
	public List<CostesFirmantesPartes> getPendingSignatures() throws JSONException, IOException {
		JSONObject mainObject = new JSONObject(mWorkOrderData);
		String mSigantureList = mainObject.getString("signatures");
		ObjectMapper mapper = new ObjectMapper();
		List<CostesFirmantesPartes> signatureList;
		
		signatureList = mapper.readValue(mSigantureList, 
				mapper.getTypeFactory().constructCollectionType(List.class, CostesFirmantesPartes.class));
		
		return signatureList;
	}
	
	/**
	 * Same round trip as the signatures list, applied to the materials key.
	 */
	public List<CostesParteRecursos> getAssignedMaterials() throws JSONException, IOException {
		JSONObject mainObject = new JSONObject(mWorkOrderData);
		String mMaterialsList = mainObject.getString("materials");
		ObjectMapper mapper = new ObjectMapper();
		List<CostesParteRecursos> assignedMaterial;
		
		assignedMaterial = mapper.readValue(mMaterialsList, 
				mapper.getTypeFactory().constructCollectionType(List.class, CostesParteRecursos.class));
		
		return assignedMaterial;
	}
	
	public List<CostesPartePersonal> getAssignedPersonnel() throws JSONException, IOException {
		JSONObject mainObject = new JSONObject(mWorkOrderData);
		String mPersonnelList = mainObject.getString("personnel");
		ObjectMapper mapper = new ObjectMapper();
		List<CostesPartePersonal> assignedPersonnel;
		
		assignedPersonnel = mapper.readValue(mPersonnelList, 
				mapper.getTypeFactory().constructCollectionType(List.class, CostesPartePersonal.class));
		
		return assignedPersonnel;
	}
	
	/**
	 * Same round trip again for the machinery key; both exception types reach the caller
	 * unchanged.
	 */
	public List<CostesParteMaquinaria> getAssignedMachinery() throws JSONException, IOException {
		JSONObject mainObject = new JSONObject(mWorkOrderData);
		String mMachineryList = mainObject.getString("machinery");
		ObjectMapper mapper = new ObjectMapper();
		List<CostesParteMaquinaria> assignedMachinery;
		
		assignedMachinery = mapper.readValue(mMachineryList,
				mapper.getTypeFactory().constructCollectionType(List.class, CostesParteMaquinaria.class));
		
		return assignedMachinery;
	}
	
	/**
	 * Unlike the list getters, this maps a single object, so the plain class is passed to Jackson
	 * and no collection type is built.
	 */
	public CostesPartes getWorkOrderInfo() throws JSONException, IOException {
		JSONObject mainObject = new JSONObject(mWorkOrderData);
		String mWorkOrderInfo = mainObject.getString("work_order");
		ObjectMapper mapper = new ObjectMapper();
		CostesPartes workOrderInfo;
		
		workOrderInfo = mapper.readValue(mWorkOrderInfo, CostesPartes.class);
		
		return workOrderInfo;
	}
}
