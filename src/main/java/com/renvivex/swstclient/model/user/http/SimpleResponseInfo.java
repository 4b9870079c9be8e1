package com.renvivex.swstclient.model.user.http;

/**
 * An answer whose status code is all the caller reads.
 */
public class SimpleResponseInfo extends HttpBaseInfo {
}
