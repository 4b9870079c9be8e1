/*
 * A Message subclass carrying one casting flag, which is false until setIsCasting sets it.
 */
package com.renvivex.easiair.protocol.desktopcast;

import com.renvivex.easiair.protocol.Message;

public class DesktopCastStreamResponse extends Message {
  private boolean isCasting;

  public boolean getIsCasting() {
    return isCasting;
  }

  public void setIsCasting(boolean isCasting) {
    this.isCasting = isCasting;
  }
}
