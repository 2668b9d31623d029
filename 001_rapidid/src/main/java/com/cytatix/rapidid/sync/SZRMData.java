package com.cytatix.rapidid.sync;

import com.cytatix.rapidid.db.DeletedReference;
import com.cytatix.rapidid.db.Site;

import java.util.List;

/**
 * The SZRM sync file: sites holding their zones, and each zone its racks and modules, with the
 * sites, zones, racks and modules deleted since the last sync.
 */
public class SZRMData {
  private List<Site> sites;
  private List<DeletedReference> deletedReferences;

  public List<Site> getSites() {
    return sites;
  }

  public void setSites(List<Site> sites) {
    this.sites = sites;
  }

  public List<DeletedReference> getDeletedReferences() {
    return deletedReferences;
  }

  public void setDeletedReferences(List<DeletedReference> deletedReferences) {
    this.deletedReferences = deletedReferences;
  }
}
