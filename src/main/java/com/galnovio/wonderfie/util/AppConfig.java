/*
 * Loads settings from the bundled assets config.ini and then config_custom.ini into one IniConfig,
 * created on first getInstance call and reused afterwards. Both files merge into the same
 * sections, so a key in the custom file replaces the base value. A missing file is only printed
 * and skipped.
 */
package com.galnovio.wonderfie.util;

import com.galnovio.wonderfie.WFApp;

import java.io.IOException;
import java.util.Properties;

public final class AppConfig {
	private IniConfig iniConfig;
	private static AppConfig instance = null;
	
	private AppConfig() {
		this.iniConfig = new IniConfig();
		try {
            this.iniConfig.load(WFApp.a().getAssets().open("config.ini"));
        } catch (IOException e) {
            e.printStackTrace();
        }
		try {
            this.iniConfig.load(WFApp.a().getAssets().open("config_custom.ini"));
        } catch (IOException e) {
            e.printStackTrace();
        }
	}
	
	public static AppConfig getInstance() {
		if (instance == null) {
			instance = new AppConfig();
		}
		return instance;
	}
	
	public final String getString(String section, String name) {
		if (this.iniConfig == null) {
			return "";
		}
		String v = this.iniConfig.getValue(section, name);
		// A missing section or key gives "" rather than null.
		return v == null ? "" : v;
	}
	
	public final Properties getSection(String section) {
		if (this.iniConfig == null) {
			return null;
		}
		return this.iniConfig.getSection(section);
	}
	
}
