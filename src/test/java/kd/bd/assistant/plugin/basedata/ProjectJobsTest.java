package kd.bd.assistant.plugin.basedata;

import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bd.assistant.example.ScenarioRunner;

public class ProjectJobsTest {

    @Test
    public void sampleDeleteOfProjectWithChildIsRefused() throws Exception {
        JSONObject out = ScenarioRunner.run(new String(Files.readAllBytes(Paths.get("example/project-delete.json")), StandardCharsets.UTF_8));
        assertEquals("项目：总部项目，已存在子项目不能删除。", out.getString("cancel"));
        assertEquals(2, out.getJSONObject("store").getJSONArray("bd_project").size());
    }
}
