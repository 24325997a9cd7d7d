package com.privotec.ttplugins.ttpcore.common.httpconnector;

/**
 * Creates a connector per request.
 */
public class TTPHttpConnectorFactory {

    public TTPHttpConnector createHttpConnector() {
        // A new object on each call. Connectors hold no fields, so the objects are independent.
        return new TTPHttpConnector();
    }
}
