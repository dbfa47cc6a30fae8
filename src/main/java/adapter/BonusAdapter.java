/*
 * Feeds a RecyclerView grid from one flat list of asset names, built once in the constructor from
 * AssetCatalog's two bonus arrays. Position 0 is always the title row, and position p (p ≥ 1)
 * shows assets[p − 1], so every index mapping in the adapter shifts by one. getAssetPosition
 * applies the same shift for callers that scroll to an asset.
 */
package adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import eu.talrelor.xmastree.AppUtils;
import eu.talrelor.xmastree.AssetCatalog;
import eu.talrelor.xmastree.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The bonus preview's grid: a title row (view type 2, a full row) over one cell (view type 0) for
 * each bonus asset of the catalogue.
 */
public class BonusAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final int TYPE_ASSET = 0;
    private static final int TYPE_TITLE = 2;

    private final List<String> assets = new ArrayList<>();

    public BonusAdapter() {
        assets.addAll(Arrays.asList(AssetCatalog.bonusBackgrounds));
        assets.addAll(Arrays.asList(AssetCatalog.darkBlueBonusBackgrounds));
    }

    /**
     * The position of the named asset, or of the title when the name is not a bonus asset.
     */
    public int getAssetPosition(String name) {
        // indexOf gives −1 for an unknown name, which the +1 turns into 0, the title; a name at
        // list index 3 lands at position 4.
        return assets.indexOf(name) + 1;
    }

    @Override
    public int getItemCount() {
        // The extra item is the title row at position 0.
        return assets.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        return position == 0 ? TYPE_TITLE : TYPE_ASSET;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int layout = viewType == TYPE_TITLE ? R.layout.bonus_item_title : R.layout.bonus_item_asset;
        View view = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
        return new RecyclerView.ViewHolder(view) {
        };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The title layout takes no data, so only asset cells are bound.
        if (position > 0) {
            String name = assets.get(position - 1);
            ImageView image = (ImageView) holder.itemView;
            image.setImageResource(AppUtils.getDrawableResourceId(name));
            image.setContentDescription(name);
        }
    }
}
