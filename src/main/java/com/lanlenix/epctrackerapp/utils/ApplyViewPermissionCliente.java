/*
 * Hides creation and editing controls for users with the client role. Floating buttons are matched
 * by the fragment's simple class name, and menu items by the className string passed in; other
 * names are left unchanged. applyView has no effect, and no users are offered for invitation.
 */
package com.lanlenix.epctrackerapp.utils;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.util.Pair;
import android.view.Menu;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.lanlenix.epctrackerapp.R;

import java.util.List;

/**
 * Clase lógica para decidir que elementos de la UI se muestran según los datos del usuario en el proyecto.
 * Esta es la subclase concreta para los usuarios con rol de Cliente
 */
final class ApplyViewPermissionCliente extends ApplyViewPermission {

    @Override
    public void applyView(Activity activity) {

    }

    @Override
    public void applyViewFragment(Fragment fragment, View container) {

        // The match depends on the runtime simple class name, so renaming a fragment class means
        // its button stops being hidden, without any error.
        switch (fragment.getClass().getSimpleName()) {

            case "IncidencesFromActivityFragment":

                // This assumes the container holds the button. If it is absent, findViewById
                // returns null and the call throws.
                container.findViewById(R.id.inc_fab_image_button).setVisibility(View.GONE);

                break;

            case "ActivitiesFromIncidenceFragment":

                container.findViewById(R.id.act_fab_image_button).setVisibility(View.GONE);

                break;

        }

    }

    @Override
    public void applyNonSupportViewFragment(android.app.Fragment fragment, View container, boolean isRefresh) {

        super.applyNonSupportViewFragment(fragment, container, isRefresh);

    }

    @Override
    public void applyMenu(Menu menu, String className, boolean isFragment) {

        Log.v(TAG, "applyMenu_Cliente " + className);

        // Actividad
        if (className.equalsIgnoreCase("ActivityDetailFragment")) {

            // Each item must exist in the inflated menu; findItem returns null otherwise, which
            // would throw here.
            menu.findItem(R.id.menu_invite_activity).setVisible(false);
            menu.findItem(R.id.menu_uninvite_activity).setVisible(false);
            menu.findItem(R.id.create_new_incidence).setVisible(false);
            menu.findItem(R.id.change_activity_status).setVisible(false);

            // Incidencia
        } else if (className.equalsIgnoreCase("IncidenceDetailFragment")) {

            menu.findItem(R.id.update_incidence).setVisible(false);
            menu.findItem(R.id.menu_invite_incidence).setVisible(false);
            menu.findItem(R.id.menu_delete_incidence).setVisible(false);

        }

    }

    @Override
    public List<Pair<Long, String>> getInvitableUsers(Context context, long roomId, QueuedMessage.RoomType roomType) {

        // Returns null rather than an empty list, so callers must check for null before iterating.
        return null;

    }

}
