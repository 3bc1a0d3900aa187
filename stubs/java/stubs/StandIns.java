/*
 * Starts the stand-in servers of stubs/ in this process: the app's REST backend (port 8301),
 * Authy (8302) and PayU (8303). The launcher and the tests call it.
 */
package stubs;

import android.content.Context;

import stubs.authy.AuthyServer;
import stubs.backend.BackendServer;
import stubs.payu.PayUServer;

public class StandIns {

    private static boolean started = false;

    /**
     * Starts the servers once. Every call hands the backend the given context, through which it
     * delivers pushes to the app.
     */
    public static synchronized void start(Context appContext) {
        BackendServer.start(appContext, 8301);
        if (started) {
            return;
        }
        AuthyServer.start();
        PayUServer.start();
        started = true;
    }
}
