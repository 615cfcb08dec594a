/*
 * Runs the tax-category import plug-in and the tax-rate operation through ScenarioRunner. The
 * fixture has one tax system TS1 in country 1 and seven tax-area groups G1 to G7, each with one
 * tax area. It also has two categories: C1, which is preset (issystem true), and C2. The import
 * tests check which rows fail, the per-row log and how many categories are stored. The last test
 * checks which bills the rate save rejects and what their messages say.
 */
package kd.bd.assistant.plugin.taxc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bd.assistant.example.ScenarioRunner;

public class TaxJobsTest {
    /**
     * AREA is left open. Callers close it with a group id and may then repeat a key, so each area
     * overrides one default of an enabled system area in country 1 starting 2020-01-01.
     */
    private static final String AREA = "{'country':{'id':1},'enable':'1','issystem':'1','startdate':'2020-01-01','group':{'id':";
    /**
     * Only G1's area is currently valid. G2's group is disabled, G3's area ended 2021-01-01, G4's
     * area starts in 2999 and G5's area is in country 2. G6's area is disabled and G7's area has
     * issystem 0.
     */
    private static final String DB = "'db':{'bd_country':[{'id':1},{'id':2}],'bd_taxationsys':[{'id':5,'number':'TS1','countryid':{'id':1}}],"
            + "'bastax_taxareagroup':[{'id':61,'number':'G1','enable':'1'},{'id':62,'number':'G2','enable':'0'},{'id':63,'number':'G3','enable':'1'},"
            + "{'id':64,'number':'G4','enable':'1'},{'id':65,'number':'G5','enable':'1'},{'id':66,'number':'G6','enable':'1'},{'id':67,'number':'G7','enable':'1'}],"
            + "'bastax_taxarea':[" + AREA + "61},'enddate':'2999-01-01'}," + AREA + "62}}," + AREA + "63},'enddate':'2021-01-01'},"
            + AREA + "64},'startdate':'2999-01-01'}," + AREA + "65},'country':{'id':2}}," + AREA + "66},'enable':'0'}," + AREA + "67},'issystem':'0'}],"
            + "'bd_taxcategory':[{'id':30,'number':'C1','issystem':true},{'id':31,'number':'C2','issystem':false}]}";

    private static JSONObject importCategories(String importType, String rows) throws Exception {
        return ScenarioRunner.run("{" + DB + ",'run':{'run':'kd.bd.assistant.plugin.taxc.TaxCategoryImportPlugin','entity':'bd_taxcategory',"
                + "'option':{'importtype':'" + importType + "'},'rows':[" + rows + "]}}");
    }

    /**
     * A null tax system or area leaves that key out, which builds the missing-field cases.
     */
    private static String row(String number, String taxSystem, String area) {
        return "{'number':'" + number + "','name':'x'" + (taxSystem == null ? "" : ",'taxationsysid':{'number':'" + taxSystem + "'}")
                + (area == null ? "" : ",'taxarea':{'number':'" + area + "'}") + "}";
    }

    @Test
    public void importSavesValidRowsAndRefusesPresetOnesOnOverride() throws Exception {
        String rows = row("C1", "TS1", "G1") + "," + row("C2", "TS1", "G1") + "," + row("C9", "TS1", "G1");
        JSONObject out = importCategories("new", rows);
        assertEquals(0, out.getJSONObject("log").size());
        // In "new" mode all three rows are added to the two existing categories, giving five rows,
        // even though C1 and C2 already exist.
        assertEquals(5, out.getJSONObject("store").getJSONArray("bd_taxcategory").size());
        for (String type : new String[] {"override", "overridenew"}) {
            out = importCategories(type, rows);
            // Row 0 is C1, which is preset, so both override modes refuse it.
            assertEquals("[0]", out.getString("failed"));
            assertTrue(out.getJSONObject("log").getJSONArray("0").getString(0).startsWith("C1: "));
            // The total stays at 3: C2 is overwritten in place and only C9 is added.
            assertEquals(3, out.getJSONObject("store").getJSONArray("bd_taxcategory").size());
        }
    }

    @Test
    public void importRefusesMissingOrUnknownTaxSystemAndArea() throws Exception {
        // The three rows have a missing tax system, an unknown one (TSX) and a missing area, in
        // that order.
        JSONObject out = importCategories("new", row("C3", null, "G1") + "," + row("C4", "TSX", "G1") + "," + row("C5", "TS1", null));
        JSONObject log = out.getJSONObject("log");
        assertEquals("[0, 1, 2]", out.getString("failed"));
        assertTrue(log.getJSONArray("1").getString(0).contains("TSX"));
        // The message for a missing tax system must differ from the message for a missing area.
        assertNotEquals(log.getJSONArray("0").getString(0), log.getJSONArray("2").getString(0));
        assertEquals(2, out.getJSONObject("store").getJSONArray("bd_taxcategory").size());
    }

    @Test
    public void importNeedsATaxAreaValidToday() throws Exception {
        StringBuilder rows = new StringBuilder(row("C1x", "TS1", "G1"));
        for (int g = 2; g <= 7; g++) {
            rows.append(",").append(row("C" + g, "TS1", "G" + g));
        }
        JSONObject out = importCategories("new", rows.toString());
        // Only row 0 (area group G1) passes. Rows 1 to 6 use G2 to G7, one for each way an area
        // can be out of range.
        assertEquals("[1, 2, 3, 4, 5, 6]", out.getString("failed"));
        assertTrue(out.getJSONObject("log").getJSONArray("6").getString(0).contains("G7"));
    }

    @Test
    public void taxRateSaveNeedsAFilledRateTableForSllx04() throws Exception {
        // Type 1 is SLLX-04 and type 2 is SLLX-01. Bill 0 has no entries. Bill 1 has entries 2 and
        // 3 (counted from 1) without an extent. Bill 2's entry 2 has a zero minimumtax. Bill 3 is
        // of type SLLX-01, and bill 4 has a filled entry.
        String scenario = "{'db':{'bd_taxratetype':[{'id':1,'number':'SLLX-04'},{'id':2,'number':'SLLX-01'}]},"
                + "'run':{'run':'kd.bd.assistant.plugin.taxc.TaxRateOp','entity':'bd_taxrate','operation':'OP','data':["
                + "{'taxratetype':{'id':1}},{'taxratetype':{'id':1},'entryentity':[{'extent':'0-10','minimumtax':5},{'minimumtax':0},{'minimumtax':1}]},"
                + "{'taxratetype':{'id':1},'entryentity':[{'extent':'0-10','minimumtax':5},{'extent':'10-20','minimumtax':0.00}]},"
                + "{'taxratetype':{'id':2}},{'taxratetype':{'id':1},'entryentity':[{'extent':'0-10','minimumtax':5}]}]}}";
        // The submit operation reports nothing, so the check runs only on save.
        assertEquals(0, ScenarioRunner.run(scenario.replace("OP", "submit")).getJSONObject("errors").size());
        JSONObject errors = ScenarioRunner.run(scenario.replace("OP", "save")).getJSONObject("errors");
        assertEquals("[0, 1, 2]", errors.keySet().toString());
        // Bill 1 gets one message even though two entries lack an extent.
        assertEquals(1, errors.getJSONArray("1").size());
        String extent = errors.getJSONArray("1").getString(0);
        String value = errors.getJSONArray("2").getString(0);
        // The only digits in each message are "2", so both messages point at entry 2 (counted from
        // 1), for different reasons.
        assertTrue(extent.matches("\\D+2\\D+") && value.matches("\\D+2\\D+"));
        assertNotEquals(extent, value);
    }
}
