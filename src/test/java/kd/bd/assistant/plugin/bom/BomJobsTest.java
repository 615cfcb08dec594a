/*
 * Runs the BOM version rule and BOM version checks through ScenarioRunner and asserts on the
 * errors keyed by data position. The db holds one material and one org, plus an old rule with
 * versions A and B, of which B is used by version record 20. It also holds new rules N1, a default
 * with three ordered versions and date checks on, N2 with date checks off, and N3, a disabled
 * default. Two version records use B of N1 and A of N2.
 */
package kd.bd.assistant.plugin.bom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bd.assistant.example.ScenarioRunner;

public class BomJobsTest {
    private static final String DB = "'db':{'bd_material':[{'id':1,'number':'M1'}],'bos_org':[{'id':2,'name':'组织A'}],"
            + "'bd_bomversionrule':[{'id':3,'number':'R1','entryentity':[{'id':11,'version':'A'},{'id':12,'version':'B'}]}],"
            + "'bd_bomversion':[{'id':20,'name':'B','material':{'id':1},'createorg':{'id':2},'bomversionrule':{'id':3},"
            + "'effectdate':'2026-03-01','invaliddate':'2027-01-01'}],"
            + "'bd_bomversionrule_new':[{'id':4,'number':'N1','isdefault':true,'enable':'1','ischeckdate':true,'entryentity':["
            + "{'id':41,'version':'A','entrySeq':1},{'id':42,'version':'B','entrySeq':2},{'id':43,'version':'C','entrySeq':3}]},"
            + "{'id':5,'number':'N2','isdefault':false,'enable':'1','ischeckdate':false,'entryentity':[{'id':51,'version':'A','entrySeq':1}]},"
            + "{'id':6,'number':'N3','isdefault':true,'enable':'0'}],"
            + "'bd_bomversion_new':[{'id':60,'name':'B','material':{'id':1},'bomversionrule':{'id':4},'versionname':{'id':42},"
            + "'effectdate':'2026-03-01','invaliddate':'2027-01-01'},{'id':61,'name':'B','material':{'id':1},'bomversionrule':{'id':5},"
            + "'versionname':{'id':51},'effectdate':'2026-03-01','invaliddate':'2027-01-01'}]}";

    /**
     * Returns only the errors; data and store are ignored.
     */
    private static JSONObject errors(String plugin, String entity, String operation, String data) throws Exception {
        return ScenarioRunner.run("{" + DB + ",'run':{'run':'kd.bd.assistant.plugin.bom." + plugin + "','entity':'" + entity
                + "','operation':'" + operation + "','data':[" + data + "]}}").getJSONObject("errors");
    }

    @Test
    public void ruleVersionInUseMayNotChangeOnSaveOrSubmit() throws Exception {
        // Entries 11 and 12 are renamed and a third is added. Renaming B, which record 20 uses, is
        // refused on submit with a message naming [B] and then [B2] after a 2. On save it gets one
        // message, and on audit none at all.
        String rule = "{'id':3,'entryentity':[{'id':11,'version':'A2'},{'id':12,'version':'B2'},{'version':'C'}]}";
        String message = errors("BOMVersionRuleSaveAndSubmitOp", "bd_bomversionrule", "submit", rule).getJSONArray("0").getString(0);
        assertTrue(message, message.matches("(?s)\\D+2\\D.*\\[B\\].*\\[B2\\].*"));
        assertEquals(1, errors("BOMVersionRuleSaveAndSubmitOp", "bd_bomversionrule", "save", rule).getJSONArray("0").size());
        assertEquals(0, errors("BOMVersionRuleSaveAndSubmitOp", "bd_bomversionrule", "audit", rule).size());
    }

    @Test
    public void newRuleDefaultsAndVersionsInUse() throws Exception {
        // Making N2 default while N1 already is one is refused at 0, and renaming version 42 of
        // N1, used by record 60, is refused at 1; marking N1 default again is accepted.
        assertEquals("[0, 1]", errors("BOMVersionRuleValidatorNew", "bd_bomversionrule_new", "save",
                "{'id':5,'isdefault':true},{'id':4,'entryentity':[{'id':42,'version':'B9'}]}").keySet().toString());
        assertEquals(0, errors("BOMVersionRuleValidatorNew", "bd_bomversionrule_new", "save", "{'id':4,'isdefault':true}").size());
        // Of the two renamed versions only 42 is in use, and the message is expected to contain a
        // 2.
        String message = errors("BOMVersionRuleValidatorNew", "bd_bomversionrule_new", "submit",
                "{'id':4,'entryentity':[{'id':41,'version':'A9'},{'id':42,'version':'B9'}]}").getJSONArray("0").getString(0);
        assertTrue(message, message.matches("(?s)\\D+2\\D.*"));
    }

    @Test
    public void newRuleEnableAndDisableOfDefaults() throws Exception {
        // Enabling N2 passes, but enabling N3, also a default, is refused; disabling the default
        // N1 is refused while N2 passes.
        JSONObject errors = errors("BOMVersionRuleValidatorNew", "bd_bomversionrule_new", "enable", "{'id':5},{'id':6}");
        assertEquals("[1]", errors.keySet().toString());
        errors = errors("BOMVersionRuleValidatorNew", "bd_bomversionrule_new", "disable", "{'id':4},{'id':5}");
        assertEquals("[0]", errors.keySet().toString());
    }

    @Test
    public void versionSaveChecksFieldsAndOlderEffectDates() throws Exception {
        // The shared text ends with effectdate, so each record appends its own date.
        String version = "'material':{'id':1},'createorg':{'id':2},'bomversionrule':{'id':3},'invaliddate':'2027-01-01','effectdate':";
        // Record 0 has the same material, org and rule as record 20 and the same effect date, and
        // its message names M1, 组织A, V2 and B. V3 with a later date passes, as does record 20
        // moved earlier. A record with only a material gets exactly one message, and V4, whose
        // effect date lies after its own invalid date, is refused.
        JSONObject errors = errors("BOMVersionSaveOp", "bd_bomversion", "save", "{'name':'V2'," + version + "'2026-03-01'},"
                + "{'name':'V3'," + version + "'2026-04-01'},{'id':20,'effectdate':'2026-02-01'},{'material':{'id':1}},"
                + "{'name':'V4'," + version + "'2027-02-01'}");
        String message = errors.getJSONArray("0").getString(0);
        assertTrue(message, message.matches(".*\\[M1\\].*\\[组织A\\].*\\[V2\\].*\\[B\\].*"));
        assertEquals("[0, 3, 4]", errors.keySet().toString());
        assertEquals(1, errors.getJSONArray("3").size());
    }

    @Test
    public void newVersionSaveChecksRuleVersionsAndSeqDates() throws Exception {
        String version = "'material':{'id':1},'invaliddate':'2027-01-01','bomversionrule':";
        // Under N1, C at the same date as B (seq 2) is not after the lower version, and A at that
        // date is not before the higher one. C at a later date passes. Z is no version of N1, the
        // bare material lacks a rule and A without a date lacks one. A under N2, whose date check
        // is off, passes.
        JSONObject out = ScenarioRunner.run("{" + DB + ",'run':{'run':'kd.bd.assistant.plugin.bom.BOMVersionSaveValidatorNew',"
                + "'entity':'bd_bomversion_new','operation':'save','data':["
                + "{'name':'C','versionname':{'id':43},'effectdate':'2026-03-01'," + version + "{'id':4}},"
                + "{'name':'A','versionname':{'id':41},'effectdate':'2026-03-01'," + version + "{'id':4}},"
                + "{'name':'C','versionname':{'id':43},'effectdate':'2026-04-01'," + version + "{'id':4}},"
                + "{'name':'Z'," + version + "{'id':4}},{'material':{'id':1}},{'name':'A'," + version + "{'id':4}},"
                + "{'name':'A','versionname':{'id':51},'effectdate':'2026-04-01'," + version + "{'id':5}}]}}");
        JSONObject errors = out.getJSONObject("errors");
        assertEquals("物料[M1]当前版本[C]的生效时间≤低版本[B]，请修改。", errors.getJSONArray("0").getString(0));
        assertEquals("物料[M1]当前版本[A]的生效时间≥高版本[B]，请修改。", errors.getJSONArray("1").getString(0));
        assertEquals("BOM版本规则[N1]中不存在版本[Z]，请修改。", errors.getJSONArray("3").getString(0));
        assertEquals("请填写版本规则。", errors.getJSONArray("4").getString(0));
        assertEquals("请填写生效时间。", errors.getJSONArray("5").getString(0));
        assertEquals("[0, 1, 3, 4, 5]", errors.keySet().toString());
        // The expected number joins the material, rule and version numbers with hyphens.
        assertEquals("M1-N1-C", out.getJSONArray("data").getJSONObject(2).getString("number"));
    }
}
