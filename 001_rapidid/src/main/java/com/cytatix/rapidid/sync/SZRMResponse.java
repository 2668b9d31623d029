/*
 * The list starts as an empty ArrayList, so getList returns null only after setList(null).
 */
package com.cytatix.rapidid.sync;

import java.util.ArrayList;
import java.util.List;

public class SZRMResponse {
  private List<SZRMResponseDetails> list = new ArrayList<>();

  public List<SZRMResponseDetails> getList() {
    return list;
  }

  public void setList(List<SZRMResponseDetails> list) {
    this.list = list;
  }
}
