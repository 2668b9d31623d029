/*
 * At startup, as a Spring CommandLineRunner, gives every factory-default setting a stored row. It
 * inserts a default only where findByName finds nothing, so values already stored are kept. It
 * then maps the stored scanner types "usb" and "spp" to serial. Last, it loads all rows into the
 * Settings cache, so Settings getters return stored values only after this runner has finished.
 */
package com.cytatix.rapidid;

import com.cytatix.rapidid.db.Setting;
import com.cytatix.rapidid.db.SettingRepository;
import com.cytatix.rapidid.scanner.ScannerType;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.CommandLineRunner;
import org.springframework.stereotype.Component;

@Component
public class SettingsLoader implements CommandLineRunner {
  /**
   * Injected by Spring through the constructor and used for every lookup and insert in run.
   */
  private final SettingRepository settingRepository;

  @Autowired
  public SettingsLoader(SettingRepository settingRepository) {
    this.settingRepository = settingRepository;
  }
  @Override
  public void run(String... args) throws Exception {
    // Builds the defaults table before the lookups below, although getFactoryDefault would also
    // build it on demand.
    Settings.initFactoryDefault();
    // With no repository nothing is stored and the cache is never loaded, so, for example,
    // getLabelPrinter keeps returning an empty string.
    if(settingRepository == null) return;

    // Each block follows the same pattern. A stored languageCode of "de" is left as it is, while
    // an empty database gets the default row with an empty value.
    if(settingRepository.findByName("languageCode") == null) {
      settingRepository.save(Settings.getFactoryDefault("languageCode"));
    }
    if(settingRepository.findByName("ellipsizeMode") == null) {
      settingRepository.save(Settings.getFactoryDefault("ellipsizeMode"));
    }
    // The constant holds the same string as the defaults-table key, so the lookup name and the
    // inserted row match.
    if(settingRepository.findByName(Settings.LOCATION_DELIMITER) == null) {
      settingRepository.save(Settings.getFactoryDefault(Settings.LOCATION_DELIMITER));
    }
    if(settingRepository.findByName("initialPortNumber") == null) {
      settingRepository.save(Settings.getFactoryDefault("initialPortNumber"));
    }
    if(settingRepository.findByName(Settings.SCANNER_TYPE) == null) {
      settingRepository.save(Settings.getFactoryDefault(Settings.SCANNER_TYPE));
    }
    if(settingRepository.findByName("initialScanner") == null) {
      settingRepository.save(Settings.getFactoryDefault("initialScanner"));
    }
    if(settingRepository.findByName("isSoundOnSetting") == null) {
      settingRepository.save(Settings.getFactoryDefault("isSoundOnSetting"));
    }
    if(settingRepository.findByName("portNumberStepSize") == null) {
      settingRepository.save(Settings.getFactoryDefault("portNumberStepSize"));
    }
    if(settingRepository.findByName("newConnSound") == null) {
      settingRepository.save(Settings.getFactoryDefault("newConnSound"));
    }
    if(settingRepository.findByName("replaceConnSound") == null) {
      settingRepository.save(Settings.getFactoryDefault("replaceConnSound"));
    }
    if(settingRepository.findByName("sameConnSound") == null) {
      settingRepository.save(Settings.getFactoryDefault("sameConnSound"));
    }
    if(settingRepository.findByName("thirdPortCSound") == null) {
      settingRepository.save(Settings.getFactoryDefault("thirdPortCSound"));
    }
    if(settingRepository.findByName("undoCaptureCommandSound") == null) {
      settingRepository.save(Settings.getFactoryDefault("undoCaptureCommandSound"));
    }
    if(settingRepository.findByName("redoCaptureCommandSound") == null) {
      settingRepository.save(Settings.getFactoryDefault("redoCaptureCommandSound"));
    }
    if(settingRepository.findByName("matchRefSound") == null) {
      settingRepository.save(Settings.getFactoryDefault("matchRefSound"));
    }
    if(settingRepository.findByName("matchSameSound") == null) {
      settingRepository.save(Settings.getFactoryDefault("matchSameSound"));
    }
    if(settingRepository.findByName("matchDiffersSound") == null) {
      settingRepository.save(Settings.getFactoryDefault("matchDiffersSound"));
    }
    if(settingRepository.findByName("searchFoundSound") == null) {
      settingRepository.save(Settings.getFactoryDefault("searchFoundSound"));
    }
    if(settingRepository.findByName("searchNotFoundSound") == null) {
      settingRepository.save(Settings.getFactoryDefault("searchNotFoundSound"));
    }
    // The central address default is empty, so getCentralAddress returns "" until a user saves a
    // value.
    if(settingRepository.findByName(Settings.CENTRAL_ADDRESS) == null) {
      settingRepository.save(Settings.getFactoryDefault(Settings.CENTRAL_ADDRESS));
    }
    if(settingRepository.findByName(Settings.LABEL_PRINTER) == null) {
      settingRepository.save(Settings.getFactoryDefault(Settings.LABEL_PRINTER));
    }
    // stored scanner types "usb" and "spp" are mapped to serial
    Setting setting = settingRepository.findByName(Settings.SCANNER_TYPE);
    // A scannerType row is expected here because the block above inserts one when it is missing.
    // For example, a stored "usb" is rewritten to "serial" and saved, while "ble" is left
    // unchanged.
    if(setting.getValue().equals("usb") || setting.getValue().equals("spp")) {
      setting.setValue(ScannerType.serial.name());
      settingRepository.save(setting);
    }

    // Loading comes last so the cache holds the inserted defaults and the converted scanner type.
    Settings.loadSettings(settingRepository);
  }
}
