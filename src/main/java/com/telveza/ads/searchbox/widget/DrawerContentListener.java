/*
 * Empty marker interface; implementers take on no methods.
 */
package com.telveza.ads.searchbox.widget;

public interface DrawerContentListener {
}
