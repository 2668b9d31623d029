/*
 * Serves REST endpoints under /api/modules to list, look up, create, update and delete module
 * records, converting between stored Module entities and ModuleBean request/response objects.
 * Create, patch and put each change the entity in memory, run the shared duplicate-barcode check,
 * and then pass the entity to saveModule. saveModule rejects names with double spaces, stamps the
 * modification time, persists the entity, fills ids back into the request bean and logs a JSON
 * summary. Deletion is refused while the session command invoker reports unsaved changes.
 */
package com.cytatix.rapidid.rest;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.cytatix.rapidid.bean.ModuleBean;
import com.cytatix.rapidid.bean.ModuleSummary;
import com.cytatix.rapidid.bean.Summary;
import com.cytatix.rapidid.context.SessionContext;
import com.cytatix.rapidid.db.ConnectionRepository;
import com.cytatix.rapidid.db.Module;
import com.cytatix.rapidid.db.ModuleRepository;
import com.cytatix.rapidid.db.Rack;
import com.cytatix.rapidid.db.RackRepository;
import com.cytatix.rapidid.db.ZoneEntity;
import com.cytatix.rapidid.db.ZoneRepository;
import com.cytatix.rapidid.ds.DeleteUtil;
import com.cytatix.rapidid.ds.commands.Invoker;
import com.cytatix.rapidid.util.JsonMapper;

import java.time.Clock;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api")
public class ModuleController {

    private static final Logger logger = LoggerFactory.getLogger(ModuleController.class);

    private final String endPoint = "/modules";

    private final ZoneRepository zoneRepository;
    private final ModuleRepository moduleRepository;
    private final ConnectionRepository connectionRepository;
    private final RackRepository rackRepository;

    @Autowired
    public ModuleController(ZoneController zoneController, ModuleRepository moduleRepository,
                            RackController rackController, ConnectionRepository connectionRepository) {
        // The zone and rack repositories are read from fields of the injected ZoneController and
        // RackController, so those beans must be fully built before this one.
        this.zoneRepository = zoneController.zoneRepository;
        this.moduleRepository = moduleRepository;
        this.rackRepository = rackController.rackRepository;
        this.connectionRepository = connectionRepository;
    }

    @GetMapping(endPoint)
    public ResponseEntity<?> getModules(@RequestParam(required = false, name = "barcode") String barcode) {

        // requester is trying to look up module by barcode
        if(barcode != null && !barcode.isEmpty()) {
            List<Module> modules = moduleRepository.findByBarcode(barcode);
            if(modules == null || modules.isEmpty()) {
                // A miss returns the literal body "{}" with 404, the same shape the other
                // not-found replies use.
                return new ResponseEntity<>("{}", HttpStatus.NOT_FOUND);
            } else {
                Module m = modules.get(0);

                ModuleBean mb = new ModuleBean();
                mb.setId(m.getId());
                mb.setName(m.getName());
                mb.setZoneId(m.getZone().getId());
                mb.setBarcode(m.getBarcode());

                return ResponseEntity.ok(mb);
            }
        }

        logger.debug("Request to get all modules received");
        // findAll is cast to List so that it can go through the same bean mapping as the
        // changed-module list.
        List<Module> modules = (List<Module>) moduleRepository.findAll();
        return getModules(modules);
    }

    @GetMapping(endPoint + "/changed")
    public ResponseEntity<?> getModulesChanged() {

        // Only modules that the current session has marked as changed are listed, using the same
        // bean mapping as the full list.
        List<Module> modules = SessionContext.getSessionContext().getSessionUtil().getChangedModules();
        return getModules(modules);
    }

    @GetMapping(endPoint + "/{id}")
    public ResponseEntity<?> getModule(@PathVariable("id") Long id, @RequestParam(required = false, name = "include") String include, @RequestParam(required = false, name = "barcode") String barcode) {

        if (id == null) {
            if (barcode != null && !barcode.isEmpty()) {
                List<Module> modules = moduleRepository.findByBarcode(include);
                if (modules == null || modules.isEmpty()) {
                    return new ResponseEntity<>("{}", HttpStatus.NOT_FOUND);
                } else {
                    Module m = modules.get(0);

                    ModuleBean mb = new ModuleBean();
                    mb.setId(m.getId());
                    mb.setName(m.getName());
                    mb.setZoneId(m.getZone().getId());
                    mb.setBarcode(m.getBarcode());

                    return ResponseEntity.ok(mb);
                }
            } else
                return new ResponseEntity<>(HttpStatus.BAD_REQUEST);
        }

        Optional<Module> optional = moduleRepository.findById(id);

        if (optional.isEmpty())
            return new ResponseEntity<>("{}", HttpStatus.NOT_FOUND);

        Module module = optional.get();

        // Only include=summary produces a body. A missing or different include value gives 400
        // even when the module exists.
        if (include != null && include.equals("summary")) {

            ModuleSummary ms = new ModuleSummary();
            ms.setId(module.getId());
            ms.setName(module.getName());
            ms.setZoneId(module.getZone().getId());
            // The rack is optional for a module, so rackId stays unset when there is none. The
            // zone is read without a check.
            if (module.getRack() != null)
                ms.setRackId(module.getRack().getId());
            ms.setBarcode(module.getBarcode());

            Summary summary = new Summary();
            // The summary currently holds only the number of connections stored against this
            // module.
            summary.setNumConnections(connectionRepository.countByModule(module));

            ms.setSummary(summary);

            return ResponseEntity.ok(ms);
        }
        return new ResponseEntity<>("{}", HttpStatus.BAD_REQUEST);
    }

    @PostMapping(endPoint)
    public ResponseEntity<?> create(@RequestBody ModuleBean module) {

        Module m = new Module();
        // New modules are flagged as belonging to the current session.
        m.setInSession(true);
        m.setName(module.getName());

        // A zone is mandatory. An unknown zone id returns 400 with the request body echoed back.
        Optional<ZoneEntity> optional = zoneRepository.findById(module.getZoneId());
        if (optional.isEmpty()) {
            return new ResponseEntity<>(module, HttpStatus.BAD_REQUEST);
        }
        m.setZone(optional.get());

        // A null, zero or negative rackId means the module is placed directly in the zone, with no
        // rack.
        if (module.getRackId() != null && module.getRackId() > 0) {
            Optional<Rack> optional1 = rackRepository.findById(module.getRackId());
            if (optional1.isEmpty()) {
                return new ResponseEntity<>(module, HttpStatus.BAD_REQUEST);
            }
            m.setRack(optional1.get());
        }

        m.setUuid(UUID.randomUUID());
        // The creation time is taken in GMT. dateModified is copied from it here, then overwritten
        // with the current UTC time by saveModule.
        m.setDateCreated(ZonedDateTime.now(ZoneId.of("GMT")));
        m.setDateModified(m.getDateCreated());

        // For a new module the id is still null, so every stored module with the same barcode
        // counts as another module. For example, barcode "B" already on module 5 makes this call
        // return 400.
        if (check4duplicateBarcode(module, m))
            return new ResponseEntity<>(module, HttpStatus.BAD_REQUEST);

        logger.debug("Created new module: {}", module);
        return saveModule(m, module);
    }

    @DeleteMapping(endPoint + "/{id}")
    public ResponseEntity<?> delete(@PathVariable("id") Long id) {

        // Refuse deletion while the session cache has unsaved changes
        if (Invoker.getInvoker().isDirty()) {
            return new ResponseEntity<>("Session cache not saved", HttpStatus.BAD_REQUEST);
        }

        Optional<Module> optional = moduleRepository.findById(id);
        if (optional.isEmpty()) {
            return new ResponseEntity<>("{}", HttpStatus.NOT_FOUND);
        }

        Module module = optional.get();
        DeleteUtil deleteUtil = DeleteUtil.getInstance();
        // The removal itself is handed to the shared DeleteUtil instance.
        deleteUtil.deleteModule(module, true);
        logger.debug("Deleted module: {}", module);
        return ResponseEntity.ok("{}");
    }

    /**
     * Only name and barcode change here. As in create and put, a barcode that another module has
     * causes 400.
     */
    @PatchMapping(endPoint + "/{id}")
    public ResponseEntity<?> patch(@PathVariable("id") Long id, @RequestBody ModuleBean module) {

        Optional<Module> optional = moduleRepository.findById(id);

        if (optional.isEmpty()) {
            return new ResponseEntity<>(module, HttpStatus.NOT_FOUND);
        }

        Module m = optional.get();

        // An empty or null name leaves the stored name unchanged.
        if (module.getName() != null && ! module.getName().isEmpty()) {
            m.setName(module.getName());
        }

        // Unlike the name, an empty barcode string is written as-is, because the duplicate check
        // below ignores empty values. So "" clears the barcode, and null keeps it.
        if (module.getBarcode() != null) {
            m.setBarcode(module.getBarcode());
        }

        if (check4duplicateBarcode(module, m))
            return new ResponseEntity<>(module, HttpStatus.BAD_REQUEST);

        logger.debug("Patched module: {}", module);
        return saveModule(m, module);
    }

    @PutMapping(endPoint + "/{id}")
    public ResponseEntity<?> put(@PathVariable("id") Long id, @RequestBody ModuleBean module) {

        Optional<Module> optional = moduleRepository.findById(id);

        if (optional.isEmpty()) {
            return new ResponseEntity<>(module, HttpStatus.NOT_FOUND);
        }

        Module m = optional.get();

        if (module.getName() != null && ! module.getName().isEmpty()) {
            m.setName(module.getName());
        }

        if (module.getBarcode() != null) {
            m.setBarcode(module.getBarcode());
        }

        // Put, unlike patch, requires a valid zone id and moves the module to that zone. The rack
        // is left unchanged.
        Optional<ZoneEntity> optional2 = zoneRepository.findById(module.getZoneId());
        if (optional2.isEmpty()) {
            return new ResponseEntity<>(module, HttpStatus.BAD_REQUEST);
        }
        m.setZone(optional2.get());

        // Any other stored module whose barcode equals the requested one causes 400.
        if (check4duplicateBarcode(module, m))
            return new ResponseEntity<>(module, HttpStatus.BAD_REQUEST);

        logger.debug("Updated module: {}", module);
        return saveModule(m, module);
    }

    /**
     * Each entity is copied field by field into a new bean. Its zone is read without a null check,
     * so every listed module is expected to have one.
     */
    private ResponseEntity<?> getModules(List<Module> modules) {

        List<ModuleBean> moduleBeans = new ArrayList<>();

        for (Module module : modules) {
            ModuleBean m = new ModuleBean();

            m.setId(module.getId());
            m.setZoneId(module.getZone().getId());
            if (module.getRack() != null)
                m.setRackId(module.getRack().getId());
            m.setName(module.getName());
            m.setBarcode(module.getBarcode());

            moduleBeans.add(m);
        }
        return ResponseEntity.ok(moduleBeans);
    }

    /**
     * Returns true when some other module already has the barcode. A null or empty barcode returns false
     * and leaves the module's barcode untouched.
     */
    private boolean check4duplicateBarcode(@RequestBody ModuleBean mb, Module module) {

        if (mb.getBarcode() != null && !mb.getBarcode().isEmpty()) {
            List<Module> sameBarcode = moduleRepository.findByBarcode(mb.getBarcode());
            // Only modules with a different id count as duplicates. For example, patching module 7
            // with barcode "B", which only module 7 holds, finds no other id and passes.
            if (sameBarcode != null && sameBarcode.stream().anyMatch(m -> !m.getId().equals(module.getId())))
                return true;

            // Once the barcode is known to be unique it is written onto the entity, so callers do
            // not need to set it again.
            module.setBarcode(mb.getBarcode());
        }
        return false;
    }

    private boolean isWithDoubleSpace(String name) {
        String twoSpaces = "  ";
        return name.contains(twoSpaces);
    }

    private ResponseEntity<?> saveModule(Module m, ModuleBean bean) {

        // The name is checked after the merge. A patch that sends no name therefore still fails if
        // the stored name, such as "Rack  A", contains two consecutive spaces.
        if (isWithDoubleSpace(m.getName()))
            return new ResponseEntity<>(m, HttpStatus.BAD_REQUEST);

        // Every save refreshes dateModified. A missing UUID, which can occur on older rows, is
        // generated here.
        m.setDateModified(ZonedDateTime.now(Clock.systemUTC()));
        if (m.getUuid() == null)
            m.setUuid(UUID.randomUUID());

        // The id is read before saving, so a null value marks a creation for the log line below.
        Long id = m.getId();

        this.moduleRepository.save(m);

        // The response rackId is replaced with the saved rack's id (none for a module without a
        // rack) only when the request carried a positive rackId.
        if (bean.getRackId() != null && bean.getRackId() > 0)
            bean.setRackId(m.getRack() == null ? null : m.getRack().getId());
        // The reply always reports the zone and id taken from the entity, not the values that were
        // submitted.
        bean.setZoneId(m.getZone().getId());
        bean.setId(m.getId());

        // Location fields are either/or. A module without a rack logs its zone id and name, and a
        // racked module logs its rack id and name with the zone fields null.
        var moduleLog = new ModuleLog(m.getId(), m.getName(), m.getUuid(), m.getBarcode(), m.getRack() == null ? m.getZone().getId(): null, m.getRack() == null ? m.getZone().getName(): null, m.getRack() == null ? null : m.getRack().getId(), m.getRack() == null ? null : m.getRack().getName());
        if (id == null) {
            logger.info("Created Module: {}", JsonMapper.toJson(moduleLog));
        } else {
            logger.info("Updated Module: {}", JsonMapper.toJson(moduleLog));
        }

        return ResponseEntity.ok(bean);
    }

    
    /**
     * NON_NULL drops the null location pair from the JSON, so each log line shows only the zone or
     * only the rack.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public record ModuleLog(Long id, String name, UUID uuid, String barcode,
                            Long zoneId, String zoneName,
                            Long rackId, String rackName) {
    }

}
