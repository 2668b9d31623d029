/*
 * Each factory fills one entity, saves it through the repository manager and returns what save
 * returns, so callers pass that saved parent on to the next call: a site, then zones under it,
 * racks under a zone, modules under a zone and an optional rack, and connections under a module.
 * Notes and QC records take plain keys instead of entities, and a QC master is saved before its
 * attributes, which are then saved one by one.
 */
package com.cytatix.rapidid.support;

import com.cytatix.rapidid.db.Connection;
import com.cytatix.rapidid.db.Module;
import com.cytatix.rapidid.db.Note;
import com.cytatix.rapidid.db.QcAttribute;
import com.cytatix.rapidid.db.QcMaster;
import com.cytatix.rapidid.db.Rack;
import com.cytatix.rapidid.db.RepositoryManager;
import com.cytatix.rapidid.db.Site;
import com.cytatix.rapidid.db.ZoneEntity;
import com.cytatix.rapidid.ds.SessionUtil;

import java.time.ZonedDateTime;
import java.util.Date;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

/**
 * Stores test data through the server's repositories: every site, zone, rack and module gets a
 * uuid and the dates T0, as the REST calls make them. Names and barcodes come from unique().
 */
public final class Seed {

    /**
     * A fixed instant lets tests compare dates exactly; qc does not use it and stamps its records
     * with the epoch instead.
     */
    public static final ZonedDateTime T0 = ZonedDateTime.parse("2026-01-01T00:00:00Z");

    /**
     * The manager is fetched on every call rather than kept, so each factory uses whatever
     * getRepositoryManager returns when that factory runs.
     */
    private static RepositoryManager repos() {
        return RepositoryManager.getRepositoryManager();
    }

    /** Eight hex digits, the QC number part of a barcode and a unique name part. */
    public static String unique() {
        // nextInt spans the whole int range, and a negative value prints as its two's-complement
        // hex, so the result always has exactly eight digits: -1 gives FFFFFFFF. Uniqueness is
        // only likely, since there are 2^32 possible values.
        return String.format("%08X", ThreadLocalRandom.current().nextInt());
    }

    public static Site site(String name) {
        Site site = new Site(name);
        site.setUuid(UUID.randomUUID());
        site.setDateCreated(T0);
        site.setDateModified(T0);
        // Callers should pass the returned entity to zone, not the local, because a repository
        // save may hand back another instance.
        return repos().getSiteRepository().save(site);
    }

    public static ZoneEntity zone(Site site, String name) {
        ZoneEntity zone = new ZoneEntity(site, name);
        zone.setUuid(UUID.randomUUID());
        zone.setDateCreated(T0);
        zone.setDateModified(T0);
        return repos().getZoneRepository().save(zone);
    }

    public static Rack rack(ZoneEntity zone, String name) {
        Rack rack = new Rack();
        rack.setZone(zone);
        rack.setName(name);
        rack.setUuid(UUID.randomUUID());
        rack.setDateCreated(T0);
        rack.setDateModified(T0);
        return repos().getRackRepository().save(rack);
    }

    public static Module module(ZoneEntity zone, Rack rack, String name) {
        Module module = new Module(zone, name);
        module.setRack(rack);
        module.setUuid(UUID.randomUUID());
        module.setDateCreated(T0);
        module.setDateModified(T0);
        return repos().getModuleRepository().save(module);
    }

    public static Connection conn(Module module, long port, int face, String barcode, int cIndex, ZonedDateTime scan) throws Exception {
        Connection c = new Connection();
        c.setModule(module);
        c.setPortNumber(port);
        c.setFace(face);
        c.setBarcode(barcode);
        // The cable id is worked out from the barcode here rather than passed in, so a test cannot
        // give a connection a barcode and cable id that disagree.
        c.setCableId(SessionUtil.toCableId(barcode));
        c.setcIndex(cIndex);
        c.setScanTS(scan);
        return repos().getConnectionRepository().save(c);
    }

    public static Note note(String cableId, String text) {
        Note note = new Note();
        note.setCableId(cableId);
        note.setText(text);
        note.setTimestamp(T0);
        return repos().getNoteRepository().save(note);
    }

    /** A QC record with attributes given as id, name, value triples. */
    public static QcMaster qc(String qcNumber, String name, Object... attributes) {
        QcMaster qc = new QcMaster();
        qc.setQcNumber(qcNumber);
        qc.setName(name);
        qc.setTimestamp(new Date(0));
        // The master is saved first because each attribute points to it through setQcMaster. The
        // method returns this local object, not the result of save.
        repos().getQcMasterRepository().save(qc);
        // Arguments are read three at a time. For example, qc("N", "Q", 1, "Len", "5", 2, "Col",
        // "red") saves attributes 1 and 2. If the count is not a multiple of three, reading i + 1
        // or i + 2 runs past the array after the earlier attributes are already saved.
        for (int i = 0; i < attributes.length; i += 3) {
            QcAttribute attribute = new QcAttribute();
            attribute.setQcMaster(qc);
            // Any Number is accepted, so an int literal such as 1 is widened to long. A value that
            // is not a Number throws ClassCastException.
            attribute.setAttributeId(((Number) attributes[i]).longValue());
            attribute.setName((String) attributes[i + 1]);
            attribute.setValue((String) attributes[i + 2]);
            repos().getQcAttributeRepository().save(attribute);
        }
        return qc;
    }
}
