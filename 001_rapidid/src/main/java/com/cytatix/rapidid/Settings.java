/*
 * Keeps application settings in two static maps: a fixed table of factory defaults built once by
 * initFactoryDefault, and a cache of stored rows keyed by name that loadSettings fills from a
 * SettingRepository. The getters read the cache. saveSettings writes through the repository held
 * by RepositoryManager and then reloads the cache. Values such as the central address can be read
 * only after loadSettings has run, while getFactoryDefault builds the defaults table on demand.
 */
package com.cytatix.rapidid;

import com.cytatix.rapidid.db.RepositoryManager;
import com.cytatix.rapidid.db.Setting;
import com.cytatix.rapidid.db.SettingRepository;
import com.cytatix.rapidid.scanner.ScannerType;
import com.cytatix.rapidid.sounds.SoundKeys;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Settings {
  private static final Logger logger = LoggerFactory.getLogger(Settings.class);

  public static final String LOCATION_DELIMITER = "locationDelimiter";
  public static final String SCANNER_TYPE = "scannerType";
  public static final String DEFAULT_LOCATION_DELIMITER = "-";
  public static final String CENTRAL_ADDRESS = "centralAddress";
  public static final String LABEL_PRINTER = "labelPrinter";

  // factory default settings
  private static Map<String, Setting> factoryDefault = new HashMap<String, Setting>();

  // settings loaded from the database, by name
  private static Map<String, Setting> settings = new HashMap<>();
  /**
   * initFactoryDefault sets the first flag so the defaults table is built only once; loadSettings
   * sets the second after its first fill.
   */
  private static boolean settingsInitialized = false;
  private static boolean isSettingsLoaded = false;

  /**
   * Falls back to "-" when no locationDelimiter row is cached, for example before loadSettings has
   * run.
   */
  public static String getlocationDelimiter() {
    if (settings.get(LOCATION_DELIMITER) != null) {
      return settings.get(LOCATION_DELIMITER).getValue();
    }
    return DEFAULT_LOCATION_DELIMITER;
  }

  /**
   * Reads the cached row directly, so it depends on loadSettings having cached a row named
   * centralAddress.
   */
  public static String getCentralAddress() {
    return settings.get(CENTRAL_ADDRESS).getValue();
  }

  /**
   * Returns an empty string until the first load, then reads the cached labelPrinter row.
   */
  public static String getLabelPrinter() {
    if(!isSettingsLoaded) return "";
    return settings.get(LABEL_PRINTER).getValue();
  }

  /**
   * Returns a snapshot list from Stream.toList, in HashMap iteration order, so the order is not
   * fixed.
   */
  public static List<Setting> getSettings() {
    return settings.values().stream().toList();
  }
  /**
   * Each row is put under its name, and a later row with the same name replaces an earlier one;
   * the map is never cleared, so names no longer in the repository keep their earlier cached
   * value.
   */
  public static void loadSettings(SettingRepository settingRepository) {
    List<Setting> settingList = (ArrayList<Setting>)settingRepository.findAll();
    for(Setting setting : settingList) {
      settings.put(setting.getName(), setting);
    }
    isSettingsLoaded = true;
  }
  /**
   * Persists first and reloads afterwards, so the cache reflects what the repository returns after
   * the save.
   */
  public static void saveSettings(List<Setting> settingList) {
    RepositoryManager.getRepositoryManager().getSettingRepository().saveAll(settingList);
    loadSettings(RepositoryManager.getRepositoryManager().getSettingRepository());
  }

  /**
   * Later calls return at once; the flag is set only after every default has been put.
   */
  public static void initFactoryDefault() {
    if(settingsInitialized) return;
    logger.info("Initializing factory defaults ...");
    factoryDefault.put("languageCode", new Setting("languageCode", ""));
    factoryDefault.put("ellipsizeMode", new Setting("ellipsizeMode", "tail"));
    factoryDefault.put("locationDelimiter", new Setting("locationDelimiter", "-"));
    factoryDefault.put("initialPortNumber", new Setting("initialPortNumber", "1"));
    factoryDefault.put("scannerType", new Setting("scannerType", ScannerType.ble.name()));
    factoryDefault.put("initialScanner", new Setting("initialScanner", ""));
    factoryDefault.put("isSoundOnSetting", new Setting("isSoundOnSetting", "true"));
    factoryDefault.put("portNumberStepSize", new Setting("portNumberStepSize", "1"));

    factoryDefault.put("newConnSound", new Setting("newConnSound", SoundKeys.BLIP.name()));
    factoryDefault.put("replaceConnSound", new Setting("replaceConnSound", SoundKeys.BUZZ.name()));
    factoryDefault.put("sameConnSound", new Setting("sameConnSound", SoundKeys.BEEP.name()));
    factoryDefault.put("thirdPortCSound", new Setting("thirdPortCSound", SoundKeys.HAZARD.name()));
    factoryDefault.put("undoCaptureCommandSound", new Setting("undoCaptureCommandSound", SoundKeys.BLIP.name()));
    factoryDefault.put("redoCaptureCommandSound", new Setting("redoCaptureCommandSound", SoundKeys.BLIP.name()));
    factoryDefault.put("matchRefSound", new Setting("matchRefSound", SoundKeys.BLIP.name()));
    factoryDefault.put("matchSameSound", new Setting("matchSameSound", SoundKeys.BEEP.name()));
    factoryDefault.put("matchDiffersSound", new Setting("matchDiffersSound", SoundKeys.BUZZ.name()));
    factoryDefault.put("searchFoundSound", new Setting("searchFoundSound", SoundKeys.BEEP.name()));
    factoryDefault.put("searchNotFoundSound", new Setting("searchNotFoundSound", SoundKeys.BUZZ.name()));
    factoryDefault.put("centralAddress", new Setting("centralAddress", ""));
    factoryDefault.put("labelPrinter", new Setting("labelPrinter", ""));
    settingsInitialized = true;
    logger.info("Factory defaults are initialized ...");

  }

  /**
   * Returns null for a name that has no default entry.
   */
  public static Setting getFactoryDefault(String settingName) {
    if(!settingsInitialized) {
      initFactoryDefault();
    }
    return factoryDefault.get(settingName);
  }

  /**
   * Hands out the live map, so a caller's changes show up in later getFactoryDefault results.
   */
  public static Map<String, Setting> getFactoryDefaults() {
    return factoryDefault;
  }

}
