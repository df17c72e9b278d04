/*
 * Exercises the publicity bill operations and the result's changeresult through OpTestBase. Each
 * test seeds rows, runs one operation over some ids, then reads back stored rows, msg_message and
 * workflow rows and the validation messages. Bills link to results through employee entries and
 * always carry the same two org entries, so the notice tests depend on the org tree that
 * noticeData seeds. Dates are whole days counted from today, so the statuses expected from a
 * bill's period do not depend on the day the suite runs.
 */
package kd.tdc.caqm.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.time.DateUtils;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.tdc.caqm.OpTestBase;

class PublicityOpsTest extends OpTestBase {

    private static final String BILL = "caqm_publicitybill";
    private static final String RES = "caqm_publicityresult";

    /**
     * Midnight today plus offset days. Truncating to the day lets assertEquals compare stored
     * dates exactly, as the check of result 11's begindate against day(2) does.
     */
    private static Date day(int offset) {
        return DateUtils.addDays(DateUtils.truncate(new Date(), Calendar.DATE), offset);
    }

    private static DynamicObject ref(long id) {
        return obj("ref", "id", id);
    }

    /**
     * One employee entry per result id, so passing no ids gives an empty employee list. Every bill
     * gets org 100 without sub-orgs and org 200 with them, and notice receivers are drawn from
     * these.
     */
    private static DynamicObject bill(long id, String status, Date begin, Date end, long... results) {
        List<DynamicObject> emps = new ArrayList<>();
        for (long r : results) {
            emps.add(obj("empentryentity", "publicityresult", ref(r)));
        }
        return row(BILL, "id", id, "publicitystatus", status, "begindate", begin, "enddate", end,
                "empentryentity", emps, "orgentryentity", Arrays.asList(
                        obj("orgentryentity", "adminorgvid", ref(100), "includesuborg", false),
                        obj("orgentryentity", "adminorgvid", ref(200), "includesuborg", true)));
    }

    /**
     * The person's name is "P" plus the result id, which is where names such as P72 and P82 in the
     * submitcheck messages come from.
     */
    private static DynamicObject res(long id, String status) {
        return row(RES, "id", id, "publicitystatus", status, "person", obj("p", "id", id, "name", "P" + id));
    }

    private static String status(String entity, long id) {
        return load(entity, id).getString("publicitystatus");
    }

    /**
     * Renders billPkId:level in reported order, so one assertion checks both which bills were
     * refused and how severely.
     */
    private static List<String> tags(OperationResult r) {
        return r.getValidateMessages().stream().map(m -> m.getBillPkId() + ":" + m.getLevel())
                .collect(Collectors.toList());
    }

    private static String text(OperationResult r, int i) {
        return r.getValidateMessages().get(i).getText();
    }

    private static void noticeData() {
        row("haos_adminorg", "id", 200L, "businessstatus", "1");
        row("haos_adminorg", "id", 201L, "parent", 200L, "businessstatus", "1");
        row("haos_adminorg", "id", 202L, "parent", 200L, "businessstatus", "0");
        // Each triple is employee, affiliated org and current-version flag. Against org 100 and
        // org 200 with sub-orgs, only 501 (org 100) and 502 (org 201, under 200) should be
        // reached. 503 sits in org 202, whose businessstatus is 0; 504 is in org 300, which no
        // bill lists; 505 is not a current version.
        long[][] files = {{501, 100, 1}, {502, 201, 1}, {503, 202, 1}, {504, 300, 1}, {505, 201, 0}};
        for (long[] f : files) {
            row("tdcs_talentfile", "employee", f[0], "affiliateadminorg", f[1], "iscurrentversion",
                    String.valueOf(f[2]), "datastatus", "1");
            // Each user id is the employee id plus 1500, so 501 and 502 become users 2001 and
            // 2002.
            row("hrpi_employee", "id", f[0], "user", f[0] + 1500);
        }
        // Two templates share the notice scene and T3 does not, so the notice checks expect
        // exactly T1 and T2.
        row("msg_template", "number", "T1", "scene", "caqm_publicnoticeperiod");
        row("msg_template", "number", "T2", "scene", "caqm_publicnoticeperiod");
        row("msg_template", "number", "T3", "scene", "other");
    }

    private static HashSet<String> receivers(DynamicObject msg) {
        return new HashSet<>(Arrays.asList(msg.getString("receivers").split(",")));
    }

    /**
     * Submit sets status from the dates. Bill 1 begins in two days and expects 30, bill 2 began
     * today and expects 40, and bill 3 ended yesterday and expects 50; each result follows its
     * bill. Only the ended bill gets a done time and approves its result's workflow, and only the
     * bill whose period is running produces notices.
     */
    @Test
    void submitNumbersBillsAndSetsStatusByDateThenClosesOrNotifies() {
        noticeData();
        res(11, "10");
        res(21, "20");
        row(RES, "id", 31L, "publicitystatus", "10", "instanceid", 901L);
        row("wf_processinstance", "id", 901L, "state", "running");
        bill(1, null, day(2), day(5), 11);
        bill(2, null, day(0), day(3), 21);
        bill(3, null, day(-5), day(-1), 31);
        // A second row call gives bill 3 a bill number before submit. The checks below expect
        // submit to keep that number and copy it to result 31.
        row(BILL, "id", 3L, "billno", "KEEP");

        OperationResult r = run(BILL, "submit", ids(1L, 2L, 3L));

        assertTrue(r.isSuccess(), r.toString());
        assertEquals(Arrays.asList("30", "40", "50"),
                Arrays.asList(status(BILL, 1), status(BILL, 2), status(BILL, 3)));
        assertEquals(Arrays.asList("30", "40", "50"),
                Arrays.asList(status(RES, 11), status(RES, 21), status(RES, 31)));
        DynamicObject b1 = load(BILL, 1);
        // A generated number starts with the upper-cased entity number and a dash, and the same
        // number must land on the linked result.
        assertTrue(b1.getString("billno").startsWith("CAQM_PUBLICITYBILL-"), b1.getString("billno"));
        assertEquals(b1.getString("billno"), load(RES, 11).getString("publicitybillno"));
        assertEquals("KEEP", load(BILL, 3).getString("billno"));
        assertEquals("KEEP", load(RES, 31).getString("publicitybillno"));
        assertEquals(1, b1.getInt("publicitynum"));
        assertEquals(USER, b1.getLong("submiter"));
        assertEquals(USER, load(RES, 11).getLong("submiter"));
        assertEquals(day(2), load(RES, 11).getDate("begindate"));
        assertEquals("30", b1.getDynamicObjectCollection("empentryentity").get(0).getString("publicitystatus"));
        assertNotNull(load(BILL, 3).getDate("pubdonetime"));
        assertNull(b1.getDate("pubdonetime"));
        assertEquals("approved", load("wf_processinstance", 901).getString("state"));
        List<DynamicObject> msgs = all("msg_message");
        // Both messages are for bill 2, one per notice template; bills 1 and 3 get none.
        assertEquals(2, msgs.size());
        assertTrue(msgs.stream().allMatch(m -> m.getLong("billid") == 2L));
    }

    /**
     * Only bill 1, at 40 with a period that has begun, is notified. Bill 2 starts tomorrow and
     * bill 3 is already over.
     */
    @Test
    void sendNoticeSendsEachTemplateToUsersOfOrgTreeWithinPeriod() {
        noticeData();
        bill(1, "40", day(0), day(3));
        bill(2, "30", day(1), day(3));
        bill(3, "50", day(-3), day(-1));

        OperationResult r = run(BILL, "sendnotice", ids(1L, 2L, 3L));

        assertTrue(r.isSuccess(), r.toString());
        List<DynamicObject> msgs = all("msg_message");
        assertEquals(Arrays.asList("T1", "T2"),
                msgs.stream().map(m -> m.getString("template")).sorted().collect(Collectors.toList()));
        for (DynamicObject m : msgs) {
            assertEquals(1L, m.getLong("billid"));
            assertEquals(BILL, m.getString("entitynumber"));
            // User 2001 comes from employee 501 and user 2002 from employee 502, as traced in
            // noticeData.
            assertEquals(new HashSet<>(Arrays.asList("2001", "2002")), receivers(m));
            assertTrue(m.getString("url").contains("formId=caqm_publicity_tofile&formPkId=1"), m.getString("url"));
        }
    }

    /**
     * Done closes running bill 1 and its results at 40 and 30, and leaves the result at 20
     * untouched. It approves instance 901 and records a consent task action. Bill 2, already at
     * 50, only gets an error and no done time.
     */
    @Test
    void doneClosesDoingBillAndItsOpenResultsAndConsentsTasks() {
        row(RES, "id", 11L, "publicitystatus", "40", "instanceid", 901L);
        res(12, "30");
        res(13, "20");
        row("wf_processinstance", "id", 901L, "state", "running");
        bill(1, "40", day(-1), day(3), 11, 12, 13);
        bill(2, "50", day(-3), day(-1), 21);

        OperationResult r = run(BILL, "done", ids(1L, 2L));

        assertEquals(Arrays.asList("2:error"), tags(r));
        assertEquals("50", status(BILL, 1));
        assertNotNull(load(BILL, 1).getDate("pubdonetime"));
        assertNull(load(BILL, 2).getDate("pubdonetime"));
        assertEquals(Arrays.asList("50", "50", "20"),
                Arrays.asList(status(RES, 11), status(RES, 12), status(RES, 13)));
        List<DynamicObject> emps = load(BILL, 1).getDynamicObjectCollection("empentryentity");
        assertEquals("50", emps.get(0).getString("publicitystatus"));
        assertNull(emps.get(2).getString("publicitystatus"));
        assertEquals("approved", load("wf_processinstance", 901).getString("state"));
        assertEquals("consent", all("wf_taskaction").get(0).getString("action"));
    }

    /**
     * Only the bill at 40 passes. The errors on bills 1 and 3 still leave the run successful
     * because bill 2 passes, but checking bill 3 alone fails.
     */
    @Test
    void doneCheckRefusesEveryBillNotDoing() {
        bill(1, "30", day(1), day(3));
        bill(2, "40", day(0), day(3));
        bill(3, "50", day(-3), day(-1));

        OperationResult r = run(BILL, "donecheck", ids(1L, 2L, 3L));

        assertEquals(Arrays.asList("1:error", "3:error"), tags(r));
        assertTrue(text(r, 1).contains("当前单据状态已变更"), text(r, 1));
        assertTrue(r.isSuccess());
        assertFalse(run(BILL, "donecheck", ids(3L)).isSuccess());
    }

    /**
     * Bills at 40 and 30 pass; the bills at 60 and 50 get errors.
     */
    @Test
    void rejectCheckAllowsOnlyTimeNotUpAndDoing() {
        bill(1, "40", day(0), day(3));
        bill(2, "60", day(0), day(3));
        bill(3, "30", day(1), day(3));
        bill(4, "50", day(-3), day(-1));

        OperationResult r = run(BILL, "rejectcheck", ids(1L, 2L, 3L, 4L));

        assertEquals(Arrays.asList("2:error", "4:error"), tags(r));
        assertTrue(r.isSuccess());
    }

    /**
     * Reject sets the bill to 60 with billstatus F and records the rejecter, the time, and the
     * details variable as the reason. Result 11 at 30 goes back to 20 with its dates and handler
     * fields cleared. Result 12 at 50 keeps its status and its begin date.
     */
    @Test
    void rejectSetsBillRejectedAndResetsOpenResultsToReWait() {
        row(RES, "id", 11L, "publicitystatus", "30", "begindate", day(1), "enddate", day(3),
                "pubhandler", 7L, "submiter", USER, "handlertime", new Date());
        row(RES, "id", 12L, "publicitystatus", "50", "begindate", day(1));
        bill(1, "30", day(1), day(3), 11, 12);

        OperationResult r = run(BILL, "reject", ids(1L), "details", "wrong list");

        assertTrue(r.isSuccess(), r.toString());
        DynamicObject b = load(BILL, 1);
        assertEquals("60", b.getString("publicitystatus"));
        assertEquals("F", b.getString("billstatus"));
        assertEquals(USER, b.getLong("rejecter"));
        assertEquals("wrong list", b.getString("rejectdesc"));
        assertNotNull(b.getDate("rejecttime"));
        DynamicObject r11 = load(RES, 11);
        assertEquals("20", r11.getString("publicitystatus"));
        for (String k : new String[]{"begindate", "enddate", "pubhandler", "submiter", "handlertime"}) {
            assertNull(r11.get(k), k);
        }
        assertEquals("50", status(RES, 12));
        assertEquals(day(1), load(RES, 12).getDate("begindate"));
    }

    /**
     * Only id 11 is run, but primaryId carries a Base64-serialised set of 11, 12 and 13, and the
     * operation works over that whole set. Results at 10 and 20 take the change; the result at 40
     * does not.
     */
    @Test
    void changeResultChangesOnlyWaitingResultsAndReportsOthers() {
        res(11, "10");
        res(12, "20");
        row(RES, "id", 13L, "publicitystatus", "40", "billno", "B13");
        String pk = SerializationUtils.serializeToBase64(new HashSet<>(Arrays.asList(11L, 12L, 13L)));

        OperationResult r = run(RES, "changeresult", ids(11L), "primaryId", pk, "changeresult", "2",
                "changedescription", "late");

        assertTrue(r.isSuccess(), r.toString());
        for (long id : new long[]{11, 12}) {
            DynamicObject o = load(RES, id);
            assertEquals("2", o.getString("changeresult"));
            assertEquals("late", o.getString("changedescription"));
            assertEquals(USER, o.getLong("changer"));
        }
        assertNull(load(RES, 13).get("changeresult"));
        // The operation's message is a Base64-serialised map: 3 in total, 2 changed, 1 failed,
        // listing the failed result's bill number B13.
        Map<?, ?> m = (Map<?, ?>) SerializationUtils.deSerializeFromBase64(r.getMessage());
        assertEquals(2, m.get("successNum"));
        assertEquals(3, m.get("totalNum"));
        assertEquals(1, m.get("failNum"));
        assertEquals(Arrays.asList("B13"), m.get("billnos"));
    }

    /**
     * Error-level checks per bill: bill 2 begins after it ends, bill 3 has no employee entries,
     * and bill 4 points at result 99, which was never seeded. Bill 5, a one-day period whose
     * result is at 20, passes.
     */
    @Test
    void submitCheckRefusesBadDatesEmptyOrStaleEntriesPerBill() {
        res(11, "10");
        res(21, "10");
        res(41, "10");
        res(51, "20");
        bill(1, null, day(0), day(3), 11);
        bill(2, null, day(4), day(3), 21);
        bill(3, null, day(0), day(3));
        bill(4, null, day(0), day(3), 41, 99);
        bill(5, null, day(2), day(2), 51);

        OperationResult r = run(BILL, "submitcheck", ids(1L, 2L, 3L, 4L, 5L));

        assertEquals(Arrays.asList("2:error", "3:error", "4:error"), tags(r));
        assertTrue(text(r, 0).contains("公示开始日期"), text(r, 0));
        assertTrue(text(r, 1).contains("不能为空"), text(r, 1));
        assertTrue(r.isSuccess());
    }

    /**
     * A result whose status has moved to 40 or 50 is fatal for its bill. Bill 6's only result
     * changed, and its message names nobody. Bill 7 names P72. Bill 8 has seven of eight results
     * changed; its message names the first five, P82 to P86, then gives the count 7.
     */
    @Test
    void submitCheckFatalWhenResultStatusChanged() {
        res(11, "10");
        res(61, "40");
        res(71, "10");
        res(72, "50");
        res(81, "10");
        for (long id = 82; id <= 88; id++) {
            res(id, "40");
        }
        bill(1, null, day(0), day(3), 11);
        bill(6, null, day(0), day(3), 61);
        bill(7, null, day(0), day(3), 71, 72);
        bill(8, null, day(0), day(3), 81, 82, 83, 84, 85, 86, 87, 88);

        OperationResult r = run(BILL, "submitcheck", ids(1L, 6L, 7L, 8L));

        assertEquals(Arrays.asList("6:fatal", "7:fatal", "8:fatal"), tags(r));
        assertEquals("当前页面员工的单据状态已变更，请重新选择。", text(r, 0));
        assertEquals("P72的单据状态已变更，请重新选择。", text(r, 1));
        assertEquals("P82、P83、P84、P85、P86等7人的单据状态已变更，请重新选择。", text(r, 2));
        assertFalse(r.isSuccess());

        // One fatal bill stops submit for every bill: bill 1, valid on its own, keeps a null
        // status and result 11 stays at 10.
        assertFalse(run(BILL, "submit", ids(1L, 7L)).isSuccess());
        assertNull(status(BILL, 1));
        assertEquals("10", status(RES, 11));
    }
}
