/*
 * Splits a flat parameter array into named groups. Each parameter named
 * report.parameterGroup.<group>.<name> puts <group> into a map. The map value is a ParametersBean
 * holding that group's parameters with the group prefix stripped. Groups can also be added
 * directly, listed and fetched by name. toUrlParametersString joins the groups' URL strings with
 * '&'. The map is a raw HashMap, so the order of group names and of URL output is not fixed.
 */
package org.ixretia.reporting.model;

import com.ixretia.x2007.x01.reporting.ParameterDocument;

import java.util.HashMap;

import org.ixretia.reporting.ReportingException;
import org.ixretia.reporting.localization.L10nCommons;

public class ParameterGroupsBean {

    public static final String REPORT_PARAMETER_GROUP_PREFIX = "report.parameterGroup.";  

    /**
     * report parameter groups map keyed by groupName
     */
    private HashMap map;

    /**
     * Constructs report parameter groups via parameters atom object.
     * @param parameterArray - input parameters as atom object.
     */
    public ParameterGroupsBean(ParameterDocument.Parameter[] parameterArray) {
    	
        // Creates the map before fromAtom fills it.
        this();// call no-argument Constructor
        fromAtom(parameterArray);
        
    }


    /**
     * Default constructor with initialization for map attribute only.
     */
    public ParameterGroupsBean() {
        this.map = new HashMap();
    }

    /**
     * @return a copy of the internal map field.
     */
    public HashMap getMap() {
        // Shallow clone: the map is new, but the ParametersBean values are shared. A change made
        // to a group through the copy therefore shows in this bean.
        return (HashMap)map.clone();
    }

    public void fromAtom(Object source) {
        
        // Null, or any type other than a Parameter array, raises ReportingException naming the
        // class found.
        if (source == null || ! (source instanceof ParameterDocument.Parameter[])) {            
            throw new ReportingException (
                            new L10nCommons("ParameterGroupsBean.unable").arg(source != null ? source.getClass().getName() : "unknown (null)" ));                
        }
        
        ParametersBean parametersBean = null;
        
        ParameterDocument.Parameter[] parameterGroups = (ParameterDocument.Parameter[])source;
        String groupName;
        for (int i = 0; i < parameterGroups.length; i++) {
            groupName = parameterGroups[i].getName();
            if (groupName.startsWith(REPORT_PARAMETER_GROUP_PREFIX)) {
                // The name reads "report.parameterGroup.<group>.<parameter>".
                groupName = groupName.substring(REPORT_PARAMETER_GROUP_PREFIX.length()).split("\\.")[0];
                // Example: "report.parameterGroup.filters.year" gives group "filters". A name with
                // nothing after the prefix gives group "".
                parametersBean = (ParametersBean)map.get(groupName);
                // The first parameter of a group creates it with all of the group's parameters;
                // later ones are skipped.
                if (parametersBean == null) {
                    // The new ParametersBean scans the whole array again for this group's prefix.
                    // That is why one entry per group is enough.
                    map.put(groupName, 
                            new ParametersBean(parameterGroups, REPORT_PARAMETER_GROUP_PREFIX + groupName + "."));
                }
            }            
        }
        
    }
    
    public String[] getGroupNames() {
        return (String[])map.keySet().toArray(new String[map.size()]);
    }
    
    
    public ParametersBean getGroupParameters(String groupName) {
        return (ParametersBean)map.get(groupName);
    }
    
    public void addGroup(String name, ParametersBean parameters) {
        if (name != null) {
            // Replaces the given bean's prefix so that its URL output carries the group prefix. A
            // null name is ignored. A null bean with a non-null name throws NullPointerException.
            parameters.setPrefix(REPORT_PARAMETER_GROUP_PREFIX + name + ".");
            map.put(name, parameters);
        }
    }
    
    public String toUrlParametersString() {
        
        String[] keys = (String[])map.keySet().toArray(new String[map.size()]);
        StringBuffer result = new StringBuffer("");
        if (keys != null && keys.length > 0) {
                        
            for (int i = 0; i < keys.length; i++) {
                result.append (    
                         ((ParametersBean)map.get(keys[i])).toUrlParametersString());
                // '&' goes only between groups. An empty map yields "".
                if (i + 1 < keys.length) {
                    result.append("&");
                }
            }
        }        
        return result.toString();
    }
}
