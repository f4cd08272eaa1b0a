/*
 * Robolectric tests of the profile tab in MainActivity and of the services behind it: staff fields
 * edited through dialogs, the avatar pick and upload, the work status switch with location reports
 * and its repeating alarm, push alias binding with notifications, and the update download with its
 * signature check. Each test starts the backend and signs in, and openProfile builds MainActivity,
 * opens the tab and waits until the status text for s1 has loaded. Results are checked in the
 * backend's staff record through staff(), in the session's stored user, in toasts and in the
 * shadows of system services. locateAt must run before any code that reads the fix or the
 * geocoder.
 */
package cn.raltalin.skp;

import static cn.raltalin.skp.TestSupport.content;
import static cn.raltalin.skp.TestSupport.lastMaterialDialog;
import static cn.raltalin.skp.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.widget.TextView;

import cn.raltalin.skp.fragment.ProfileFragment;
import cn.raltalin.skp.helper.UpdateService;
import cn.raltalin.skp.helper.location.LocationService;
import cn.raltalin.skp.model.ModStaff;
import cn.raltalin.skp.sdk.network.SessionManager;
import cn.raltalin.skp.sdk.util.SharedData;
import cn.raltalin.skp.stub.Backend;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.baidu.location.LocationClient;
import com.google.gson.JsonObject;
import com.igexin.sdk.PushManager;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    /**
     * Application used for system services, permission grants and broadcasts.
     */
    Application app;
    /**
     * Set by openProfile; the tests that use it call openProfile first.
     */
    MainActivity main;
    ProfileFragment profile;

    @Before
    public void setUp() throws Exception {
        TestSupport.startBackend();
        app = RuntimeEnvironment.getApplication();
        TestSupport.signIn();
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.afterEach();
    }

    /** Opens the profile tab and waits for the work status (s1 is seeded REST). */
    void openProfile() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.main_layout_profile).performClick();
        // Waiting on the status text makes sure the staff data has loaded before any row is
        // tapped.
        TestSupport.idleUntil(() -> text(main, R.id.text_status).equals("暂不接单"));
        // The fragment is hosted in the main content layout and found through the platform
        // FragmentManager.
        profile = (ProfileFragment) main.getFragmentManager().findFragmentById(R.id.main_layout_content);
    }

    /**
     * User info rows carry their position as an Integer tag; in these tests 0 is the avatar, 1
     * phone, 2 name, 3 sex and 4 birthday.
     */
    void clickRow(int position) {
        main.findViewById(R.id.profile_layout_user_info).findViewWithTag(position).performClick();
    }

    /**
     * Only the latest toast is checked, so a test that waits for the same text twice resets
     * ShadowToast in between.
     */
    void waitForToast(String text) {
        TestSupport.idleUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    JsonObject staff() {
        // Reads s1's staff record straight from the backend, so a check sees what was saved.
        return TestSupport.backend().get("staff", "s1");
    }

    /**
     * Grants both location permissions, sets the GPS last known location stamped with the current
     * time, and makes the app's geocoder answer with a single address line.
     */
    void locateAt(double latitude, double longitude, String address) {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
        Address a = new Address(Locale.CHINA);
        a.setAddressLine(0, address);
        shadowOf(LocationClient.getGeocoder(app)).setFromLocation(Collections.singletonList(a));
    }

    @Test
    public void nameSexAndBirthdaySavedThroughTheirDialogs() {
        openProfile();
        // Row 6 shows three names, one per line, in its second child.
        assertEquals("阳光花园·一期\n阳光花园·二期\n滨江大厦", ((TextView) ((android.view.ViewGroup)
                main.findViewById(R.id.profile_layout_user_info).findViewWithTag(6)).getChildAt(1)).getText().toString());

        clickRow(2);
        MaterialDialog name = lastMaterialDialog();
        name.getInputEditText().setText("");
        // An empty name disables the confirm button, so no empty name can be sent.
        assertFalse(name.getActionButton(DialogAction.POSITIVE).isEnabled());
        name.getInputEditText().setText("张伟伟");
        name.getActionButton(DialogAction.POSITIVE).performClick();
        waitForToast("信息已经修改");
        assertEquals("张伟伟", Backend.str(staff(), "name"));
        // The session's stored user changes too, not only the backend.
        assertEquals("张伟伟", ((ModStaff) SessionManager.getModUser(ModStaff.getTypeToken())).getName());

        clickRow(3);
        MaterialDialog sex = lastMaterialDialog();
        // The sex dialog opens on the current value, index 0; choosing index 1 saves as SF.
        assertEquals(0, sex.getSelectedIndex());
        sex.setSelectedIndex(1);
        // Reset so the wait below sees a new toast and not the one left by the name change.
        ShadowToast.reset();
        sex.getActionButton(DialogAction.POSITIVE).performClick();
        waitForToast("信息已经修改");
        assertEquals("SF", Backend.str(staff(), "sex"));

        clickRow(4);
        // The date picker is added as a fragment, so the main looper is idled before it is looked
        // up by tag.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        DatePickerDialog picker = (DatePickerDialog) main.getFragmentManager().findFragmentByTag("DatePicker");
        assertEquals(1988, picker.getSelectedDay().getYear());
        // The month argument counts from 0, so 1990, 4, 20 is saved as 1990-05-20 at UTC midnight.
        picker.onDayOfMonthSelected(1990, 4, 20);
        ShadowToast.reset();
        picker.getDialog().findViewById(R.id.mdtp_ok).performClick();
        waitForToast("信息已经修改");
        assertEquals("1990-05-20T00:00:00.000Z", Backend.str(staff(), "birthday"));
    }

    @Test
    public void phoneChangeIsTheNewLoginIdAndATakenOneIsRefused() {
        openProfile();
        clickRow(1);
        MaterialDialog phone = lastMaterialDialog();
        // This number is already held by another staff record, so the save is refused.
        phone.getInputEditText().setText("13800138001");
        phone.getActionButton(DialogAction.POSITIVE).performClick();
        // The refusal is a dialog, not a toast, so the wait is for a dialog other than the phone
        // one.
        TestSupport.idleUntil(() -> lastMaterialDialog() != phone);
        assertEquals("该手机号已被使用", content(lastMaterialDialog()));

        // A second try with a free number goes through and becomes the stored phone.
        clickRow(1);
        lastMaterialDialog().getInputEditText().setText("13900139000");
        lastMaterialDialog().getActionButton(DialogAction.POSITIVE).performClick();
        waitForToast("信息已经修改");
        assertEquals("13900139000", Backend.str(staff(), "phone"));
    }

    @Test
    public void avatarPickedShrunkUploadedAndSaved() throws Exception {
        openProfile();
        clickRow(0);
        // peek leaves the request in the shadow's list for receiveResult below to match.
        Intent pick = shadowOf(main).peekNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());

        File picked = new File(app.getCacheDir(), "picked.jpg");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            out.write(Backend.picture(3));
        }
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        // The checks below run only once the change toast shows.
        waitForToast("头像已经修改");

        String photo = Backend.str(staff(), "photo");
        assertEquals("image/jpeg", Backend.str(TestSupport.backend().get("file", photo), "type"));
        // The staff photo field holds the uploaded file's id, and the session user carries the
        // same id.
        assertEquals(photo, ((ModStaff) SessionManager.getModUser(ModStaff.getTypeToken())).getPhoto());
    }

    @Test
    public void workStatusSwitchReportsAndSchedulesThenStops() {
        // Location is seeded before the tab opens, so the first online report has a fix and an
        // address.
        locateAt(30.27, 120.15, "浙江省杭州市西湖区文三路100号");
        openProfile();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

        // Switching on stores on, starts LocationService, sets WORK in the backend and sends one
        // online report.
        main.findViewById(R.id.profile_layout_check_in).performClick();
        assertEquals("on", SharedData.getInstance().get(Constants.STATUS_STORE_KEY));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(LocationService.class.getName(), started.getComponent().getClassName());
        TestSupport.idleUntil(() -> text(main, R.id.text_status).equals("正在接单"));
        assertEquals("WORK", Backend.str(staff(), "work_status"));
        TestSupport.idleUntil(() -> TestSupport.backend().all("location").size() == 1);
        JsonObject online = TestSupport.backend().all("location").get(0);
        assertEquals("online", Backend.str(online, "type"));
        assertEquals("s1", Backend.str(online, "engineerId"));
        assertEquals("浙江省杭州市西湖区文三路100号", Backend.str(online, "address"));
        assertEquals(30.27, online.get("latitude").getAsDouble(), 1e-9);

        // The shadow only records the start request, so the service is built from that intent by
        // hand to run its start command.
        ServiceController<LocationService> service = Robolectric.buildService(LocationService.class, started).create();
        service.startCommand(0, 1);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        // A repeating interval of 30 minutes, 30 × 60 × 1000 = 1800000 ms.
        assertEquals(30 * 60 * 1000, alarm.getIntervalMs());
        // Firing the alarm makes the service send a second location report.
        alarms.fireAlarm(alarm);
        TestSupport.idleUntil(() -> TestSupport.backend().all("location").size() == 2);

        // Switching off stores off, stops the service, cancels the alarm, sets REST and sends a
        // third, offline report.
        main.findViewById(R.id.profile_layout_check_in).performClick();
        assertEquals("off", SharedData.getInstance().get(Constants.STATUS_STORE_KEY));
        assertEquals(LocationService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        TestSupport.idleUntil(() -> text(main, R.id.text_status).equals("暂不接单"));
        assertEquals("REST", Backend.str(staff(), "work_status"));
        TestSupport.idleUntil(() -> TestSupport.backend().all("location").size() == 3);
        assertEquals("offline", Backend.str(TestSupport.backend().all("location").get(2), "type"));

        // Cleared so the check below sees only a start made by destroy; after a stop by the
        // switch, destroy must not start the service again.
        shadowOf(app).clearStartedServices();
        service.destroy();
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void serviceRestartedWhenOnAndWhenKilledWithoutStop() {
        // With on already stored before the tab opens, opening it starts the service.
        SharedData.getInstance().push(Constants.STATUS_STORE_KEY, "on");
        openProfile();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(LocationService.class.getName(), started.getComponent().getClassName());

        // Destroyed without the switch stopping it, the service is started again.
        Robolectric.buildService(LocationService.class, started).create().startCommand(0, 1).destroy();
        assertEquals(LocationService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void addressShownOrLocationFailure() {
        openProfile();
        // No location is seeded yet, so the address row shows the failure text.
        TestSupport.idleUntil(() -> text(main, R.id.current_address).equals("定位失败"));

        locateAt(30.27, 120.15, "浙江省杭州市西湖区文三路100号");
        // Switching tabs away and back reads the location again, now that it is seeded.
        main.findViewById(R.id.main_layout_list).performClick();
        main.findViewById(R.id.main_layout_profile).performClick();
        TestSupport.idleUntil(() -> text(main, R.id.current_address).equals("浙江省杭州市西湖区文三路100号"));
    }

    @Test
    public void clientIdBindsTheAliasOnceAndAPayloadNotifies() throws Exception {
        PushManager.getInstance().unBindAlias(app, "s1", true);
        // Unbinding first and setting the flag makes the main screen bind alias s1 once its client
        // id arrives, then clear the flag.
        SharedData.getInstance().push(Constants.PUSH_NEED_BIND_ALIAS, true);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.idleUntil(() -> "s1".equals(PushManager.getInstance().getAlias()));
        assertFalse(SharedData.getInstance().getBoolean(Constants.PUSH_NEED_BIND_ALIAS));

        PushManager.getInstance().unBindAlias(app, "s1", true);
        // With the flag cleared, a new client id from initialize binds nothing, so the alias stays
        // null.
        PushManager.getInstance().initialize(app);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull(PushManager.getInstance().getAlias());

        // The broadcast goes to the app's package with the action extra 10001 and a UTF-8 JSON
        // payload, and must post exactly one notification with the payload's title and text.
        Intent push = new Intent("com.igexin.sdk.action.cn.raltalin.skp").setPackage(app.getPackageName())
                .putExtra("action", 10001)
                .putExtra("payload", "{\"title\":\"新工单\",\"text\":\"阳光花园一期1栋 漏水\"}".getBytes("UTF-8"));
        app.sendBroadcast(push);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        TestSupport.idleUntil(() -> shadowOf(nm).size() == 1);
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("新工单", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("阳光花园一期1栋 漏水", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Tapping the notification opens MainActivity.
        assertEquals(MainActivity.class.getName(),
                shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void updateDownloadedAndInstalledOnlyWhenSignedLikeTheApp() {
        DownloadManager dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        // The app's own signature is set to one value; the first download is signed with another
        // and the second with the same one.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[]{new Signature("0a0b0c")};

        Signature[][] signed = {{new Signature("0d0e0f")}, {new Signature("0a0b0c")}};
        // Two rounds, versions 1.0 and 1.1; only the second, signed like the app, may start an
        // installer.
        for (int i = 0; i < 2; i++) {
            ServiceController<UpdateService> service = Robolectric.buildService(UpdateService.class,
                    new Intent().putExtra("url", "http://localhost:8080/static/skp.apk").putExtra("version", "1." + i))
                    .create().startCommand(0, 1);
            // Each round adds one download request, so the count is the round index plus 1.
            assertEquals(i + 1, shadowOf(dm).getRequestCount());
            android.database.Cursor downloads = dm.query(new DownloadManager.Query());
            // The cursor walks every download and keeps the last id, which is this round's
            // request.
            long id = 0;
            while (downloads.moveToNext()) id = downloads.getLong(downloads.getColumnIndex(DownloadManager.COLUMN_ID));
            DownloadManager.Request request = shadowOf(dm).getRequest(id);
            assertEquals("http://localhost:8080/static/skp.apk", shadowOf(request).getUri().toString());
            String path = shadowOf(request).getDestination().getPath();
            // The file name carries the version, e.g. WeiPai_v1.1.apk in the second round.
            assertTrue(path, path.endsWith("WeiPai_v1." + i + ".apk"));

            PackageInfo archive = new PackageInfo();
            archive.packageName = app.getPackageName();
            archive.signatures = signed[i];
            // Archive info is set at that path so the service can read the downloaded file's
            // package and signatures.
            shadowOf(app.getPackageManager()).setPackageArchiveInfo(path, archive);
            shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
            // The completion broadcast names the download id; in both rounds the service then
            // stops itself.
            app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
            shadowOf(android.os.Looper.getMainLooper()).idle();
            assertTrue(shadowOf(service.get()).isStoppedBySelf());

            Intent installer = shadowOf(app).getNextStartedActivity();
            // A signature that differs from the app's starts no installer.
            if (i == 0) {
                assertNull(installer);
            } else {
                assertEquals(Intent.ACTION_VIEW, installer.getAction());
                assertEquals("application/vnd.android.package-archive", installer.getType());
                assertEquals(path, installer.getData().getPath());
            }
            service.destroy();
        }

        // killed by the system, it is not restarted without the intent that names its download
        UpdateService killed = Robolectric.buildService(UpdateService.class).create().get();
        // START_NOT_STICKY means the system does not restart it with a null intent after killing
        // it.
        assertEquals(Service.START_NOT_STICKY, killed.onStartCommand(new Intent()
                .putExtra("url", "http://localhost:8080/static/skp.apk").putExtra("version", "1.2"), 0, 3));
    }
}
