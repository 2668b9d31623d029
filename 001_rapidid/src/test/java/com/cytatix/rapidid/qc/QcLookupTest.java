/*
 * Tests the QC lookup at /api/pra/{qcNumber}. Without a source, the lookup answers only from the
 * local store. With source=online, it asks the PRA service, whose answers come from the JSON data
 * file the tests edit, and stores what it finds. The class also checks refusals, and how
 * QcOnline.saveQc replaces a record's attributes while adding each attribute reference once. QC
 * numbers and attribute ids built from System.nanoTime keep runs and tests apart on a shared
 * database.
 */
package com.cytatix.rapidid.qc;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.tuple;

import com.cytatix.rapidid.bean.QcAttrBean;
import com.cytatix.rapidid.bean.QcBean;
import com.cytatix.rapidid.db.PraAttributeRef;
import com.cytatix.rapidid.db.PraAttributeRefRepository;
import com.cytatix.rapidid.db.QcAttribute;
import com.cytatix.rapidid.db.QcAttributeRepository;
import com.cytatix.rapidid.db.QcMaster;
import com.cytatix.rapidid.db.QcMasterRepository;
import com.cytatix.rapidid.support.ApiTestSupport;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Date;
import java.util.List;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

/**
 * Job 4, the QC lookup under /api/pra, against the PRA host stand-in; and the storing rules of
 * QcOnline.saveQc.
 */
class QcLookupTest extends ApiTestSupport {

    @Autowired
    private QcMasterRepository qcMasterRepository;

    @Autowired
    private QcAttributeRepository qcAttributeRepository;

    @Autowired
    private PraAttributeRefRepository praAttributeRefRepository;

    @Test
    void fetchesOnlineStoresAndThenAnswersFromTheLocalStore() throws Exception {
        String qcNumber = "QC-T7-" + System.nanoTime();
        // nanoTime modulo 1,000,000,000 plus 1,000,000 gives an id from 1,000,000 up to
        // 1,000,999,999, well above the small attribute ids seeded elsewhere.
        long attributeId = System.nanoTime() % 1_000_000_000L + 1_000_000L;
        // The record is added to the PRA data before any lookup, so at first only an online
        // request can find it.
        editPraData(data -> {
            ObjectNode record = ((ArrayNode) data.get("records")).addObject()
                    .put("qcNumber", qcNumber).put("name", "Jumper").put("description", "SC-SC, 1 m")
                    .put("timestamp", "2025-05-06T10:00:00.000+00:00");
            record.putArray("attributes").addObject().put("id", attributeId).put("name", "Loss").put("value", "0.2 dB");
        });

        // Before the online fetch, the local store holds nothing, and an unknown number answers
        // the empty object with status 200.
        assertThat(get("/api/pra/" + qcNumber).getBody()).isEqualTo("{}");

        JsonNode online = MAPPER.readTree(get("/api/pra/" + qcNumber + "?source=online").getBody());
        assertThat(online.path("name").asText()).isEqualTo("Jumper");
        assertThat(online.path("attributes").get(0).path("value").asText()).isEqualTo("0.2 dB");

        // With no source, this answer comes from the store that the online fetch above filled,
        // including the attribute id and name.
        JsonNode local = MAPPER.readTree(get("/api/pra/" + qcNumber).getBody());
        assertThat(local.path("qcNumber").asText()).isEqualTo(qcNumber);
        assertThat(local.path("description").asText()).isEqualTo("SC-SC, 1 m");
        assertThat(local.path("attributes").get(0).path("id").asLong()).isEqualTo(attributeId);
        assertThat(local.path("attributes").get(0).path("name").asText()).isEqualTo("Loss");
    }

    @Test
    void unknownNumbersAnswerEmptyAndRefusedCredentialsAnswer500() throws Exception {
        String unknown = "QC-NONE-" + System.nanoTime();
        ResponseEntity<String> online = get("/api/pra/" + unknown + "?source=online");
        assertThat(online.getStatusCode()).isEqualTo(HttpStatus.OK);
        assertThat(online.getBody()).isEqualTo("{}");
        // A number that is unknown online is not stored locally.
        assertThat(qcMasterRepository.findByQcNumber(unknown)).isNull();

        // Changing the first client's secret in the PRA data makes the service refuse the
        // credentials the server sends, so the lookup answers 500 with an empty body.
        editPraData(data -> ((ObjectNode) data.get("clients").get(0)).put("clientSecret", "rotated"));
        try {
            ResponseEntity<String> refused = get("/api/pra/00001001?source=online");
            assertThat(refused.getStatusCode()).isEqualTo(HttpStatus.INTERNAL_SERVER_ERROR);
            assertThat(refused.getBody()).isEqualTo("{}");
        } finally {
            // Restoring the secret in finally ensures that a failed assertion cannot leave later
            // online lookups refused.
            editPraData(data -> ((ObjectNode) data.get("clients").get(0)).put("clientSecret", "rapidid-secret"));
        }
    }

    @Test
    void savingAgainReplacesTheAttributesAndAddsEachReferenceOnce() {
        String qcNumber = "QC-T7-" + System.nanoTime();
        long id = System.nanoTime() % 1_000_000_000L + 1_000_000L;
        QcOnline qcOnline = new QcOnline();
        // The first save has no existing master, so it creates one with attributes id and id+1 at
        // time 1000 ms.
        qcOnline.saveQc(null, qcBean(qcNumber, attribute(id, "a1"), attribute(id + 1, "b1")), new Date(1000L));

        Date refetched = new Date(2000L);
        // The second save passes the stored master, changes the value for id, and swaps id+1 for
        // id+2, with a newer time.
        qcOnline.saveQc(qcMasterRepository.findByQcNumber(qcNumber), qcBean(qcNumber, attribute(id, "a2"), attribute(id + 2, "c2")), refetched);

        QcMaster stored = qcMasterRepository.findByQcNumber(qcNumber);
        assertThat(stored.getTimestamp().getTime()).isEqualTo(refetched.getTime());
        // Only the second save's attributes remain: id+1 is dropped rather than kept beside the
        // new ones.
        assertThat(qcAttributeRepository.findAllByQcMaster(stored)).extracting(QcAttribute::getAttributeId, QcAttribute::getValue)
                .containsExactlyInAnyOrder(tuple(id, "a2"), tuple(id + 2, "c2"));
        // References are not removed: id+1 stays, and id appears once although both saves carried
        // it. The range filter hides rows from other tests.
        List<Long> refIds = praAttributeRefRepository.findAllOrderByAttributeId().stream()
                .map(PraAttributeRef::getAttributeId).filter(refId -> refId >= id && refId <= id + 2).toList();
        assertThat(refIds).containsExactly(id, id + 1, id + 2);
    }

    private ResponseEntity<String> get(String path) {
        return rest.getForEntity("http://localhost:" + port + path, String.class);
    }

    /**
     * Static synchronized methods lock on the class, so two edits cannot interleave their read and
     * write of the shared data file.
     */
    private static synchronized void editPraData(Consumer<ObjectNode> edit) throws Exception {
        ObjectNode data = (ObjectNode) MAPPER.readTree(PRA_DATA.toFile());
        edit.accept(data);
        MAPPER.writeValue(PRA_DATA.toFile(), data);
    }

    private static QcBean qcBean(String qcNumber, QcAttrBean... attributes) {
        QcBean bean = new QcBean();
        bean.setQcNumber(qcNumber);
        bean.setName("Cord " + qcNumber);
        bean.setAttributes(List.of(attributes));
        return bean;
    }

    private static QcAttrBean attribute(long id, String value) {
        QcAttrBean attribute = new QcAttrBean();
        attribute.setId(id);
        attribute.setName("Attribute " + id);
        attribute.setValue(value);
        return attribute;
    }
}
