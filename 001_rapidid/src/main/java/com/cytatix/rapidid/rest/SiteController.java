/*
 * REST endpoints under /api/sites list, look up, summarize, create, rename and delete sites. The
 * read endpoints return stored Site entities directly rather than beans. create and replaceSite
 * both end in saveSite, which rejects double-spaced names, fills in the uuid and modified time,
 * persists and logs. The changed listing finds sites through the zones of modules changed in the
 * session, and delete is refused while the command invoker holds unsaved changes.
 */
package com.cytatix.rapidid.rest;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.cytatix.rapidid.bean.SiteBean;
import com.cytatix.rapidid.bean.SiteSummary;
import com.cytatix.rapidid.bean.Summary;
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
@RequestMapping({"/api"})
public class SiteController
{
   private static final Logger logger = LoggerFactory.getLogger(SiteController.class);
   // Appended to the class-level /api prefix, so every mapping here lives under /api/sites.
   private final String endPoint = "/sites";
   // Repositories are field-injected by Spring here, rather than passed to a constructor.
   @Autowired
   SiteRepository siteRepository;
   @Autowired
   ZoneRepository zoneRepository;
   @Autowired
   ModuleRepository moduleRepository;
   @Autowired
   ConnectionRepository connectionRepository;
   @Autowired
   RackRepository rackRepository;

   // Returns every stored site entity, with 200 even when there are none.
   @GetMapping(endPoint)
   public ResponseEntity<?> getSites()
   {
      List<Site> sites = (List<Site>) siteRepository.findAll();
      return ResponseEntity.ok(sites);
   }

   // Maps each changed module to its zone and each zone to its site, removing duplicates in a set
   // at both steps, so two modules in one zone yield one site. No changed modules leaves the zone
   // set empty and gives 404 with an empty array.
   @GetMapping(endPoint + "/changed")
   public ResponseEntity<?> getSiteChanged()
   {
      Set<Site> sites = new HashSet<>();
      List<Module> modules = SessionContext.getSessionContext().getSessionUtil().getChangedModules();
      Set<ZoneEntity> zones = new HashSet<>();
      for(Module m : modules)
      {
         zones.add(m.getZone());
      }
      if(zones.isEmpty())
      {
         return new ResponseEntity<>(sites, HttpStatus.NOT_FOUND);
      }
      for(ZoneEntity z : zones)
      {
         sites.add(z.getSite());
      }
      return ResponseEntity.ok(sites);
   }

   // An unknown id gives 404. include=summary counts zones, racks, modules and connections across
   // the site's zones, any other non-empty include gives 400, and no include returns the entity
   // itself.
   @GetMapping(endPoint + "/{id}")
   public ResponseEntity<?> getSite(@PathVariable("id") Long id,
                                    @RequestParam(required = false, name = "include") String include)
   {
      Optional<Site> optional = siteRepository.findById(id);
      Site site = null;
      if(optional.isPresent())
      {
         site = optional.get();
      }

      if(site == null)
      {
         return new ResponseEntity<>("{}", HttpStatus.NOT_FOUND);
      }
      if(include != null && !include.isEmpty())
      {
         if(include.equals("summary"))
         {
            List<ZoneEntity> zones = zoneRepository.findAllBySite(site);
            Summary summary = new Summary();
            // Every count starts at zero, so a site without zones still gets a complete summary of
            // zeros.
            summary.setNumModules(0L);
            summary.setNumZones(0L);
            summary.setNumRacks(0L);
            summary.setNumConnections(0L);
            SiteSummary siteSummary = new SiteSummary();
            if(zones != null && !zones.isEmpty())
            {
               List<Module> modules = new ArrayList<>();
               List<Rack> racks = new ArrayList<>();

               // Modules and racks are fetched with one query per zone. Example: two zones holding
               // 3 and 1 modules and 2 and 0 racks give numZones 2, numModules 4 and numRacks 2.
               for(ZoneEntity zone : zones)
               {
                  List<Module> mList = moduleRepository.findAllByZone(zone);
                  if(mList != null && !mList.isEmpty())
                  {
                     modules.addAll(mList);
                  }
                  List<Rack> rList = rackRepository.findAllByZone(zone);
                  if(rList != null && !rList.isEmpty())
                  {
                     racks.addAll(rList);
                  }

               }

               Long connectionCount = 0L;
               if(!modules.isEmpty())
               {
                  // One countByModule query per module, with the results summed into
                  // connectionCount.
                  for(Module module : modules)
                  {
                     connectionCount += connectionRepository.countByModule(module);
                  }
               }
               summary.setNumModules((long) modules.size());
               summary.setNumZones((long) zones.size());
               summary.setNumConnections(connectionCount);
               summary.setNumRacks((long) racks.size());
            }
            siteSummary.setId(site.getId());
            siteSummary.setName(site.getName());
            siteSummary.setSummary(summary);
            return ResponseEntity.ok(siteSummary);
         }
         else
         {
            return new ResponseEntity<String>("{}", HttpStatus.BAD_REQUEST);
         }
      }
      else
      {
         return ResponseEntity.ok(site);
      }
   }

   // Only the name is taken from the bean, and the new site gets a fresh uuid and equal created
   // and modified times. saveSite later stamps the modified time again.
   @PostMapping(endPoint)
   public ResponseEntity<?> create(@RequestBody SiteBean site)
   {
      Site newSite = new Site(site.getName());
      newSite.setUuid(UUID.randomUUID());
      newSite.setDateCreated(ZonedDateTime.now(ZoneId.of("GMT")));
      newSite.setDateModified(newSite.getDateCreated());
      return saveSite(newSite, site);
   }

   @DeleteMapping(endPoint + "/{id}")
   public ResponseEntity<?> delete(@PathVariable("id") Long id)
   {
      // Returns 400 while the command invoker holds unsaved changes. Otherwise it passes the site
      // to DeleteUtil.deleteSite with the flag true and returns an empty JSON object.
      if(Invoker.getInvoker().isDirty())
      {
         return new ResponseEntity<>("Session cache not saved", HttpStatus.BAD_REQUEST);
      }
      Optional<Site> optional = siteRepository.findById(id);
      if(optional.isEmpty())
      {
         return new ResponseEntity<String>("{}", HttpStatus.NOT_FOUND);
      }
      DeleteUtil deleteUtil = DeleteUtil.getInstance();
      Site site = optional.get();
      deleteUtil.deleteSite(site, true);
      return ResponseEntity.ok().body("{}");
   }

   @PatchMapping(endPoint + "/{id}")//this is a full replacement, should handle with a patch with just the field or use a GET and PUT
   public ResponseEntity<?> patch(@PathVariable("id") Long id, @RequestBody SiteBean site)
   {
      return replaceSite(id, site);
   }

   // Shared by PATCH and PUT. It overwrites the stored name with the body's name unconditionally,
   // whereas the rack handlers keep the stored name when the new one is blank.
   private ResponseEntity<?> replaceSite(@PathVariable("id") Long id, @RequestBody SiteBean site)
   {
      Optional<Site> optional = siteRepository.findById(id);
      if(optional.isEmpty())
      {
         return new ResponseEntity<>(site, HttpStatus.NOT_FOUND);
      }
      Site s = optional.get();
      s.setName(site.getName());
      return saveSite(s, site);
   }

   //this should be a full replacement.
   @PutMapping(endPoint + "/{id}")
   public ResponseEntity<?> put(@PathVariable("id") Long id, @RequestBody SiteBean site)
   {
      return replaceSite(id, site);
   }

   // Two consecutive spaces anywhere in a name cause rejection, so 'Main  Site' is refused while
   // 'Main Site' passes.
   String twoSpaces = "  ";

   private boolean isWithDoubleSpace(String name)
   {
      return name.contains(twoSpaces);
   }

   // A double-spaced name returns the unsaved site entity, not the bean, with 400. Otherwise it
   // persists the site, copies the id back into the bean, and logs Created or Updated according to
   // whether an id existed before save.
   private ResponseEntity<?> saveSite(Site site, SiteBean siteBean)
   {
      if(isWithDoubleSpace(site.getName()))
      {
         return new ResponseEntity<>(site, HttpStatus.BAD_REQUEST);
      }
      if(site.getUuid() == null)
      {
         site.setUuid(UUID.randomUUID());
      }
      site.setDateModified(ZonedDateTime.now(Clock.systemUTC()));
      Long id = site.getId();
      siteRepository.save(site);
      siteBean.setId(site.getId());
      SiteLog siteLog = new SiteLog(site.getId(), site.getName(), site.getUuid());
      if(id != null)
      {
         logger.info("Updated site: {}", JsonMapper.toJson(siteLog));
      }
      else
      {
         logger.info("Created site: {}", JsonMapper.toJson(siteLog));
      }
      return ResponseEntity.ok().body(siteBean);
   }

   // Snapshot logged as JSON, and NON_NULL omits any null field.
   @JsonInclude(JsonInclude.Include.NON_NULL)
   public record SiteLog(Long id, String name, UUID uuid) {}
}
