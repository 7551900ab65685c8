/*
 * Parses INI-style text into a map from section name to Properties. Repeated load calls merge into
 * the same map, and a later key replaces an earlier one in the same section.
 */
package com.galnovio.wonderfie.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Properties;

public final class IniConfig {
	
	private transient String currentSection;
	private transient Properties currentProperties;
	
    protected HashMap<String, Properties> sections = new HashMap<String, Properties>();

    private void parse(BufferedReader p_reader) throws IOException {
    	
        String line = null;
        while ((line = p_reader.readLine()) != null) {
            line = line.trim();
            // A trimmed line in brackets opens or reopens a section. Reusing the existing
            // Properties lets a second stream add to it.
            if (line.matches("\\[.*\\]")) {
                currentSection = line.replaceFirst("\\[(.*)\\]", "$1");
                
                if (sections.containsKey(currentSection)) {
                	currentProperties = sections.get(currentSection);
                } else {
                	currentProperties = new Properties();
                }
                sections.put(currentSection, currentProperties);
            } else {
                // currentProperties carries over between load calls, so key lines at the top of a
                // later stream go into the previous stream's last section. Before any header they
                // are dropped. The split is at the first '=', so "a=b=c" gives name "a" and value
                // "b=c".
                if (line.matches(".*=.*") && currentProperties != null) {
                    int i = line.indexOf('=');
                    String name = line.substring(0, i);
                    String value = line.substring(i + 1);
                    currentProperties.setProperty(name, value);
                }
            }
        }
    }

    public final String getValue(String section, String key) {
    	Properties p = sections.get(section);
    	if (p == null) {
    		return null;
    	}
    	
        return p.getProperty(key);
    }
    
    public final Properties getSection(String section) {
    	return sections.get(section);
    }
    
    public final void load(InputStream p_textStream) throws IOException {
        BufferedReader _reader = new BufferedReader(new InputStreamReader(p_textStream));
        // The stream is closed through the reader only after a full successful parse.
        parse(_reader);
        _reader.close();
    }
}
