/*
 * Shows one season's inspiration cards from CardRepository, loading each thumbnail through Glide,
 * with a rating count and a rate button that showRating can hide. The sort comparator and the
 * featured-only flag are kept in fields that every loadSeason call reuses, so switching season
 * keeps the chosen sort. Each sort method sets both fields and then reloads. Taps on a card or on
 * its rate button go to the Listener together with the holder's position at tap time.
 */
package adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.RequestManager;

import eu.talrelor.xmastree.AppUtils;
import eu.talrelor.xmastree.Card;
import eu.talrelor.xmastree.CardHandle;
import eu.talrelor.xmastree.CardRepository;
import eu.talrelor.xmastree.R;

import java.io.File;
import java.util.Comparator;
import java.util.List;

/**
 * The inspiration gallery's cards of one season, read from the database: each with its thumbnail
 * (the cached file, else the card server's image), its rating count and the thumb that rates it.
 */
public class CardAdapter extends RecyclerView.Adapter<CardAdapter.Holder> {
    public interface Listener {
        void onCardSelected(Card card, int position);

        void onRateClicked(Card card, int position);

        void onCardClicked(Card card, int position);
    }

    static class Holder extends RecyclerView.ViewHolder {
        final ImageView thumb;
        final TextView ratingCount;
        final View rateButton;

        Holder(View itemView) {
            super(itemView);
            thumb = itemView.findViewById(R.id.cardThumb);
            ratingCount = itemView.findViewById(R.id.ratingCount);
            rateButton = itemView.findViewById(R.id.btnRate);
        }
    }

    public List<Card> cards;
    private final RequestManager imageLoader;
    private final boolean showRating;
    private int season;
    private Comparator<Card> order = CardRepository.byLastModified;
    private boolean featuredOnly;
    private Listener listener;

    public CardAdapter(RequestManager imageLoader, int season, boolean showRating) {
        this.imageLoader = imageLoader;
        this.showRating = showRating;
        loadSeason(season);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /** Reads the season's cards from the database in the current sort. */
    public void loadSeason(int season) {
        this.season = season;
        // Replaces the whole list, so cards appended by addCard are gone after the next load.
        cards = CardRepository.queryInspirationalCards(order, season, featuredOnly);
        notifyDataSetChanged();
    }

    /** Adds a card that the list does not hold yet; false when it holds it already. */
    public boolean addCard(Card card) {
        // Card.equals compares ids only, so a newer instance of a card already in the list is
        // rejected.
        if (cards.contains(card)) {
            return false;
        }
        cards.add(card);
        // The card is appended at the end, whatever the current sort.
        notifyItemInserted(cards.size() - 1);
        return true;
    }

    /** Reads the card again from the database, e.g. after the rate screen changed its counts. */
    public void refreshCard(long cardId) {
        Card card = CardRepository.getCardById(cardId);
        // The card is found by id equality; when it is not in this list, the position is −1 and
        // nothing changes.
        int position = cards.indexOf(card);
        if (position >= 0) {
            cards.set(position, card);
            notifyItemChanged(position);
        }
    }

    /** Only the season's featured cards, newest first. */
    public void sortByFeatured() {
        // The featured filter is applied in the database query, while the order stays by last
        // modified.
        sort(CardRepository.byLastModified, true, season);
    }

    public void sortByNewest() {
        sort(CardRepository.byLastModified, false, season);
    }

    /**
     * Unlike the other sorts, this one also switches to the season it is given.
     */
    public void sortByPopular(int season) {
        sort(CardRepository.byRating, false, season);
    }

    public boolean isSortedByPopular() {
        return order == CardRepository.byRating;
    }

    private void sort(Comparator<Card> order, boolean featuredOnly, int season) {
        this.order = order;
        this.featuredOnly = featuredOnly;
        loadSeason(season);
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_inspiration, parent, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        Card card = cards.get(position);
        String path = CardHandle.getCachedThumbnailPath(card.id);
        int width = AppUtils.getDimensionPixelSize(R.dimen.history_thumbnail_width);
        imageLoader.load(new File(path).exists() ? "file://" + path : card.getThumbnailUrl(width, 0)).into(holder.thumb);
        holder.ratingCount.setText(String.valueOf(card.rating));
        holder.ratingCount.setVisibility(showRating ? View.VISIBLE : View.GONE);
        holder.rateButton.setVisibility(showRating ? View.VISIBLE : View.GONE);
        // The handlers are set again on every bind because each one captures this bind's card. The
        // position is read when the tap happens, so it stays right after insertions.
        holder.itemView.setOnClickListener(v -> listener.onCardClicked(card, holder.getAdapterPosition()));
        holder.rateButton.setOnClickListener(v -> listener.onRateClicked(card, holder.getAdapterPosition()));
    }

    @Override
    public int getItemCount() {
        return cards.size();
    }
}
