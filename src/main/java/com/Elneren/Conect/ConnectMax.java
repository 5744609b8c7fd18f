/*
 * Only a public, mutable static string holding a base URL.
 */
package com.Elneren.Conect;

public class ConnectMax {

    public static String mApiUrl = "https://config.example/api/";

}
