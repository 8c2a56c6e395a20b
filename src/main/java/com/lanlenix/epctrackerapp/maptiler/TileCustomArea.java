/*
 * Loads, once at construction, the tile bounds of one project from the content provider. Only
 * non-deleted rows of the white type are read. Each row gives a zoom and the minimum and maximum
 * tile x and y, kept in a SparseArray keyed by zoom. hasTile then checks a tile against the
 * rectangle for its zoom.
 */
package com.lanlenix.epctrackerapp.maptiler;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Rect;
import android.util.SparseArray;

import com.lanlenix.epctrackerapp.providers.EPCTrackerContentProvider;

public class TileCustomArea {
	private SparseArray<Rect> mTiles = new SparseArray<Rect>();
	public TileCustomArea(Context context, int idProyecto){
		fillTileCustomArea(context, idProyecto);
	}
	
	private void fillTileCustomArea(Context context, int idProyecto){
		// Type is fixed to white, so the trans background is checked against the same bounds.
		String[] args = {Integer.toString(idProyecto), "0", CustomMapTileProvider.BACKGROUND_TILE.white.name()};
		Cursor mCursor = context.getContentResolver().query(EPCTrackerContentProvider.CONTENT_URI_CUSTOM_TILES, 
				new String[] { "MINTILEX", "MAXTILEX", "MINTILEY",
				"MAXTILEY", "ZOOM" },
				"IDPROYECTO = ? AND BORRADO = ? AND TIPO = ?"	, args, "IDCAPA ASC");
		// With a null cursor no bounds are loaded and hasTile is false for every tile.
		if(mCursor != null){
			while(mCursor.moveToNext()){
				// A second row for the same zoom overwrites the first; with ascending IDCAPA order
				// the highest IDCAPA wins.
				mTiles.put(mCursor.getInt(mCursor.getColumnIndexOrThrow("ZOOM")),
						new Rect(mCursor.getInt(mCursor.getColumnIndexOrThrow("MINTILEX")),
						mCursor.getInt(mCursor.getColumnIndexOrThrow("MINTILEY")),
						mCursor.getInt(mCursor.getColumnIndexOrThrow("MAXTILEX")),
						mCursor.getInt(mCursor.getColumnIndexOrThrow("MAXTILEY"))));
			}
			mCursor.close();
		}
	}
	
	public boolean hasTile(int zoom, int x, int y){
		Rect mRect = mTiles.get(zoom);
		// Both ends are inclusive, unlike Rect.contains: with MINTILEX 10 and MAXTILEX 12, x
		// values 10, 11 and 12 all pass.
		if(mRect != null && mRect.left <= x && mRect.right >= x
				&& mRect.top <= y && mRect.bottom >= y){
			return true;
		}
		return false;
	}
}
