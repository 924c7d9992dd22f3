package com.calrivik.loggerlink;

import static com.calrivik.loggerlink.Driver.*;

import com.calrivik.standin.StandInLogger;

import org.junit.After;

/** Base of the tests that connect to a stand-in datalogger, added to the app as the logger "Site". */
abstract class ConnectedTest {
    StandInLogger logger;
    LoggerListActivity list;

    @After
    public void tearDown() {
        Station.getInstance().disconnect();
        if (logger != null) logger.close();
    }

    MainConnectedActivity connectTo(String... options) throws Exception {
        logger = standIn(options);
        list = startApp();
        ConnectTest.addFor(list, logger, "Site", "", "", "");
        return connect(list, 0);
    }
}
