package app.menu.header;

import app.url.ResolvedLink;

/** A navigation group's page, kept so that back navigation can return to it. */
public class CachedHeader {
    public final ResolvedLink link;

    public CachedHeader(ResolvedLink link) {
        this.link = link;
    }
}
