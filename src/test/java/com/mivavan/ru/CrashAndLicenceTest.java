/*
 * Tests the crash handler and the licence check. For a crash, the default uncaught-exception
 * handler logs a report that carries the language setting. It then schedules a restart of
 * AppManager only when no crash happened within the last hour, and always ends the process with
 * status 0. A SecurityManager turns System.exit into an exception, so the test can go on. The
 * licence test checks that starting AppManager asks for a licence check and that checkLicence
 * stays false before and after a rejection.
 */
package com.mivavan.ru;

import static com.mivavan.ru.TestHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.belrolia.free.R;
import com.mivavan.common.utils.LicenseUtil;
import com.mivavan.ru.util.FabricHelper;
import com.mivavan.ru.util.PrefUtils;
import com.mivavan.ru.util.Util;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;

import java.lang.reflect.Field;
import java.security.Permission;

@RunWith(RobolectricTestRunner.class)
public class CrashAndLicenceTest {

    @Before
    public void setUp() throws Exception {
        newProcess();
    }

    @Test
    public void crashIsReportedWithLanguageAndRestartsOnlyAfterAnHour() throws Exception {
        // FabricHelper keeps the first process's context: start the application as a new process does.
        Field instance = FabricHelper.class.getDeclaredField("ourInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        // Running onCreate again on the reset singleton installs the handler that
        // getDefaultUncaughtExceptionHandler returns below.
        app().onCreate();
        PrefUtils.setString(app(), "language", "de");
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        SecurityManager previous = System.getSecurityManager();
        // The handler ends the process last; refusing the exit keeps this JVM.
        System.setSecurityManager(new SecurityManager() {
            // Every other permission is allowed, including the finally block putting the old
            // manager back.
            public void checkPermission(Permission perm) {
            }

            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        RuntimeException crash = new RuntimeException("crash");
        try {
            // First crash: it is logged under the CrashReport tag with the same throwable, an
            // alarm restarts AppManager, the crash time is stored within the last minute, and the
            // process is killed.
            exits(handler, crash);
            ShadowLog.LogItem report = ShadowLog.getLogsForTag("CrashReport").get(0);
            assertSame(crash, report.throwable);
            assertTrue(report.msg, report.msg.contains("Language= de"));
            Intent restart = shadowOf(alarms.getNextScheduledAlarm().operation).getSavedIntent();
            assertEquals(AppManager.class.getName(), restart.getComponent().getClassName());
            long last = PrefUtils.getLong(app(), "last_crash_timestamp", 0);
            assertTrue(System.currentTimeMillis() - last < 60000);
            assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
            // The second crash comes within the hour of the first, so no new alarm is scheduled.
            exits(handler, crash);
            assertNull(alarms.getNextScheduledAlarm());
            // the restart bookkeeping fails: the process still ends
            PrefUtils.setString(app(), "last_crash_timestamp", "unreadable");
            // Storing a string under the timestamp key makes reading it as a long fail, and the
            // handler still exits with status 0.
            exits(handler, crash);
        } finally {
            System.setSecurityManager(previous);
        }
    }

    /**
     * Passes only if the handler ends by calling System.exit(0). Returning normally fails the
     * test, and any other status fails the assertion.
     */
    static void exits(Thread.UncaughtExceptionHandler handler, Throwable crash) {
        try {
            handler.uncaughtException(Thread.currentThread(), crash);
            fail("the process goes on");
        } catch (SecurityException exit) {
            assertEquals("exit 0", exit.getMessage());
        }
    }

    @Test
    public void licenceRefusedWithoutStatusAndAfterRejection() throws Exception {
        Robolectric.buildActivity(AppManager.class).setup();
        waitFor(() -> AppLoader.get(app()).isAppLoaded());
        // The first broadcast that starting AppManager sends is the licence-check action.
        assertEquals(app().getString(R.string.action_check_license),
                shadowOf(app()).getBroadcastIntents().get(0).getAction());
        // Nothing has recorded a status yet, so checkLicence is false.
        assertFalse(Util.checkLicence(app()));
        app().sendBroadcast(new Intent(app().getString(R.string.action_reject_license)));
        // The rejection broadcast is only handled once the main looper idles.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(LicenseUtil.isInvalidLicenseStatus(app(), Util.LICENSE_TYPE));
        // A rejected status is recorded as invalid and checkLicence stays false.
        assertFalse(Util.checkLicence(app()));
    }
}
