/*
 * Lets the user pick a point on a hybrid Google map and returns its latitude and longitude as
 * result extras under LATITUDE and LONGITUDE. The point starts as the device position from
 * Ubicacion and follows its updates until the user taps the map. From then on usuarioEligio
 * freezes the tapped point, and actualizate alone decides which source latitude and longitude come
 * from. Drawing needs onMapReady to have run first, because mostrarMarcador uses mapView and
 * options, which are set there.
 */
package com.lanlenix.epctrackerapp.search;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.lanlenix.epctrackerapp.R;
import com.lanlenix.epctrackerapp.interfaces.UpdateMapUserLocationListener;
import com.lanlenix.epctrackerapp.maptiler.CustomMapTileProvider;
import com.lanlenix.epctrackerapp.sqlite.DBProject;
import com.lanlenix.epctrackerapp.utils.Ubicacion;

/**
 * 
 * En busqueda de localizacion por mapa
 * 
 */

public class SearchLocationMap extends FragmentActivity implements GoogleMap.OnMapClickListener, 
							UpdateMapUserLocationListener, OnMapReadyCallback
{

	private static final String		TAG				= "SearchLocationMap";
	private GoogleMap				mapView;

	private MarkerOptions			options;
	/**
	 * Source of the device position. The provider-change receiver replaces it, and onDestroy stops
	 * and destroys it.
	 */
	private Ubicacion				location;
	/**
	 * Project whose tile layer is drawn; it stays 1 unless the launching intent or saved state
	 * gives another value.
	 */
	private int						projectId		= 1;
	/**
	 * True once a point is fixed by a map tap or by restored state; after that, actualizate leaves
	 * latitude and longitude alone.
	 */
	private boolean					usuarioEligio;
	private AlertDialog				mDialog;
	private GPSStatusChangeReceiver	mGPSReceiver;
	/**
	 * Tile provider for the project's own layer, created in onMapReady only when the database
	 * reports one; otherwise null, which every use checks.
	 */
	private CustomMapTileProvider	layer_plano;
	double							latitude;
	double							longitude;
	public static final String		LATITUDE		= "ubicacion.latitud";
	public static final String		LONGITUDE		= "ubicacion.longitud";
	public static final String		PROJECT_ID		= "id.project";

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Log.v(TAG, "onCreate");
		setContentView(R.layout.select_ubication_map);
		mGPSReceiver = new GPSStatusChangeReceiver();

		// Inicializar
		if (savedInstanceState != null)
		{
			// The restored point counts as the user's choice, so actualizate keeps it. location is
			// created without starting updates.
			usuarioEligio = true;
			latitude = savedInstanceState.getDouble(LATITUDE);
			longitude = savedInstanceState.getDouble(LONGITUDE);
			projectId = savedInstanceState.getInt(PROJECT_ID);
			location = new Ubicacion(this, (LocationManager) getSystemService(LOCATION_SERVICE), this);
		} 
		else
		{
			// The form sends the project as text; without it the default project stays.
			String project = getIntent().getStringExtra(PROJECT_ID);
			// A non-numeric extra throws NumberFormatException here, and the activity does not
			// start.
			if (project != null) projectId = Integer.parseInt(project);
			location = new Ubicacion(this,
					(LocationManager) getSystemService(LOCATION_SERVICE), this);
			// With no usable provider, the settings dialog is shown, and updates start only after
			// the user comes back, through onActivityResult or the receiver.
			if (!location.verificarGPSuOTRO())
			{
				lanzarActivadorGPS();
			} else
			{
				location.inicializa();
			}

		}

		if (getActionBar() != null)
		{
			getActionBar().setDisplayHomeAsUpEnabled(true);
		}

		SupportMapFragment smv = (SupportMapFragment) getSupportFragmentManager()
				.findFragmentById(R.id.search_location_mapview);
		
		smv.setRetainInstance(true);
		smv.getMapAsync(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Request code 0 is the one used to open location settings from lanzarActivadorGPS. If no
		// provider is on after that, the activity closes.
		if (requestCode == 0)
		{
			Log.v(TAG, "ACTIVITY RESULT");
			if (location.verificarGPSuOTRO())
			{
				location.inicializa();
				mostrarMarcador(null);
			} else
			{
				Toast.makeText(this, getString(R.string.no_provider_available), Toast.LENGTH_LONG).show();
				this.finish();
			}
		}
	}

	@Override
	protected void onDestroy()
	{
		if (location != null)
		{
			location.stopUpdates();
			location.destroy();
		}
		if (layer_plano != null)
		{
			layer_plano.onDestroy();
		}
		super.onDestroy();
	}

	/**
	 * Runs on each provider-change broadcast. A fresh Ubicacion is built to test the current
	 * state, and it replaces the old instance only when a provider is available; the old one is
	 * stopped first so it does not keep running.
	 */
	class GPSStatusChangeReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			Ubicacion ubicacion = new Ubicacion(SearchLocationMap.this,
					(LocationManager) getSystemService(LOCATION_SERVICE),
					SearchLocationMap.this);
			if (!ubicacion.verificarGPSuOTRO())
			{
				lanzarActivadorGPS();
			} else
			{
				if (location != null)
				{
					location.stopUpdates();
					location.destroy();
				}
				location = ubicacion;
				location.inicializa();
				mostrarMarcador(null);
			}
		}
	}

	@Override
	protected void onResume()
	{
		if (layer_plano != null)
		{
			layer_plano.onResumen();
		}

		IntentFilter filter = new IntentFilter();
		filter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION);
		filter.setPriority(100);
		// Registered here and unregistered in onPause, so the pair stays balanced across each
		// resume and pause.
		registerReceiver(mGPSReceiver, filter);
		super.onResume();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		unregisterReceiver(mGPSReceiver);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// actualizate runs first so that, if the user never tapped, the current device position is
		// what gets saved; onCreate then treats that point as chosen.
		actualizate();
		outState.putDouble(LATITUDE, latitude);
		outState.putDouble(LONGITUDE, longitude);
		outState.putInt(PROJECT_ID, projectId);
	}

	private void actualizate()
	{
		// Example: before any tap, a device fix at 40.1, -3.7 is copied here on every redraw;
		// after a tap at 40.2, -3.6, those values stay until the activity ends.
		if (!usuarioEligio)
		{
			latitude = location.getLatitud();
			longitude = location.getLongitud();
		}
	}

	private void mostrarMarcador(String _Tittle)
	{
		// Cleared first so only one marker is shown; clear() drops the project layer too, so it goes
		// back on. Zoom 19 frames the point closely.
		mapView.clear();
		if (layer_plano != null) mapView.addTileOverlay(new TileOverlayOptions().tileProvider(layer_plano));
		actualizate();
		LatLng pos = new LatLng(latitude, longitude);
		mapView.animateCamera(CameraUpdateFactory.newLatLngZoom(pos, 19));

		options.position(pos);
		options.title(_Tittle == null ? getString(R.string.location_incidence) : _Tittle);

		mapView.addMarker(options);
	}

	/**
	 * Both branches finish the activity. Only OK carries the point, read through actualizate, so
	 * an untapped map returns the device position.
	 */
	private void response(boolean OK)
	{
		Intent i = new Intent();
		if (OK)
		{
			actualizate();
			i.putExtra(LATITUDE, latitude);
			i.putExtra(LONGITUDE, longitude);
			setResult(RESULT_OK, i);
		} else setResult(RESULT_CANCELED, i);

		finish();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		Log.v(TAG, "onCreateOptionsMenu");
		MenuInflater infl = getMenuInflater();
		infl.inflate(R.menu.search_location_map_menu, menu);
		return true;
	}

	private void lanzarActivadorGPS()
	{
		if (!location.verificarGPSuOTRO())
		{
			Log.i("Ubicacion","Notificar que el usuario debe habilitar el GPS porque no se pudo obtener un proveedor de ubicaci\ufffdn :S");
			mDialog = new AlertDialog.Builder(this).create();
			mDialog.setTitle(getString(R.string.title_dialog_gps_desactivado));
			mDialog.setMessage(getString(R.string.message_dialog_gps_desactivado));
			mDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK",
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							Intent i = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
							startActivityForResult(i, 0);
						}
					});
			mDialog.show();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		Log.v(TAG, "onOptionsItemSelected");
		// The superclass result is returned unchanged; OK, cancel and the Up button all end the
		// activity through response.
		boolean result = super.onOptionsItemSelected(item);

		switch (item.getItemId())
		{
			case R.id.menu_search_map_button_OK:
				response(true);
				break;
			case R.id.menu_search_map_button_cancel:
				response(false);
				break;
			case android.R.id.home:
				response(false);
				break;
		}
		return result;
	}

	@Override
	public void onMapClick(LatLng point)
	{
		Log.v(TAG, "onMapClick");
		// Taps are accepted only while a provider is on; otherwise the settings dialog appears and
		// the point stays as it was.
		if (location.verificarGPSuOTRO())
		{
			usuarioEligio = true;
			latitude = point.latitude;
			longitude = point.longitude;
			mostrarMarcador(null);
		} else lanzarActivadorGPS();
	}

	@Override
	public void update(Ubicacion ubicacion)
	{
		// Called by Ubicacion on a new fix. The marker follows it only while usuarioEligio is
		// false, because actualizate keeps a chosen point.
		mostrarMarcador(null);
	}

	@Override
	public void onMapReady(GoogleMap googleMap)
	{
		mapView = googleMap;
		mapView.setMapType(GoogleMap.MAP_TYPE_HYBRID);
		mapView.getUiSettings().setMyLocationButtonEnabled(true);
		mapView.getUiSettings().setZoomControlsEnabled(true);
		mapView.getUiSettings().setCompassEnabled(true);

		// Built before the first marker is drawn. The anchor 0.5, 0.5 centres the icon on the
		// point instead of resting its bottom edge there.
		options = new MarkerOptions()
				.snippet(getString(R.string.descripcion_incidence))
				.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_marker_epct))
				.anchor(0.5f, 0.5f);

		if (DBProject.containsLayer(getContentResolver(), projectId))
		{
			if (projectId > -1)
			{
				layer_plano = new CustomMapTileProvider(this, projectId);
				mapView.addTileOverlay(new TileOverlayOptions().tileProvider(layer_plano));
			}
		}
		mapView.setOnMapClickListener(this);
		mostrarMarcador(null);
	}
}
