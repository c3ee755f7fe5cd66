// Stand-in for the web bridge's activity (com.getcapacitor, not served by any registry): it loads
// the registered plug-ins, passes the web layer's calls to them by name and destroys them. No web view.
package com.getcapacitor;

import android.app.Activity;
import android.os.Bundle;

import com.getcapacitor.annotation.CapacitorPlugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BridgeActivity extends Activity {

    private final List<Class<? extends Plugin>> pluginClasses = new ArrayList<>();
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();

    public void registerPlugin(Class<? extends Plugin> pluginClass) {
        pluginClasses.add(pluginClass);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        for (Class<? extends Plugin> pluginClass : pluginClasses) {
            Plugin plugin;
            try {
                plugin = pluginClass.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create " + pluginClass.getName(), e);
            }
            plugin.setContext(this);
            plugin.load();
            plugins.put(pluginClass.getAnnotation(CapacitorPlugin.class).name(), plugin);
        }
    }

    /** The loaded plug-in that the web layer knows by this name, or null. */
    public Plugin getPlugin(String name) {
        return plugins.get(name);
    }

    /** The web layer's call of a plug-in's @PluginMethod by name. */
    public void call(String pluginName, String methodName, PluginCall call) {
        Plugin plugin = plugins.get(pluginName);
        if (plugin == null) throw new IllegalArgumentException("no plug-in " + pluginName);
        try {
            Method method = plugin.getClass().getMethod(methodName, PluginCall.class);
            if (!method.isAnnotationPresent(PluginMethod.class)) {
                throw new IllegalArgumentException(pluginName + "." + methodName + " is not a @PluginMethod");
            }
            method.invoke(plugin, call);
        } catch (NoSuchMethodException | IllegalAccessException e) {
            throw new IllegalArgumentException("no method " + pluginName + "." + methodName, e);
        } catch (InvocationTargetException e) {
            throw new RuntimeException(e.getCause());
        }
    }

    @Override
    protected void onDestroy() {
        for (Plugin plugin : plugins.values()) plugin.handleOnDestroy();
        plugins.clear();
        super.onDestroy();
    }
}
