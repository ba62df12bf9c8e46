/*
 * Checks the range breaks that Bucketer computes over the POP column of the cities layer. The
 * column statistics are read once before any test and kept in a static field. Each test then asks
 * for breaks of one distribution type and compares them, in order, with values worked out by hand.
 */
package com.obbelio.test.tools;

import static org.junit.Assert.assertEquals;

import com.obbelio.map.server.MapStore;
import com.obbelio.stats.Bucketer;
import com.obbelio.stats.ColumnStatisticsImpl;
import com.zalberio.dp.Attribute;
import com.zalberio.dp.QueryParams;
import com.zalberio.dp.SearchType;
import com.zalberio.mapj.FeatureLayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/** The distributions of a ranged theme over the project's populations 100, 200, 300, 400, 1000. */
public class DistributionTest {
  /**
   * Statistics over the five populations, shared read-only by every test.
   */
  private static ColumnStatisticsImpl pop;

  @BeforeClass
  public static void readPopulations() throws Exception {
    FeatureLayer layer = (FeatureLayer) MapStore.getMapWrapper(Project.map()).getMapJ().getLayers().get("1");
    // Only POP is fetched, so the statistics cover that one column of the layer with ID "1".
    pop = new ColumnStatisticsImpl(layer.searchAll(new ArrayList(Arrays.asList("POP")),
        new QueryParams(SearchType.mbr, true, false, false, false, false)), "POP");
  }

  private static List<Double> breaks(int ranges, int type, double roundBy) {
    // The vector holds Attribute values, one per range in the expected lists, and they are turned
    // into doubles in the same order.
    Vector v = Bucketer.computeDistribution(ranges, pop, type, roundBy);
    List<Double> out = new ArrayList<>();
    for (Object a : v) {
      out.add(((Attribute) a).getDouble());
    }
    return out;
  }

  @Test
  public void statisticsOfTheColumn() {
    assertEquals(5, pop.getCount());
    // The mean is (100 + 200 + 300 + 400 + 1000) / 5 = 2000 / 5 = 400.
    assertEquals(400, pop.getMean(), 1e-9);
    // sample deviation: sqrt((300² + 200² + 100² + 0 + 600²) / 4)
    assertEquals(Math.sqrt(125000), pop.getStandardDeviation(), 1e-9);
  }

  @Test
  public void equalRangesSplitTheSpanAndRoundToTheNearestStep() {
    assertEquals(Arrays.asList(400.0, 700.0, 1000.0), breaks(3, Bucketer.DISTRIBUTION_TYPE_EQUAL_RANGES, 0));
    // Spans of 300 give 400, 700 and 1000. With a step of 250, 400 becomes 500 (1.6 steps rounds
    // to 2) and 700 becomes 750 (2.8 rounds to 3).
    assertEquals(Arrays.asList(500.0, 750.0, 1000.0), breaks(3, Bucketer.DISTRIBUTION_TYPE_EQUAL_RANGES, 250));
  }

  @Test
  public void equalCountPutsTheSameNumberOfValuesInEachRange() {
    // ranges [100,300) [300,1000) [1000]: 2, 2 and 1 values
    assertEquals(Arrays.asList(300.0, 1000.0, 1000.0), breaks(3, Bucketer.DISTRIBUTION_TYPE_EQUAL_COUNT, 0));
  }

  @Test
  public void standardDeviationStepsFromTheMeanAndStopsAtTheMinimum() {
    double sd = Math.sqrt(125000);
    // an even count puts the mean just below the middle; 400 - sd lies under the minimum
    assertEquals(Arrays.asList(100.0, 400.0, 400.0 + sd, 1000.0), breaks(4, Bucketer.DISTRIBUTION_TYPE_STANDARD_DEVIATION, 0));
  }
}
