/*
 * Lets the data binding runtime find bindings: a root view tagged for item_group gets an
 * ItemGroupBinding, that tag maps back to the layout id, and variable id 5 maps to the name item.
 * Every other case answers null or 0.
 */
package androidx.databinding;

import android.view.View;

import app.R;
import app.databinding.ItemGroupBinding;

/** Finds the binding of each bound layout the app ships; DataBindingUtil loads it by this name. */
public class DataBinderMapperImpl extends DataBinderMapper {
    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view, int layoutId) {
        // The layout id and the root's tag must both match, so a view inflated from another layout
        // gets null.
        if (layoutId == R.layout.item_group && "layout/item_group_0".equals(view.getTag())) {
            return new ItemGroupBinding(bindingComponent, view);
        }
        return null;
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View[] views, int layoutId) {
        return null;
    }

    @Override
    public int getLayoutId(String tag) {
        return "layout/item_group_0".equals(tag) ? R.layout.item_group : 0;
    }

    @Override
    public String convertBrIdToString(int id) {
        return id == 5 ? "item" : null;
    }
}
