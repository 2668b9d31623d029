/*
 * Serializes any object to JSON, registering Java time support so that java.time fields can be
 * written.
 */
package com.cytatix.rapidid.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

public class JsonMapper {

  public static String toJson(Object obj) {
    ObjectMapper objectMapper = com.fasterxml.jackson.databind.json.JsonMapper.builder().addModule(new JavaTimeModule()).build();
    try {
      return objectMapper.writeValueAsString(obj);
    } catch (JsonProcessingException e) {
      // Callers get an empty string on failure, never an exception.
      return "";
    }
  }
}
