package com.renvivex.easiair.protocol.screencast;

import com.renvivex.easiair.protocol.Message;

/** The display starting (15/101) or stopping (15/103) its broadcast to the phones. */
public class ScreenCastMessage extends Message {
}
