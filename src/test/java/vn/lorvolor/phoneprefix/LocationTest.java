/*
 * Robolectric tests for the location tab: reading coordinates out of typed text and map links,
 * following a redirecting link, looking a place name up through the stub geocoder, and turning the
 * mock position on and off. setUp opens the tab and finds the search, latitude and longitude boxes
 * by their hints; map() reads the URL the map view last loaded, whose "#map=zoom/lat/lon" suffix
 * the assertions check. mockLocationApp sets whether the app is the chosen mock location app, and
 * fix builds last-known or simulated positions with a chosen time.
 */
package vn.lorvolor.phoneprefix;

import android.Manifest;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationManager;
import android.os.Process;
import android.provider.Settings;
import android.widget.EditText;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LocationTest {
    private MainActivity activity;
    private EditText search;
    private EditText latitude;
    private EditText longitude;

    @Before
    public void setUp() throws Exception {
        Screen.servers(Screen.NO_SERVER);
        // Set before Screen.start(), so the activity sees it from the start; the place-name tests
        // rely on what Screen.stub() answers.
        System.setProperty("phoneprefix.geocoder", Screen.stub());
        activity = Screen.start();
        Screen.click(activity, "VỊ TRÍ");
        search = Screen.find(activity, "Địa điểm, tọa độ hoặc link bản đồ");
        latitude = Screen.find(activity, "Vĩ độ");
        longitude = Screen.find(activity, "Kinh độ");
    }

    private String map() {
        // E.g. a link found at 21.0285, 105.8542 loads a URL ending in
        // #map=16/21.028500/105.854200; place names and mock or real positions use zoom 15.
        return shadowOf(activity.mapView).getLastLoadedUrl();
    }

    // Whether the user chose this app as the mock location app in developer options.
    private void mockLocationApp(int mode) {
        // MODE_ALLOWED means the app is the chosen mock location app; MODE_ERRORED means it is
        // not, and the app then shows its setup dialog instead.
        shadowOf(activity.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MOCK_LOCATION, Process.myUid(), activity.getPackageName(), mode);
    }

    private static Location fix(String provider, double lat, double lon, long time) {
        Location location = new Location(provider);
        location.setLatitude(lat);
        location.setLongitude(lon);
        // The time lets a test give two providers different ages so that the newer fix can be told
        // apart.
        location.setTime(time);
        return location;
    }

    @Test
    public void coordinatesInTheSearchBoxFillTheBoxesAndMoveTheMap() {
        // The @lat,lon,zoom form fills both boxes to six decimals, and the map zooms to 16 rather
        // than the link's 15z.
        search.setText("https://www.google.com/maps/@21.0285,105.8542,15z");
        Screen.click(activity, "TÌM");
        assertEquals("21.028500", latitude.getText().toString());
        assertEquals("105.854200", longitude.getText().toString());
        assertTrue(map(), map().endsWith("#map=16/21.028500/105.854200"));
        assertEquals("Đã tìm từ link: 21.028500, 105.854200", activity.mapHintView.getText().toString());
    }

    @Test
    public void coordinatesAreReadFromEachLinkFormOnlyWithinRange() {
        // Each form yields 21.0285, 105.8542: a plain pair, a q= parameter and a !3d/!4d pair; the
        // !3d/!4d pair wins over an earlier @ pair, and in the last text 121.5 is out of range, so
        // the next valid pair is used.
        for (String text : new String[]{"21.0285, 105.8542", "maps?q=21.0285,105.8542", "!3d21.0285!4d105.8542",
                "@10.5,20.5,15z/data=!3d21.0285!4d105.8542", "121.5, 10.5 or 21.0285,105.8542"}) {
            assertArrayEquals(text, new double[]{21.0285, 105.8542}, MainActivity.extractCoordinates(text), 0.0);
        }
        // A latitude of 91.5 is past 90, so the result is null; text without a pair and null input
        // also give null rather than throwing.
        assertNull(MainActivity.extractCoordinates("91.5, 10.5"));
        assertNull(MainActivity.extractCoordinates("Hồ Gươm"));
        assertNull(MainActivity.extractCoordinates(null));
    }

    @Test
    public void aLinkThatRedirectsToCoordinatesIsFollowed() throws Exception {
        // Port 0 picks a free port; /short answers 302 with a Location path holding
        // @21.0285,105.8542 and every other path answers 200, so the coordinates can only come
        // from following the redirect.
        HttpServer pages = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        pages.createContext("/", exchange -> {
            boolean shortLink = exchange.getRequestURI().getPath().equals("/short");
            if (shortLink) exchange.getResponseHeaders().set("Location", "/maps/place/Ho+Guom/@21.0285,105.8542,17z");
            byte[] page = "<html>map</html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(shortLink ? 302 : 200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        pages.start();
        search.setText("http://localhost:" + pages.getAddress().getPort() + "/short");
        Screen.click(activity, "TÌM");
        // The redirect is followed asynchronously, so the test waits until the latitude box is
        // filled before stopping the server.
        Screen.waitFor(() -> "21.028500".contentEquals(latitude.getText()));
        pages.stop(0);
        assertTrue(map(), map().endsWith("#map=16/21.028500/105.854200"));
        assertEquals("Đã đưa bản đồ tới vị trí trong link", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aPlaceNameIsLookedUpWithTheGeocoder() throws Exception {
        search.setText("Cầu Rồng");
        Screen.click(activity, "TÌM");
        // The stub geocoder's answer arrives asynchronously; the map zooms to 15 and the hint
        // shows the found pair.
        Screen.waitFor(() -> "16.061100".contentEquals(latitude.getText()));
        assertEquals("108.227000", longitude.getText().toString());
        assertTrue(map(), map().endsWith("#map=15/16.061100/108.227000"));
        assertEquals("Đã tìm: 16.061100, 108.227000", activity.mapHintView.getText().toString());
    }

    @Test
    public void anEmptyBoxOrAnUnknownPlaceOnlyWarns() throws Exception {
        // An empty box toasts at once; an unknown name toasts only after the lookup returns and
        // leaves the boxes empty.
        Screen.click(activity, "TÌM");
        assertEquals("Nhập địa điểm cần tìm", ShadowToast.getTextOfLatestToast());
        search.setText("Nơi không có thật");
        Screen.click(activity, "TÌM");
        Screen.waitFor(() -> "Không tìm thấy địa điểm".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("", latitude.getText().toString());
    }

    @Test
    public void mockLocationNeedsTheMockAppChoiceAndValidCoordinates() {
        mockLocationApp(AppOpsManager.MODE_ERRORED);
        latitude.setText("21.0285");
        longitude.setText("105.8542");
        Screen.click(activity, "BẬT VỊ TRÍ GIẢ");
        AlertDialog setup = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Chọn ứng dụng vị trí mô phỏng", shadowOf(setup).getTitle().toString());
        // The dialog's positive button leads to the developer settings, where the mock location
        // app is chosen.
        setup.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screen.idle();
        assertEquals(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        mockLocationApp(AppOpsManager.MODE_ALLOWED);
        // 91 is out of range and the other value is not a number; each only toasts that the
        // coordinates are invalid, and nothing is saved.
        for (String bad : new String[]{"91", "bắc"}) {
            latitude.setText(bad);
            Screen.click(activity, "BẬT VỊ TRÍ GIẢ");
            assertEquals("Tọa độ không hợp lệ.", ShadowToast.getTextOfLatestToast());
        }
        assertFalse(activity.prefs.contains("mock_lat"));
    }

    @Test
    public void mockLocationOnSavesThePositionAndKeepsItSet() {
        mockLocationApp(AppOpsManager.MODE_ALLOWED);
        latitude.setText("21.0285");
        longitude.setText("105.8542");
        Screen.click(activity, "BẬT VỊ TRÍ GIẢ");
        // The position is saved as the typed strings, the map moves there at zoom 15 and
        // MockLocationService is started; a reopened activity fills the boxes from the saved
        // values.
        assertEquals("21.0285", activity.prefs.getString("mock_lat", ""));
        assertEquals("105.8542", activity.prefs.getString("mock_lon", ""));
        assertTrue(map(), map().endsWith("#map=15/21.028500/105.854200"));
        assertEquals(MockLocationService.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());
        MainActivity reopened = Screen.start();
        assertEquals("21.0285", ((EditText) Screen.find(reopened, "Vĩ độ")).getText().toString());
    }

    @Test
    public void mockLocationOffReturnsTheMapToTheRealPosition() {
        Screen.click(activity, "TẮT, VỀ GPS THẬT");
        // Without location permission the first press only requests it, with request code 77.
        assertEquals(77, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(Screen.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locations = activity.locationManager;
        // The network fix (time 2000) is newer than the gps fix (time 1000), and the map goes to
        // 10, 106, so the newest last-known fix wins; the mock service is also stopped.
        shadowOf(locations).setLastKnownLocation("network", fix("network", 10.0, 106.0, 2000L));
        shadowOf(locations).setLastKnownLocation("gps", fix("gps", 11.0, 107.0, 1000L));
        Screen.click(activity, "TẮT, VỀ GPS THẬT");
        assertTrue(map(), map().endsWith("#map=15/10.000000/106.000000"));
        assertEquals(MockLocationService.class.getName(), shadowOf(activity).getNextStoppedService().getComponent().getClassName());
        shadowOf(locations).setLastKnownLocation("network", null);
        shadowOf(locations).setLastKnownLocation("gps", null);
        // With no last-known fix, the app toasts and waits; the simulated gps fix then reaches the
        // listener and moves the map to 16.0611, 108.227.
        Screen.click(activity, "TẮT, VỀ GPS THẬT");
        assertEquals("Đang lấy vị trí GPS thật...", ShadowToast.getTextOfLatestToast());
        shadowOf(locations).simulateLocation(fix("gps", 16.0611, 108.227, 3000L));
        Screen.idle();
        assertTrue(map(), map().endsWith("#map=15/16.061100/108.227000"));
    }
}
