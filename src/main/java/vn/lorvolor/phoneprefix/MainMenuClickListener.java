/*
 * Dispatches clicks from main-screen controls by action: opening two external chat links, toggling
 * the forward switch, ending location mocking, restarting the screen, refreshing call and
 * diagnostic info, and preparing the app to be the default dialer. Each branch reads or changes
 * state held on MainActivity, such as forwardSwitch, mockHandler, locationManager and roleManager,
 * so those must be set before clicks arrive. Any action value outside 0 to 5 takes the dialer
 * branch.
 */
package vn.lorvolor.phoneprefix;

import android.app.role.RoleManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.Switch;
import android.widget.Toast;

import java.util.ArrayList;

public final class MainMenuClickListener implements View.OnClickListener {
    public final int action;
    public final MainActivity activity;

    public MainMenuClickListener(MainActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        switch (action) {
            case 0: {
                // If no app can open the link, startActivity throws and a toast reports it instead
                // of crashing.
                Intent intent = new Intent("android.intent.action.VIEW", Uri.parse("https://zalo.me/0900000000"));
                try {
                    activity.startActivity(intent);
                } catch (Exception e) {
                    Toast.makeText(activity, "Không mở được Zalo", Toast.LENGTH_SHORT).show();
                }

                return;
            }
            case 1: {
                Intent intent = new Intent("android.intent.action.VIEW", Uri.parse("https://zalo.me/g/examplegroup"));
                try {
                    activity.startActivity(intent);
                } catch (Exception e) {
                    Toast.makeText(activity, "Không mở được cộng đồng Zalo", Toast.LENGTH_SHORT).show();
                }

                return;
            }
            case 2: {
                Switch forwardSwitch = activity.forwardSwitch;
                // setChecked runs any change listener on the switch, as a user toggle would.
                forwardSwitch.setChecked(!forwardSwitch.isChecked());
                return;
            }
            case 3: {
                // Stops the mock location and moves the map back to the real GPS position.
                activity.mockHandler.removeCallbacks(activity.mockLocationRefresher);

                try {
                    activity.stopService(new Intent(activity, MockLocationService.class));
                } catch (Exception e) {
                }

                if (activity.locationManager != null) {
                    String[] testProviders = new String[]{"gps", "network", "fused"};

                    // Each provider is disabled and removed in its own try, so one that was never
                    // added, which throws, does not stop the others.
                    for (String provider : testProviders) {
                        try {
                            activity.locationManager.setTestProviderEnabled(provider, false);
                        } catch (Exception e) {
                        }

                        try {
                            activity.locationManager.removeTestProvider(provider);
                        } catch (Exception e) {
                        }
                    }
                }

                // Permission is requested only when neither fine nor coarse location is granted;
                // this click then ends and the result comes back with request code 77.
                if (activity.checkSelfPermission("android.permission.ACCESS_FINE_LOCATION") != PackageManager.PERMISSION_GRANTED && activity.checkSelfPermission("android.permission.ACCESS_COARSE_LOCATION") != PackageManager.PERMISSION_GRANTED) {
                    activity.requestPermissions(new String[]{"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"}, 77);
                } else {
                    LocationManager locationManager = (LocationManager) activity.getSystemService("location");
                    String[] providers = new String[]{"gps", "network"};
                    Location newest = null;

                    // Picks the most recent last known location.
                    for (String provider : providers) {
                        try {
                            Location lastKnown = locationManager.getLastKnownLocation(provider);
                            if (lastKnown != null) {
                                if (newest == null || lastKnown.getTime() > newest.getTime()) {
                                    newest = lastKnown;
                                }
                            }
                        } catch (SecurityException e) {
                        }
                    }

                    if (newest != null) {
                        activity.moveMapTo(newest.getLatitude(), newest.getLongitude(), 15);
                        Toast.makeText(activity, "Đã đưa bản đồ về vị trí GPS thật", Toast.LENGTH_SHORT).show();
                    } else {
                        try {
                            // With no cached fix, one GPS update is requested on the main looper
                            // and SingleLocationListener handles it; a missing gps provider throws
                            // and the failure toast is shown.
                            locationManager.requestSingleUpdate("gps", new SingleLocationListener(activity), Looper.getMainLooper());
                            Toast.makeText(activity, "Đang lấy vị trí GPS thật...", Toast.LENGTH_SHORT).show();
                        } catch (Exception e) {
                            Toast.makeText(activity, "Không lấy được vị trí GPS thật", Toast.LENGTH_LONG).show();
                        }
                    }
                }

                return;
            }
            case 4: {
                // Restarts the main screen.
                Intent intent = new Intent(activity, MainActivity.class);
                // CLEAR_TOP followed by finish replaces this instance with a fresh MainActivity.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                activity.startActivity(intent);
                activity.finish();
                return;
            }
            case 5: {
                activity.refreshLastCall();
                activity.refreshDiagnostics();
                return;
            }
            default: {
                // Asks for the phone permissions, then for the default dialer role.
                RoleManager roleManager = activity.roleManager;
                // roleManager can be null, and the dialer role may not exist on the device; either
                // case only shows a toast.
                if (roleManager != null && roleManager.isRoleAvailable("android.app.role.DIALER")) {
                    ArrayList<String> missing = new ArrayList<>();

                    // All four permissions must be granted first; any missing ones are requested
                    // with code 44 and the role is not requested in the same click.
                    for (String permission : new String[]{"android.permission.CALL_PHONE", "android.permission.READ_PHONE_STATE", "android.permission.READ_CONTACTS", "android.permission.READ_CALL_LOG"}) {
                        if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                            missing.add(permission);
                        }
                    }

                    if (!missing.isEmpty()) {
                        activity.requestPermissions(missing.toArray(new String[0]), 44);
                    } else {
                        activity.requestDialerRole();
                    }
                } else {
                    Toast.makeText(activity, "Máy không hỗ trợ vai trò app Điện thoại", Toast.LENGTH_LONG).show();
                }
            }
        }
    }
}
