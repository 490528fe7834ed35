package com.alvitra.sef.evtrigger.function;

public enum Priority {
  /**
   * Values run from -1 to 14 in order, and each constant's value matches its name's number.
   */
  PRIORITYMINUS1(-1), PRIORITY0(0), PRIORITY1(1), PRIORITY2(2), PRIORITY3(3), PRIORITY4(4), PRIORITY5(5), PRIORITY6(6), PRIORITY7(7), PRIORITY8(8), PRIORITY9(9), PRIORITY10(
          10), PRIORITY11(11), PRIORITY12(12), PRIORITY13(13), PRIORITY14(14);

  private int value;

  private Priority(int value) {
    this.value = value;
  }

  /**
   * Gets the priority as an integer.
   * 
   * @return Priority as an integer.
   */
  public int getValue() {
    return value;
  }
}
