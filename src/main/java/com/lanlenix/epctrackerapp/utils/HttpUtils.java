/*
 * Downloads images over HTTPS and returns them as encoded bytes: map tiles from a full URL
 * re-encoded as PNG, and user avatars from a file name under the server download prefix re-encoded
 * as JPEG. Both open an HttpsURLConnection with the socket factory from
 * AdditionalKeyStoresSSLSocketFactory, decode the response with BitmapFactory, compress the bitmap
 * into a byte array and disconnect in a finally block. Failures are logged and give a null result;
 * only the avatar download retries, using a counter shared by every call.
 */
package com.lanlenix.epctrackerapp.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Log;

import com.lanlenix.epctrackerapp.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class HttpUtils {
    private static final String TAG = "utils.HttpUtils";

    private static final int MAX_DOWNLOAD_RETRIES = 5;
    /**
     * Retry count shared by all avatar downloads, not kept per file: raised once per retry and set
     * back to zero only after a successful download.
     */
    private static int smDownloadAvatarRetries = 0;

    /**
     * Descarga imagen desde la url
     * @param strUrl url donde se encuentra la imagen
     * @param ctx contexto de la aplicación
     * @return imagen en formato PNG
     */
    public static byte[] downloadTile(String strUrl, Context ctx) {

        ConnectionDetector connectionDetector = new ConnectionDetector(ctx);
        Bitmap map = null;
        byte[] tileImg = null;

        // An empty or null URL, or no reported connection, returns null without opening a
        // connection.
        if (TextUtils.isEmpty(strUrl) || !connectionDetector.isConnectingToInternet())
        {
            return null;
        }

        try {

            Log.d(TAG, "Downloading tile: " + strUrl);

            //Usamos HttpsURLConnection para aplicar la SSLSocketFactory con los certificados adicionales
            URL url = new URL(strUrl);
            HttpsURLConnection httpsConnection = (HttpsURLConnection) url.openConnection();
            httpsConnection.setSSLSocketFactory(AdditionalKeyStoresSSLSocketFactory.createAdditionalCertsSSLSocketFactory(ctx));

            try{
                httpsConnection.connect();
                BitmapFactory.Options options = new BitmapFactory.Options();
                map = BitmapFactory.decodeStream(httpsConnection.getInputStream(), null, options);
                if (map != null) {
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    // PNG is lossless, so quality 100 has no effect; the tile comes back as PNG
                    // bytes whatever format the server sent, or null if it can't be decoded.
                    map.compress(Bitmap.CompressFormat.PNG, 100, stream);
                    tileImg = stream.toByteArray();
                }
            }
            catch (Resources.NotFoundException e) {
                Log.d(TAG, e.getMessage());
            }
            finally {
                httpsConnection.disconnect();
            }

        }
        catch (MalformedURLException ex) {
            Log.e(TAG, "Malformed avatar URL: " + strUrl + " ERROR: " + ex.getMessage());
        }
        catch (IOException e) {
            Log.d(TAG, "Failed to download tile: " + strUrl + " REASON: " + e.getMessage());
        }

        return tileImg;
    }

    /**
     * Descarga avatar del usuario desde la url de descargas
     * @param fileName nombre de fichero y extensión del avatar
     * @param context contexto de la aplicación
     * @return bytes de la imagen en formato JPEG
     */
    public static synchronized byte[] downloadAvatar(String fileName, Context context) {

        Log.v(TAG, "downloadAvatar");

        byte[] data = null;

        if (TextUtils.isEmpty(fileName))
        {
            return null;
        }

        try {

            Log.d(TAG, "Downloading avatar: " + fileName);

            //Usamos HttpsURLConnection para aplicar la SSLSocketFactory con los certificados adicionales
            URL url = new URL(context.getString(R.string.server_download_prefix) + "/" + fileName);
            HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
            connection.setSSLSocketFactory(AdditionalKeyStoresSSLSocketFactory.createAdditionalCertsSSLSocketFactory(context));

            try {

                connection.connect();
                BitmapFactory.Options options = new BitmapFactory.Options();
                Bitmap bitmap = BitmapFactory.decodeStream(connection.getInputStream(), null, options);

                // An undecodable response returns null without a retry; the finally block still
                // disconnects.
                if (bitmap == null) {
                    return null;
                }

                Log.i(TAG, "Converting avatar to JPEG");

                // Initial capacity equals the raw 32-bit pixel data, e.g. 200 x 150 pixels gives
                // 120000 bytes.
                int size = bitmap.getWidth() * bitmap.getHeight() * 4; // 4 bytes/pixel @ 32-bit
                ByteArrayOutputStream out = new ByteArrayOutputStream(size);

                bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
                out.flush();
                out.close();
                // Frees the pixels once compressed; the bitmap can't be drawn after this.
                bitmap.recycle();

                data = out.toByteArray();

                smDownloadAvatarRetries = 0;

            } catch (Resources.NotFoundException e) {

                e.printStackTrace();

            } finally {

                connection.disconnect();
            }

        } catch (MalformedURLException ex) {

            Log.e(TAG, "Malformed avatar URL: " + fileName);

        } catch (IOException e) {
            Log.e(TAG, "Failed to download user avatar: " + fileName);
            // Sleeps 50 ms and calls itself again; the method is synchronized and Java locks are
            // reentrant, so the nested call runs under the same lock. Each nested failure raises
            // the shared counter, so a run of failures ends once it reaches MAX_DOWNLOAD_RETRIES
            // and the result stays null.
            if (smDownloadAvatarRetries < MAX_DOWNLOAD_RETRIES) {
                smDownloadAvatarRetries++;
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }

                data = HttpUtils.downloadAvatar(fileName, context);
            }
        }

        return data;
    }
}
