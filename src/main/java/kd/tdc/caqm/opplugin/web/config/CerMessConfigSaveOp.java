/*
 * Save operation for the message configuration. It adds the move-, pc- and content-tag fields to
 * the set of loaded fields and registers CerMessConfigSaveValidator, so the validator can read
 * them.
 */
package kd.tdc.caqm.opplugin.web.config;

import com.google.common.collect.Lists;

import java.util.List;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.caqm.opplugin.validator.config.CerMessConfigSaveValidator;

/**
 * @Description 行业报考消息配置保存服务类
 */
public class CerMessConfigSaveOp extends HRDataBaseOp {

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		List<String> fieldKeys = e.getFieldKeys();
		// The added keys are appended to whatever the platform already asked for, not put in its
		// place.
		fieldKeys.addAll(Lists.newArrayList("movecheckbox","bakimagemoverad","custompicmove","pccheckbox","bakimagepcrad","custompicpc","movecontent_tag","pccontent_tag"));
		e.setFieldKeys(fieldKeys);
	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs args) {
		// 消息配置维护保存校验器
		args.addValidator(new CerMessConfigSaveValidator());
	}
}
