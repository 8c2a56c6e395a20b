/*
 * Exercises the activity and incidence search forms reached from the main screen's lists. Each
 * test logs in, builds and syncs PrincipalView, and opens a list from the drawer. openSearch then
 * clicks a search menu item and builds the form from the intent it started. search clicks the
 * form's search button and hands the form's result back to the main screen. results waits for the
 * results page to hold a new cursor and reads each row's texts by walking its views. searchWith
 * chains these steps, passing the previous cursor so that a chain of searches never reads a stale
 * result.
 */
package com.lanlenix.epctrackerapp;

import android.app.Activity;
import android.app.Fragment;
import android.app.ListFragment;
import android.database.Cursor;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.CursorTreeAdapter;
import android.widget.ExpandableListView;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;


import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Searching activities and incidences from their lists in the main menu, and the results pages. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    /** The stand-in's data with a second activity, which incident 1 relates to. */
    @Rule
    public StubServerRule server = new StubServerRule(java.nio.file.Paths.get("src/test/resources/stub-data-related.json"));

    /**
     * The main screen, built and synced before each test. Every search form returns its result to
     * it.
     */
    private PrincipalView main;

    @Before
    public void startLoggedInAndSynced() throws Exception {
        StubServerRule.loggedInAsAna();
        main = Robolectric.buildActivity(PrincipalView.class).setup().get();
        // Syncs before any list is opened, so lists and suggestions have rows to show.
        StubServerRule.pullToSync(main);
    }

    /**
     * Texts of every drawer row in order, flattened into one list. Used to check that a results
     * entry was added to the menu.
     */
    private List<String> menuRows() {
        ListView drawer = main.findViewById(R.id.left_drawer);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) rows.addAll(texts(drawer.getAdapter().getView(i, null, drawer), new ArrayList<>()));
        return rows;
    }

    /** Picks the screen's search item in the action bar and opens the search form it starts. */
    private <T extends Activity> T openSearch(int menuItem, Class<T> type) {
        shadowOf(main).clickMenuItem(menuItem);
        // peek leaves the intent queued, so search() can later take it as the request that the
        // form's result answers.
        Intent request = shadowOf(main).peekNextStartedActivity();
        assertEquals(type.getName(), request.getComponent().getClassName());
        T form = Robolectric.buildActivity(type, request).setup().get();
        // Runs whatever the form posted to the main looper while it was being set up.
        ShadowLooper.idleMainLooper();
        return form;
    }

    /** Runs the search and hands its result back to the main screen, as the system does. */
    private void search(Activity form) {
        shadowOf(form).clickMenuItem(R.id.search_button_menu);
        // The form must finish when searching; otherwise it has no result to return.
        assertTrue(form.isFinishing());
        // Delivers the form's result code and data to the main screen, paired with the request
        // that openSearch left queued.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
        ShadowLooper.idleMainLooper();
    }

    /**
     * Returns the cursor behind the results page: from a ListFragment's CursorAdapter, or
     * otherwise from the CursorTreeAdapter of the page's exp_list. A missing fragment makes page
     * null and this throws.
     */
    private Cursor cursor(String tag) {
        Fragment page = main.getFragmentManager().findFragmentByTag(tag);
        if (page instanceof ListFragment) return ((CursorAdapter) ((ListFragment) page).getListAdapter()).getCursor();
        return ((CursorTreeAdapter) ((ExpandableListView) page.getView().findViewById(R.id.exp_list)).getExpandableListAdapter()).getCursor();
    }

    /** The texts of each row of the results page, once a result other than the one shown before has loaded. */
    private List<List<String>> results(String tag, Cursor before) throws Exception {
        // Compares by identity. The wait ends only once the page shows a cursor other than before,
        // so a second search is not read from the first search's cursor. Pass null for the first
        // search.
        StubServerRule.waitFor(() -> cursor(tag) != null && cursor(tag) != before);
        View page = main.getFragmentManager().findFragmentByTag(tag).getView();
        List<List<String>> rows = new ArrayList<>();
        // Expandable pages are read through their collapsed group views only; child rows are not
        // included.
        if (page.findViewById(R.id.exp_list) != null) {
            ExpandableListView list = page.findViewById(R.id.exp_list);
            for (int i = 0; i < list.getExpandableListAdapter().getGroupCount(); i++)
                rows.add(texts(list.getExpandableListAdapter().getGroupView(i, false, null, list), new ArrayList<>()));
        } else {
            ListView list = page.findViewById(android.R.id.list);
            for (int i = 0; i < list.getAdapter().getCount(); i++) rows.add(texts(list.getAdapter().getView(i, null, list), new ArrayList<>()));
        }
        return rows;
    }

    /**
     * Depth-first: adds a view's own text if it is a TextView, then the texts of a group's
     * children in order.
     */
    private static List<String> texts(View view, List<String> out) {
        if (view instanceof TextView) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
        return out;
    }

    /**
     * Fragment tags under which the main screen holds the activity and incidence results pages.
     */
    private static final String ACTIVITIES = "SERCH_RESUL_ACT_TAG", INCIDENCES = "SERCH_RESUL_INC_TAG";

    /** Picks a day in the date dialog that the field opens. */
    private static void pickDate(Activity form, int field, int year, int month, int day) {
        form.findViewById(field).performClick();
        ShadowLooper.idleMainLooper();
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The month argument is 1-based and DatePicker months are 0-based: a call with month 1
        // passes 0.
        dialog.updateDate(year, month - 1, day);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling after the positive button lets the chosen date reach the field.
        ShadowLooper.idleMainLooper();
    }

    /** In the status dialog, unticks "All" (which clears every entry) and ticks the entries of that name. */
    private static void pickStatus(Activity form, int spinner, String status) {
        form.findViewById(spinner).performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = dialog.getListView();
        // Item 0 is clicked first to clear every entry. Entries are then matched with equals on
        // the adapter item, so a status with no exact match leaves none ticked.
        shadowOf(items).performItemClick(0);
        for (int i = 0; i < items.getCount(); i++)
            if (status.equals(items.getAdapter().getItem(i))) shadowOf(items).performItemClick(i);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static String text(Activity form, int id) {
        return ((TextView) form.findViewById(id)).getText().toString();
    }

    private static List<String> titles(List<List<String>> rows) {
        List<String> titles = new ArrayList<>();
        // The first text of each row is taken as its title, so each row needs at least one
        // TextView.
        for (List<String> row : rows) titles.add(row.get(0));
        return titles;
    }

    @Test
    public void activitySearchFromTheActivitiesListFindsSeveralThenNone() throws Exception {
        StubServerRule.openMenu(main, R.string.buttonActivity);
        SearchActivity form = openSearch(R.id.ablist_activity_search, SearchActivity.class);
        AutoCompleteTextView name = form.findViewById(R.id.search_advance_activity_nombre);
        // The cursor for the empty field is kept so the wait below can tell when a filtered one
        // replaces it.
        Cursor all = ((CursorAdapter) name.getAdapter()).getCursor();
        name.setText("Repl");
        // The filtered suggestions arrive later than setText, so the test waits for a cursor other
        // than all.
        StubServerRule.waitFor(() -> ((CursorAdapter) name.getAdapter()).getCursor() != all);
        assertEquals(1, name.getAdapter().getCount());
        assertTrue(texts(name.getAdapter().getView(0, null, null), new ArrayList<>()).contains("Replanteo de cimentación"));
        // The search runs with "Rep", which is broader than the suggestion filter, and finds two
        // activities.
        name.setText("Rep");
        search(form);

        List<List<String>> rows = results(ACTIVITIES, null);
        assertEquals(2, rows.size());
        // After a search, the drawer gains an entry for the results page.
        assertTrue(menuRows().contains(main.getString(R.string.buttonResultSearchActivity)));
        View page = main.getFragmentManager().findFragmentByTag(ACTIVITIES).getView();
        assertEquals(main.getString(R.string.search_activity_titleResultados), ((TextView) page.findViewById(R.id.nombre_lista)).getText().toString());
        assertEquals(View.GONE, page.findViewById(R.id.no_activitites).getVisibility());

        // The current cursor is kept so that results() waits for the next search's cursor.
        Cursor before = cursor(ACTIVITIES);
        // The second search is opened from the results page's own search item.
        form = openSearch(R.id.search_button_menu, SearchActivity.class);
        ((TextView) form.findViewById(R.id.search_advance_activity_nombre)).setText("Hormigonado");
        search(form);
        assertEquals(0, results(ACTIVITIES, before).size());
        assertEquals(View.VISIBLE, page.findViewById(R.id.no_activitites).getVisibility());
    }

    @Test
    public void incidenceSearchFromTheIncidencesListFindsByNameOrNothing() throws Exception {
        StubServerRule.openMenu(main, R.string.buttonIncident);
        SearchIncidence form = openSearch(R.id.menu_search_incidence, SearchIncidence.class);
        AutoCompleteTextView name = form.findViewById(R.id.search_advance_incidence_nombre);
        name.setText("ARQ");
        // Idling lets the suggestions update. The test expects "ARQ" to match "Fuga en arqueta",
        // so case is ignored.
        ShadowLooper.idleMainLooper();
        assertEquals(1, name.getAdapter().getCount());
        assertEquals("Fuga en arqueta", name.getAdapter().getItem(0));
        search(form);
        List<List<String>> rows = results(INCIDENCES, null);
        assertEquals(1, rows.size());
        assertTrue(rows.get(0).contains("Fuga en arqueta"));
        assertTrue(menuRows().contains(main.getString(R.string.buttonResultSearchIncidence)));

        Cursor before = cursor(INCIDENCES);
        form = openSearch(R.id.search_button_menu, SearchIncidence.class);
        AutoCompleteTextView other = form.findViewById(R.id.search_advance_incidence_nombre);
        other.setText("Grieta");
        ShadowLooper.idleMainLooper();
        // "Grieta" has no suggestion, and the search then finds nothing.
        assertEquals(0, other.getAdapter().getCount());
        search(form);
        assertEquals(0, results(INCIDENCES, before).size());
        View page = main.getFragmentManager().findFragmentByTag(INCIDENCES).getView();
        assertEquals(View.VISIBLE, page.findViewById(R.id.no_incidents).getVisibility());
    }

    /** Searches from the menu item (of the list or of the results page) with the terms the form is given, and returns the titles found. */
    private <T extends Activity> List<String> searchWith(String tag, int item, Class<T> type, Consumer<T> terms) throws Exception {
        // The first search has no results page yet, so before is null, since cursor() would fail
        // on a missing fragment.
        Cursor before = main.getFragmentManager().findFragmentByTag(tag) == null ? null : cursor(tag);
        T form = openSearch(item, type);
        terms.accept(form);
        search(form);
        return titles(results(tag, before));
    }

    @Test
    public void activitySearchTermsNameStatusProjectAndDates() throws Exception {
        // assertEquals on lists also checks order, so this is the expected order when both
        // activities match.
        List<String> both = Arrays.asList("Solves: Reparar arqueta", "Replanteo de cimentación");
        StubServerRule.openMenu(main, R.string.buttonActivity);
        // A form left empty finds both activities.
        assertEquals(both, searchWith(ACTIVITIES, R.id.ablist_activity_search, SearchActivity.class, f -> { }));
        int search = R.id.search_button_menu;
        // Only "In progress" ticked finds nothing. The spinner must then show the status that was
        // picked.
        assertEquals(Collections.emptyList(), searchWith(ACTIVITIES, search, SearchActivity.class, f -> {
            pickStatus(f, R.id.search_advance_activity_spinnerEstado, "In progress");
            assertEquals("In progress", ((Spinner) f.findViewById(R.id.search_advance_activity_spinnerEstado)).getSelectedItem());
        }));
        // "Rep arq" with Open finds only the activity whose title holds both words, not "Replanteo
        // de cimentación".
        assertEquals(Collections.singletonList("Solves: Reparar arqueta"), searchWith(ACTIVITIES, search, SearchActivity.class, f -> {
            ((TextView) f.findViewById(R.id.search_advance_activity_nombre)).setText("Rep arq");
            pickStatus(f, R.id.search_advance_activity_spinnerEstado, "Open");
        }));
        // Expected to find nothing for a term with an apostrophe.
        assertEquals(Collections.emptyList(), searchWith(ACTIVITIES, search, SearchActivity.class,
                f -> ((TextView) f.findViewById(R.id.search_advance_activity_nombre)).setText("l'arqueta")));
        // Selects the second project entry and idles before typing, so the name is entered after
        // the project change has been handled.
        assertEquals(Collections.singletonList("Replanteo de cimentación"), searchWith(ACTIVITIES, search, SearchActivity.class, f -> {
            ((Spinner) f.findViewById(R.id.search_advance_activity_spinnerProject)).setSelection(1);
            ShadowLooper.idleMainLooper();
            ((TextView) f.findViewById(R.id.search_advance_activity_nombre)).setText("Replanteo");
        }));
        assertEquals(both, searchWith(ACTIVITIES, search, SearchActivity.class, f -> {
            // A start-date range from day 7 to day 9 of the first month keeps both activities, and
            // the field shows the date as dd/MM/yyyy.
            pickDate(f, R.id.search_advance_activity_editTextFechaInicio, 2024, 1, 7);
            pickDate(f, R.id.search_advance_activity_editTextFechaInicioHasta, 2024, 1, 9);
            assertEquals("07/01/2024", text(f, R.id.search_advance_activity_editTextFechaInicio));
        }));
        // A range whose lower bound is after its upper bound finds nothing.
        assertEquals(Collections.emptyList(), searchWith(ACTIVITIES, search, SearchActivity.class, f -> {
            pickDate(f, R.id.search_advance_activity_editTextFechaInicio, 2024, 1, 9);
            pickDate(f, R.id.search_advance_activity_editTextFechaInicioHasta, 2024, 1, 7);
        }));
        assertEquals(both, searchWith(ACTIVITIES, search, SearchActivity.class, f -> {
            pickDate(f, R.id.search_advance_activity_editTextFechaInicio, 2024, 1, 9);
            // Ticking esFueraPlazo clears the start date already picked, fills the end-date upper
            // bound with today's date and disables it. Both activities are then found.
            f.findViewById(R.id.search_activity_esFueraPlazo).performClick();
            assertEquals("", text(f, R.id.search_advance_activity_editTextFechaInicio));
            assertEquals(new SimpleDateFormat("dd/MM/yyyy", Locale.ROOT).format(new Date()), text(f, R.id.search_advance_activity_editTextFechaFinHasta));
            assertFalse(f.findViewById(R.id.search_advance_activity_editTextFechaFinHasta).isEnabled());
        }));
    }

    @Test
    public void incidenceSearchByCreationDatesAndStatus() throws Exception {
        StubServerRule.openMenu(main, R.string.buttonIncident);
        int search = R.id.menu_search_incidence;
        // The first search comes from the incidences list's own item. An upper creation date on
        // day 1 of the first month finds no incidence.
        assertEquals(Collections.emptyList(), searchWith(INCIDENCES, search, SearchIncidence.class,
                f -> pickDate(f, R.id.search_advance_incidence_editTextFechaCreationHasta, 2024, 1, 1)));
        // Later searches start from the results page's search item.
        search = R.id.search_button_menu;
        // A one-day creation range on day 2 of the first month finds the single incidence.
        assertEquals(Collections.singletonList("Fuga en arqueta"), searchWith(INCIDENCES, search, SearchIncidence.class, f -> {
            pickDate(f, R.id.search_advance_incidence_editTextFechaCreation, 2024, 1, 2);
            pickDate(f, R.id.search_advance_incidence_editTextFechaCreationHasta, 2024, 1, 2);
        }));
        // Only "Closed" ticked finds nothing.
        assertEquals(Collections.emptyList(), searchWith(INCIDENCES, search, SearchIncidence.class,
                f -> pickStatus(f, R.id.search_advance_incidence_spinnerEstado, "Closed")));
    }

}
