/*
 * Holds a public, mutable static base URL string for other code to read.
 */
package com;

public class PanelUrl {

    public static String _panelUrl = "https://config.example/api/";

}
