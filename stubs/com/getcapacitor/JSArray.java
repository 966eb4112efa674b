/* Stand-in for the Capacitor bridge: a JSON array that can be read as a list. */
package com.getcapacitor;

import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONException;

public class JSArray extends JSONArray {

    public JSArray() {}

    public JSArray(String json) throws JSONException {
        super(json);
    }

    @SuppressWarnings("unchecked")
    public <E> List<E> toList() throws JSONException {
        List<E> liste = new ArrayList<>();
        for (int i = 0; i < length(); i++) {
            liste.add((E) get(i));
        }
        return liste;
    }
}
