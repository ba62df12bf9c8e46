/*
 * Reads every feature of the map's layer "1" once, then builds filters from field, operator and
 * value through FeatureFilterFactory and lists, in reading order, the names of the cities each one
 * keeps.
 */
package com.obbelio.test.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.obbelio.map.server.MapStore;
import com.obbelio.map.tools.browse.server.filter.FeatureFilter;
import com.obbelio.map.tools.browse.server.filter.FeatureFilterFactory;
import com.zalberio.dp.Feature;
import com.zalberio.dp.FeatureSet;
import com.zalberio.dp.QueryParams;
import com.zalberio.dp.SearchType;
import com.zalberio.mapj.FeatureLayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/** The filters of the attribute search over the project's cities. */
public class FilterTest {
  /**
   * Filled once before the tests and only read by them.
   */
  private static final List<Feature> cities = new ArrayList<>();

  @BeforeClass
  public static void readCities() throws Exception {
    FeatureLayer layer = (FeatureLayer) MapStore.getMapWrapper(Project.map()).getMapJ().getLayers().get("1");
    // The columns are asked in the order ID, NAME, POP, so attribute 1 is the name and 2 the
    // population.
    FeatureSet fs = layer.searchAll(new ArrayList(Arrays.asList("ID", "NAME", "POP")), new QueryParams(SearchType.mbr, true, false, false, false, false));
    for (Feature f = fs.getNextFeature(); f != null; f = fs.getNextFeature()) {
      cities.add(f);
    }
    // Disposed once the loop has taken every feature, up to the first null.
    fs.dispose();
  }

  /** The names of the cities that the filter keeps, column 1 being NAME and 2 POP. */
  private static String matches(String field, String operator, String value) throws Exception {
    FeatureFilter filter = FeatureFilterFactory.getFilter(field, operator, value);
    StringBuilder names = new StringBuilder();
    for (Feature f : cities) {
      // Any field but NAME is checked against column 2, the population.
      if (filter.filterFeature(f, "NAME".equals(field) ? 1 : 2)) {
        names.append(f.getAttribute(1).getString()).append(' ');
      }
    }
    // trim drops the trailing space, and no match gives the empty string.
    return names.toString().trim();
  }

  @Test
  public void numbersCompareByValue() throws Exception {
    // Only Gamma has 300, as the = case shows, so it sits at the boundary between > and >=, and
    // between < and <=.
    assertEquals("Delta Epsilon", matches("POP", ">", "300"));
    assertEquals("Gamma Delta Epsilon", matches("POP", ">=", "300"));
    assertEquals("Alpha Beta", matches("POP", "<", "300"));
    assertEquals("Alpha Beta Gamma", matches("POP", "<=", "300"));
    assertEquals("Gamma", matches("POP", "=", "300"));
    assertEquals("Alpha Beta Delta Epsilon", matches("POP", "<>", "300"));
    // a number never "contains"
    assertEquals("", matches("POP", "like", "1"));
  }

  @Test
  public void textComparesIgnoringCase() throws Exception {
    assertEquals("Alpha", matches("NAME", "like", "ALP"));
    assertEquals("Beta Delta", matches("NAME", "contient", "tA"));
    assertEquals("Gamma", matches("NAME", "=", "GAMMA"));
    assertEquals("Alpha Beta", matches("NAME", "<", "c"));
    assertEquals("Alpha Beta", matches("NAME", "<=", "BETA"));
    // a number that is not one matches nothing
    assertEquals("", matches("POP", "=", "many"));
  }

  @Test
  public void unknownOperatorGivesNoFilter() {
    // The factory gives null for an operator it doesn't know.
    assertNull(FeatureFilterFactory.getFilter("POP", "between", "1"));
  }
}
