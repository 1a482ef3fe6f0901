/*
 * Stand-in for i-jetty's Android WEB-INF configuration, which no package registry serves: it hands
 * on to Jetty 7's WebInfConfiguration; the webapp's classes are already on the app's class path.
 */
package org.mortbay.ijetty.webapp;

import org.eclipse.jetty.webapp.WebInfConfiguration;

public class AndroidWebInfConfiguration extends WebInfConfiguration {
}
