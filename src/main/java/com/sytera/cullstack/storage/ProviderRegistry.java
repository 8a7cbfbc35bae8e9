package com.sytera.cullstack.storage;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ServiceLoader;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Discovers {@link StorageProvider} instances via {@link ServiceLoader} and
 * keeps them addressable by {@link StorageProvider#id()}.
 *
 * Thread-safe; providers can be added/removed at runtime.
 */
public final class ProviderRegistry {

    private static final Logger log = LoggerFactory.getLogger(ProviderRegistry.class);

    /**
     * Created eagerly, so ServiceLoader discovery runs once, when this class is first initialised.
     */
    private static final ProviderRegistry INSTANCE = new ProviderRegistry();

    public static ProviderRegistry get() { return INSTANCE; }

    private final ConcurrentMap<String, StorageProvider> providers = new ConcurrentHashMap<>();

    private ProviderRegistry() {
        // Discover via ServiceLoader so providers announce themselves by
        // listing their FQCN in META-INF/services/*.StorageProvider. If a
        // provider's class can't be loaded, the iterator's hasNext() or next() throws —
        // catch per-provider so one bad entry doesn't kill the whole registry.
        Iterator<StorageProvider> it = ServiceLoader.load(StorageProvider.class).iterator();
        while (true) {
            try {
                if (!it.hasNext()) {
                    break;
                }
                StorageProvider p = it.next();
                // If two discovered providers report the same id, the one loaded later replaces
                // the earlier one.
                providers.put(p.id(), p);
            } catch (Throwable t) {
                log.warn("Failed to load a StorageProvider: {}", t.getMessage());
            }
        }
    }

    /**
     * Returns null for an id that no provider has.
     */
    public StorageProvider get(String id) { return providers.get(id); }

    public void register(StorageProvider p) {
        // Replaces any provider already registered under the same id, including a discovered one.
        providers.put(p.id(), p);
    }

    public void unregister(String id) { providers.remove(id); }

    /**
     * Snapshot list. Its order follows the map, not discovery or registration order.
     */
    public List<StorageProvider> all() { return new ArrayList<>(providers.values()); }

    /**
     * Returns null when no provider is registered for the path's providerId.
     */
    public StorageProvider forPath(RemotePath path) { return providers.get(path.providerId()); }
}
