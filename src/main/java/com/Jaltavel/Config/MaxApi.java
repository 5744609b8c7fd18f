/*
 * Exposes one public static base URL that any code may reassign.
 */
package com.Jaltavel.Config;

public class MaxApi {

    public static String mApiUrl = "https://config.example/api/";

}
