/* Stand-in for the host server's SDK: one row of a configured table. */
package org.sourceid.saml20.adapter.conf;

public class Row extends FieldList {
}
