/*
 * REST endpoints under /api/racks list, look up, summarize, create, update and delete racks,
 * turning each stored Rack into a RackBean that carries its id, name, zone id and barcode. Create,
 * patch and put follow one path: the handler loads or builds the Rack, applies fields from the
 * request body, calls check4duplicateBarcode to reject a barcode held by a different rack, and
 * then hands off to saveRack. saveRack rejects double-spaced names, stamps the modified time,
 * persists and logs. Delete and the changed-rack listing use the static Invoker and SessionContext
 * accessors as well as the repositories.
 */
package com.cytatix.rapidid.rest;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.cytatix.rapidid.bean.RackBean;
import com.cytatix.rapidid.bean.RackSummary;
import com.cytatix.rapidid.bean.Summary;
import com.cytatix.rapidid.context.SessionContext;
import com.cytatix.rapidid.db.ConnectionRepository;
import com.cytatix.rapidid.db.Module;
import com.cytatix.rapidid.db.ModuleRepository;
import com.cytatix.rapidid.db.Rack;
import com.cytatix.rapidid.db.RackRepository;
import com.cytatix.rapidid.db.SiteRepository;
import com.cytatix.rapidid.db.ZoneEntity;
import com.cytatix.rapidid.db.ZoneRepository;
import com.cytatix.rapidid.ds.DeleteUtil;
import com.cytatix.rapidid.ds.commands.Invoker;
import com.cytatix.rapidid.util.JsonMapper;
import com.cytatix.rapidid.util.NameUtil;

import java.time.Clock;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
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
@RequestMapping({"/api"})
public class RackController
{
   // Used only by saveRack, which writes each create or update to the log as JSON.
   private static final Logger logger = LoggerFactory.getLogger(RackController.class);

   // Appended to the class-level /api prefix, so every mapping here lives under /api/racks.
   private final String endPoint = "/racks";

   // Spring injects the repositories through this constructor; the package-private fields below
   // are assigned only here.
   public RackController(ZoneRepository zoneRepository, SiteRepository siteRepository,
         ModuleRepository moduleRepository, ConnectionRepository connectionRepository,
         RackRepository rackRepository)
   {
      this.zoneRepository = zoneRepository;
      this.siteRepository = siteRepository;
      this.moduleRepository = moduleRepository;
      this.connectionRepository = connectionRepository;
      this.rackRepository = rackRepository;
   }

   ZoneRepository zoneRepository;
   SiteRepository siteRepository;
   ModuleRepository moduleRepository;
   ConnectionRepository connectionRepository;
   RackRepository rackRepository;

   // A non-empty barcode gives a single bean or 404 with an empty JSON object. A null or empty
   // barcode returns every rack as a list. Each bean reads r.getZone().getId(), so every rack is
   // expected to have a zone.
   @GetMapping(endPoint)
   public ResponseEntity<?> getRacks(@RequestParam(required = false, name = "barcode") String barcode)
   {
      if(barcode != null && !barcode.isEmpty())
      {
         //look for a rack with a barcode
         List<Rack> racks = rackRepository.findByBarcode(barcode);
         if(racks != null && !racks.isEmpty())
         {
            // When several racks share the barcode, only the first one the repository returns is
            // used.
            Rack r = racks.get(0);
            RackBean rackBean = new RackBean();
            rackBean.setId(r.getId());
            rackBean.setName(r.getName());
            rackBean.setZoneId(r.getZone().getId());
            rackBean.setBarcode(r.getBarcode());
            return ResponseEntity.ok(rackBean);
         }
         else
         {
            return new ResponseEntity<>("{}", HttpStatus.NOT_FOUND);
         }
      }
      else
      {
         // An empty table gives 200 with an empty array, while a barcode that matches nothing
         // gives 404.
         List<Rack> racks = (List<Rack>) rackRepository.findAll();
         List<RackBean> rbs = new ArrayList<>();
         for(Rack r : racks)
         {
            RackBean rb = new RackBean();
            rb.setId(r.getId());
            rb.setName(r.getName());
            rb.setZoneId(r.getZone().getId());
            rb.setBarcode(r.getBarcode());
            rbs.add(rb);
         }
         return ResponseEntity.ok(rbs);
      }
   }

   @GetMapping(endPoint + "/changed")
   public ResponseEntity<?> getRacksChanged()
   {
      // Racks are gathered from the modules changed in the current session; modules without a
      // rack add none. The set keeps one entry per rack as judged by Rack.equals, even when
      // several of its modules changed.
      List<Module> modules = SessionContext.getSessionContext().getSessionUtil().getChangedModules();
      Set<Rack> racks = new HashSet<>();
      for(Module m : modules)
      {
         if(m.getRack() != null)
         {
            racks.add(m.getRack());
         }
      }

      // Beans are also collected in a HashSet. An empty result is still sent as an empty set, but
      // with status 404 rather than 200.
      Set<RackBean> rackBeans = new HashSet<>();
      if(racks.isEmpty())
      {
         return new ResponseEntity<>(rackBeans, HttpStatus.NOT_FOUND);
      }

      for(Rack r : racks)
      {
         RackBean rb = new RackBean();
         rb.setZoneId(r.getZone().getId());
         rb.setName(r.getName());
         rb.setId(r.getId());
         rb.setBarcode(r.getBarcode());
         rackBeans.add(rb);
      }
      return ResponseEntity.ok(rackBeans);
   }

   // Looks up one rack by path id, and an unknown id gives 404 with an empty JSON object.
   // include=summary adds module and connection counts, any other non-empty include value gives
   // 400, and no include returns the plain bean.
   @GetMapping(endPoint + "/{id}")
   public ResponseEntity<?> getRack(@PathVariable("id") Long id,
                                    @RequestParam(required = false, name = "barcode") String barcode,
                                    @RequestParam(required = false, name = "include") String include)
   {
      if(id == null)
      {
         if(barcode == null || barcode.isEmpty())
         {
            return new ResponseEntity<>(HttpStatus.BAD_REQUEST);
         }
         else
         {
            List<Rack> racks = rackRepository.findByBarcode(include);
            if(racks != null && !racks.isEmpty())
            {
               Rack r = racks.get(0);
               RackBean rackBean = new RackBean();
               rackBean.setId(r.getId());
               rackBean.setName(r.getName());
               rackBean.setZoneId(r.getZone().getId());
               rackBean.setBarcode(r.getBarcode());
               return ResponseEntity.ok(rackBean);
            }
            else
            {
               return new ResponseEntity<>("{}", HttpStatus.NOT_FOUND);
            }
         }
      }

      Rack r = null;
      Optional<Rack> optional = rackRepository.findById(id);

      if(optional.isPresent())
      {
         r = optional.get();
      }
      else
      {
         return new ResponseEntity<>("{}", HttpStatus.NOT_FOUND);
      }

      if(include != null && !include.isEmpty())
      {
         if(include.equals("summary"))
         {
            RackSummary rs = new RackSummary();
            // Connections are counted with one countByModule query per module. For example, a rack
            // whose three modules hold 2, 0 and 5 connections reports numModules 3 and
            // numConnections 7.
            List<Module> modules = moduleRepository.findAllByRack(r);
            Long numConnections = 0L;
            Summary summary = new Summary();
            if(modules != null && !modules.isEmpty())
            {
               for(Module m : modules)
               {
                  numConnections += connectionRepository.countByModule(m);
               }
               summary.setNumConnections(numConnections);
               summary.setNumModules((long) modules.size());
            }
            else
            {
               // With no modules both counts are zero, so the summary object is always filled in.
               summary.setNumConnections(numConnections);
               summary.setNumModules(0L);
            }
            rs.setId(r.getId());
            rs.setName(r.getName());
            rs.setZoneId(r.getZone().getId());
            rs.setBarcode(r.getBarcode());
            rs.setSummary(summary);
            return ResponseEntity.ok(rs);
         }
         else
         {
            return new ResponseEntity<>("{}", HttpStatus.BAD_REQUEST);
         }
      }
      else
      {
         RackBean rackBean = new RackBean();
         rackBean.setId(r.getId());
         rackBean.setName(r.getName());
         rackBean.setZoneId(r.getZone().getId());
         rackBean.setBarcode(r.getBarcode());
         return ResponseEntity.ok(rackBean);
      }
   }

   // The body must name an existing zone id, otherwise the submitted bean comes back with 400. The
   // new rack has no id, so saveRack logs it as created.
   @PostMapping(endPoint)
   public ResponseEntity<?> create(@RequestBody RackBean rackBean)
   {
      Optional<ZoneEntity> optional = zoneRepository.findById(rackBean.getZoneId());

      if(optional.isEmpty())
      {
         return new ResponseEntity<>(rackBean, HttpStatus.BAD_REQUEST);
      }

      ZoneEntity zone = optional.get();

      Rack r = new Rack();
      r.setName(rackBean.getName());
      r.setZone(zone);
      r.setUuid(UUID.randomUUID());
      // Created and modified start equal here, and saveRack then overwrites dateModified with the
      // current UTC time.
      r.setDateCreated(ZonedDateTime.now(ZoneId.of("GMT")));
      r.setDateModified(r.getDateCreated());

      // The barcode is set on the new rack only when it is non-empty and unused. A null or empty
      // barcode leaves the rack's barcode unset.
      boolean uniqueCheckFails = check4duplicateBarcode(rackBean, r);
      if(uniqueCheckFails)
      {
         return new ResponseEntity<>(rackBean, HttpStatus.BAD_REQUEST);
      }

      return saveRack(r, rackBean);
   }

   // Returns 400 while the command invoker reports unsaved changes. Otherwise it passes the rack
   // to DeleteUtil.deleteRack with the flag true and returns an empty JSON object.
   @DeleteMapping(endPoint + "/{id}")
   public ResponseEntity<?> delete(@PathVariable("id") Long id)
   {
      if(Invoker.getInvoker().isDirty())
      {
         return new ResponseEntity<>("Session cache not saved", HttpStatus.BAD_REQUEST);
      }
      Optional<Rack> optional = rackRepository.findById(id);
      if(optional.isEmpty())
      {
         return new ResponseEntity<>("{}", HttpStatus.NOT_FOUND);
      }
      Rack rack = optional.get();
      DeleteUtil deleteUtil = DeleteUtil.getInstance();
      deleteUtil.deleteRack(rack, true);
      return ResponseEntity.ok().body("{}");
   }

   // Only name and barcode can change here, and the zone in the body is ignored. saveRack then
   // overwrites the bean's zoneId and id with the stored values before returning it.
   @PatchMapping(endPoint + "/{id}")
   public ResponseEntity<?> patch(@PathVariable("id") Long id, @RequestBody RackBean rackBean)
   {
      Optional<Rack> optional = rackRepository.findById(id);
      if(optional.isEmpty())
      {
         return new ResponseEntity<>(rackBean, HttpStatus.NOT_FOUND);
      }
      Rack rack = optional.get();
      rack.setId(id);
      // An empty or missing name keeps the stored name. Any non-null barcode, including an empty
      // one, replaces the stored barcode; one that another rack has causes 400.
      if(rackBean.getName() != null && !rackBean.getName().isEmpty())
      {
         rack.setName(rackBean.getName());
      }
      if(rackBean.getBarcode() != null)
      {
         rack.setBarcode(rackBean.getBarcode());
      }
      if(check4duplicateBarcode(rackBean, rack))
      {
         return new ResponseEntity<>(rackBean, HttpStatus.BAD_REQUEST);
      }
      return saveRack(rack, rackBean);
   }

   // Applies the same rules as patch: a blank name keeps the stored one, a non-null barcode
   // replaces it, and the zone cannot be changed.
   @PutMapping(endPoint + "/{id}")
   public ResponseEntity<?> put(@PathVariable("id") Long id, @RequestBody RackBean rackBean)
   {
      Optional<Rack> optional = rackRepository.findById(id);

      if(optional.isEmpty())
      {
         return new ResponseEntity<>(rackBean, HttpStatus.NOT_FOUND);
      }

      Rack rack = optional.get();
      if(rackBean.getName() != null && !rackBean.getName().isEmpty())
      {
         rack.setName(rackBean.getName());
      }
      if(rackBean.getBarcode() != null)
      {
         rack.setBarcode(rackBean.getBarcode());
      }

      boolean uniqueCheckFails = check4duplicateBarcode(rackBean, rack);
      if(uniqueCheckFails)
      {
         return new ResponseEntity<>(rackBean, HttpStatus.BAD_REQUEST);
      }

      return saveRack(rack, rackBean);
   }

   // Returns true only when the bean's non-empty barcode is already held by a rack whose id
   // differs from this rack's; the rack's own barcode is no conflict. On success the barcode is
   // copied onto the rack, which is how create gets its barcode. Example: rack 5 asking for
   // barcode B while rack 9 holds B gives true, and if only rack 5 holds B the result is false.
   private boolean check4duplicateBarcode(@RequestBody RackBean rackBean, Rack rack)
   {//NOTE that barcode can be explicitly NULL for any unspecified barcode
      if(rackBean.getBarcode() != null && !rackBean.getBarcode().isEmpty())
      {//only check if barcode specified
         List<Rack> sameBarcode = rackRepository.findByBarcode(rackBean.getBarcode());
         // For a rack that has no id yet, every stored rack with this barcode counts as another
         // rack, because no id equals null.
         if(sameBarcode != null && sameBarcode.stream().anyMatch(r -> !r.getId().equals(rack.getId())))
         {//barcode already in use by another rack, fail this request
            return true;
         }
         else
         {//it's unique, let's go
            rack.setBarcode(rackBean.getBarcode());
         }
      }
      return false;
   }

   // Final step of create, patch and put. A name rejected by NameUtil.isWithDoubleSpace returns
   // 400 before anything is written. Otherwise it stamps the modified time in UTC, fills in a
   // missing uuid, persists, and copies the zone id and rack id back into the bean that forms the
   // response.
   private ResponseEntity<?> saveRack(Rack rack, RackBean rackBean)
   {
      if(NameUtil.isWithDoubleSpace(rack.getName()))
      {
         return new ResponseEntity<>(rackBean, HttpStatus.BAD_REQUEST);
      }
      rack.setDateModified(ZonedDateTime.now(Clock.systemUTC()));
      if (rack.getUuid() == null)
      {
         rack.setUuid(UUID.randomUUID());
      }
      // Read before save so the log can tell a new rack (null id) from an update.
      Long id = rack.getId();

      rackRepository.save(rack);

      rackBean.setZoneId(rack.getZone().getId());
      rackBean.setId(rack.getId());

      RackLog rackLog = new RackLog(rack.getId(), rack.getName(), rack.getUuid(), rack.getBarcode(), rack.getZone().getId(), rack.getZone().getName());

      if(id == null)
      {
         logger.info("Created Rack: {}", JsonMapper.toJson(rackLog));
      }
      else
      {
         logger.info("Updated Rack: {}", JsonMapper.toJson(rackLog));
      }

      return ResponseEntity.ok().body(rackBean);
   }

   // Snapshot logged as JSON, and NON_NULL drops absent fields such as a null barcode.
   @JsonInclude(JsonInclude.Include.NON_NULL)
   public record RackLog(Long id, String name, UUID uuid, String barcode, Long zoneId, String zoneName) {}
}
