/*
 * Builds the navigation menu from the site's JSON, keeping sections in their given order. The
 * getter returns the live list, not a copy.
 */
package app.core.page.header;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** The site's navigation menu: sections of items. */
public class NavMenu {
    private final List<NavSection> sections = new ArrayList<>();

    public List<NavSection> getSections() {
        return sections;
    }

    /** Reads {"sections": [{"title", "items": [{"title", "subtitle", "url", "icon"}]}]}. */
    public static NavMenu fromJson(JSONObject json) {
        NavMenu menu = new NavMenu();
        JSONArray sections = json.optJSONArray("sections");
        // A missing sections array gives an empty menu, and entries that are not objects are
        // skipped, so [1, {}] yields one empty section.
        for (int i = 0; sections != null && i < sections.length(); i++) {
            JSONObject section = sections.optJSONObject(i);
            if (section != null) {
                menu.sections.add(NavSection.fromJson(section));
            }
        }
        return menu;
    }
}
