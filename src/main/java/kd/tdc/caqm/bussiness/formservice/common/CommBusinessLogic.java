/*
 * Copies a content tag from the message configuration entity onto a bill.
 */
package kd.tdc.caqm.bussiness.formservice.common;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

import org.apache.commons.lang3.StringUtils;

public class CommBusinessLogic {

    private static final String ENTITY = "caqm_cermessconfig";

    /**
     * Copies the pc content tag of the enabled message configuration of the entity onto the bill.
     */
    public static boolean getAndSetPcContentTag(DynamicObject bill, String entityNumber) {
        // A new helper is built on each call, and the configuration is looked up by the given
        // entity number.
        DynamicObject config = new HRBaseServiceHelper(ENTITY).queryOne("pccheckbox,pccontent_tag",
            new QFilter[] {new QFilter("entitynumber", "=", entityNumber)});
        // Returns false and leaves the bill untouched when no configuration exists, when
        // pccheckbox is off, or when the tag is empty.
        if (config == null || !config.getBoolean("pccheckbox")
            || StringUtils.isEmpty(config.getString("pccontent_tag"))) {
            return false;
        }
        bill.set("pccontent_tag", config.getString("pccontent_tag"));
        return true;
    }
}
