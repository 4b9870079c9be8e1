/*
 * An AuthMessage with no payload; it passes null as the Bundle to AuthMessage.
 */
package com.renvivex.library.authlogin;

/*
 结果为空
 */
final class EmptyResult extends AuthMessage {
    EmptyResult() {
        super(null);
    }
}
