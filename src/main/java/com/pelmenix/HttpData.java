/*
 * Holds HTTP headers, cookies and content; both tables start empty and content starts null.
 */
package com.pelmenix;

import java.util.Hashtable;

public class HttpData {
	public Hashtable headers;
	public Hashtable cookies;
	public String content;
	public HttpData() {
        headers = new Hashtable();
        cookies = new Hashtable();
    }
}
