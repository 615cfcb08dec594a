/*
 * Runs the bank branch save and confirm plug-ins on bd_bebank against one China-based branch that
 * holds both text and cloud copies of its province and city. The tests assert on the cloud flag,
 * the errors and the stored fields.
 */
package kd.bd.assistant.plugin.basedata.bebank;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bd.assistant.example.ScenarioRunner;

public class BebankJobsTest {
    private static final String DB = "'db':{'bd_country':[{'id':1,'number':'CN'},{'id':2,'number':'US'}],'bd_bebank':["
            + "{'id':10,'number':'B1','name':'Bank','union_number':'U1','country':{'id':1},'provincetxt':'Beijing','citytxt':'Beijing',"
            + "'provincecloud':'北京','citycloud':'北京市','isfromcloud':'1'}]}";

    private static JSONObject run(String plugin, String operation, String data) throws Exception {
        return ScenarioRunner.run("{" + DB + ",'run':{'run':'kd.bd.assistant.plugin.basedata.bebank." + plugin
                + "','entity':'bd_bebank','operation':'" + operation + "','data':[" + data + "]}}");
    }

    /**
     * Store order follows write order, so the stored branch is at 0 and a newly saved one at 1.
     */
    private static String cloudFlag(JSONObject out, int index) {
        return out.getJSONObject("store").getJSONArray("bd_bebank").getJSONObject(index).getString("isfromcloud");
    }

    @Test
    public void saveClearsTheCloudFlagOnlyForRealChanges() throws Exception {
        // A change of letter case alone in the city keeps the flag at "1"; a new union number or a
        // new country clears it to "0".
        assertEquals("1", cloudFlag(run("BebankSaveOp", "save", "{'id':10,'citytxt':'BEIJING'}"), 0));
        assertEquals("0", cloudFlag(run("BebankSaveOp", "save", "{'id':10,'union_number':'U9'}"), 0));
        assertEquals("0", cloudFlag(run("BebankSaveOp", "save", "{'id':10,'country':{'id':2}}"), 0));
        // 尚未入库的记录保留提交时的标记
        assertEquals("1", cloudFlag(run("BebankSaveOp", "save",
                "{'number':'B2','name':'n','union_number':'U2','country':{'id':2},'citytxt':'NY','isfromcloud':'1'}"), 1));
    }

    @Test
    public void saveRequiresProvinceAndCityTextForChinaOnlyCityElsewhere() throws Exception {
        // Branch 10 is in China, so a blank province and a null city give two messages. B2 is
        // abroad and needs only a city, so its blank city gives one message; B3 abroad with a city
        // passes.
        JSONObject errors = run("BebankSaveOp", "save", "{'id':10,'provincetxt':'  ','citytxt':null},"
                + "{'number':'B2','country':{'id':2},'citytxt':' '},{'number':'B3','country':{'id':2},'citytxt':'NY'}").getJSONObject("errors");
        assertEquals(JSONArray.parseArray("['省份(银企)信息有误, 请修改','城市(银企)信息有误, 请修改']"), errors.getJSONArray("0"));
        assertEquals(JSONArray.parseArray("['城市(银企)信息有误, 请修改']"), errors.getJSONArray("1"));
        assertEquals(2, errors.size());
    }

    @Test
    public void confirmTakesTheCloudProvinceAndCity() throws Exception {
        // Confirm copies the cloud province and city into the text fields and sets the flag to "1"
        // even though "0" was given.
        JSONObject bank = run("BebankConfirmOp", "confirm", "{'id':10,'isfromcloud':'0'}")
                .getJSONObject("store").getJSONArray("bd_bebank").getJSONObject(0);
        assertEquals("北京", bank.getString("provincetxt"));
        assertEquals("北京市", bank.getString("citytxt"));
        assertEquals("1", bank.getString("isfromcloud"));
    }
}
