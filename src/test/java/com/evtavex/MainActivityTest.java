/*
 * Robolectric tests drive MainActivity's search: type a device ID, click search, idle the main
 * looper, then check the list rows, the field text and toasts. useDeviceService points the JVM's
 * http.proxyHost and http.proxyPort at a local server for device queries, and start also makes
 * AsyncTask run inline. RefreshableViewTest reuses start, listed and B2002.
 */
package com.evtavex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.net.ServerSocket;
import java.util.Map;
import java.util.concurrent.Executor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import stubs.DeviceService;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	MainActivity activity;

	// the stand-in started by hand on -DdeviceService.port, else one started here
	static void useDeviceService() throws Exception {
		// An existing proxy port means an earlier call or a -D option has already done the setup,
		// so the local server is started at most once per JVM, even across both test classes.
		if (System.getProperty("http.proxyPort") == null) {
			String port = System.getProperty("deviceService.port");
			if (port == null) {
				port = String.valueOf(freePort());
				DeviceService.main(new String[] { port });
			}
			System.setProperty("http.proxyHost", "127.0.0.1");
			System.setProperty("http.proxyPort", port);
		}
	}

	/**
	 * Binding port 0 lets the system choose a free port; the socket is closed at once and only the
	 * number is kept.
	 */
	static int freePort() throws Exception {
		ServerSocket socket = new ServerSocket(0);
		socket.close();
		return socket.getLocalPort();
	}

	// AsyncTasks work at once; idling the main looper ends them
	static MainActivity start() throws Exception {
		useDeviceService();
		ShadowPausedAsyncTask.overrideExecutor(new Executor() {
			@Override
			public void execute(Runnable command) {
				command.run();
			}
		});
		return Robolectric.setupActivity(MainActivity.class);
	}

	/**
	 * Each adapter row is a map whose "title" and "info" values become "title=info;", so an empty
	 * list yields "".
	 */
	static String listed(MainActivity activity) {
		ListView list = activity.findViewById(R.id.list_view);
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Map<?, ?> row = (Map<?, ?>) list.getAdapter().getItem(i);
			s.append(row.get("title")).append('=').append(row.get("info")).append(';');
		}
		return s.toString();
	}

	/**
	 * The version and type values contain <, > and &, which the local service sends escaped, so
	 * matching them checks that the app decodes XML entities.
	 */
	static final String B2002 = "通道数=16;MAC地址=00:1A:2B:3C:4D:02;最后在线=2026-12-14 21:05:12;手机端口=9001;"
			+ "网络地址=10.0.0.20;网络端口=8001;版本=V4.0 <beta>;类型=NVR & DVR;";

	@Before
	public void setUp() throws Exception {
		activity = start();
	}

	void search(String id) {
		((EditText) activity.findViewById(R.id.deviceid)).setText(id);
		activity.findViewById(R.id.btnSearch).performClick();
		// Idling runs what the finished task posted to the main looper before the asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void startsWithFieldButtonAndEmptyList() {
		assertEquals("请输入设备ID", ((EditText) activity.findViewById(R.id.deviceid)).getHint().toString());
		assertEquals("搜索", ((TextView) activity.findViewById(R.id.btnSearch)).getText().toString());
		assertEquals(0, ((ListView) activity.findViewById(R.id.list_view)).getAdapter().getCount());
	}

	@Test
	public void searchListsShownFieldsOfKnownDevice() {
		search("B2002");
		assertEquals(B2002, listed(activity));
		// Any dialog shown during the search has been closed by the time results are listed.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void searchForUnknownDeviceEmptiesListAndSaysSo() {
		// A known device is searched first, so the empty list shows that the failed search cleared
		// earlier rows.
		search("B2002");
		search("Z9999");
		assertEquals("", listed(activity));
		assertEquals("没有找到该设备", ((EditText) activity.findViewById(R.id.deviceid)).getText().toString());
		assertEquals("没有找到该设备", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void searchWithNoServiceToastsConnectionFailed() throws Exception {
		String port = System.getProperty("http.proxyPort");
		// Nothing listens on a freshly freed port, so the connection fails. The finally block
		// restores the shared property for later tests in the same JVM.
		System.setProperty("http.proxyPort", String.valueOf(freePort()));
		try {
			search("B2002");
		} finally {
			System.setProperty("http.proxyPort", port);
		}
		assertEquals("连接服务器失败", ShadowToast.getTextOfLatestToast());
	}
}
