/*
 * Runs only the qualification-review bill checks. QualExamineBillValidator is added to the
 * operation, and qualstatus is loaded so it is present on the entities the operation handles; no
 * field is written.
 */
package kd.tdc.caqm.opplugin.web.qual;

import com.google.common.collect.Lists;

import java.util.List;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.caqm.opplugin.validator.qual.QualExamineBillValidator;

/**
 * 资格审核
 *
 */
public class QualValidateBillOp extends HRDataBaseOp {
    
	@Override
    public void onPreparePropertys(final PreparePropertysEventArgs e) {

 
        final List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.addAll(Lists.newArrayList("qualstatus"));
        e.setFieldKeys(fieldKeys);
    }
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new QualExamineBillValidator());
    }

}
