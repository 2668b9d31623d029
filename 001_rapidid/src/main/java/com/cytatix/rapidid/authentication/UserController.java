/*
 * Serves the login and logout endpoints for a single shared login. POST /api/login checks the
 * license, finds the user by lower-cased email, verifies the BCrypt hash and gathers role names.
 * It then stores the credential and details both in CachedUser's static slots and on the HTTP
 * session. GET /api/login reports the cached user only to the session holding that same credential
 * object, and logout clears the static slots. Failures return ApiError bodies with HTTP 200 and
 * codes 4000, 4001 or 4002, so clients must read the body rather than the status.
 */
package com.cytatix.rapidid.authentication;

import com.cytatix.rapidid.bean.ApiError;
import com.cytatix.rapidid.util.CurrentLicense;

import jakarta.servlet.http.HttpSession;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.ResponseEntity;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.bind.annotation.SessionAttribute;

@RestController
@RequestMapping("/api")
public class UserController {
    private static final Logger logger = LoggerFactory.getLogger(UserController.class);
    private final UserRepository userRepository;
    private final RoleRepository roleRepository;
    private final UserRoleRepository userRoleRepository;

    public UserController(UserRepository userRepository,
            RoleRepository roleRepository,
            UserRoleRepository userRoleRepository) {
        this.userRepository = userRepository;
        this.roleRepository = roleRepository;
        this.userRoleRepository = userRoleRepository;
    }

    /**
     * Returns the cached details with errorCode 0, or code 4000. The comparison is by reference,
     * so a credential with equal contents that is not the object stored at login still fails.
     */
    @GetMapping("/login")
    public ResponseEntity<?> getLogin(@SessionAttribute(name = "userCredential", required = false) UserCredential sessionCredential) {
        // Logged in is only the client whose session made the current login.
        if (CachedUser.getUserCredential() == null || CachedUser.getUserCredential() != sessionCredential) {
            logger.error("No logged in User");
            ApiError apiError = new ApiError(4000, "Unauthenticated", "Unauthenticated user");
            return ResponseEntity.ok(apiError);
        }

        LoginResponse loginResponse = new LoginResponse();
        loginResponse.setErrorCode(0);
        loginResponse.setUser(CachedUser.getRpcUserDetails());
        return ResponseEntity.ok(loginResponse);
    }

    /**
     * Proceeds only when the license is active and its type equals "pro+" exactly; otherwise
     * control falls through to the 4002 response. An unknown email and a wrong password both yield
     * 4001 with the same message.
     */
    @PostMapping("/login")
    public ResponseEntity<?> login(@RequestBody LoginRequest loginRequest, HttpSession session) {
        if (CurrentLicense.isLicenseActive()) {
            if (CurrentLicense.getLicense().getLicenseType().equals("pro+")) {
                // Lower-casing the input means addresses differing only in letter case find the
                // same user.
                User user = userRepository.findByLowerCaseEmail(loginRequest.getEmail().toLowerCase());
                if (user == null) {
                    logger.error("User not found : {}", loginRequest.getEmail());
                    ApiError apiError = new ApiError(4001, "Login Failed", "Invalid usernname/password combination");
                    return ResponseEntity.ok(apiError);
                } else { // Validate password
                    // matches re-hashes the submitted password with the salt held in the stored
                    // BCrypt string and compares the two.
                    BCryptPasswordEncoder encoder = new BCryptPasswordEncoder();
                    if (!encoder.matches(loginRequest.getPassword(), user.getPassword())) {
                        logger.error("User not found : {}", loginRequest.getEmail());
                        ApiError apiError = new ApiError(4001, "Login Failed", "Invalid usernname/password combination");
                        return ResponseEntity.ok(apiError);
                    } else {
                        // Fill valid RPCUserDetails and return to client
                        List<UserRole> userRoles = userRoleRepository.findByUser(user);
                        List<String> roles = new ArrayList<>();
                        for (UserRole userRole : userRoles) {
                            // Each link's role is reloaded by id, converted with intValue to fit
                            // the Integer key; a link whose role is absent is skipped instead of
                            // failing the login.
                            Optional<Role> optional = roleRepository.findById(userRole.getRole().getId().intValue());
                            optional.ifPresent(role -> roles.add(role.getName()));
                        }
                        RPCUserDetails rpcUserDetails = new RPCUserDetails();
                        rpcUserDetails.setEmail(user.getEmail());
                        rpcUserDetails.setFirstName(user.getFirstName());
                        rpcUserDetails.setLastName(user.getLastName());
                        rpcUserDetails.setActivated(user.isEnabled());
                        rpcUserDetails.setExpired(user.isExpired());
                        // With no roles, setRoles is never called, so the details keep their
                        // initial roles value rather than an empty list.
                        if (!roles.isEmpty()) {
                            rpcUserDetails.setRoles(roles);
                        }

                        LoginResponse loginResponse = new LoginResponse();
                        loginResponse.setErrorCode(0);
                        loginResponse.setUser(rpcUserDetails);

                        // The credential holds the email, the password as submitted and the
                        // current license key. Writing the static slots replaces any earlier login
                        // from any client, leaving only this session able to pass the GET check.
                        UserCredential userCredential = new UserCredential(user.getEmail(), loginRequest.getPassword(), CurrentLicense.getLicense().getLicenseKey());
                        CachedUser.setUserCredential(userCredential);
                        CachedUser.setRpcUserDetails(rpcUserDetails);
                        // the login lasts until logout, however long the client is idle
                        session.setMaxInactiveInterval(-1);
                        // The same object goes into the session and the static slot, which is what
                        // lets the reference comparison in getLogin succeed.
                        session.setAttribute("userCredential", userCredential);

                        return ResponseEntity.ok(loginResponse);
                    }
                }
            }
        }

        logger.error("Login Failed, invalid license");
        ApiError apiError = new ApiError(4002, "Login Failed", "Invalid license");
        return ResponseEntity.ok(apiError);
    }

    /**
     * Clears the static slots whatever the caller's session, ending the login for every client.
     * The session attribute remains, but getLogin then fails because the cached credential is
     * null.
     */
    @PostMapping("/logout")
    public ResponseEntity<?> logout() {
        ErrorCode errorCode = new ErrorCode(0);
        CachedUser.setRpcUserDetails(null);
        CachedUser.setUserCredential(null);
        return ResponseEntity.ok(errorCode);
    }

    // Inner class for the login request
    private static class LoginRequest {
        private String email;
        private String password;

        public String getEmail() {
            return email;
        }

        public void setEmail(String email) {
            this.email = email;
        }

        public String getPassword() {
            return password;
        }

        public void setPassword(String password) {
            this.password = password;
        }
    }

    // Inner class for the login response
    private static class LoginResponse {
        private Integer errorCode;
        private RPCUserDetails user;

        public Integer getErrorCode() {
            return errorCode;
        }

        public void setErrorCode(Integer errorCode) {
            this.errorCode = errorCode;
        }

        public RPCUserDetails getUser() {
            return user;
        }

        public void setUser(RPCUserDetails user) {
            this.user = user;
        }
    }

    private static class ErrorCode {
        private final int errorCode;

        public ErrorCode(Integer errorCode) {
            this.errorCode = errorCode;
        }

        public int getErrorCode() {
            return errorCode;
        }
    }
}
