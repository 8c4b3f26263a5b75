/*
 * Parsed form of the page headers on a server response, with a URL-keyed cache and a step that
 * pushes changed values into global settings. fromHeaders reads the first value of each known
 * header into a new instance. applyHeaders parses the same way and writes state, menu,
 * site-config, unread-count, version and device values that differ from what SiteSettings and
 * AppConfig hold. storeForUrl caches a response's parsed headers under the resolved URL, and
 * getCached looks them up after resolving the URL the same way.
 */
package app.page.header;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.config.AppConfig;
import app.settings.SiteSettings;
import app.url.KgoUrl;
import app.url.LinkRouter;
import okhttp3.Response;

public class PageHeaders implements Parcelable {
    public static final String TAG = PageHeaders.class.getSimpleName();

    /**
     * The fields are volatile, so a write made on one thread is visible to other threads that read
     * the same instance.
     */
    public volatile String module;
    public volatile String command;
    public volatile String version;
    public volatile String device;
    public volatile boolean pullToRefresh;
    public volatile boolean refreshOnReturn;
    public volatile String pageTitle;
    public volatile String navigationGroup;
    public volatile String stateHash;
    public volatile String unreadMessageCount;
    public volatile String navigationMenuApiHash;
    public volatile String userMenuApiHash;
    public volatile String siteConfigApiHash;

    /**
     * Cache keyed by the resolved URL string. A later store for the same key replaces the earlier
     * entry.
     */
    public static final HashMap<String, PageHeaders> pageOptions = new HashMap<String, PageHeaders>();

    public static PageHeaders fromHeaders(
            Map<String, List<String>> headers) {
        // A null map yields null, which applyHeaders and storeForUrl both check before going on.
        if (headers == null) {
            return null;
        }

        PageHeaders pageHeaders = new PageHeaders();
        String pageTitle = null;
        // Without the title header the title stays null rather than becoming an empty string.
        if (headers.containsKey("X-Kurogo-Page-Title")) {
            // the title header value is URI-encoded
            pageTitle = getHeaderValue(headers, "X-Kurogo-Page-Title");
            pageTitle = Uri.decode(pageTitle);
        }
        pageHeaders.setPageTitle(pageTitle);

        pageHeaders.setDevice(getHeaderValue(headers, "X-Kurogo-Device"));

        pageHeaders.setVersion(getHeaderValue(headers, "X-Kurogo-Version"));

        pageHeaders.setModule(getHeaderValue(headers, "X-Kurogo-Page-Module"));
        pageHeaders.setCommand(getHeaderValue(headers, "X-Kurogo-Page-Command"));
        pageHeaders.setNavigationGroup(getHeaderValue(headers, "X-Kurogo-Page-NavigationGroup"));
        pageHeaders.setStateHash(getHeaderValue(headers, "X-Kurogo-Page-StateHash"));
        pageHeaders.setNavigationMenuApiHash(getHeaderValue(headers, "X-Kurogo-Page-NavigationMenuAPIHash"));
        pageHeaders.setUserMenuApiHash(getHeaderValue(headers, "X-Kurogo-Page-UserMenuAPIHash"));
        pageHeaders.setSiteConfigApiHash(getHeaderValue(headers, "X-Kurogo-Page-SiteConfigAPIHash"));
        pageHeaders.setUnreadMessageCount(getHeaderValue(headers, "X-Kurogo-Page-UnreadMessageCount"));

        // A flag is true only when the header's first value is exactly "1" or "true". "TRUE",
        // "yes" or a missing header all give false.
        pageHeaders.setPullToRefresh(
             headers.containsKey("X-Kurogo-Page-PullToRefresh") &&
                     getBooleanHeader(headers, "X-Kurogo-Page-PullToRefresh"));

        pageHeaders.setRefreshOnReturn(
                headers.containsKey("X-Kurogo-Page-RefreshOnReturn") &&
                        getBooleanHeader(headers, "X-Kurogo-Page-RefreshOnReturn"));

        return pageHeaders;
    }

    public static boolean getBooleanHeader(Map<String, List<String>> headers, String header) {
        List<String> headerValue = headers.get(header);
        boolean result = false;
        if (headerValue != null && headerValue.size() > 0) {
            String val = headerValue.get(0);
            // Only the first value counts; any later values for the same header are ignored.
            if (val.equals("1") || val.equals("true")) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Returns the first value, or null when the header is absent or its list is empty.
     */
    public static String getHeaderValue(Map<String, List<String>> headers, String header) {
        List<String> headerValue = headers.get(header);
        if (headerValue != null && headerValue.size() > 0) {
            return headerValue.get(0);
        }
        return null;
    }

    /**
     * Unlike storeForUrl, this stores nothing in pageOptions. It only compares the parsed values
     * with the global settings and writes the ones that changed.
     */
    public static void applyHeaders(Map<String, List<String>> headers) {
        PageHeaders pageHeaders = fromHeaders(headers);
        if (pageHeaders == null) {
            return;
        }

        // only store the hash values when they change
        String val = pageHeaders.stateHash;
        if (!TextUtils.isEmpty(val) &&
                !val.equals(SiteSettings.getStateHash())) {
            SiteSettings.setStateHash(val);
        }

        val = pageHeaders.navigationMenuApiHash;
        if (!TextUtils.isEmpty(val)) {
            // The saved hash is loaded on first use, so the comparison below is made against the
            // stored value and not against null.
            if (SiteSettings.navigationMenuApiHash == null) {
                SiteSettings.loadNavigationMenuApiHash();
            }
            if (!val.equals(SiteSettings.navigationMenuApiHash)) {
                SiteSettings.setNavigationMenuApiHash(val);
            }
        }

        val = pageHeaders.userMenuApiHash;
        if (!TextUtils.isEmpty(val)) {
            if (SiteSettings.userMenuApiHash == null) {
                SiteSettings.loadUserMenuApiHash();
            }
            if (!val.equals(SiteSettings.userMenuApiHash)) {
                SiteSettings.setUserMenuApiHash(val);
            }
        }

        val = pageHeaders.siteConfigApiHash;
        if (!TextUtils.isEmpty(val) &&
                !val.equals(SiteSettings.getSiteConfigApiHash())) {
            SiteSettings.setSiteConfigApiHash(val);
        }

        val = pageHeaders.unreadMessageCount;
        // A non-numeric count throws NumberFormatException, which is caught, so the stored count
        // stays as it was; negative counts are ignored too. Example: "3" with a stored 5 writes
        // "3", while "-1" or "abc" changes nothing.
        try {
            if (!TextUtils.isEmpty(val)) {
                int unreadCount = Integer.parseInt(val);
                if (unreadCount >= 0 &&
                        unreadCount != SiteSettings.getUnreadMessageCount()
                        ) {
                    SiteSettings.setUnreadMessageCount(val);
                }
            }
        } catch (Exception ex) {
        }

        val = pageHeaders.version;
        if (!TextUtils.isEmpty(val) && !val.equals(AppConfig.version)) {
            AppConfig.setVersion(val);
        }

        val = pageHeaders.device;
        if (!TextUtils.isEmpty(val) && !val.equals(SiteSettings.device)) {
            SiteSettings.device = val;
        }
    }

    /**
     * Empty instance for fromHeaders, which then sets each field through the setters.
     */
    public PageHeaders() {

    }

    /**
     * Resolves the URL first, so lookups match the keys that storeForUrl writes. A URL that does
     * not resolve, or one never stored, gives null.
     */
    public static PageHeaders getCached(String url) {
        KgoUrl resolvedUrl = LinkRouter.resolver.resolve(url);
        if (resolvedUrl != null && pageOptions.containsKey(resolvedUrl.getUrl())) {
            return pageOptions.get(resolvedUrl.getUrl());

        }
        return null;
    }

    public void setNavigationMenuApiHash(String navigationMenuApiHash) {
        this.navigationMenuApiHash = navigationMenuApiHash;
    }

    public void setCommand(String command) {
        this.command = command;
    }

    public void setModule(String module) {
        this.module = module;
    }

    public void setDevice(String device) {
        this.device = device;
    }

    public void setPullToRefresh(boolean pullToRefresh) {
        this.pullToRefresh = pullToRefresh;
    }

    public void setSiteConfigApiHash(String siteConfigApiHash) {
        this.siteConfigApiHash = siteConfigApiHash;
    }

    public void setStateHash(String stateHash) {
        this.stateHash = stateHash;
    }

    public void setPageTitle(String pageTitle) {
        this.pageTitle = pageTitle;
    }

    public void setUnreadMessageCount(String unreadMessageCount) {
        this.unreadMessageCount = unreadMessageCount;
    }

    public void setUserMenuApiHash(String userMenuApiHash) {
        this.userMenuApiHash = userMenuApiHash;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setRefreshOnReturn(boolean refreshOnReturn) {
        this.refreshOnReturn = refreshOnReturn;
    }

    /**
     * Recreates instances through the private Parcel constructor.
     */
    public static final Creator<PageHeaders> CREATOR = new Creator() {

        @Override
        public PageHeaders createFromParcel(Parcel source) {
            return new PageHeaders(source);
        }

        @Override
        public PageHeaders[] newArray(int size) {
            return new PageHeaders[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order must match the Parcel constructor exactly: eleven strings, then the two flags
        // as bytes.
        dest.writeString(pageTitle);
        dest.writeString(device);
        dest.writeString(version);
        dest.writeString(module);
        dest.writeString(command);
        dest.writeString(navigationGroup);
        dest.writeString(stateHash);
        dest.writeString(navigationMenuApiHash);
        dest.writeString(userMenuApiHash);
        dest.writeString(siteConfigApiHash);
        dest.writeString(unreadMessageCount);
        // Booleans are written as 1 or 0, and reading treats any non-zero byte as true.
        dest.writeByte((byte)(pullToRefresh ? 1 : 0));
        dest.writeByte((byte)(refreshOnReturn ? 1 : 0));
    }

    /**
     * Reads in the same order as writeToParcel; changing only one side shifts every field after
     * the change.
     */
    private PageHeaders(Parcel parcel) {
        setPageTitle(parcel.readString());
        setDevice(parcel.readString());
        setVersion(parcel.readString());
        setModule(parcel.readString());
        setCommand(parcel.readString());
        setNavigationGroup(parcel.readString());
        setStateHash(parcel.readString());
        setNavigationMenuApiHash(parcel.readString());
        setUserMenuApiHash(parcel.readString());
        setSiteConfigApiHash(parcel.readString());
        setUnreadMessageCount(parcel.readString());
        setPullToRefresh(parcel.readByte() != 0);
        setRefreshOnReturn(parcel.readByte() != 0);
    }

    /**
     * Parses the response headers and caches them under the resolved URL. If the URL does not
     * resolve, nothing is stored, and a repeat call for the same URL overwrites the entry.
     */
    public static void storeForUrl(Response response, String url) {
        PageHeaders pageHeaders = PageHeaders.fromHeaders(response.headers().toMultimap());
        if (pageHeaders != null) {
            KgoUrl resolvedUrl = LinkRouter.resolver.resolve(url);
            if (resolvedUrl != null) {
                pageOptions.put(resolvedUrl.getUrl(), pageHeaders);
            }
        }
    }

    public void setNavigationGroup(String navigationGroup) {
        this.navigationGroup = navigationGroup;
    }
}
