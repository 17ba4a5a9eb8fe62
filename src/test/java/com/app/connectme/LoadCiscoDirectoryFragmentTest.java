/*
 * Opens the directory page of a verified user's main screen and types into its search box, idling
 * the main looper after each text change so the search and the list update finish. Tests check the
 * list through its adapter: the row count, the name, office and extension views of a row, and a
 * null adapter when nothing matches. The dialling test clicks a row and its fav view, answers each
 * confirmation and checks the call placed. The last test swaps the inline executor for a queue, so
 * two searches can be started and then finished in a chosen order.
 */
package com.app.connectme;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.LinphoneActivity;
import org.linphone.LinphoneManager;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

/**
 * The office directory page of the main screen: a typed name is searched in the directory service,
 * and a row dials "**" and its extension after a confirmation.
 */
@RunWith(RobolectricTestRunner.class)
public class LoadCiscoDirectoryFragmentTest {
	LinphoneActivity main;
	/**
	 * The results list: invisible and without an adapter when a search finds nothing.
	 */
	ListView list;

	@Before
	public void setUp() throws Exception {
		main = new VerifiedUser().open();
		// the search runs at once: its answer comes before the typing is handled, as it may on the device
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		main.findViewById(R.id.menu_directory).performClick();
		list = (ListView) main.findViewById(R.id.ciscoList);
	}

	@Test
	public void searchesTwoNamesAndANameWithNoMatchThenDialsARow() {
		assertEquals("Cisco Directory", main.getTitle().toString());
		type("alice");
		assertEquals(View.VISIBLE, list.getVisibility());
		assertEquals(1, list.getAdapter().getCount());
		assertRow(0, "Alice Moreno", "Lisbon", "4101");

		// "ar" sits inside both names rather than at their start, so the search matches within a
		// name; rows are compared in this order.
		type("ar");
		assertEquals(2, list.getAdapter().getCount());
		assertRow(0, "Farid Haddad", "Dubai", "4106");
		assertRow(1, "Grace Alvarez", "Madrid", "4107");

		// "No" places no call; "Yes" calls "**" and the extension
		View row = list.getAdapter().getView(0, null, list);
		row.performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Do you want to make a call to 4106?", shadowOf(confirm).getMessage().toString());
		confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, LinphoneManager.getLc().getCallsNb());
		row.findViewById(R.id.btn_fav).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		VerifiedUser.assertCall("**4106", "FavoriteContact");

		type("Zoltan");
		assertEquals(View.INVISIBLE, list.getVisibility());
		assertNull(list.getAdapter());
	}

	@Test
	public void aNameWithASpaceStartsNoSearch() {
		type("alice");
		// A spaced query leaves an adapter with zero rows, unlike a search with no match, which
		// removes the adapter.
		type("alice moreno");
		assertEquals(0, list.getAdapter().getCount());
	}

	@Test
	public void signsInANameAreSearchedForAsTyped() {
		// Were "&" dropped, "ar" would match two rows; a null adapter shows the sign was kept in
		// the search.
		type("ar&");
		assertNull(list.getAdapter());
	}

	@Test
	public void aSearchInTheBackgroundLeavesTheRowsShownUntilItEnds() {
		List<Runnable> background = new ArrayList<Runnable>();
		// Queues each search's background part instead of running it, so the test decides when
		// each one runs.
		ShadowPausedAsyncTask.overrideExecutor(background::add);
		type("alice");
		type("ar");
		// Runs the "alice" search and delivers its result, leaving its one row shown.
		background.remove(0).run();
		shadowOf(Looper.getMainLooper()).idle();
		Object shown = list.getAdapter().getItem(0);
		// the second search fills its own rows; the list's rows change only when it ends
		background.remove(0).run();
		// The list still holds the first search's row object, although the second search's
		// background work has run.
		assertSame(shown, list.getAdapter().getItem(0));
		shadowOf(Looper.getMainLooper()).idle();
		// Only once the main looper delivers the second result do the two "ar" rows appear.
		assertRow(1, "Grace Alvarez", "Madrid", "4107");
	}

	/**
	 * Setting the text fires the box's listeners; idling lets a search result, run inline or
	 * queued, reach the list.
	 */
	private void type(String text) {
		((EditText) main.findViewById(R.id.edtSearch)).setText(text);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Builds a fresh row view for the position, so it checks what the adapter produces rather than
	 * a view on screen.
	 */
	private void assertRow(int position, String name, String office, String extension) {
		View row = list.getAdapter().getView(position, null, list);
		assertEquals(name, ((TextView) row.findViewById(R.id.txt_name)).getText().toString());
		assertEquals(office, ((TextView) row.findViewById(R.id.loc)).getText().toString());
		assertEquals(extension, ((TextView) row.findViewById(R.id.txt_ext)).getText().toString());
	}
}
