/*
 * Stand-in for the platform's database and shared cache: both kept in memory, loaded on first use
 * from stubs/platform-data.json, or from the file that the system property platform.data names.
 */
package kd.bos.platform;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

public final class PlatformStore
{
    /**
     * The file's shape: entity name to primary key to field values, and the cache's keys and values.
     */
    private static class Data
    {
        public Map<String, Map<String, Map<String, String>>> entities = Collections.emptyMap();

        public ConcurrentHashMap<String, String> cache = new ConcurrentHashMap<>();
    }

    private static class Holder
    {
        static final Data DATA = load();

        private static Data load()
        {
            File file = new File(System.getProperty("platform.data", "stubs/platform-data.json"));
            try
            {
                return new ObjectMapper().readValue(file, new TypeReference<Data>() {});
            }
            catch (IOException e)
            {
                throw new UncheckedIOException("Cannot load platform data from " + file.getAbsolutePath(), e);
            }
        }
    }

    public static Map<String, String> row(String entityName, String pk)
    {
        return Holder.DATA.entities.getOrDefault(entityName, Collections.emptyMap()).get(pk);
    }

    /**
     * The shared cache itself: what is put or removed here is seen by every caller.
     */
    public static Map<String, String> cache()
    {
        return Holder.DATA.cache;
    }
}
