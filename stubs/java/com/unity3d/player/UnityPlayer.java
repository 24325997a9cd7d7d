// Stand-in for Unity's com.unity3d.player.UnityPlayer: prints each message sent to a game object.
package com.unity3d.player;

public class UnityPlayer {

    /**
     * Unlike Unity, which calls the named method on the named game object, this stub calls nothing
     * and only prints.
     */
    public static void UnitySendMessage(String obj, String method, String msg) {
        System.out.println("UnitySendMessage(" + obj + ", " + method + ", " + msg + ")");
    }
}
