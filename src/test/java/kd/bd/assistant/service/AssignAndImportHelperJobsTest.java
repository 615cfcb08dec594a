/*
 * Runs BdCtrlImportAssignService and GLImportHelper through ScenarioRunner. The assign() fixture
 * holds orgs 100 to 102, projects 10 to 12 and pending bd_assign_import records, each naming a
 * data id, a use org and a datatype. It calls assignDatas on records 20 to 23. The assign tests
 * read back each record's consumestatus (1 on success, -1 on failure), consumetimes, faillog and
 * the bd_assigndata rows written. The last test checks how basedata fields in import rows are
 * turned into ids.
 */
package kd.bd.assistant.service;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bd.assistant.example.ScenarioRunner;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

public class AssignAndImportHelperJobsTest {
    /**
     * The string is 300 'x' characters: new char[300] holds 300 '\0' characters, and each is
     * replaced by 'x'.
     */
    private static final String LONG_TYPE = new String(new char[300]).replace('\0', 'x');

    private static JSONObject assign(String records) throws Exception {
        return ScenarioRunner.run("{'db':{'bos_org':[{'id':100},{'id':101},{'id':102}],'bd_project':[{'id':10,'createorg':{'id':100}},"
                + "{'id':11,'createorg':{'id':100}},{'id':12,'createorg':{'id':102}}],'bd_assign_import':[" + records + "]},'metadata':{'bd_project':{'appId':'bd'}},"
                + "'run':{'run':'kd.bd.assistant.service.BdCtrlImportAssignService#assignDatas','entity':'bd_assign_import',"
                + "'data':[{'id':20},{'id':21},{'id':22},{'id':23}]}}");
    }

    /**
     * A null type leaves datatype out. Every record is assigned by org 100 and starts with
     * consumetimes 1.
     */
    private static String record(long id, String type, long data, long useOrg) {
        return "{'id':" + id + (type == null ? "" : ",'datatype':'" + type + "'") + ",'assignorg':{'id':100},'data':{'id':" + data
                + "},'useorg':{'id':" + useOrg + "},'consumetimes':1}";
    }

    @Test
    public void assignMarksEachRecordOfASucceedingGroup() throws Exception {
        // Records 20 and 21 share a datatype and use org. Record 22 has no datatype.
        JSONObject out = assign(record(20, "bd_project", 10, 101) + "," + record(21, "bd_project", 11, 101) + "," + record(22, null, 10, 101));
        JSONArray records = out.getJSONObject("store").getJSONArray("bd_assign_import");
        for (int i = 0; i < 2; i++) {
            assertEquals(1, records.getJSONObject(i).getIntValue("consumestatus"));
            // consumetimes goes from 1 to 2, and faillog is reset to a single space.
            assertEquals(2, records.getJSONObject(i).getIntValue("consumetimes"));
            assertEquals(" ", records.getJSONObject(i).getString("faillog"));
        }
        // Record 22, which has no datatype, is not processed, so its count stays 1.
        assertEquals(1, records.getJSONObject(2).getIntValue("consumetimes"));
        assertEquals("bd", out.getJSONObject("store").getJSONArray("bd_assigndata").getJSONObject(0).getString("appid"));
        // Org 101 must now see both projects 10 and 11 through the base data filter.
        assertEquals(2, QueryServiceHelper.query("bd_project", "id", BaseDataServiceHelper.getBaseDataFilter("bd_project", 101L).toArray()).size());
    }

    @Test
    public void aFailingGroupIsRetriedRecordByRecord() throws Exception {
        // Record 21 points at project 999, which is absent, and record 22 has the 300-character
        // datatype. Project 12 was created by org 102, not org 100.
        JSONObject out = assign(record(20, "bd_project", 10, 101) + "," + record(21, "bd_project", 999, 101) + ","
                + record(22, LONG_TYPE, 10, 101) + "," + record(23, "bd_project", 12, 101));
        JSONArray records = out.getJSONObject("store").getJSONArray("bd_assign_import");
        // Record 20 still succeeds even though its group fails, because the retry runs per record.
        assertEquals(1, records.getJSONObject(0).getIntValue("consumestatus"));
        JSONObject failed = records.getJSONObject(1);
        assertEquals(-1, failed.getIntValue("consumestatus"));
        assertEquals(2, failed.getIntValue("consumetimes"));
        assertEquals(true, failed.getString("faillog").startsWith("分配失败") && failed.getString("faillog").contains("999"));
        // The log for the 300-character type is 200 characters long.
        assertEquals(200, records.getJSONObject(2).getString("faillog").length());
        // the assign call succeeds but lists data 12 as not assigned
        assertEquals(-1, records.getJSONObject(3).getIntValue("consumestatus"));
        assertEquals(true, records.getJSONObject(3).getString("faillog").contains("12"));
    }

    @Test
    public void deleteAssignedRemovesTheSucceededRecords() throws Exception {
        JSONObject out = ScenarioRunner.run("{'db':{'bd_assign_import':[{'id':20,'consumestatus':1},{'id':21,'consumestatus':-1},"
                + "{'id':22,'consumestatus':1}]},'run':{'run':'kd.bd.assistant.service.BdCtrlImportAssignService#deleteAssignSuccessDatas'}}");
        // The result counts the removed rows with consumestatus 1, here records 20 and 22.
        assertEquals(2, out.getIntValue("result"));
        assertEquals("[{\"id\":21,\"consumestatus\":-1}]", out.getJSONObject("store").getString("bd_assign_import"));
    }

    @Test
    public void importHelperResolvesBasedataFieldsToIds() throws Exception {
        // The metadata maps group to bos_assistantdatagroup, and both currency and other to
        // bd_currency, but only group and currency are listed in fields. Groups 10 and 11 share
        // name G and number G1 and differ only in their cloud. The row's cloud name, 财务云 for 1 or
        // 供应链云 for 2, picks between them.
        JSONArray rows = ScenarioRunner.run("{'db':{'bos_devportal_bizcloud':[{'id':1,'name':'财务云'},{'id':2,'name':'供应链云'}],"
                + "'bos_assistantdatagroup':[{'id':10,'name':'G','number':'G1','fbizcloudid':{'id':1}},{'id':11,'name':'G','number':'G1','fbizcloudid':{'id':2}}],"
                + "'bd_currency':[{'id':20,'name':'人民币','number':'CNY'}]},'metadata':{'bd_asstacttype':{'basedata':"
                + "{'group':'bos_assistantdatagroup','currency':'bd_currency','other':'bd_currency'}}},"
                + "'run':{'run':'kd.bd.assistant.plugin.basedata.importexport.GLImportHelper','entity':'bd_asstacttype','fields':['group','currency'],"
                + "'rows':[{'group':{'name':'G','number':'G1','fbizcloudid':'供应链云'},'currency':{'name':'人民币','number':'CNY'},"
                + "'other':{'name':'人民币','number':'CNY'}},{'group':{'name':'G','number':'G9','fbizcloudid':'财务云'},'currency':'CNY'},"
                + "{'group':{'name':'G','number':'G1','fbizcloudid':'无此云'}}]}}")
                .getJSONArray("rows");
        // 供应链云 is cloud 2, so the group resolves to id 11, and importprop "id" is added to the
        // value.
        assertEquals("{\"name\":\"G\",\"number\":\"G1\",\"fbizcloudid\":\"供应链云\",\"id\":11,\"importprop\":\"id\"}", rows.getJSONObject(0).getString("group"));
        assertEquals(20, rows.getJSONObject(0).getJSONObject("currency").getLongValue("id"));
        // other is not in fields, so it is left exactly as given.
        assertEquals("{\"name\":\"人民币\",\"number\":\"CNY\"}", rows.getJSONObject(0).getString("other"));
        // No group G9 exists, so no id is resolved; getLongValue reads 0.
        assertEquals(0, rows.getJSONObject(1).getJSONObject("group").getLongValue("id"));
        // A currency given as a plain string stays a string.
        assertEquals("CNY", rows.getJSONObject(1).getString("currency"));
        // The cloud name is unknown, so neither G1 group matches.
        assertEquals(0, rows.getJSONObject(2).getJSONObject("group").getLongValue("id"));
    }
}
