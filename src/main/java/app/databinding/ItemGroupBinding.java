/*
 * Binds an ItemGroup to a single TextView root and shows its labels one per line. Setting the item
 * only marks the binding dirty and requests a rebind. executeBindings later clears the flag and
 * writes the text, with the dirty flag guarded by the binding's lock.
 */
package app.databinding;

import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import app.model.ItemGroup;

/** The binding of layout item_group, whose variable 5 is the ItemGroup shown. */
public class ItemGroupBinding extends ViewDataBinding {
    public final TextView text;
    private ItemGroup item;
    private boolean dirty;

    public ItemGroupBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 0);
        // The layout's root is the TextView itself. Its tag is cleared once the mapper has used it
        // to pick this binding.
        text = (TextView) root;
        text.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            dirty = true;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            return dirty;
        }
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        if (variableId == 5) {
            setItem((ItemGroup) variable);
            return true;
        }
        return false;
    }

    public void setItem(ItemGroup item) {
        this.item = item;
        invalidateAll();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        synchronized (this) {
            dirty = false;
        }
        // Labels "A" and "B" show as "A\nB". A null item clears the text.
        text.setText(item != null ? TextUtils.join("\n", item.getLabels()) : null);
    }
}
