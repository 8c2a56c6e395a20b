/*
 * Returns tile image bytes by looking in three places in turn: an in-memory LRU cache keyed by
 * prefix and file name, then a file under the app's media/tiles folder for this prefix, then an
 * HTTP download from the configured server URL plus prefix and file name. A downloaded tile is
 * written to that folder so later runs find it on disk. Whatever is found is put into the memory
 * cache. Files read from disk are decoded and re-encoded as PNG, while downloaded bytes are kept
 * as received.
 */
package com.lanlenix.epctrackerapp.maptiler;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;
import android.util.LruCache;

import com.lanlenix.epctrackerapp.R;
import com.lanlenix.epctrackerapp.filetransferhttp.explorerfile.AFile;
import com.lanlenix.epctrackerapp.utils.HttpUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

class MyTileLibrary {

	private static final String TAG = "MyTileLibrary";
	private static final String FOLDER_TILE = "media/tiles";
	/**
	 * Memory cache keyed by prefix plus file name, up to an eighth of the heap in bytes; the least
	 * recently used tiles are dropped first.
	 */
	private LruCache<String, byte[]> mCacheImage = new LruCache<String, byte[]>(
			(int) Math.min(Integer.MAX_VALUE, Runtime.getRuntime().maxMemory() / 8)) {
		// Counting array length makes the limit a byte budget; with a 256 MB heap the cache holds
		// up to 33554432 bytes.
		@Override
		protected int sizeOf(String key, byte[] tile) {
			return tile.length;
		}
	};
    /**
     * Shared by the cache key, the local folder and the download URL, so all three stay aligned
     * per project.
     */
    private String prefix;
    private Context mContext;
    private File directory_tile;
	
	public MyTileLibrary(Context context, String prefix) throws Exception{		
		mContext = context;
		this.prefix = prefix;
		// Resolves app_name/media/tiles/prefix through AFile.getAbsoluteFile.
		directory_tile = AFile.getAbsoluteFile(context.getString(R.string.app_name) + "/" + FOLDER_TILE +  "/" + prefix, context);
		Log.d(TAG, "directory tile = " + directory_tile);
	}
	
	/**
	 * Returns null when the tile is absent from memory and the disk copy cannot be decoded or the
	 * download yields nothing.
	 */
	protected byte[] getCacheTile(String nombreArchivo){
		//Buscar en cache
		byte[] result = mCacheImage.get(prefix + "/" + nombreArchivo);
		if(result == null){
			//Buscar en local o descargar
			result = getTile(nombreArchivo);
		}
		return result;
	}
	
	private byte[] getTile(String filename){
		byte[] result = null;
		
		if(filename != null && !filename.isEmpty()){
			   File tile = new File(directory_tile.getAbsolutePath() + "/" + filename);
			   if(tile.exists()){
				   
				   //Procesos de lectura
				   FileInputStream fi = null;
				   try {
					   fi = new FileInputStream(tile);
			           // If the file cannot be decoded, result stays null and nothing is cached,
			           // so the next request reads the file again.
			           Bitmap b = BitmapFactory.decodeStream(fi);
			           if(b != null){
			        	   result = bitmapToByte(b);
			           }
				   } catch (FileNotFoundException e) {
					   // Covers a file that exists at the check but cannot be opened.
					   Log.i(TAG, e.getMessage());
				   } finally { 
					   try {
						   if(fi != null){
							   fi.close();
						   }
					   } catch (IOException ignored) { }
			       }
			   }else{
				   //descargar
				   result = HttpUtils.downloadTile(mContext.getString(R.string.server_download_tile) + prefix + "/" + filename, mContext);
				   // Only a successful download is persisted.
				   if(result != null){
					   String path_completo = tile.getAbsolutePath();
					   Uri mUri = Uri.parse(path_completo);
					   String mfilename = mUri.getLastPathSegment();
					   // Splits off the folder: for ".../white/15/100/200.png" the name is
					   // "200.png" and the folder ".../white/15/100/".
					   path_completo = path_completo.replace(mfilename, "");
					   File file_escrito = AFile.escribeArchivo(path_completo, mfilename);
					   FileOutputStream salida = null;
					   try {
						   salida = new FileOutputStream(file_escrito);
						   // A write failure is only logged; the bytes are still returned and
						   // cached, so the map shows the tile this session.
						   salida.write(result);
					   } catch (FileNotFoundException e) {
						   Log.w(TAG, "Imposible escribir el tile en: " + e.getMessage());
					   } catch (IOException e) {
						   Log.e(TAG, e.getMessage());
					   } finally {
						   try {
							if(salida != null){
								salida.close();
							}
						} catch (IOException e) {	}
					   }
				   }   
			   }
			   
			   //salva el tile en el cache
			   if(result != null){
				   // Uses the same key that getCacheTile looks up.
				   mCacheImage.put(prefix + "/" + filename, result);
			   }
			   
		}else{
			// A null or empty name returns null without reading, downloading or caching.
			Log.w(TAG, "Imposible leer el tile de valor: " + filename);
		}
		return result;
	}
	
	private byte[] bitmapToByte(Bitmap b) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument of 100 has no effect on the output.
        b.compress(Bitmap.CompressFormat.PNG, 100, bos);
        return bos.toByteArray();
    }
	
	private boolean existeBD(String mostrar_filenam){
		boolean result = true;
		
		return result;
	}
}
