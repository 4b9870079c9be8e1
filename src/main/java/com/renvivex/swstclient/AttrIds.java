package com.renvivex.swstclient;

import com.renvivex.easiair.client.R;

/**
 * Attribute sets of the app's own views, in the order their readers index them; public.xml pins
 * the ids so each set stays sorted.
 */
public final class AttrIds {

    private AttrIds() {
    }

    public static final class Styleables {
        /** 0 max, 1 ring color, 2 progress color, 3 ring width, 4 progress style. */
        public static final int[] RoundProgressBar = {R.attr.roundMax, R.attr.roundColor,
                R.attr.roundProgressColor, R.attr.roundWidth, R.attr.roundStyle};

        private Styleables() {
        }
    }
}
