/*
 * Holds the session kinds as int codes stored in the database: LOCAL 0, SHARABLE 1 and
 * SEND_TO_FRIEND 2. Equality compares the code, so an instance built from a stored value equals
 * the matching constant.
 */
package com.obbelio.map.session;

public class SessionInfoType {
  public static final SessionInfoType LOCAL = new SessionInfoType(0);
  public static final SessionInfoType SEND_TO_FRIEND = new SessionInfoType(2);
  public static final SessionInfoType SHARABLE = new SessionInfoType(1);

  private int type;

  /**
   * Package-private so that SessionInfo can build instances from stored column values.
   */
  SessionInfoType(int type) {
    this.type = type;
  }

  public int getValue() {
    return type;
  }

  @Override
  public boolean equals(Object obj) {
    if (((SessionInfoType) obj).getValue() == this.type) {
      return true;
    }
    return false;
  }
  
  @Override
  public String toString() {
	return getValue()+"";
  }
}
