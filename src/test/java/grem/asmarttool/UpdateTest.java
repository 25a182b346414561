/*
 * Drives UpdateService and update_activity under Robolectric against a local HTTP server from
 * UpdateServer, which serves last_ver.txt and an apk out of a temporary folder. Each test calls
 * start to aim the service's versionUrl at that server and start it with an action. It then uses
 * until to pump the main looper while it waits for a started activity, a foreground notification
 * or a dialog. The two download tests share download and differ only in what the package manager
 * reports about the downloaded file.
 */
package grem.asmarttool;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import com.sun.net.httpserver.HttpServer;
import grem.asmarttool.stubs.UpdateServer;
import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Random;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

/** J48: UpdateService and update_activity against the stand-in update server (stubs/UpdateServer). */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest
{
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	Application app = RuntimeEnvironment.getApplication();
	HttpServer server;
	ServiceController<UpdateService> svc;

	/**
	 * Runs after each test: stops the server with no delay and clears the security manager.
	 */
	@After public void stop() { if(server != null) server.stop(0); System.setSecurityManager(null); }

	/** Starts UpdateService with action; the stub serves last_ver.txt = ver + "-<apk url>" (ver null: nothing listens). */
	void start(String action, String ver) throws Exception
	{
		NoExit.install();
		String base;
		if(ver == null){
			// Binding port 0 picks a free port, and closing the socket leaves nothing listening
			// there, which gives the unreachable-server case.
			try(ServerSocket s = new ServerSocket(0)){ base = "http://127.0.0.1:" + s.getLocalPort() + "/"; }
		}else{
			server = UpdateServer.start(tmp.getRoot(), 0);
			base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
			Files.write(tmp.newFile("last_ver.txt").toPath(), (ver + "-" + base + "ast.apk").getBytes());
		}
		svc = Robolectric.buildService(UpdateService.class, new Intent(action)).create();
		// Set after create but before startCommand, so the check goes to the local server.
		svc.get().versionUrl = base + "last_ver.txt";
		svc.startCommand(0, 1);
	}

	/** Runs the main looper (the service's own exit is refused) until cond holds, 10 s at most. */
	void until(BooleanSupplier cond) throws Exception
	{
		// Polls every 5 ms after 20 ms of looper time, and fails the assertion once 10 s have
		// passed.
		for(long end = System.currentTimeMillis() + 10000; !cond.getAsBoolean(); Thread.sleep(5)){
			assertTrue(System.currentTimeMillis() < end);
			try{ shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); }catch(NoExit.ExitException e){}
		}
	}

	Intent started(String action) throws Exception
	{
		// A one-element array, because the lambda cannot assign a local variable.
		Intent[] i = {null};
		// Started activities with another action are taken off the queue and dropped.
		until(() -> (i[0] = shadowOf(app).getNextStartedActivity()) != null && action.equals(i[0].getAction()));
		return i[0];
	}

	File downloaded()
	{
		return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "ast_tmp.apk");
	}

	/** A newer version is notified; its notification and the download dialog's button download the server's apk. */
	byte[] download() throws Exception
	{
		// Seeded with 1, so the apk content is the same on every run; it is later compared byte
		// for byte with the download.
		byte[] apk = new byte[70000];
		new Random(1).nextBytes(apk);
		Files.write(tmp.newFile("ast.apk").toPath(), apk);
		// Version "2" is newer, since sameVersionIsTheLatest shows that "1" is reported as the
		// latest.
		start("CHK_UPDATE_AUTO", "2");
		until(() -> shadowOf(svc.get()).getLastForegroundNotification() != null);
		Notification note = shadowOf(svc.get()).getLastForegroundNotification();
		assertEquals(app.getString(R.string.strUpdateAvailable), shadowOf(note).getContentText());
		note.contentIntent.send();
		// Sending the pending intent only queues a service start, so the test hands that intent to
		// the controller itself as start id 2.
		svc.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
		update_activity a = Robolectric.buildActivity(update_activity.class, started("SHOW_DOWNLOAD_REQUEST")).setup().get();
		until(() -> a.downloadDialog != null);
		a.downloadDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The dialog's positive button queues another service start; running it as start id 3
		// performs the download.
		svc.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 3);
		return apk;
	}

	@Test
	public void newerVersionIsNotifiedDownloadedAndInstalled() throws Exception
	{
		// The package manager reads the download as this app's package, signed with the app's own certificate.
		Signature[] own = {new Signature(new byte[]{1, 2, 3})};
		// The installed package and the downloaded archive get the same signatures, so the
		// service's signature check passes.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures = own;
		PackageInfo archive = new PackageInfo();
		archive.packageName = app.getPackageName();
		archive.signatures = own;
		shadowOf(app.getPackageManager()).setPackageArchiveInfo(downloaded().getPath(), archive);
		byte[] apk = download();
		Intent install = started(Intent.ACTION_VIEW);
		assertEquals(Uri.fromFile(downloaded()), install.getData());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertArrayEquals(apk, Files.readAllBytes(downloaded().toPath()));
	}

	@Test
	public void downloadThatIsNotThePackageSignedAsTheAppIsNotInstalled() throws Exception
	{
		// No archive info is registered here, so the downloaded file does not read as this package
		// signed as the app.
		download();
		assertEquals("The downloaded package is not signed as this app", started("SHOW_MESSAGE").getStringExtra("mes"));
		// Drains every remaining started activity to show that no install view was launched.
		for(Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) assertNotEquals(Intent.ACTION_VIEW, i.getAction());
	}

	@Test
	public void malformedVersionFileIsReported() throws Exception
	{
		start("CHK_UPDATE_MANUAL", "x");
		// "x" cannot be parsed as a version, and the message carries the exception's simple class
		// name.
		assertEquals("NumberFormatException", started("SHOW_MESSAGE").getStringExtra("mes"));
	}

	@Test
	public void sameVersionIsTheLatest() throws Exception
	{
		start("CHK_UPDATE_MANUAL", "1");
		Robolectric.buildActivity(update_activity.class, started("SHOW_MESSAGE")).setup();
		// update_activity turns SHOW_MESSAGE into an alert dialog.
		until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals(app.getString(R.string.strThisLastVersion), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	@Test
	public void unreachableServerIsReported() throws Exception
	{
		start("CHK_UPDATE_MANUAL", null);
		assertEquals(app.getString(R.string.strWebAddressNotAvailable), started("SHOW_MESSAGE").getStringExtra("mes"));
	}
}
