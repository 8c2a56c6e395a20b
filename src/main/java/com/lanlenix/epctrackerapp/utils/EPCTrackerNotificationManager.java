/*
 * Builds the app's grouped notifications from the local database. Each generate method reads the
 * entities that match the flags of a NotificationType through a Query, and show either cancels
 * that type's notification or has post publish an inbox-style summary. post records the shown
 * entities under the type name in a private preferences file. show compares against that record to
 * decide whether to sound, and deleteNotification uses it to drop one entity and repost the rest
 * silently. Upload progress notifications bypass the record; the caller drives them. The generate
 * and delete methods are synchronized on the class, so the record and the shown notification
 * change together.
 */
package com.lanlenix.epctrackerapp.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;

import androidx.core.app.NotificationCompat;

import com.lanlenix.epctrackerapp.PrincipalView;
import com.lanlenix.epctrackerapp.PrincipalViewTablet;
import com.lanlenix.epctrackerapp.R;
import com.lanlenix.epctrackerapp.config.NotificationPreferenceFragment;
import com.lanlenix.epctrackerapp.config.PreferencesApplication;
import com.lanlenix.epctrackerapp.providers.EPCTrackerContentProvider;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Notificaciones de la aplicación. Cada NotificationType es una notificación que resume, a partir
 * de la base de datos, las entidades pendientes de ver (una línea por entidad). Las entidades que
 * muestra cada una se guardan para poder quitar una sola (deleteNotification con id) y para sonar
 * solo cuando aparece alguna nueva.
 */
public class EPCTrackerNotificationManager {

    /** Canal que crea XMPPService; se crea aquí igual si el servicio aún no lo ha hecho. */
    private static final String CHANNEL_ID = "EPCTrackerBackground";
    /**
     * Preferences file that holds one string set per type name, each entry being 'id', a tab, then
     * the line text.
     */
    private static final String STORE = "EPCTrackerNotifications";
    /**
     * load cuts each entry at the first tab, so an id must not contain one, while the line text
     * may.
     */
    private static final String SEPARATOR = "\t";
    /**
     * Only this many lines are added to the inbox style. With 8 entries, the first 6 by key are
     * shown, but the count and the collapsed text include all 8.
     */
    private static final int MAX_LINES = 6;
    /**
     * Each type's notification id and PendingIntent request code is 4200 plus its ordinal; for
     * example NEW_INCIDENCE, ordinal 9, gets 4209. Inserting or reordering constants changes the
     * ids of every constant after that point.
     */
    private static final int NOTIFICATION_ID_BASE = 4200;

    /** Excluye las entidades de proyectos desactivados por el usuario. */
    private static final String ACTIVE_PROJECT = " AND PROYECTO NOT IN (SELECT SOURCEID FROM PROYECTOS WHERE ACTIVO = 0 AND SOURCEID IS NOT NULL)";

    /**
     * mTitle is a format string resource filled with the entry count, and mSection is the main
     * screen section opened on tap. post cannot format a title of 0, so types with 0 are only used
     * for progress or cancelled.
     */
    public enum NotificationType {
        NEW_ACTIVITY(R.string.notif_new_activities, MenuType.LIST_ACTIVITY),
        UPDATE_ACTIVITY(R.string.notif_updated_activities, MenuType.LIST_ACTIVITY),
        DELETE_ACTIVITY(R.string.notif_deleted_activities, MenuType.LIST_ACTIVITY),
        MESSAGE_ACTIVITY(R.string.notif_messages_activities, MenuType.LIST_ACTIVITY),
        DOCUMENT_ACTIVITY(R.string.notif_documents_activities, MenuType.LIST_ACTIVITY),
        NEW_COMMENT_ACTIVITY(R.string.notif_new_comments_activities, MenuType.LIST_ACTIVITY),
        UPDATE_COMMENT_ACTIVITY(R.string.notif_updated_comments_activities, MenuType.LIST_ACTIVITY),
        DELETE_COMMENT_ACTIVITY(0, MenuType.LIST_ACTIVITY),
        NEW_PENDING_MENTION_ACTIVITY(R.string.notif_mentions_activities, MenuType.LIST_ACTIVITY),
        NEW_INCIDENCE(R.string.notif_new_incidences, MenuType.LIST_INCIDENCE),
        UPDATE_INCIDENCE(R.string.notif_updated_incidences, MenuType.LIST_INCIDENCE),
        DELETE_INCIDENCE(R.string.notif_deleted_incidences, MenuType.LIST_INCIDENCE),
        MESSAGE_INCIDENCE(R.string.notif_messages_incidences, MenuType.LIST_INCIDENCE),
        DOCUMENT_INCIDENCE(R.string.notif_documents_incidences, MenuType.LIST_INCIDENCE),
        NEW_COMMENT_INCIDENCE(R.string.notif_new_comments_incidences, MenuType.LIST_INCIDENCE),
        UPDATE_COMMENT_INCIDENCE(R.string.notif_updated_comments_incidences, MenuType.LIST_INCIDENCE),
        DELETE_COMMENT_INCIDENCE(0, MenuType.LIST_INCIDENCE),
        NEW_PENDING_MENTION_INCIDENCE(R.string.notif_mentions_incidences, MenuType.LIST_INCIDENCE),
        NEW_PROJECT(R.string.notif_new_projects, MenuType.PROJECT_LIST),
        UPDATE_PROJECT(R.string.notif_updated_projects, MenuType.PROJECT_LIST),
        NEW_WORK_ORDER(R.string.notif_new_work_orders, MenuType.COST_PART_LISTS),
        PENDING_SIGNATURE(R.string.notif_pending_signatures, MenuType.COST_PART_LISTS),
        SENDING_SINGLE_FILE(0, null),
        SENDING_MULTIPLE_FILES(0, null),
        DOWNLOADING_SINGLE_FILE(0, null),
        /** Solo para deleteNotification: quita todas las notificaciones de la aplicación. */
        NOTIFICATION_ALL(0, null);

        private final int mTitle;
        private final MenuType mSection;

        NotificationType(int title, MenuType section) {
            mTitle = title;
            mSection = section;
        }

        private int getId() {
            return NOTIFICATION_ID_BASE + ordinal();
        }
    }

    /* ACTIVIDADES E INCIDENCIAS */

    /** Actividades nuevas, actualizadas, eliminadas y con mensajes de chat pendientes. */
    public static synchronized void generateNotificationForActivity(Context context, boolean alert) {
        // update covers new, updated and deleted activities, and chat covers pending messages.
        // When a switch is off, show cancels the type and clears its record instead of leaving it
        // on screen.
        boolean update = isEnabled(context, NotificationPreferenceFragment.GENERAL_ACTIVITIES_NOTIF_KEY, NotificationPreferenceFragment.UPDATE_ACTIVITY_NOTIF_KEY);
        boolean chat = isEnabled(context, NotificationPreferenceFragment.GENERAL_ACTIVITIES_NOTIF_KEY, NotificationPreferenceFragment.CHAT_ACTIVITY_NOTIF_KEY);
        // The arguments fill the placeholders in order, and ACTIVE_PROJECT adds none. A row with
        // deleted 0 and new 1 is NEW, not new but updated is UPDATE, and deleted with updated 1 is
        // DELETE. A new and updated activity therefore appears only under NEW.
        show(context, NotificationType.NEW_ACTIVITY, alert, update, activities("FLAGBORRADO = ? AND FLAGNUEVO = ?"), "0", "1");
        show(context, NotificationType.UPDATE_ACTIVITY, alert, update, activities("FLAGBORRADO = ? AND FLAGNUEVO = ? AND FLAGACTUALIZADO = ?"), "0", "0", "1");
        show(context, NotificationType.DELETE_ACTIVITY, alert, update, activities("FLAGBORRADO = ? AND FLAGACTUALIZADO = ?"), "1", "1");
        show(context, NotificationType.MESSAGE_ACTIVITY, alert, chat, activities("FLAGBORRADO = ? AND MENSAJESPENDIENTES > ?"), "0", "0");
    }

    /** Incidencias nuevas, actualizadas, eliminadas y con mensajes de chat pendientes. */
    public static synchronized void generateNotificationForIncidence(Context context, boolean alert) {
        boolean update = isEnabled(context, NotificationPreferenceFragment.GENERAL_INCIDENCES_NOTIF_KEY, NotificationPreferenceFragment.UPDATE_INCIDENCE_NOTIF_KEY);
        boolean chat = isEnabled(context, NotificationPreferenceFragment.GENERAL_INCIDENCES_NOTIF_KEY, NotificationPreferenceFragment.CHAT_INCIDENCE_NOTIF_KEY);
        show(context, NotificationType.NEW_INCIDENCE, alert, update, incidences("FLAGBORRADO = ? AND FLAGNUEVO = ?"), "0", "1");
        show(context, NotificationType.UPDATE_INCIDENCE, alert, update, incidences("FLAGBORRADO = ? AND FLAGNUEVO = ? AND FLAGACTUALIZADO = ?"), "0", "0", "1");
        show(context, NotificationType.DELETE_INCIDENCE, alert, update, incidences("FLAGBORRADO = ? AND FLAGACTUALIZADO = ?"), "1", "1");
        show(context, NotificationType.MESSAGE_INCIDENCE, alert, chat, incidences("FLAGBORRADO = ? AND MENSAJESPENDIENTES > ?"), "0", "0");
    }

    /** Actividades con comentarios nuevos o actualizados. */
    public static synchronized void generateNotificationForActivityComments(Context context, boolean alert) {
        boolean enabled = isEnabled(context, NotificationPreferenceFragment.GENERAL_ACTIVITIES_NOTIF_KEY, NotificationPreferenceFragment.COMMENT_ACTIVITY_NOTIF_KEY);
        // The partial selection is closed by each call with its own condition and ')'. The
        // arguments fill, in order, the activity's FLAGBORRADO, the comment's FLAGBORRADO, then
        // the comment flags.
        String comments = "FLAGBORRADO = ? AND _id IN (SELECT CODACTIVIDADASOCIADALOCAL FROM COMENTARIOACTIVIDAD WHERE FLAGBORRADO = ? AND ";
        show(context, NotificationType.NEW_COMMENT_ACTIVITY, alert, enabled, activities(comments + "FLAGNUEVO = ?)"), "0", "0", "1");
        show(context, NotificationType.UPDATE_COMMENT_ACTIVITY, alert, enabled, activities(comments + "FLAGNUEVO = ? AND FLAGUPDATE = ?)"), "0", "0", "0", "1");
    }

    /** Incidencias con comentarios nuevos o actualizados. */
    public static synchronized void generateNotificationForIncidentComments(Context context, boolean alert) {
        boolean enabled = isEnabled(context, NotificationPreferenceFragment.GENERAL_INCIDENCES_NOTIF_KEY, NotificationPreferenceFragment.COMMENT_INCIDENCE_NOTIF_KEY);
        String comments = "FLAGBORRADO = ? AND _id IN (SELECT CODINCIDENCIAASOCIADA FROM COMENTARIOINCIDENCIA WHERE FLAGBORRADO = ? AND ";
        show(context, NotificationType.NEW_COMMENT_INCIDENCE, alert, enabled, incidences(comments + "FLAGNUEVO = ?)"), "0", "0", "1");
        show(context, NotificationType.UPDATE_COMMENT_INCIDENCE, alert, enabled, incidences(comments + "FLAGNUEVO = ? AND FLAGUPDATE = ?)"), "0", "0", "0", "1");
    }

    /** Actividades con menciones al usuario pendientes de ver. */
    public static synchronized void generateNotificationForActivityMention(Context context, boolean alert) {
        // kindKey is null, so only the global switch and the general activities switch apply.
        show(context, NotificationType.NEW_PENDING_MENTION_ACTIVITY, alert,
                isEnabled(context, NotificationPreferenceFragment.GENERAL_ACTIVITIES_NOTIF_KEY, null),
                activities("FLAGBORRADO = ? AND MENCIONPENDIENTE > ?"), "0", "0");
    }

    /** Incidencias con menciones al usuario pendientes de ver. */
    public static synchronized void generateNotificationForIncidenceMention(Context context, boolean alert) {
        show(context, NotificationType.NEW_PENDING_MENTION_INCIDENCE, alert,
                isEnabled(context, NotificationPreferenceFragment.GENERAL_INCIDENCES_NOTIF_KEY, null),
                incidences("FLAGBORRADO = ? AND MENCIONPENDIENTE > ?"), "0", "0");
    }

    /** Documentos nuevos de actividades, por _id de documento. */
    public static synchronized void generateNotificationNewDocumentActivity(Context context, boolean alert) {
        // The arguments give DOCUNUEVO 1, DOCUBORRADO 0, then FLAGBORRADO 0 of the parent
        // activity. The keys are document ids, so deleteNotification needs a document id to remove
        // one line.
        show(context, NotificationType.DOCUMENT_ACTIVITY, alert,
                isEnabled(context, NotificationPreferenceFragment.GENERAL_ACTIVITIES_NOTIF_KEY, NotificationPreferenceFragment.DOCUMENT_ACTIVITY_NOTIF_KEY),
                documents("CODACTIVIDADASOCIADA IN (SELECT _id FROM ACTIVIDAD WHERE FLAGBORRADO = ?" + ACTIVE_PROJECT + ")"), "1", "0", "0");
    }

    /** Documentos nuevos de incidencias, por _id de documento. */
    public static synchronized void generateNotificationNewDocumentIncidence(Context context, boolean alert) {
        show(context, NotificationType.DOCUMENT_INCIDENCE, alert,
                isEnabled(context, NotificationPreferenceFragment.GENERAL_INCIDENCES_NOTIF_KEY, NotificationPreferenceFragment.DOCUMENT_INCIDENCE_NOTIF_KEY),
                documents("CODINCIDENCIAASOCIADA IN (SELECT _id FROM INCIDENCIA WHERE FLAGBORRADO = ?" + ACTIVE_PROJECT + ")"), "1", "0", "0");
    }

    /* PROYECTOS Y PARTES DE TRABAJO */

    /** Proyectos marcados como nuevos (NEWPROJECT) o actualizados (UPDATEPROJECT). */
    public static synchronized void generateNotificationForProject(Context context, boolean alert) {
        // With both keys null, only the global notification switch is checked.
        boolean enabled = isEnabled(context, null, null);
        // The base selection ends in ' AND ' so that and() can append the rest. Project queries do
        // not get the ACTIVE_PROJECT filter.
        Query projects = new Query(EPCTrackerContentProvider.CONTENT_URI_PROJECT, "_id", "NOMBREPROYECTO", "BORRADO = ? AND ");
        show(context, NotificationType.NEW_PROJECT, alert, enabled, projects.and("NEWPROJECT = ?"), "0", "1");
        show(context, NotificationType.UPDATE_PROJECT, alert, enabled, projects.and("NEWPROJECT = ? AND UPDATEPROJECT = ?"), "0", "0", "1");
    }

    /** Avisa de un parte de trabajo nuevo; workOrderId es el _id local (-1 si no está en el dispositivo). */
    public static synchronized void generateNotificationForNewWorkOrder(Context context, int workOrderId) {
        // The notification always alerts. Its map holds only this work order, so it replaces any
        // earlier NEW_WORK_ORDER notification instead of adding a line to it.
        if (workOrderId == -1 || !isEnabled(context, null, null)) {
            return;
        }
        Map<String, String> entries = new Query(EPCTrackerContentProvider.CONTENT_URI_WORK_ORDERS, "_id", "SOURCE_ID", "_id = ?")
                .read(context, String.valueOf(workOrderId));
        for (Map.Entry<String, String> entry : entries.entrySet()) {
            // SOURCE_ID is parsed as a long for the work_order_literal format and replaces the
            // value in place.
            entry.setValue(context.getString(R.string.work_order_literal, Long.parseLong(entry.getValue())));
        }
        if (!entries.isEmpty()) {
            post(context, NotificationType.NEW_WORK_ORDER, entries, true);
        }
    }

    /** Avisa de los partes de trabajo (por _id local) que esperan la firma del usuario. */
    public static synchronized void generateNotificationForSignatures(Context context, List<Integer> workOrderIds) {
        if (!isEnabled(context, null, null)) {
            return;
        }
        // All ids are collected into one map. Null ids are skipped and ids with no row add
        // nothing. If nothing matches, no notification is posted and an earlier one is left as it
        // is.
        Map<String, String> entries = new TreeMap<>();
        Query query = new Query(EPCTrackerContentProvider.CONTENT_URI_WORK_ORDERS, "_id", "SOURCE_ID", "_id = ?");
        for (Integer id : workOrderIds) {
            if (id != null) {
                for (Map.Entry<String, String> entry : query.read(context, id.toString()).entrySet()) {
                    entries.put(entry.getKey(), context.getString(R.string.work_order_literal, Long.parseLong(entry.getValue())));
                }
            }
        }
        if (!entries.isEmpty()) {
            post(context, NotificationType.PENDING_SIGNATURE, entries, true);
        }
    }

    /* ENVÍO DE FICHEROS */

    /** Muestra el progreso (a 0) del envío de un documento y devuelve el builder para actualizarlo. */
    public static NotificationCompat.Builder generateNotificationForSendingSingleFile(Context context, String documentId, String path,
                                                                                     QueuedMessage.RoomType roomType, long entityId) {
        // The ongoing, silent builder is returned so the caller can pass it to
        // updateSingleFileNotification. Every single-file upload shares one notification id, so a
        // new upload replaces the previous one. A tap opens the incidence list for incidence rooms
        // and the activity list for any other room type.
        NotificationCompat.Builder builder = progressBuilder(context)
                .setContentTitle(context.getString(R.string.notif_sending_file))
                .setContentText(path == null ? "" : new File(path).getName())
                .setContentIntent(mainView(context, roomType == QueuedMessage.RoomType.INCIDENCE ? MenuType.LIST_INCIDENCE : MenuType.LIST_ACTIVITY,
                        NotificationType.SENDING_SINGLE_FILE))
                .setProgress(100, 0, false);
        manager(context).notify(NotificationType.SENDING_SINGLE_FILE.getId(), builder.build());
        return builder;
    }

    public static void updateSingleFileNotification(Context context, int progress, NotificationCompat.Builder builder) {
        // A null builder is ignored. progress is a percentage out of 100.
        if (builder != null) {
            builder.setProgress(100, progress, false);
            manager(context).notify(NotificationType.SENDING_SINGLE_FILE.getId(), builder.build());
        }
    }

    /** Progreso del envío de los documentos pendientes: sent de total ya enviados. */
    public static void generateNotificationForSendingMultipleFile(Context context, long documentId, int sent, int total) {
        // A new builder is made on each call; with sent 3 and total 10, the bar shows 3 of 10. The
        // notification is ongoing, so it stays until its id is cancelled, for example through
        // deleteNotification.
        NotificationCompat.Builder builder = progressBuilder(context)
                .setContentTitle(context.getString(R.string.notif_sending_files, sent, total))
                .setProgress(total, sent, false);
        manager(context).notify(NotificationType.SENDING_MULTIPLE_FILES.getId(), builder.build());
    }

    /* BORRADO */

    /**
     * Quita notificaciones. Con id (el _id local de la entidad o documento) y all a false solo se
     * quita esa entidad de cada tipo, y la notificación se vuelve a mostrar en silencio con las
     * demás; sin id o con all se quitan enteras. NOTIFICATION_ALL las quita todas.
     */
    public static synchronized void deleteNotification(Context context, String id, boolean all, NotificationType... types) {
        for (NotificationType type : types) {
            // Cancels every type's id, including the progress ones, and clears the whole record.
            if (type == NotificationType.NOTIFICATION_ALL) {
                for (NotificationType each : NotificationType.values()) {
                    manager(context).cancel(each.getId());
                }
                context.getSharedPreferences(STORE, Context.MODE_PRIVATE).edit().clear().apply();
            } else if (id == null || all) {
                cancel(context, type);
            } else {
                // If NEW_ACTIVITY shows ids 3 and 7, deleting '3' reposts a silent notification
                // with 7 alone, and deleting '7' afterwards cancels it. An id that is not shown
                // leaves the notification unchanged.
                Map<String, String> entries = load(context, type);
                if (entries.remove(id) != null) {
                    if (entries.isEmpty()) {
                        cancel(context, type);
                    } else {
                        post(context, type, entries, false);
                    }
                }
            }
        }
    }

    /* AUXILIARES */

    /** Consulta de entidades: la primera columna es la clave y la segunda el texto de la línea. */
    private static class Query {
        private final Uri mUri;
        private final String[] mProjection;
        private final String mSelection;

        Query(Uri uri, String key, String text, String selection) {
            mUri = uri;
            mProjection = new String[]{key, text};
            mSelection = selection;
        }

        /**
         * Returns a new Query with the text appended, so one base query serves several selections
         * without being changed.
         */
        Query and(String selection) {
            return new Query(mUri, mProjection[0], mProjection[1], mSelection + selection);
        }

        /**
         * Rows with a null key or null text are skipped. Keys sort as text, so '10' comes before
         * '9', and a repeated key keeps the last row.
         */
        Map<String, String> read(Context context, String... args) {
            Map<String, String> entries = new TreeMap<>();
            Cursor c = context.getContentResolver().query(mUri, mProjection, mSelection, args, null);
            if (c != null) {
                while (c.moveToNext()) {
                    if (!c.isNull(0) && !c.isNull(1)) {
                        entries.put(c.getString(0), c.getString(1));
                    }
                }
                c.close();
            }
            return entries;
        }
    }

    /**
     * ACTIVE_PROJECT is appended after the caller's selection and brings its own AND, so it needs
     * no extra arguments.
     */
    private static Query activities(String selection) {
        return new Query(EPCTrackerContentProvider.CONTENT_URI_ACTIVITY, "_id", "NOMBREACTIVIDAD", selection + ACTIVE_PROJECT);
    }

    private static Query incidences(String selection) {
        return new Query(EPCTrackerContentProvider.CONTENT_URI_INCIDENCE, "_id", "NOMBREINCIDENCIA", selection + ACTIVE_PROJECT);
    }

    /** Documentos nuevos y no borrados; la línea es el nombre del fichero. */
    private static Query documents(String selection) {
        // The text is the remote path, or the preview path when the remote one is null. read keeps
        // only what follows the last '/', so 'docs/2/plan.pdf' becomes 'plan.pdf', and a path
        // without '/' stays whole.
        return new Query(EPCTrackerContentProvider.CONTENT_URI_DOCUMENT, "_id", "COALESCE(RUTAREMOTA, RUTAPREVIEWDOCUMENTO)",
                "DOCUNUEVO = ? AND DOCUBORRADO = ? AND " + selection) {
            @Override
            Map<String, String> read(Context context, String... args) {
                Map<String, String> entries = super.read(context, args);
                for (Map.Entry<String, String> entry : entries.entrySet()) {
                    entry.setValue(entry.getValue().substring(entry.getValue().lastIndexOf('/') + 1));
                }
                return entries;
            }
        };
    }

    /** Muestra, actualiza o quita la notificación del tipo según las entidades que devuelve la consulta. */
    private static void show(Context context, NotificationType type, boolean alert, boolean enabled, Query query, String... args) {
        // A disabled type reads nothing, so it is cancelled and its record is removed.
        Map<String, String> entries = enabled ? query.read(context, args) : new TreeMap<String, String>();
        if (entries.isEmpty()) {
            cancel(context, type);
            return;
        }
        // Solo suena si hay alguna entidad que la notificación no mostraba ya
        post(context, type, entries, alert && !load(context, type).keySet().containsAll(entries.keySet()));
    }

    private static void post(Context context, NotificationType type, Map<String, String> entries, boolean alert) {
        String title = context.getString(type.mTitle, entries.size());
        NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle().setBigContentTitle(title);
        StringBuilder text = new StringBuilder();
        // The collapsed text joins every line with ', ', while the expanded inbox is limited
        // below.
        for (String line : entries.values()) {
            if (text.length() > 0) {
                text.append(", ");
            }
            text.append(line);
        }
        int lines = 0;
        for (String line : entries.values()) {
            if (lines++ == MAX_LINES) {
                break;
            }
            style.addLine(line);
        }
        // Auto-cancel removes the notification on tap, but its record stays until the next show or
        // cancel. Entities already shown therefore do not sound again.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channel(context))
                .setSmallIcon(R.drawable.ic_stat_conectado)
                .setContentTitle(title)
                .setContentText(text)
                .setStyle(style)
                .setNumber(entries.size())
                .setAutoCancel(true)
                .setWhen(System.currentTimeMillis())
                .setContentIntent(mainView(context, type.mSection, type));
        if (alert) {
            applyAlert(context, builder);
        } else {
            builder.setSilent(true);
        }
        manager(context).notify(type.getId(), builder.build());
        // The record is replaced after notify, so the next show compares against exactly what was
        // last posted.
        save(context, type, entries);
    }

    /** Sonido, vibración y LED según los ajustes (en Android 8+ los decide el canal). */
    private static void applyAlert(Context context, NotificationCompat.Builder builder) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        int defaults = 0;
        // A missing tone preference uses the default sound, a non-empty one is parsed as a URI,
        // and an empty one sets no sound. Vibration and lights default to on.
        String tone = sp.getString(PreferencesApplication.NOTIFICATION_TONE, null);
        if (tone == null) {
            defaults |= Notification.DEFAULT_SOUND;
        } else if (tone.length() > 0) {
            builder.setSound(Uri.parse(tone));
        }
        if (sp.getBoolean(PreferencesApplication.NOTIFICATION_VIBRATE, true)) {
            defaults |= Notification.DEFAULT_VIBRATE;
        }
        if (sp.getBoolean(PreferencesApplication.NOTIFICATION_LED, true)) {
            defaults |= Notification.DEFAULT_LIGHTS;
        }
        // High priority is set only on alerting posts; silent reposts keep the default priority.
        builder.setDefaults(defaults).setPriority(NotificationCompat.PRIORITY_HIGH);
    }

    private static NotificationCompat.Builder progressBuilder(Context context) {
        return new NotificationCompat.Builder(context, channel(context))
                .setSmallIcon(android.R.drawable.stat_sys_upload)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setSilent(true);
    }

    /** Abre la pantalla principal en la sección de la notificación. */
    private static PendingIntent mainView(Context context, MenuType section, NotificationType type) {
        // The is_tablet resource picks the activity. CLEAR_TASK starts a fresh main screen, and
        // the section is passed both by name and by ordinal.
        Intent intent = new Intent(context, context.getResources().getBoolean(R.bool.is_tablet) ? PrincipalViewTablet.class : PrincipalView.class);
        intent.putExtra(PrincipalView.INIT_FRAGMENT, section.name());
        intent.putExtra(context.getString(R.string.ItemSelectedMenuMain), section.ordinal());
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= 23) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        // The type id is the request code, so each type keeps its own PendingIntent, and
        // FLAG_UPDATE_CURRENT refreshes its extras. FLAG_IMMUTABLE is added only from API 23.
        return PendingIntent.getActivity(context, type.getId(), intent, flags);
    }

    /** Ajuste general de notificaciones y, si se dan, el de la entidad y el del tipo. */
    private static boolean isEnabled(Context context, String entityKey, String kindKey) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // Every switch counts as on when the preference is missing.
        return sp.getBoolean(PreferencesApplication.NOTIFICATION_SHOW, true)
                && (entityKey == null || sp.getBoolean(entityKey, true))
                && (kindKey == null || sp.getBoolean(kindKey, true));
    }

    /**
     * Removing the record as well means a later show alerts again for the same entities.
     */
    private static void cancel(Context context, NotificationType type) {
        manager(context).cancel(type.getId());
        context.getSharedPreferences(STORE, Context.MODE_PRIVATE).edit().remove(type.name()).apply();
    }

    /** Entidades que muestra ahora la notificación del tipo, ordenadas por id. */
    private static Map<String, String> load(Context context, NotificationType type) {
        // A TreeMap is returned, so reposts from deleteNotification keep the key order.
        Map<String, String> entries = new TreeMap<>();
        Set<String> stored = context.getSharedPreferences(STORE, Context.MODE_PRIVATE).getStringSet(type.name(), null);
        if (stored != null) {
            for (String entry : stored) {
                int cut = entry.indexOf(SEPARATOR);
                entries.put(entry.substring(0, cut), entry.substring(cut + 1));
            }
        }
        return entries;
    }

    private static void save(Context context, NotificationType type, Map<String, String> entries) {
        // The string set keeps no order; load rebuilds the order by key.
        Set<String> stored = new HashSet<>();
        for (Map.Entry<String, String> entry : entries.entrySet()) {
            stored.add(entry.getKey() + SEPARATOR + entry.getValue());
        }
        context.getSharedPreferences(STORE, Context.MODE_PRIVATE).edit().putStringSet(type.name(), stored).apply();
    }

    private static NotificationManager manager(Context context) {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static String channel(Context context) {
        // The channel is created with high importance only when it is missing. An existing channel
        // keeps its own settings, since apps cannot change a channel's importance after it is
        // created.
        if (Build.VERSION.SDK_INT >= 26 && manager(context).getNotificationChannel(CHANNEL_ID) == null) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "EPCTracker Notification Service", NotificationManager.IMPORTANCE_HIGH);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            manager(context).createNotificationChannel(channel);
        }
        return CHANNEL_ID;
    }
}
