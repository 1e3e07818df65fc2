/*
 * Stand-in for the host platform: a property of a data entity type.
 */
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.ILocaleString;

public interface IDataEntityProperty {

    String getName();

    ILocaleString getDisplayName();

    /**
     * The Java type of the value: String, Integer, Long, BigDecimal, Date, Boolean, DynamicObject
     * for basedata, DynamicObjectCollection for an entry.
     */
    Class<?> getPropertyType();
}
