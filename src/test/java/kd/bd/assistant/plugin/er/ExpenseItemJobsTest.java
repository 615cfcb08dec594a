/*
 * Runs the expense-item plug-ins through ScenarioRunner against the in-memory tables in DB. Each
 * test adds a 'run' block that names the class and either its operation and data or its import
 * rows. It then reads the returned JSON: the store after the run, the per-row log, the failed row
 * indexes, the operation option or the result. relations() turns the relation rows into
 * "item:billtype" strings, so one string comparison checks both the pairs and their stored order.
 */
package kd.bd.assistant.plugin.er;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bd.assistant.example.ScenarioRunner;

public class ExpenseItemJobsTest {
    /**
     * In the fixture, item 11 has masterid 10. Items 12 and 13 share number 04 under org 100, and
     * item 11 (number 03) belongs only to org 101. Only items 10 (bill types 1 and 2) and 14 (bill
     * type 1) start with relations.
     */
    private static final String DB = "'db':{'bos_org':[{'id':100,'number':'ORG1'},{'id':101,'number':'ORG2'}],"
            + "'er_billtype':[{'id':1,'name':'报销单'},{'id':2,'name':'借款单'}],'er_expenseitemedit':["
            + "{'id':10,'number':'01','level':1,'createorg':{'id':100}},{'id':11,'number':'03','level':1,'createorg':{'id':101},'masterid':10},"
            + "{'id':12,'number':'04','level':2,'createorg':{'id':100}},{'id':13,'number':'04','level':2,'createorg':{'id':100}},"
            + "{'id':14,'number':'05','level':1,'createorg':{'id':100}}],"
            + "'er_expenseitembill':[{'id':20,'expenseitem':10,'billtype':1},{'id':21,'expenseitem':10,'billtype':2},{'id':22,'expenseitem':14,'billtype':1}]}";

    private static JSONObject run(String run) throws Exception {
        // The fragment brings its own inner 'run' key naming the class, while entity is fixed here
        // to er_expenseitemedit.
        return ScenarioRunner.run("{" + DB + ",'run':{'entity':'er_expenseitemedit'," + run + "}}");
    }

    /** The relation rows as "item:billtype". */
    private static List<String> relations(JSONObject out) {
        List<String> pairs = new ArrayList<>();
        for (Object row : out.getJSONObject("store").getJSONArray("er_expenseitembill")) {
            // Pairs follow the store's row order, so appended relations show up at the end.
            pairs.add(((JSONObject) row).get("expenseitem") + ":" + ((JSONObject) row).get("billtype"));
        }
        return pairs;
    }

    private static JSONObject importRows(String importType, String rows) throws Exception {
        return run("'run':'kd.bd.assistant.plugin.er.importdata.ExpenseItemImportDataOp','option':{'importtype':'" + importType + "'},'rows':[" + rows + "]");
    }

    @Test
    public void deleteDropsTheDeletedItemsRelations() throws Exception {
        // Deleting item 10 must drop relations 20 and 21 but keep item 14's row.
        JSONObject out = run("'run':'kd.bd.assistant.plugin.er.ExpenseItemDeleteOp','operation':'delete','data':[{'id':10}]");
        // The delete sets this option to the relation table's name.
        assertEquals("er_expenseitembill", out.getJSONObject("option").getString("ignorerefentityids"));
        assertEquals("[14:1]", relations(out).toString());
    }

    @Test
    public void modifyCopiesTheMastersRelations() throws Exception {
        // Item 11's masterid is 10, so modify copies item 10's bill types 1 and 2 onto item 11,
        // after the existing rows.
        JSONObject out = run("'run':'kd.bd.assistant.plugin.er.ExpenseItemModifyPlugin','operation':'modify','data':[{'id':11}]");
        assertEquals("[true]", out.getString("result"));
        assertEquals("[10:1, 10:2, 14:1, 11:1, 11:2]", relations(out).toString());
    }

    @Test
    public void importSetsLevelsParentsAndRelations() throws Exception {
        // Both rows use org ORG1, and relbilltype holds bill-type names split by ';'. The fixture
        // maps 报销单 to 1 and 借款单 to 2. Row "01.02" has two segments and its parent is item 01.
        JSONObject out = importRows("new", "{'number':'02','createorg':{'number':'ORG1'},'relbilltype':'报销单;借款单'},"
                + "{'number':'01.02','createorg':{'number':'ORG1'},'relbilltype':'借款单'}");
        JSONArray items = out.getJSONObject("store").getJSONArray("er_expenseitemedit");
        // The five fixture items take indexes 0 to 4, so the imported rows land at 5 and 6.
        assertEquals(1, items.getJSONObject(5).getIntValue("level"));
        assertEquals(2, items.getJSONObject(6).getIntValue("level"));
        // Parent 10 is the item numbered 01 under ORG1, taken from the part of "01.02" before the
        // dot.
        assertEquals(10, items.getJSONObject(6).getJSONObject("parent").getLongValue("id"));
        long first = items.getJSONObject(5).getLongValue("id");
        long second = items.getJSONObject(6).getLongValue("id");
        assertEquals("[10:1, 10:2, 14:1, " + first + ":1, " + first + ":2, " + second + ":2]", relations(out).toString());
    }

    @Test
    public void importOverrideReplacesOldRelations() throws Exception {
        // Override replaces item 14's bill type 1 with 2. The empty relbilltype on row 01 removes
        // both of item 10's relations.
        JSONObject out = importRows("override", "{'number':'05','createorg':{'number':'ORG1'},'relbilltype':'借款单'},"
                + "{'number':'01','createorg':{'number':'ORG1'},'relbilltype':''}");
        assertEquals("[14:2]", relations(out).toString());
    }

    @Test
    public void importFailuresAreLoggedAndNotSaved() throws Exception {
        // Each of these five rows breaks one rule. Row 0 gives parent 09, which does not match its
        // own prefix 01. Row 1 names an unknown org. Row 2 asks for parent 03, which exists only
        // under ORG2. Row 3 asks for parent 04, which matches items 12 and 13. Row 4 names an
        // unknown bill type.
        JSONObject out = importRows("new", "{'number':'01.03','createorg':{'number':'ORG1'},'parent':{'number':'09'}},"
                + "{'number':'01.04','createorg':{'number':'ORGX'}},{'number':'03.01','createorg':{'number':'ORG1'}},"
                + "{'number':'04.01','createorg':{'number':'ORG1'}},{'number':'06','createorg':{'number':'ORG1'},'relbilltype':'无此类型'}");
        JSONObject log = out.getJSONObject("log");
        // Log keys are row indexes written as strings.
        assertEquals("\"01.03\"的编码层次和上级编码\"09\"不一致;", log.getJSONArray("0").getString(0));
        assertEquals("编码为\"ORGX的创建组织不存在。", log.getJSONArray("1").getString(0));
        assertEquals("未找到上级费用项目\"03\";", log.getJSONArray("2").getString(0));
        assertEquals("上级费用项目编码\"04\"在系统中重复，暂不支持引入;", log.getJSONArray("3").getString(0));
        assertEquals("未找到单据类型\"无此类型\";", log.getJSONArray("4").getString(0));
        assertEquals("[0, 1, 2, 3, 4]", out.getString("failed"));
        // None of the five rows is saved, so only the fixture items remain.
        assertEquals(5, out.getJSONObject("store").getJSONArray("er_expenseitemedit").size());
    }

    @Test
    public void invoiceCloudIdsAreRequiredUnlessTheConfigIsTrue() throws Exception {
        // Both rows are saved. Row 1's clients field is a single space, so it counts as blank.
        String run = "'run':{'run':'kd.bd.assistant.plugin.er.invoice.InvoiceCloudSaveOp','entity':'er_invoicecloud','operation':'save',"
                + "'data':[{'client_id':'a','clients':'b','clientkey':'c'},{'client_id':'a','clients':' ','clientkey':'c'}]}}";
        JSONObject out = ScenarioRunner.run("{'db':{'er_stdconfig':[{'key':'invoicecloud.invoicecloudxh','value':'false'}]}," + run);
        assertEquals("[1]", out.getJSONObject("errors").keySet().toString());
        assertEquals("请录入发票云组织标识、客户端标识、接入标识。", out.getJSONObject("errors").getJSONArray("1").getString(0));
        out = ScenarioRunner.run("{'db':{'er_stdconfig':[{'key':'invoicecloud.invoicecloudxh','value':'true'}]}," + run);
        assertEquals(0, out.getJSONObject("errors").size());
        // An empty db has no config row, and it gives the same result as 'false'.
        out = ScenarioRunner.run("{'db':{}," + run);
        assertEquals("[1]", out.getJSONObject("errors").keySet().toString());
    }
}
