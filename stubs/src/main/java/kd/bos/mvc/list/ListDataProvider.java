// Stand-in for the host platform (kd.bos): reads a list's page from the store. With a list entry
// (for example "evententry.detailentry") each row of that entry becomes a list row whose flat column
// names ("evententry.detailentry.id") are its own properties; the filters and the order then apply to
// those rows, before the page is cut.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class ListDataProvider {
    private String entityId;
    private List<QFilter> filters = new ArrayList<>();
    private String orderBy;
    private String listEntry;
    private List<String> columns = new ArrayList<>();

    public void setQuery(String entityId, List<QFilter> filters, String orderBy, String listEntry, List<String> columns) {
        this.entityId = entityId;
        this.filters = filters;
        this.orderBy = orderBy;
        this.listEntry = listEntry;
        this.columns = columns;
    }

    public DynamicObjectCollection getData(int start, int limit) {
        MainEntityType type = MetadataServiceHelper.getDataEntityType(entityId);
        QFilter[] filterArray = filters.toArray(new QFilter[0]);
        DynamicObject[] rows = new HRBaseServiceHelper(entityId).query("", listEntry == null ? filterArray : null, orderBy);
        DynamicObjectCollection page = new DynamicObjectCollection(listEntry == null ? type : flatType(type), null);
        List<DynamicObject> all = new ArrayList<>();
        for (DynamicObject row : rows) {
            if (listEntry == null) {
                all.add(row);
            } else {
                flatten(row, page.getDynamicObjectType(), new ArrayList<>(), all);
            }
        }
        if (listEntry != null) {
            all.removeIf(row -> !QFilter.testAll(row, filterArray));
            all.sort(HRBaseServiceHelper.comparator(orderBy));
        }
        page.addAll(all.subList(Math.min(start, all.size()), Math.min(start + limit, all.size())));
        return page;
    }

    private DynamicObjectType flatType(MainEntityType type) {
        DynamicObjectType flat = new DynamicObjectType(type.getName());
        for (IDataEntityProperty property : type.getProperties()) {
            flat.addProperty((DynamicProperty) property);
        }
        List<String> names = new ArrayList<>(columns);
        names.add(listEntry + ".id");
        filters.forEach(filter -> addNames(filter, names));
        for (String part : orderBy == null ? new String[0] : orderBy.split(",")) {
            names.add(part.trim().split("\\s+")[0]);
        }
        for (String column : names) {
            if (column.startsWith(listEntry.split("\\.")[0] + ".") && flat.getProperty(column) == null) {
                flat.addProperty(new DynamicProperty(column, "text", column));
            }
        }
        return flat;
    }

    private static void addNames(QFilter filter, List<String> names) {
        names.add(filter.getProperty());
        filter.getNests(false).forEach(nest -> addNames(nest.getFilter(), names));
    }

    /** One list row for each innermost entry row, its column values read from the entry rows it sits in. */
    private void flatten(DynamicObject main, DynamicObjectType flatType, List<DynamicObject> context, List<DynamicObject> out) {
        String[] entries = listEntry.split("\\.");
        if (context.size() == entries.length) {
            DynamicObject flat = new DynamicObject(flatType);
            flatType.getProperties().forEach(p -> {
                String name = p.getName();
                String prefix = "";
                Object value = main.getRaw(name);
                for (int i = 0; i < entries.length; i++) {
                    prefix += (i == 0 ? "" : ".") + entries[i];
                    if (name.startsWith(prefix + ".")) {
                        value = context.get(i).get(name.substring(prefix.length() + 1));
                    }
                }
                flat.set(name, value);
            });
            out.add(flat);
            return;
        }
        DynamicObject owner = context.isEmpty() ? main : context.get(context.size() - 1);
        for (DynamicObject row : owner.getDynamicObjectCollection(entries[context.size()])) {
            List<DynamicObject> next = new ArrayList<>(context);
            next.add(row);
            flatten(main, flatType, next, out);
        }
    }
}
