/*
 * Exercises the appeal operations end to end through the operation registry: writing results back
 * to records, rejecting deal bills, starting arrangements singly or in batches, changing the
 * resolver, and submitting exam and resolution bills. Each test seeds rows with row(), calls run()
 * with bill ids and optional key/value options, then reloads rows to check status codes, handlers,
 * workflow task actions and msg_message rows. The helpers filter stored rows by field text and
 * gather handlers and sent-message receivers into sets, so assertions ignore order and repeats.
 * The base class clears the store before each test.
 */
package kd.tdc.caqm.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.tdc.caqm.OpTestBase;

class AppealOpsTest extends OpTestBase {
    /**
     * Entity numbers used throughout; MSG rows record entitynumber, template, receivers, billid
     * and a state such as sent, dismissed or retracted.
     */
    private static final String DEAL = "caqm_appealdealbill";
    private static final String ARR = "caqm_appealarrange";
    private static final String EXAM = "caqm_appealexam";
    private static final String RESO = "caqm_appealresobill";
    private static final String REC = "caqm_cerrecord";
    private static final String APPLY = "caqm_cerapplybill";
    private static final String COMM = "caqm_appealcommbill";
    private static final String MSG = "msg_message";

    /**
     * Builds a reference value for a basedata field: a ref object with the given id plus optional
     * fields such as name or number. The batch start copies those fields into text fields like
     * resortxt and examertxt.
     */
    private static DynamicObject ref(long id, Object... kv) {
        DynamicObject o = obj("ref", kv);
        o.set("id", id);
        return o;
    }

    /**
     * Compares String.valueOf(value) with the field read as a string, so callers can pass either a
     * Long such as 901L or a string code.
     */
    private static List<DynamicObject> where(String entity, String key, Object value) {
        return all(entity).stream().filter(r -> String.valueOf(value).equals(r.getString(key)))
                .collect(Collectors.toList());
    }

    /**
     * Collects users who got a message tied to the entity, counting only rows still in the sent
     * state, so retracted or dismissed messages drop out.
     */
    private static Set<String> receivers(String entity) {
        return where(MSG, "entitynumber", entity).stream().filter(m -> "sent".equals(m.getString("state")))
                .map(m -> m.getString("receivers")).collect(Collectors.toSet());
    }

    /**
     * Generated exam and resolution bills carry their arrangement's billno, which is how tests
     * find them and read their handler ids.
     */
    private static Set<Long> handlers(String entity, String billNo) {
        return where(entity, "billno", billNo).stream().map(r -> r.getLong("handler"))
                .collect(Collectors.toSet());
    }

    private static Set<Long> longs(Long... v) {
        return new HashSet<>(Arrays.asList(v));
    }

    /**
     * Asserts that the operation failed and that its first validation message has the fatal level
     * the status validators raise.
     */
    private static void assertFatal(OperationResult r) {
        assertFalse(r.isSuccess());
        assertEquals("fatal", r.getValidateMessages().get(0).getLevel());
    }

    /**
     * Deal 1 points at apply 5, person 7 (user 2002, the expected receiver), standard 3 and level
     * 4. Resolution 2 points at deal 1 with the given result and one item, i1. Record 10 belongs
     * to apply 5, is disabled and has two items. Record 11 is an enabled record of the same person
     * and standard under apply 6. Qualification 3 has a row for rank 4 with expirydate 2.
     */
    private static void writeSetup(String resoResult) {
        row("hrpi_person", "id", 7L, "user", 2002L);
        row(DEAL, "id", 1L, "billno", "D1", "appealstatus", "20", "cerapply", ref(5), "person", ref(7),
                "cerstand", ref(3), "cerlevel", ref(4), "appealreason", "why", "appealtime", "2024-01-02");
        row(RESO, "id", 2L, "cerappeal", ref(1), "appealresoresult", resoResult, "opinion", "op",
                "itemresoentry", Arrays.asList(obj("r", "resoitem", "i1", "option", "o1")));
        row(REC, "id", 10L, "cerapply", ref(5), "person", ref(7), "cerstandid", 3L, "cerresult", "20",
                "isenable", "0", "itemresoentry", Arrays.asList(obj("r", "resoitem", "a"), obj("r", "resoitem", "b")));
        row(REC, "id", 11L, "cerapply", ref(6), "person", ref(7), "cerstandid", 3L, "cerresult", "10", "isenable", "1");
        row("caqm_qualification", "id", 3L, "qualirequireentity", Arrays.asList(obj("q", "qualirankinfoid", 4L,
                "islimitexdate", false, "expirydate", new BigDecimal(2), "expirydateunit", "10")));
        row(APPLY, "id", 5L, "cerresult", "20");
    }

    /**
     * With result 10, record 10 is rewritten and re-enabled, the other record of the same person
     * and standard is disabled, and both the deal and the apply take the result.
     */
    @Test
    void writeResultApproveReissuesRecordAndSendsSuccess() {
        writeSetup("10");
        assertTrue(run(DEAL, "writeresult", ids(1L)).isSuccess());
        DynamicObject rec = load(REC, 10);
        assertEquals("10", rec.getString("appealresult"));
        assertEquals("1", rec.getString("isappeal"));
        assertEquals("1", rec.getString("isenable"));
        assertEquals("op", rec.getString("appealopinion"));
        assertEquals("why", rec.getString("appealreason"));
        // The resolution's single item replaces the record's two items, so the entry goes from 2
        // rows to 1.
        assertEquals(1, rec.getDynamicObjectCollection("itemresoentry").size());
        assertEquals("i1", rec.getDynamicObjectCollection("itemresoentry").get(0).getString("resoitem"));
        Calendar end = Calendar.getInstance();
        end.setTime(rec.getDate("disenabledate"));
        // The expected year offset of 2 is the expirydate 2 from qualification 3's rank 4 row.
        assertEquals(Calendar.getInstance().get(Calendar.YEAR) + 2, end.get(Calendar.YEAR));
        assertEquals("0", load(REC, 11).getString("isenable"));
        DynamicObject deal = load(DEAL, 1);
        assertEquals("30", deal.getString("appealstatus"));
        assertEquals("10", deal.getString("dealstatus"));
        assertEquals("10", deal.getString("appealresult"));
        assertEquals(USER, deal.getLong("handler"));
        DynamicObject apply = load(APPLY, 5);
        assertEquals("10", apply.getString("cerresult"));
        assertEquals("1", apply.getString("resulticon"));
        assertEquals(rec.getDate("disenabledate"), apply.getDate("disenabledate"));
        DynamicObject msg = all(MSG).get(0);
        assertEquals(1, all(MSG).size());
        assertEquals("caqm_appealsuccresult", msg.getString("entitynumber"));
        assertEquals("caqm_result_approveappeal", msg.getString("template"));
        assertEquals("2002", msg.getString("receivers"));
        assertEquals(1L, msg.getLong("billid"));

        // Saves qualification 3 again with a row only for rank 9, so no row matches level 4.
        // Rerunning writeresult on the deal, now at appealstatus 30, must still succeed.
        row("caqm_qualification", "id", 3L, "qualirequireentity", Arrays.asList(obj("q", "qualirankinfoid", 9L)));
        OperationResult r = run(DEAL, "writeresult", ids(1L));
        assertTrue(r.isSuccess(), r.toString());
    }

    /**
     * With result 20, record 10 gets no enable or end date, record 11 stays enabled and apply 5
     * keeps result 20. Only the failure template is sent.
     */
    @Test
    void writeResultDisapproveKeepsDatesAndSendsFailure() {
        writeSetup("20");
        assertTrue(run(DEAL, "writeresult", ids(1L)).isSuccess());
        DynamicObject rec = load(REC, 10);
        assertEquals("20", rec.getString("appealresult"));
        assertNull(rec.getDate("enabledate"));
        assertNull(rec.getDate("disenabledate"));
        assertEquals("1", load(REC, 11).getString("isenable"));
        assertEquals("20", load(DEAL, 1).getString("appealresult"));
        assertEquals("20", load(APPLY, 5).getString("cerresult"));
        assertNull(load(APPLY, 5).getDate("disenabledate"));
        DynamicObject msg = all(MSG).get(0);
        assertEquals(1, all(MSG).size());
        assertEquals("caqm_appealfailresult", msg.getString("entitynumber"));
        assertEquals("caqm_result_disapproveappeal", msg.getString("template"));
    }

    /**
     * Deal 1 at appealstatus 20 is rejected with the opinion passed in the details option; deal 2
     * at 30 is refused.
     */
    @Test
    void dealRejectResetsBillAndDeletesCommsElseRefuses() {
        row(DEAL, "id", 1L, "billno", "D1", "appealstatus", "20", "billstatus", "B", "dealstatus", "10",
                "appealtime", "2024-01-02");
        row(DEAL, "id", 2L, "billno", "D2", "appealstatus", "30");
        DynamicObject c = row(COMM, "billno", "D1", "person", ref(7));
        row(COMM, "billno", "D2");
        // A sent message on D1's communication bill; the reject must dismiss it and delete that
        // bill while D2's bill survives.
        row(MSG, "entitynumber", COMM, "billid", c.getLong("id"), "template", "caqm_appealcomm", "state", "sent");
        assertTrue(run(DEAL, "reject", ids(1L), "details", "no").isSuccess());
        DynamicObject deal = load(DEAL, 1);
        assertEquals("no", deal.getString("rejectopinion"));
        assertEquals("A", deal.getString("billstatus"));
        assertEquals("A", deal.getString("auditstatus"));
        assertEquals("10", deal.getString("appealstatus"));
        // dealstatus is reset to an empty string, while appealtime is removed altogether.
        assertEquals("", deal.getString("dealstatus"));
        assertNull(deal.get("appealtime"));
        assertEquals(USER, deal.getLong("handler"));
        assertEquals(1, all(COMM).size());
        assertEquals("D2", all(COMM).get(0).getString("billno"));
        assertEquals("dismissed", all(MSG).get(0).getString("state"));
        // The refused reject leaves rejectopinion unset, so validation stops it before any field
        // is written.
        assertFatal(run(DEAL, "reject", ids(2L), "details", "no"));
        assertNull(load(DEAL, 2).get("rejectopinion"));
    }

    /**
     * Sets up arrangement 30 (billno AR1, deal 1) on running process 900. It has direct resolver
     * user 4004, member 50 (user 3002, employee 60) as cttresoer, and two examiner rows: one
     * naming member 50 and one naming user 3003.
     */
    private static void arrangeSetup(String status, boolean eval) {
        row("caqm_cermember", "id", 50L, "name", "M50", "employee", ref(60), "bosuser", ref(3002));
        row("wf_processinstance", "id", 900L, "businesskey", "900", "state", "running");
        row(DEAL, "id", 1L, "billno", "AR1", "appealstatus", "20");
        row(ARR, "id", 30L, "billno", "AR1", "arrangestatus", status, "judgeseval", eval, "cerappeal", ref(1),
                "person", ref(7), "instanceid", 900L, "bos_resoerf7", ref(4004), "cttresoer", ref(50), "examerentity",
                Arrays.asList(obj("e", "ctteeper", ref(50)), obj("e", "entityexamerbosuser", 3003L)));
    }

    /**
     * With judgeseval true, start creates one exam bill per examiner, turning member 50 into its
     * user 3002, and notifies both examiners. The resolution bill for 4004 is created, but its
     * message waits for the exams; the workflow task still goes to 4004.
     */
    @Test
    void arrangeStartWithExaminersMakesExamBillsThenWaits() {
        arrangeSetup("10", true);
        assertTrue(run(ARR, "start", ids(30L)).isSuccess());
        DynamicObject arr = load(ARR, 30);
        assertEquals("20", arr.getString("arrangestatus"));
        assertEquals("C", arr.getString("billstatus"));
        assertEquals(USER, arr.getLong("handler"));
        assertEquals(longs(3002L, 3003L), handlers(EXAM, "AR1"));
        assertTrue(where(EXAM, "billno", "AR1").stream().allMatch(e -> "10".equals(e.getString("appealexamstatus"))
                && e.getLong("cerappealarr") == 30L));
        assertEquals(new HashSet<>(Arrays.asList("3002", "3003")), receivers(EXAM));
        // The handler is 4004 from bos_resoerf7, not user 3002 of cttresoer member 50.
        assertEquals(longs(4004L), handlers(RESO, "AR1"));
        assertTrue(receivers(RESO).isEmpty());
        assertEquals("4004", where("wf_taskaction", "action", "assign").get(0).getString("users"));
        assertEquals("10", load(DEAL, 1).getString("actvstatus"));
    }

    /**
     * Without examiners, both arrangements go straight to arrangestatus 30 and their resolvers are
     * notified at once. Arrangement 31 has no bos_resoerf7, so member 51 in resoerf7 is resolved
     * to user 3051.
     */
    @Test
    void arrangeStartWithoutExaminersGoesToResolutionAtOnce() {
        arrangeSetup("10", false);
        row("caqm_cermember", "id", 51L, "name", "M51", "employee", ref(61), "bosuser", ref(3051));
        row("wf_processinstance", "id", 901L, "businesskey", "901", "state", "running");
        row(ARR, "id", 31L, "billno", "AR2", "arrangestatus", "10", "judgeseval", false, "instanceid", 901L,
                "resoerf7", ref(51), "empresoer", ref(61), "cttresoer", ref(51));
        assertTrue(run(ARR, "start", ids(30L, 31L)).isSuccess());
        assertEquals("30", load(ARR, 30).getString("arrangestatus"));
        assertTrue(all(EXAM).isEmpty());
        assertEquals(longs(4004L), handlers(RESO, "AR1"));
        assertEquals(longs(3051L), handlers(RESO, "AR2"));
        assertEquals(new HashSet<>(Arrays.asList("4004", "3051")), receivers(RESO));
        assertEquals("3051", where("wf_taskaction", "instanceid", 901L).get(0).getString("users"));
        // Deal 1 ends with actvstatus 20 here, against 10 when exams are still pending.
        assertEquals("20", load(DEAL, 1).getString("actvstatus"));
    }

    /**
     * At status 10, prestart passes without changing anything. After arrangement 30 is saved again
     * with status 30, both prestart and start fail fatally and create no exam or resolution rows.
     */
    @Test
    void arrangePreStartPassesOnlyNotStartedAndStartRefusesStarted() {
        arrangeSetup("10", true);
        assertTrue(run(ARR, "prestart", ids(30L)).isSuccess());
        assertEquals("10", load(ARR, 30).getString("arrangestatus"));
        assertTrue(all(EXAM).isEmpty());
        row(ARR, "id", 30L, "arrangestatus", "30");
        assertFatal(run(ARR, "prestart", ids(30L)));
        assertFatal(run(ARR, "start", ids(30L)));
        assertTrue(all(EXAM).isEmpty());
        assertTrue(all(RESO).isEmpty());
    }

    /**
     * Starts two batch bills in one call. Each appealentity row copies its settings onto the
     * referenced arrangement and starts it if the arrangement is at status 10. Deals B31 and B32
     * match their arrangements only by billno.
     */
    @Test
    void arrangeBatchStartCopiesRowsAndStartsNotStarted() {
        row("caqm_cermember", "id", 50L, "name", "M50", "employee", ref(60), "bosuser", ref(3002));
        row("caqm_cermember", "id", 51L, "name", "M51", "employee", ref(61), "bosuser", ref(3051));
        row("wf_processinstance", "id", 931L, "state", "running");
        row("wf_processinstance", "id", 932L, "state", "running");
        row(DEAL, "id", 1L, "billno", "B31");
        row(DEAL, "id", 2L, "billno", "B32");
        row(ARR, "id", 31L, "billno", "B31", "arrangestatus", "10", "instanceid", 931L);
        row(ARR, "id", 32L, "billno", "B32", "arrangestatus", "10", "instanceid", 932L);
        row(ARR, "id", 33L, "billno", "B33", "arrangestatus", "20");
        row("caqm_appealarrangebatch", "id", 1L, "appealentity", Arrays.asList(
                obj("a", "arrangeinfo_entry", ref(31), "group_entry", ref(8), "resocontent", "c", "judgeseval", true,
                        "examer_entry", Arrays.asList(obj("x", "fbasedataid", ref(50))),
                        "bos_examer_entry", Arrays.asList(obj("x", "fbasedataid", ref(3003, "name", "U", "number", "u1"))),
                        "resoer_entry", ref(51), "reviewlocation_entry", "room"),
                obj("a", "arrangeinfo_entry", ref(32), "judgeseval", false, "bos_resoer_entry", ref(4004, "name", "Boss")),
                obj("a", "arrangeinfo_entry", ref(33), "judgeseval", true, "resocontent", "x")));
        row("wf_processinstance", "id", 934L, "state", "running");
        row(ARR, "id", 34L, "billno", "B34", "arrangestatus", "10", "instanceid", 934L);
        row("caqm_appealarrangebatch", "id", 2L, "appealentity", Arrays.asList(
                obj("a", "arrangeinfo_entry", ref(34), "judgeseval", false, "bos_resoer_entry", ref(4005, "name", "B2"))));
        OperationResult r = run("caqm_appealarrangebatch", "batchstart", ids(1L, 2L));
        assertTrue(r.isSuccess(), r.toString());
        DynamicObject a31 = load(ARR, 31);
        assertEquals("20", a31.getString("arrangestatus"));
        // Examiner names are joined with a semicolon: member 50's name M50, then user 3003's name
        // U.
        assertEquals("M50;U", a31.getString("examertxt"));
        assertEquals(2, a31.getDynamicObjectCollection("examerentity").size());
        assertEquals("M51", a31.getString("resortxt"));
        assertEquals(51L, a31.getLong("cttresoer"));
        // empresoer 61 is member 51's employee, while cttresoer keeps the member id 51.
        assertEquals(61L, a31.getLong("empresoer"));
        assertEquals(8L, a31.getLong("appealgroup"));
        assertEquals("room", a31.getString("reviewlocation"));
        assertEquals(longs(3002L, 3003L), handlers(EXAM, "B31"));
        assertEquals(new HashSet<>(Arrays.asList("3002", "3003")), receivers(EXAM));
        assertEquals(longs(3051L), handlers(RESO, "B31"));
        assertEquals("3051", where("wf_taskaction", "instanceid", 931L).get(0).getString("users"));
        assertEquals("10", load(DEAL, 1).getString("actvstatus"));
        DynamicObject a32 = load(ARR, 32);
        assertEquals("30", a32.getString("arrangestatus"));
        assertEquals("Boss", a32.getString("resortxt"));
        assertEquals(longs(4004L), handlers(RESO, "B32"));
        // 3051 is missing because arrangement 31 still waits for its exams. 4004 and 4005 come
        // from the eval-free rows in the two batch bills.
        assertEquals(new HashSet<>(Arrays.asList("4004", "4005")), receivers(RESO));
        assertEquals("4004", where("wf_taskaction", "instanceid", 932L).get(0).getString("users"));
        assertEquals("30", load(ARR, 34).getString("arrangestatus"));
        assertEquals(1, where("wf_taskaction", "instanceid", 934L).size());
        assertEquals("20", load(DEAL, 2).getString("actvstatus"));
        // Row 33 points at an arrangement already at 20, so nothing is copied: resocontent stays
        // empty and no exam bills appear.
        DynamicObject a33 = load(ARR, 33);
        assertEquals("20", a33.getString("arrangestatus"));
        assertNull(a33.get("resocontent"));
        assertTrue(handlers(EXAM, "B33").isEmpty());
    }

    /**
     * Serializes key/value pairs into the Base64 string that resoerchange reads from its
     * changeResoerMapStr option.
     */
    private static String resoerMap(Object... kv) {
        Map<String, Object> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return SerializationUtils.serializeToBase64(m);
    }

    /**
     * Applies one resolver change to two arrangements. Arrangement 30, already at status 30, loses
     * resolution bill 40 and message 60 is retracted before a bill for 5005 is made. Arrangement
     * 31, at 20 without eval, moves to 30.
     */
    @Test
    void arrangeResoerChangeReplacesResoBillAndStartsResolution() {
        arrangeSetup("30", false);
        row(RESO, "id", 40L, "billno", "AR1", "cerappealarr", ref(30), "appealresostatus", "10", "handler", 4004L);
        row(MSG, "id", 60L, "entitynumber", RESO, "billid", 40L, "receivers", "4004", "state", "sent");
        row(DEAL, "id", 2L, "billno", "AR2", "appealstatus", "20");
        row(ARR, "id", 31L, "billno", "AR2", "arrangestatus", "20", "judgeseval", false);
        assertTrue(run(ARR, "resoerchange", ids(30L, 31L), "changeResoerMapStr",
                resoerMap("bos_resoerf7", 5005L, "resortxt", "Neu")).isSuccess());
        assertEquals("30", load(ARR, 31).getString("arrangestatus"));
        assertEquals("20", load(DEAL, 2).getString("actvstatus"));
        assertNull(load(RESO, 40));
        assertEquals("retracted", load(MSG, 60).getString("state"));
        assertEquals(longs(5005L), handlers(RESO, "AR1"));
        assertEquals(new HashSet<>(Arrays.asList("5005")), receivers(RESO));
        // Two messages with receiver 5005 are stored in all, and receivers(RESO) shows only 5005
        // because message 60 is no longer sent.
        assertEquals(2, where(MSG, "receivers", "5005").size());
        assertEquals("Neu", load(ARR, 30).getString("resortxt"));
        assertEquals("30", load(ARR, 30).getString("arrangestatus"));
        assertEquals("20", load(DEAL, 1).getString("actvstatus"));
    }

    /**
     * Changing to member 50 makes user 3002 the handler. Because exam bill status 10 is still
     * open, the arrangement stays at 20, no resolution message goes out and the deal's actvstatus
     * stays unset.
     */
    @Test
    void arrangeResoerChangeToMemberWaitsForPendingExams() {
        arrangeSetup("20", true);
        row(EXAM, "billno", "AR1", "appealexamstatus", "10");
        assertTrue(run(ARR, "resoerchange", ids(30L), "changeResoerMapStr",
                resoerMap("resoerf7", 50L, "cttresoer", 50L, "empresoer", 60L)).isSuccess());
        assertEquals(longs(3002L), handlers(RESO, "AR1"));
        assertEquals(50L, load(ARR, 30).getLong("resoerf7"));
        assertTrue(receivers(RESO).isEmpty());
        assertEquals("20", load(ARR, 30).getString("arrangestatus"));
        assertNull(load(DEAL, 1).get("actvstatus"));
    }

    /**
     * Exams 11 and 12 of arrangement 30 were created 36 hours earlier, which submit turns into a
     * dealduration of 2. Submitting 11 alone leaves the arrangement at 20 because 12 is still
     * open, and a second submit of 11 is refused.
     */
    @Test
    void examSubmitDoneAndLastOneStartsResolution() {
        row(DEAL, "id", 1L, "billno", "AR1");
        row(ARR, "id", 30L, "billno", "AR1", "arrangestatus", "20");
        Date created = new Date(System.currentTimeMillis() - 36L * 3600 * 1000);
        row(EXAM, "id", 11L, "billno", "AR1", "appealexamstatus", "10", "appealexamresult", "10",
                "cerappealarr", ref(30), "createtime", created);
        row(EXAM, "id", 12L, "billno", "AR1", "appealexamstatus", "10", "appealexamresult", "20",
                "cerappealarr", ref(30), "createtime", created);
        row(RESO, "id", 40L, "billno", "AR1", "cerappealarr", ref(30), "appealresostatus", "10", "handler", ref(4004));
        assertTrue(run(EXAM, "submit", ids(11L)).isSuccess());
        DynamicObject e11 = load(EXAM, 11);
        assertEquals("20", e11.getString("appealexamstatus"));
        assertEquals(2L, e11.getLong("dealduration"));
        assertEquals(USER, e11.getLong("handler"));
        assertEquals("20", load(ARR, 30).getString("arrangestatus"));
        assertTrue(receivers(RESO).isEmpty());
        assertFatal(run(EXAM, "submit", ids(11L)));
        row(ARR, "id", 31L, "billno", "AR2", "arrangestatus", "20");
        row(EXAM, "id", 13L, "billno", "AR2", "appealexamstatus", "10", "cerappealarr", ref(31));
        row(EXAM, "id", 14L, "billno", "AR3", "appealexamstatus", "10");
        // Exam 14 has no arrangement and is listed first, yet the batch succeeds. Exams 12 and 13
        // each close the last open exam of their arrangement, so both arrangements move to 30.
        assertTrue(run(EXAM, "submit", ids(14L, 12L, 13L)).isSuccess());
        assertEquals("20", load(EXAM, 13).getString("appealexamstatus"));
        assertEquals("30", load(ARR, 31).getString("arrangestatus"));
        assertEquals("30", load(ARR, 30).getString("arrangestatus"));
        // The resolution bill gathers both exam results: 10 from exam 11 and 20 from exam 12.
        assertEquals(new HashSet<>(Arrays.asList("10", "20")), load(RESO, 40).getDynamicObjectCollection("examentry")
                .stream().map(x -> x.getString("appealexamresult")).collect(Collectors.toSet()));
        // Only 4004 is notified, since arrangement 31 has no resolution bill in the store.
        assertEquals(new HashSet<>(Arrays.asList("4004")), receivers(RESO));
        assertEquals("20", load(DEAL, 1).getString("actvstatus"));
    }

    /**
     * Submitting resolutions 40 and 41 moves both arrangements from 30 to 40. When arrangement 30
     * is saved back to 30 while resolution 40 is already at 20, a second submit fails fatally and
     * leaves the arrangement at 30.
     */
    @Test
    void resoSubmitDoneMarksArrangementElseRefuses() {
        row(ARR, "id", 30L, "billno", "AR1", "arrangestatus", "30");
        row(RESO, "id", 40L, "billno", "AR1", "cerappealarr", ref(30), "appealresostatus", "10");
        row(ARR, "id", 31L, "billno", "AR2", "arrangestatus", "30");
        row(RESO, "id", 41L, "billno", "AR2", "cerappealarr", ref(31), "appealresostatus", "10");
        assertTrue(run(RESO, "submit", ids(40L, 41L)).isSuccess());
        assertEquals("40", load(ARR, 31).getString("arrangestatus"));
        assertEquals("20", load(RESO, 40).getString("appealresostatus"));
        assertEquals(USER, load(RESO, 40).getLong("handler"));
        assertEquals("40", load(ARR, 30).getString("arrangestatus"));
        row(ARR, "id", 30L, "arrangestatus", "30");
        assertFatal(run(RESO, "submit", ids(40L)));
        assertEquals("30", load(ARR, 30).getString("arrangestatus"));
    }
}
