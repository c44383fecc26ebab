/*
 * Command-line entry for ResyncElasticSearchTitlesApp: takes a database host, port and title id
 * file, runs processTitleIds, and exits with 0 when it completes and 1 when it aborts.
 */
package com.ericsson.utils.title;

public class ResyncElasticSearchTitlesMain {
    public static void main(String[] args) throws Exception {
    	if ( args != null && args.length == 3 ) {
          String dbHost = args[0];
          // The literal host "null" keeps the app's default connection URL.
          if (dbHost.equals("null")) {
        	  dbHost = null;
          }
          ResyncElasticSearchTitlesApp app = new ResyncElasticSearchTitlesApp(args[2], dbHost, args[1]);
          if ( app.processTitleIds() ) {
        	  System.out.println("Ok");
        	  app.close();
        	  System.exit(0);
          }
          else {
        	  System.out.println("Aborted");
        	  app.close();
        	  System.exit(1);
          }
    	}
    	else {
    		// With any other number of arguments, only the usage line is printed.
    		System.out.println("USAGE: ResyncElasticSearchTitlesMain <db> <db port> <titleIds file name>");
    	}
 
    }
}
