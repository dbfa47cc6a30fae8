/*
 * Callbacks that CardView makes to its listener: two pass the touched or swiped point as ints, and
 * two pass the decoration involved.
 */
package eu.talrelor.xmastree;

/**
 * What CardView reports about touches on the card; the card editor listens.
 */
public interface CardViewListener {
    void onDecorationDeselected();

    void onCardSwiped(int x, int y);

    void updateScaleSeekBar(BaseDecoration decoration);

    void onDecorationMoved(BaseDecoration decoration);

    void onCardTouched(int x, int y);
}
