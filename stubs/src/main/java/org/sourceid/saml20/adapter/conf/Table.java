/* Stand-in for the host server's SDK: a configured table and its rows. */
package org.sourceid.saml20.adapter.conf;

import java.util.ArrayList;
import java.util.List;

public class Table {
    private final String name;
    private final List<Row> rows = new ArrayList<>();

    public Table(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public List<Row> getRows() {
        return rows;
    }
}
