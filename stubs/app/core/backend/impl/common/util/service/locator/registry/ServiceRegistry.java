/* Stand-in for the render backend's service registry (the engine can't be had): services by type, and the log. */
package app.core.backend.impl.common.util.service.locator.registry;

import com.badlogic.gdx.utils.Logger;

import java.util.HashMap;
import java.util.Map;

public final class ServiceRegistry {
    public static final Logger logger = new Logger("Engine", Logger.ERROR);
    private static final Map<Class<?>, Object> services = new HashMap<>();

    private ServiceRegistry() {
    }

    public static <T> void register(final Class<T> type, final T service) {
        services.put(type, service);
    }

    public static <T> T get(final Class<T> type) {
        return type.cast(services.get(type));
    }
}
