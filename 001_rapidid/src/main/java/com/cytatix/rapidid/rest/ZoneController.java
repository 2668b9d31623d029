/*
 * Serves REST endpoints under /api for zones, each of which belongs to a site, backed by Spring
 * Data repositories for zones, sites, modules, racks and connections. Reads turn ZoneEntity rows
 * into ZoneBean or ZoneSummary replies, and counts for a summary come from the rack, module and
 * connection repositories. Create, put and patch all end in saveZone, which validates the name,
 * stamps the modified time, persists and logs a ZoneLog. Delete is refused while the command
 * Invoker has unsaved changes, and the removal itself is handed to DeleteUtil.
 */
package com.cytatix.rapidid.rest;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.cytatix.rapidid.bean.Summary;
import com.cytatix.rapidid.bean.ZoneBean;
import com.cytatix.rapidid.bean.ZoneSummary;
import com.cytatix.rapidid.context.SessionContext;
import com.cytatix.rapidid.db.ConnectionRepository;
import com.cytatix.rapidid.db.Module;
import com.cytatix.rapidid.db.ModuleRepository;
import com.cytatix.rapidid.db.Rack;
import com.cytatix.rapidid.db.RackRepository;
import com.cytatix.rapidid.db.Site;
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
@RequestMapping({ "/api" })
public class ZoneController {

  private static final Logger logger = LoggerFactory.getLogger(ZoneController.class);

  private final String endPoint = "/zones";

  ZoneRepository zoneRepository;
  SiteRepository siteRepository;
  ModuleRepository moduleRepository;
  ConnectionRepository connectionRepository;
  RackRepository rackRepository;
  
  // All repositories arrive through constructor injection.
  public ZoneController(ZoneRepository zoneRepository, SiteRepository siteRepository, ModuleRepository moduleRepository, ConnectionRepository connectionRepository, RackRepository rackRepository) {
	this.zoneRepository = zoneRepository;
	this.siteRepository = siteRepository;
	this.moduleRepository = moduleRepository;
	this.connectionRepository = connectionRepository;
	this.rackRepository = rackRepository;
  }
  
  @GetMapping(value = { "/zones" })
  public List<ZoneBean> getZones() {
    // Every zone is returned with its id, name and owning site id. Each zone is expected to have a
    // site, since getSite() is dereferenced without a check.
    Iterable<ZoneEntity> zoneEntities = this.zoneRepository.findAll();
    List<ZoneBean> zones = new ArrayList<>();
    for (ZoneEntity z : zoneEntities) {
      ZoneBean zb = new ZoneBean();
      zb.setId(z.getId());
      zb.setName(z.getName());
      zb.setSiteId(z.getSite().getId());
      zones.add(zb);
    }
    return zones;
  }
  
  @GetMapping(value = {"/zones/changed"})
  public ResponseEntity<?> getZonesChanged() {
    // The zones listed here are the distinct zones of the modules the current session has changed.
    List<Module> modules = SessionContext.getSessionContext().getSessionUtil().getChangedModules();
    Set<ZoneEntity> zones = new HashSet<>();
    for (Module m : modules)
      zones.add(m.getZone());
    Set<ZoneBean> zoneBeans = new HashSet<>();
    // With no changed modules, the reply is 404 with an empty set rather than an empty 200.
    if (zones.isEmpty())
      return new ResponseEntity(zoneBeans, HttpStatus.NOT_FOUND);
    for (ZoneEntity z : zones) {
      ZoneBean zb = new ZoneBean();
      zb.setSiteId(z.getSite().getId());
      zb.setName(z.getName());
      zb.setId(z.getId());
      zoneBeans.add(zb);
    } 
    return ResponseEntity.ok(zoneBeans);
  }
  
  @GetMapping(value = { "/zones/{id}" })
  public ResponseEntity<?> getZone(@PathVariable("id") Long id, @RequestParam(name="include", required=false) String include) {
    Optional<ZoneEntity> optional = this.zoneRepository.findById(id);
    if (optional.isEmpty())
      return new ResponseEntity("{}", HttpStatus.NOT_FOUND); 
    ZoneEntity z = optional.get();
    // With no include parameter the plain bean is returned; "summary" adds counts, and any other
    // value falls through to 400.
    if(include==null || include.isEmpty()) {
      ZoneBean zoneBean = new ZoneBean();
      zoneBean.setId(z.getId());
      zoneBean.setName(z.getName());
      zoneBean.setSiteId(z.getSite().getId());
      return ResponseEntity.ok(zoneBean);
    } else if(include.equals("summary")) {
      ZoneSummary zs = new ZoneSummary();
      List<Rack> racks = this.rackRepository.findAllByZone(z);
      List<Module> modules = this.moduleRepository.findAllByZone(z);
      // Starts at zero so a zone without modules still reports 0 connections.
      Long numConnections = 0L;
      Summary summary = new Summary();
      if(racks != null && !racks.isEmpty())
        summary.setNumRacks((long)racks.size());
      else 
        summary.setNumRacks(0L);
      if(modules != null && !modules.isEmpty()) {
        for(Module m: modules) {
          // Connections are counted module by module and summed. For example, modules holding 3
          // and 4 connections give 7. This costs one count query per module.
          numConnections += this.connectionRepository.countByModule(m);
        }
        summary.setNumConnections(numConnections);
        summary.setNumModules((long)modules.size());
      } else {
        summary.setNumConnections(numConnections);
        summary.setNumModules(0L);
      }
      zs.setId(z.getId());
      zs.setName(z.getName());
      zs.setSiteId(z.getSite().getId());
      zs.setSummary(summary);
      return ResponseEntity.ok(zs);
    }
    return new ResponseEntity("{}", HttpStatus.BAD_REQUEST);
  }
  
  @PostMapping(value = { "/zones" })
  public ResponseEntity<?> create(@RequestBody ZoneBean zone) {
    ZoneEntity z = new ZoneEntity();
    z.setName(zone.getName());
    // The site id in the body must name an existing site; otherwise the unsaved body is echoed
    // back with 400.
    Optional<Site> s = this.siteRepository.findById(zone.getSiteId()); 
    if(s.isEmpty())
      return new ResponseEntity(zone, HttpStatus.BAD_REQUEST);
    Site site = s.get();
    z.setSite(site);
    z.setUuid(UUID.randomUUID());
    // Creation and modification times start equal, in GMT.
    z.setDateCreated(ZonedDateTime.now(ZoneId.of("GMT")));
    z.setDateModified(z.getDateCreated());
    return saveZone(z, zone);
  }
  
  // PUT and PATCH behave identically: only the name is replaced, and the site is left unchanged.
  @PutMapping(value = { "/zones/{id}" })
  public ResponseEntity<?> put(@PathVariable("id") Long id, @RequestBody ZoneBean zone) {
    return replaceZone(id, zone);
  }

  @PatchMapping(value = { "/zones/{id}" })
  public ResponseEntity<?> patch(@PathVariable("id") Long id, @RequestBody ZoneBean zone) {
    return replaceZone(id, zone);
  }
  
  @DeleteMapping(value = { "/zones/{id}" })
  public ResponseEntity<?> delete(@PathVariable("id") Long id) {
    // Deleting is refused while the command Invoker holds unsaved changes.
    if(Invoker.getInvoker().isDirty())
      return new ResponseEntity("Session cache not saved",HttpStatus.BAD_REQUEST);
    Optional<ZoneEntity> zoneEntity = this.zoneRepository.findById(id);
    if(zoneEntity.isEmpty())
      return new ResponseEntity("{}", HttpStatus.NOT_FOUND); 
    ZoneEntity zone = zoneEntity.get();
    DeleteUtil deleteUtil = DeleteUtil.getInstance();
    deleteUtil.deleteZone(zone, true);
    return ResponseEntity.ok("{}");
  }
  
  private ResponseEntity<?> replaceZone(@PathVariable("id") Long id, @RequestBody ZoneBean zone) {
    Optional<ZoneEntity> zoneEntity = this.zoneRepository.findById(id);
    if(zoneEntity.isEmpty())
      return new ResponseEntity("{}", HttpStatus.NOT_FOUND); 
    ZoneEntity z = zoneEntity.get();
    // The path id overrides any id sent in the body, so the reply names the zone that was actually
    // updated.
    zone.setId(id);
    z.setName(zone.getName());
    return saveZone(z, zone);
  }
  
private ResponseEntity<?> saveZone(ZoneEntity zone, ZoneBean zoneBean) {
    // A name rejected by NameUtil.isWithDoubleSpace returns 400 with the entity as the body, and
    // nothing is saved.
    if(NameUtil.isWithDoubleSpace(zone.getName()))
      return new ResponseEntity(zone, HttpStatus.BAD_REQUEST);
    if(zone.getUuid()==null)
      zone.setUuid(UUID.randomUUID());
      zone.setDateModified(ZonedDateTime.now(Clock.systemUTC()));
      // The id is read before saving. Null means the zone is new, which selects the "Created" log
      // line over "Updated".
      Long id = zone.getId();
      this.zoneRepository.save(zone);
      zoneBean.setId(zone.getId());
      ZoneLog zoneLog = new ZoneLog(zone.getId(), zone.getName(), zone.getUuid(), zone.getSite().getId(), zone.getSite().getName());
      if(id==null) {
        logger.info("Created Zone: {}", JsonMapper.toJson(zoneLog));
      } else {
        logger.info("Updated Zone: {}", JsonMapper.toJson(zoneLog));
      }
      zoneRepository.save(zone);
      zoneBean.setId(zone.getId());
      return ResponseEntity.ok((zoneBean));
  }
  
  // Compact log form of a saved zone, serialised to JSON for the log line; null components are
  // omitted.
  @JsonInclude(JsonInclude.Include.NON_NULL)
  public record ZoneLog(Long id, String name, UUID uuid, Long siteId, String siteName) {}
  
}
