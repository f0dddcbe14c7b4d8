package com.by.yuquan.base;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.HashMap;

public class JsonUtils {
    private static final ObjectMapper mapper = new ObjectMapper();

    /**
     * Reads a JSON object into a HashMap; nested objects become maps too.
     */
    public static HashMap stringToJsonObject(String json) throws IOException {
        return mapper.readValue(json, HashMap.class);
    }
}
