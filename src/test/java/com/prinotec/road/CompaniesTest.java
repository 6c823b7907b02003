/*
 * Drives the companies screen of the app under Robolectric, reached from the dashboard's Companies
 * tile after login. openCompanies stores the tab strip and both list fragments' views in fields,
 * and every helper reads those fields, so each test calls it first. The first test follows one
 * offer from the all-companies tab to the partners tab and back, checking button labels, rows and
 * the offer ids held by the server API for the test account. The second types into the search box
 * and checks which of the known company names stay listed.
 */
package com.prinotec.road;

import static com.prinotec.road.AppRun.button;
import static com.prinotec.road.AppRun.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.view.View;
import android.widget.TextView;

import com.prinotec.road.activity.MainActivity;
import com.prinotec.road.fragment.company.MainCompaniesFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;

import java.util.List;
import java.util.Set;

import stubs.Servers;

/** Trusted companies and all companies, from the dashboard's Companies tile (a tall screen shows every row). */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(qualifiers = "h1200dp")
public class CompaniesTest {
    @Rule
    public final AppRun run = new AppRun();
    /**
     * Null until openCompanies runs; they hold views, not fragments, so lookups search the
     * fragment's whole layout.
     */
    private View tabs, trusted, all;

    /**
     * The cast of getContent only holds if the tile tap has already replaced the content with the
     * companies fragment, so the fragments are read after the tap.
     */
    private void openCompanies() {
        MainActivity main = (MainActivity) run.login();
        run.tap(button(main.findViewById(R.id.content_frame), "Companies", R.id.item_btn));
        MainCompaniesFragment companies = (MainCompaniesFragment) main.getContent();
        tabs = companies.getView().findViewById(R.id.tabs);
        trusted = companies.getTrustedFragment().getView();
        all = companies.getAllFragment().getView();
    }

    /**
     * Ids of the companies the server API holds an offer for from the test account's email; tests
     * compare it before and after each send or withdraw.
     */
    private Set<String> offers() {
        return run.servers.api.offers(Servers.EMAIL);
    }

    private List<String> rows(View list) {
        return AppRun.texts(list.findViewById(R.id.list));
    }

    @Test
    public void offerFromAllCompaniesIsPendingOnBothTabsUntilWithdrawn() {
        openCompanies();
        // Blank texts and texts containing a comma are dropped, and limit(6) keeps the first six
        // that remain: the two section headers, the names under them and the one pending row's
        // button label.
        assertEquals(List.of("CONFIRMED", "Vistula Logistics", "Wawel Freight", "WAITING FOR CONFIRMATION", "Dnipro Cargo",
                "Withdraw the offer"), rows(trusted).stream().filter(t -> !t.isBlank() && !t.contains(",")).limit(6).toList());

        run.tap(find(tabs, "ALL COMPANIES"));
        assertEquals("Offer sent", label(all, "Vistula Logistics"));
        run.tap(button(all, "Lviv Transit", R.id.company_action_btn_1));
        // Sending to one more company adds id "4" beside the "3" that was already there.
        assertEquals(Set.of("3", "4"), offers());
        assertEquals("Offer sent", label(all, "Lviv Transit"));

        run.tap(find(tabs, "PARTNERS"));
        assertEquals("Withdraw the offer", label(trusted, "Lviv Transit"));
        // Withdrawing from the partners tab removes the offer id, drops the row from that tab and
        // resets the all-companies button to "Send an offer".
        run.tap(button(trusted, "Lviv Transit", R.id.company_action_btn_1));
        assertEquals(Set.of("3"), offers());
        assertNull(find(trusted, "Lviv Transit"));
        run.tap(find(tabs, "ALL COMPANIES"));
        assertEquals("Send an offer", label(all, "Lviv Transit"));
    }

    @Test
    public void searchNeedsThreeCharactersAndMatchesEveryWordOfNameAndAddress() {
        openCompanies();
        run.tap(find(tabs, "ALL COMPANIES"));
        run.tap(all.findViewById(R.id.search_panel__selector_btn));
        TextView box = (TextView) all.findViewById(R.id.search_panel__edt);
        // Two characters give an empty list rather than the full one, and so does clearing the
        // box; typing the same words again repeats the match, and the action button closes the
        // search and restores the full list in NAMES order.
        assertEquals(List.of(), search(box, "Lv"));
        assertEquals(List.of("Lviv Transit"), search(box, "lvi"));
        assertEquals(List.of("Dnipro Cargo"), search(box, "ukr, CARGO"));
        assertEquals(List.of(), search(box, ""));
        assertEquals(List.of("Dnipro Cargo"), search(box, "ukr, CARGO")); // the same words again
        run.tap(all.findViewById(R.id.search_panel__action_btn));
        assertEquals(NAMES, names(all));
    }

    /**
     * Every known company in the order the full all-companies list shows them.
     */
    private static final List<String> NAMES = List.of("Vistula Logistics", "Wawel Freight", "Dnipro Cargo", "Lviv Transit");

    /**
     * Keeping only known names strips headers, addresses and button labels from the row texts.
     */
    private List<String> names(View list) {
        return rows(list).stream().filter(NAMES::contains).toList();
    }

    /**
     * settle runs after setText so the filtering the text change starts has finished before the
     * rows are read.
     */
    private List<String> search(TextView box, String text) {
        box.setText(text);
        run.settle();
        return names(all);
    }

    /**
     * Finds the row by the company's text and reads its first action button's label; a missing row
     * fails in button rather than returning null.
     */
    private static String label(View list, String company) {
        return ((TextView) button(list, company, R.id.company_action_btn_1_txt)).getText().toString();
    }
}
