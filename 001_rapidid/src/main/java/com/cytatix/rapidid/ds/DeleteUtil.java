/*
 * Deletes the location hierarchy top-down, removing each child before its parent: a site removes
 * its zones, a zone removes its modules and then its racks, a rack removes its modules, and a
 * module removes its connections. When saveDeleted is true, each level writes or updates a
 * deleted-reference record carrying its parent's id, name and uuid. Each level also logs a JSON
 * summary captured before the row is deleted. Repositories come from the RepositoryManager
 * singleton, except the deleted-reference repository, which Spring injects; the constructed bean
 * also publishes itself through getInstance.
 */
package com.cytatix.rapidid.ds;

import com.cytatix.rapidid.context.DataContext;
import com.cytatix.rapidid.db.Connection;
import com.cytatix.rapidid.db.ConnectionRepository;
import com.cytatix.rapidid.db.DeletedReference;
import com.cytatix.rapidid.db.DeletedReferenceRepository;
import com.cytatix.rapidid.db.ModuleRepository;
import com.cytatix.rapidid.db.Rack;
import com.cytatix.rapidid.db.RackRepository;
import com.cytatix.rapidid.db.RepositoryManager;
import com.cytatix.rapidid.db.Site;
import com.cytatix.rapidid.db.SiteRepository;
import com.cytatix.rapidid.db.ZoneEntity;
import com.cytatix.rapidid.db.ZoneRepository;
import com.cytatix.rapidid.enums.ReferenceType;
import com.cytatix.rapidid.rest.ModuleController;
import com.cytatix.rapidid.rest.RackController;
import com.cytatix.rapidid.rest.SiteController;
import com.cytatix.rapidid.rest.ZoneController;
import com.cytatix.rapidid.util.JsonMapper;

import java.time.Clock;
import java.time.ZonedDateTime;
import java.util.List;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DeleteUtil {
    private static final Logger logger = LoggerFactory.getLogger(DeleteUtil.class);
    /**
     * These field initializers run when Spring builds the bean, so RepositoryManager must already
     * hold its repositories by then.
     */
    private final ModuleRepository moduleRepository = RepositoryManager.getRepositoryManager().getModuleRepository();
    private final ConnectionRepository connectionRepository = RepositoryManager.getRepositoryManager().getConnectionRepository();
    private final ZoneRepository zoneRepository = RepositoryManager.getRepositoryManager().getZoneRepository();
    private final SiteRepository siteRepository = RepositoryManager.getRepositoryManager().getSiteRepository();
    private final RackRepository rackRepository = RepositoryManager.getRepositoryManager().getRackRepository();
    private final DeletedReferenceRepository deletedReferenceRepository;
    /**
     * Static handle set by the constructor; getInstance returns null until Spring has created this
     * bean.
     */
    private static DeleteUtil instance = null;

    @Autowired
    private DeleteUtil(DeletedReferenceRepository deletedReferenceRepository) {
        this.deletedReferenceRepository = deletedReferenceRepository;
        instance = this;
    }

    public static DeleteUtil getInstance() {
        return instance;
    }

    /**
     * Loads the module's connections fresh into the entity, logs each one that has a non-empty
     * barcode, removes all of them, then records the tombstone if asked and deletes the module
     * itself.
     */
    public void deleteModule(com.cytatix.rapidid.db.Module module, boolean saveDeleted) {
        module.setConnections(connectionRepository.findAllByModule(module));
        for (Connection connection : module.getConnections()) {
            DataContext.ConnectionLog connectionLog = new DataContext.ConnectionLog(
                    connection.getId(),
                    connection.getFace(),
                    connection.getPortNumber(),
                    connection.getBarcode(),
                    connection.getcIndex(),
                    connection.getModule().getId(),
                    connection.getModule().getName());

            if (!connection.getBarcode().isEmpty())
                logger.info("Deleted Connection: {}", JsonMapper.toJson(connectionLog));
        }

        // Connections are removed before the module row they point to.
        connectionRepository.deleteByModule(module);

        if (saveDeleted) {
            ZoneEntity zone = module.getZone();
            saveDeletedReference(
                    module.getId(), module.getName(), ReferenceType.MODULE, module.getUuid(),
                    zone.getId(), zone.getName(), zone.getUuid());
        }
        // The log names the zone only for a module without a rack, and the rack otherwise; for
        // example, a module in a rack logs null zone fields along with the rack's id and name.
        ModuleController.ModuleLog moduleLog = new ModuleController.ModuleLog(
                module.getId(), module.getName(), module.getUuid(), module.getBarcode(),
                module.getRack() == null ? module.getZone().getId() : null,
                module.getRack() == null ? module.getZone().getName() : null,
                module.getRack() == null ? null : module.getRack().getId(),
                module.getRack() == null ? null : module.getRack().getName());
        moduleRepository.delete(module);
        logger.info("Deleted Module: {}", JsonMapper.toJson(moduleLog));
    }

    /**
     * Each module found in the rack goes through deleteModule with the same flag, so its
     * connections and tombstones are handled before the rack row is removed.
     */
    public void deleteRack(Rack rack, boolean saveDeleted) {
        List<com.cytatix.rapidid.db.Module> moduleList = moduleRepository.findAllByRack(rack);
        if (!moduleList.isEmpty()) {
            for (com.cytatix.rapidid.db.Module module : moduleList) {
                deleteModule(module, saveDeleted);
            }
        }

        if (saveDeleted) {
            ZoneEntity zone = rack.getZone();
            saveDeletedReference(
                    rack.getId(), rack.getName(), ReferenceType.RACK, rack.getUuid(),
                    zone.getId(), zone.getName(), zone.getUuid());
        }
        RackController.RackLog rackLog = new RackController.RackLog(
                rack.getId(), rack.getName(), rack.getUuid(), rack.getBarcode(), rack.getZone().getId(),
                rack.getZone().getName());
        rackRepository.delete(rack);
        logger.info("Deleted Rack: {}", JsonMapper.toJson(rackLog));
    }

    /**
     * The order is modules held directly by the zone first, then each rack with its remaining
     * modules, then the zone's own tombstone, whose parent is the site, and finally the zone row.
     */
    public void deleteZone(ZoneEntity zone, boolean saveDeleted) {
        List<com.cytatix.rapidid.db.Module> moduleList = moduleRepository.findAllByZone(zone);
        logger.debug("Deleting Zone : {}", zone.getName());
        if (!moduleList.isEmpty()) {
            for (com.cytatix.rapidid.db.Module module : moduleList) {
                deleteModule(module, saveDeleted);
            }
        }

        List<Rack> rackList = rackRepository.findAllByZone(zone);
        if (!rackList.isEmpty()) {
            for (Rack rack : rackList) {
                deleteRack(rack, saveDeleted);
            }
        }

        if (saveDeleted) {
            Site site = zone.getSite();
            saveDeletedReference(
                    zone.getId(), zone.getName(), ReferenceType.ZONE, zone.getUuid(),
                    site.getId(), site.getName(), site.getUuid());
        }
        ZoneController.ZoneLog zoneLog = new ZoneController.ZoneLog(zone.getId(), zone.getName(), zone.getUuid(), zone.getSite().getId(), zone.getSite().getName());
        zoneRepository.delete(zone);
        logger.info("Deleted Zone: {}", JsonMapper.toJson(zoneLog));
    }

    /**
     * Each zone is cascaded through deleteZone before the site row goes; the site's tombstone gets
     * null parent fields because no parent is passed for it.
     */
    public void deleteSite(Site site, boolean saveDeleted) {
        List<ZoneEntity> zoneList = zoneRepository.findAllBySite(site);

        if (!zoneList.isEmpty()) {
            for (ZoneEntity zone : zoneList) {
                deleteZone(zone, saveDeleted);
            }
        }

        if (saveDeleted) {
            saveDeletedReference(
                    site.getId(), site.getName(), ReferenceType.SITE, site.getUuid(),
                    null, null, null);
        }
        SiteController.SiteLog siteLog = new SiteController.SiteLog(site.getId(), site.getName(), site.getUuid());
        siteRepository.delete(site);
        logger.info("Deleted Site: {}", JsonMapper.toJson(siteLog));
    }

    /**
     * Upsert keyed by uuid: an existing record keeps its first reference id and uuid, while the
     * name, type, parent fields and timestamp are overwritten; deleting an item with the same uuid
     * twice therefore leaves one record, dated by the second call.
     */
    private void saveDeletedReference(
            Long id, String name, ReferenceType type, UUID uuid,
            Long parentId, String parentName, UUID parentUuid) {
        DeletedReference deletedReference = deletedReferenceRepository.findByRefenceUuid(uuid);
        if (deletedReference == null) {
            deletedReference = new DeletedReference();
            deletedReference.setReferenceId(id);
            deletedReference.setRefenceUuid(uuid);
        }
        deletedReference.setReferenceName(name);
        deletedReference.setReferenceType(type);
        // The current UTC time marks when this tombstone last changed.
        deletedReference.setDateModified(ZonedDateTime.now(Clock.systemUTC()));
        deletedReference.setParentId(parentId);
        deletedReference.setParentName(parentName);
        deletedReference.setParentUuid(parentUuid);
        deletedReferenceRepository.save(deletedReference);
    }
}
