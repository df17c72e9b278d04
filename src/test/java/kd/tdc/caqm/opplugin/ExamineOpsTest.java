/*
 * Seeds arrangement, arrangement batch, examine, resolution, self-assess and APPLY rows, then runs
 * operations on them and asserts bill status codes, the handler of created bills and msg_message
 * rows. List and map options are passed as Base64 strings built by b64, matching how the
 * operations take them as string options. Because msgs includes each message's state, tests can
 * see both newly sent messages and what happened to older ones, such as dismissed or retracted.
 * Created bills are checked in the order all returns them, so creation order is part of what is
 * asserted.
 */
package kd.tdc.caqm.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.message.MessageCenterServiceHelper;
import kd.tdc.caqm.OpTestBase;

class ExamineOpsTest extends OpTestBase {

    private static final String ARR = "caqm_cerarrange";
    private static final String EXAM = "caqm_cerexamine";
    private static final String RESO = "caqm_cerresolution";
    private static final String APPLY = "caqm_cerapplybill";
    private static final String MEMBER = "caqm_cermember";
    private static final String TO_EXAM = "caqm_arrtoexamine";
    private static final String TO_RESO = "caqm_arrtoresolution";
    /**
     * One day after class load, so a reviewbegintime set to FUTURE passes the later-than-now
     * check.
     */
    private static final Date FUTURE = new Date(System.currentTimeMillis() + 86400000L);

    private static String b64(Object o) {
        // Operation options are strings, so lists and maps are serialized to Base64 before being
        // passed.
        return SerializationUtils.serializeToBase64(o);
    }

    private static ArrayList<Long> longs(Long... ids) {
        // Copies into an ArrayList so the result is a resizable list that can be passed to b64 and
        // to sendMessage and compared with handler lists.
        return new ArrayList<>(Arrays.asList(ids));
    }

    /** "template>receivers:state" of every message. */
    private static List<String> msgs() {
        // State values seen in these tests are sent, dismissed and retracted.
        return all("msg_message").stream().map(m -> m.getString("template") + ">" + m.getString("receivers") + ":"
                + m.getString("state")).collect(Collectors.toList());
    }

    private static List<Long> handlers(String entity) {
        // Handler ids in the order all returns rows, so the assertions also pin the order in which
        // bills were created.
        return all(entity).stream().map(b -> b.getLong("handler.id")).collect(Collectors.toList());
    }

    private static List<String> errs(OperationResult r) {
        return r.getValidateMessages().stream().map(m -> m.getBillPkId() + " " + m.getLevel() + " " + m.getText())
                .collect(Collectors.toList());
    }

    private static void members() {
        // Member ids 5 and 6 map to bosuser 2001 and 2002; handlers and receivers are the bosuser
        // ids, not member ids.
        row(MEMBER, "id", 5L, "name", "M5", "employee", 77L, "bosuser", 2001L);
        row(MEMBER, "id", 6L, "name", "M6", "employee", 78L, "bosuser", 2002L);
    }

    /**
     * Expects exactly one fatal CHANGED message, for the given bill only.
     */
    private static void fatal(OperationResult r, long billId) {
        assertFalse(r.isSuccess(), r.toString());
        assertEquals(Arrays.asList(billId + " fatal 当前单据状态已发生变更，请重新打开页面。"), errs(r));
    }

    @Test
    void arrangeAddExamerCreatesBillsAndNotifiesOnlyNewExamers() {
        row(ARR, "id", 1L, "billno", "A1", "cerapply", 100L, "person", 7L);
        // A pre-existing exam bill with handler 2003 shows that addexamer appends bills and does
        // not message that existing examer.
        row(EXAM, "id", 10L, "examschedule", 1L, "handler", 2003L, "examinestatus", "10");
        OperationResult r = run(ARR, "addexamer", ids(1L), "arrangeBillId", "1", "examerIds", b64(longs(2001L, 2002L)));
        assertTrue(r.isSuccess(), r.toString());
        // New bills follow the existing one in the order of examerIds.
        assertEquals(longs(2003L, 2001L, 2002L), handlers(EXAM));
        // Index 1 is the first newly created bill; it copies examschedule, cerapply and person
        // from the arrangement and starts at status "10".
        DynamicObject bill = all(EXAM).get(1);
        assertEquals(1L, bill.getLong("examschedule.id"));
        assertEquals(100L, bill.getLong("cerapply.id"));
        assertEquals(7L, bill.getLong("person.id"));
        assertEquals("10", bill.getString("examinestatus"));
        assertEquals(Arrays.asList(TO_EXAM + ">2001:sent", TO_EXAM + ">2002:sent"), msgs());
        // The first message points to the new bill for examer 2001.
        assertEquals(bill.getLong("id"), all("msg_message").get(0).getLong("billid"));
    }

    @Test
    void arrangeBatchStartCopiesBatchRowAndStartsOnlyNotStarted() {
        members();
        // The one old examer row is replaced by the two rows from the batch, one member and one
        // bos user.
        row(ARR, "id", 1L, "billno", "A1", "examinestatus", "10", "cerapply", 100L,
                "examerentity", Arrays.asList(obj("examerentity", "ctteeper", 9L, "examername", "old")));
        row(ARR, "id", 2L, "examinestatus", "20", "cerapply", 200L);
        // Batch row 1 targets arrangement 1; row 2 targets arrangement 2, which is already "20"
        // and must stay untouched (resocontent stays null).
        row("caqm_cerarrangebatch", "id", 1L, "examerentity", Arrays.asList(
                obj("r", "arrangeinfo_entry", 1L, "judgeseval", true, "resocontent", "C", "group_entry", 8L,
                        "examer_entry", Arrays.asList(obj("e", "fbasedataid", 5L)),
                        "bos_examer_entry", Arrays.asList(obj("b", "fbasedataid",
                                obj("bos_user", "id", 3001L, "name", "U1", "number", "u1"))),
                        "resoer_entry", 6L, "reviewduration_entry", 3),
                obj("r", "arrangeinfo_entry", 2L, "resocontent", "X")));
        row(ARR, "id", 3L, "billno", "A3", "examinestatus", "10", "cerapply", 300L);
        // Arrangement 3 has judgeseval false, so it jumps to "30" with no exam bills and a
        // resolution bill for member 5.
        row("caqm_cerarrangebatch", "id", 2L, "examerentity", Arrays.asList(
                obj("r", "arrangeinfo_entry", 3L, "judgeseval", false, "resoer_entry", 5L)));
        OperationResult r = run("caqm_cerarrangebatch", "batchstart", ids(1L, 2L));
        assertTrue(r.isSuccess(), r.toString());
        DynamicObject a = load(ARR, 1L);
        assertEquals("20", a.getString("examinestatus"));
        // Names of member 5 and bos user 3001 are joined with ";".
        assertEquals("M5;U1", a.getString("examertxt"));
        assertEquals(2, a.getDynamicObjectCollection("examerentity").size());
        assertEquals("C", a.getString("resocontent"));
        assertEquals(8L, a.getLong("cergroup.id"));
        assertEquals("M6", a.getString("resoertxt"));
        assertEquals(3, a.getInt("reviewduration"));
        assertEquals(longs(2001L, 3001L), handlers(EXAM));
        // Resolution handlers: arrangement 1's resoer 6 gives 2002, arrangement 3's member 5 gives
        // 2001; only the latter is messaged, since arrangement 1 still awaits examination.
        assertEquals(longs(2002L, 2001L), handlers(RESO));
        assertEquals(1L, all(RESO).get(0).getLong("examschedule.id"));
        assertEquals("30", load(ARR, 3L).getString("examinestatus"));
        assertEquals(Arrays.asList(TO_EXAM + ">2001:sent", TO_EXAM + ">3001:sent", TO_RESO + ">2001:sent"), msgs());
        assertNull(load(ARR, 2L).getString("resocontent"));
        assertEquals("20", load(ARR, 2L).getString("examinestatus"));
    }

    @Test
    void arrangeBeRejectResetsOverdue() {
        for (long id : longs(300L, 100L, 200L)) {
            // Bill 300 has no arrangement, yet its isoverdue must still be reset alongside 100 and
            // 200.
            row(APPLY, "id", id, "isoverdue", "1");
        }
        row(ARR, "id", 1L, "cerapply", 100L, "arrangehandlers", Arrays.asList(obj("h", "fbasedataid", 2001L)));
        row(ARR, "id", 2L, "cerapply", 200L, "arrangehandlers", Arrays.asList(obj("h", "fbasedataid", 2002L)));
        OperationResult r = run(APPLY, "arrangeberejectsendmsg", ids(300L, 100L, 200L));
        assertTrue(r.isSuccess(), r.toString());
        for (long id : longs(300L, 100L, 200L)) {
            assertEquals("0", load(APPLY, id).getString("isoverdue"), "application " + id);
        }
    }

    @Test
    void arrangeDelExamerDismissesAndDeletesOnlyListedOfThatArrangement() {
        row(ARR, "id", 1L);
        // Each triple is {exam id, arrangement id, handler}; bill 13 has the same handler as 11
        // but belongs to arrangement 2.
        long[][] bills = {{11L, 1L, 2001L}, {12L, 1L, 2002L}, {13L, 2L, 2001L}};
        for (long[] b : bills) {
            row(EXAM, "id", b[0], "examschedule", b[1], "handler", b[2]);
            // Messages are sent up front so the test can see deletion dismiss the right one.
            MessageCenterServiceHelper.sendMessage(EXAM, b[0], longs(b[2]), TO_EXAM, null, true);
        }
        OperationResult r = run(ARR, "delexamer", ids(1L), "arrangeBillId", "1", "examerIds", b64(longs(2001L)));
        assertTrue(r.isSuccess(), r.toString());
        // Only bill 11 (arrangement 1, handler 2001) is deleted; its message is dismissed while
        // the others stay sent.
        assertEquals(longs(12L, 13L), all(EXAM).stream().map(b -> b.getLong("id")).collect(Collectors.toList()));
        assertEquals(Arrays.asList(TO_EXAM + ">2001:dismissed", TO_EXAM + ">2002:sent", TO_EXAM + ">2001:sent"), msgs());
    }

    @Test
    void arrangePreStartValidatorRefusesStatusExamersTimeAndDuration() {
        // With this parameter "false", an arrangement with judgeseval true and no examer rows gets
        // an examer error.
        row("tdcs_cfgparam", "number", "cerarrange_not_need_examer", "value", "false");
        // Bill 1 is valid: future start, duration 1000 at the inclusive upper bound, one examer.
        row(ARR, "id", 1L, "examinestatus", "10", "judgeseval", true, "reviewbegintime", FUTURE, "reviewduration", 1000,
                "examerentity", Arrays.asList(obj("examerentity", "ctteeper", 5L)));
        // Bill 2 fails three checks (no examers, past start, duration -1); bill 3 fails only the
        // duration check at 1001; bill 4 with duration 0 at the lower bound passes.
        row(ARR, "id", 2L, "examinestatus", "10", "judgeseval", true, "reviewduration", -1,
                "reviewbegintime", new Date(System.currentTimeMillis() - 60000L));
        row(ARR, "id", 3L, "examinestatus", "10", "reviewduration", 1001);
        row(ARR, "id", 4L, "examinestatus", "10", "judgeseval", false, "reviewduration", 0);
        OperationResult r = run(ARR, "prestart", ids(1L, 2L, 3L, 4L));
        // Error-level messages do not fail the run; only the fatal case below does.
        assertTrue(r.isSuccess(), r.toString());
        assertEquals(Arrays.asList("2 error 请按要求填写“考核评委”。", "2 error 请确保“评价开始时间”大于当前时间。",
                "2 error “评价时长”须在[0,1000]之间。", "3 error “评价时长”须在[0,1000]之间。"), errs(r));
        row(ARR, "id", 5L, "examinestatus", "20");
        // Status "20" raises a fatal that fails the run; bill 1 in the same batch reports nothing.
        r = run(ARR, "prestart", ids(5L, 1L));
        assertFalse(r.isSuccess(), r.toString());
        assertEquals(Arrays.asList("5 fatal 启动失败。单据未完成信息录入，或流程状态已发生变更。"), errs(r));
    }

    @Test
    void arrangeStartWithAndWithoutExamersAndWaivedExamerCheck() {
        members();
        for (long id = 1; id <= 2; id++) {
            // Bill 1 has judgeseval true and bill 2 false; both share resoer 6 and member 5 as
            // examer.
            row(ARR, "id", id, "billno", "A" + id, "examinestatus", "10", "judgeseval", id == 1, "cerapply", 100L * id,
                    "reviewbegintime", FUTURE, "reviewduration", 2, "resoer", 6L, "cttresoer", 6L,
                    "examerentity", Arrays.asList(obj("examerentity", "ctteeper", 5L)));
        }
        OperationResult r = run(ARR, "start", ids(1L, 2L));
        assertTrue(r.isSuccess(), r.toString());
        // Bill 1 moves to "20" with USER as handler and gets one exam bill; bill 2 skips to "30".
        assertEquals("20", load(ARR, 1L).getString("examinestatus"));
        assertEquals(USER, load(ARR, 1L).getLong("handler.id"));
        assertEquals("30", load(ARR, 2L).getString("examinestatus"));
        assertEquals(longs(2001L), handlers(EXAM));
        assertEquals(1L, all(EXAM).get(0).getLong("examschedule.id"));
        // Both arrangements get a resolution bill for 2002, but only bill 2's is messaged; the
        // second message's billid is that bill, linked to application 200.
        assertEquals(longs(2002L, 2002L), handlers(RESO));
        assertEquals(Arrays.asList(TO_EXAM + ">2001:sent", TO_RESO + ">2002:sent"), msgs());
        assertEquals(all(RESO).get(1).getLong("id"), all("msg_message").get(1).getLong("billid"));
        assertEquals(200L, all(RESO).get(1).getLong("cerapply.id"));

        // With the parameter "true", bill 3 starts with no examers, goes straight to "30", and its
        // bos_resoer 3001 gets a resolution bill and a message.
        row("tdcs_cfgparam", "number", "cerarrange_not_need_examer", "value", "true");
        row(ARR, "id", 3L, "examinestatus", "10", "judgeseval", true, "cerapply", 300L, "bos_resoer", 3001L);
        r = run(ARR, "start", ids(3L));
        assertTrue(r.isSuccess(), r.toString());
        assertEquals("30", load(ARR, 3L).getString("examinestatus"));
        assertEquals(longs(2002L, 2002L, 3001L), handlers(RESO));
        assertEquals(TO_RESO + ">3001:sent", msgs().get(2));
    }

    @Test
    void arrangeResoerChangeReplacesResoBillAndTriggersWhenNoExamPending() {
        members();
        // judgeseval false: the old resolution bill 50 is deleted and its message retracted, then
        // a new bill for 3001 is created and messaged; resoertxt is taken from the map.
        row(ARR, "id", 1L, "billno", "A1", "cerapply", 100L, "judgeseval", false, "resoertxt", "old");
        row(RESO, "id", 50L, "examschedule", 1L, "cerapply", 100L, "handler", 2009L, "resostatus", "10");
        MessageCenterServiceHelper.sendMessage(RESO, 50L, longs(2009L), TO_RESO, null, true);
        Map<String, Object> change = new HashMap<>();
        change.put("bos_resoer", 3001L);
        change.put("resoertxt", "U1");
        OperationResult r = run(ARR, "resoerchange", ids(1L), "changeResoerMapStr", b64(change));
        assertTrue(r.isSuccess(), r.toString());
        assertNull(load(RESO, 50L));
        assertEquals(longs(3001L), handlers(RESO));
        assertEquals(1L, all(RESO).get(0).getLong("examschedule.id"));
        assertEquals("U1", load(ARR, 1L).getString("resoertxt"));
        assertEquals(Arrays.asList(TO_RESO + ">2009:retracted", TO_RESO + ">3001:sent"), msgs());

        // With judgeseval true and exam bill 11 still at "10", the new resolution bill for member
        // 5 (2001) is created without a message, and the 3001 message is retracted.
        row(ARR, "id", 1L, "judgeseval", true);
        row(EXAM, "id", 11L, "cerapply", 100L, "examinestatus", "10");
        change.clear();
        change.put("resoer", 5L);
        change.put("empresoer", 77L);
        change.put("cttresoer", 5L);
        r = run(ARR, "resoerchange", ids(1L), "changeResoerMapStr", b64(change));
        assertTrue(r.isSuccess(), r.toString());
        assertEquals(longs(2001L), handlers(RESO));
        assertEquals(5L, load(ARR, 1L).getLong("cttresoer.id"));
        assertEquals(5L, load(ARR, 1L).getLong("resoer.id"));
        assertEquals(Arrays.asList(TO_RESO + ">2009:retracted", TO_RESO + ">3001:retracted"), msgs());

        // Exam 11 is now done and arrangement 2 has judgeseval false, so both arrangements message
        // 2001.
        row(EXAM, "id", 11L, "examinestatus", "20");
        row(ARR, "id", 2L, "billno", "A2", "cerapply", 200L, "judgeseval", false);
        r = run(ARR, "resoerchange", ids(1L, 2L), "changeResoerMapStr", b64(change));
        assertTrue(r.isSuccess(), r.toString());
        assertEquals(Arrays.asList(TO_RESO + ">2001:sent", TO_RESO + ">2001:sent"), msgs().subList(2, 4));
    }

    @Test
    void empSelfAssessSaveRefusesDoneAndStopped() {
        for (long id = 1; id <= 3; id++) {
            // Statuses "10", "20" and "30"; only "10" may be saved.
            row("caqm_empselfassess", "id", id, "selfassstatus", String.valueOf(id * 10));
        }
        assertTrue(run("caqm_empselfassess", "save", ids(1L)).isSuccess());
        fatal(run("caqm_empselfassess", "save", ids(2L)), 2L);
        fatal(run("caqm_empselfassess", "save", ids(3L)), 3L);
    }

    @Test
    void examineSaveRefusesOtherHandlerAndExaminedBill() {
        // Save needs handler USER and status "10"; in mixed batches only the bad bill is reported,
        // but the whole run fails.
        row(EXAM, "id", 11L, "handler", USER, "examinestatus", "10");
        row(EXAM, "id", 12L, "handler", 2002L, "examinestatus", "10");
        row(EXAM, "id", 13L, "handler", USER, "examinestatus", "20");
        OperationResult r = run(EXAM, "save", ids(11L));
        assertTrue(r.isSuccess(), r.toString());
        assertTrue(r.getValidateMessages().isEmpty());
        fatal(run(EXAM, "save", ids(12L)), 12L);
        fatal(run(EXAM, "save", ids(13L)), 13L);
        fatal(run(EXAM, "save", ids(11L, 12L)), 12L);
        fatal(run(EXAM, "save", ids(11L, 13L)), 13L);
    }

    @Test
    void examineSubmitLastBillEndsExaminationOtherwiseNot() {
        row(APPLY, "id", 100L, "actvstatus", "20", "isoverdue", "1");
        row(ARR, "id", 1L, "examinestatus", "20");
        row(RESO, "id", 50L, "cerapply", 100L, "resostatus", "10");
        // Created 30 hours before the run; submit gives dealduration 2.
        row(EXAM, "id", 11L, "handler", USER, "examinestatus", "10", "cerapply", 100L, "examschedule", 1L,
                "createtime", new Date(System.currentTimeMillis() - 30 * 3600000L));
        // The other exam bill is already "20", so 11 is the last pending bill of arrangement 1.
        row(EXAM, "id", 12L, "handler", 2002L, "examinestatus", "20", "cerapply", 100L, "examschedule", 1L);
        OperationResult r = run(EXAM, "submit", ids(11L));
        assertTrue(r.isSuccess(), r.toString());
        DynamicObject bill = load(EXAM, 11L);
        assertEquals("20", bill.getString("examinestatus"));
        assertEquals(2L, bill.getLong("dealduration"));
        assertNotNull(bill.getDate("handletime"));
        // Finishing the last bill moves the arrangement to "30", stamps the resolution bill and
        // resets the application's actvstatus to "10" and isoverdue to "0".
        assertEquals("30", load(ARR, 1L).getString("examinestatus"));
        assertNotNull(load(RESO, 50L).getDate("modifytime"));
        assertEquals("10", load(APPLY, 100L).getString("actvstatus"));
        assertEquals("0", load(APPLY, 100L).getString("isoverdue"));

        // Arrangement 2 keeps pending bill 22, so submitting 21 leaves it at "20" and application
        // 200 still overdue; arrangement 3's only bill 31 completes it. Bill 21 has no createtime
        // and gets dealduration 0.
        row(APPLY, "id", 200L, "actvstatus", "20", "isoverdue", "1");
        row(ARR, "id", 2L, "examinestatus", "20");
        row(EXAM, "id", 21L, "handler", USER, "examinestatus", "10", "cerapply", 200L, "examschedule", 2L);
        row(EXAM, "id", 22L, "handler", 2002L, "examinestatus", "10", "cerapply", 200L, "examschedule", 2L);
        row(APPLY, "id", 300L, "actvstatus", "20", "isoverdue", "1");
        row(ARR, "id", 3L, "examinestatus", "20");
        row(EXAM, "id", 31L, "handler", USER, "examinestatus", "10", "cerapply", 300L, "examschedule", 3L);
        assertTrue(run(EXAM, "submit", ids(31L, 21L)).isSuccess());
        assertEquals("30", load(ARR, 3L).getString("examinestatus"));
        assertEquals("0", load(APPLY, 300L).getString("isoverdue"));
        assertEquals("20", load(EXAM, 21L).getString("examinestatus"));
        assertEquals(0L, load(EXAM, 21L).getLong("dealduration"));
        assertEquals("20", load(ARR, 2L).getString("examinestatus"));
        assertEquals("1", load(APPLY, 200L).getString("isoverdue"));
    }

    @Test
    void resolutionSubmitCompletesArrangementAndRefusesDoneBill() {
        row(APPLY, "id", 100L, "isoverdue", "1");
        row(ARR, "id", 1L, "examinestatus", "30");
        // Bill 50 belongs to arrangement 1 and application 100 with resoresult "10"; bill 51 has
        // no application.
        row(RESO, "id", 50L, "resostatus", "10", "examschedule", 1L, "cerapply", 100L, "resoresult", "10",
                "handler", 2002L);
        row(ARR, "id", 2L, "examinestatus", "30");
        row(RESO, "id", 51L, "resostatus", "10", "examschedule", 2L);
        OperationResult r = run(RESO, "submit", ids(50L, 51L));
        assertTrue(r.isSuccess(), r.toString());
        // Both bills move to "20" and their arrangements to "40"; bill 50's handler is replaced by
        // USER.
        assertEquals("20", load(RESO, 51L).getString("resostatus"));
        assertEquals("40", load(ARR, 2L).getString("examinestatus"));
        DynamicObject reso = load(RESO, 50L);
        assertEquals("20", reso.getString("resostatus"));
        assertEquals(USER, reso.getLong("handler.id"));
        assertEquals("40", load(ARR, 1L).getString("examinestatus"));
        DynamicObject apply = load(APPLY, 100L);
        // The application copies resoresult into cerresoluteresult, clears isoverdue and records
        // USER as modifier.
        assertEquals("10", apply.getString("cerresoluteresult"));
        assertEquals("0", apply.getString("isoverdue"));
        assertEquals(USER, apply.getLong("modifier.id"));
        // A bill already at "20" is refused; in the mixed batch only 50 is reported, and the run
        // fails.
        fatal(run(RESO, "submit", ids(50L)), 50L);
        row(RESO, "id", 52L, "resostatus", "10", "examschedule", 2L);
        fatal(run(RESO, "submit", ids(52L, 50L)), 50L);
    }
}
