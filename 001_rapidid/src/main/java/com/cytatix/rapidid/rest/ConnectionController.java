/*
 * Serves read-only REST lookups of cable connections under /api/connections, turning persisted
 * Connection entities and in-memory SessionConnection records into ConnectionBean responses. The
 * query-string endpoint applies one filter, chosen in this order: no params, then barcode, then
 * module/port/face together, then cableId; anything else gets a 400. The barcode lookup merges
 * session data from SessionContext with the repository, then drops beans whose barcode the Tracker
 * records as cleared on a changed port. Both endpoints share the two newConnectionBean converters,
 * which turn a null face into the front face.
 */
package com.cytatix.rapidid.rest;

import com.cytatix.rapidid.bean.ConnectionBean;
import com.cytatix.rapidid.context.SessionContext;
import com.cytatix.rapidid.db.Connection;
import com.cytatix.rapidid.db.ConnectionRepository;
import com.cytatix.rapidid.db.ModuleRepository;
import com.cytatix.rapidid.db.ZoneRepository;
import com.cytatix.rapidid.ds.ChangedPort;
import com.cytatix.rapidid.ds.SessionConnection;
import com.cytatix.rapidid.ds.SessionUtil;
import com.cytatix.rapidid.ds.Tracker;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api")
public class ConnectionController
{
    private static final Logger logger = LoggerFactory.getLogger(ConnectionController.class);
    private final String endPoint = "/connections";
    /**
     * Face codes stored on connections; a missing face is reported as FACE_FRONT (0).
     */
    public static final Integer FACE_FRONT = 0;
    public static final Integer FACE_BACK = 1;

    @Autowired
    @SuppressWarnings({"unused", "FieldCanBeLocal"})
    ZoneRepository zoneRepository;
    @Autowired
    ModuleRepository moduleRepository;
    @Autowired
    ConnectionRepository connectionRepository;

    /**
     * Returns the stored face unchanged, or 0 when it is null.
     */
    private int getCorrectedFace(Integer value)
    {
        return Objects.requireNonNullElse(value, FACE_FRONT);
    }

    /**
     * A null connection yields an empty bean rather than an error; for a non-null one the module
     * must be set, since its id is read.
     */
    private ConnectionBean newConnectionBean(Connection conn)
    {
        ConnectionBean bean = new ConnectionBean();
        if (conn == null) { return bean; }
        bean.setId(conn.getId());
        bean.setFace(getCorrectedFace(conn.getFace()));
        bean.setModuleId(conn.getModule().getId());
        bean.setBarcode(conn.getBarcode());
        bean.setPortNumber(conn.getPortNumber());
        return bean;
    }

    /**
     * Session connections have no database id, so the bean id is set to 0; otherwise the copy
     * matches the persisted converter.
     */
    private ConnectionBean newConnectionBean(SessionConnection conn)
    {
        ConnectionBean bean = new ConnectionBean();
        if (conn == null) { return bean; }
        bean.setId(0L);
        bean.setFace(getCorrectedFace(conn.getFace()));
        bean.setModuleId(conn.getModule().getId());
        bean.setBarcode(conn.getBarcode());
        bean.setPortNumber(conn.getPortNumber());
        return bean;
    }

    // Filter options:
    // /api/connections
    // /api/connections?moduleId=##&portNumber=##&face=##
    // /api/connections?cableId=##
    // /api/connections?barcode=##
    @GetMapping(endPoint)
    public ResponseEntity<?> getConnections(@RequestParam Map<String, String> params)
    {
        // No params, return all connections
        if (params.isEmpty())
        {
            // Converts every stored connection in the order the repository returns them.
            List<Connection> connections = (List<Connection>) connectionRepository.findAll();
            List<ConnectionBean> connectionBeans = new ArrayList<>();
            for (Connection conn : connections)
            {
                ConnectionBean c = newConnectionBean(conn);
                connectionBeans.add(c);
            }
            return ResponseEntity.ok(connectionBeans);
        }
        // Search by barcode
        else if (params.containsKey("barcode"))
        {
            String barcode = params.get("barcode");
            List<ConnectionBean> beans = new ArrayList<>();
            // Matches in-memory connections by exact barcode, so every session connection's
            // barcode must be non-null or equals throws.
            SessionUtil sessionUtil = SessionContext.getSessionContext().getSessionUtil();
            List<SessionConnection> sessionConnections = sessionUtil.getInMemoryConnections().values().stream()
                    .filter(s -> s.getBarcode().equals(barcode)).toList();
            // With no in-memory match, the persisted connections for the barcode are returned as
            // stored.
            if (sessionConnections == null || sessionConnections.isEmpty())
            {
                // Not a give barcode in memory, so just return persistent connections
                List<Connection> connections = connectionRepository.findByBarcode(barcode);
                for (Connection connection : connections)
                {
                    ConnectionBean c = newConnectionBean(connection);
                    beans.add(c);
                }
            }
            else if (SessionUtil.isTypeC(barcode) || SessionUtil.isTypeS(barcode))
            {
                // Need to distinguish two connections
                if (sessionConnections.size() == 2)
                {
                    for (SessionConnection conn : sessionConnections)
                    {
                        ConnectionBean connectionBean = newConnectionBean(conn);
                        beans.add(connectionBean);
                    }
                }
                else
                {
                    // Same barcode on two ports: use the in-memory one plus the other persisted ones
                    ConnectionBean connectionBean = newConnectionBean(sessionConnections.get(0));
                    beans.add(connectionBean);
                    List<Connection> connections = connectionRepository.findByBarcode(barcode);
                    for (Connection conn : connections)
                        if (!conn.getModule().getId().equals(sessionConnections.get(0).getModule().getId()) ||
                            !conn.getPortNumber().equals(sessionConnections.get(0).getPortNumber()))
                        {
                            ConnectionBean bean = newConnectionBean(conn);
                            beans.add(bean);
                        }
                }
            }
            else
            {
                // One in memory session connection, use it
                ConnectionBean connectionBean = newConnectionBean(sessionConnections.get(0));
                beans.add(connectionBean);
            }

            // Drop connections whose barcode was cleared on a changed port
            List<ChangedPort> changedPorts = Tracker.getTracker().getChangedPorts().stream()
                    .filter(c1 -> c1.getPriorBarcode().equals(barcode)).toList();
            // The loop walks this copy so that removing from beans does not disturb the iteration.
            List<ConnectionBean> beansCp = new ArrayList<>(beans);

            for (ChangedPort changedPort : changedPorts)
            {
                // Only a port whose barcode was cleared to empty removes beans; a port changed to
                // a different barcode leaves them in place. A bean is removed when barcode, port
                // number and module id all match, regardless of face.
                if (changedPort.getBarcode().isEmpty()) // empty barcode
                    for (ConnectionBean bean: beansCp) // remove the prior barcode connection
                        if (bean.getBarcode().equals(changedPort.getPriorBarcode()) &&
                            bean.getPortNumber().equals(changedPort.getPortNumber()) &&
                            bean.getModuleId().equals(changedPort.getModule().getId()))
                            beans.remove(bean);
            }

            return ResponseEntity.ok(beans);
        }
        else if (params.containsKey("moduleId") && params.containsKey("portNumber") && params.containsKey("face"))
        {
            // Non-numeric values make valueOf throw NumberFormatException, which is not caught
            // here.
            Long moduleId = Long.valueOf(params.get("moduleId"));
            Long portNumber = Long.valueOf(params.get("portNumber"));
            Integer face = Integer.valueOf(params.get("face"));

            com.cytatix.rapidid.db.Module module = moduleRepository.findById(moduleId).orElse(null);
            if (module == null)
                return new ResponseEntity<>("{}", HttpStatus.NOT_FOUND);

            // The face is passed as given, so a request must name the exact stored face; no
            // default is applied.
            Connection connection = connectionRepository.findByModuleAndFaceAndPortNumber(module, face, portNumber);
            // Both not-found cases return the literal string "{}" as the body.
            if (connection == null) { return new ResponseEntity<>("{}", HttpStatus.NOT_FOUND); }
            ConnectionBean bean = newConnectionBean(connection);

            return ResponseEntity.ok(bean);
        }
        else if (params.containsKey("cableId"))
        {
            // retrieve barcode for cableId
            List<ConnectionBean> beans = new ArrayList<>();
            String cableId = params.get("cableId");
            List<String> barcodes = null;
            try
            {
                // Any failure converting the cable id is rethrown unchecked, so the request fails
                // instead of returning an empty list.
                barcodes = SessionUtil.toBarcodes(cableId);
            }
            catch (Exception e)
            {
                throw new RuntimeException(e);
            }

            if (barcodes != null && !barcodes.isEmpty())
            {
                for (String barcode : barcodes)
                {
                    // Cable lookups use only the repository; the session and the Tracker are not
                    // consulted, so results can differ from a barcode query.
                    List<Connection> connections = connectionRepository.findByBarcode(barcode);
                    if (connections != null)
                    {
                        for (Connection connection : connections)
                        {
                            ConnectionBean c = newConnectionBean(connection);
                            beans.add(c);
                        }
                    }
                }
            }

            return ResponseEntity.ok(beans);
        }
        // Also reached when only some of moduleId, portNumber and face are supplied.
        return new ResponseEntity<>("{}", HttpStatus.BAD_REQUEST);
    }

    @GetMapping(endPoint + "/{id}")
    public ResponseEntity<ConnectionBean> getConnection(@PathVariable("id") Long id)
    {
        Optional<Connection> optional = connectionRepository.findById(id);
        // A missing id gets a 404 whose body is an empty bean rather than no body.
        if (optional.isEmpty()) { return new ResponseEntity<>(new ConnectionBean(), HttpStatus.NOT_FOUND); }

        Connection connection = optional.get();
        ConnectionBean c = newConnectionBean(connection);
        return ResponseEntity.ok(c);
    }
}
