/*
 * Seeds rows of the APPLY entity with the apply helper and runs one named operation at a time
 * through run, with the chosen ids and optional option key/value pairs. It then reloads rows to
 * check stored fields, validation messages and msg_message rows. Several tests chain runs, so each
 * later assertion depends on what the earlier runs in the same test wrote or left alone. Refusals
 * are checked against the exact ordered list of "billId level text" strings, so any extra, missing
 * or reordered message fails the test.
 */
package kd.tdc.caqm.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.tdc.caqm.OpTestBase;

class ApplyOpsTest extends OpTestBase {

    /**
     * Entity key used for every seeded bill and every run call in this class unless another entity
     * is named explicitly.
     */
    private static final String APPLY = "caqm_cerapplybill";
    /**
     * Validator text expected on refused bills; tests prefix it with "<id> fatal ".
     */
    private static final String CHANGED = "当前单据状态已发生变更，请重新打开页面。";

    /**
     * The id is prepended to the caller's pairs, so kv must alternate field name and value:
     * apply(1, "cerstatus", "10") becomes row(APPLY, "id", 1, "cerstatus", "10"). Tests call it
     * again with an existing id to overwrite fields, as when bill 2 is moved to "30" between two
     * submits.
     */
    private static DynamicObject apply(long id, Object... kv) {
        // Two extra slots hold the "id" key and its value ahead of the caller's pairs.
        Object[] all = new Object[kv.length + 2];
        all[0] = "id";
        all[1] = id;
        System.arraycopy(kv, 0, all, 2, kv.length);
        return row(APPLY, all);
    }

    /**
     * The name matters where it shows up in messages, such as "S" and "L" joined into "SL" in the
     * repeat-qualification refusal.
     */
    private static DynamicObject ref(long id, String name) {
        return obj("ref", "id", id, "name", name);
    }

    /**
     * load yields null for a deleted bill, so calling getString on it would throw; use this only
     * on rows that still exist.
     */
    private static String s(long id, String field) {
        return load(APPLY, id).getString(field);
    }

    private static String s(String entity, long id, String field) {
        return load(entity, id).getString(field);
    }

    /**
     * The "billPkId level text" shape is what refused compares against, for example "2 fatal " +
     * CHANGED.
     */
    private static List<String> errs(OperationResult r) {
        return r.getValidateMessages().stream().map(m -> m.getBillPkId() + " " + m.getLevel() + " " + m.getText())
                .collect(Collectors.toList());
    }

    /**
     * Both failure and the full message list are checked, so a valid bill that wrongly reports a
     * message also fails the assertion.
     */
    private static void refused(OperationResult r, String... expected) {
        assertFalse(r.isSuccess(), r.toString());
        assertEquals(Arrays.asList(expected), errs(r));
    }

    /**
     * Each sent message is rendered as "billid>template>receivers" so whole lists can be compared
     * in order.
     */
    private static List<String> msgs() {
        return all("msg_message").stream().map(m -> m.getLong("billid") + ">" + m.getString("template") + ">"
                + m.getString("receivers")).collect(Collectors.toList());
    }

    @Test
    void applyDeleteDeletesUnlessCancelled() {
        apply(1, "cerstatus", "10", "isempcer", "1");
        // The "isopcancel" option makes the run fail before deletion, which is why the bill still
        // has status "10" afterwards.
        OperationResult r = run(APPLY, "delete", ids(1L), "isopcancel", "1");
        assertFalse(r.isSuccess(), r.toString());
        assertEquals("10", s(1, "cerstatus"));
        r = run(APPLY, "delete", ids(1L));
        assertTrue(r.isSuccess(), r.toString());
        assertNull(load(APPLY, 1));
    }

    @Test
    void applyDeleteValidatorsRefuseChangedOrEmployeeBills() {
        apply(1, "cerstatus", "10", "isempcer", "1");
        apply(2, "cerstatus", "20", "isempcer", "1");
        apply(3, "cerstatus", "10", "isempcer", "2");
        // Only bill 2 (status "20") is reported, but the whole run fails, so bill 1 survives as
        // well; the final count of 3 confirms this.
        refused(run(APPLY, "delete", ids(1L, 2L)), "2 fatal " + CHANGED);
        // Bill 3 has the right status but isempcer "2", so the plain delete refuses it.
        refused(run(APPLY, "delete", ids(3L)), "3 fatal " + CHANGED);
        refused(run(APPLY, "delete", ids(1L, 3L)), "3 fatal " + CHANGED);
        assertEquals(3, all(APPLY).size());
    }

    @Test
    void empApplyDeleteDeletesUnlessCancelled() {
        apply(1, "cerstatus", "10", "isempcer", "2");
        assertFalse(run(APPLY, "empdelete", ids(1L), "isopcancel", "1").isSuccess());
        assertNotNull(load(APPLY, 1));
        OperationResult r = run(APPLY, "empdelete", ids(1L));
        assertTrue(r.isSuccess(), r.toString());
        assertNull(load(APPLY, 1));
    }

    @Test
    void empApplyDeleteValidatorsRefuseHrOrChangedBills() {
        // For empdelete the roles flip: isempcer "0" is refused, and so is status "30" even with
        // isempcer "2".
        apply(1, "cerstatus", "10", "isempcer", "0");
        apply(2, "cerstatus", "30", "isempcer", "2");
        refused(run(APPLY, "empdelete", ids(1L)), "1 fatal " + CHANGED);
        refused(run(APPLY, "empdelete", ids(2L)), "2 fatal " + CHANGED);
        assertEquals(2, all(APPLY).size());
    }

    @Test
    void empApplySaveMarksEmployeeDraft() {
        apply(1, "cerstatus", "10", "isempcer", "1");
        // empsave keeps cerstatus "10" and moves isempcer from "1" to "2".
        OperationResult r = run(APPLY, "empsave", ids(1L));
        assertTrue(r.isSuccess(), r.toString());
        assertEquals("10", s(1, "cerstatus"));
        assertEquals("2", s(1, "isempcer"));
        apply(2, "cerstatus", "20", "isempcer", "1");
        apply(3, "cerstatus", "10", "isempcer", "0");
        // A status "20" bill and an isempcer "0" bill are each refused, and their isempcer values
        // stay as seeded.
        refused(run(APPLY, "empsave", ids(2L)), "2 fatal " + CHANGED);
        refused(run(APPLY, "empsave", ids(3L)), "3 fatal " + CHANGED);
        assertEquals("1", s(2, "isempcer"));
        assertEquals("0", s(3, "isempcer"));
    }

    /**
     * Seeds a bill that empsubmit accepts when no repeat exists: status "10", isempcer "2",
     * overdue, a one-step actvchain, and refs for person, cerstand (5, "S") and cerlevel (3, "L").
     */
    private static void submittable(long id, long person) {
        apply(id, "cerstatus", "10", "isempcer", "2", "isoverdue", "1", "actvchain", "caqm_cerapplybill",
                "person", ref(person, "P"), "cerstand", ref(5, "S"), "cerlevel", ref(3, "L"));
    }

    @Test
    void empApplySubmitStampsBill() {
        submittable(1, 7);
        OperationResult r = run(APPLY, "empsubmit", ids(1L));
        assertTrue(r.isSuccess(), r.toString());
        DynamicObject b = load(APPLY, 1);
        // A successful submit sets status "20", records USER as submitter, appends
        // "->caqm_empapplybill" to actvchain, moves isempcer to "3", clears isoverdue and stamps
        // modifier data.
        assertEquals("20", b.getString("cerstatus"));
        assertEquals(USER, b.getLong("submiter"));
        assertNotNull(b.getDate("submittime"));
        assertEquals("caqm_cerapplybill->caqm_empapplybill", b.getString("actvchain"));
        assertEquals("3", b.getString("isempcer"));
        assertEquals("0", b.getString("isoverdue"));
        assertEquals(USER, b.getLong("modifier"));
        assertNotNull(b.getDate("modifytime"));
    }

    @Test
    void empApplySubmitRefusesRepeatUnlessAllowed() {
        submittable(1, 7);
        // Bill 2 shares person 7 and cerstand 5 with bill 1 and is in status "20", which triggers
        // the first refusal; bill 3 differs only by cerstand 6 and does not.
        apply(2, "cerstatus", "20", "person", ref(7, "P"), "cerstand", ref(5, "S"));
        apply(3, "cerstatus", "20", "person", ref(7, "P"), "cerstand", ref(6, "T"));
        // Each of the first three record rows differs from bill 1 in one field (level 4, isenable
        // "0", person 8); only the last row matches person 7, cerstand 5, cerlevel 3 and is
        // enabled.
        row("caqm_cerrecord", "person", ref(7, "P"), "cerstandid", 5L, "cerlevelid", 4L, "isenable", "1");
        row("caqm_cerrecord", "person", ref(7, "P"), "cerstandid", 5L, "cerlevelid", 3L, "isenable", "0");
        row("caqm_cerrecord", "person", ref(8, "Q"), "cerstandid", 5L, "cerlevelid", 3L, "isenable", "1");
        row("caqm_cerrecord", "person", ref(7, "P"), "cerstandid", 5L, "cerlevelid", 3L, "isenable", "1");
        refused(run(APPLY, "empsubmit", ids(1L)), "1 fatal 已存在“S”的认证申请流程，请勿重复发起。");
        // Moving bill 2 to status "30" clears the open-process check and exposes the record check,
        // whose message joins the cerstand and cerlevel names.
        apply(2, "cerstatus", "30");
        refused(run(APPLY, "empsubmit", ids(1L)), "1 fatal 已有“SL”的任职资格，请勿重复发起。");
        // After both refusals the bill is still a draft.
        assertEquals("10", s(1, "cerstatus"));
        // allowRepeatSubmit "1" skips both checks, so the same bill now submits.
        OperationResult r = run(APPLY, "empsubmit", ids(1L), "allowRepeatSubmit", "1");
        assertTrue(r.isSuccess(), r.toString());
        assertEquals("20", s(1, "cerstatus"));
    }

    @Test
    void applyBeRejectResetsBills() {
        // isempcer before bereject for bills 1 to 3; expected afterwards is "2", "0", "2", so "3"
        // becomes "2", "1" becomes "0", and "2" is kept.
        String[] emp = {"3", "1", "2"};
        for (int i = 0; i < 3; i++) {
            // Every field seeded here besides isempcer is one that bereject resets.
            apply(i + 1, "cerstatus", "20", "isempcer", emp[i], "actvstatus", "x", "billstatus", "C",
                    "auditstatus", "C", "isoverdue", "1");
        }
        OperationResult r = run(APPLY, "bereject", ids(1L, 2L, 3L));
        assertTrue(r.isSuccess(), r.toString());
        String[] expected = {"2", "0", "2"};
        for (int i = 0; i < 3; i++) {
            DynamicObject b = load(APPLY, i + 1);
            // Order: cerstatus, actvstatus, billstatus, auditstatus, isoverdue, isempcer.
            assertEquals(Arrays.asList("10", "", "A", "A", "0", expected[i]), Arrays.asList(b.getString("cerstatus"),
                    b.getString("actvstatus"), b.getString("billstatus"), b.getString("auditstatus"),
                    b.getString("isoverdue"), b.getString("isempcer")));
            assertEquals(USER, b.getLong("modifier"));
            assertNotNull(b.getDate("modifytime"));
        }
    }

    @Test
    void applyBeRejectSendMsgClearsSubmitter() {
        // The bill carries a submitter, a submit time and a two-step chain so the test can show
        // that the first two are cleared while the chain is kept.
        apply(1, "actvchain", "caqm_cerapplybill->caqm_empapplybill", "person", ref(7, "P"), "submiter", 1002L,
                "submittime", new Date(), "isoverdue", "1");
        OperationResult r = run(APPLY, "berejectsendmsg", ids(1L));
        assertTrue(r.isSuccess(), r.toString());
        DynamicObject b = load(APPLY, 1);
        assertNull(b.get("submiter"));
        assertNull(b.get("submittime"));
        assertEquals("0", b.getString("isoverdue"));
        assertEquals(USER, b.getLong("modifier"));
        assertNotNull(b.getDate("modifytime"));
        assertEquals("caqm_cerapplybill->caqm_empapplybill", b.getString("actvchain"));
    }

    @Test
    void empSelfBeRejectSendMsgResetsOverdue() {
        // Bill 1 has a submitter and bill 2 has none; both must get isoverdue reset.
        apply(1, "actvchain", "caqm_empapplybill", "person", ref(7, "P"), "submiter", 1002L, "isoverdue", "1");
        apply(2, "actvchain", "caqm_empapplybill", "person", ref(8, "Q"), "isoverdue", "1");
        OperationResult r = run(APPLY, "empberejectsendmsg", ids(1L, 2L));
        assertTrue(r.isSuccess(), r.toString());
        for (long id = 1; id <= 2; id++) {
            assertEquals("0", s(id, "isoverdue"));
            assertEquals(USER, load(APPLY, id).getLong("modifier"));
            assertNotNull(load(APPLY, id).getDate("modifytime"));
        }
        // Unlike berejectsendmsg, the self variant leaves the submitter in place.
        assertEquals(1002L, load(APPLY, 1).getLong("submiter"));
    }

    @Test
    void applyChgResultWritesBillsAndRecords() {
        apply(1, "billno", "A1", "cerstatus", "30", "cerresult", "20");
        apply(2, "billno", "A2", "cerstatus", "30", "cerresult", "20");
        apply(3, "billno", "A3", "cerstatus", "30", "cerresult", "20");
        // Record 40 belongs to bill 1 and record 41 to bill 3; bill 2 has no record, and changing
        // it must still succeed.
        row("caqm_cerrecord", "id", 40L, "cerapply", 1L, "cerresult", "20");
        row("caqm_cerrecord", "id", 41L, "cerapply", 3L, "cerresult", "20");
        // Only bills 1 and 2 are changed, so record 41 and bill 3 must keep result "20".
        OperationResult r = run(APPLY, "chgresult", ids(1L, 2L), "result", "10", "reason", "why");
        assertTrue(r.isSuccess(), r.toString());
        for (long id = 1; id <= 2; id++) {
            DynamicObject b = load(APPLY, id);
            // Order: cerresult, chgresultreason, resulticon, taken from the "result" and "reason"
            // options.
            assertEquals(Arrays.asList("10", "why", "10"), Arrays.asList(b.getString("cerresult"),
                    b.getString("chgresultreason"), b.getString("resulticon")));
            assertEquals(USER, b.getLong("chgresultuser"));
            assertNotNull(b.getDate("chgresulttime"));
        }
        assertEquals("10", s("caqm_cerrecord", 40, "cerresult"));
        assertEquals("20", s("caqm_cerrecord", 41, "cerresult"));
        assertEquals("20", s(3, "cerresult"));
        // Changing a result sends no messages.
        assertTrue(msgs().isEmpty());
    }

    @Test
    void applyChgResultRefusesChangedCancelledOrBlank() {
        apply(1, "cerstatus", "30", "cerresult", "20");
        apply(2, "cerstatus", "20", "cerresult", "20");
        // Bill 2 is in status "20" and the run fails; bill 1 is not written either, as the final
        // check shows.
        refused(run(APPLY, "chgresult", ids(1L, 2L), "result", "10"), "2 fatal " + CHANGED);
        OperationResult r = run(APPLY, "chgresult", ids(1L), "result", "10", "isopcancel", "1");
        assertFalse(r.isSuccess(), r.toString());
        // A cancelled run sets no cancel message, unlike the 100-bill limit below.
        assertNull(r.getCancelMessage());
        // Without a "result" option the run still succeeds but writes nothing: cerresult stays
        // "20" and chgresulttime stays null.
        assertTrue(run(APPLY, "chgresult", ids(1L)).isSuccess());
        assertEquals("20", s(1, "cerresult"));
        assertNull(s(1, "chgresulttime"));
    }

    @Test
    void applyChgResultAllowsAtMost100Bills() {
        // 101 bills is one above the limit; the run is cancelled as a whole, then the first 100
        // pass and bill 101 is left untouched.
        List<Long> ids = new ArrayList<>();
        for (long id = 1; id <= 101; id++) {
            apply(id, "billno", "A" + id, "cerstatus", "30", "cerresult", "20");
            ids.add(id);
        }
        OperationResult r = run(APPLY, "chgresult", ids, "result", "10");
        assertFalse(r.isSuccess(), r.toString());
        assertEquals("最多支持批量调整100条数据结果。", r.getCancelMessage());
        assertEquals("20", s(1, "cerresult"));
        r = run(APPLY, "chgresult", ids.subList(0, 100), "result", "10");
        assertTrue(r.isSuccess(), r.toString());
        assertEquals("10", s(100, "cerresult"));
        assertEquals("20", s(101, "cerresult"));
    }

    @Test
    void applyChgResultPassTerminatesOpenAppeals() {
        apply(1, "billno", "A1", "cerstatus", "30", "cerresult", "20");
        apply(2, "billno", "A2", "cerstatus", "30", "cerresult", "20");
        // Each appeal entity gets one open row on bill 1 plus rows that are either closed or on
        // bill 2, so only the open rows of bill 1 should change.
        row("caqm_appealdealbill", "id", 50L, "billno", "S1", "cerapply", 1L, "appealstatus", "20");
        row("caqm_appealdealbill", "id", 51L, "billno", "S2", "cerapply", 1L, "appealstatus", "30");
        row("caqm_appealdealbill", "id", 52L, "billno", "S3", "cerapply", 2L, "appealstatus", "20");
        // Process instances are linked by businesskey equal to the appeal id as text, so 500
        // belongs to appeal 50 and 510 to appeal 51.
        row("wf_processinstance", "id", 500L, "businesskey", "50", "state", "running");
        row("wf_processinstance", "id", 510L, "businesskey", "51", "state", "running");
        // Comm bills link to an appeal by cerappeal; only 60 hangs off open appeal 50.
        row("caqm_appealcommbill", "id", 60L, "cerappeal", 50L, "commstatus", "10");
        row("caqm_appealcommbill", "id", 61L, "cerappeal", 51L, "commstatus", "10");
        row("caqm_appealarrange", "id", 70L, "cerapply", 1L, "arrangestatus", "20");
        row("caqm_appealarrange", "id", 71L, "cerapply", 1L, "arrangestatus", "40");
        row("caqm_appealexam", "id", 80L, "cerapply", 1L, "appealexamstatus", "10");
        row("caqm_appealexam", "id", 81L, "cerapply", 1L, "appealexamstatus", "20");
        row("caqm_appealresobill", "id", 90L, "cerapply", 1L, "appealresostatus", "10");
        row("caqm_appealresobill", "id", 91L, "cerapply", 2L, "appealresostatus", "10");

        // Setting result "20" leaves every appeal row and process alone; only result "10" closes
        // them.
        assertTrue(run(APPLY, "chgresult", ids(1L), "result", "20").isSuccess());
        assertEquals("20", s("caqm_appealdealbill", 50, "appealstatus"));
        assertEquals("running", s("wf_processinstance", 500, "state"));
        assertEquals("10", s("caqm_appealcommbill", 60, "commstatus"));

        OperationResult r = run(APPLY, "chgresult", ids(1L), "result", "10");
        assertTrue(r.isSuccess(), r.toString());
        DynamicObject appeal = load("caqm_appealdealbill", 50);
        // Appeal 50 moves to "40" with a handle time, and its process becomes abandoned while the
        // closed appeal's process keeps running.
        assertEquals("40", appeal.getString("appealstatus"));
        assertNotNull(appeal.getDate("handletime"));
        assertEquals("abandoned", s("wf_processinstance", 500, "state"));
        assertEquals("running", s("wf_processinstance", 510, "state"));
        assertEquals("30", s("caqm_appealdealbill", 51, "appealstatus"));
        assertEquals("20", s("caqm_appealdealbill", 52, "appealstatus"));
        DynamicObject comm = load("caqm_appealcommbill", 60);
        assertEquals(Arrays.asList("20", "B", "B"), Arrays.asList(comm.getString("commstatus"),
                comm.getString("billstatus"), comm.getString("auditstatus")));
        assertEquals(USER, comm.getLong("handler"));
        assertNotNull(comm.getDate("handletime"));
        assertEquals("10", s("caqm_appealcommbill", 61, "commstatus"));
        // Open rows move to closing codes: arrange "20" to "50" with billstatus "B", exam "10" to
        // "30" with USER as handler, reso "10" to "30"; the already-advanced rows 71 and 81 and
        // bill 2's row 91 stay.
        assertEquals("50", s("caqm_appealarrange", 70, "arrangestatus"));
        assertEquals("B", s("caqm_appealarrange", 70, "billstatus"));
        assertEquals("40", s("caqm_appealarrange", 71, "arrangestatus"));
        assertEquals("30", s("caqm_appealexam", 80, "appealexamstatus"));
        assertEquals(USER, load("caqm_appealexam", 80).getLong("handler"));
        assertEquals("20", s("caqm_appealexam", 81, "appealexamstatus"));
        assertEquals("30", s("caqm_appealresobill", 90, "appealresostatus"));
        assertEquals("10", s("caqm_appealresobill", 91, "appealresostatus"));
    }

    @Test
    void applyResultNoticeFlagsAndSendsByRadiosend() {
        // Maps person id to user id; message receivers are 2007 and 2008, not the person ids.
        row("hrpi_person", "id", 7L, "user", 2007L);
        row("hrpi_person", "id", 8L, "user", 2008L);
        apply(1, "cerstatus", "30", "cerresult", "10", "isresultnotice", "0", "person", ref(7, "P"));
        apply(2, "cerstatus", "30", "cerresult", "20", "isresultnotice", "1", "person", ref(8, "Q"));
        // Without radiosend, only bill 1 (isresultnotice "0") is notified and flagged; bill 2,
        // already flagged, is skipped.
        OperationResult r = run(APPLY, "resultnotice", ids(1L, 2L));
        assertTrue(r.isSuccess(), r.toString());
        assertEquals("1", s(1, "isresultnotice"));
        // The template follows cerresult: "10" gives caqm_result_approve.
        assertEquals(Collections.singletonList("1>caqm_result_approve>2007"), msgs());
        // radiosend "10" sends to every bill, including bill 1 again; bill 2 with cerresult "20"
        // gets caqm_result_disapprove.
        r = run(APPLY, "resultnotice", ids(1L, 2L), "radiosend", "10");
        assertTrue(r.isSuccess(), r.toString());
        assertEquals(Arrays.asList("1>caqm_result_approve>2007", "1>caqm_result_approve>2007",
                "2>caqm_result_disapprove>2008"), msgs());
        assertEquals("1", s(2, "isresultnotice"));
    }

    @Test
    void applyResultNoticeRefusesChangedOrCancelled() {
        row("hrpi_person", "id", 7L, "user", 2007L);
        apply(1, "cerstatus", "30", "cerresult", "10", "isresultnotice", "0", "person", ref(7, "P"));
        apply(2, "cerstatus", "20", "cerresult", "10", "isresultnotice", "0", "person", ref(7, "P"));
        // Bill 2 in status "20" fails the batch, so bill 1 is neither flagged nor notified.
        refused(run(APPLY, "resultnotice", ids(1L, 2L)), "2 fatal " + CHANGED);
        assertFalse(run(APPLY, "resultnotice", ids(1L), "isopcancel", "1").isSuccess());
        assertEquals("0", s(1, "isresultnotice"));
        assertTrue(msgs().isEmpty());
    }

    @Test
    void validateOnlyOperationsCheckStoredStatus() {
        apply(1, "cerstatus", "20", "isempcer", "2");
        apply(2, "cerstatus", "30", "isempcer", "3");
        // checkisemp refuses bill 1 and accepts bill 2, while checkterminate does the reverse;
        // neither operation writes, as the final two checks show.
        refused(run(APPLY, "checkisemp", ids(1L)), "1 fatal " + CHANGED);
        assertTrue(run(APPLY, "checkisemp", ids(2L)).isSuccess());
        assertTrue(run(APPLY, "checkterminate", ids(1L)).isSuccess());
        refused(run(APPLY, "checkterminate", ids(2L)), "2 fatal " + CHANGED);
        assertEquals("2", s(1, "isempcer"));
        assertEquals("30", s(2, "cerstatus"));
    }
}
