package app.model.binding;

import android.widget.TextView;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.R;
import app.model.Item;
import app.model.ItemGroup;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ItemAdapterTest {
    private static ItemGroup group(String... labels) {
        ItemGroup group = new ItemGroup();
        group.setViewType(R.layout.item_group);
        group.setLabels(Arrays.asList(labels));
        return group;
    }

    private static String rowText(RecyclerView list, int index) {
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        return ((TextView) list.getChildAt(index)).getText().toString();
    }

    @Test
    public void boundRowsFollowDiffedItems() {
        RecyclerView list = new RecyclerView(RuntimeEnvironment.getApplication());
        list.setLayoutManager(new LinearLayoutManager(RuntimeEnvironment.getApplication()));
        list.setItemAnimator(null);
        ItemAdapter adapter = new ItemAdapter();
        ItemGroup today = group("Today", "3 events");
        adapter.setItems(Arrays.asList(today));
        list.setAdapter(adapter);
        assertEquals("Today\n3 events", rowText(list, 0));

        List<String> changes = new ArrayList<>();
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int start, int count) {
                changes.add("+" + start + "," + count);
            }

            @Override
            public void onItemRangeRemoved(int start, int count) {
                changes.add("-" + start + "," + count);
            }

            @Override
            public void onItemRangeChanged(int start, int count, Object payload) {
                changes.add("~" + start + "," + count);
            }
        });
        List<Item> items = Arrays.asList(group("Yesterday"), today);
        DiffUtil.DiffResult diff = DiffUtil.calculateDiff(new ItemAdapter.DiffCallback(adapter.getItems(), items));
        adapter.setItems(items);
        diff.dispatchUpdatesTo(adapter);
        // The same item is kept; only the new one is inserted.
        assertEquals(Arrays.asList("+0,1"), changes);
        assertEquals("Yesterday", rowText(list, 0));
    }
}
