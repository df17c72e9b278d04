/*
 * Queries caqm_cerrecord records by person or application and builds one record per finished
 * application. generate settles the result through getFinalResult, copies the resolution's opinion
 * and item rows, and for a pass sets enable and end dates from the standard's requirement for the
 * level. ApplyApplicationService reads the same getFinalResult and the record's dates, so a saved
 * record decides the application's final result.
 */
package kd.tdc.caqm.bussiness.application.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.tdc.caqm.bussiness.domain.apply.enums.AppealResultEnum;
import kd.tdc.caqm.bussiness.domain.apply.enums.CerResultEnum;
import kd.tdc.caqm.bussiness.domain.examine.enums.ResolutionResultEnum;
import kd.tdc.caqm.bussiness.domain.qualification.enums.ExpiryDateUnitEnum;

import org.apache.commons.lang3.StringUtils;

/**
 * The certification records made from finished applications.
 */
public class RecordApplicationService {

    private static final String ENTITY = "caqm_cerrecord";

    private static final String RESOLUTION_ENTITY = "caqm_cerresolution";

    private final HRBaseServiceHelper helper = new HRBaseServiceHelper(ENTITY);

    /**
     * Whether the person already holds an enabled record of the standard at the level.
     */
    public boolean checkCreApplyIsRepeatSubmit(long personId, long cerStandId, long cerLevelId) {
        // Matches on the plain id copies that generate stores in cerstandid and cerlevelid; only
        // records with isenable "1" count.
        return helper.query("id", new QFilter[] {new QFilter("person.id", "=", personId),
            new QFilter("cerstandid", "=", cerStandId), new QFilter("cerlevelid", "=", cerLevelId),
            new QFilter("isenable", "=", "1")}).length > 0;
    }

    public DynamicObject[] queryRecordByApplyIds(String selectFields, List<Long> applyIds) {
        return helper.query(selectFields, new QFilter[] {new QFilter("cerapply.id", "in", applyIds)});
    }

    public DynamicObject querypRecordByApplyId(String selectFields, long applyId) {
        return helper.queryOne(selectFields, new QFilter[] {new QFilter("cerapply.id", "=", applyId)});
    }

    /**
     * The person's records whose certification or appeal was passed.
     */
    public DynamicObject[] querypPassRecordByPersonId(String selectFields, long personId) {
        List<DynamicObject> passed = new ArrayList<>();
        // cerresult and appealresult are appended to the caller's fields so the check can read
        // them. A record counts if either one passed, for example a failed certification with an
        // approved appeal.
        for (DynamicObject record : helper.query(selectFields + ",cerresult,appealresult",
            new QFilter[] {new QFilter("person.id", "=", personId)})) {
            if (CerResultEnum.CER_PASS.getNumber().equals(record.getString("cerresult"))
                || AppealResultEnum.APPEAL_RESULT_APPROVE.getNumber().equals(record.getString("appealresult"))) {
                passed.add(record);
            }
        }
        return passed.toArray(new DynamicObject[0]);
    }

    /**
     * Makes the record of the application, with the items of its resolution. A passed record is enabled
     * for the validity its standard sets for the level.
     */
    public void generate(long applyId) {
        DynamicObject apply = new ApplyApplicationService().queryApplyById(
            "id,person,cerstand,cerlevel,cerplan,cerresoluteresult", applyId);
        // Returns early when the application is missing or already has a record, so calling
        // generate twice still makes only one record.
        if (apply == null || querypRecordByApplyId("id", applyId) != null) {
            return;
        }
        // An empty resolution result counts as PASS. Since no record exists at this point,
        // getFinalResult returns that resolution value.
        String result = getFinalResult(applyId, StringUtils.defaultIfEmpty(
            apply.getString("cerresoluteresult"), ResolutionResultEnum.PASS.getNumber()));
        boolean pass = CerResultEnum.CER_PASS.getNumber().equals(result);
        long standId = apply.getLong("cerstand.id");
        DynamicObject record = helper.generateEmptyDynamicObject();
        record.set("cerapply", applyId);
        record.set("person", apply.get("person"));
        record.set("cerstand", apply.get("cerstand"));
        record.set("cerstandid", standId);
        record.set("cerlevel", apply.get("cerlevel"));
        record.set("cerlevelid", apply.getLong("cerlevel.id"));
        record.set("cerplan", apply.get("cerplan"));
        record.set("cerresult", result);
        record.set("isappeal", "0");
        // isenable is "1" only for a passed result; a failed record is still saved, but disabled.
        record.set("isenable", pass ? "1" : "0");
        DynamicObject resolution = new HRBaseServiceHelper(RESOLUTION_ENTITY).queryOne(
            "id,opinion,itemresoentry.resoitem,itemresoentry.option",
            new QFilter[] {new QFilter("cerapply.id", "=", applyId)});
        if (resolution != null) {
            record.set("ceropinion", resolution.getString("opinion"));
            // Each resolution item row is copied into a new row of the record's itemresoentry.
            for (DynamicObject row : resolution.getDynamicObjectCollection("itemresoentry")) {
                DynamicObject item = record.getDynamicObjectCollection("itemresoentry").addNew();
                item.set("resoitem", row.get("resoitem"));
                item.set("option", row.get("option"));
            }
        }
        if (pass) {
            setValidity(record, standId, apply.getLong("cerlevel.id"));
        }
        helper.saveOne(record);
    }

    private void setValidity(DynamicObject record, long standId, long levelId) {
        // enabledate is set to now before the standard is read, so a missing standard or level
        // leaves an enable date without an end date.
        Date now = new Date();
        record.set("enabledate", now);
        DynamicObject stand = new QualificationApplicationService().quaryQualiById(standId);
        if (stand == null) {
            return;
        }
        for (DynamicObject require : stand.getDynamicObjectCollection("qualirequireentity")) {
            // Only the requirement row of the applied level is used, and the first match ends the
            // method.
            if (require.getLong("qualirankinfoid") != levelId) {
                continue;
            }
            BigDecimal duration = require.getBigDecimal("expirydate");
            Calendar calendar = Calendar.getInstance();
            // Unlimited expiry or an amount of 0 sets the end to 31 December 2199, keeping the
            // current time of day. Otherwise an amount of 2 adds two years with unit YEAR, or two
            // months with any other unit. intValue truncates, so 1.5 adds 1. A null amount leaves
            // disenabledate unset.
            if (require.getBoolean("islimitexdate") || duration != null && duration.intValue() == 0) {
                calendar.set(2199, Calendar.DECEMBER, 31);
            } else if (duration != null) {
                calendar.setTime(now);
                calendar.add(ExpiryDateUnitEnum.YEAR.getNumber().equals(require.getString("expirydateunit"))
                    ? Calendar.YEAR : Calendar.MONTH, duration.intValue());
            } else {
                return;
            }
            record.set("disenabledate", calendar.getTime());
            return;
        }
    }

    /**
     * The result the application's record holds, else the resolution's result.
     */
    public String getFinalResult(long applyId, String resolutionResult) {
        DynamicObject record = querypRecordByApplyId("id,cerresult", applyId);
        // A record whose cerresult is empty also falls back to the resolution result passed in.
        return record == null ? resolutionResult
            : StringUtils.defaultIfEmpty(record.getString("cerresult"), resolutionResult);
    }

    public void updateOne(DynamicObject record) {
        helper.saveOne(record);
    }

    public void updateDates(DynamicObject[] records) {
        helper.save(records);
    }
}
