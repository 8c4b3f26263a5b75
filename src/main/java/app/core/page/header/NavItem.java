/*
 * One navigation menu entry read from JSON. Absent or null fields become null, except the title,
 * which defaults to empty. Icon and url strings are resolved to links.
 */
package app.core.page.header;

import org.json.JSONObject;

import app.url.KgoUrl;
import app.url.LinkRouter;

public class NavItem {
    public CharSequence title;
    public String subtitle;
    public KgoUrl iconUrl;
    /** The item's link; the menu routes a tapped item to it. */
    public Object tag;

    public String getContentDescription() {
        return title != null ? title.toString() : null;
    }

    public static NavItem fromJson(JSONObject json) {
        NavItem item = new NavItem();
        item.title = json.optString("title", "");
        // isNull also holds for an absent key, so a JSON null subtitle becomes null rather than
        // the string "null".
        item.subtitle = json.isNull("subtitle") ? null : json.optString("subtitle", null);
        item.iconUrl = json.isNull("icon") ? null : LinkRouter.resolver.resolve(json.optString("icon", null));
        item.tag = json.isNull("url") ? null : LinkRouter.resolver.resolve(json.optString("url", null));
        return item;
    }
}
