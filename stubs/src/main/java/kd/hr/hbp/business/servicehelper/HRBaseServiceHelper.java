// Stand-in for the HR platform layer (kd.hr.hbp): the data store. The rows of every entity are kept in
// memory; queries evaluate QFilters on them, sort by the order-by text and return copies, and
// saves write copies back (a row without id gets a new id). An entity whose metadata names a
// "table" shares that table's rows.
package kd.hr.hbp.business.servicehelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;

public class HRBaseServiceHelper {
    private static final Map<String, List<DynamicObject>> STORE = new HashMap<>();
    private static long nextId = 1900000000000001L;
    private final String entityName;

    public HRBaseServiceHelper(String entityName) {
        this.entityName = entityName;
    }

    public String getEntityName() {
        return entityName;
    }

    /** Empties the store, for a new run. */
    public static synchronized void clearAll() {
        STORE.clear();
    }

    private List<DynamicObject> rows() {
        String table = MetadataServiceHelper.getMetadata(entityName).getString("table");
        return STORE.computeIfAbsent(table == null ? entityName : table, key -> new ArrayList<>());
    }

    /** The row with that id in the entity's table, as a copy read through the entity's own type. */
    public static synchronized DynamicObject loadReference(String entityName, Object id) {
        return new HRBaseServiceHelper(entityName).queryOne(id);
    }

    public DynamicObject generateEmptyDynamicObject() {
        return new DynamicObject(MetadataServiceHelper.getDataEntityType(entityName));
    }

    /**
     * selectFields is never read in this stub, so each returned row carries every property of the
     * entity, unlike the platform helper, which loads only the selected fields.
     */
    public synchronized DynamicObject[] query(String selectFields, QFilter[] filters, String orderBy) {
        MainEntityType type = MetadataServiceHelper.getDataEntityType(entityName);
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject stored : rows()) {
            DynamicObject row = retype(stored, type);
            if (QFilter.testAll(row, filters)) {
                result.add(row);
            }
        }
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            result.sort(comparator(orderBy));
        }
        return result.toArray(new DynamicObject[0]);
    }

    private static DynamicObject retype(DynamicObject stored, MainEntityType type) {
        DynamicObject copy = stored.copy();
        if (copy.getDataEntityType() == type) {
            return copy;
        }
        DynamicObject row = new DynamicObject(type);
        type.getProperties().forEach(p -> row.set(p.getName(), copy.getRaw(p.getName())));
        return row;
    }

    /** The order of the order-by text ("field [asc|desc], ..."); none for a blank one. */
    public static Comparator<DynamicObject> comparator(String orderBy) {
        Comparator<DynamicObject> result = (a, b) -> 0;
        for (String part : orderBy == null || orderBy.trim().isEmpty() ? new String[0] : orderBy.split(",")) {
            String[] words = part.trim().split("\\s+");
            Comparator<DynamicObject> one = (a, b) -> QFilter.compareValues(a.get(words[0]), b.get(words[0]));
            result = result.thenComparing(words.length > 1 && "desc".equalsIgnoreCase(words[1]) ? one.reversed() : one);
        }
        return result;
    }

    public DynamicObject[] query(String selectFields, QFilter[] filters) {
        return query(selectFields, filters, null);
    }

    public DynamicObject[] queryOriginalArray(String selectFields, QFilter[] filters, String orderBy) {
        return query(selectFields, filters, orderBy);
    }

    public DynamicObject[] queryOriginalArray(String selectFields, QFilter[] filters) {
        return query(selectFields, filters, null);
    }

    public DynamicObject queryOriginalOne(String selectFields, QFilter[] filters) {
        return queryOne(selectFields, filters);
    }

    public DynamicObject queryOne(String selectFields, QFilter[] filters) {
        DynamicObject[] rows = query(selectFields, filters, null);
        return rows.length == 0 ? null : rows[0];
    }

    public DynamicObject queryOne(String selectFields, QFilter filter) {
        return queryOne(selectFields, new QFilter[]{filter});
    }

    public DynamicObject queryOne(QFilter[] filters) {
        return queryOne("", filters);
    }

    public DynamicObject queryOne(String selectFields, Object pk) {
        return pk == null ? null : queryOne(selectFields, new QFilter[]{new QFilter("id", "=", pk)});
    }

    public DynamicObject queryOne(Object pk) {
        return queryOne("", pk);
    }

    public boolean isExists(Object pk) {
        return queryOne(pk) != null;
    }

    public boolean isExists(QFilter[] filters) {
        return queryOne(filters) != null;
    }

    public DataSet queryDataSet(String algoKey, String selectFields, QFilter[] filters, String orderBy) {
        List<String> fields = Arrays.stream(selectFields.split(",")).map(String::trim).collect(Collectors.toList());
        List<Map<String, Object>> data = new ArrayList<>();
        for (DynamicObject row : query(selectFields, filters, orderBy)) {
            Map<String, Object> values = new HashMap<>();
            fields.forEach(field -> values.put(field, row.get(field) instanceof DynamicObject ? row.getRaw(field) : row.get(field)));
            data.add(values);
        }
        return new DataSet(data);
    }

    /** Writes copies of the rows back, each replacing the stored row with its id; returns them with their ids. */
    public synchronized DynamicObject[] save(DynamicObject[] objects) {
        List<DynamicObject> rows = rows();
        for (DynamicObject object : objects) {
            if (DynamicObject.toLong(object.getPkValue()) == 0L) {
                object.set("id", nextId++);
            }
            assignEntryIds(object);
            rows.removeIf(row -> row.getPkValue().equals(object.getPkValue()));
            rows.add(object.copy());
        }
        return objects;
    }

    private static void assignEntryIds(DynamicObject object) {
        object.getDataEntityType().getProperties().forEach(p -> {
            Object value = object.getRaw(p.getName());
            if (value instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    if (DynamicObject.toLong(row.getPkValue()) == 0L) {
                        row.set("id", nextId++);
                    }
                    assignEntryIds(row);
                }
            }
        });
    }

    /** Saves a row given as field values (an id for base data, a list of maps for an entry, "yyyy-MM-dd" for a date), as tests and the example seed data. */
    public DynamicObject seed(Map<String, ?> values) {
        DynamicObject row = generateEmptyDynamicObject();
        values.forEach((name, value) -> {
            DynamicProperty property = row.getDataEntityType().getProperty(name);
            row.set(name, property == null ? value : property.convert(value));
        });
        return saveOne(row);
    }

    public DynamicObject saveOne(DynamicObject object) {
        return save(new DynamicObject[]{object})[0];
    }

    public void update(DynamicObject[] objects) {
        save(objects);
    }

    public synchronized int deleteByFilter(QFilter[] filters) {
        List<DynamicObject> rows = rows();
        int before = rows.size();
        rows.removeIf(row -> QFilter.testAll(retype(row, MetadataServiceHelper.getDataEntityType(entityName)), filters));
        return before - rows.size();
    }
}
