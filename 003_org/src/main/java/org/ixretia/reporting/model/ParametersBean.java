/*
 * Keeps string parameters in a map under their names with a prefix stripped, and writes them back
 * as a URL query string with the prefix added. fromAtom takes from a parameter array only the
 * names that start with the current prefix, and keys each one by the rest of the name. The prefix
 * must be set before fromAtom runs. toUrlParametersString reads the prefix again. The empty
 * ALL_PARAMETERS_PREFIX matches every name.
 */
package org.ixretia.reporting.model;

import com.ixretia.x2007.x01.reporting.ParameterDocument;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.ixretia.reporting.ReportingException;
import org.ixretia.reporting.localization.L10nCommons;

public class ParametersBean {
	
	private static final Log logger = LogFactory.getLog("org.ixretia.reporting.model.ParametersBean");
    
    public static final String ALL_PARAMETERS_PREFIX = "";
    public static final String REPORT_PARAMETER_PREFIX = "report.";
    public static final String EXECUTION_PARAMETER_PREFIX = "execution.";    
    public static final String RENDERING_PARAMETER_PREFIX = "rendering.";

    /**
     * parameters map
     */
    private HashMap map;

    /**
     * Empty by default. It then matches every name in fromAtom and adds nothing in URL output.
     */
    private String prefix = "";
    
    public ParametersBean(ParameterDocument.Parameter[] parameterArray,
    					String prefix)
    {
    	
        this();// call no-argument Constructor
        // Set before fromAtom, because fromAtom filters and strips by this prefix.
        this.prefix = prefix;
        fromAtom(parameterArray);
        
    }
    
    public ParametersBean() {
        this.map = new HashMap();
    }
    
    public ParametersBean(String prefix) {
		this();
		this.prefix = prefix;
	}

    /**
     * Replaces the contents but keeps this bean's own map. Later changes to the argument map do
     * not reach it.
     */
    public void setParameters(Map map) {
        this.map.clear();
        this.map.putAll(map);
    }
    
    public String getParameter(String name) {
        return (String)map.get(name);
    }        
    
    public void fromAtom(Object source) {
                
        if (source == null || !(source instanceof ParameterDocument.Parameter[])) {            
            throw new ReportingException (
                            new L10nCommons("ParametersBean.in").arg(source != null ? source.getClass().getName() : "unknown (null)"));                
        }
        
        String name;
        ParameterDocument.Parameter[] parameters = (ParameterDocument.Parameter[])source;
        for (int i = 0; i < parameters.length; i++) {
            name = parameters[i].getName();
            if (name != null && name.startsWith(prefix)) {                                
                // Example with prefix "report.": "report.size" with value "5" becomes key "size".
                // A name equal to the prefix becomes key "". When a name repeats, the later value
                // overwrites the earlier one.
                map.put(name.substring(prefix.length(), name.length()),
                        parameters[i].getStringValue());
            }
        }        
    }


    /**
     * Returns the live map, not a copy. Callers can change these parameters through it.
     */
    public HashMap getMap() {
        return map;
    }

    public String[] getParameterNames() {
        return (String[])map.keySet().toArray(new String[map.size()]);
    }

    public void addParameter(String name, String value) {
        if (name != null) {
            map.put(name, value);
        }
    }
    
    public void removeParameter(String name) {
        if (name != null) {
            map.remove(name);
        }
    }

    
    public String toUrlParametersString() {
        
        String[] keys = (String[])map.keySet().toArray(new String[map.size()]);
        StringBuffer result = new StringBuffer("");
        if (keys != null && keys.length > 0) {
                        
        	String name;
        	String value;
            for (int i = 0; i < keys.length; i++) {
            		
	            // Special case for output alt parameter			                	            
	            if (RENDERING_PARAMETER_PREFIX.equals(prefix) && "alt".equals(keys[i])) {
	            	name = keys[i];
	            } else {
	            	name = prefix + keys[i];
	            }
	            
	            try {
	                // Names and values are encoded as UTF-8 form data, so a space becomes '+'. If
	                // a name fails to encode, the whole entry is skipped, including its value and
	                // the '&' after it.
	                result.append (URLEncoder.encode(name, "utf-8"));
                } catch (UnsupportedEncodingException e) {
                    logger.error("Unable to serialize parameter name: " + name);                    
                    continue;
                }
                
                value = (String)map.get(keys[i]);
                // A null value writes the bare name with no '='.
                if (value != null) {
                	result.append("=");
		            try {
		                result.append (URLEncoder.encode(value, "utf-8"));                
	                } catch (UnsupportedEncodingException e) {
	                    logger.error("Unable to serialize parameter value: " + value);
	                }
                }
                // Example: prefix "report.", keys a="1" and b="x y" give
                // "report.a=1&report.b=x+y", in map order.
                if (i + 1 < keys.length) {
                    result.append("&");
                }
            }
        }        
        return result.toString();
    }

	public void setPrefix(String prefix) {
		this.prefix = prefix;
	}
}
