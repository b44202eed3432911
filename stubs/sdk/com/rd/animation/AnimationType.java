// Working replacement for PageIndicatorView (com.romandanylyk:pageindicatorview, not served by any registry): the indicator's animation types, in the order of the piv_animationType attribute's values.
package com.rd.animation;

public enum AnimationType { NONE, COLOR, SCALE, WORM, SLIDE, FILL, THIN_WORM, DROP, SWAP }
