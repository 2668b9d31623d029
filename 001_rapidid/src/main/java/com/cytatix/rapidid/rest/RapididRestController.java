/*
 * Serves two read-only GET endpoints. One returns MDM data for a module by delegating to the
 * shared SessionContext singleton, optionally narrowed to one face. The other returns the
 * configured version and build number, built once into a static AppVersion and reused on every
 * later call.
 */
package com.cytatix.rapidid.rest;

import com.cytatix.rapidid.bean.MdmData;
import com.cytatix.rapidid.context.SessionContext;
import com.cytatix.rapidid.db.ModuleRepository;
import com.cytatix.rapidid.db.ZoneRepository;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class RapididRestController {
    @Autowired
    ZoneRepository zoneRepository;
    @Autowired
    ModuleRepository moduleRepository;
    private static final Logger logger = LoggerFactory.getLogger(RapididRestController.class);
    /**
     * Static cache shared by every instance of this controller; it is filled lazily by getVersion
     * and then returned unchanged.
     */
    private static AppVersion appVersion=null;

    /**
     * Both values come from configuration properties; because the placeholders have no default,
     * Spring fails to create the bean if either key is missing.
     */
    @Value("${rapididpc.version}")
    private String version;

    @Value("${timestamp}")
    private String buildNumber;


    @GetMapping("/api/mdm/{moduleId}")
    public List<MdmData> getMdmByFace(@PathVariable("moduleId") Long moduleId, @RequestParam(required = false, name = "face") Integer face) {

        // A request with no face query parameter leaves face null and uses the module-wide
        // overload: /api/mdm/7 calls buildMDM(7), while /api/mdm/7?face=2 calls buildMDM(7, 2).
        if (face == null) {
            return SessionContext.getSessionContext().buildMDM(moduleId);
        } else {
            return SessionContext.getSessionContext().buildMDM(moduleId, face);
        }
    }

    @GetMapping("/api/version")
    public synchronized AppVersion getVersion(){
        // Only build it once; the version does not change at runtime.
        if(appVersion==null){
            appVersion = new AppVersion();
            appVersion.setVersion(version);
            appVersion.setBuildNumber(buildNumber);
        }
        return appVersion;
    }

    /**
     * Serialized to JSON through its getters as an object with version and buildNumber fields.
     */
    private class AppVersion{
        private String version;
        private String buildNumber;

        public String getVersion() {
            return version;
        }

        public void setVersion(String version) {
            this.version = version;
        }

        public String getBuildNumber() {
            return buildNumber;
        }

        public void setBuildNumber(String buildNumber) {
            this.buildNumber = buildNumber;
        }
    }


}
