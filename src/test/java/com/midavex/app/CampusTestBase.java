package com.midavex.app;

import campus.CampusServer;

import org.junit.After;
import org.junit.Before;

/** Tests of the jobs that talk to the campus: the stand-in runs on 127.0.0.1 for each test. */
abstract class CampusTestBase {

    protected CampusServer server;
    protected String base;

    @Before
    public void startCampus() throws Exception {
        Host.startFirebase();
        server = Host.campus("");
        base = server.start();
    }

    @After
    public void stopCampus() {
        server.stop();
    }
}
