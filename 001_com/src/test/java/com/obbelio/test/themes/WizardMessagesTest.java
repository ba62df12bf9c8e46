/*
 * Walks the wizard through a ranged theme on the regions' population and checks, in the returned
 * HTML, its refusal of one range and its notice that the theme was inserted.
 */
package com.obbelio.test.themes;

import static com.obbelio.test.themes.WizardPagesTest.WIZARD;
import static com.obbelio.test.themes.WizardPagesTest.ok;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The thematic wizard's messages, shown as text from its bundle. */
public class WizardMessagesTest {
  @Test
  public void theWizardTellsWhyRangesAreRefusedAndThatTheThemeIsAdded() throws Exception {
    WizardPagesTest.regionsByPopulation();
    ok(WIZARD + "CreateRanged?rangesType=ranged");
    // One break asks for a single range, which the wizard refuses.
    String one = ok(WIZARD + "CreateRangedRecalc?action=NBRBREAKS&distribution=0&nbrBreaks=1").body;
    assertTrue(one, one.contains("<p class=\"error\">A ranged theme needs at least 2 ranges.</p>"));
    String end = ok(WIZARD + "InsertNewTheme").body;
    assertTrue(end, end.contains("<p class=\"end\">The theme is added to the map.</p>"));
  }
}
