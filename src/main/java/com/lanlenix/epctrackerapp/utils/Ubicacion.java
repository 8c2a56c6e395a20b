package com.lanlenix.epctrackerapp.utils;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import com.lanlenix.epctrackerapp.interfaces.UpdateMapUserLocationListener;

/**
 * Location listener that keeps the latest latitude, longitude and accuracy and reports each update
 * to the listener.
 */
public class Ubicacion implements LocationListener{
	private static final String TAG = "Ubicacion";

    //Location del dispositivo Android
    private Location loc = null;
    //Latitud y Longitud actuales
    private double longitud;
    private double latitud;
    private float precision;
    //LocationManager del dispositivo Android
    private LocationManager locManager;
    private Context mContext;
    //Callback to update Map in parent Activity
    private UpdateMapUserLocationListener mListener;

    /**
     *
     * @param locationManager
     */
    public Ubicacion(Context context, LocationManager locationManager, UpdateMapUserLocationListener listener) {
        Log.v(TAG, "Ubicacion");
		this.locManager = locationManager;
        this.loc = null;
        this.mListener = listener;
        mContext = context;
	}

    /**
     * Se solicita al gestor de localizacion las actualizaciones por GPS
     * El tiempo minimo es de 2 segundos y la distancia minima entre cambios de 5 mts 
     */
	public void inicializa() {
        Log.v(TAG, "inicializa(). Cargando ubicacion");
        try{
            // The last known fix is read first so a position exists before any update arrives. It
            // may be null.
            this.loc = locManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            // Uses GPS when enabled, otherwise network. Updates come at least 2000 ms and 5 m
            // apart.
            if(this.locManager.isProviderEnabled(LocationManager.GPS_PROVIDER)){
                locManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 2*1000, 5, this);
            }else{
                locManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 2*1000, 5, this);
            }
            Log.d(TAG, "Se eligio un proveedor GPS");
        }catch(Exception ex){
            // Any exception, such as a missing location permission, falls back to the network
            // provider alone.
            try{
                this.loc = locManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                locManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 2*1000, 5,
                        this);
                Log.d(TAG, "Se eligio un proveedor de RED WIFI");
            }catch(Exception ex1){
                Log.e(TAG, "No se pudo elegir ning\ufffdn proveedor de ubicacion\n" + ex1.getMessage());
            }
        }finally{
            Log.i(TAG, "Ubicacion le\ufffdda");
            // Runs in every case. With a null location the stored values stay as they were, 0
            // before any fix, and the listener is not called here.
            actualizarPosicion(this.loc);
        }
	}
	
	/**
	 * Comprueba si hay un proveedor de ubicacion disponible:
	 * GPS, o red si hay conexion a internet
	 * @return true si hay un proveedor disponible, false si no.
	 */
	public boolean verificarGPSuOTRO(){
        Log.v(TAG, "verificarGPSuOTRO");
        boolean locationAvailable = false;
        // With no manager this returns false. Network counts only with internet connectivity and
        // the network provider enabled.
        if(this.locManager != null){
            locationAvailable = this.locManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

            if (!locationAvailable) {
                ConnectionDetector cd = new ConnectionDetector(mContext);
                locationAvailable = cd.isConnectingToInternet() && this.locManager.isProviderEnabled
                        (LocationManager.NETWORK_PROVIDER);
            }
        }

		return locationAvailable;
	}

    public boolean stopUpdates() {
        Log.v(TAG, "stopUpdates");
        boolean result = false;
        if(this.locManager != null){
            // Call this before dropping the object, or the manager keeps delivering updates to it.
            locManager.removeUpdates(this);
            result = true;
        }
        return result;
    }

    public void destroy() {
        Log.v(TAG, "destroy");
        try {
            finalize();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private void actualizarPosicion(Location location) {
        Log.v(TAG, "actualizarPosicion");
        if (location != null) {
            setLatitud(location.getLatitude());
            setLongitud(location.getLongitude());
            setPrecision(location.getAccuracy());
            Log.i(TAG, getLatitud() + " - " + getLongitud());
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        Log.v(TAG, "onLocationChanged");
        actualizarPosicion(location);
        // The listener from the constructor is called on every update without a null check.
        mListener.update(this);
    }

    @Override
    public void onProviderDisabled(String provider) {
        Log.v(TAG, "onProviderDisabled");
    }

    @Override
    public void onProviderEnabled(String provider) {
        Log.v(TAG, "onProviderEnabled");
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        Log.v(TAG, "onStatusChanged");
        Log.d(TAG, "Provider Status: " + status);
    }
	
	/**
     * Funcion get de la longitud
     * @return longitud La longitud de la ubicacion actual del dispositivo
	 */
	public double getLongitud() {
		return this.longitud;
	}
	
	/**
     * Funcion set de la longitud
	 * @param longitud La longitud de la ubicacion actual del dispositivo
	 */
	private void setLongitud(double longitud) {
		this.longitud = longitud;
	}
	
	/**
   * Funcion get de la latitud
   * @return latitud La latitud de la ubicacion actual del dispositivo
	 */
	public double getLatitud() {
		return this.latitud;
	}
	
	/**
     * Funcion set de la latitud
     * @param latitud La latitud de la ubicacion actual del dispositivo
	 */
	private void setLatitud(double latitud) {
		this.latitud = latitud;
	}

    /**
     * Funcion get de la precision en metros otorgada por el proveedor
     * de ubicacion: Wifi o GPS
     * @return precision La precision de la ubicacion actual del dispositivo
     */
    public double getPrecision() {
        return this.precision;
    }

    /**
     * Funcion set de la precision
     * @param precision La precision de la ubicacion actual del dispositivo
     */
    private void setPrecision(float precision) {
        this.precision = precision;
    }


}
