/*
 * Disconnection request that hands the Operation base a null device.
 */
package com.welnemex.therma.controllers;

class DisconnectionOperation extends Operation {

    protected DisconnectionOperation() {
        super(null);
    }

}
