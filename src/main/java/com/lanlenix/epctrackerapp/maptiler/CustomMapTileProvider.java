/*
 * Serves map tiles for one project to a Google Maps tile overlay. getTile first asks
 * TileCustomArea whether the tile lies inside that zoom's stored bounds. It then fetches the image
 * bytes from MyTileLibrary by a relative path built from the background name, zoom, x and y. The
 * library's folder and URL prefix come from the company-name preference plus the project id.
 * onDestroy and onResumen toggle a flag, and while it is cleared every request answers NO_TILE.
 */
package com.lanlenix.epctrackerapp.maptiler;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileProvider;
import com.lanlenix.epctrackerapp.R;

public class CustomMapTileProvider implements TileProvider {

	private static final String TAG = "CustomMapTileProvider";
	private static final int TILE_WIDTH = 256;
	private static final int TILE_HEIGHT = 256;
	private MyTileLibrary libraryTile;
	/**
	 * Cleared by onDestroy and set again by onResumen; while false, getTile returns NO_TILE
	 * without touching disk or network.
	 */
	private boolean estoy_vivo = true;
	private TileCustomArea mTileCustomArea;
	public static enum BACKGROUND_TILE{
		trans, white
	}
	/**
	 * Its name() becomes the first folder of every tile path, so changing it switches which image
	 * set later requests read.
	 */
	private BACKGROUND_TILE background = BACKGROUND_TILE.white;
	
	 public CustomMapTileProvider(Context context, int idproject) {
		try {
			SharedPreferences mPrefs = context.getSharedPreferences(context.getString(R.string.PREFERENCES_EPCTRACKER), 0);
			String nom_empresa = mPrefs.getString(context.getString(R.string.nombre_empresa_pref), "");
			// For company "empresa" and project 7 the prefix is "empresa/7"; with the preference
			// missing it becomes "/7".
			String proyect = nom_empresa + "/" + idproject;
			libraryTile = new MyTileLibrary(context, proyect);
			mTileCustomArea = new TileCustomArea(context, idproject);
			// Checked only after both helpers are built, so a missing company name is logged but
			// does not stop construction.
			if(nom_empresa.equals("")){
				Log.e(TAG, "No se encontr? la preferencia: " + context.getString(R.string.nombre_empresa_pref));
			}
		} catch (Exception e) {
			Log.e(TAG, "Imposible iniciar la libreria de tiles: " + e.getMessage());
		}
	 }
	
	 public void onDestroy(){
		estoy_vivo = false;
	}
	 
	 public void setBackgroundTile(BACKGROUND_TILE nueva_cubierta){
		 this.background = nueva_cubierta;
	 }
	
	@Override
	public Tile getTile(int x, int y, int zoom) {
		// The bounds check comes first so tiles outside the project's area never reach the disk or
		// download path.
		if( !estoy_vivo || !mTileCustomArea.hasTile(zoom, x, y) ){
			return NO_TILE;
		}
		byte[] image = libraryTile.getCacheTile(getTileFilename(x,y,zoom));
		if(image == null){
			return NO_TILE;
		}
		// The library supplies PNG bytes, reported to the map as 256 by 256.
		return new Tile(TILE_WIDTH, TILE_HEIGHT, image);
		
	}
	
	private String getTileFilename(int x, int y, int zoom){
		// For background white, zoom 15, x 100, y 200 this gives "white/15/100/200.png".
		return background.name() + "/" + zoom + "/" + x + "/" + y + ".png";
	}
	
	public void onResumen(){
		estoy_vivo = true;
	}

}
