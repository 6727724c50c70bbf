package com.torravio.servlet;

/**
 * Holds a generated file's path on disk and the name it is attached under.
 */
class MailData {

  private String path;

  private String name;

  public MailData(String pPath, String pName) {
    path = pPath;
    name = pName;
  }

  /**
   * @return el valor de path
   */
  public String getPath() {
    return path;
  }

  /**
   * @return el valor de name
   */
  public String getName() {
    return name;
  }

}
