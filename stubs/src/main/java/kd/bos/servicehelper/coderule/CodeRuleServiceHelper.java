// Stand-in for the host platform: bill numbers from the entity number and a per-entity counter.
package kd.bos.servicehelper.coderule;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.entity.DynamicObject;

public class CodeRuleServiceHelper {
    private static final Map<String, AtomicLong> COUNTERS = new ConcurrentHashMap<>();

    /**
     * The data and org arguments are ignored and no rule is looked up: the returned rule carries
     * only the entity number, whereas the platform looks up the coding rule configured for that
     * entity.
     */
    public static CodeRuleInfo getCodeRule(String entityNumber, DynamicObject data, String orgId) {
        return new CodeRuleInfo(entityNumber);
    }

    /**
     * The number is the upper-cased entity number plus a per-entity counter that lives only in
     * this process. An entity ab gets AB-00001, then AB-00002, and counting starts again at 1
     * after a restart. The platform builds the number from the configured coding rule instead.
     */
    public static String getNumber(CodeRuleInfo rule, DynamicObject data) {
        long n = COUNTERS.computeIfAbsent(rule.getEntityNumber(), k -> new AtomicLong()).incrementAndGet();
        return rule.getEntityNumber().toUpperCase() + String.format("-%05d", n);
    }
}
