/*
 * Runs the workspace evaluator by requesting MapRenderingTimeLogger for a workspace. Each test
 * checks both the HTML report and the workspace.evaluator.properties file left in the workspace
 * folder. The second test writes that file first with one parser error, so the evaluation must
 * read the errors already kept there and turn them into warnings.
 */
package com.obbelio.test.mobile;

import com.obbelio.test.ws.Project;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import org.junit.Test;

import com.obbelio.test.WebApp;
import com.obbelio.util.StringUtil;

/** The workspace evaluator, run from its command dispatcher, and the page of its results. */
public class EvaluatorTest {

  @Test
  public void theEvaluationOfAWorkspaceIsStoredAndShown() throws Exception {
    // Project.key() prepares the test project and gives the value that the servlet takes as its
    // workspace parameter.
    String key = Project.key();
    WebApp.Answer page = WebApp.get("servlet/eval.server./MapRenderingTimeLogger?workspace=" + key);
    assertEquals(page.toString(), 200, page.status);
    assertTrue(page.body, page.body.contains("<h1>" + Project.NAME + "</h1>") && page.body.contains("maps: 0"));
    assertTrue(page.body, page.body.contains("EvalNbrProjection: 1 projection(s) in 1 table(s)"));

    // EvalEnd=yes marks a finished evaluation, and with no maps warningMapExist stays false.
    Properties evaluation = load(new File("target/kms-data/workspaces/" + Project.NAME));
    assertEquals("yes", evaluation.getProperty("EvalEnd"));
    assertEquals("false", evaluation.getProperty("warningMapExist"));
  }

  @Test
  public void aParserErrorKeptForTheWorkspaceRaisesTheWarningOfItsSuite() throws Exception {
    // Called only for the project setup; its key is not needed here.
    Project.key();
    File dir = new File("target/kms-data/workspaces/warned");
    Project.files(dir, "warned");
    Properties errors = new Properties();
    // parserErrorList names each error entry, and each entry is described by name and declaration
    // properties under its own prefix.
    errors.put("parserErrorList", "parserError0");
    errors.put("parserError0.name", "com.obbelio.map.eval.server.CosmeticLayerParserException");
    errors.put("parserError0.declaration", "Create Point (10,20)");
    try (OutputStream out = new FileOutputStream(new File(dir, "workspace.evaluator.properties"))) {
      errors.store(out, null);
    }
    WebApp.Answer page = WebApp.get("servlet/eval.server./MapRenderingTimeLogger?workspace=" + StringUtil.encode("warned"));
    assertTrue(page.body, page.body.contains("CosmeticLayerParserException: 1 cosmetic layer object(s) not supported"));

    Properties evaluation = load(dir);
    // The cosmetic-layer parser error counts as a map warning, not a data warning, and the error
    // list survives the evaluation unchanged.
    assertEquals("true", evaluation.getProperty("warningMapExist"));
    assertEquals("false", evaluation.getProperty("warningDataExist"));
    assertEquals("parserError0", evaluation.getProperty("parserErrorList"));
  }

  /**
   * Reads workspace.evaluator.properties from the given folder and throws if the file was not
   * written.
   */
  private static Properties load(File dir) throws Exception {
    Properties evaluation = new Properties();
    try (InputStream in = new FileInputStream(new File(dir, "workspace.evaluator.properties"))) {
      evaluation.load(in);
    }
    return evaluation;
  }
}
