package com.lanlenix.epctrackerapp.utils;

/**
 * One constant per data loader in the app, grouped by the screen or list each one feeds, as the
 * block comments show.
 */
public enum EnumLoaderType {
	/* Loaders de actividades y lista principal de activities. */
	LOADER_NEWS_LIST,
	
	LOADER_INCIDENCE_SEARCH_LIST,
	
	LOADER_ACTIVITY_SEARCH_LIST,
	
	LOADER_ACTIVITY_FRON_INCIDENCE_FRAGMENT,
	
	/* Loaders de fragmentos en detalles de actividad */
	LOADER_COMMENT_FRAGMENT,
	
	LOADER_CHAT_FRAGMENT,
	
	LOADER_DOCUMENTS_FRAGMENT,
	
	LOADER_GALLERY_FRAGMENT,
	
	/* LOADER que cargan datos asociados a un proyecto de manera separada */
	LOADER_ACTIVITY_LIST,
	
	/* LOADER para lista de incidencias. */
	LOADER_INCIDENCE_LIST,
	
	LOADER_INCIDENTS_FROM_ACTIVITY,
	
	/* LOADER para lista de datos de un proyeto. Asociado al detalle del proyecto.*/
	LOADER_PROJECT_DETAIL_LIST,
	
	/* LOADER para lista de datos de actividades hijas. */
	LOADER_CHILDREN_ACTIVITY_LIST,
	
	/* LOADER para ordenes de trabajo. */
	LOADER_WORK_ORDER_LIST,
	LOADER_WORK_ORDER_ASSIGNED_MATERIALS,
	LOADER_WORK_ORDER_ASSIGNED_PERSONNEL,
	LOADER_WORK_ORDER_ASSIGNED_MACHINERY
}
