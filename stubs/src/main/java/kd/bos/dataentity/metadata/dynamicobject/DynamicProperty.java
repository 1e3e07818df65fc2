/*
 * Stand-in for the host platform: a field of a type read from a schema, with its caption, Java
 * type, referenced entity (basedata) and required flag.
 */
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicProperty implements IDataEntityProperty {

    private final String name;
    private final ILocaleString displayName;
    private final Class<?> propertyType;
    private final String refEntity;
    private final boolean must;

    public DynamicProperty(String name) {
        this(name, name, Object.class, null, false);
    }

    public DynamicProperty(String name, String caption, Class<?> propertyType, String refEntity, boolean must) {
        this.name = name;
        this.displayName = new LocaleString(caption);
        this.propertyType = propertyType;
        this.refEntity = refEntity;
        this.must = must;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public ILocaleString getDisplayName() {
        return displayName;
    }

    @Override
    public Class<?> getPropertyType() {
        return propertyType;
    }

    public String getRefEntity() {
        return refEntity;
    }

    public boolean isMustInput() {
        return must;
    }

    public Object getValue(DynamicObject obj) {
        return obj.get(name);
    }
}
