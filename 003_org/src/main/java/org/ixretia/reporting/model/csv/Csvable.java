package org.ixretia.reporting.model.csv;

import java.io.IOException;
import java.io.Writer;

public interface Csvable {
    /**
     * Write data into ouput strem as CSV.
     *
     * @param out output stream where this object will be serialized
     * @throws IOException
     */
    public void toCsv(Writer out) throws IOException;

    public void toCsv(Writer out, CsvOptions csvOptions) throws IOException;

}
