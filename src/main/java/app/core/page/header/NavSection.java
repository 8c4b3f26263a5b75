/*
 * One titled or untitled group of menu items parsed from JSON. Items keep their JSON order, and
 * each becomes a NavItem.
 */
package app.core.page.header;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class NavSection {
    /** Null for an untitled section. */
    public String title;
    public List<NavItem> items = new ArrayList<>();

    public static NavSection fromJson(JSONObject json) {
        NavSection section = new NavSection();
        section.title = json.isNull("title") ? null : json.optString("title", null);
        JSONArray items = json.optJSONArray("items");
        // Absent items give an empty section. Entries that are not objects are dropped without
        // error.
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item != null) {
                section.items.add(NavItem.fromJson(item));
            }
        }
        return section;
    }
}
