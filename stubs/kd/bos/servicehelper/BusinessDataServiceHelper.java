/*
 * Stand-in for the platform's data service: reads entity rows from PlatformStore.
 */
package kd.bos.servicehelper;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.platform.PlatformStore;

public class BusinessDataServiceHelper
{
    /**
     * The row of that entity under that primary key, or null when there is none.
     */
    public static DynamicObject loadSingle(Object pk, String entityName)
    {
        Map<String, String> row = PlatformStore.row(entityName, String.valueOf(pk));
        return row == null ? null : new DynamicObject(row);
    }
}
