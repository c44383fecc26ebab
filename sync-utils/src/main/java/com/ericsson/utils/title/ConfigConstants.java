/*
 * Holds default user name, password, URL and driver settings for a PostgreSQL CMS database as
 * constants; the private constructor prevents instantiation.
 */
package com.ericsson.utils.title;

public class ConfigConstants {

    public static final String DEFAULT_CMS_DB_USERNAME = "wfs";
    public static final String DEFAULT_CMS_DB_PASSWORD = "<DB_PASSWORD>";
    public static final String DEFAULT_CMS_DB_URL = "jdbc:postgresql://dbserver:5432/ttv";
    public static final String DEFAULT_CMS_DB_DRIVER = "org.postgresql.Driver";
    
    private ConfigConstants() {

    }

}
