/*
 * Runs the project plug-ins on bd_project against one shared db text and asserts on cancel
 * messages, reported fields and stored records. stored picks a record out of the store by id.
 * Every run rebuilds the store, so each call starts from the same projects.
 */
package kd.bd.assistant.plugin.basedata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bd.assistant.example.ScenarioRunner;

public class ProjectJobsTest {
    /**
     * Projects: 1 is the parent of 2, and 3 of 4 and 5. Project 6 has status 9 and refcheck set,
     * and 7 is its child with the same status. Project 1 is marked leaf although it has child 2,
     * and 3 is marked non-leaf.
     */
    private static final String DB = "'db':{'bos_org':[{'id':100},{'id':101}],'bd_prostatus':[{'id':9}],"
            + "'bos_devportal_bizcloud':[{'id':20,'number':'FI','name':'财务云'}],'bd_project':["
            + "{'id':1,'name':'父','isleaf':'1'},{'id':2,'name':'子','parent':{'id':1},'createorg':{'id':100},'department':{'id':101}},"
            + "{'id':3,'name':'父2','isleaf':'0'},{'id':4,'name':'子2','parent':{'id':3}},{'id':5,'name':'子3','parent':{'id':3}},"
            + "{'id':6,'name':'立项','prostatus':{'id':9},'refcheck':1,'systemtype':'fi'},{'id':7,'name':'立项2','prostatus':{'id':9},'parent':{'id':6}}]}";

    private static JSONObject run(String plugin, String operation, String data) throws Exception {
        return ScenarioRunner.run("{" + DB + ",'run':{'run':'kd.bd.assistant.plugin.basedata." + plugin
                + "','entity':'bd_project','operation':'" + operation + "','data':[" + data + "]}}");
    }

    /**
     * Returns null when the id is absent, as for a deleted project.
     */
    private static JSONObject stored(JSONObject out, long id) {
        for (Object obj : out.getJSONObject("store").getJSONArray("bd_project")) {
            if (((JSONObject) obj).getLongValue("id") == id) {
                return (JSONObject) obj;
            }
        }
        return null;
    }

    @Test
    public void sampleDeleteOfProjectWithChildIsRefused() throws Exception {
        // The sample path is resolved against the working directory.
        JSONObject out = ScenarioRunner.run(new String(Files.readAllBytes(Paths.get("example/project-delete.json")), StandardCharsets.UTF_8));
        assertEquals("项目：总部项目，已存在子项目不能删除。", out.getString("cancel"));
        assertEquals(2, out.getJSONObject("store").getJSONArray("bd_project").size());
    }

    @Test
    public void deleteRefusalsCancelTheWholeBatch() throws Exception {
        // Project 7 has a status, so its delete is cancelled.
        JSONObject out = run("ProjectOp", "delete", "{'id':7}");
        assertEquals("项目：立项2，已被立项不能删除。", out.getString("cancel"));
        // 立项且有子项目时提示子项目；被拒的一条让整批不删
        out = run("ProjectOp", "delete", "{'id':2},{'id':6}");
        assertEquals("项目：立项，已存在子项目不能删除。", out.getString("cancel"));
        // The cancel aborts the whole batch, so all seven projects remain.
        assertEquals(7, out.getJSONObject("store").getJSONArray("bd_project").size());
    }

    @Test
    public void deletingEveryChildMakesTheParentALeaf() throws Exception {
        // Deleting one of the two children of 3 keeps 3 non-leaf; deleting both makes it a leaf.
        JSONObject out = run("ProjectOp", "delete", "{'id':4}");
        assertNull(stored(out, 4));
        assertEquals("0", stored(out, 3).getString("isleaf"));
        out = run("ProjectOp", "delete", "{'id':4},{'id':5}");
        assertEquals("1", stored(out, 3).getString("isleaf"));
    }

    @Test
    public void unauditChecksReferenceThenStatusThenChildren() throws Exception {
        // Project 6 fails on its reference, 7 on its status and 1 on its child; 2 passes every
        // check, so no cancel key is written.
        assertEquals("该项目已被“财务云”引用，不允许反审核。", run("ProjectOp", "unaudit", "{'id':6}").getString("cancel"));
        assertEquals("项目：立项2，已被立项不能反审核。", run("ProjectOp", "unaudit", "{'id':7}").getString("cancel"));
        assertEquals("项目：父，已存在子项目不能反审核。", run("ProjectOp", "unaudit", "{'id':1}").getString("cancel"));
        assertNull(run("ProjectOp", "unaudit", "{'id':2}").getString("cancel"));
    }

    @Test
    public void submitFillsEmptyOrgsFromCreateOrg() throws Exception {
        // Project 2 has create org 100 and department 101; the empty pmascreateorg is expected to
        // be filled from create org, and the filled department kept.
        JSONObject project = stored(run("ProjectOp", "submit", "{'id':2}"), 2);
        assertEquals(100, project.getJSONObject("pmascreateorg").getLongValue("id"));
        assertEquals(101, project.getJSONObject("department").getLongValue("id"));
    }

    @Test
    public void auditMakesALeafParentNonLeaf() throws Exception {
        // Auditing child 2 turns its parent 1 from leaf "1" to "0".
        assertEquals("0", stored(run("ProjectOp", "audit", "{'id':2}"), 1).getString("isleaf"));
    }

    @Test
    public void statusOpSavesStatusAndSetsEnable() throws Exception {
        // Fields come back in the order the plug-in added them, and enable and disable set the
        // flag whatever value was given.
        JSONObject out = run("ProjectStatusOp", "save", "{'id':1}");
        assertEquals(JSONArray.parseArray("['enable','status']"), out.getJSONArray("fields"));
        assertEquals("C", stored(out, 1).getString("status"));
        assertEquals("1", stored(run("ProjectStatusOp", "enable", "{'id':1,'enable':'0'}"), 1).getString("enable"));
        assertEquals("0", stored(run("ProjectStatusOp", "disable", "{'id':1,'enable':'1'}"), 1).getString("enable"));
    }
}
