package com.obbelio.test;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {
  @Test
  public void axisListsItsServices() throws Exception {
    WebApp.Answer answer = WebApp.get("services");
    assertEquals(answer.toString(), 200, answer.status);
  }
}
