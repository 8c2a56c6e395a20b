/*
 * Static helpers for files on an Android device. They create folders, choose the app's external or
 * internal files directory, check whether external storage is mounted and writable, write and read
 * text at the external storage root, and copy an image into a folder either byte for byte or
 * decoded again at a reduced size. In escribeFichero, the central path, the code checks
 * writability, empties the destination folder through borrarTemporal, and builds the target File
 * through escribeArchivo and crearCarpeta. It then copies the bytes, or decodes and recompresses
 * the image. Errors are logged and not thrown, so callers see a failure only as an empty return
 * value.
 */
package com.lanlenix.epctrackerapp.filetransferhttp.explorerfile;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

public final class AFile
{
    private static final String TAG = "AFile";

    public static File crearCarpeta(String path)
    {
        Log.v(TAG, "crearCarpeta");
        File folder = new File(path);
        // The result of mkdirs is ignored, so the File comes back whether the folder was created,
        // already existed, or could not be made.
        folder.mkdirs();
        return folder;
    }

    public static File getAbsoluteFile(String path, Context context)
    {
        // si la memoria externa está montada usa el directorio de archivos externo de la app
        File f;
        // A read-only mount does not match MEDIA_MOUNTED, so in that case the internal files
        // directory is used.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
            f = new File(context.getExternalFilesDir(null), path);
            // si no, usa el directorio de archivos interno de la app
        else
            f = new File(context.getFilesDir(), path);
        return f;
    }


    public static boolean memExtSoloLectura()
    {
        Log.v(TAG, "memExtSoloLectura");
        return Environment.MEDIA_MOUNTED_READ_ONLY.equals(
                Environment.getExternalStorageState());
    }

    public static boolean memExterEstaDisponible()
    {
        Log.v(TAG, "memExterEstaDisponible");
        return Environment.MEDIA_MOUNTED.equals(
                Environment.getExternalStorageState());
    }

    /**
     * True only when external storage is mounted for both reading and writing.
     */
    public static boolean sePuedeEscribir()
    {
        Log.v(TAG, "sePuedeEscribir");
        boolean habilitado = false;
        if (memExterEstaDisponible())
            if (!memExtSoloLectura())
                habilitado = true;
        return habilitado;
    }

    public static void escribeTexto(String nomarch, String contenido)
    {
        Log.v(TAG, "escribeTexto");
        try
        {
            // When storage is not writable, nothing is written and nothing is logged.
            if (sePuedeEscribir())
            {
                File dir = Environment.getExternalStorageDirectory();
                File fIn = new File(dir, nomarch);
                // Writes with the platform default charset and replaces any existing content of
                // the file.
                OutputStreamWriter osw = new OutputStreamWriter(
                        new FileOutputStream(fIn));
                osw.write(contenido);
                osw.close();
            }
        } catch (Exception ex)
        {
            Log.e(TAG, "No se puede escribir el archivo\n" + ex.getMessage());
        }
    }

    public static String leeTexto(String nomarch)
    {
        Log.v(TAG, "leeTexto");
        String linea;
        StringBuilder texto = new StringBuilder();
        BufferedReader flujoEntrada;
        try
        {
            // Reading needs only a mounted state. If the file is missing or reading fails, the
            // result is whatever was appended before the error, usually an empty string.
            if (memExterEstaDisponible())
            {
                File dir = Environment.getExternalStorageDirectory();
                File fIn = new File(dir, nomarch);
                flujoEntrada = new BufferedReader(new InputStreamReader(new FileInputStream(fIn)));
                while ((linea = flujoEntrada.readLine()) != null)
                {
                    // Line breaks are dropped, so a file holding "a\nb" is returned as "ab".
                    texto.append(linea);
                }
                flujoEntrada.close();
            }
        } catch (Exception ex)
        {
            Log.e(TAG, "No se puede leer texto del archivo " + nomarch +
                    " " + ex.getMessage());
        }
        return texto.toString();
    }

    public static File escribeArchivo(String path, String nombre)
    {
        Log.v(TAG, "escribeArchivo");
        File folder;
        // Used only when path is null; otherwise the caller's path is the folder.
        String rutaCarpeta = "/EpcTrackerApp/media/img";
        if (path != null) rutaCarpeta = path;
        folder = crearCarpeta(rutaCarpeta);
        return new File(folder.getAbsolutePath(), nombre);
    }

    /**
     * Copia el archivo de imagen a la carpeta indicada, vaciándola antes,
     * reduciendo opcionalmente su alto y ancho.
     *
     * @param pathAbsolute Origen del archivo
     * @param fichero      Nombre que tendra el fichero
     * @param path         Ruta de destino
     * @param size         Calidad: -1 copia sin compresión; 100, 75 y 50 limitan el lado máximo
     * @return ruta absoluta del fichero escrito, o cadena vacía si no se pudo escribir
     */
    public static String escribeFichero(String pathAbsolute, String fichero, String path, int size)
    {
        Log.v(TAG, "escribeFichero quality = " + size + " nombre = " + fichero +
                " and path = " + path);
        final int minSize = 1024;
        // The default of 1024 applies only on the resize branch, where the switch replaces it for
        // sizes up to 100.
        int maxsize = minSize * 1;
        String assignedPath = "";
        File f = null;
        OutputStream out = null;
        InputStream in = null;
        try
        {
            if (sePuedeEscribir())
            {
                // Deletes every file already in the destination folder, so after the call the
                // folder holds only the newly written image.
                borrarTemporal(path);
                f = escribeArchivo(path, fichero);
                out = new FileOutputStream(f);
                if (f.createNewFile()) Log.i(TAG, "Archivo creado");
                int bytesRead;
                byte[] buffer = new byte[minSize];
                //sin compresión
                if (size == -1)
                {
                    in = new FileInputStream(pathAbsolute);
                    // Raw copy in 1024-byte chunks; the file is written exactly as read, with no
                    // decoding.
                    while ((bytesRead = in.read(buffer)) > 0)
                    {
                        out.write(buffer, 0, bytesRead);
                    }
                    out.flush();
                    out.close();
                    in.close();
                    //con compresión
                } else
                {
                    //Para que tenga una de estas medidas como máximo 100=1536,75=1024,50=512
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // A sample size of 1 decodes at full resolution. Sizes above 100, other than
                    // -1, keep it, so those images are only recompressed.
                    options.inSampleSize = 1;
                    if (size <= 100)
                    {
                        // A bounds-only decode fills outWidth and outHeight without loading any
                        // pixels.
                        options.inJustDecodeBounds = true;
                        BitmapFactory.decodeFile(pathAbsolute, options);
                        switch (size)
                        {
                            case 100:
                                maxsize = minSize * 3 / 2;
                                break;
                            case 75:
                                maxsize = minSize * 1;
                                break;
                            case 50:
                                maxsize = minSize / 2;
                                break;
                            // Any other value up to 100 gives a limit of 0. The loop below then
                            // halves until both sides reach 0, so scale becomes the smallest power
                            // of two above the larger side: 3000 gives 4096.
                            default:
                                maxsize = 0;
                                break;
                        }
                        // Halves both sides until neither exceeds the limit. For size 75 on a
                        // 3000x2000 image: 1500x1000 with scale 2, then 750x500 with scale 4, so
                        // the decoded image is about 750x500.
                        int scale = 1, width = options.outWidth, height = options.outHeight;
                        while (width > maxsize || height > maxsize)
                        {
                            width /= 2;
                            height /= 2;
                            scale *= 2;
                        }
                        options.inSampleSize = scale;
                        options.inJustDecodeBounds = false;
                    }
                    in = new BufferedInputStream(new FileInputStream(pathAbsolute));
                    Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
                    // PNG is chosen when the lowercased name contains ".png" anywhere, and JPEG
                    // otherwise. Both use quality 100, so any size reduction comes only from
                    // sampling.
                    if (fichero.toLowerCase().contains(".png"))
                    {
                        if (bitmap.compress(Bitmap.CompressFormat.PNG, 100, out))
                            Log.i(TAG, "Imagen comprimida con exito");
                        else Log.i(TAG, "Imagen no se pudo comprimir");
                    } else
                    {
                        if (bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out))
                            Log.i(TAG, "Imagen comprimida con exito");
                        else Log.i(TAG, "Imagen no se pudo comprimir");
                    }
                    out.flush();
                    out.close();
                }
                // Set only after the whole write succeeds. Any exception leaves the empty string,
                // which is how callers detect failure.
                assignedPath = f.getAbsolutePath();
            }
        } catch (Exception ex)
        {
            Log.e(TAG, "No se puede escribir el archivo\n" + ex.getMessage());
        } finally
        {
            // Closes streams an exception left open. On the success path they are closed a second
            // time here.
            closeQuietly(in);
            closeQuietly(out);
        }
        return assignedPath;
    }

    /**
     * Borra todos los archivos de la carpeta indicada, creándola si no existe.
     *
     * @param path ruta de la carpeta
     */
    private static void borrarTemporal(String path)
    {
        // Creating the folder first means list() runs on an existing directory. File.delete
        // removes plain files and empty subfolders, and a subfolder that has contents stays.
        File dir = crearCarpeta(path);
        if (dir.isDirectory())
        {
            String[] children = dir.list();
            for (String aChildren : children)
                new File(dir, aChildren).delete();
        }
    }

    /**
     * Closes the stream, logging any error; null is ignored.
     */
    public static void closeQuietly(Closeable closeable)
    {
        // Accepting null lets the finally block in escribeFichero pass streams that were never
        // opened.
        if (closeable == null)
        {
            return;
        }
        try
        {
            closeable.close();
        } catch (IOException e)
        {
            e.printStackTrace();
        }
    }
}
