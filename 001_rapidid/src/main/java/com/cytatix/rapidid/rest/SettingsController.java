/*
 * Serves a REST API under /api/settings for reading and changing named settings stored through
 * SettingRepository. Writes to a single setting go through updateSetting. These are PUT, PATCH by
 * name and the per-name factory reset. updateSetting checks that the name exists, validates the
 * value with isDataValid, applies scanner and label-printer side effects, saves, and reloads the
 * Settings cache. The bulk PATCH validates every entry before writing any of them, so one bad
 * entry rejects the whole batch with nothing saved.
 */
package com.cytatix.rapidid.rest;

import com.cytatix.rapidid.Settings;
import com.cytatix.rapidid.bean.SettingBean;
import com.cytatix.rapidid.config.AppConfig;
import com.cytatix.rapidid.db.Setting;
import com.cytatix.rapidid.db.SettingRepository;
import com.cytatix.rapidid.scanner.ScannerManager;
import com.cytatix.rapidid.scanner.ScannerType;
import com.cytatix.rapidid.sounds.SoundKeys;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api")
public class SettingsController {
	private static final Logger logger = LoggerFactory.getLogger(SettingsController.class);
	/**
	 * A final String set from a literal is a compile-time constant, which is what lets the mapping
	 * annotations below build paths from it.
	 */
	private final String endPoint = "/settings";

	@Autowired
	SettingRepository settingRepository;
	/**
	 * Names of settings whose value must equal the name of a SoundKeys constant, as checked in
	 * isDataValid.
	 */
	private static final List<String> soundSettings = Arrays.asList("newConnSound", "replaceConnSound", "sameConnSound", "thirdPortCSound", "undoCaptureCommandSound", "redoCaptureCommandSound", "matchRefSound", "matchSameSound", "matchDiffersSound", "searchFoundSound", "searchNotFoundSound");
	private static final List<String> ellipsizeMode = Arrays.asList("head", "middle", "tail", "clip");
	/**
	 * The empty string is accepted here as a valid languageCode.
	 */
	private static final List<String> languages = Arrays.asList("", "en", "zh", "fr", "de", "ja", "ko", "pt", "ru", "es");
	/**
	 * A locationDelimiter must be exactly one character found in this string. Digits are absent,
	 * so "5" is rejected while "/" passes.
	 */
	private static final String delimeters = " !\\\"#$%&'()*+,-./:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ[\\\\]^_`abcdefghijklmnopqrstuvwxyz{|}~";

	@GetMapping(endPoint)
	public List<SettingBean> getSettings() {
		// Reloads the cache from the repository first, so the list reflects what is stored rather
		// than a stale copy.
		Settings.loadSettings(settingRepository);
		List<SettingBean> beans = new ArrayList<>();
		for (Setting setting : Settings.getSettings()) {
			SettingBean bean = new SettingBean();
			bean.setName(setting.getName());
			bean.setValue(setting.getValue());
			beans.add(bean);
		}

		return beans;
	}

	@GetMapping(endPoint + "/{name}")
	public ResponseEntity<?> getSetting(@PathVariable(value = "name") String name) {
		SettingBean bean = new SettingBean();
		// Reads straight from the repository; an unknown name yields 404 with an empty bean.
		Setting s = settingRepository.findByName(name);
		if (s == null) {
			return new ResponseEntity<>(bean, HttpStatus.NOT_FOUND);
		}
		bean.setValue(s.getValue());
		bean.setName(s.getName());
		return ResponseEntity.ok(bean);
	}

	@PutMapping(endPoint + "/{name}/factoryDefault")
	public ResponseEntity<?> put(@PathVariable(value = "name") String name) {
		// Switching the initial scanner back to its default first drops any device connected under
		// the current one.
		if (name.equals("initialScanner")) {
			// disconnect the connected device
			ScannerManager.getInstance().getBarcodeScanner().disconnectConnectedDevice();
		}
		return updateSetting(name, Settings.getFactoryDefault(name).getValue());
	}

	@PutMapping(endPoint + "/{name}")
	public ResponseEntity<?> put(@PathVariable(value = "name") String name, @RequestBody SettingBean setting) {
		return updateSetting(name, setting.getValue());
	}

	@PatchMapping(endPoint + "/{name}")
	public ResponseEntity<?> patchByName(@PathVariable(value = "name") String name,
	                                     @RequestBody SettingBean setting) {
		return updateSetting(name, setting.getValue());
	}

	@PatchMapping(endPoint)
	public ResponseEntity<?> patch(@RequestBody List<SettingBean> settings) {
		// First pass only checks: an unknown name or an invalid value returns 400 with the
		// offending bean before anything is saved.
		for (SettingBean bean : settings) {
			Setting setting = settingRepository.findByName(bean.getName());
			if (setting != null) {
				if (!isDataValid(bean.getName(), bean.getValue())) {
					return new ResponseEntity<>(bean, HttpStatus.BAD_REQUEST);
				}
			} else {
				return new ResponseEntity<>(bean, HttpStatus.BAD_REQUEST);
			}
		}

		// Second pass writes. Each lookup is non-null because the first pass already rejected
		// unknown names.
		for (SettingBean bean : settings) {
			Setting setting = settingRepository.findByName(bean.getName());
			// The stored value is compared before setValue overwrites it, so the scanner is
			// switched only on a real change.
			if (bean.getName().equals("scannerType") && !setting.getValue().equals(bean.getValue())) {
				ScannerManager.getInstance().setScannerType(ScannerType.valueOf(bean.getValue()));
			}
			setting.setValue(bean.getValue());

			settingRepository.save(setting);
			if (bean.getName().equals("labelPrinter")) {
				// labelPrinter setting has changed, update the selected printer
				PrinterController.getInstance().setSelected(bean.getValue());
			}
		}
		// Reloads the settings cache so later reads through Settings see the new values.
		Settings.loadSettings(settingRepository);
		return ResponseEntity.ok(settings);
	}

	@PutMapping(endPoint + "/factoryDefault")
	public ResponseEntity<?> setFactoryDefault() {
		logger.info("Restoring factory default");
		
		// disconnect the connected device
		ScannerManager.getInstance().getBarcodeScanner().disconnectConnectedDevice();
		
		String configPath = AppConfig.getAppConfig().getConfigDirectory();
		File file = FileUtils.getFile(configPath + "/selected_pra_attributes.json");
		if (file.exists()) {
			// A failed delete is only logged; the reset still continues.
			if (!file.delete()) logger.error("Unable to delete the selected PRA attributes config file");
		}
		
		// Each updateSetting call reloads the cache, and its response is ignored, so a default
		// that fails validation is skipped without stopping the loop.
		Set<String> keys = Settings.getFactoryDefaults().keySet();
		for (String k : keys) {
			updateSetting(k, Settings.getFactoryDefault(k).getValue());
		}
		return ResponseEntity.ok(this.getSettings());
	}

	/**
	 * Order matters. The scanner-type comparison must read the old value before it is overwritten,
	 * and the cache reload after save makes Settings readers see the new value. An unknown name
	 * returns 404 and an invalid value 400, both with an empty bean.
	 */
	private ResponseEntity<?> updateSetting(String name, String value) {
		Setting s = settingRepository.findByName(name);
		SettingBean bean = new SettingBean();
		if (s == null) {
			return new ResponseEntity<>(bean, HttpStatus.NOT_FOUND);
		}
		if (!isDataValid(name, value)) {
			return new ResponseEntity<>(bean, HttpStatus.BAD_REQUEST);
		}
		if (name.equals("scannerType") && !s.getValue().equals(value)) {
			// when scanner changed
			ScannerManager.getInstance().setScannerType(ScannerType.valueOf(value));
		}
		s.setValue(value);

		settingRepository.save(s);

		bean.setValue(value);
		bean.setName(name);
		Settings.loadSettings(settingRepository);

		if (name.equals("labelPrinter")) {
			// labelPrinter setting has changed, update the selected printer
			PrinterController.getInstance().setSelected(value);
		}
		return ResponseEntity.ok(bean);
	}

	/**
	 * Names with no rule below are always valid. Integer.parseInt throws NumberFormatException on
	 * non-numeric input instead of returning false. For example, initialPortNumber accepts "0" but
	 * rejects "1000", and portNumberStepSize rejects "0".
	 */
	private boolean isDataValid(String name, String value) {
		if (name.equals("ellipsizeMode")) {
			return ellipsizeMode.contains(value);
		} else if (name.equals("initialPortNumber")) {
			Integer initValue = Integer.parseInt(value);
			if ((initValue < 0) || (initValue > 999)) {
				return false;
			} else {
				return true;
			}
		} else if (name.equals("portNumberStepSize")) {
			Integer initValue = Integer.parseInt(value);
			if ((initValue < 1) || (initValue > 999)) {
				return false;
			} else {
				return true;
			}
		} else if (soundSettings.contains(name)) {
			List<String> sounds = new ArrayList<>();
			for (int i = 0; i < SoundKeys.values().length; i++) {
				sounds.add(SoundKeys.values()[i].name());
			}
			return sounds.contains(value);
		} else if (name.equals("languageCode")) {
			if (value.equals("")) {
				return true;
			}
			return languages.contains(value);
		} else if (name.equals("locationDelimiter")) {
			if (value.length() != 1) {
				return false;
			}
			return delimeters.contains(value);
		} else if (name.equals("isSoundOnSetting")) {
			// Only the exact lowercase strings pass, so "TRUE" is rejected.
			if (!value.equals("true") && !value.equals("false")) {
				return false;
			}
			return true;
		} else if (name.equals("scannerType")) {
			// ScannerType.valueOf throws IllegalArgumentException for an unknown name; of the
			// known types only ble and serial are accepted.
			if ((ScannerType.valueOf(value) == ScannerType.ble) || (ScannerType.valueOf(value) == ScannerType.serial))
				return true;
			else
				return false;
		}

		return true;
	}
	
}
