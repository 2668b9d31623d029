/*
 * Boots the whole application on a random port with the test profile and checks what startup
 * leaves behind: the six working folders, the seeded scanner setting, the default location
 * delimiter, the free licence, a host id, a numeric build number and the home page. A second test
 * checks that a request from another address is forwarded to the invalid-access page, while a
 * local /api call is refused with 403.
 */
package com.cytatix.rapidid;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.forwardedUrl;

import com.cytatix.rapidid.context.GlobalContext;
import com.cytatix.rapidid.db.SettingRepository;
import com.cytatix.rapidid.util.CurrentLicense;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.test.web.servlet.MockMvc;

/**
 * The server as it starts: working folders, seeded settings, the stored licence (none: free), the
 * page at / for this machine and invalidAccess.html for any other.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@AutoConfigureMockMvc
@ActiveProfiles("test")
class ServerStartTest {

    @Autowired
    private TestRestTemplate rest;

    @Autowired
    private MockMvc mockMvc;

    @Autowired
    private SettingRepository settingRepository;

    @Test
    void startsAndServesTheHomePage() {
        // Relative paths resolve against the JVM working directory, which the server and this test
        // share because both run in one process.
        for (String dir : new String[] {"files", "upload", "backup", "config", "license", "syncfiles"}) {
            assertThat(new File(dir)).isDirectory();
        }
        assertThat(settingRepository.findByName(Settings.SCANNER_TYPE).getValue()).isEqualTo("ble");
        assertThat(Settings.getlocationDelimiter()).isEqualTo("-");
        assertThat(CurrentLicense.getLicense().getLicenseType()).isEqualTo("free");
        assertThat(CurrentLicense.isLicenseActive()).isFalse();
        assertThat(GlobalContext.getGlobalContext().getHostId()).isNotNull();
        // The build number must parse as a long, so a non-numeric value throws
        // NumberFormatException and fails the test before the positive check.
        assertThat(Long.parseLong(GlobalContext.getGlobalContext().getBuildNumber())).isPositive();

        assertThat(rest.getForObject("/", String.class)).contains("RapidID");
    }

    @Test
    void otherMachinesGetTheInvalidAccessPage() throws Exception {
        // MockMvc's request post-processor overrides the remote address, so the request looks as
        // if it comes from another machine without any real networking.
        mockMvc.perform(get("/api/sites/1").with(request -> {
            request.setRemoteAddr("192.0.2.7");
            return request;
        })).andExpect(forwardedUrl("/invalidAccess.html"));
        // from this machine, /api waits for the scanner websocket
        assertThat(rest.getForEntity("/api/version", String.class).getStatusCode().value()).isEqualTo(403);
    }
}
