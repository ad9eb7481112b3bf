/* Stand-in for the host server's SDK: the values of one extended property of a client or connection. */
package org.sourceid.oauth20.domain;

import java.util.ArrayList;
import java.util.List;

public class ParamValues {
    private final List<String> elements;

    public ParamValues(List<String> elements) {
        this.elements = new ArrayList<>(elements);
    }

    public List<String> getElements() {
        return elements;
    }
}
