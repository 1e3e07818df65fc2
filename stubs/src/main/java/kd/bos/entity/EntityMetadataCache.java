/*
 * Stand-in for the host platform: reads the entity schemas from metadata/<entity>.xml on the class
 * path (an empty type when there is none) and caches them; gives each table a stable id.
 */
package kd.bos.entity;

import java.io.InputStream;
import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.EntryProp;

public class EntityMetadataCache {

    private static final Map<String, MainEntityType> TYPES = new HashMap<>();
    private static final Map<Long, String> TABLE_NAMES = new HashMap<>();

    private EntityMetadataCache() {
    }

    public static MainEntityType getDataEntityType(String name) {
        return TYPES.computeIfAbsent(name, EntityMetadataCache::read);
    }

    public static TableDefine loadTableDefine(String appOrEntity, String entity) {
        String table = getDataEntityType(entity).getTableName();
        long id = table.hashCode() & 0x7fffffffL;
        TABLE_NAMES.put(id, table);
        return new TableDefine(id);
    }

    /**
     * The name of the table that loadTableDefine gave this id, or null.
     */
    public static String getTableName(long tableId) {
        return TABLE_NAMES.get(tableId);
    }

    private static MainEntityType read(String name) {
        try (InputStream in = EntityMetadataCache.class.getClassLoader().getResourceAsStream("metadata/" + name + ".xml")) {
            if (in == null) {
                return new MainEntityType(name, null);
            }
            Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
            MainEntityType type = new MainEntityType(name, root.getAttribute("table"));
            fill(type, root);
            return type;
        } catch (Exception e) {
            throw new IllegalStateException("bad schema metadata/" + name + ".xml", e);
        }
    }

    private static void fill(EntityType type, Element element) {
        type.setDisplayName(new LocaleString(element.getAttribute("caption")));
        for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (!(node instanceof Element)) {
                continue;
            }
            Element child = (Element) node;
            String name = child.getAttribute("name");
            String caption = child.getAttribute("caption");
            if ("field".equals(child.getTagName())) {
                String ref = child.getAttribute("ref");
                type.getProperties().put(name, new DynamicProperty(name, caption, javaType(child.getAttribute("type")),
                        ref.isEmpty() ? null : ref, "true".equals(child.getAttribute("must"))));
            } else if ("entry".equals(child.getTagName())) {
                EntityType itemType = new EntityType(name);
                fill(itemType, child);
                type.getProperties().put(name, new EntryProp(name, caption, itemType));
            } else if ("operation".equals(child.getTagName())) {
                ((MainEntityType) type).addOperationPlugin(child.getAttribute("key"), child.getAttribute("plugin"));
            }
        }
    }

    private static Class<?> javaType(String type) {
        switch (type) {
            case "integer":
                return Integer.class;
            case "long":
                return Long.class;
            case "decimal":
                return BigDecimal.class;
            case "date":
                return Date.class;
            case "boolean":
                return Boolean.class;
            case "basedata":
                return DynamicObject.class;
            default:
                return String.class;
        }
    }
}
