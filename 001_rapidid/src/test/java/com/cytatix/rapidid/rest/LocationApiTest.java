/*
 * Exercises the site, zone, rack and module endpoints end to end. Each test builds its own chain
 * of site, zone, rack and module with the inherited REST helpers, reads it back through lists,
 * single reads, barcode lookups and include=summary counts, then deletes it. After a delete the
 * test checks that the entity and the dependents it created answer 404, and that
 * DeletedReferenceRepository holds a row with the right ReferenceType. The remaining tests pin the
 * refusals: bad ids, taken barcodes, names with a doubled space, unsupported include values, and
 * deletes refused while the session's changed sets are not empty.
 */
package com.cytatix.rapidid.rest;

import static org.assertj.core.api.Assertions.assertThat;

import com.cytatix.rapidid.db.DeletedReference;
import com.cytatix.rapidid.db.DeletedReferenceRepository;
import com.cytatix.rapidid.enums.ReferenceType;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.Map;
import java.util.stream.StreamSupport;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Sites, zones, racks and modules through their controllers, against the test Derby database.
 */
class LocationApiTest extends RestCalls {

    /**
     * Read directly rather than through the API, so a test can see which deleted references a
     * DELETE recorded.
     */
    @Autowired
    private DeletedReferenceRepository deletedReferenceRepository;

    /**
     * Scans every deleted reference and returns the type of the first whose name equals name
     * exactly. If none matches it returns null, so an assertion against a ReferenceType fails. If
     * several share a name, the first one findAll yields wins.
     */
    private ReferenceType deletedType(String name) {
        return StreamSupport.stream(deletedReferenceRepository.findAll().spliterator(), false)
                .filter(d -> name.equals(d.getReferenceName())).map(DeletedReference::getReferenceType)
                .findFirst().orElse(null);
    }

    @Test
    void managesSites() throws Exception {
        // The site name is kept because it is both compared on read and used to find the deleted
        // reference afterwards.
        String name = unique("Site");
        long site = create("/sites", Map.of("name", name));
        String zoneName = unique("Zone");
        long zone = create("/zones", Map.of("name", zoneName, "siteId", site));
        long rack = create("/racks", Map.of("name", unique("Rack"), "zoneId", zone));
        String moduleName = unique("Module");
        // One item at each level, which is why each count in the site summary below is exactly 1.
        long module = create("/modules", Map.of("name", moduleName, "zoneId", zone, "rackId", rack));

        // The list answer is reduced to ids with the inherited ids helper, so other tests' sites
        // in the shared database do not matter.
        assertThat(ids(ok(GET, "/sites", null))).contains(site);
        JsonNode one = ok(GET, "/sites/" + site, null);
        assertThat(one.get("name").asText()).isEqualTo(name);
        assertThat(one.hasNonNull("uuid")).isTrue();
        // The counts only come back in a nested "summary" object when include=summary is asked
        // for. No connections were made, so numConnections is 0.
        JsonNode summary = ok(GET, "/sites/" + site + "?include=summary", null).get("summary");
        assertThat(summary.get("numZones").asLong()).isEqualTo(1);
        assertThat(summary.get("numRacks").asLong()).isEqualTo(1);
        assertThat(summary.get("numModules").asLong()).isEqualTo(1);
        assertThat(summary.get("numConnections").asLong()).isZero();

        putThenPatch("/sites/" + site, name, Map.of(), "");

        // A single DELETE of the site is expected to take the zone, rack and module with it, as
        // the 404s below show.
        ok(DELETE, "/sites/" + site, null);
        assertThat(status(GET, "/sites/" + site, null)).isEqualTo(404);
        assertThat(status(GET, "/zones/" + zone, null)).isEqualTo(404);
        assertThat(status(GET, "/racks/" + rack, null)).isEqualTo(404);
        // Modules are only readable with include=summary (moduleRefusals shows a plain GET gives
        // 400), so the 404 here comes from the deletion and not from the missing parameter.
        assertThat(status(GET, "/modules/" + module + "?include=summary", null)).isEqualTo(404);
        // The site went through putThenPatch and is looked up as name + " c", while the zone and
        // module never did and are looked up under the names they were created with.
        assertThat(deletedType(name + " c")).isEqualTo(ReferenceType.SITE);
        assertThat(deletedType(zoneName)).isEqualTo(ReferenceType.ZONE);
        assertThat(deletedType(moduleName)).isEqualTo(ReferenceType.MODULE);
    }

    @Test
    void managesZones() throws Exception {
        long site = create("/sites", Map.of("name", unique("Site")));
        String name = unique("Zone");
        long zone = create("/zones", Map.of("name", name, "siteId", site));
        create("/racks", Map.of("name", unique("Rack"), "zoneId", zone));
        long module = create("/modules", Map.of("name", unique("Module"), "zoneId", zone));

        JsonNode listed = ok(GET, "/zones", null);
        assertThat(ids(listed)).contains(zone);
        JsonNode one = ok(GET, "/zones/" + zone, null);
        assertThat(one.get("siteId").asLong()).isEqualTo(site);
        JsonNode summary = ok(GET, "/zones/" + zone + "?include=summary", null).get("summary");
        assertThat(summary.get("numRacks").asLong()).isEqualTo(1);
        assertThat(summary.get("numModules").asLong()).isEqualTo(1);

        // Whatever putThenPatch sends, the zone answered afterwards must still point at its site.
        assertThat(putThenPatch("/zones/" + zone, name, Map.of(), "").get("siteId").asLong()).isEqualTo(site);

        ok(DELETE, "/zones/" + zone, null);
        assertThat(status(GET, "/zones/" + zone, null)).isEqualTo(404);
        assertThat(status(GET, "/modules/" + module + "?include=summary", null)).isEqualTo(404);
        assertThat(deletedType(name + " c")).isEqualTo(ReferenceType.ZONE);
        // Deleting a zone removes its module but not its parent site.
        assertThat(status(GET, "/sites/" + site, null)).isEqualTo(200);
    }

    @Test
    void managesRacks() throws Exception {
        long zone = newSiteAndZone()[1];
        String name = unique("Rack");
        String code = unique("R");
        long rack = create("/racks", Map.of("name", name, "zoneId", zone, "barcode", code));
        long module = create("/modules", Map.of("name", unique("Module"), "zoneId", zone, "rackId", rack));

        assertThat(ids(ok(GET, "/racks", null))).contains(rack);
        // A barcode query answers one object with an id, not a list.
        assertThat(ok(GET, "/racks?barcode=" + code, null).get("id").asLong()).isEqualTo(rack);
        JsonNode one = ok(GET, "/racks/" + rack, null);
        assertThat(one.get("zoneId").asLong()).isEqualTo(zone);
        assertThat(one.get("barcode").asText()).isEqualTo(code);
        // The rack has one module, so numModules is 1.
        assertThat(ok(GET, "/racks/" + rack + "?include=summary", null).get("summary").get("numModules").asLong()).isEqualTo(1);

        // a PUT that keeps the rack's own barcode is no duplicate
        assertThat(putThenPatch("/racks/" + rack, name, Map.of("barcode", code), "").get("barcode").asText()).isEqualTo(code);

        ok(DELETE, "/racks/" + rack, null);
        assertThat(status(GET, "/racks/" + rack, null)).isEqualTo(404);
        // Deleting the rack removes the module placed in it. The module is read with
        // include=summary so that the 404 reflects only the deletion.
        assertThat(status(GET, "/modules/" + module + "?include=summary", null)).isEqualTo(404);
        assertThat(deletedType(name + " c")).isEqualTo(ReferenceType.RACK);
    }

    @Test
    void managesModules() throws Exception {
        long zone = newSiteAndZone()[1];
        long rack = create("/racks", Map.of("name", unique("Rack"), "zoneId", zone));
        String name = unique("Module");
        String code = unique("M");
        long module = create("/modules", Map.of("name", name, "zoneId", zone, "rackId", rack, "barcode", code));

        JsonNode listed = ok(GET, "/modules", null);
        assertThat(ids(listed)).contains(module);
        assertThat(ok(GET, "/modules?barcode=" + code, null).get("id").asLong()).isEqualTo(module);
        JsonNode one = ok(GET, "/modules/" + module + "?include=summary", null);
        assertThat(one.get("rackId").asLong()).isEqualTo(rack);
        // No connections were attached, so the module's own summary reports 0.
        assertThat(one.get("summary").get("numConnections").asLong()).isZero();

        // a PUT that keeps the module's own barcode is no duplicate
        one = putThenPatch("/modules/" + module, name, Map.of("zoneId", zone, "barcode", code), "?include=summary");
        assertThat(one.get("barcode").asText()).isEqualTo(code);

        // After the delete, the module's deleted reference is found under name + " c", the name
        // left by putThenPatch.
        ok(DELETE, "/modules/" + module, null);
        assertThat(status(GET, "/modules/" + module + "?include=summary", null)).isEqualTo(404);
        assertThat(deletedType(name + " c")).isEqualTo(ReferenceType.MODULE);
    }

    @Test
    void patchAndPutOfAModuleWithoutRackLeaveItWithoutRack() throws Exception {
        long zone = newSiteAndZone()[1];
        long rack = create("/racks", Map.of("name", unique("Rack"), "zoneId", zone));
        long module = create("/modules", Map.of("name", unique("Module"), "zoneId", zone));

        assertThat(ok(PATCH, "/modules/" + module, Map.of("rackId", rack)).has("rackId")).isFalse();
        assertThat(ok(PUT, "/modules/" + module, Map.of("zoneId", zone, "rackId", rack)).has("rackId")).isFalse();
        assertThat(ok(GET, "/modules/" + module + "?include=summary", null).has("rackId")).isFalse();
    }

    @Test
    void changedSetsAndRefusedDeletionWhileTheSessionIsDirty() throws Exception {
        // The session is dropped first so the changed sets hold only what this test attaches.
        dropSession();
        long[] siteAndZone = newSiteAndZone();
        long site = siteAndZone[0];
        long zone = siteAndZone[1];
        long rack = create("/racks", Map.of("name", unique("Rack"), "zoneId", zone));
        long inRack1 = create("/modules", Map.of("name", unique("Module"), "zoneId", zone, "rackId", rack));
        long inRack2 = create("/modules", Map.of("name", unique("Module"), "zoneId", zone, "rackId", rack));
        long noRack = create("/modules", Map.of("name", unique("Module"), "zoneId", zone));
        try {
            // Each attach marks its module as changed. Two modules share the rack and one has
            // none, which is what the per-rack assertion below relies on.
            attach(inRack1, 1, barcode('A', 1));
            attach(inRack2, 1, barcode('A', 2));
            attach(noRack, 1, barcode('A', 3));

            // containsOnly allows any order but no extra module. The session was dropped at the
            // start, so the changed set is exactly the three attached modules.
            assertThat(ids(ok(GET, "/modules/changed", null))).containsOnly(inRack1, inRack2, noRack);
            // one entry per zone, site and rack however many of their modules changed; a module
            // without a rack adds no rack
            assertThat(ids(ok(GET, "/zones/changed", null))).containsExactly(zone);
            assertThat(ids(ok(GET, "/sites/changed", null))).containsExactly(site);
            assertThat(ids(ok(GET, "/racks/changed", null))).containsExactly(rack);

            // While the session is dirty, a DELETE at every level, from the rack-less module up to
            // the site, is refused with 400 and the same message.
            for (String path : new String[] {"/modules/" + noRack, "/racks/" + rack, "/zones/" + zone, "/sites/" + site}) {
                var response = call(DELETE, path, null);
                assertThat(response.getStatusCode().value()).as(path).isEqualTo(400);
                assertThat(response.getBody()).isEqualTo("Session cache not saved");
            }
        } finally {
            // Dropped in finally so a failed assertion does not leave changed modules that would
            // block deletes in later tests.
            dropSession();
        }
        // Once the session is dropped, the zone, site and rack changed views answer 404 with an
        // empty body. The module view instead answers 200 with an empty list.
        assertThat(refused(404, GET, "/zones/changed", null).size()).isZero();
        assertThat(refused(404, GET, "/sites/changed", null).size()).isZero();
        assertThat(refused(404, GET, "/racks/changed", null).size()).isZero();
        assertThat(ok(GET, "/modules/changed", null).size()).isZero();
        // The refused DELETE and the dropped session both left the module in place.
        assertThat(status(GET, "/modules/" + noRack + "?include=summary", null)).isEqualTo(200);
    }

    @Test
    void siteRefusals() throws Exception {
        long site = create("/sites", Map.of("name", unique("Site")));
        refusedAsMissing("/sites", Map.of("name", "x"));
        // include=zones is not an accepted value for a site read.
        refused(400, GET, "/sites/" + site + "?include=zones", null);
        // the refused entity comes back as it stood
        assertThat(refused(400, POST, "/sites", Map.of("name", "Two  spaces")).get("name").asText()).isEqualTo("Two  spaces");
        // A doubled space in the name is refused by PATCH as well as by POST.
        refused(400, PATCH, "/sites/" + site, Map.of("name", "Two  spaces"));
    }

    @Test
    void zoneRefusals() throws Exception {
        long[] siteAndZone = newSiteAndZone();
        long site = siteAndZone[0];
        long zone = siteAndZone[1];
        refusedAsMissing("/zones", Map.of("name", "x"));
        refused(400, GET, "/zones/" + zone + "?include=racks", null);
        // A nonexistent siteId is refused, and the refused body echoes -1 back.
        assertThat(refused(400, POST, "/zones", Map.of("name", "Zone", "siteId", -1)).get("siteId").asLong()).isEqualTo(-1);
        assertThat(refused(400, POST, "/zones", Map.of("name", "Two  spaces", "siteId", site)).get("name").asText()).isEqualTo("Two  spaces");
        // A PUT carrying only a doubled-space name is refused.
        refused(400, PUT, "/zones/" + zone, Map.of("name", "Two  spaces"));
    }

    @Test
    void rackRefusals() throws Exception {
        long zone = newSiteAndZone()[1];
        String taken = unique("R");
        create("/racks", Map.of("name", unique("Rack"), "zoneId", zone, "barcode", taken));
        long rack = create("/racks", Map.of("name", unique("Rack"), "zoneId", zone));
        refusedAsMissing("/racks", Map.of("name", "x"));
        // An unknown barcode is a 404, not an empty answer.
        refused(404, GET, "/racks?barcode=" + unique("none"), null);
        refused(400, GET, "/racks/" + rack + "?include=modules", null);
        refused(400, POST, "/racks", Map.of("name", "Rack", "zoneId", -1));
        // The barcode is taken by the first rack, so both a new rack (POST) and an existing one
        // (PUT) are refused it.
        refused(400, POST, "/racks", Map.of("name", "Rack", "zoneId", zone, "barcode", taken));
        refused(400, PUT, "/racks/" + rack, Map.of("barcode", taken));
        refused(400, PATCH, "/racks/" + rack, Map.of("name", "Two  spaces"));
        // The refused PUT and PATCH changed nothing; the rack still has no barcode.
        assertThat(ok(GET, "/racks/" + rack, null).has("barcode")).isFalse();
    }

    @Test
    void moduleRefusals() throws Exception {
        long zone = newSiteAndZone()[1];
        String taken = unique("M");
        create("/modules", Map.of("name", unique("Module"), "zoneId", zone, "barcode", taken));
        long module = create("/modules", Map.of("name", unique("Module"), "zoneId", zone));
        // Unlike the other refusal tests, a module body needs a valid zoneId, or the check would
        // not get as far as the missing-entity case.
        refusedAsMissing("/modules", Map.of("name", "x", "zoneId", zone));
        refused(404, GET, "/modules?barcode=" + unique("none"), null);
        // a module is read with include=summary only
        refused(400, GET, "/modules/" + module, null);
        refused(400, POST, "/modules", Map.of("name", "Module", "zoneId", -1));
        // Long.MAX_VALUE is used as a rackId that matches no rack, and it is refused with 400.
        refused(400, POST, "/modules", Map.of("name", "Module", "zoneId", zone, "rackId", Long.MAX_VALUE));
        refused(400, POST, "/modules", Map.of("name", "Module", "zoneId", zone, "barcode", taken));
        refused(400, PUT, "/modules/" + module, Map.of("zoneId", -1));
        refused(400, PUT, "/modules/" + module, Map.of("zoneId", zone, "barcode", taken));
        JsonNode echoed = refused(400, POST, "/modules", Map.of("name", "Two  spaces", "zoneId", zone));
        assertThat(echoed.get("name").asText()).isEqualTo("Two  spaces");
        // The refused PUT with a taken barcode left the module without one.
        assertThat(ok(GET, "/modules/" + module + "?include=summary", null).has("barcode")).isFalse();
    }
}
