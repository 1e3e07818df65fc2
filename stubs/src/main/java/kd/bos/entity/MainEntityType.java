/*
 * Stand-in for the host platform: the type of a bill or basedata, with its table and the plug-ins
 * that its schema registers per operation.
 */
package kd.bos.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MainEntityType extends EntityType {

    private final String tableName;
    private final Map<String, List<String>> opPlugins = new HashMap<>();

    public MainEntityType(String name, String tableName) {
        super(name);
        this.tableName = tableName == null || tableName.isEmpty() ? "t_" + name : tableName;
    }

    public String getTableName() {
        return tableName;
    }

    public void addOperationPlugin(String opKey, String className) {
        opPlugins.computeIfAbsent(opKey, k -> new ArrayList<>()).add(className);
    }

    public List<String> getOperationPlugins(String opKey) {
        return opPlugins.getOrDefault(opKey, new ArrayList<>());
    }
}
