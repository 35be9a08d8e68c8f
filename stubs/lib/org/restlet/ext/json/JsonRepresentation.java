// Stand-in for Restlet's org.restlet.ext.json.JsonRepresentation
// (Restlet is served by no registry): only what the ValteNor SDK calls, written from those calls.
package org.restlet.ext.json;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;
import org.restlet.data.MediaType;
import org.restlet.representation.Representation;

/** A JSON entity. */
public class JsonRepresentation extends Representation {

    /** Wraps a received entity; fails when there is none. */
    public JsonRepresentation(Representation representation) throws IOException {
        super(textOf(representation), MediaType.APPLICATION_JSON);
    }

    public JsonRepresentation(JSONObject jsonObject) {
        super(jsonObject.toString(), MediaType.APPLICATION_JSON);
    }

    /** Parses the text as one JSON object; anything else throws JSONException. */
    public JSONObject getJsonObject() throws JSONException {
        return new JSONObject(getText());
    }

    private static String textOf(Representation representation) throws IOException {
        if (representation == null || representation.getText() == null) {
            throw new IOException("No entity to read");
        }
        return representation.getText();
    }
}
