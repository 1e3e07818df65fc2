/*
 * Stand-in for the host platform: an entity or entry type read from a schema, giving its fields
 * and entries.
 */
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.EntryProp;

public class EntityType extends DynamicObjectType {

    public EntityType(String name) {
        super(name);
    }

    /**
     * The type's own fields, entries left out.
     */
    public Map<String, IDataEntityProperty> getFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        getProperties().forEach((name, prop) -> {
            if (!(prop instanceof EntryProp)) {
                fields.put(name, prop);
            }
        });
        return fields;
    }

    /**
     * Every field of the type and of its entries, at any depth.
     */
    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        getAllEntities().values().forEach(entity -> fields.putAll(entity.getFields()));
        return fields;
    }

    /**
     * The type itself under its own name, and each entry at any depth.
     */
    public Map<String, EntityType> getAllEntities() {
        Map<String, EntityType> entities = new LinkedHashMap<>();
        entities.put(getName(), this);
        getProperties().values().forEach(prop -> {
            if (prop instanceof EntryProp) {
                entities.putAll(((EntityType) ((EntryProp) prop).getDynamicCollectionItemPropertyType()).getAllEntities());
            }
        });
        return entities;
    }
}
