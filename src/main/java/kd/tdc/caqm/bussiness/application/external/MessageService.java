/*
 * Fronts the message center: it looks up the template numbers of a scene in msg_template, finds
 * and retracts the messages of bills, and sends a template message for one bill to a list of
 * users. The send variants differ only in the url they pass and the final boolean flag. The url is
 * null unless one is given. The flag is true in every variant except sendTemplateMessageNoBtn. The
 * person variant first maps the person to a user through HrpiService.
 */
package kd.tdc.caqm.bussiness.application.external;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.message.MessageCenterServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 消息中心
 */
public class MessageService {

    private static final String TEMPLATE_ENTITY = "msg_template";

    /**
     * 消息场景下的消息模板编码
     */
    public List<String> getMessageTemplate(String sceneNumber) {
        // Only the number field is selected; a scene with no templates yields an empty list.
        return Arrays.stream(new HRBaseServiceHelper(TEMPLATE_ENTITY).query("number",
                        new QFilter[]{new QFilter("scene", "=", sceneNumber)}))
                .map(t -> t.getString("number")).collect(Collectors.toList());
    }

    public List<Long> queryMessageId(List<Long> billIds, String entityNumber) {
        return MessageCenterServiceHelper.queryMessageIds(entityNumber, billIds);
    }

    public void retractMessage(long messageId) {
        MessageCenterServiceHelper.retract(messageId);
    }

    public void sendTemplateMessage(long billId, List<Long> userIds, String entityNumber, String templateNumber) {
        MessageCenterServiceHelper.sendMessage(entityNumber, billId, userIds, templateNumber, null, true);
    }

    public void sendTemplateMessageNoBtn(long billId, List<Long> userIds, String entityNumber, String templateNumber) {
        MessageCenterServiceHelper.sendMessage(entityNumber, billId, userIds, templateNumber, null, false);
    }

    public void sendTemplateMessageWithPersonId(long billId, long personId, String entityNumber, String templateNumber) {
        // A person without a user gives an empty list, which is still passed on to sendMessage.
        List<Long> userIds = new HrpiService().getUserIdFromPersonId(personId, "person");
        MessageCenterServiceHelper.sendMessage(entityNumber, billId, userIds, templateNumber, null, true);
    }

    public void sendTemplateMessageWithSpecialUrl(long billId, List<Long> userIds, String entityNumber,
                                                  String templateNumber, String url) {
        MessageCenterServiceHelper.sendMessage(entityNumber, billId, userIds, templateNumber, url, true);
    }
}
