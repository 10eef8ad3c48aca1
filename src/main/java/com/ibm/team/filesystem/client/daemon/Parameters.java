/*
 * Maps each key to its values in the order they were put; a key appears only once a value has been
 * added for it.
 */
package com.ibm.team.filesystem.client.daemon;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Parameters {
    protected Map<String, List<String>> parameters;

    public Parameters() {
        parameters = new HashMap<String, List<String>>();
    }

    public void put(String key, String value) {
        List<String> values = parameters.get(key);
        if (values == null) {
            // The list is created together with the key's first value, starting with room for two
            // values.
            values = new ArrayList<String>(2);
            parameters.put(key, values);
        }
        values.add(value);
    }

    public Set<String> keySet() {
        return parameters.keySet();
    }

    public List<String> getValues(String key) {
        List<String> l = parameters.get(key);
        if (l == null) {
            // A missing key gives an immutable empty list, while a present key gives the stored
            // list itself.
            return Collections.emptyList();
        }
        return l;
    }

    public String getFirstValue(String key) {
        List<String> l = parameters.get(key);
        if (l == null) {
            return null;
        }
        // A list is stored only once put adds to it, so index 0 holds the first value put for the
        // key.
        return l.get(0);
    }
    
}
