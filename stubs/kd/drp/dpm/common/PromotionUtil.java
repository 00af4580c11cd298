package kd.drp.dpm.common;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.drp.dpm.common.model.execution.impl.AddPresentExecution;
import kd.drp.mdr.common.model.dpm.PromotionApiResult;

/**
 * Stand-in for the promotion module: keeps one promotion context per cache key (the groups chosen,
 * the presents picked from a present bag and the last result), shared with the promotion engine
 * stand-in {@code PromotionServiceHelper}.
 */
public class PromotionUtil {

    private static final Map<String, Context> CONTEXTS = new ConcurrentHashMap<>();

    public static class Context {
        public final Map<String, String> groups = new HashMap<>();
        public Set<AddPresentExecution> presents = new HashSet<>();
        public PromotionApiResult result;
    }

    public static Context getContext(String key) {
        return CONTEXTS.computeIfAbsent(key, k -> new Context());
    }

    public static void removeContext(String key) {
        CONTEXTS.remove(key);
    }

    public static void putContextIntoCache(String key, Set<AddPresentExecution> executions) {
        getContext(key).presents = executions;
    }
}
