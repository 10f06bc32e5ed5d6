/*
 * Checks WebApi's status and notice calls against a NoticeServer started on port 9000 in each
 * test, and checks the results when no server answers. Each test fills its own NetworkResult
 * objects and asserts on them after the calls. The @After hook stops whichever server is still
 * running, so a test that fails midway leaves the port free.
 */
package com.lanvolio.unixbased.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanvolio.unixbased.AppRunner;
import com.lanvolio.unixbased.net.NetworkConnection.NetworkResult;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.Arrays;

import stubs.notice.NoticeServer;

/** The notice server's status and notice, asked of the stand-in (stubs/notice) on the URL's port. */
@RunWith(AppRunner.class)
public class WebApiTest {
    private NoticeServer server;

    @After
    public void stopServer() {
        if (server != null) server.stop();
    }

    @Test
    public void serverStatusOkIsUpAndNgIsDown() throws Exception {
        NetworkResult ok = new NetworkResult(), ng = new NetworkResult();
        server = NoticeServer.start(9000, "OK", 0, "", 0);
        assertTrue(WebApi.getServerStatus(ok));
        // The first server is stopped before the next one starts on the same port.
        server.stop();
        server = NoticeServer.start(9000, "ng", 0, "", 0);
        // getServerStatus returns true for both answers; only the result fields tell OK from ng.
        assertTrue(WebApi.getServerStatus(ng));

        assertEquals(Arrays.asList(true, 0, "OK"), Arrays.asList(ok.success, ok.resultCode, ok.message));
        assertEquals(Arrays.asList(false, -1, "ng"), Arrays.asList(ng.success, ng.resultCode, ng.message));
    }

    @Test
    public void noticeIsShownUntilItsValidDate() throws Exception {
        // In seconds, to match the valid-until values handed to the server.
        long now = System.currentTimeMillis() / 1000;
        NetworkResult valid = new NetworkResult(), expired = new NetworkResult();
        // Valid for an hour from now.
        server = NoticeServer.start(9000, "OK", 7, "Maintenance tonight<br>01:00-02:00", now + 3600);
        assertTrue(WebApi.getServerNotification(valid));
        server.stop();
        // Ended a minute ago.
        server = NoticeServer.start(9000, "OK", 6, "Old notice", now - 60);
        assertTrue(WebApi.getServerNotification(expired));

        // The <br> in the notice comes back as a newline.
        assertEquals(Arrays.asList(true, 7, "Maintenance tonight\n01:00-02:00"), Arrays.asList(valid.success, valid.resultCode, valid.message));
        // The expired notice still carries its code, 6, but success is false.
        assertEquals(Arrays.asList(false, 6), Arrays.asList(expired.success, expired.resultCode));
    }

    @Test
    public void noServerMeansNoStatusAndNoNotice() {
        NetworkResult status = new NetworkResult(), notice = new NetworkResult();
        assertFalse(WebApi.getServerStatus(status));
        assertFalse(WebApi.getServerNotification(notice));
        // Neither result is marked a success when nothing answers.
        assertFalse(status.success || notice.success);
        assertEquals(54798, status.responseCode);   // NetworkConnection's code for a failed connection
    }
}
