/* Host stand-in plumbing: loads the form and entity metadata from metadata/<id>.json on the classpath. */
package host;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.TextProp;

/**
 * One form or entity: id, kind (form, bill, base, report), table, fields, entry entities, plug-ins, list
 * plug-ins, controls and whatever else a job reads. Bills and base data have a table (default t_ + id).
 */
public final class Meta {
    private static final Map<String, Meta> CACHE = new ConcurrentHashMap<>();

    public final String id;
    public final JSONObject json;
    private MainEntityType entityType;
    private Meta listMeta;

    private Meta(String id, JSONObject json) {
        this.id = id;
        this.json = json;
    }

    public static Meta get(String id) {
        if (id == null) {
            return null;
        }
        Meta m = CACHE.get(id);
        if (m == null) {
            try (InputStream in = Meta.class.getClassLoader().getResourceAsStream("metadata/" + id + ".json")) {
                if (in == null) {
                    return null;
                }
                m = new Meta(id, JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8), Feature.OrderedField));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            CACHE.put(id, m);
        }
        return m;
    }

    public static Meta require(String id) {
        Meta m = get(id);
        if (m == null) {
            throw new IllegalArgumentException("no metadata for " + id);
        }
        return m;
    }

    /** The list of this bill: its own plug-ins, fields and controls, under key "list". */
    public synchronized Meta list() {
        if (listMeta == null) {
            JSONObject l = json.getJSONObject("list") == null ? new JSONObject() : (JSONObject) json.getJSONObject("list").clone();
            l.putIfAbsent("name", name());
            l.remove("table");
            l.put("kind", "list");
            listMeta = new Meta(id, l);
        }
        return listMeta;
    }

    /** Fields a list shows: the list's "columns", else number and name where the entity has them. */
    public String listColumns() {
        JSONObject l = json.getJSONObject("list");
        if (l != null && l.getString("columns") != null) {
            return l.getString("columns");
        }
        List<String> columns = new ArrayList<>();
        for (String f : new String[]{"number", "name"}) {
            if (entityType().getProperty(f) != null) {
                columns.add(f);
            }
        }
        return String.join(",", columns);
    }

    /** Whether the path (a field, or dotted through base data and entries) resolves on this entity. */
    public boolean has(String path) {
        kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType t = entityType();
        for (String seg : path.split("\\.")) {
            kd.bos.dataentity.metadata.IDataEntityProperty p = t == null ? null : t.getProperty(seg);
            if (p == null) {
                return false;
            }
            t = p instanceof BasedataProp ? ((BasedataProp) p).getComplexType()
                    : p instanceof EntryProp ? ((EntryProp) p).getDynamicCollectionItemPropertyType() : null;
        }
        return true;
    }

    public String kind() {
        return json.getString("kind") == null ? "form" : json.getString("kind");
    }

    public String name() {
        return json.getString("name") == null ? id : json.getString("name");
    }

    public boolean hasTable() {
        return json.containsKey("table") || "bill".equals(kind()) || "base".equals(kind());
    }

    public String table() {
        return json.getString("table") == null ? "t_" + id : json.getString("table");
    }

    public String appId() {
        return json.getString("app");
    }

    public List<String> strings(String key) {
        List<String> list = new ArrayList<>();
        if (json.getJSONArray(key) != null) {
            json.getJSONArray(key).forEach(o -> list.add(o.toString()));
        }
        return list;
    }

    /** The operation plug-ins of the entity ("opPlugins"), with those of the shared definition it includes. */
    public List<String> opPlugins() {
        List<String> list = json.getString("include") == null ? new ArrayList<>() : require(json.getString("include")).opPlugins();
        list.addAll(strings("opPlugins"));
        return list;
    }

    public Map<String, String> map(String key) {
        Map<String, String> map = new LinkedHashMap<>();
        if (json.getJSONObject(key) != null) {
            json.getJSONObject(key).forEach((k, v) -> map.put(k, String.valueOf(v)));
        }
        return map;
    }

    public synchronized MainEntityType entityType() {
        if (entityType == null) {
            MainEntityType t = "base".equals(kind()) ? new kd.bos.entity.BasedataEntityType(id) : new MainEntityType(id);
            t.setAlias(hasTable() ? table() : null);
            t.setDisplayName(new LocaleString(name()));
            t.setAppId(appId());
            addFields(t, json.getJSONObject("fields"), "text".equals(json.getString("pkType")) ? "text" : "long");
            if (json.getString("pkColumn") != null) {
                ((FieldProp) t.getProperty("id")).setAlias(json.getString("pkColumn"));
            }
            if (json.getString("include") != null) {
                // the fields (and entries) of a shared definition come after this entity's own
                Meta shared = require(json.getString("include"));
                addFields(t, shared.json.getJSONObject("fields"), null);
                addEntries(t, shared.json.getJSONObject("entries"));
            }
            addEntries(t, json.getJSONObject("entries"));
            entityType = t;
        }
        return entityType;
    }

    private void addEntries(MainEntityType t, JSONObject entries) {
        {
            if (entries != null) {
                for (String key : entries.keySet()) {
                    JSONObject e = entries.getJSONObject(key);
                    EntityType et = new EntityType(key);
                    // an entry with an empty table is not stored (rows the page only shows)
                    et.setAlias(e.getString("table") == null ? table() + "_" + key : e.getString("table").isEmpty() ? null : e.getString("table"));
                    LongProp pk = new LongProp("id");
                    pk.setAlias("fentryid");
                    et.addProperty(pk);
                    LongProp seq = new LongProp("seq");
                    seq.setAlias("fseq");
                    et.addProperty(seq);
                    addFields(et, e.getJSONObject("fields"), null);
                    t.addProperty(new EntryProp(key, et));
                }
            }
        }
    }

    /** The fields of a type; a main type (pkType given) gets its primary key "id" first, a long or a text. */
    private static void addFields(DynamicObjectType t, JSONObject fields, String pkType) {
        if (pkType != null) {
            FieldProp pk = "text".equals(pkType) ? new FieldProp("id", "text") : new LongProp("id");
            pk.setAlias("fid");
            t.addProperty(pk);
        }
        if (fields == null) {
            return;
        }
        for (Map.Entry<String, Object> f : fields.entrySet()) {
            if (f.getValue() instanceof JSONObject && "mulbasedata".equals(((JSONObject) f.getValue()).getString("type"))) {
                t.addProperty(mulBasedata(t, f.getKey(), ((JSONObject) f.getValue()).getString("entity")));
            } else {
                t.addProperty(field(f.getKey(), f.getValue()));
            }
        }
    }

    /** A field of several base-data records: rows (fbasedataid) in a table of the field's own. */
    private static EntryProp mulBasedata(DynamicObjectType owner, String name, String entity) {
        EntityType et = new EntityType(name);
        et.setAlias(owner.getAlias() == null ? null : owner.getAlias() + "_" + name);
        LongProp pk = new LongProp("id");
        pk.setAlias("fentryid");
        et.addProperty(pk);
        LongProp seq = new LongProp("seq");
        seq.setAlias("fseq");
        et.addProperty(seq);
        BasedataProp ref = new BasedataProp("fbasedataid", entity);
        ref.setAlias("fbasedataid");
        et.addProperty(ref);
        return new EntryProp(name, et);
    }

    /** A field from its spec: a kind name (mulcombo: a combo of several values), or an object with type, entity, items, default, name, required, length (of a text), typeField (of an itemclass: a reference keeping the id of a record the store lacks, of the entity its type field names, if any). */
    public static FieldProp field(String name, Object spec) {
        JSONObject o = spec instanceof JSONObject ? (JSONObject) spec : new JSONObject();
        String kind = spec instanceof JSONObject ? o.getString("type") : spec.toString();
        FieldProp p;
        if ("basedata".equals(kind)) {
            p = new BasedataProp(name, o.getString("entity"));
        } else if ("itemclass".equals(kind)) {
            // base data of the entity the record's type field names
            p = new kd.bos.entity.property.ItemClassProp(name, o.getString("typeField"), o.getString("entity"));
        } else if ("combo".equals(kind) || "mulcombo".equals(kind)) {
            ComboProp c = new ComboProp(name);
            c.setMulti("mulcombo".equals(kind));
            JSONObject items = o.getJSONObject("items");
            if (items != null) {
                items.forEach((v, caption) -> c.getComboItems().add(new ValueMapItem(null, v, new LocaleString(String.valueOf(caption)))));
            }
            p = c;
        } else if ("text".equals(kind) || "multilang".equals(kind)) {
            TextProp t = "text".equals(kind) ? new TextProp(name) : new MuliLangTextProp(name);
            if (o.containsKey("length")) {
                t.setMaxLenth(o.getIntValue("length"));
            }
            p = t;
        } else {
            p = new FieldProp(name, kind);
        }
        if (o.getString("column") != null) {
            p.setAlias(o.getString("column"));
        }
        if (o.getString("name") != null) {
            p.setDisplayName(new LocaleString(o.getString("name")));
        }
        if (o.containsKey("default")) {
            p.setDefValue(o.get("default"));
        }
        p.setMustInput(o.getBooleanValue("required"));
        return p;
    }
}
