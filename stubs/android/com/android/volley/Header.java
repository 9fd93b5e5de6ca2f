// Stand-in for Volley Header: one HTTP header name/value pair.
package com.android.volley;

public final class Header {
    private final String name;
    private final String value;

    public Header(String name, String value) { this.name = name; this.value = value; }

    public String getName() { return name; }

    public String getValue() { return value; }

    @Override
    public String toString() { return "Header[name=" + name + ",value=" + value + "]"; }
}
