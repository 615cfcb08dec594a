/*
 * Runs the bank account and financial org plug-ins through ScenarioRunner with inline
 * single-quoted JSON scenarios, which the parser accepts. The tests assert on the reported errors,
 * on the store after the run and, for the tree delete, on the printed output. Each call rebuilds
 * the store from its db text, so the tests do not depend on one another.
 */
package kd.bd.assistant.plugin.basedata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bd.assistant.example.ScenarioRunner;

public class BankAndFinOrgJobsTest {

    /**
     * Plug-ins whose simple name starts with Bank run on am_accountbank and all others on
     * bd_finorginfo; no metadata section is given.
     */
    private static JSONObject run(String db, String plugin, String operation, String data) throws Exception {
        return ScenarioRunner.run("{'db':{" + db + "},'run':{'run':'kd.bd.assistant.plugin.basedata." + plugin
                + "','entity':'" + (plugin.startsWith("Bank") ? "am_accountbank" : "bd_finorginfo")
                + "','operation':'" + operation + "','data':[" + data + "]}}");
    }

    /**
     * One org and two currencies, so the account's references point at stored records and come
     * back as {id}.
     */
    private static final String BANK_DB = "'bos_org':[{'id':100}],'bd_currency':[{'id':1,'name':'CNY'},{'id':2,'name':'USD'}]";

    @Test
    public void bankAccountSaveFillsCurrenciesOrgsAndFunctions() throws Exception {
        // Default currency 2 with currencies 1 and 2 is expected to give the names USD,CNY,
        // default first with no repeat. Org and create org are expected to come from company 100,
        // and the number from the account number.
        JSONObject acct = run(BANK_DB, "BankAccountSaveOp", "save", "{'company':{'id':100},'bankaccountnumber':'6222',"
                + "'defaultcurrency':{'id':2},'currency':[{'fbasedataid':{'id':1}},{'fbasedataid':{'id':2}}],"
                + "'issetbankinterface':true,'bebankfunc':'pay,ecd','opendate':'2026-01-05'}")
                .getJSONObject("store").getJSONArray("am_accountbank").getJSONObject(0);
        assertEquals("USD,CNY", acct.getString("currencyname"));
        assertTrue(acct.getBoolean("ismulcurrency"));
        assertEquals(100, acct.getJSONObject("org").getLongValue("id"));
        assertEquals(100, acct.getJSONObject("createorg").getLongValue("id"));
        assertEquals("6222", acct.getString("number"));
        // Functions 'pay,ecd' should give one entry per BankFuncEnum value in enum order, with seq
        // 1 to 5. Only positions 1 and 3 are enabled, and the open date appears on the enabled pay
        // row but not on the disabled query row.
        JSONArray entry = acct.getJSONArray("entry");
        assertEquals(5, entry.size());
        assertEquals(5, entry.getJSONObject(4).getIntValue("seq"));
        assertEquals("[false,true,false,true,false]", JSONArray.toJSONString(entry.stream().map(r -> ((JSONObject) r).get("e_enable")).toArray()));
        assertEquals("2026-01-05", entry.getJSONObject(1).getString("e_predictopendate"));
        assertEquals(null, entry.getJSONObject(0).get("e_predictopendate"));
    }

    @Test
    public void bankAccountEntriesAreRecomputedOrCleared() throws Exception {
        // The shared text ends with the issetbankinterface key, so each call appends true} or
        // false}.
        String acct = "{'company':{'id':100},'bankaccountnumber':'6222','defaultcurrency':{'id':1},'currency':[{'fbasedataid':{'id':1}}],"
                + "'bebankfunc':'query','entry':[{'e_bankfunction':'query'},{'e_bankfunction':'pay','e_enable':true}],'issetbankinterface':";
        // With the interface on, the two given entries are kept and their enable flags recomputed
        // from 'query', giving query true and pay false; one currency means not multi-currency.
        // With it off, the entries are cleared.
        JSONObject saved = run(BANK_DB, "BankAccountSaveOp", "save", acct + "true}").getJSONObject("store").getJSONArray("am_accountbank").getJSONObject(0);
        assertEquals(2, saved.getJSONArray("entry").size());
        assertTrue(saved.getJSONArray("entry").getJSONObject(0).getBoolean("e_enable"));
        assertEquals(false, saved.getJSONArray("entry").getJSONObject(1).getBoolean("e_enable"));
        assertEquals(false, saved.getBoolean("ismulcurrency"));
        saved = run(BANK_DB, "BankAccountSaveOp", "save", acct + "false}").getJSONObject("store").getJSONArray("am_accountbank").getJSONObject(0);
        assertEquals(0, saved.getJSONArray("entry").size());
    }

    @Test
    public void bankAccountWithoutCompanyNumberOrCurrencyIsRefused() throws Exception {
        // A blank number, no company and no currency give three messages on record 0. Because the
        // record is rejected before the operation, nothing is saved and the store has no
        // am_accountbank key.
        JSONObject out = run(BANK_DB, "BankAccountSaveOp", "save", "{'bankaccountnumber':' '}");
        assertEquals(3, out.getJSONObject("errors").getJSONArray("0").size());
        assertEquals(null, out.getJSONObject("store").get("am_accountbank"));
    }

    @Test
    public void finOrgNameMatchesAreRefused() throws Exception {
        // Name 工行 matches an enabled org and 旧行 a disabled one, giving different messages at 0 and
        // 1; 新行 matches neither, so there are only two keys.
        JSONObject errors = run("'bd_finorginfo':[{'id':1,'name':'工行','enable':'1'},{'id':2,'name':'旧行','enable':'0'}]",
                "FinOrgResInValidator", "save", "{'name':'工行'},{'name':'旧行'},{'name':'新行'}").getJSONObject("errors");
        assertEquals("引入失败, 系统内存在同名金融机构", errors.getJSONArray("0").getString(0));
        assertEquals("引入失败, 系统内存在禁用的同名金融机构", errors.getJSONArray("1").getString(0));
        assertEquals(2, errors.size());
    }

    @Test
    public void finTreeDeleteKeepsParentsAndUpdatesLeafFlags() throws Exception {
        // System.out is swapped to capture what the delete prints, and put back in finally even if
        // the run throws.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true, "UTF-8"));
        JSONObject result;
        try {
            // In this tree 1 is the parent of 2, and 3 of 4 and 5. Deleting 1, 2 and 4 refuses 1
            // because 2 still exists; 2 and 4 are deleted, leaving 1, 3 and 5. Afterwards 1 is a
            // leaf and 3 is not, since 5 remains, and the printed line lists the deleted numbers
            // F11 and F21.
            result = run("'bd_finorginfo':[{'id':1,'number':'F1','is_leaf':false},{'id':2,'number':'F11','parent':{'id':1}},"
                    + "{'id':3,'number':'F2','is_leaf':false},{'id':4,'number':'F21','parent':{'id':3}},{'id':5,'number':'F22','parent':{'id':3}}]",
                    "FinTreeDeleteOp", "delete", "{'id':1},{'id':2},{'id':4}");
        } finally {
            System.setOut(out);
        }
        assertTrue(result.getJSONObject("errors").containsKey("0"));
        JSONArray store = result.getJSONObject("store").getJSONArray("bd_finorginfo");
        assertEquals("[1,3,5]", JSONArray.toJSONString(store.stream().map(r -> ((JSONObject) r).get("id")).toArray()));
        assertEquals(true, store.getJSONObject(0).getBoolean("is_leaf"));
        assertEquals(false, store.getJSONObject(1).getBoolean("is_leaf"));
        assertTrue(printed.toString("UTF-8").contains("deleteFinOrg [[\"F11\",\"F21\"]]"));
    }
}
