package com.obbelio.test.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

import org.junit.Test;

import com.obbelio.test.WebApp;

/** The workspace evaluator, run from its command dispatcher, and the page of its results. */
public class EvaluatorTest {

  @Test
  public void theEvaluationOfAWorkspaceIsStoredAndShown() throws Exception {
    String key = Project.key();
    WebApp.Answer page = WebApp.get("servlet/eval.server./MapRenderingTimeLogger?workspace=" + key);
    assertEquals(page.toString(), 200, page.status);
    assertTrue(page.body, page.body.contains("<h1>" + Project.NAME + "</h1>") && page.body.contains("maps: 0"));
    assertTrue(page.body, page.body.contains("EvalNbrProjection: 1 projection(s) in 1 table(s)"));

    Properties evaluation = new Properties();
    try (InputStream in = new FileInputStream(new File("target/kms-data/workspaces/" + Project.NAME,
        "workspace.evaluator.properties"))) {
      evaluation.load(in);
    }
    assertEquals("yes", evaluation.getProperty("EvalEnd"));
    assertEquals("false", evaluation.getProperty("warningMapExist"));
  }
}
