package grpcsupport;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;

// The shared instances, one per resource; guarded by the cache itself.
public final class ResourceCache {
    public static final ResourceCache holder = new ResourceCache();
    public final Map<SharedResource, CachedInstance> instances = new HashMap<>();
    public ScheduledExecutorService destroyer;
}
