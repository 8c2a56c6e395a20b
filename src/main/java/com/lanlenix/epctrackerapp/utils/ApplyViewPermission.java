package com.lanlenix.epctrackerapp.utils;

import android.app.Activity;
import android.app.Fragment;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;
import android.util.Pair;
import android.view.Menu;
import android.view.View;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanlenix.epctrackerapp.R;
import com.lanlenix.epctrackerapp.entities.Usuario;
import com.lanlenix.epctrackerapp.providers.EPCTrackerContentProvider;

import java.io.IOException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Clase base lógica para decidir que elementos de la UI se muestran según los datos del usuario en el proyecto.
 * Se trata de una fábrica de subclases
 */
public abstract class ApplyViewPermission {

    /* CONSTANTS */

    /** Identificador de la clase para el logger */
    public static String TAG = "ApplyViewPermission";

    /* DATA MEMBERS */

    /** El usuario actual */
    protected static Usuario mUser;

    /** El contexto */
    protected Context mContext;

    /* METHODS */

    /**
     * Método para obtener la subclase adecuada a los rol del usuario en el proyecto especificado.
     * @param context el contexto
     * @param projectId el identificador del proyecto para el que se quiere obtener la clase adecuada
     * @return clase especializada o {@code null} si ha habido algún problema (Pe. no se encuentra el usuario en el proyecto)
     */
    public static ApplyViewPermission getApplyViewPermission(Context context, String projectId) {

        // Inicializar el objeto que se va a devolver
        ApplyViewPermission applyViewPermission;

        // Cargar el usuario si no está definido
        Log.v(TAG, "getApplyViewPermission");
        // mUser is static and shared by every subclass and instance. It is loaded once and kept
        // until cleanCurrentUser runs, so a user change must clear it first.
        if (mUser == null) {

            loadCurrentUser(context);

        }

        // Si no hay proyecto devolver el objeto asociado al supervisor
        if (projectId == null) {

            // Without a project the supervisor variant is returned with no query and no use of the
            // user.
            return new ApplyViewPermissionSupervisor();

        }

        // Obtener datos del usuario en el proyecto
        ContentResolver contentResolver = context.getContentResolver();
        Uri uri = EPCTrackerContentProvider.CONTENT_URI_PROJECT_PARTICIPANTS;
        String[] projection = new String[]{
                "ROL",
                "ESMANAGER"
        };
        // Only non-deleted participations of this user are read. If several rows match, only the
        // first is used.
        String selection = "PROYECTO = ? AND BORRADO = ? AND USUARIO = ?";
        String[] selectionArgs = new String[]{
                projectId,
                "0",
                mUser.getIdUsuario().toString()
        };
        Cursor cursor = contentResolver.query(uri, projection, selection, selectionArgs, null);
        String rol = null;
        // With no matching row rol stays null and the method returns null, whatever isManager
        // holds.
        int isManager = 0;
        if (cursor != null) {

            if (cursor.moveToFirst()) {

                rol = cursor.getString(cursor.getColumnIndexOrThrow("ROL"));
                isManager = cursor.getInt(cursor.getColumnIndexOrThrow("ESMANAGER"));

            }
            cursor.close();

        }

        // Si no se ha encontrado al usuario en el proyecto entonces salir retornando null
        if (rol == null) {

            Log.e(TAG, "Error al obtener datos del usuario en el proyecto " + projectId);
            return null;

        }

        // Obtener la subclase correspondiente
        if (rol.equalsIgnoreCase("Supervisor")) {

            // Roles are compared case-insensitively. A manager as "Jefe de Departamento" gets the
            // department variant, "Cliente" always gets the client variant, and any non-manager
            // falls back to the supervisor variant.
            applyViewPermission = new ApplyViewPermissionSupervisor();

        } else if (rol.equalsIgnoreCase("Jefe de Departamento")) {

            // ESMANAGER must be exactly 1. Any other value is treated as not manager.
            if (isManager == 1) {

                applyViewPermission = new ApplyViewPermissionJefeDepartamento();

            } else {

                applyViewPermission = new ApplyViewPermissionSupervisor();

            }

        } else if (rol.equalsIgnoreCase("Cliente")) {

            applyViewPermission = new ApplyViewPermissionCliente();

        } else {

            // Any role other than the three named above ends here, and a manager with such a role
            // gets the project-manager variant.
            if (isManager == 1) {

                applyViewPermission = new ApplyViewPermissionJefeProyecto();

            } else {

                applyViewPermission = new ApplyViewPermissionSupervisor();

            }

        }

        return applyViewPermission;

    }

    /**
     * Método para destruir el objeto con los datos del usuario
     */
    static void cleanCurrentUser() {

        if (mUser != null) {

            mUser = null;

        }

    }

    /**
     * Método para cargar el objeto genérico con los datos del usuario
     * @param context el contexto desde el que cargar el usuario
     */
    private static void loadCurrentUser(Context context) {

        // Obtener el objeto y las preferences
        SharedPreferences sharedPreferences = context.getSharedPreferences(context.getString(R.string.PREFERENCES_EPCTRACKER), Context.MODE_PRIVATE);
        try {

            // Cargar el usuario
            JSONObject usuarioJson = new JSONObject(sharedPreferences.getString(context.getString(R.string.user_data_shared_pref), "{}"));
            // A missing preference parses as "{}". Parse errors are only logged, leaving mUser as
            // it was, which is null on a first load.
            mUser = new ObjectMapper().readValue(usuarioJson.toString(), Usuario.class);

        } catch (IOException | JSONException e) {

            e.printStackTrace();

        }

    }

    /**
     * Método para aplicar efectos en la vista actual según los permisos del usuario asociado
     * @param activity la actividad sobre la que se aplican los efectos
     */
    public abstract void applyView(Activity activity);



    /**
     * Método para aplicar efectos en la vista actual según los permisos del usuario asociado
     * @param fragment el fragmento sobre el que se aplican los efectos
     * @param container el contenedor donde se inflan las vistas
     */
    public abstract void applyViewFragment(androidx.fragment.app.Fragment fragment, View container);

    /**
     * Método para aplicar efectos en la vista actual según los permisos del usuario asociado
     * @param fragment el fragmento sobre el que se aplican los efectos
     * @param container el contenedor donde se inflan las vistas
     * @param isRefresh para saber si estamos refrescando la vista y simplemente volver a aplicar permisos
     */
    public void applyNonSupportViewFragment(Fragment fragment, View container, boolean isRefresh) {

    }

    /**
     * Método para aplicar cambios en el menu segun los permisos del usuario
     * @param menu el menu donde hay que aplicar el cambio
     * @param className el nombre de la clase llamante
     * @param isFragment {@code true} si se llama desde un fragmento en vez de una activity
     */
    public void applyMenu(Menu menu, String className, boolean isFragment) {

        // The base implementation changes no menu item and only logs.
        Log.v(TAG, "applyMenu_Base " + className);

    }

    /**
     * Método para obtener el nombre de los usuarios que pueden ser invitados a la la company/actividad/incidencia
     * @param context el contexto
     * @param roomId el identificador de la sala donde se puede invitar al usuario
     * @param roomType el tipo de sala donde se puede invitar al usuario
     * @return la lista de usuarios invitables
     */
    public abstract List<Pair<Long, String>> getInvitableUsers(Context context, long roomId, QueuedMessage.RoomType roomType);

}
