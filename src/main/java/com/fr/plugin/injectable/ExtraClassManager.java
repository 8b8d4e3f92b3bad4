package com.fr.plugin.injectable;

import com.fr.event.EventDispatcher;
import com.fr.stable.plugin.ExtraClassManagerProvider;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The plug-in manager behind PluginModule.ExtraCore. The change is made before it is fired, so a
 * listener finds the manager as it now is.
 */
public class ExtraClassManager implements ExtraClassManagerProvider {
    private final Map<String, Object> singles = new ConcurrentHashMap<String, Object>();

    @Override
    public Object getSingle(String mark) {
        return singles.get(mark);
    }

    @Override
    public void addSingle(String mark, Object single) {
        singles.put(mark, single);
        EventDispatcher.fire(SINGLE_CHANGED, mark);
    }

    @Override
    public void removeSingle(String mark) {
        if (singles.remove(mark) != null) {
            EventDispatcher.fire(SINGLE_CHANGED, mark);
        }
    }
}
