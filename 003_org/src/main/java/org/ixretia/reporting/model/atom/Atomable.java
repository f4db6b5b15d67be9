/*
 * Contract for beans that write themselves into an XMLBeans object as Atom and read themselves
 * back from one.
 */
package org.ixretia.reporting.model.atom;

import org.apache.xmlbeans.XmlObject;

public interface Atomable {

    public final static int FEED = 1;
    public final static int ENTRY = 2;


    public void toAtom(XmlObject xmlObject);

    public void toAtom(XmlObject xmlObject, AtomOptions options);

    public void fromAtom(Object xmlObject);
}
