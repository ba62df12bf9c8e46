package com.obbelio.test.cli;

import static org.junit.Assert.assertEquals;

import com.obbelio.util.LuceneUtils;
import com.zalberio.dp.Attribute;
import com.zalberio.dp.PrimaryKey;

import java.util.Calendar;

import org.junit.Test;

public class LuceneKeyTest {

  /** A primary key that holds a date, as the search index stores it (IndexedProject, rest/SearchProximity), reads back. */
  @Test
  public void dateKeyRoundTrips() throws Exception {
    Calendar day = Calendar.getInstance();
    day.clear();
    day.set(2013, Calendar.JANUARY, 2);
    PrimaryKey key = new PrimaryKey(new Attribute[] {new Attribute(day.getTime()), new Attribute(7)});

    assertEquals(key, LuceneUtils.convertStringToPrimaryKey(LuceneUtils.convertPrimaryKeyToString(key)));
  }
}
