// Stand-in for the web bridge's Plugin base class (com.getcapacitor, not served by any registry):
// the context that the bridge hands in, the load and destroy hooks, and the web layer's listeners.
package com.getcapacitor;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

public class Plugin {

    private Context context;
    private final Map<String, List<Consumer<JSObject>>> listeners = new HashMap<>();

    void setContext(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public void load() {}

    protected void handleOnDestroy() {}

    /** The web layer's addListener(event, callback). */
    public void addListener(String event, Consumer<JSObject> listener) {
        listeners.computeIfAbsent(event, e -> new ArrayList<>()).add(listener);
    }

    protected void notifyListeners(String event, JSObject data) {
        for (Consumer<JSObject> listener : listeners.getOrDefault(event, List.of())) {
            listener.accept(data);
        }
    }
}
