// Stand-in for Restlet's org.restlet.engine.header.Header
// (Restlet is served by no registry): only what the ValteNor SDK calls, written from those calls.
package org.restlet.engine.header;

/** One HTTP header, name and value. */
public class Header {
    private final String name;
    private String value;

    public Header(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
