/*
 * Holds the base server URL in a public static field that any code can read or reassign at run
 * time.
 */
package th.co.torvenor.thaiid.config;

public class ServerConfig {
    public static String baseUrl = "https://server.example/";
}
