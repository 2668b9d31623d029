/*
 * Offers two PATCH endpoints under /api/session that end the current in-memory session state. Drop
 * discards it by resetting three singletons. Commit persists the session utility through
 * DataContext. Both reply 204 No Content with no body.
 */
package com.cytatix.rapidid.rest;

import com.cytatix.rapidid.context.DataContext;
import com.cytatix.rapidid.context.SessionContext;
import com.cytatix.rapidid.ds.Tracker;
import com.cytatix.rapidid.ds.commands.Invoker;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api")
public class SessionController {

    private static final Logger logger = LoggerFactory.getLogger(SessionController.class);
    private final String endPoint = "/session";

    @PatchMapping("/session/drop")
    public ResponseEntity<?> dropSession() {
        // The session utility, the Tracker and the Invoker are reset in one request, so none of
        // them keeps state from the dropped session.
        SessionContext.getSessionContext().getSessionUtil().clear();
        Tracker.getTracker().clear();
        Invoker.getInvoker().purge();
        return new ResponseEntity<>(HttpStatus.NO_CONTENT);
    }

    @PatchMapping("/session/commit")
    public ResponseEntity<?> commitSession() {
        // Any exception from save is rethrown wrapped in a RuntimeException, so the 204 reply is
        // sent only when saving succeeds.
        try {
            DataContext.getDataContext().save(SessionContext.getSessionContext().getSessionUtil());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return new ResponseEntity<>(HttpStatus.NO_CONTENT);
    }

}
