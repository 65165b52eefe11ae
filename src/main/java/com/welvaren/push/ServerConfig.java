/*
 * Holds the push server host and cloud URLs as static fields, chosen once when the class loads.
 */
package com.welvaren.push;

public class ServerConfig {
    public static boolean debug = false;

    public static String serverHost = "";
    public static String cloudUrl = "";
    public static String cloudUrlBackup = "";
    public static String startUpUrl = "";
    static {
        // debug is already false when this block runs, so class loading takes the second branch;
        // setting debug later leaves the URLs as they are.
        if(debug) {
            serverHost = "203.0.113.10";
            cloudUrl = "http://push2.demo.pushvendor.example/cloud.php";
            cloudUrlBackup = "http://push2.demo.pushvendor.example/cloud.php";
            startUpUrl = "http://push2.demo.pushvendor.example/cloud/app/start_up";
        }else {
            serverHost = "pushserver.pushvendor.example";
            cloudUrl = "https://push2.pushvendor.example/cloud.php";
            cloudUrlBackup = "https://push2.pushvendor.example/cloud.php";
            startUpUrl = "https://push2.pushvendor.example/cloud/app/start_up";
          
        }
    }
}
