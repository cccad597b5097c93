/*
 * Carries an Android Bundle whose contents are not read here; the same reference is returned by
 * getBundle.
 */
package com.peldavia.common.events;

import android.os.Bundle;

public class BackupsListUpdatedEvent {

    public Bundle bundle;

    public BackupsListUpdatedEvent(Bundle bundle) {
        this.bundle = bundle;
    }

    public Bundle getBundle() {
        return bundle;
    }
}
