/*
 * The start: runs the app under Robolectric from its launcher StartActivity as a user would on a
 * phone with Bluetooth LE on (privacy policy accepted, permissions granted), the stand-in meters in
 * reach, a camera and the cloud stand-in up, follows it through MainActivity to Home, and prints what Home
 * shows. It is no part of the app; the tests use its steps too. Run it with
 *   mvn test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.syverel.dpm.HomeActivity;
import com.syverel.dpm.MainActivity;
import com.syverel.dpm.R;
import com.syverel.dpm.StartActivity;
import com.syverel.dpm.ble.GennectCrossBleService;
import com.syverel.dpm.ble.GennectCrossConnectionManager;

import androidx.core.content.FileProvider;

import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import standin.camera.CameraStandIn;
import standin.cloud.CloudStandIn;
import standin.meter.MeterStandIn;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        phone(true);
        Activity home = startToHome();
        System.out.println(describeHome(home));
        Intent next = shadowOf(home).getNextStartedActivity();
        if (next != null) System.out.println("  then opened: " + next.getComponent().getShortClassName());
    }

    /** The phone as the tests use it: without the stand-in meters (tests bring the meters they need). */
    public static Application phone() {
        return phone(false);
    }

    /**
     * The phone: Bluetooth LE present and on, a back camera, every permission the app asks for
     * granted, the app's BLE service ready to be bound, the cloud stand-in up and, with meters, the stand-in meters in
     * reach. The connection manager of an earlier run is dropped.
     */
    public static Application phone(boolean meters) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app.getSystemService(BluetoothManager.class).getAdapter()).setEnabled(true);
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.CAMERA, Manifest.permission.POST_NOTIFICATIONS,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        GennectCrossBleService service = Robolectric.buildService(GennectCrossBleService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, GennectCrossBleService.class),
                service.onBind(new Intent(app, GennectCrossBleService.class)));
        GennectCrossConnectionManager.clear();
        forgetFileProviderRoots();
        if (meters) MeterStandIn.install(app);
        CameraStandIn.install(app);
        try {
            CloudStandIn.shared();
        } catch (IOException portTaken) {
            // the cloud stand-in of another run on this machine is serving
        }
        return app;
    }

    /**
     * A new app process: FileProvider keeps the roots it read in a static map, which would name
     * the folders of an earlier run (each Robolectric test has folders of its own).
     */
    private static void forgetFileProviderRoots() {
        try {
            Field cache = FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            Map<?, ?> roots = (Map<?, ?>) cache.get(null);
            synchronized (roots) {
                roots.clear();
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Starts StartActivity; on a first start the privacy policy dialog is answered "agree". Then
     * waits through the splash screens and starts each screen the app launches, up to Home.
     */
    public static Activity startToHome() {
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        AlertDialog policy = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        if (policy != null && policy.isShowing()) {
            policy.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        Activity main = follow(start, MainActivity.class, Duration.ofSeconds(4));
        return follow(main, HomeActivity.class, Duration.ofSeconds(2));
    }

    /**
     * Lets the main looper run for up to the given time and builds the activity of the given class
     * that from started, with the intent it was started with.
     */
    public static <T extends Activity> T follow(Activity from, Class<T> type, Duration wait) {
        ShadowActivity shadow = shadowOf(from);
        Intent next = null;
        for (long waited = 0; next == null && waited <= wait.toMillis(); waited += 100) {
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
            next = shadow.getNextStartedActivity();
        }
        if (next == null || !type.getName().equals(next.getComponent().getClassName())) {
            throw new AssertionError(from.getClass().getSimpleName() + " started " + next + ", not " + type.getSimpleName());
        }
        return Robolectric.buildActivity(type, next).setup().get();
    }

    /** The title, the function tiles and the footer tabs that Home shows. */
    public static String describeHome(Activity home) {
        StringBuilder sb = new StringBuilder("Home: ").append(home.getTitle()).append('\n');
        sb.append("  functions: ").append(tileLabels(home)).append('\n');
        List<String> tabs = new ArrayList<>();
        int[] tabIds = {R.id.MenuHomeTextView, R.id.MenuDataListTextView, R.id.MenuCloudListTextView, R.id.MenuOtherTextView};
        for (int id : tabIds) tabs.add(((TextView) home.findViewById(id)).getText().toString());
        sb.append("  footer: ").append(tabs);
        return sb.toString();
    }

    /** The labels of Home's function tiles, in the order shown. */
    public static List<String> tileLabels(Activity home) {
        List<String> labels = new ArrayList<>();
        for (View tile : tiles(home, R.id.FunctionGridView)) {
            labels.add(((TextView) tile.findViewById(R.id.MenuTextView)).getText().toString());
        }
        return labels;
    }

    /** The tile with this label in the grid of tiles (Home's functions, the other menu), to tap. */
    public static View tile(Activity activity, int gridId, String label) {
        for (View tile : tiles(activity, gridId)) {
            if (label.equals(((TextView) tile.findViewById(R.id.MenuTextView)).getText().toString())) {
                return tile.findViewById(R.id.MenuFrameLayout);
            }
        }
        throw new AssertionError("no tile " + label);
    }

    private static List<View> tiles(Activity activity, int gridId) {
        GridView grid = activity.findViewById(gridId);
        grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 1080, 4000);
        List<View> tiles = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) tiles.add(grid.getChildAt(i));
        return tiles;
    }
}
