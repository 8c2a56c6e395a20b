// Stands in for the app's REST/upload server: its data, one store of JSON objects per kind, and the sync answers.
package com.lanlenix.epctrackerapp.stubserver;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

class StubStore {

    static final ObjectMapper JSON = new ObjectMapper();

    /** param: form field holding the posted list; ref: property under which other objects point at one; owner: path of the user id it belongs to. */
    record Kind(String name, String param, String id, String mobile, String time, String ref, String owner) {}

    private static final class Rec {
        long t;
        final ObjectNode json;
        Rec(ObjectNode json) { this.json = json; }
    }

    static final Map<String, Kind> KINDS = new LinkedHashMap<>();
    private static final Map<String, Kind> REFS = new HashMap<>();

    private static void k(String name, String param, String id, String mobile, String time, String ref, String owner) {
        Kind k = new Kind(name, param, id, mobile, time, ref, owner);
        KINDS.put(name, k);
        if (ref != null) REFS.put(ref, k);
    }

    static {
        String fa = "fechaActualizacion";
        k("activities", "activities", "codActividad", "codActividadMovil", fa, "actividad", null);
        k("incidents", "incidents", "codIncidencia", "codIncidenciaMovil", fa, "incidencia", null);
        k("act_comments", "comments", "codComentario", "codComentarioMovil", fa, "comentariosactividad", null);
        k("inc_comments", "comments", "codComentario", "codComentarioMovil", fa, "comentariosincidencia", null);
        k("act_docs", "documents", "codDocumento", "codDocumentoMovil", "fechaModificacion", "documentomultimediaactividad", null);
        k("inc_docs", "documents", "codDocumento", "codDocumentoMovil", "fechaModificacion", "documentomultimediaincidencia", null);
        k("act_parts", "participants", "codParticipanteActividad", "codParticipantesActividadMovil", fa, null, null);
        k("inc_parts", "participants", "codParticipantesIncidencia", "codParticipantesIncidenciaMovil", fa, null, null);
        k("act_status", null, "id", null, fa, null, null);
        k("highlights", "highlights", "codDestacado", "codDestacadoMovil", fa, null, "usuario.idUsuario");
        k("doc_mentions", "mentions", "id", "codMencionMovil", fa, null, null);
        k("com_mentions", "mentions", "id", "codMencionMovil", fa, null, null);
        k("chat_mentions", "mentions", "id", "codMencionMovil", fa, null, null);
        k("chats", "messages", "id", "codMsgMovil", "createdAt", null, null);
        k("emplacements", "emplacements", "codEmplazamiento", "codEmplazamientoMovil", fa, "emplazamiento", null);
        k("departments", "departments", "codDepartamento", "codDepartamentoMovil", fa, "departamento", null);
        k("projects", "project", "codProyecto", "codProyectoMovil", fa, "proyecto", null);
        k("proj_parts", "project_participants", "id", "idMovil", fa, null, null);
        k("proj_status", "project_status", "codEstado", null, null, null, null);
        k("doc_tags", null, "codEtiqueta", null, fa, null, null);
        k("pending", null, "codNotificacion", null, fa, null, "usuario.idUsuario");
        k("tiles", null, "id", null, fa, null, null);
        k("events", null, "id", null, "datetime", null, null);
        k("seen_events", "events", "id", "codEventoMovil", "datetime", null, "idUser");
        k("users", null, "idUsuario", null, null, null, null);
        for (String c : new String[]{"allocations", "providers", "measures", "materials", "personnel", "machinery", "participants"})
            k("cost_" + c, null, "id", null, fa, null, null);
        k("work_orders", "work_orders", "id", "codIdMovil", fa, "costesPartes", null);
        k("wo_materials", "materials", "id", "codIdMovil", fa, null, null);
        k("wo_personnel", "personnel", "id", "codIdMovil", fa, null, null);
        k("wo_machinery", "machinery", "id", "codIdMovil", fa, null, null);
        k("wo_signatures", "participants", "id", "codIdMovil", fa, null, null);
    }

    private final Map<String, List<Rec>> recs = new HashMap<>();
    private final Map<String, Rec> byId = new HashMap<>();
    private final Map<String, String> mobileIds = new HashMap<>();
    private final Map<String, Long> maxIds = new HashMap<>();
    private final List<Long> userIds = new ArrayList<>();
    private long clock;

    /** kinds: {"projects": [...], ...}; users: the "usuario" objects of the accounts. */
    StubStore(JsonNode kinds, List<JsonNode> users) {
        kinds.fields().forEachRemaining(e -> {
            if (!KINDS.containsKey(e.getKey())) throw new IllegalArgumentException("unknown kind in data file: " + e.getKey());
            for (JsonNode n : e.getValue()) put(e.getKey(), n.deepCopy());
        });
        for (JsonNode u : users) userIds.add(put("users", u.deepCopy()).json.path("idUsuario").asLong());
    }

    private long tick() {
        clock = Math.max(clock + 1, System.currentTimeMillis());
        return clock;
    }

    static JsonNode at(JsonNode n, String path) {
        for (String p : path.split("\\.")) n = n.path(p);
        return n;
    }

    private static String idOf(Kind k, JsonNode n) {
        JsonNode id = n.get(k.id());
        return id == null || id.isNull() || id.asLong() == 0 ? null : id.asText();
    }

    private Rec put(String kind, ObjectNode json) {
        Kind k = KINDS.get(kind);
        String id = idOf(k, json);
        long n = id == null ? maxIds.getOrDefault(kind, 0L) + 1 : Long.parseLong(id);
        json.put(k.id(), n);
        maxIds.merge(kind, n, Math::max);
        Rec r = new Rec(json);
        recs.computeIfAbsent(kind, x -> new ArrayList<>()).add(r);
        byId.put(kind + "/" + n, r);
        touch(k, r);
        return r;
    }

    private void touch(Kind k, Rec r) {
        r.t = tick();
        if (k.time() != null) r.json.put(k.time(), r.t);
    }

    /** Gives nested references sent with only the poster's mobile id their server id; drops the mobile ids, and references left without id. */
    private void resolve(ObjectNode n, long user) {
        List<String> unknown = new ArrayList<>();
        n.fields().forEachRemaining(e -> {
            if (!e.getValue().isObject()) return;
            ObjectNode child = (ObjectNode) e.getValue();
            resolve(child, user);
            Kind rk = REFS.get(e.getKey());
            if (rk == null) return;
            JsonNode mob = child.remove(rk.mobile());
            String id = mob == null || mob.isNull() ? null : mobileIds.get(user + "/" + rk.name() + "/" + mob.asText());
            if (idOf(rk, child) == null && id != null) child.put(rk.id(), Long.parseLong(id));
            if (idOf(rk, child) == null) unknown.add(e.getKey());
        });
        n.remove(unknown);
    }

    private ObjectNode upsert(Kind k, ObjectNode item, long user) {
        resolve(item, user);
        JsonNode mob = k.mobile() == null ? null : item.remove(k.mobile());
        String mkey = mob == null || mob.isNull() ? null : user + "/" + k.name() + "/" + mob.asText();
        String id = idOf(k, item);
        if (id == null && mkey != null) id = mobileIds.get(mkey);
        Rec r = id == null ? null : byId.get(k.name() + "/" + id);
        boolean isNew = r == null, wasDeleted = r != null && r.json.path("borrado").asBoolean();
        if (isNew) r = put(k.name(), item);
        else r.json.setAll(item);
        if (k.owner() != null && at(r.json, k.owner()).isMissingNode()) {
            String[] p = k.owner().split("\\.");
            ObjectNode o = r.json;
            for (int i = 0; i < p.length - 1; i++) o = o.path(p[i]).isObject() ? (ObjectNode) o.get(p[i]) : o.putObject(p[i]);
            o.put(p[p.length - 1], user);
        }
        touch(k, r);
        if (mkey != null) mobileIds.put(mkey, idOf(k, r.json));
        record(k, r, isNew, wasDeleted, user);
        ObjectNode echo = r.json.deepCopy();
        if (mkey != null) echo.set(k.mobile(), mob);
        return echo;
    }

    /** Logs an event for each change, and leaves the other users a pending notice of new or deleted activities and incidents. */
    private void record(Kind k, Rec r, boolean isNew, boolean wasDeleted, long user) {
        if (k.name().equals("seen_events")) return;
        boolean deleted = !isNew && !wasDeleted && r.json.path("borrado").asBoolean();
        long id = r.json.path(k.id()).asLong();
        put("events", JSON.createObjectNode().put("action", isNew ? "insert" : deleted ? "delete" : "update")
                .put("idAction", isNew ? 1 : deleted ? 3 : 2).put("type", k.name()).put("idType", id)
                .put("idUser", user).put("device", "Android"));
        String what = k.name().equals("activities") ? "Activity" : k.name().equals("incidents") ? "Incident" : null;
        if (what == null || !(deleted || isNew && !r.json.path("borrado").asBoolean())) return;
        String action = JSON.createObjectNode().put("action", (isNew ? "new" : "delete") + what)
                .put(what.toLowerCase() + "Id", String.valueOf(id)).toString();
        for (long u : userIds)
            if (u != user) {
                ObjectNode n = JSON.createObjectNode().put("accionPendiente", action);
                n.putObject("usuario").put("idUsuario", u);
                put("pending", n);
            }
    }

    private List<JsonNode> changes(Kind k, Predicate<JsonNode> view, long user, long since, Set<String> skip, int limit) {
        List<Rec> out = new ArrayList<>();
        for (Rec r : recs.getOrDefault(k.name(), List.of())) {
            String id = idOf(k, r.json);
            if (skip.contains(id) || !view.test(r.json)) continue;
            if (k.owner() != null && at(r.json, k.owner()).asLong() != user) continue;
            if (r.t > since) out.add(r);
        }
        out.sort(Comparator.comparingLong(r -> r.t));
        return out.stream().limit(limit).map(r -> (JsonNode) r.json.deepCopy()).toList();
    }

    static long num(String s) {
        return s == null || s.isBlank() ? 0 : Long.parseLong(s.trim());
    }

    /**
     * Stores the posted list (k.param), echoes it with ids and mobile ids, then what changed after last_sync, oldest first,
     * at most page_size in all. Every change gets its own time, so last_sync alone pages exactly and last_id is not needed.
     */
    synchronized ArrayNode sync(String kind, Predicate<JsonNode> view, Map<String, String> p, long user) throws IOException {
        Kind k = KINDS.get(kind);
        ArrayNode out = JSON.createArrayNode();
        Set<String> skip = new HashSet<>();
        String posted = k.param() == null ? null : p.get(k.param());
        if (posted != null && !posted.isBlank()) {
            JsonNode items = JSON.readTree(posted);
            for (JsonNode it : items.isArray() ? items : List.of(items)) {
                if (!it.isObject()) continue;
                ObjectNode e = upsert(k, (ObjectNode) it.deepCopy(), user);
                skip.add(idOf(k, e));
                out.add(e);
            }
        }
        int page = p.containsKey("page_size") ? (int) num(p.get("page_size")) : Integer.MAX_VALUE;
        out.addAll(changes(k, view, user, num(p.get("last_sync")), skip, Math.max(0, page - out.size())));
        return out;
    }

    /** {"events": [...], "seen_events": [...]}: the posted seen events ("events") are stored first. */
    synchronized ObjectNode events(Map<String, String> p, long user) throws IOException {
        ObjectNode out = JSON.createObjectNode();
        out.set("seen_events", sync("seen_events", n -> true, p, user));
        out.set("events", JSON.valueToTree(changes(KINDS.get("events"), n -> true, user, num(p.get("last_sync")), Set.of(), Integer.MAX_VALUE)));
        return out;
    }

    /**
     * One object, mainKey: the object of kind main whose id the app sends in param, plus one list per part
     * "key:kind:link[:from]": the objects whose link path holds that id, or an id of the objects of part "from".
     */
    synchronized ObjectNode bundle(String main, String param, String mainKey, String[] parts, Map<String, String> p) throws IOException {
        Kind mk = KINDS.get(main);
        Rec m = byId.get(main + "/" + idOf(mk, JSON.readTree(p.getOrDefault(param, "{}"))));
        if (m == null) return null;
        ObjectNode out = JSON.createObjectNode();
        if (mainKey != null) out.set(mainKey, m.json.deepCopy());
        Map<String, Set<String>> ids = new HashMap<>();
        for (String part : parts) {
            String[] s = part.split(":", -1);
            Kind k = KINDS.get(s[1]);
            Set<String> keys = s.length > 3 ? ids.get(s[3]) : Set.of(idOf(mk, m.json));
            ArrayNode list = out.putArray(s[0]);
            Set<String> got = new HashSet<>();
            for (Rec r : recs.getOrDefault(s[1], List.of()))
                if (s[2].isEmpty() || keys.contains(at(r.json, s[2]).asText())) {
                    list.add(r.json.deepCopy());
                    got.add(idOf(k, r.json));
                }
            ids.put(s[0], got);
        }
        return out;
    }

    /** Stores the posted contacts over their users, then lists the users changed after syncstate, without their passwords; timemark: the mark for the next call. */
    synchronized ObjectNode contacts(Map<String, String> p, long user) throws IOException {
        if (p.get("contacts") != null)
            for (JsonNode c : JSON.readTree(p.get("contacts"))) upsert(KINDS.get("users"), (ObjectNode) c.deepCopy(), user);
        ObjectNode out = JSON.createObjectNode();
        ArrayNode list = out.putArray("contacts");
        for (JsonNode u : changes(KINDS.get("users"), n -> true, 0, num(p.get("syncstate")), Set.of(), Integer.MAX_VALUE))
            list.add(((ObjectNode) u).without("clave"));
        out.put("timemark", clock);
        return out;
    }

    /** The user's own object, as the log-in answers it; a new session sets fechaUltimaSesion. */
    synchronized ObjectNode login(long userId, boolean session) {
        Rec r = byId.get("users/" + userId);
        if (session) {
            r.json.put("fechaUltimaSesion", System.currentTimeMillis());
            touch(KINDS.get("users"), r);
        }
        return r.json.deepCopy();
    }

    private final Map<Long, String> tokens = new HashMap<>();

    synchronized void token(long userId, String token) {
        tokens.put(userId, token);
    }

    synchronized String token(long userId) {
        return tokens.get(userId);
    }

    synchronized boolean participates(long userId) {
        for (Rec r : recs.getOrDefault("proj_parts", List.of()))
            if (at(r.json, "usuario.idUsuario").asLong() == userId && !r.json.path("borrado").asBoolean()) return true;
        return false;
    }

    /** True when a stored custom tile layer of the project covers the tile. */
    synchronized boolean hasTile(String project, String background, int z, int x, int y) {
        for (Rec r : recs.getOrDefault("tiles", List.of())) {
            JsonNode t = r.json;
            if (at(t, "proyecto.codProyecto").asText().equals(project) && t.path("tipo").asText().equals(background)
                    && t.path("zoom").asInt() == z && !t.path("borrado").asBoolean()
                    && t.path("minX").asInt() <= x && x <= t.path("maxX").asInt()
                    && t.path("minY").asInt() <= y && y <= t.path("maxY").asInt()) return true;
        }
        return false;
    }
}
