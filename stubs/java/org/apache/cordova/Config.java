// A small replacement for the Cordova 4.1.1 fork that no registry serves.
package org.apache.cordova;

public class Config {
    public static ConfigXmlParser parser;
}
