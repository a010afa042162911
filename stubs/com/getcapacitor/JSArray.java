// Stand-in for Capacitor's Android runtime (not on Maven Central; its npm source needs AndroidX
// AppCompat, whose resources can't be linked here). A JSONArray made from a collection.
package com.getcapacitor;

import java.util.Collection;

public class JSArray extends org.json.JSONArray {
    public JSArray() {
        super();
    }

    public JSArray(Collection<?> items) {
        super(items);
    }
}
