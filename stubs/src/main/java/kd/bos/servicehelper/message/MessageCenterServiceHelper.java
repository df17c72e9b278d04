// Stand-in for the host platform: the message centre, keeping messages as rows of the store table msg_message.
package kd.bos.servicehelper.message;

import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.store.Store;

public class MessageCenterServiceHelper {
    private static final String TABLE = "msg_message";

    public static long sendMessage(String entityNumber, long billId, List<Long> receiverUserIds, String templateNumber,
            String url, boolean withButtons) {
        DynamicObject msg = new DynamicObject(TABLE);
        msg.set("entitynumber", entityNumber);
        msg.set("billid", billId);
        msg.set("receivers", receiverUserIds.stream().map(String::valueOf).collect(Collectors.joining(",")));
        msg.set("template", templateNumber);
        msg.set("url", url);
        msg.set("buttons", withButtons);
        msg.set("state", "sent");
        msg.set("sendtime", new Date());
        Store.save(TABLE, msg);
        return msg.getLong("id");
    }

    public static List<Long> queryMessageIds(String entityNumber, List<Long> billIds) {
        return Store.query(TABLE, new QFilter[]{new QFilter("entitynumber", "=", entityNumber),
                new QFilter("billid", "in", billIds), new QFilter("state", "=", "sent")})
                .stream().map(m -> m.getLong("id")).collect(Collectors.toList());
    }

    public static void retract(long messageId) {
        DynamicObject msg = Store.load(TABLE, messageId);
        msg.set("state", "retracted");
        Store.save(TABLE, msg);
    }

    public static void dismiss(String entityNumber, long billId, String templateNumber) {
        for (DynamicObject msg : Store.query(TABLE, new QFilter[]{new QFilter("entitynumber", "=", entityNumber),
                new QFilter("billid", "=", billId), new QFilter("template", "=", templateNumber),
                new QFilter("state", "=", "sent")})) {
            msg.set("state", "dismissed");
            Store.save(TABLE, msg);
        }
    }
}
