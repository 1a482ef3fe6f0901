/*
 * Stand-in for i-jetty's Android webapp deployer, which no package registry serves: it hands on to
 * Jetty 7's WebAppDeployer, which deploys each folder under the webapps dir.
 */
package org.mortbay.ijetty.deployer;

import org.eclipse.jetty.deploy.WebAppDeployer;

@SuppressWarnings("deprecation")
public class AndroidWebAppDeployer extends WebAppDeployer {
}
