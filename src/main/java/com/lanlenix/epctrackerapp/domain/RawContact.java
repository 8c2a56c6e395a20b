package com.lanlenix.epctrackerapp.domain;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One user as the contacts web service sends it (the Usuario fields, plus "borrado") and as it is
 * kept in a raw contact of the app's account: serverContactId is the user id (SOURCE_ID), and
 * rawContactId the local raw contact (0 for contacts that come from the server).
 */
public class RawContact {

    private static final String TAG = "RawContact";

    private final long rawContactId;
    private final long serverContactId;
    private final String userName;
    private final String firstName;
    private final String lastName;
    private final String email;
    private final String phone;
    private final String role;
    private final String department;
    private final String avatar;
    private final boolean deleted;
    private final boolean dirty;

    public RawContact(long rawContactId, long serverContactId, String userName, String firstName,
                      String lastName, String email, String phone, String role, String department,
                      String avatar, boolean deleted, boolean dirty) {
        this.rawContactId = rawContactId;
        this.serverContactId = serverContactId;
        this.userName = userName;
        this.firstName = firstName;
        this.lastName = lastName;
        this.email = email;
        this.phone = phone;
        this.role = role;
        this.department = department;
        this.avatar = avatar;
        this.deleted = deleted;
        this.dirty = dirty;
    }

    public long getRawContactId() { return rawContactId; }
    public long getServerContactId() { return serverContactId; }
    public String getUserName() { return userName; }
    public String getFirstName() { return firstName; }
    public String getLastName() { return lastName; }
    public String getEmail() { return email; }
    public String getPhone() { return phone; }
    public String getRole() { return role; }
    public String getDepartment() { return department; }
    /** File name of the avatar on the server's download path (HttpUtils.downloadAvatar). */
    public String getAvatar() { return avatar; }
    public boolean isDeleted() { return deleted; }
    public boolean isDirty() { return dirty; }

    /** nombre and apellidos joined by one space, as the profile's display name is built. */
    public String getFullName() {
        return ((firstName == null ? "" : firstName) + " " + (lastName == null ? "" : lastName)).trim();
    }

    public JSONObject toJSONObject() {
        JSONObject json = new JSONObject();
        try {
            json.put("idUsuario", serverContactId);
            json.put("idMovil", rawContactId);
            json.put("username", userName);
            json.put("nombre", firstName);
            json.put("apellidos", lastName);
            json.put("email", email);
            json.put("telefono", phone);
            json.put("imagenPerfil", avatar);
            json.put("jerarquia", new JSONObject().put("puesto", role));
            json.put("departamento", new JSONObject().put("nombreDepartamento", department));
            json.put("borrado", deleted);
        } catch (JSONException e) {
            Log.e(TAG, "toJSONObject", e);
        }
        return json;
    }

    /**
     * Returns null for an entry without a user id.
     */
    public static RawContact valueOf(JSONObject json) {
        long id = json.optLong("idUsuario");
        if (id <= 0) {
            return null;
        }
        JSONObject jerarquia = json.optJSONObject("jerarquia");
        JSONObject departamento = json.optJSONObject("departamento");
        return new RawContact(0, id, text(json, "username"), text(json, "nombre"),
                text(json, "apellidos"), text(json, "email"), text(json, "telefono"),
                text(jerarquia, "puesto"), text(departamento, "nombreDepartamento"),
                text(json, "imagenPerfil"), json.optBoolean("borrado"), false);
    }

    private static String text(JSONObject json, String key) {
        return json == null || json.isNull(key) ? null : json.optString(key);
    }
}
