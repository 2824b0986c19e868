/*
 * Checks that an account auto login, run through Loading, fills App.getListItems() with a single
 * root group. Tapping rows in MainUser's tree then expands that group and picks a device, which
 * Function and Communication title while storing what the server reports for it. Each test starts
 * from TestEnv.reset() and stores a login with TestEnv.login. It then drives Loading until Loading
 * starts Main. CommandStore, UserDao, AppPrefs and App's list are the shared state that later
 * screens read back. The second test exercises the two stores directly, and the third opens
 * Function and Communication before any chosen device is stored.
 */
package com.yw.weilishi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.yw.TestEnv;
import com.yw.db.CommandStore;
import com.yw.db.UserDao;
import com.yw.model.Device;
import com.yw.model.ListItem;
import com.yw.model.User;
import com.yw.util.AppPrefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * What an account's auto login stores is read back by the device tree, Function and
 * Communication; the store rules the tree rests on; and those screens before the chosen device is
 * stored.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountDataTest {
	@Before
	public void setUp() {
		// Every test begins here because the assertions count rows and read stores, so they assume
		// nothing is left over from an earlier test.
		TestEnv.reset();
	}

	@Test
	public void accountLoginBuildsTheTreeAndTitles() throws Exception {
		// Mode 2 is the account login; after auto login only the account's root group is in the
		// list.
		TestEnv.login(2);
		autoLogin();
		ListItem root = App.getListItems().get(0);
		assertEquals(1, App.getListItems().size());
		assertEquals("Demo Fleet", root.user.getName());
		assertEquals(0, root.level);

		// setup() runs MainUser's whole lifecycle, so the ListView is bound to App.getListItems()
		// before the click.
		ListView tree = Robolectric.buildActivity(MainUser.class).setup().get().findViewById(R.id.lv);
		// Tapping row 0 expands the root; the children arrive asynchronously, so the test polls
		// until the list grows from 1 to 4 rows.
		tree.performItemClick(null, 0, 0);
		assertTrue(TestEnv.await(() -> App.getListItems().size() == 4));
		// Type 0 rows carry a user and type 1 rows a device, which is why the name is read from
		// different fields; the loop starts at 1 because row 0 is the root already checked.
		String[] names = {"Demo Fleet", "Night Shift", "Car 1", "Car 2"};
		int[] types = {0, 0, 1, 1};
		for (int i = 1; i < 4; i++) {
			ListItem row = App.getListItems().get(i);
			assertEquals(names[i], row.type == 0 ? row.user.getName() : row.device.getName());
			assertEquals(types[i], row.type);
			assertEquals(1, row.level);
			assertEquals(100, row.parentId);
		}
		// Groups indent 12 px a level, devices 50
		assertEquals(12, tree.getAdapter().getView(1, null, tree).findViewById(R.id.iv_more).getPaddingLeft());
		// Both rows are level 1, so the group's padding is 12 × 1 = 12, while the device at the
		// same level reads 50.
		assertEquals(50, tree.getAdapter().getView(2, null, tree).findViewById(R.id.iv_more).getPaddingLeft());

		// Position 2 is Car 1, id 1; this pick is the device Function and Communication open for.
		tree.performItemClick(null, 2, 2);
		assertEquals(1, App.getListItems().get(2).device.getId());
		// Function titles the picked device, then stores the server's details for it
		TestEnv.server().data.getJSONArray("devices").getJSONObject(0).put("DeviceName", "Car One");
		// The title is read from the stored device before Function's refresh lands, so it still
		// says Car 1; the rename put into the server data only shows once the store holds Car One.
		assertEquals("Car 1", title(Robolectric.buildActivity(Function.class).setup().get()));
		assertTrue(TestEnv.await(() -> "Car One".equals(new CommandStore().getDevice(1).getName())));
		// Communication opens after the store has the new name, so its title already reads Car
		// One.
		assertEquals("Car One", title(Robolectric.buildActivity(Communication.class).setup().get()));
		// Collapsing and expanding reads the rows back: still in its group, still checked
		tree.performItemClick(null, 0, 0);
		tree.performItemClick(null, 0, 0);
		// Row 2 now carries the name Function's refresh stored, not the name the tree first read.
		assertEquals("Car One", App.getListItems().get(2).device.getName());
		assertTrue(App.getListItems().get(2).selected);

		// A new start rebuilds the tree from the root: the device is still checked
		autoLogin();
		// A fresh auto login leaves only the root, so the check below shows the selection comes
		// back from storage rather than from the old rows.
		assertEquals(1, App.getListItems().size());
		tree = Robolectric.buildActivity(MainUser.class).setup().get().findViewById(R.id.lv);
		tree.performItemClick(null, 0, 0);
		assertTrue(TestEnv.await(() -> App.getListItems().size() == 4));
		assertTrue(App.getListItems().get(2).selected);
		// Only the picked device is checked; Car 2 at row 3 stays unchecked.
		assertFalse(App.getListItems().get(3).selected);
	}

	@Test
	public void storesSaveByIdAndBuildTreeRows() {
		// An empty database makes getChildItems(7) count only what this test saves.
		App.clearDatabase();
		CommandStore devices = new CommandStore();
		Device device = device("Car 1");
		// setParentId and setIsSelected take strings; getChildItems hands them back as the int
		// parentId 7 and the boolean selected true.
		device.setParentId("7");
		device.setIsSelected("1");
		device.setLevel(2);
		devices.save(device);
		// A second save of the id replaces what it sets and keeps the rest
		devices.save(device("Car One"));
		// device("Car One") set only the id and the name, so the row keeps parent 7, level 2 and
		// the selection from the first save; a count of 1 shows the second save added no
		// duplicate.
		ListItem row = devices.getChildItems(7).get(0);
		assertEquals(1, devices.getChildItems(7).size());
		assertEquals("Car One", row.device.getName());
		assertEquals(1, row.type);
		assertEquals(2, row.level);
		assertEquals(7, row.parentId);
		assertTrue(row.selected);
		// update(1, values) writes only the given column of device 1; IsSelected "0" reads back as
		// selected false.
		ContentValues values = new ContentValues();
		values.put("IsSelected", "0");
		devices.update(1, values);
		assertFalse(devices.getChildItems(7).get(0).selected);
		// No device 2 was saved, so getDevice gives null, unlike UserDao.getUser below.
		assertNull(devices.getDevice(2));

		UserDao users = new UserDao();
		User user = new User();
		user.setId(7);
		user.setName("Group");
		user.setParentId("3");
		user.setIsSelected("1");
		user.setLevel(1);
		users.save(user);
		// getItem builds the group row from the store as type 0, with the level, parent and
		// selection saved above.
		ListItem group = users.getItem(7);
		assertEquals(0, group.type);
		assertEquals(1, group.level);
		assertEquals(3, group.parentId);
		assertTrue(group.selected);
		assertEquals("Group", users.getChildItems(3).get(0).user.getName());
		// An unknown id (a root group's parent) gives an empty user of level 0
		assertEquals(0, users.getUser(3).getLevel());
		// getUser(3) returned an object although nothing is stored for 3, so only contains tells a
		// stored user from a missing one.
		assertFalse(users.contains(3));
	}

	@Test
	public void functionAndCommandsOpenBeforeTheChosenDeviceIsStored() {
		// R.string.function is the title the screens show while no stored device is chosen.
		String noDevice = RuntimeEnvironment.getApplication().getString(R.string.function);
		TestEnv.login(2);
		autoLogin();
		// Nothing chosen: the Commands tab shows its empty view
		Activity commands = Robolectric.buildActivity(Communication.class).setup().get();
		assertEquals(noDevice, title(commands));
		assertEquals(View.VISIBLE, commands.findViewById(R.id.ll_no_data).getVisibility());
		// Besides showing the empty view, the command list's adapter holds no rows.
		assertEquals(0, ((ListView) commands.findViewById(R.id.lv)).getAdapter().getCount());

		// A subgroup's device chosen: the next start stores only the account group's devices
		AppPrefs.getInstance().putIndexedString("SelectDevices", 100, "3");
		autoLogin();
		// With device 3 missing from CommandStore, both screens below fall back to the no-device
		// title.
		assertNull(new CommandStore().getDevice(3));
		commands = Robolectric.buildActivity(Communication.class).setup().get();
		assertEquals(noDevice, title(commands));
		assertEquals(0, ((ListView) commands.findViewById(R.id.lv)).getAdapter().getCount());
		// Function is kept as a controller so it can be paused and resumed after its refresh.
		ActivityController<Function> function = Robolectric.buildActivity(Function.class).setup();
		assertEquals(noDevice, title(function.get()));
		// Function's refresh stores it; the next visit titles it
		assertTrue(TestEnv.await(() -> new CommandStore().getDevice(3) != null));
		// Pausing and resuming reruns Function's resume path, which now finds device 3 in the
		// store and titles it Van 3.
		function.pause().resume();
		assertEquals("Van 3", title(function.get()));
	}

	/** Runs Loading's auto login to its hand-over to Main. */
	private void autoLogin() {
		// Started activities queue on Loading's shadow; each poll drains them, skipping any screen
		// other than Main, and the assertion fails if Main never appears.
		Activity loading = Robolectric.buildActivity(Loading.class).setup().get();
		ComponentName main = new ComponentName(loading, Main.class);
		assertTrue(TestEnv.await(() -> {
			for (Intent next; (next = shadowOf(loading).getNextStartedActivity()) != null; ) {
				if (main.equals(next.getComponent())) {
					return true;
				}
			}
			return false;
		}));
	}

	/**
	 * Sets only id 1 and a name and leaves every other field at its default, so a save shows which
	 * stored fields it keeps.
	 */
	private static Device device(String name) {
		Device device = new Device();
		device.setId(1);
		device.setName(name);
		return device;
	}

	private static String title(Activity activity) {
		return ((TextView) activity.findViewById(R.id.tv_title)).getText().toString();
	}
}
