/*
 * Checked exception that buildHtml declares and HtmlLoadTask turns into a failed event.
 */
package com.telveza.ads.banners.model;

@SuppressWarnings("serial")
public final class HtmlLoadException extends Exception {

}
