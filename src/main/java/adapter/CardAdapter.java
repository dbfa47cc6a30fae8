/*
 * Shows the stored cards from CardRepository in a grid and passes taps on each item to a
 * CardAdapterListener. The list is read in the constructor and again only by refresh, so callers
 * must call refresh after changing the repository, or positions will point at cards that no longer
 * match. Each holder wires its thumbnail and five buttons once, when it is created. At tap time it
 * looks up the card by its current adapter position, so a recycled holder reports the card it now
 * shows.
 */
package adapter;

import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import eu.talrelor.xmastree.Card;
import eu.talrelor.xmastree.CardHandle;
import eu.talrelor.xmastree.CardRepository;
import eu.talrelor.xmastree.R;

import java.util.List;

/**
 * The card list's grid: one item for each stored card (newest first), its thumbnail and the
 * buttons of its actions, which are reported to the listener.
 */
public class CardAdapter extends RecyclerView.Adapter<CardAdapter.CardHolder> {

    public interface CardAdapterListener {
        void onSelect(Card card);

        void onEdit(Card card);

        void onDelete(Card card);

        void onShare(Card card);

        void onUpload(Card card);

        void onSetWallpaper(Card card);
    }

    private List<Card> cards;
    private CardAdapterListener listener;

    public CardAdapter() {
        cards = CardRepository.getAllCards();
    }

    public void setListener(CardAdapterListener listener) {
        this.listener = listener;
    }

    /** Reads the stored cards again. */
    public void refresh() {
        cards = CardRepository.getAllCards();
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return cards.size();
    }

    @Override
    public CardHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new CardHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.card_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(CardHolder holder, int position) {
        // setImageURI ignores a URI equal to the current one, so clearing it first forces a reload
        // when a thumbnail has been rewritten under the same path.
        holder.thumbnail.setImageURI(null);
        holder.thumbnail.setImageURI(Uri.parse(CardHandle.getThumbnailPath(cards.get(position).id)));
    }

    class CardHolder extends RecyclerView.ViewHolder {
        final ImageView thumbnail;

        CardHolder(View view) {
            super(view);
            thumbnail = view.findViewById(R.id.cardThumbnail);
            thumbnail.setOnClickListener(v -> report(R.id.cardThumbnail));
            int[] buttons = {R.id.btnCardEdit, R.id.btnCardDelete, R.id.btnCardShare, R.id.btnCardUpload, R.id.btnCardWallpaper};
            for (int id : buttons) {
                view.findViewById(id).setOnClickListener(v -> report(id));
            }
        }

        private void report(int viewId) {
            int position = getAdapterPosition();
            // The tap is dropped when no listener is set or when the holder is no longer bound to
            // a position, as during a removal animation.
            if (listener == null || position == RecyclerView.NO_POSITION) {
                return;
            }
            Card card = cards.get(position);
            if (viewId == R.id.cardThumbnail) {
                listener.onSelect(card);
            } else if (viewId == R.id.btnCardEdit) {
                listener.onEdit(card);
            } else if (viewId == R.id.btnCardDelete) {
                listener.onDelete(card);
            } else if (viewId == R.id.btnCardShare) {
                listener.onShare(card);
            } else if (viewId == R.id.btnCardUpload) {
                listener.onUpload(card);
            } else {
                listener.onSetWallpaper(card);
            }
        }
    }
}
