/*
 * Drives the settings endpoints through the JSON helpers of RestCalls: reading one or all
 * settings, writing by PUT, by PATCH of one setting and by PATCH of a name/value list, and
 * restoring factory defaults for one setting or for all of them. Invalid values are expected to be
 * refused with 400 and unknown names with 404. managesSettings ends by restoring every factory
 * default, which leaves the settings in the state settingRefusals expects.
 */
package com.cytatix.rapidid.rest;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * Settings with their value rules and factory defaults, and the version.
 */
class SettingsApiTest extends RestCalls {

    /**
     * Returns the setting's value field as text; an unknown name fails inside ok, whose assertion
     * demands a 2xx answer.
     */
    private String value(String name) throws Exception {
        return ok(GET, "/settings/" + name, null).get("value").asText();
    }

    @Test
    void managesSettings() throws Exception {
        JsonNode all = ok(GET, "/settings", null);
        // Uses contains, not an exact list, so further settings do not break the check; the full
        // list is kept to compare its size with the reset answer.
        assertThat(all.findValuesAsText("name")).contains("ellipsizeMode", "initialPortNumber", "scannerType");

        assertThat(ok(PUT, "/settings/ellipsizeMode", Map.of("value", "head")).get("value").asText()).isEqualTo("head");
        ok(PATCH, "/settings/locationDelimiter", Map.of("value", "."));
        // The list form takes name/value pairs and writes both settings in one call.
        ok(PATCH, "/settings", List.of(Map.of("name", "initialPortNumber", "value", "7"),
                Map.of("name", "newConnSound", "value", "BUZZ")));
        assertThat(value("ellipsizeMode")).isEqualTo("head");
        assertThat(value("locationDelimiter")).isEqualTo(".");
        assertThat(value("initialPortNumber")).isEqualTo("7");
        assertThat(value("newConnSound")).isEqualTo("BUZZ");

        // With no body, the factoryDefault subpath resets this one setting and answers with it,
        // now back at "tail".
        assertThat(ok(PUT, "/settings/ellipsizeMode/factoryDefault", null).get("value").asText()).isEqualTo("tail");
        JsonNode defaults = ok(PUT, "/settings/factoryDefault", null);
        // The reset-all answer has as many entries as the full list read at the start, so every
        // setting was reset.
        assertThat(defaults.size()).isEqualTo(all.size());
        assertThat(value("locationDelimiter")).isEqualTo("-");
        assertThat(value("initialPortNumber")).isEqualTo("1");
        assertThat(value("newConnSound")).isEqualTo("BLIP");
    }

    @Test
    void settingRefusals() throws Exception {
        refused(404, GET, "/settings/noSuchSetting", null);
        refused(404, PUT, "/settings/noSuchSetting", Map.of("value", "x"));
        // One value per setting that the server must refuse with 400; Map.of allows each key only
        // once.
        Map<String, String> invalid = Map.of("ellipsizeMode", "left", "initialPortNumber", "1000",
                "portNumberStepSize", "0", "locationDelimiter", "5", "languageCode", "xx",
                "isSoundOnSetting", "yes", "matchRefSound", "CHIME");
        for (var entry : invalid.entrySet()) {
            refused(400, PATCH, "/settings/" + entry.getKey(), Map.of("value", entry.getValue()));
        }
        refused(400, PUT, "/settings/locationDelimiter", Map.of("value", "--"));
        // one bad entry refuses the whole list, and nothing of it is written
        JsonNode echoed = refused(400, PATCH, "/settings", List.of(Map.of("name", "ellipsizeMode", "value", "clip"),
                Map.of("name", "initialPortNumber", "value", "-1")));
        // The refusal body names the entry that failed, here the second one of the list.
        assertThat(echoed.get("name").asText()).isEqualTo("initialPortNumber");
        refused(400, PATCH, "/settings", List.of(Map.of("name", "noSuchSetting", "value", "1")));
        assertThat(value("ellipsizeMode")).isEqualTo("tail");
    }

    @Test
    void answersTheVersion() throws Exception {
        JsonNode version = ok(GET, "/version", null);
        assertThat(version.get("version").asText()).isEqualTo("2.5.0");
        // buildNumber arrives as text and must parse as a positive long; a non-numeric value fails
        // with NumberFormatException.
        assertThat(Long.parseLong(version.get("buildNumber").asText())).isPositive();
    }
}
