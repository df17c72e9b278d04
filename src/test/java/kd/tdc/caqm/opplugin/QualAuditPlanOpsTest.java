/*
 * Exercises the qualification apply bill's result, audit-flow and review operations, the plan's
 * start and terminate, and the message config's save through OpTestBase. Each test seeds rows,
 * runs operations by name, then reads back stored fields, msg_message rows and workflow instance
 * states. apply() pairs every bill with a running instance numbered 500 plus the bill id, so
 * wf(501) follows bill 1. Messages are flattened into entity/template/receivers/buttons strings
 * and validation results into billId:level strings, so a whole outcome compares in one assertion.
 */
package kd.tdc.caqm.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.store.Store;
import kd.tdc.caqm.OpTestBase;

class QualAuditPlanOpsTest extends OpTestBase {

    private static final String APPLY = "caqm_cerapplybill";
    private static final String PLAN = "caqm_cerplan";
    private static final String CONFIG = "caqm_cermessconfig";

    /**
     * Every bill gets person 7 and its own instance, and the extra pairs are appended after these
     * defaults. The instance's business key is the bill id as a string.
     */
    private static void apply(long id, Object... kv) {
        List<Object> all = new ArrayList<>(Arrays.asList("id", id, "person", 7L, "instanceid", 500L + id));
        all.addAll(Arrays.asList(kv));
        row(APPLY, all.toArray());
        row("wf_processinstance", "id", 500L + id, "businesskey", String.valueOf(id), "state", "running");
    }

    /**
     * Person 7 maps to user 2001 and person 8 to user 2002. Passing 8 makes person 8 the
     * supervisor, so supervisor messages go to 2002; passing null leaves person 7 without one.
     */
    private static void persons(Long supervisor) {
        row("hrpi_person", "id", 7L, "user", 2001L, "supervisor", supervisor);
        row("hrpi_person", "id", 8L, "user", 2002L);
    }

    private static List<String> msgs() {
        return all("msg_message").stream().map(m -> m.getString("entitynumber") + "/" + m.getString("template") + "/"
            + m.getString("receivers") + "/" + m.getBoolean("buttons")).collect(Collectors.toList());
    }

    private static String wf(long id) {
        return load("wf_processinstance", id).getString("state");
    }

    private static List<String> levels(OperationResult r) {
        return r.getValidateMessages().stream().map(m -> m.getBillPkId() + ":" + m.getLevel()).collect(Collectors.toList());
    }

    /**
     * Bill 1 resolves to 10 against qualification 50, whose requirement for rank 60 has expiry 2
     * with unit 10. It expects cerresult 10, cerstatus 30, current standard 50, an enabled record
     * and a disable date in the current year plus 2. Bill 2 resolves to 20 against standard 51,
     * which has no qualification row, and expects current standard 0, a record with isenable 0 and
     * the fail message. Both bills must keep modifier 1002.
     */
    @Test
    void cerWriteResultMakesRecordSetsResultAndSendsResultMessage() {
        persons(null);
        row("caqm_qualification", "id", 50L, "qualirequireentity", Arrays.asList(obj("q", "qualirankinfoid", 60L,
            "expirydate", new BigDecimal(2), "expirydateunit", "10")));
        apply(1, "cerresoluteresult", "10", "modifier", 1002L, "cerstand", 50L, "cerlevel", 60L);
        apply(2, "cerresoluteresult", "20", "modifier", 1002L, "cerstand", 51L, "cerlevel", 60L);
        assertTrue(run(APPLY, "writeresult", ids(1L)).isSuccess());
        assertTrue(run(APPLY, "writeresult", ids(2L)).isSuccess());
        DynamicObject a1 = load(APPLY, 1L);
        assertEquals("10", a1.getString("cerresult"));
        assertEquals("30", a1.getString("cerstatus"));
        assertEquals(1002L, a1.getLong("modifier"));
        assertEquals(50L, a1.getLong("currcerstand"));
        Calendar c = Calendar.getInstance();
        c.setTime(a1.getDate("disenabledate"));
        assertEquals(Calendar.getInstance().get(Calendar.YEAR) + 2, c.get(Calendar.YEAR));
        DynamicObject a2 = load(APPLY, 2L);
        assertEquals("20", a2.getString("cerresult"));
        assertEquals(0L, a2.getLong("currcerstand"));
        List<DynamicObject> records = all("caqm_cerrecord");
        assertEquals(2, records.size());
        assertEquals("1", records.get(0).getString("isenable"));
        assertEquals(1L, records.get(0).getLong("cerapply"));
        assertEquals("0", records.get(1).getString("isenable"));
        assertEquals(Arrays.asList("caqm_cersucceedresult/caqm_result_approve/2001/true",
            "caqm_cerfailresult/caqm_result_disapprove/2001/true"), msgs());
    }

    /**
     * Builds the record and sets cerstatus 30 as writeresult does, but sends no message.
     */
    @Test
    void cerResultTakesEffectSetsStatusWithoutMessage() {
        persons(null);
        apply(1, "cerresoluteresult", "10");
        assertTrue(run(APPLY, "result_takes_effect", ids(1L)).isSuccess());
        assertEquals("30", load(APPLY, 1L).getString("cerstatus"));
        assertEquals(1, all("caqm_cerrecord").size());
        assertTrue(msgs().isEmpty());
    }

    /**
     * The tag is copied from the config only while pccheckbox is 1. The second row call for config
     * 1 turns the checkbox off and changes the text, so bill 2 must get no tag at all rather than
     * "other".
     */
    @Test
    void cerWriteResultCopiesPcContentTagOnlyFromCheckedConfig() {
        persons(null);
        row(CONFIG, "id", 1L, "entitynumber", APPLY, "pccheckbox", "1", "pccontent_tag", "pc text");
        apply(1);
        run(APPLY, "writeresult", ids(1L));
        assertEquals("pc text", load(APPLY, 1L).getString("pccontent_tag"));
        row(CONFIG, "id", 1L, "pccheckbox", "0", "pccontent_tag", "other");
        apply(2);
        run(APPLY, "writeresult", ids(2L));
        assertNull(load(APPLY, 2L).getString("pccontent_tag"));
    }

    /**
     * auditcreate appends the audit flow node to the chain with an arrow, moves actvstatus from 10
     * to 20 and sets the audit status to 10.
     */
    @Test
    void cerAuditCreateAddsAuditNodeAndStatus() {
        apply(1, "actvchain", "caqm_cerapplybill", "actvstatus", "10");
        assertTrue(run(APPLY, "auditcreate", ids(1L)).isSuccess());
        DynamicObject a = load(APPLY, 1L);
        assertEquals("caqm_cerapplybill->caqm_cerauditflowbill", a.getString("actvchain"));
        assertEquals("20", a.getString("actvstatus"));
        assertEquals("10", a.getString("cerauditstatus"));
    }

    /**
     * Disapproval sets cerresult, cerauditresult and cerauditstatus to 20, moves cerstatus from 20
     * to 30 and clears the overdue flag. With supervisor 8, user 2001 gets a message with buttons
     * and user 2002 gets one without, each under its own entity and template.
     */
    @Test
    void cerAuditFlowDisapproveEndsApplyAndNotifiesPersonAndSupervisor() {
        persons(8L);
        apply(1, "cerauditstatus", "10", "isoverdue", "1", "cerstatus", "20");
        assertTrue(run(APPLY, "auditdisapprove", ids(1L)).isSuccess());
        DynamicObject a = load(APPLY, 1L);
        assertEquals("20", a.getString("cerresult"));
        assertEquals("20", a.getString("cerauditresult"));
        assertEquals("20", a.getString("cerauditstatus"));
        assertEquals("30", a.getString("cerstatus"));
        assertEquals("0", a.getString("isoverdue"));
        assertEquals(Arrays.asList("caqm_empapplybill/caqm_auditdisapprove_person/2001/true",
            "caqm_cerapplybill/caqm_auditdisapprove_superior/2002/false"), msgs());
    }

    @Test
    void cerAuditLeaveMarksAuditDone() {
        apply(1, "cerauditstatus", "10", "actvstatus", "20");
        assertTrue(run(APPLY, "auditleave", ids(1L)).isSuccess());
        assertEquals("20", load(APPLY, 1L).getString("cerauditstatus"));
        assertEquals("20", load(APPLY, 1L).getString("actvstatus"));
    }

    /**
     * Config 1 checks mobile and has content, so it passes. Config 2 checks mobile with no
     * content, and config 3 checks pc with only a space; both get errors, so blank text counts as
     * missing. The errors leave the save successful because config 1 passes, but saving config 2
     * alone fails.
     */
    @Test
    void cerMessConfigSaveRefusesCheckedChannelWithoutContent() {
        row(CONFIG, "id", 1L, "movecheckbox", "1", "movecontent_tag", "m", "pccheckbox", "0");
        row(CONFIG, "id", 2L, "movecheckbox", "1", "pccheckbox", "0");
        row(CONFIG, "id", 3L, "movecheckbox", "0", "pccheckbox", "1", "pccontent_tag", " ");
        OperationResult r = run(CONFIG, "save", ids(1L, 2L, 3L));
        assertTrue(r.isSuccess());
        assertEquals(Arrays.asList("2:error", "3:error"), levels(r));
        assertFalse(run(CONFIG, "save", ids(2L)).isSuccess());
    }

    /**
     * applynumber counts the apply bills on this plan: 11 and 12 give 2, while 13 belongs to plan
     * 2. Start moves scdustatus from 30 to 20, sets isrun to 1 and status to C, and records the
     * current user as modifier.
     */
    @Test
    void planStartCountsAppliesAndStarts() {
        row(PLAN, "id", 1L, "scdustatus", "30", "isrun", "0");
        row(APPLY, "id", 11L, "cerplan", 1L);
        row(APPLY, "id", 12L, "cerplan", 1L);
        row(APPLY, "id", 13L, "cerplan", 2L);
        assertTrue(run(PLAN, "start", ids(1L)).isSuccess());
        DynamicObject p = load(PLAN, 1L);
        assertEquals(2, p.getInt("applynumber"));
        assertEquals("20", p.getString("scdustatus"));
        assertEquals("1", p.getString("isrun"));
        assertEquals("C", p.getString("status"));
        assertEquals(USER, p.getLong("modifier"));
    }

    @Test
    void planTerminateStopsPlan() {
        row(PLAN, "id", 1L, "scdustatus", "20", "isrun", "1");
        assertTrue(run(PLAN, "terminate", ids(1L)).isSuccess());
        DynamicObject p = load(PLAN, 1L);
        assertEquals("30", p.getString("scdustatus"));
        assertEquals("0", p.getString("isrun"));
        assertEquals(USER, p.getLong("modifier"));
    }

    /**
     * Start accepts only a plan at 30, and terminate only a plan at 20. A fatal message on one
     * plan fails the whole operation, so the valid plan in each run keeps its status as well.
     */
    @Test
    void planValidatorsRefuseWrongStatus() {
        row(PLAN, "id", 1L, "scdustatus", "20", "isrun", "1");
        row(PLAN, "id", 2L, "scdustatus", "30", "isrun", "0");
        OperationResult start = run(PLAN, "start", ids(1L, 2L));
        assertFalse(start.isSuccess());
        assertEquals(Arrays.asList("1:fatal"), levels(start));
        assertEquals("30", load(PLAN, 2L).getString("scdustatus"));
        OperationResult stop = run(PLAN, "terminate", ids(1L, 2L));
        assertFalse(stop.isSuccess());
        assertEquals(Arrays.asList("2:fatal"), levels(stop));
        assertEquals("20", load(PLAN, 1L).getString("scdustatus"));
    }

    /**
     * pass and billpass must behave the same. Each loop pass clears the store and reseeds bill 1,
     * so the second name is checked against the same starting data.
     */
    @Test
    void qualPassSetsDoneAndConsentsTask() {
        for (String op : new String[] {"pass", "billpass"}) {
            Store.clear();
            apply(1, "qualstatus", "10", "isoverdue", "1");
            assertTrue(run(APPLY, op, ids(1L), "qualopinion", "good").isSuccess(), op);
            DynamicObject a = load(APPLY, 1L);
            assertEquals("20", a.getString("qualstatus"), op);
            assertEquals("10", a.getString("qualresult"), op);
            assertEquals("good", a.getString("qualopinion"), op);
            assertEquals("C", a.getString("billstatus"), op);
            assertEquals("0", a.getString("isoverdue"), op);
            assertEquals(USER, a.getLong("qualhandler"), op);
            assertEquals("approved", wf(501L), op);
            assertEquals("consent", all("wf_taskaction").get(0).getString("action"), op);
        }
    }

    /**
     * nopass and billnopass must behave the same. Both set qualification status and result to 20
     * and cerstatus to 40, store the opinion as terminate reason and the current user as
     * terminater, clear overdue and terminate the instance. The companyhis reference with id 30
     * must end up pointing at its sourcevid 31. The person's message has buttons and the
     * supervisor's has none.
     */
    @Test
    void qualNoPassTerminatesAndNotifiesPersonAndSupervisor() {
        for (String op : new String[] {"nopass", "billnopass"}) {
            Store.clear();
            persons(8L);
            apply(1, "qualstatus", "10", "isoverdue", "1", "companyhis", obj("h", "id", 30L, "sourcevid", 31L));
            assertTrue(run(APPLY, op, ids(1L), "qualopinion", "weak").isSuccess(), op);
            DynamicObject a = load(APPLY, 1L);
            assertEquals("20", a.getString("qualstatus"), op);
            assertEquals("20", a.getString("qualresult"), op);
            assertEquals("40", a.getString("cerstatus"), op);
            assertEquals("weak", a.getString("terreason"), op);
            assertEquals(USER, a.getLong("terminater"), op);
            assertEquals("0", a.getString("isoverdue"), op);
            assertEquals(31L, a.getLong("companyhis.id"), op);
            assertEquals("terminated", wf(501L), op);
            assertEquals(Arrays.asList("caqm_empapplybill/caqm_qualexamine_empdisapprove/2001/true",
                "caqm_qualexamine/caqm_qualexamine_leaddisapprove/2002/false"), msgs(), op);
        }
    }

    /**
     * With no supervisor, only the person's message is sent.
     */
    @Test
    void qualNoPassWithoutSupervisorNotifiesOnlyPerson() {
        persons(null);
        apply(1, "qualstatus", "10");
        assertTrue(run(APPLY, "nopass", ids(1L)).isSuccess());
        assertEquals(Arrays.asList("caqm_empapplybill/caqm_qualexamine_empdisapprove/2001/true"), msgs());
    }

    /**
     * reject without an opinion keeps the old reason, while billreject with opinion redo replaces
     * it. Both set the qualification status and result to empty strings, drop the caqm_qualexamine
     * node from the chain and leave the instance rejected. Both also set overdue to 0, even on
     * bill 1, which never had the flag.
     */
    @Test
    void qualRejectClearsStatusRemovesNodeAndRejectsTask() {
        String chain = "caqm_cerapplybill->caqm_qualexamine";
        apply(1, "qualstatus", "10", "actvchain", chain, "qualrejectreason", "old");
        apply(2, "qualstatus", "10", "actvchain", chain, "qualrejectreason", "old", "isoverdue", "1");
        assertTrue(run(APPLY, "reject", ids(1L)).isSuccess());
        assertTrue(run(APPLY, "billreject", ids(2L), "qualopinion", "redo").isSuccess());
        DynamicObject a1 = load(APPLY, 1L);
        DynamicObject a2 = load(APPLY, 2L);
        assertEquals("old", a1.getString("qualrejectreason"));
        assertEquals("redo", a2.getString("qualrejectreason"));
        for (DynamicObject a : new DynamicObject[] {a1, a2}) {
            assertEquals("", a.getString("qualstatus"));
            assertEquals("", a.getString("qualresult"));
            assertEquals("caqm_cerapplybill", a.getString("actvchain"));
            assertEquals("0", a.getString("isoverdue"));
            assertEquals("rejected", wf(500L + a.getLong("id")));
        }
    }

    /**
     * Only a bill at qualification status 10 passes billvalidate; status 20 and an unset status
     * are fatal. pass on bill 2 fails without setting a result and leaves instance 502 running.
     */
    @Test
    void qualValidateBillRefusesBillNotAwaitingReview() {
        apply(1, "qualstatus", "10");
        apply(2, "qualstatus", "20");
        apply(3);
        assertTrue(run(APPLY, "billvalidate", ids(1L)).isSuccess());
        OperationResult r = run(APPLY, "billvalidate", ids(1L, 2L, 3L));
        assertFalse(r.isSuccess());
        assertEquals(Arrays.asList("2:fatal", "3:fatal"), levels(r));
        assertFalse(run(APPLY, "pass", ids(2L)).isSuccess());
        assertNull(load(APPLY, 2L).getString("qualresult"));
        assertEquals("running", wf(502L));
    }

    /**
     * With isopcancel set to 1, start, terminate, pass, nopass and reject all fail. Plan 1 at 30
     * and plan 2 at 20 would pass the status checks shown in planValidatorsRefuseWrongStatus, so
     * the failure comes from the variable. The checks that follow show that no status, chain or
     * workflow state changed and no message was sent.
     */
    @Test
    void isopcancelStopsOpsBeforeAnyChange() {
        row(PLAN, "id", 1L, "scdustatus", "30");
        row(PLAN, "id", 2L, "scdustatus", "20");
        assertFalse(run(PLAN, "start", ids(1L), "isopcancel", "1").isSuccess());
        assertFalse(run(PLAN, "terminate", ids(2L), "isopcancel", "1").isSuccess());
        assertEquals("30", load(PLAN, 1L).getString("scdustatus"));
        assertEquals("20", load(PLAN, 2L).getString("scdustatus"));
        persons(null);
        apply(1, "qualstatus", "10", "actvchain", "caqm_qualexamine");
        for (String op : new String[] {"pass", "nopass", "reject"}) {
            assertFalse(run(APPLY, op, ids(1L), "isopcancel", "1").isSuccess(), op);
        }
        assertEquals("10", load(APPLY, 1L).getString("qualstatus"));
        assertEquals("caqm_qualexamine", load(APPLY, 1L).getString("actvchain"));
        assertEquals("running", wf(501L));
        assertTrue(msgs().isEmpty());
    }
}
