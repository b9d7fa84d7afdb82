/*
 * Stand-in for the platform's entity row: its fields by name.
 */
package kd.bos.dataentity.entity;

import java.util.Map;

public class DynamicObject
{
    private final Map<String, String> fields;

    public DynamicObject(Map<String, String> fields)
    {
        this.fields = fields;
    }

    public String getString(String name)
    {
        return fields.get(name);
    }
}
