/*
 * Produces an integer that bounces between min and max by a fixed step, starting from a random
 * point in that range; each advance call returns the value and moves it on.
 */
package eu.talrelor.xmastree;

import java.util.Random;

public class Oscillator {

    private boolean	ascending;
    public Random random;
    private int		min;
    private int max;
    private int		current;
    private int		step;

    Oscillator(int min, int max, int step) {
        super();

        random = new Random();
        ascending = true;
        this.min = min;
        this.max = max;
        this.current = min + (int) ((max-min+1) * random.nextFloat());
        this.step = step;
    }

    /**
     * Returns current before moving; at a bound the direction flips and overshoot is clamped. With
     * 0, 10, step 4 from 0: 0, 4, 8, 10, 6, 2, 0.
     */
    public int advance() {
        int returnCurrent = current;
        if (current >= max)
            ascending = false;
        if (current <= min)
            ascending = true;

        if (ascending)
            current += step;
        else
            current -= step;

        if (returnCurrent>max)
            returnCurrent = max;
        else
        if (returnCurrent<min)
            returnCurrent = min;

        if (current>max)
            current = max;
        else
        if (current<min)
            current = min;

        return returnCurrent;
    }

    public int getCurrent() {
        return current;
    }

    public int getMax()
    {
        return max;
    }

    public int getMin()
    {
        return min;
    }

}
