/*
 * Save operation for examine bills that loads the handler fields and runs ExamineStatusValidator
 * and then ExamineHandlerValidator after the base validators; no data is written here.
 */
package kd.tdc.caqm.opplugin.web.examine;

import com.google.common.collect.Lists;

import java.util.List;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.caqm.opplugin.validator.examine.ExamineHandlerValidator;
import kd.tdc.caqm.opplugin.validator.examine.ExamineStatusValidator;

/**
 * @className: ExamineSaveOp
 */
public class ExamineSaveOp extends HRDataBaseOp {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        // Both handler and handler.id are loaded so they are present on the records that the
        // validators receive.
        fieldKeys.addAll(Lists.newArrayList("handler","handler.id"));
        e.setFieldKeys(fieldKeys);
    }


    @Override
    public void onAddValidators(final AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new ExamineStatusValidator());
        e.addValidator(new ExamineHandlerValidator());

    }

}
