/*
 * Converts between JSON text and objects through one shared Jackson ObjectMapper. The mapper
 * registers the modules found on the classpath and skips JSON properties the target class lacks
 * instead of failing.
 */
package com.pelbevia.ncp.core.utils;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

/**
 * JSON与对象互转
 */
public class JSONUtil {

    private static final ObjectMapper mapper = new ObjectMapper().findAndRegisterModules()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    /**
     * Malformed JSON or a type mismatch is raised as IOException; the class comes before the text
     * in the arguments.
     */
    public static <T> T jsonToObj(Class<T> clazz, String json) throws IOException {
        return mapper.readValue(json, clazz);
    }

    public static String objToJson(Object obj) throws JsonProcessingException {
        return mapper.writeValueAsString(obj);
    }
}
