/*
 * Declares JSON conversion using either default or caller-supplied JsonOptions.
 */
package org.ixretia.reporting.model.json;

import org.json.JSONObject;

public interface Jsonable {
    public JSONObject toJson();

    public JSONObject toJson(JsonOptions jsonOptions);
}
