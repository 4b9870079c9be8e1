/*
 * A Message subclass that holds three int counts: total, error and correct. Its accessors carry a
 * Rate suffix, but they only store and return the values unchanged, and nothing here derives one
 * count from another.
 */
package com.renvivex.easiair.protocol.desktopcast;

import com.renvivex.easiair.protocol.Message;

public class DesktopCastRateReport extends Message {
  private int total;
  private int error;
  private int correct;

  public int getTotalRate() {
    return total;
  }

  public void setTotalRate(int total) {
    this.total = total;
  }

  public int getErrorRate() {
    return error;
  }

  public void setErrorRate(int error) {
    this.error = error;
  }

  public int getCorrectRate() {
    return correct;
  }

  public void setCorrectRate(int correct) {
    this.correct = correct;
  }
}
