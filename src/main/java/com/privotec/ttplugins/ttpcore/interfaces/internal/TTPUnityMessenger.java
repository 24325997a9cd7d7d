package com.privotec.ttplugins.ttpcore.interfaces.internal;

/**
 * Messenger to Unity, looked up in the service map.
 */
public interface TTPUnityMessenger {
}
