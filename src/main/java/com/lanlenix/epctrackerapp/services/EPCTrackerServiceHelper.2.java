package com.lanlenix.epctrackerapp.services;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Starts EPCTrackerService through intents for each kind of sync and keeps at most one request of
 * each kind in flight. A call made while one is still running is not sent but recorded for a later
 * retry.
 */
public class EPCTrackerServiceHelper {	
	
	// Assigned costs
	private static boolean mRetryActivityParticipantSync = false;
	/**
	 * The retry flags are static and shared by every instance, while mPendingRequests belongs to
	 * one instance. A new helper starts with an empty pending list but still sees flags set
	 * through another helper.
	 */
	private static boolean mRetryCostAllocationsSync = false;
	private static boolean mRetryCostAssignedMaterialsSync = false;
	private static boolean mRetryCostAssignedPersonnelSync = false;
	private static boolean mRetryCostAssignedMachinerySync = false;
	
	private static boolean mRetryCostMeasuresSync = false;
	
	//Costs syncs
	private static boolean mRetryCostProvidersSync = false;
	private static boolean mRetryCostMaterialsSync = false;
	private static boolean mRetryCostPersonnelSync = false;
	private static boolean mRetryCostMachinerySync = false;
	private static boolean mRetryCostParticipantsSync = false;
	private static boolean mRetryCostSignaturesSync = false;
	private static boolean mRetryCostWorkOrdersSync = false;
	
	// Costs work order sync
	private static List<Integer> mPendingCostsNewWorkOrderSyncId = new ArrayList<Integer>();
	/**
	 * Ids are kept in arrival order with no duplicates. The list holds Integer, so removing an id
	 * must use remove(Integer.valueOf(id)); remove(int) would remove by position instead.
	 */
	private static List<Integer> mPendingCostsNewProjectSyncId = new ArrayList<Integer>();
	
	/**
	 * Must be set before any sync method runs. Every method passes it to new Intent and calls
	 * startService on it, which throws NullPointerException when it is null.
	 */
	private Context mContext;
	
	/**
	 * Keys of requests that were sent and not yet cleared. Keys are compared as exact strings, so
	 * code that clears one must use the same spelling as here, for example "SINGATURES_SYNC".
	 */
	private List<String> mPendingRequests = new ArrayList<String>();	
	
	/** Sincronizacion de participantes - get **/
	
	public void getActivityParticipantsSync(){
		// A second call while the first is pending only sets the retry flag and returns. Several
		// such calls collapse into one flag, not a count.
		ResultReceiver rec;
		
		Log.v("EPCTrackerServiceHelper", "getActivityParticipantsSync");
		
		if(mPendingRequests.contains("ACTIVITY_PARTICIPANTS_SYNC")){
			Log.w("EPCTrackerServiceHelper", "getActivityParticipantsSync: no se realiza la peticion porque hay una sin terminar");
			
			mRetryActivityParticipantSync = true;
			return;
		}
		
		// The key is added before the service starts, so a call arriving while the request is in
		// flight is caught by the check above.
		mPendingRequests.add("ACTIVITY_PARTICIPANTS_SYNC");
		
		// With a null Handler, onReceiveResult runs on whatever thread sends the result, not
		// necessarily the main thread. Any handler reached from here may touch mPendingRequests
		// off the main thread.
		rec = new ResultReceiver(null){
			@Override
			protected void onReceiveResult(int resultCode, Bundle resultData) {
				handleActivityParticipantsSyncInfo(resultCode, resultData);
			}
		};
		
		// Use an intent to start the service to call a POST method
		Intent intent = new Intent(mContext, EPCTrackerService.class);
		intent.putExtra("com.lanlenix.epctrackerapp.services.METHOD_EXTRA", "POST");
		// The service picks the call by this number, and each sync method sends its own value. The
		// values do not follow method order: personnel sends 41 while machinery sends 35.
		intent.putExtra("com.lanlenix.epctrackerapp.services.RESOURCE_TYPE_EXTRA", 18);
		intent.putExtra("com.lanlenix.epctrackerapp.services.SERVICE_CALLBACK", rec);
		mContext.startService(intent);
	
	}
	
	/** Sincronizacion de assignaciones costos- get **/
	
	public void getCostAllocationSync(){
		ResultReceiver rec;
		
		Log.v("EPCTrackerServiceHelper", "getCostsAllocationSync");
		
		if(mPendingRequests.contains("ALLOCATIONS_SYNC")){
			mRetryCostAllocationsSync = true;
			return;
		}
		mPendingRequests.add("ALLOCATIONS_SYNC");
		
		rec = new ResultReceiver(null){
			@Override
			protected void onReceiveResult(int resultCode, Bundle resultData) {
				handleCostAllocationsSyncInfo(resultCode, resultData);
			}
		};
		
		// Use an intent to start the service to call a POST method
		Intent intent = new Intent(mContext, EPCTrackerService.class);
		intent.putExtra("com.lanlenix.epctrackerapp.services.METHOD_EXTRA", "POST");
		intent.putExtra("com.lanlenix.epctrackerapp.services.RESOURCE_TYPE_EXTRA", 28);
		intent.putExtra("com.lanlenix.epctrackerapp.services.SERVICE_CALLBACK", rec);
		mContext.startService(intent);
	
	}
	/** Sincronizacion de montos asignaciones costos- get **/

	public void getCostAssignedMaterialSync(){
		ResultReceiver rec;
		
		Log.v("EPCTrackerServiceHelper", "getCostAssignedMaterialSync");
		
		if(mPendingRequests.contains("ASSIGNED_MATERIALS_SYNC")){
			mRetryCostAssignedMaterialsSync = true;
			return;
		}
		mPendingRequests.add("ASSIGNED_MATERIALS_SYNC");
		
		rec = new ResultReceiver(null){
			@Override
			protected void onReceiveResult(int resultCode, Bundle resultData) {
				handleCostAssignedMaterialSyncInfo(resultCode, resultData);
			}
		};
		
		// Use an intent to start the service to call a POST method
		Intent intent = new Intent(mContext, EPCTrackerService.class);
		intent.putExtra("com.lanlenix.epctrackerapp.services.METHOD_EXTRA", "POST");
		intent.putExtra("com.lanlenix.epctrackerapp.services.RESOURCE_TYPE_EXTRA", 29);
		intent.putExtra("com.lanlenix.epctrackerapp.services.SERVICE_CALLBACK", rec);
		mContext.startService(intent);
	
	}
	
	public void getCostAssignedPersonnelSync(){
		ResultReceiver rec;
		
		Log.v("EPCTrackerServiceHelper", "getCostAssignedPersonnelSync");
		
		if(mPendingRequests.contains("ASSIGNED_PERSONNEL_SYNC")){
			mRetryCostAssignedPersonnelSync = true;
			return;
		}
		mPendingRequests.add("ASSIGNED_PERSONNEL_SYNC");
		
		rec = new ResultReceiver(null){
			@Override
			protected void onReceiveResult(int resultCode, Bundle resultData) {
				handleCostAssignedPersonnelSyncInfo(resultCode, resultData);
			}
		};
		
		// Use an intent to start the service to call a POST method
		Intent intent = new Intent(mContext, EPCTrackerService.class);
		intent.putExtra("com.lanlenix.epctrackerapp.services.METHOD_EXTRA", "POST");
		intent.putExtra("com.lanlenix.epctrackerapp.services.RESOURCE_TYPE_EXTRA", 30);
		intent.putExtra("com.lanlenix.epctrackerapp.services.SERVICE_CALLBACK", rec);
		mContext.startService(intent);
	
	}
	
	public void getCostAssignedMachinerySync(){
		ResultReceiver rec;
		
		Log.v("EPCTrackerServiceHelper", "getCostAssignedMachinerySync");
		
		if(mPendingRequests.contains("ASSIGNED_MACHINERY_SYNC")){
			mRetryCostAssignedMachinerySync = true;
			return;
		}
		mPendingRequests.add("ASSIGNED_MACHINERY_SYNC");
		
		rec = new ResultReceiver(null){
			@Override
			protected void onReceiveResult(int resultCode, Bundle resultData) {
				handleCostAssignedMachinerySyncInfo(resultCode, resultData);
			}
		};
		
		// Use an intent to start the service to call a POST method
		Intent intent = new Intent(mContext, EPCTrackerService.class);
		intent.putExtra("com.lanlenix.epctrackerapp.services.METHOD_EXTRA", "POST");
		intent.putExtra("com.lanlenix.epctrackerapp.services.RESOURCE_TYPE_EXTRA", 31);
		intent.putExtra("com.lanlenix.epctrackerapp.services.SERVICE_CALLBACK", rec);
		mContext.startService(intent);
	
	}
	
	/** Sincronizacion de Medidas - get **/
	
	public void getCostMeasuresSync(){
		ResultReceiver rec;
		
		Log.v("EPCTrackerServiceHelper", "getCostMeasuresSync");
		
		if(mPendingRequests.contains("MEASURES_SYNC")){
			mRetryCostMeasuresSync = true;
			return;
		}
		mPendingRequests.add("MEASURES_SYNC");
		
		rec = new ResultReceiver(null){
			@Override
			protected void onReceiveResult(int resultCode, Bundle resultData) {
				handleCostMeasuresSyncInfo(resultCode, resultData);
			}
		};
		
		// Use an intent to start the service to call a POST method
		Intent intent = new Intent(mContext, EPCTrackerService.class);
		intent.putExtra("com.lanlenix.epctrackerapp.services.METHOD_EXTRA", "POST");
		intent.putExtra("com.lanlenix.epctrackerapp.services.RESOURCE_TYPE_EXTRA", 32);
		intent.putExtra("com.lanlenix.epctrackerapp.services.SERVICE_CALLBACK", rec);
		mContext.startService(intent);
	
	}
	
	/** Sincronizacion de Proveedores - get **/
	
	public void getCostProvidersSync(){
		ResultReceiver rec;
		
		Log.v("EPCTrackerServiceHelper", "getCostProvidersSync");
		
		if(mPendingRequests.contains("PROVIDERS_SYNC")){
			mRetryCostProvidersSync = true;
			return;
		}
		mPendingRequests.add("PROVIDERS_SYNC");
		
		rec = new ResultReceiver(null){
			@Override
			protected void onReceiveResult(int resultCode, Bundle resultData) {
				handleCostProvidersSyncInfo(resultCode, resultData);
			}
		};
		
		// Use an intent to start the service to call a POST method
		Intent intent = new Intent(mContext, EPCTrackerService.class);
		intent.putExtra("com.lanlenix.epctrackerapp.services.METHOD_EXTRA", "POST");
		intent.putExtra("com.lanlenix.epctrackerapp.services.RESOURCE_TYPE_EXTRA", 33);
		intent.putExtra("com.lanlenix.epctrackerapp.services.SERVICE_CALLBACK", rec);
		mContext.startService(intent);
	
	}
	
	/** Sincronizacion de Materiales - get **/
	
	public void getCostMaterialsSync(){
		ResultReceiver rec;
		
		Log.v("EPCTrackerServiceHelper", "getCostMaterialsSync");
		
		if(mPendingRequests.contains("MATERIALS_SYNC")){
			mRetryCostMaterialsSync = true;
			return;
		}
		mPendingRequests.add("MATERIALS_SYNC");
		
		rec = new ResultReceiver(null){
			@Override
			protected void onReceiveResult(int resultCode, Bundle resultData) {
				handleCostMaterialsSyncInfo(resultCode, resultData);
			}
		};
		
		// Use an intent to start the service to call a POST method
		Intent intent = new Intent(mContext, EPCTrackerService.class);
		intent.putExtra("com.lanlenix.epctrackerapp.services.METHOD_EXTRA", "POST");
		intent.putExtra("com.lanlenix.epctrackerapp.services.RESOURCE_TYPE_EXTRA", 34);
		intent.putExtra("com.lanlenix.epctrackerapp.services.SERVICE_CALLBACK", rec);
		mContext.startService(intent);
	
	}
	
	/** Sincronizacion de Personal - get **/
	
	public void getCostPersonnelSync(){
		ResultReceiver rec;
		
		Log.v("EPCTrackerServiceHelper", "getCostPersonnelSync");
		
		if(mPendingRequests.contains("PERSONNEL_SYNC")){
			mRetryCostPersonnelSync = true;
			return;
		}
		mPendingRequests.add("PERSONNEL_SYNC");
		
		rec = new ResultReceiver(null){
			@Override
			protected void onReceiveResult(int resultCode, Bundle resultData) {
				handleCostPersonnelSyncInfo(resultCode, resultData);
			}
		};
		
		// Use an intent to start the service to call a POST method
		Intent intent = new Intent(mContext, EPCTrackerService.class);
		intent.putExtra("com.lanlenix.epctrackerapp.services.METHOD_EXTRA", "POST");
		intent.putExtra("com.lanlenix.epctrackerapp.services.RESOURCE_TYPE_EXTRA", 41);
		intent.putExtra("com.lanlenix.epctrackerapp.services.SERVICE_CALLBACK", rec);
		mContext.startService(intent);
	
	}
	
	/** Sincronizacion de Maquinaria - get **/
	
	public void getCostMachinerySync(){
		ResultReceiver rec;
		
		Log.v("EPCTrackerServiceHelper", "getCostMachinerySync");
		
		if(mPendingRequests.contains("MACHINERY_SYNC")){
			mRetryCostMachinerySync = true;
			return;
		}
		mPendingRequests.add("MACHINERY_SYNC");
		
		rec = new ResultReceiver(null){
			@Override
			protected void onReceiveResult(int resultCode, Bundle resultData) {
				handleCostMachinerySyncInfo(resultCode, resultData);
			}
		};
		
		// Use an intent to start the service to call a POST method
		Intent intent = new Intent(mContext, EPCTrackerService.class);
		intent.putExtra("com.lanlenix.epctrackerapp.services.METHOD_EXTRA", "POST");
		intent.putExtra("com.lanlenix.epctrackerapp.services.RESOURCE_TYPE_EXTRA", 35);
		intent.putExtra("com.lanlenix.epctrackerapp.services.SERVICE_CALLBACK", rec);
		mContext.startService(intent);
	
	}
	
	/** Sincronizacion de Participantes - get **/
	
	public void getCostParticipantsSync(){
		ResultReceiver rec;
		
		Log.v("EPCTrackerServiceHelper", "getCostParticipantsSync");
		
		if(mPendingRequests.contains("COST_PARTICIPANTS_SYNC")){
			mRetryCostParticipantsSync = true;
			return;
		}
		mPendingRequests.add("COST_PARTICIPANTS_SYNC");
		
		rec = new ResultReceiver(null){
			@Override
			protected void onReceiveResult(int resultCode, Bundle resultData) {
				handleCostParticipantsSyncInfo(resultCode, resultData);
			}
		};
		
		// Use an intent to start the service to call a POST method
		Intent intent = new Intent(mContext, EPCTrackerService.class);
		intent.putExtra("com.lanlenix.epctrackerapp.services.METHOD_EXTRA", "POST");
		intent.putExtra("com.lanlenix.epctrackerapp.services.RESOURCE_TYPE_EXTRA", 36);
		intent.putExtra("com.lanlenix.epctrackerapp.services.SERVICE_CALLBACK", rec);
		mContext.startService(intent);
	
	}
	
	/** Sincronizacion de Firmas - get **/
	
	public void getCostSignaturesSync(){
		ResultReceiver rec;
		
		Log.v("EPCTrackerServiceHelper", "getCostSignaturesSync");
		
		if(mPendingRequests.contains("SINGATURES_SYNC")){
			mRetryCostSignaturesSync = true;
			return;
		}
		mPendingRequests.add("SINGATURES_SYNC");
		
		rec = new ResultReceiver(null){
			@Override
			protected void onReceiveResult(int resultCode, Bundle resultData) {
				handleCostSignaturesSyncInfo(resultCode, resultData);
			}
		};
		
		// Use an intent to start the service to call a POST method
		Intent intent = new Intent(mContext, EPCTrackerService.class);
		intent.putExtra("com.lanlenix.epctrackerapp.services.METHOD_EXTRA", "POST");
		intent.putExtra("com.lanlenix.epctrackerapp.services.RESOURCE_TYPE_EXTRA", 37);
		intent.putExtra("com.lanlenix.epctrackerapp.services.SERVICE_CALLBACK", rec);
		mContext.startService(intent);
	
	}
	
	/**  Sincronizacion de ordenes de trabajo para costos **/
	
	public void getCostWorkOrderSync(){
		ResultReceiver rec;
		
		Log.v("EPCTrackerServiceHelper", "getCostWorkOrderSync");
		
		if(mPendingRequests.contains("WORK_ORDERS_SYNC")){
			mRetryCostWorkOrdersSync = true;
			return;
		}
		mPendingRequests.add("WORK_ORDERS_SYNC");
		
		rec = new ResultReceiver(null){
			@Override
			protected void onReceiveResult(int resultCode, Bundle resultData) {
				handleCostWorkOrdersSyncInfo(resultCode, resultData);
			}
		};
		
		// Use an intent to start the service to call a POST method
		Intent intent = new Intent(mContext, EPCTrackerService.class);
		intent.putExtra("com.lanlenix.epctrackerapp.services.METHOD_EXTRA", "POST");
		intent.putExtra("com.lanlenix.epctrackerapp.services.RESOURCE_TYPE_EXTRA", 38);
		intent.putExtra("com.lanlenix.epctrackerapp.services.SERVICE_CALLBACK", rec);
		mContext.startService(intent);
	
	}
	
	/**  Sincronizacion de nueva orden de trabajo para costos **/
	
	public void getNewWorkOrderSync(int workOrderId){
		ResultReceiver rec;		
		
		Log.v("EPCTrackerServiceHelper", "getNewWorkOrderSync");
		
		if(mPendingRequests.contains("NEW_WORK_ORDER_SYNC")){
			// Unlike the other syncs, a busy call keeps the id rather than setting a flag, and the
			// same id is stored once. Ids 5, 7, 5 arriving during one running request leave [5,
			// 7].
			if(!mPendingCostsNewWorkOrderSyncId.contains(workOrderId)){
				mPendingCostsNewWorkOrderSyncId.add(workOrderId);
			}
			
			return;
		}else{
			mPendingRequests.add("NEW_WORK_ORDER_SYNC");
		}	
		
		rec = new ResultReceiver(null){
			@Override
			protected void onReceiveResult(int resultCode, Bundle resultData) {
				handleGetNewWorkOrderSync(resultCode, resultData);
			}
		};
		
		// Use an intent to start the service to call a POST method
		Intent intent = new Intent(mContext, EPCTrackerService.class);
		intent.putExtra("com.lanlenix.epctrackerapp.services.METHOD_EXTRA", "POST");
		intent.putExtra("com.lanlenix.epctrackerapp.services.RESOURCE_TYPE_EXTRA", 39);
		intent.putExtra("com.lanlenix.epctrackerapp.services.SERVICE_CALLBACK", rec);	
		// Only the id of the call that starts the request travels with the intent. Ids queued
		// above while it runs are not part of it.
		intent.putExtra("EXTRA_WORK_ORDER_ID", workOrderId);
		mContext.startService(intent);
	
	}
	
	/**  Sincronizacion de ordenes de trabajo de un proyecto para costos **/
	
	public void getNewWorkOrderProjectSync(int projectId){
		ResultReceiver rec;		
		
		Log.v("EPCTrackerServiceHelper", "getNewWorkOrderProjectSync");
		
		if(mPendingRequests.contains("NEW_WORK_ORDER_PROJECT_SYNC")){
			// Project ids that arrive while busy are queued once each in arrival order. Ids 3, 3,
			// 9 leave [3, 9].
			if(!mPendingCostsNewProjectSyncId.contains(projectId)){
				mPendingCostsNewProjectSyncId.add(projectId);
			}
			
			return;
		}else{
			mPendingRequests.add("NEW_WORK_ORDER_SYNC");
		}	
		
		rec = new ResultReceiver(null){
			@Override
			protected void onReceiveResult(int resultCode, Bundle resultData) {
				handleGetCostNewProjectWOSync(resultCode, resultData);
			}
		};
		
		// Use an intent to start the service to call a POST method
		Intent intent = new Intent(mContext, EPCTrackerService.class);
		intent.putExtra("com.lanlenix.epctrackerapp.services.METHOD_EXTRA", "POST");
		intent.putExtra("com.lanlenix.epctrackerapp.services.RESOURCE_TYPE_EXTRA", 40);
		intent.putExtra("com.lanlenix.epctrackerapp.services.SERVICE_CALLBACK", rec);	
		// Only the project id of the call that starts the request is sent. Queued project ids stay
		// in mPendingCostsNewProjectSyncId.
		intent.putExtra("EXTRA_PROJECT_ID", projectId);
		mContext.startService(intent);
	
	}
	
}
