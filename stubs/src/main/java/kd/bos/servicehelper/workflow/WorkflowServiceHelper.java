// Stand-in for the host platform: the workflow engine, keeping process instances (wf_processinstance) and task actions (wf_taskaction) in the store.
package kd.bos.servicehelper.workflow;

import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.store.Store;
import kd.bos.workflow.exception.WFEngineException;

public class WorkflowServiceHelper {
    private static final String INSTANCE = "wf_processinstance";
    private static final String ACTION = "wf_taskaction";

    public static boolean inProcess(String businessKey) {
        return !running(businessKey).isEmpty();
    }

    public static void abandonByBusienssKey(String businessKey) {
        List<DynamicObject> instances = running(businessKey);
        if (instances.isEmpty()) {
            throw new WFEngineException("no running process of business key " + businessKey);
        }
        for (DynamicObject instance : instances) {
            instance.set("state", "abandoned");
            Store.save(INSTANCE, instance);
        }
    }

    public static void taskAction(List<Long> instanceIds, String action) {
        String state = "consent".equals(action) ? "approved" : "reject".equals(action) ? "rejected"
                : "terminate".equals(action) ? "terminated" : null;
        if (state == null) {
            throw new WFEngineException("unknown task action " + action);
        }
        for (Long id : instanceIds) {
            DynamicObject instance = running(id);
            record(id, action, instance.getString("handlers"));
            instance.set("state", state);
            Store.save(INSTANCE, instance);
        }
    }

    public static void assign(long instanceId, List<Long> userIds) {
        DynamicObject instance = running(instanceId);
        String users = userIds.stream().map(String::valueOf).collect(Collectors.joining(","));
        instance.set("handlers", users);
        Store.save(INSTANCE, instance);
        record(instanceId, "assign", users);
    }

    private static List<DynamicObject> running(String businessKey) {
        return Store.query(INSTANCE, new QFilter[]{new QFilter("businesskey", "=", businessKey),
                new QFilter("state", "=", "running")});
    }

    private static DynamicObject running(long instanceId) {
        DynamicObject instance = Store.load(INSTANCE, instanceId);
        if (instance == null || !"running".equals(instance.getString("state"))) {
            throw new WFEngineException("process instance " + instanceId + " is not running");
        }
        return instance;
    }

    private static void record(long instanceId, String action, String users) {
        DynamicObject row = new DynamicObject(ACTION);
        row.set("instanceid", instanceId);
        row.set("action", action);
        row.set("users", users);
        row.set("operator", RequestContext.get().getCurrUserId());
        row.set("time", new Date());
        Store.save(ACTION, row);
    }
}
