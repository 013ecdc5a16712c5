// Stand-in for the host platform (kd.bos): the data model. setValue converts by the property's type
// (an id becomes the referenced row) and tells the form's plugins, except between beginInit and endInit.
package kd.bos.entity.datamodel;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class AbstractFormDataModel implements IDataModel {
    private final MainEntityType type;
    private final Consumer<PropertyChangedArgs> listener;
    private final Map<String, Integer> currentRows = new HashMap<>();
    private DynamicObject dataEntity;
    private int initDepth;
    private boolean dataChanged;

    public AbstractFormDataModel(MainEntityType type, Consumer<PropertyChangedArgs> listener) {
        this.type = type;
        this.listener = listener;
    }

    public void setDataEntity(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
    }

    public MainEntityType getDataEntityType() {
        return type;
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    public DynamicObject getDataEntity(boolean includeEntry) {
        return dataEntity;
    }

    public boolean isDataLoaded() {
        return dataEntity != null;
    }

    public void beginInit() {
        initDepth++;
    }

    public void endInit() {
        initDepth--;
    }

    public void setDataChanged(boolean changed) {
        dataChanged = changed;
    }

    public boolean getDataChanged() {
        return dataChanged;
    }

    /** The entry that holds a field, or null for a field of the head. */
    private String entryOf(String name) {
        if (type.getProperty(name) != null) {
            return null;
        }
        for (IDataEntityProperty property : type.getProperties()) {
            if (property instanceof EntryProp && ((EntryProp) property).getItemType().getProperty(name) != null) {
                return property.getName();
            }
        }
        throw new IllegalArgumentException(type.getName() + " has no field " + name);
    }

    public Object getValue(String name) {
        String entry = entryOf(name);
        return entry == null ? dataEntity.get(name) : getValue(name, getEntryCurrentRowIndex(entry));
    }

    public Object getValue(String name, int row) {
        String entry = entryOf(name);
        return entry == null ? dataEntity.get(name) : getEntryRowEntity(entry, row).get(name);
    }

    public void setValue(String name, Object value) {
        String entry = entryOf(name);
        setValue(name, value, entry == null ? -1 : getEntryCurrentRowIndex(entry));
    }

    public void setValue(String name, Object value, int row) {
        setValue(entryOf(name), name, value, row);
    }

    private void setValue(String entry, String name, Object value, int row) {
        DynamicObject owner = entry == null ? dataEntity : getEntryRowEntity(entry, row);
        DynamicProperty property = owner.getDataEntityType().getProperty(name);
        Object converted = property.convert(value);
        if (property instanceof BasedataProp && converted != null && !(converted instanceof DynamicObject)) {
            converted = HRBaseServiceHelper.loadReference(((BasedataProp) property).getBaseEntityId(), converted);
        }
        Object old = owner.get(name);
        owner.set(name, converted);
        if (entry != null) {
            currentRows.put(entry, row);
        }
        if (initDepth == 0 && !same(old, converted)) {
            dataChanged = true;
            listener.accept(new PropertyChangedArgs(this, property,
                    new ChangeData[]{new ChangeData(entry == null ? 0 : row, owner, old, converted)}));
        }
    }

    private static boolean same(Object left, Object right) {
        if (left instanceof DynamicObject && right instanceof DynamicObject) {
            return ((DynamicObject) left).getPkValue().equals(((DynamicObject) right).getPkValue());
        }
        return Objects.equals(left, right);
    }

    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return dataEntity.getDynamicObjectCollection(entryKey);
    }

    public DynamicObject getEntryRowEntity(String entryKey, int row) {
        return getEntryEntity(entryKey).get(row);
    }

    public int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    public int getEntryCurrentRowIndex(String entryKey) {
        return currentRows.getOrDefault(entryKey, 0);
    }

    public void setEntryCurrentRowIndex(String entryKey, int row) {
        currentRows.put(entryKey, row);
    }

    public int createNewEntryRow(String entryKey) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        DynamicObjectType rowType = rows.getDynamicObjectType();
        DynamicObject row = rows.addNew();
        rowType.getProperties().forEach(p -> {
            if ("boolean".equals(((DynamicProperty) p).getType())) {
                row.set(p.getName(), Boolean.FALSE);
            }
        });
        currentRows.put(entryKey, rows.size() - 1);
        dataChanged |= initDepth == 0;
        return rows.size() - 1;
    }

    public int[] batchCreateNewEntryRow(String entryKey, int count) {
        int[] rows = new int[count];
        for (int i = 0; i < count; i++) {
            rows[i] = createNewEntryRow(entryKey);
        }
        return rows;
    }

    public int[] batchCreateNewEntryRow(String entryKey, TableValueSetter setter) {
        int[] rows = batchCreateNewEntryRow(entryKey, setter.getRows().size());
        for (int i = 0; i < rows.length; i++) {
            for (int f = 0; f < setter.getFields().size(); f++) {
                setValue(entryKey, setter.getFields().get(f), setter.getRows().get(i)[f], rows[i]);
            }
        }
        return rows;
    }

    public void deleteEntryRow(String entryKey, int row) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        if (row < rows.size()) {
            rows.remove(row);
        }
    }

    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
        currentRows.remove(entryKey);
    }
}
