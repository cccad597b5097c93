/*
 * Holds a controller client from the ControllerConnection singleton plus fresh request and
 * response objects.
 */
package com.peldavia.networkingrework.core;

public class VersionUDPHelper {


    Integer dummyPRogress = 0;

    ControllerClient client = ControllerConnection.getInstance().getClient();
    ControllerRequest req = new ControllerRequestImpl();
    ControllerResponse resp = new ControllerResponseImpl();


}
