// Stand-in for ksoap2's SoapObject: a named element with ordered properties (String values or nested SoapObjects).
package org.ksoap2.serialization;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps properties as parallel name and value lists in insertion order; its toString gives "" when
 * there are no properties, unlike ksoap2, which still writes name{}.
 */
public class SoapObject {
    private final String namespace, name;
    private final List<String> names = new ArrayList<String>();
    private final List<Object> values = new ArrayList<Object>();

    public SoapObject(String namespace, String name) {
        this.namespace = namespace;
        this.name = name;
    }

    public String getNamespace() { return namespace; }

    public String getName() { return name; }

    public SoapObject addProperty(String name, Object value) {
        names.add(name);
        values.add(value);
        return this;
    }

    public int getPropertyCount() { return values.size(); }

    public Object getProperty(int index) { return values.get(index); }

    public String getPropertyName(int index) { return names.get(index); }

    public Object getProperty(String name) {
        int i = names.indexOf(name);
        if (i < 0) throw new RuntimeException("illegal property: " + name);
        return values.get(i);
    }

    public String getPropertyAsString(String name) { return String.valueOf(getProperty(name)); }

    public String getPropertyAsString(int index) { return String.valueOf(getProperty(index)); }

    /** name{a=1; b=x; }; an element with no content reads as "". */
    @Override
    public String toString() {
        if (values.isEmpty()) return "";
        StringBuilder sb = new StringBuilder(name).append('{');
        for (int i = 0; i < values.size(); i++) sb.append(names.get(i)).append('=').append(values.get(i)).append("; ");
        return sb.append('}').toString();
    }
}
