/*
 * Declares two integer constants that tell tablet and controller network types apart.
 */
package com.peldavia.pelletburner.model;

public interface INetworkState {
     int TYPE_TABLET = 0;
     int TYPE_CONTROLLER = 1;
}
