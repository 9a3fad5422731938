/*
 * Immutable one-string payload posted on EventBus for share actions.
 */
package io.dcloud.uniplugin;

public class MessageEvent {

    public final String message;

    public MessageEvent(String message){
        this.message = message;
    }
}
