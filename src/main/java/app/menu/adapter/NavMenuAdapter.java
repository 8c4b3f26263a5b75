/*
 * List adapter that flattens a navigation menu into one run of rows for a list or a drawer. The
 * constructor walks the sections once and gives every row a position: an optional heading row,
 * then that section's items. Headings and items live in two sparse arrays keyed by position, so a
 * position is a heading exactly when sectionTitles holds it. getView reuses and themes item rows,
 * but inflates heading rows anew on every call.
 */
package app.menu.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import app.R;
import app.core.page.header.NavItem;
import app.core.page.header.NavMenu;
import app.core.page.header.NavSection;
import app.settings.SiteSettings;
import app.core.settings.Theme;
import app.url.KgoUrl;

import java.util.List;

public class NavMenuAdapter extends BaseAdapter {
    public static final String TAG = NavMenuAdapter.class.getSimpleName();
    /**
     * Total rows, headings plus items. While the constructor runs, it is also the next free
     * position.
     */
    public int count = 0;
    /**
     * Heading text by row position. An empty string marks a blank spacer row rather than a titled
     * heading.
     */
    public SparseArray<String> sectionTitles = new SparseArray<String>();
    /**
     * Menu items by row position. The constructor never puts a heading and an item at the same
     * position.
     */
    public SparseArray<NavItem> items = new SparseArray<NavItem>();
    /**
     * Chooses where getView stores each item's tag: under the left_drawer_list key in drawer mode,
     * or as the plain view tag otherwise.
     */
    public final boolean drawerMode;

    public NavMenuAdapter(NavMenu menu, boolean drawerMode) {
        SparseBooleanArray sections = new SparseBooleanArray();

        if (menu != null) {
            List<NavSection> navSections = menu.getSections();
            if (navSections != null) {
                for (NavSection navSection : navSections) {
                    String sectionTitle = navSection.title;
                    List<NavItem> sectionItems = navSection.items;
                    // A section with no items adds no rows at all, not even its heading.
                    if (sectionItems.size() > 0) {
                        // A heading row is added when the section has a title or rows already
                        // exist, so an untitled first section starts straight with its items.
                        // Example: sections (null, [a, b]) and ("More", [c]) give a at 0, b at 1,
                        // "More" at 2 and c at 3, with count 4.
                        if (sectionTitle != null || count > 0) {
                            // we'll always add at least empty space for
                            // sections other than the first
                            if (sectionTitle == null) {
                                sectionTitle = "";
                            }
                            sectionTitles.put(count, sectionTitle);
                            count++;
                        }

                        for (int i = 0; i < sectionItems.size(); i++) {
                            items.put(count, sectionItems.get(i));
                            count++;
                        }
                        sections.put(count - 1, true);
                    }
                }
            }
        }

        // Pressed and normal title colours come from the theme. With no theme, item titles keep
        // the layout's own colour.
        Theme theme = SiteSettings.getTheme();
        if (theme == null) {
            Log.w(TAG, "menu adapter got null theme");
            colorStates = null;
        } else {
            // The pressed state set is listed first because ColorStateList uses the first matching
            // entry. The empty set matches every other state.
            colorStates = new ColorStateList(
                    new int[][]{
                            new int[]{android.R.attr.state_pressed},
                            new int[]{}
                    },
                    new int[]{
                            theme.pressedColor,
                            theme.normalColor
                    }
            );
        }
        this.drawerMode = drawerMode;
    }

    /**
     * Shared by every item title that is inflated. It is null when no theme was available at
     * construction.
     */
    public ColorStateList colorStates;

    @Override
    public int getCount() {
        return count;
    }

    @Override
    public Object getItem(int position) {
        // Headings are checked first. A position outside the filled range returns null from both
        // arrays.
        String sectionTitle = sectionTitles.get(position);
        if (sectionTitle != null) {
            return sectionTitle;
        }
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // Two row types, 0 for items and 1 for headings, matching getItemViewType so the list
        // recycles only like with like.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return sectionTitles.get(position) != null ? 1 : 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The theme is fetched on every call, unlike colorStates, which was fixed in the
        // constructor.
        int viewType = getItemViewType(position);
        Theme theme = SiteSettings.getTheme();
        Context context = parent.getContext();

        switch (viewType) {
            case 0:
                // A recycled view is kept only if it contains the item title view. Otherwise a new
                // item layout is inflated, and theme styling is applied only at that point, so
                // reused rows keep the styling from when they were inflated.
                if (convertView != null && convertView.findViewById(R.id.navmenuItemTitle) != null) {
                    // existing view is ok
                } else {
                    convertView = LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.navmenu_item, null);
                    TextView title = (TextView)convertView.findViewById(R.id.navmenuItemTitle);
                    if (colorStates != null) {
                        title.setTextColor(colorStates);
                    }

                    if (theme != null) {
                        title.setTextSize(theme.textSize);
                        convertView.setBackgroundColor(theme.itemBackground);

                        TextView subtitle = (TextView)convertView.findViewById(R.id.navmenuItemSubtitle);
                        subtitle.setTextColor(theme.subtitleColor);
                        // Subtitles use three quarters of the title size, rounded. For example, a
                        // text size of 16 gives 12.
                        subtitle.setTextSize(Math.round(theme.textSize * .75));
                    }
                }
                NavItem navItem = (NavItem)getItem(position);
                ImageView icon = (ImageView)convertView.findViewById(R.id.navmenuItemIcon);
                KgoUrl iconUrl = navItem.iconUrl;
                View textContainer = convertView.findViewById(R.id.navMenuTextContainer);
                if (iconUrl != null) {
                    // Picasso loads the icon asynchronously into the ImageView, with no completion
                    // callback.
                    Picasso.get().load(iconUrl.getUrl()).into(icon, null);
                    icon.setVisibility(View.VISIBLE);
                    if (navItem.getContentDescription() != null) {
                        icon.setContentDescription(navItem.getContentDescription());
                    }
                    // Both branches set the left padding because a recycled row may still carry
                    // the other branch's value. With an icon, the left padding is set equal to the
                    // right padding.
                    textContainer.setPadding(textContainer.getPaddingRight(),
                            textContainer.getPaddingTop(),
                            textContainer.getPaddingRight(),
                            textContainer.getPaddingBottom());
                } else {
                    // no icon: indent the text by the list item padding
                    textContainer.setPadding(
                            (int)context.getResources().getDimension(R.dimen.navListItemTextHorizontalPadding),
                                textContainer.getPaddingTop(),
                                textContainer.getPaddingRight(),
                                textContainer.getPaddingBottom());
                    icon.setVisibility(View.GONE);
                }

                TextView title = (TextView)convertView.findViewById(R.id.navmenuItemTitle);
                title.setText(navItem.title);

                TextView subtitle = (TextView)convertView.findViewById(R.id.navmenuItemSubtitle);
                String subtitleText = navItem.subtitle;
                // A null or empty subtitle hides the view instead of showing blank text.
                if (!TextUtils.isEmpty(subtitleText)) {
                    subtitle.setText(subtitleText);
                    subtitle.setVisibility(View.VISIBLE);
                } else {
                    subtitle.setVisibility(View.GONE);
                }

                // Code that reads the tag back from the row must use the same key that drawerMode
                // selects here.
                if (drawerMode) {
                    convertView.setTag(R.id.left_drawer_list, navItem.tag);
                } else {
                    convertView.setTag(navItem.tag);
                }
                break;
            case 1:
                String sectionTitle = (String)getItem(position);
                // Heading rows ignore convertView and are always inflated. An empty title gives a
                // spacer whose minimum height is three section paddings; for example, a padding of
                // 8 gives 24.
                if (TextUtils.isEmpty(sectionTitle)) {
                    convertView = LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.navmenu_section_empty, null);
                    if (theme != null) {
                        // hint for height
                        convertView.setMinimumHeight(theme.sectionPadding * 3);
                        convertView.setBackgroundColor(theme.backgroundColor);
                    }

                } else {
                    convertView = LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.navmenu_section_heading, null);
                    // Headings use the same horizontal padding dimension as item text without an
                    // icon, plus three section paddings above. This padding is applied only when a
                    // theme exists.
                    int spacer = (int)context.getResources().getDimension(R.dimen.navListItemTextHorizontalPadding);
                    // The heading layout's root view is cast straight to TextView, so that layout
                    // must be a single TextView.
                    TextView sectionHeading = (TextView)convertView;
                    if (theme != null) {
                        sectionHeading.setTextColor(theme.headingColor);
                        sectionHeading.setBackgroundColor(theme.backgroundColor);
                        sectionHeading.setPadding(spacer, theme.sectionPadding * 3, spacer, spacer);
                    }
                    sectionHeading.setText(sectionTitle);
                    // make the heading focusable
                    sectionHeading.setFocusable(true);
                    sectionHeading.setFocusableInTouchMode(true);
                }
                break;
            default:
                // Reached only if getItemViewType returns something other than 0 or 1.
                Log.e(TAG, "Problem in drawer adapter - view type out of bounds");
                convertView = null;
                break;
        }
        return convertView;
    }


}
