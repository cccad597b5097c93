/*
 * Carries a string id, exposed as a public field and through getId.
 */
package com.peldavia.common.events;

public class AppIdCreatedEvent {

    public String id;

    public AppIdCreatedEvent(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
