/*
 * Public-field holder pairing a name string with a size string.
 */
package com.taltanix.daijia.driver.niuadaijia.app.view.map;

public class OffMap {
    public String name;
    public String size;
}
