/*
 * A Timber tree that drops every log call, so Timber.v output is discarded.
 */
package com.lordevik.screenoff;

import timber.log.Timber;

class ReleaseTree extends Timber.Tree {

    @Override
    protected void log(int priority, String tag, String message, Throwable t) {
        /*
        DO NOTHING
        */
    }
}
