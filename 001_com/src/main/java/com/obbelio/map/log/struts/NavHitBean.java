package com.obbelio.map.log.struts;

/**
 * One row of the navigation hits report: the hits of a group (a workspace, a month, ...) in a
 * month, in all, from embedded maps and from the console. The report view reads its properties.
 */
public class NavHitBean {

  private String group;
  private String month;
  private String year;
  private String workspace;
  private int total;
  private int embed;
  private int console;

  public String getGroup() {
    return group;
  }

  public void setGroup(String group) {
    this.group = group;
  }

  public String getMonth() {
    return month;
  }

  public void setMonth(String month) {
    this.month = month;
  }

  public String getYear() {
    return year;
  }

  public void setYear(String year) {
    this.year = year;
  }

  public String getWorkspace() {
    return workspace;
  }

  public void setWorkspace(String workspace) {
    this.workspace = workspace;
  }

  public int getTotal() {
    return total;
  }

  public void setTotal(int total) {
    this.total = total;
  }

  public int getEmbed() {
    return embed;
  }

  public void setEmbed(int embed) {
    this.embed = embed;
  }

  public int getConsole() {
    return console;
  }

  public void setConsole(int console) {
    this.console = console;
  }
}
