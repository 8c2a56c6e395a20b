/*
 * Shows the location of one activity record on a map inside a paged activity. Once the map is
 * ready, the fragment queries the content provider for the activity's name, project and
 * coordinates. It then renames its own pager title to the location description and builds a tile
 * provider for the project. Next it centres the camera on the point, drops a marker whose info
 * window opens directions, and lays the project's tile overlay over the map when the project has a
 * layer. The options menu switches map type, tile background (kept in shared preferences), camera
 * view, and whether gestures go to the map or to the pager.
 */
package com.lanlenix.epctrackerapp;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.lanlenix.epctrackerapp.fragment.IPagerFragment;
import com.lanlenix.epctrackerapp.interfaces.IEditableActivity;
import com.lanlenix.epctrackerapp.maptiler.CustomMapTileProvider;
import com.lanlenix.epctrackerapp.providers.EPCTrackerContentProvider;
import com.lanlenix.epctrackerapp.sqlite.DBProject;

import java.util.ArrayList;

public class LocationFragment extends SupportMapFragment implements IPagerFragment, GoogleMap.OnInfoWindowClickListener, OnMapReadyCallback {

    private static final String TAG = "LocationFragment";

    /**
     * Content URI of the activity taken from the launching intent; getLocation parses its last
     * path segment as a numeric id.
     */
    private Uri mActivityId;

    /**
     * The description doubles as the page title and keeps its default until the location query
     * returns a row.
     */
    private String mDescriptionEmplacement = "Localizacion",
            mActivityName;

    /**
     * Coordinates of the location; they stay 0,0 until getLocation reads a row.
     */
    private double mlatitude, mlongitude;

    private GoogleMap google_map;

    /**
     * Camera position captured the first time the map is initialised; the centre and top-view menu
     * items animate back to it.
     */
    private CameraPosition view_top;

    /**
     * Project of the activity, read by getLocation; it is 0 before the query, so earlier layer
     * checks use that id.
     */
    private int proyectID;

    /**
     * Tile provider created once per fragment instance; onResume and onDestroy forward their
     * lifecycle to it.
     */
    private CustomMapTileProvider layer_plano;

    /**
     * Preference key holding the transparent-background choice; read in onPrepareOptionsMenu and
     * getLocation, written by the two background menu items.
     */
    private static final String FONDO_TRANS = "si_el_tile_tiene_fondo_transparente_valor_sera_true";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.v(TAG, "onCreateView");
        // All map setup happens in onMapReady, since the map cannot be used before that callback.
        getMapAsync(this);
        return     super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void setEditableListener(IEditableActivity editable_listener) {

    }

    @Override public void updateEditable(boolean editable) { }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onDestroy()    {
        if(null!=layer_plano) {
            layer_plano.onDestroy();
        }
        super.onDestroy();
    }

    @Override
    public void onResume()     {
        if(null!=layer_plano) {
            layer_plano.onResumen();
        }
        super.onResume();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.v(TAG, "onCreate");
        setHasOptionsMenu(true);
        // The instance is retained across rotation, so layer_plano, view_top and the coordinates
        // survive without repeating the setup.
        setRetainInstance(true);  /*NO CREA INSTANTE AL CAMBIAR ORIENTACION*/
        // The launching intent must carry extras with this key holding a String; otherwise this
        // line fails.
        mActivityId = Uri.parse((String) getActivity().getIntent().getExtras().get("vnd.android.cursor.item"));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater){
        Log.v(TAG, "onCreateOptionsMenu");
        inflater.inflate(R.menu.menu_locationfragment,menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // Hides the background submenu when the project has no tile layer; before getLocation has
        // run, proyectID is still 0.
        if(!DBProject.containsLayer(getActivity().getContentResolver(),proyectID)){
            menu.findItem(R.id.menu_map_background).setVisible(false);
        }

        SharedPreferences sp = getActivity().getSharedPreferences(getString(R.string.PREFERENCES_EPCTRACKER), Context.MODE_PRIVATE);
        boolean transparencia = sp.getBoolean(FONDO_TRANS,false);

        // Shows the stored background choice as the checked item.
        if(transparencia){
            menu.findItem(R.id.c_transparente).setChecked(true);
        }
    }

        @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean action_result = true;
        // The item is checked before the switch, so ids the switch does not handle are checked as
        // well.
        item.setChecked(true);
        Log.v(TAG,"onOptionsItemSelected");
        // Built from the stored coordinates; only the tilted view uses it.
        LatLng CentrarEn = new LatLng(mlatitude,mlongitude);
        switch (item.getItemId()) {
            case R.id.c_default:
                if(null!=layer_plano) {
                    layer_plano.setBackgroundTile(CustomMapTileProvider.BACKGROUND_TILE.white);
                    SharedPreferences sp = getActivity().getSharedPreferences(getString(R.string.PREFERENCES_EPCTRACKER), Context.MODE_PRIVATE);
                    SharedPreferences.Editor spE = sp.edit();
                    spE.putBoolean(FONDO_TRANS,false).apply();
                }
                // initMap clears the map and re-adds the overlay, so the new background tile
                // shows; the preference is written only when a provider exists.
                initMap();
                break;
            case R.id.c_transparente:
                if(null!=layer_plano) {
                    layer_plano.setBackgroundTile(CustomMapTileProvider.BACKGROUND_TILE.trans);
                    SharedPreferences sp = getActivity().getSharedPreferences(getString(R.string.PREFERENCES_EPCTRACKER), Context.MODE_PRIVATE);
                    SharedPreferences.Editor spE = sp.edit();
                    spE.putBoolean(FONDO_TRANS,true).apply();
                }
                initMap();
                break;
            case R.id.m_hibrido:
                google_map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                break;
            case R.id.m_normal:
                google_map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                break;
            case R.id.m_satelite:
                google_map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                break;
            case R.id.m_terreno:
                google_map.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
                break;
            // Locking turns off all map gestures and calls unblockViewPager; unlocking turns
            // gestures on and calls blockViewPager.
            case R.id.menu_map_bloqueado:
                UiSettings mapSettings = google_map.getUiSettings();
                mapSettings.setAllGesturesEnabled(false);
                ((ActivityPagerActivity)getActivity()).unblockViewPager();
                break;
            case R.id.menu_map_desbloqueado:
                mapSettings = google_map.getUiSettings();
                mapSettings.setAllGesturesEnabled(true);
                ((ActivityPagerActivity)getActivity()).blockViewPager();
                break;
            case R.id.menu_map_centrar:
                // This item and the top-view item both fly back to view_top over 3000 ms.
                CameraUpdate zoom_view_top = CameraUpdateFactory.newCameraPosition(view_top);
                google_map.animateCamera(zoom_view_top,3000,null);
                break;
            case R.id.v_inclinado:
                // Keeps the current zoom but looks at the point from a 45 degree bearing with a 70
                // degree tilt.
                CameraPosition current_place = new CameraPosition.Builder()
                        .target(CentrarEn)
                        .zoom(google_map.getCameraPosition().zoom)
                        .bearing(45)
                        .tilt(70)
                        .build();
                CameraUpdate zoom_inclinado = CameraUpdateFactory.newCameraPosition(current_place);
                google_map.animateCamera(zoom_inclinado,3000,null);
                break;
            case R.id.v_superior:
                zoom_view_top = CameraUpdateFactory.newCameraPosition(view_top);
                google_map.animateCamera(zoom_view_top,3000,null);
                break;
            default:
                // Unhandled ids return false so other handlers can take the item.
                action_result = false;
        }
        return action_result;
    }

    /**
     * Replaces the map page's placeholder name in the pager title list, read from the intent's
     * bundle, with the location description. The entry is found by value, so only its first
     * occurrence is replaced. A missing bundle or entry only logs a warning.
     */
    private void savedTitle() {
        Bundle pager_activity_bundle_titles = this.getActivity().getIntent().getExtras().getBundle(getString(R.string.bundle_pages));

        if(    null != pager_activity_bundle_titles    ) {

            ArrayList<String> listado_paginas = pager_activity_bundle_titles.getStringArrayList(this.getActivity().getString(R.string.pagerTitle));
            String self_map_object_position    =     this.getActivity().getString(R.string.map_fragment_name);

            if(null != listado_paginas    &&     listado_paginas.contains(self_map_object_position)    ) {
                int index_map_fragment = listado_paginas.indexOf(self_map_object_position);

                listado_paginas.set(index_map_fragment, mDescriptionEmplacement);

            } else {
                Log.w(
                        TAG,

                        new StringBuilder().append("")
                                .append("Imposible guardar establecer titulo al mapa como: ")
                                .append(mDescriptionEmplacement)
                                .append(" \nreason: index not found ")
                                .append(self_map_object_position)
                                .toString()
                );

            }
        }
        else {
            Log.w(
                    TAG,

                    new StringBuilder().append("")
                            .append("Imposible guardar establecer titulo al mapa como: ")
                            .append(mDescriptionEmplacement)
                            .append(" \nreason: BUNDLE not found ")
                            .toString()
            );
        }
    }

    /**
     * Queries the location joined to the activity by the activity id. Each row overwrites the
     * fields, so with several rows the last one wins. The tile provider is created only while it
     * is null, so it takes the first row's project. A non-numeric id segment makes Long.parseLong
     * throw.
     */
    private void getLocation() {

        String[] projection = new String[] {
                "ACTIVIDAD.NOMBREACTIVIDAD",
                "ACTIVIDAD.PROYECTO",
                "EMPLAZAMIENTO.DESCEMPLAZAMIENTO",
                "EMPLAZAMIENTO.COORDLATITUD",
                "EMPLAZAMIENTO.COORDLONGITUD"
        };

        Uri uri_localizacion = ContentUris.withAppendedId(EPCTrackerContentProvider.CONTENT_URI_EMPLACEMENT_BY_ACTIVITY,Long.parseLong(mActivityId.getLastPathSegment()));

        Cursor localizacion = getActivity().getContentResolver().query(  uri_localizacion, projection, null, null, null   ) ;

        if(null != localizacion) {

            while (localizacion.moveToNext()) {
                mActivityName                       =   localizacion.getString(       localizacion.getColumnIndexOrThrow("NOMBREACTIVIDAD"  )    );
                proyectID                           =   localizacion.getInt(       localizacion.getColumnIndexOrThrow("PROYECTO"    )    );
                mDescriptionEmplacement             =   localizacion.getString(       localizacion.getColumnIndexOrThrow("DESCEMPLAZAMIENTO" )    );
                mlatitude                           =   localizacion.getDouble(       localizacion.getColumnIndexOrThrow("COORDLATITUD" )    );
                mlongitude                          =   localizacion.getDouble(       localizacion.getColumnIndexOrThrow("COORDLONGITUD" )    );
                // Runs per row, so the title follows the description just read.
                savedTitle();
                if(null==layer_plano) {
                    layer_plano = new CustomMapTileProvider(getActivity(), proyectID);
                    SharedPreferences sp = getActivity().getSharedPreferences(getString(R.string.PREFERENCES_EPCTRACKER), Context.MODE_PRIVATE);
                    // The initial background follows the stored preference and is white when
                    // nothing is saved.
                    layer_plano.setBackgroundTile( ((sp.getBoolean(FONDO_TRANS,false))?(CustomMapTileProvider.BACKGROUND_TILE.trans):(CustomMapTileProvider.BACKGROUND_TILE.white)) );
                }
            }
            localizacion.close();
        }
    }

    /**
     * Returns early until onMapReady has stored the map. It clears everything before re-adding the
     * marker and overlay, so repeated calls after a background change do not stack them.
     */
    private void initMap() {
        if(google_map==null) {return;}
        google_map.clear();
        LatLng currLatLng =new LatLng( mlatitude,mlongitude );
        float zoom = google_map.getCameraPosition().zoom;
        // Enforces a minimum zoom of 17 but keeps a closer one: a current zoom of 4 becomes 17,
        // while 19 stays 19.
        if(zoom<17){zoom=17;}
        google_map.moveCamera(CameraUpdateFactory.newLatLngZoom(currLatLng, zoom));
        // Only the first centred position is kept, so later calls do not move the target of the
        // centre and top-view items.
        if(null==view_top) {
            view_top = google_map.getCameraPosition();
        }

        MarkerOptions mo = new MarkerOptions()
                .position(currLatLng)
                .title(mActivityName)
                .snippet(mDescriptionEmplacement+" "+getString(R.string.how_to_get_there))
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_marker_epct));
        google_map.addMarker(mo);
        // The overlay needs both a project layer and a provider; otherwise the map falls back to
        // hybrid imagery.
        if(DBProject.containsLayer(getActivity().getContentResolver(), proyectID) && null != layer_plano) {
            google_map.addTileOverlay(
                    new TileOverlayOptions().tileProvider(layer_plano));
        }
        else{
            google_map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
        }
        google_map.setOnInfoWindowClickListener(this);

    }

    @Override
    public String getTitle() {
        // The pager shows the location description, which is the default text until the query sets
        // it.
        return mDescriptionEmplacement;
    }

    @Override
    public void setTitle(String title) {
        mDescriptionEmplacement = title;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        Log.v(TAG, "setUserVisibleHint");
        // When the page stops being shown while visible, swipes go back to the pager and map
        // gestures are disabled, so the map returns locked, as onMapReady leaves it.
        if ((this.isVisible())&&(!isVisibleToUser)) {   // If we are becoming invisible, then...
            ((ActivityPagerActivity)getActivity()).unblockViewPager();
            if(null!=google_map) {
                UiSettings mapSettings = google_map.getUiSettings();
                mapSettings.setAllGesturesEnabled(false);
            }
        }
    }

    @Override
    public void onInfoWindowClick(Marker marker) {
        // Builds a directions request to the stored coordinates and opens it with whichever app
        // handles the view action.
        String uri_how_to_get = "http://maps.google.com/maps?daddr="+mlatitude+","+mlongitude;
        Intent how_to_get_there = new Intent(Intent.ACTION_VIEW, Uri.parse(uri_how_to_get));
        startActivity(how_to_get_there);

    }

    @Override
    public void onMapReady(GoogleMap map) {

        google_map = map;
        UiSettings mapSettings = google_map.getUiSettings();
        // The map starts with gestures off, so swipes reach the pager until the user unlocks the
        // map from the menu.
        mapSettings.setAllGesturesEnabled(false);
        mapSettings.setMyLocationButtonEnabled(false);
        mapSettings.setCompassEnabled(true);
        // Must run before initMap, which reads the coordinates, name, description, project and
        // tile provider that getLocation fills.
        getLocation();
        initMap();

    }
}
