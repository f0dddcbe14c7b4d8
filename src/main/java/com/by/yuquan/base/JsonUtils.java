/*
 * Turns JSON object text into a raw HashMap through one shared Jackson mapper; text that is not
 * JSON throws IOException.
 */
package com.by.yuquan.base;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.HashMap;

public class JsonUtils {
    private static final ObjectMapper mapper = new ObjectMapper();

    public static HashMap stringToJsonObject(String json) throws IOException {
        return mapper.readValue(json, HashMap.class);
    }
}
