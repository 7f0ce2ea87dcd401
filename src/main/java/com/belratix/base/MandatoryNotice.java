/*
 * A notice that also carries an optional button, text, a link and HTML content.
 */
package com.belratix.base;

public class MandatoryNotice extends DisplayNotice {
	public boolean hasButton;
	public String  buttonText;
	public String  buttonImage;
	public String  text;
	public String  url;
	public String  html;
}
