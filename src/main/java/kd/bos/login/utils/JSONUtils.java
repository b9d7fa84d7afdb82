/*
 * JSON text to and from objects, through Jackson.
 */
package kd.bos.login.utils;

import java.util.Map;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

public class JSONUtils
{
    private static final ObjectMapper MAPPER = new ObjectMapper();

    public static String toString(Object value) throws JsonProcessingException
    {
        return MAPPER.writeValueAsString(value);
    }

    /**
     * A JSON object's fields as text.
     */
    public static Map<String, String> parseObject(String json) throws JsonProcessingException
    {
        return MAPPER.readValue(json, new TypeReference<Map<String, String>>() {});
    }
}
