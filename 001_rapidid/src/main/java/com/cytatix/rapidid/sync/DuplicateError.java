package com.cytatix.rapidid.sync;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * A site, zone, rack or module whose name is already taken where a sync would put it. Travels as
 * JSON in an exception message and is reported with code 6001.
 */
public class DuplicateError {
  private String type;
  private Long id;
  private String name;

  public DuplicateError() {
  }

  public DuplicateError(String type, Long id, String name) {
    this.type = type;
    this.id = id;
    this.name = name;
  }

  public String getType() {
    return type;
  }

  public void setType(String type) {
    this.type = type;
  }

  public Long getId() {
    return id;
  }

  public void setId(Long id) {
    this.id = id;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String toJsonString() {
    try {
      return new ObjectMapper().writeValueAsString(this);
    } catch (JsonProcessingException e) {
      throw new IllegalStateException(e);
    }
  }
}
