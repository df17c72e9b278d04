// Stand-in for the host platform: the operation engine, driven by the registry operations.txt.
package kd.bos.servicehelper.operation;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.store.Store;

public class OperationServiceHelper {
    private static List<String[]> registry;

    public static OperationResult executeOperate(String opKey, String entity, Object[] pkIds, OperateOption option) {
        OperationResult result = new OperationResult();
        try {
            run(opKey, entity, pkIds, option, result);
        } catch (Exception e) {
            result.setSuccess(false);
            result.setMessage(e.getMessage() != null ? e.getMessage() : e.toString());
        }
        return result;
    }

    private static void run(String opKey, String entity, Object[] pkIds, OperateOption option, OperationResult result)
            throws ReflectiveOperationException {
        String type = null;
        List<AbstractOperationServicePlugIn> plugIns = new ArrayList<>();
        AddValidatorsEventArgs validators = new AddValidatorsEventArgs();
        for (String[] line : registry()) {
            if (line[0].equals(entity) && line[1].equals(opKey)) {
                type = line[2];
                Object o = Class.forName(line[3]).newInstance();
                if (o instanceof AbstractValidator) {
                    validators.addValidator((AbstractValidator) o);
                } else {
                    AbstractOperationServicePlugIn plugIn = (AbstractOperationServicePlugIn) o;
                    plugIn.init(option, result);
                    plugIns.add(plugIn);
                }
            }
        }
        if (type == null) {
            throw new IllegalArgumentException("no operation " + opKey + " of " + entity + " in operations.txt");
        }
        List<DynamicObject> bills = new ArrayList<>();
        for (Object pk : pkIds) {
            DynamicObject bill = Store.load(entity, pk);
            if (bill != null) {
                bills.add(bill);
            }
        }
        if (bills.isEmpty()) {
            throw new IllegalArgumentException("no bill of " + entity + " with the ids given");
        }
        PreparePropertysEventArgs prepare = new PreparePropertysEventArgs();
        for (AbstractOperationServicePlugIn p : plugIns) {
            p.onPreparePropertys(prepare);
        }
        for (AbstractOperationServicePlugIn p : plugIns) {
            p.onAddValidators(validators);
        }
        ExtendedDataEntity[] extended = bills.stream().map(ExtendedDataEntity::new).toArray(ExtendedDataEntity[]::new);
        for (AbstractValidator v : validators.getValidators()) {
            v.init(extended, option, result);
            v.validate();
            if (result.getValidateMessages().stream().anyMatch(m -> "fatal".equals(m.getLevel()))) {
                result.setSuccess(false);
                return;
            }
        }
        Set<Object> failed = new HashSet<>();
        result.getValidateMessages().forEach(m -> failed.add(m.getBillPkId()));
        bills.removeIf(b -> failed.contains(b.getPkValue()));
        if (bills.isEmpty()) {
            result.setSuccess(false);
            return;
        }
        DynamicObject[] data = bills.toArray(new DynamicObject[0]);
        BeforeOperationArgs before = new BeforeOperationArgs(data);
        for (AbstractOperationServicePlugIn p : plugIns) {
            p.beforeExecuteOperationTransaction(before);
            if (before.isCancel()) {
                result.setSuccess(false);
                result.setCancelMessage(before.getCancelMessage());
                return;
            }
        }
        // The transaction is imitated by copying every table of the store and putting the copy
        // back if a runtime exception escapes the begin hooks, the writes or the end hooks. The
        // platform runs these steps in a database transaction instead. Rows written by hooks to
        // any table, such as messages, are rolled back too, while the after hooks run outside this
        // rollback.
        Map<String, List<DynamicObject>> snapshot = Store.snapshot();
        try {
            BeginOperationTransactionArgs begin = new BeginOperationTransactionArgs(opKey, data);
            for (AbstractOperationServicePlugIn p : plugIns) {
                p.beginOperationTransaction(begin);
            }
            for (DynamicObject bill : data) {
                if ("save".equals(type)) {
                    Store.save(entity, bill);
                } else if ("delete".equals(type)) {
                    Store.delete(entity, bill.getPkValue());
                }
            }
            EndOperationTransactionArgs end = new EndOperationTransactionArgs(data);
            for (AbstractOperationServicePlugIn p : plugIns) {
                p.endOperationTransaction(end);
            }
        } catch (RuntimeException e) {
            Store.restore(snapshot);
            throw e;
        }
        AfterOperationArgs after = new AfterOperationArgs(data);
        for (AbstractOperationServicePlugIn p : plugIns) {
            p.afterExecuteOperationTransaction(after);
        }
    }

    private static synchronized List<String[]> registry() {
        if (registry == null) {
            List<String[]> lines = new ArrayList<>();
            try (BufferedReader in = new BufferedReader(new InputStreamReader(
                    OperationServiceHelper.class.getClassLoader().getResourceAsStream("operations.txt"),
                    StandardCharsets.UTF_8))) {
                for (String line = in.readLine(); line != null; line = in.readLine()) {
                    line = line.trim();
                    if (!line.isEmpty() && !line.startsWith("#")) {
                        lines.add(line.split("\\s+"));
                    }
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            registry = lines;
        }
        return registry;
    }
}
