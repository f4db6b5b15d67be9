/*
 * Collects design parameters in insertion order and returns them as a typed array.
 */
package org.ixretia.reporting.model;

import java.util.ArrayList;

import org.ixretia.reporting.RptdesignParameterBean;

public class RptdesignParametersBean {

    ArrayList parameters = new ArrayList();


    public void addParameter(RptdesignParameterBean parameter) {

        parameters.add(parameter);
    }

    public RptdesignParameterBean[] getParameters() {
        // Passing an array of exactly the right size makes toArray fill and return it, so each
        // call gives a new array; null entries are kept.
        return (RptdesignParameterBean[])parameters.toArray(new RptdesignParameterBean[parameters.size()]);
    }
}
