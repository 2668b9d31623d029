/*
 * Tests the licence, activation, upgrade-check and login endpoints over HTTP against the LicServer
 * the tests run. Licence state lives in static fields of CurrentLicense and the host id in the
 * GlobalContext object, so each test saves both first, writes them by reflection to reach the
 * state it needs, and has them written back afterwards. Users and roles are saved through the
 * repositories under random unique emails and role names. A login's session cookie is kept and
 * replayed by the get helper, so only requests carrying that cookie see the login.
 */
package com.cytatix.rapidid;

import static org.assertj.core.api.Assertions.assertThat;

import com.cytatix.rapidid.authentication.Role;
import com.cytatix.rapidid.authentication.RoleRepository;
import com.cytatix.rapidid.authentication.User;
import com.cytatix.rapidid.authentication.UserRepository;
import com.cytatix.rapidid.authentication.UserRole;
import com.cytatix.rapidid.authentication.UserRoleRepository;
import com.cytatix.rapidid.bean.License;
import com.cytatix.rapidid.context.GlobalContext;
import com.cytatix.rapidid.support.ApiTestSupport;
import com.cytatix.rapidid.util.CurrentLicense;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.test.util.ReflectionTestUtils;

import stubs.LicServer;

/**
 * Licence status, activation, upgrade check and login against the licence server stand-in, which
 * refuses every activation and offers no update. What lies behind the licence gate is reached by
 * setting CurrentLicense's static state from here; every test puts the start state back.
 */
class LicenseUpgradeLoginTest extends ApiTestSupport {

    /**
     * One fixed key serves both the activation requests and the License objects built here; the
     * refusal message echoes it.
     */
    private static final String KEY = "123e4567-e89b-12d3-a456-426614174000";

    @Autowired
    private UserRepository userRepository;

    @Autowired
    private RoleRepository roleRepository;

    @Autowired
    private UserRoleRepository userRoleRepository;

    /**
     * The licence and host id read before each test are written back after it.
     */
    private License startLicense;

    private Object startHostId;

    /** The session cookie the last login set, if any. */
    private String sessionCookie;

    @BeforeEach
    void keepStartState() {
        startLicense = CurrentLicense.getLicense();
        // hostId is read by reflection, just as it is set by reflection in the tests.
        startHostId = ReflectionTestUtils.getField(GlobalContext.getGlobalContext(), "hostId");
    }

    @AfterEach
    void restoreStartState() {
        // This restores the start licence object but clears all three flags; the start flags
        // themselves are not saved.
        setLicenseState(startLicense, false, false, false);
        ReflectionTestUtils.setField(GlobalContext.getGlobalContext(), "hostId", startHostId);
        rest.postForObject("/api/logout", null, JsonNode.class);
    }

    @Test
    void licenceStatusAnswersTheStoredState() {
        // the start: no licence files
        assertThat(get("/api/license").get("errorCode").asInt()).isEqualTo(3004);

        // An invalid signature alone gives 3001.
        setLicenseState(startLicense, false, true, false);
        assertThat(get("/api/license").get("errorCode").asInt()).isEqualTo(3001);

        // An active but expired licence gives 3002.
        setLicenseState(license("pro"), true, false, true);
        assertThat(get("/api/license").get("errorCode").asInt()).isEqualTo(3002);

        // An active, unexpired licence with a valid signature gives 0, along with its type and
        // key.
        setLicenseState(license("pro"), true, false, false);
        JsonNode active = get("/api/license");
        assertThat(active.get("errorCode").asInt()).isZero();
        assertThat(active.get("licenseType").asText()).isEqualTo("pro");
        assertThat(active.get("licenseKey").asText()).isEqualTo(KEY);
        assertThat(active.get("activated").asBoolean()).isTrue();
        assertThat(active.get("expired").asBoolean()).isFalse();
    }

    @Test
    void activationIsSentWithTheHostIdAndTheServerRefusalShown() {
        // the stand-in answers 3005 to a request without key, host id or token, 3003 otherwise
        JsonNode refused = activate("ann@example.com", KEY);
        assertThat(refused.get("errorCode").asInt()).isEqualTo(3003);
        assertThat(refused.get("message").asText()).isEqualTo("License Server error - License key not found " + KEY);
        assertThat(CurrentLicense.isLicenseActive()).isFalse();
    }

    @Test
    void activationValidationAndErrorCodes() {
        // A bad email, a malformed key and a missing key each give 3005 with the same message.
        for (String[] bad : new String[][] {{"not-an-email", KEY}, {"ann@example.com", "not-a-key"}, {"ann@example.com", null}}) {
            JsonNode invalid = activate(bad[0], bad[1]);
            assertThat(invalid.get("errorCode").asInt()).isEqualTo(3005);
            assertThat(invalid.get("message").asText()).isEqualTo("Invalid Data found");
        }

        // With the host id cleared, activation gives 3006.
        ReflectionTestUtils.setField(GlobalContext.getGlobalContext(), "hostId", null);
        assertThat(activate("ann@example.com", KEY).get("errorCode").asInt()).isEqualTo(3006);

        setLicenseState(license("pro"), true, false, false);
        // Activating while a licence is already active gives 3010.
        assertThat(activate("ann@example.com", KEY).get("errorCode").asInt()).isEqualTo(3010);
    }

    @Test
    void upgradeCheckAsksTheLicenceServer() throws Exception {
        JsonNode none = get("/api/upgrade");
        assertThat(none.get("errorCode").asInt()).isZero();
        assertThat(none.get("isUpgradeAvailable").asBoolean()).isFalse();
        assertThat(none.get("buildNumber").asText()).isEqualTo(GlobalContext.getGlobalContext().getBuildNumber());

        int licServerPort = licServer.getPort();
        // Stopping the licence server makes it unreachable: the upgrade check then gives 5000 with
        // no version, and activation gives 3000.
        licServer.stop();
        try {
            JsonNode unreachable = get("/api/upgrade");
            assertThat(unreachable.get("errorCode").asInt()).isEqualTo(5000);
            assertThat(unreachable.has("version")).isFalse();
            assertThat(activate("ann@example.com", KEY).get("errorCode").asInt()).isEqualTo(3000);
        } finally {
            // A new LicServer on the same port replaces the stopped one, so later tests find a
            // server there.
            licServer = new LicServer(licServerPort);
        }
    }

    @Test
    void loginIsLicenceGated() {
        String email = "gate-" + UUID.randomUUID() + "@example.com";
        saveUser(email, "secret");
        // Without an active licence, even valid credentials give 4002.
        assertThat(login(email, "secret").get("errorCode").asInt()).isEqualTo(4002);

        setLicenseState(license("pro"), true, false, false);
        // An active licence of type "pro" still gives 4002 for this user; the tests that log in
        // set "pro+".
        assertThat(login(email, "secret").get("errorCode").asInt()).isEqualTo(4002);
        // Asking for the login status without a login gives 4000.
        assertThat(get("/api/login").get("errorCode").asInt()).isEqualTo(4000);
    }

    @Test
    void loginBehindTheGateChecksTheUserAndCachesIt() {
        // The email is mixed case; lowerCaseEmail is stored as well, and the upper-cased login
        // below succeeds and answers the original spelling.
        String email = "Login-" + UUID.randomUUID() + "@Example.com";
        User user = saveUser(email, "secret");
        Role role = new Role();
        role.setName("admin-" + UUID.randomUUID());
        roleRepository.save(role);
        UserRole userRole = new UserRole();
        userRole.setUser(user);
        userRole.setRole(role);
        userRoleRepository.save(userRole);
        setLicenseState(license("pro+"), true, false, false);

        // An unknown user and a wrong password both give 4001.
        assertThat(login("nobody-" + UUID.randomUUID() + "@example.com", "secret").get("errorCode").asInt()).isEqualTo(4001);
        assertThat(login(email, "wrong").get("errorCode").asInt()).isEqualTo(4001);
        assertThat(get("/api/login").get("errorCode").asInt()).isEqualTo(4000);

        JsonNode loggedIn = login(email.toUpperCase(), "secret");
        assertThat(loggedIn.get("errorCode").asInt()).isZero();
        assertThat(loggedIn.at("/user/email").asText()).isEqualTo(email);
        // The user's role name comes back as the first entry of user.roles.
        assertThat(loggedIn.at("/user/roles/0").asText()).isEqualTo(role.getName());

        // The status call, sent with the cookie, returns the same user object that the login
        // answered.
        assertThat(get("/api/login").get("user")).isEqualTo(loggedIn.get("user"));
        // Logout answers 0, and the status afterwards is back to 4000.
        assertThat(rest.postForObject("/api/logout", null, JsonNode.class).get("errorCode").asInt()).isZero();
        assertThat(get("/api/login").get("errorCode").asInt()).isEqualTo(4000);
    }

    @Test
    void theLoginStatusIsOnlyTheLoggedInClients() {
        String email = "own-" + UUID.randomUUID() + "@example.com";
        saveUser(email, "secret");
        setLicenseState(license("pro+"), true, false, false);

        assertThat(login(email, "secret").get("errorCode").asInt()).isZero();
        assertThat(get("/api/login").at("/user/email").asText()).isEqualTo(email);
        // another client, without the session of the login, is not logged in
        assertThat(rest.getForObject("/api/login", JsonNode.class).get("errorCode").asInt()).isEqualTo(4000);
    }

    /** GET with the session cookie of the last login, as the browser sends it. */
    private JsonNode get(String path) {
        HttpHeaders headers = new HttpHeaders();
        // The cookie is sent only after some login has set one; before that the request goes
        // without it.
        if (sessionCookie != null) {
            headers.add(HttpHeaders.COOKIE, sessionCookie);
        }
        return rest.exchange(path, HttpMethod.GET, new HttpEntity<>(headers), JsonNode.class).getBody();
    }

    private JsonNode activate(String email, String licenseKey) {
        // Map.of rejects null values, so the key is put into a HashMap afterwards, which lets a
        // null key be sent.
        Map<String, String> param = new HashMap<>(Map.of("firstName", "Ann", "lastName", "Lee", "email", email));
        param.put("licenseKey", licenseKey);
        return rest.postForObject("/api/activate", param, JsonNode.class);
    }

    private JsonNode login(String email, String password) {
        ResponseEntity<JsonNode> response = rest.postForEntity("/api/login", Map.of("email", email, "password", password), JsonNode.class);
        String cookie = response.getHeaders().getFirst(HttpHeaders.SET_COOKIE);
        if (cookie != null) {
            // Only the name=value part of Set-Cookie is kept, so "JSESSIONID=abc; Path=/;
            // HttpOnly" becomes "JSESSIONID=abc"; an answer without the header keeps the previous
            // cookie.
            sessionCookie = cookie.split(";", 2)[0];
        }
        return response.getBody();
    }

    private User saveUser(String email, String password) {
        User user = new User();
        user.setEmail(email);
        // Both the email as given and its lower-case form are stored.
        user.setLowerCaseEmail(email.toLowerCase());
        user.setFirstName("Ann");
        user.setLastName("Lee");
        // The password is stored BCrypt-encoded.
        user.setPassword(new BCryptPasswordEncoder().encode(password));
        user.setEnabled(true);
        user.setUuid(UUID.randomUUID());
        return userRepository.save(user);
    }

    private static License license(String type) {
        License license = new License();
        license.setLicenseKey(UUID.fromString(KEY));
        license.setLicenseType(type);
        license.setDateActivated(new Date());
        // The expiry lies one day (86,400,000 ms) after now, so the licence is not expired while
        // the tests run.
        license.setExpiryDate(new Date(System.currentTimeMillis() + 86_400_000L));
        return license;
    }

    /** Puts CurrentLicense's static state where a stored licence would leave it. */
    private static void setLicenseState(License license, boolean active, boolean invalidSignature, boolean expired) {
        // Static fields are written by name, so renaming one in CurrentLicense breaks these tests
        // at run time rather than at compile time.
        ReflectionTestUtils.setField(CurrentLicense.class, "license", license);
        ReflectionTestUtils.setField(CurrentLicense.class, "activatedLicense", active);
        ReflectionTestUtils.setField(CurrentLicense.class, "invalidSignature", invalidSignature);
        ReflectionTestUtils.setField(CurrentLicense.class, "expiredLicense", expired);
    }
}
