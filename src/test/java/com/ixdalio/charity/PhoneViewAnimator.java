package com.ixdalio.charity;

import android.widget.ViewAnimator;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Lets Android's own ViewAnimator run, as on a phone: its displayed index moves when a view below
 * it is removed, which the host's default shadow does not do.
 */
@Implements(ViewAnimator.class)
public class PhoneViewAnimator extends ShadowViewGroup {
}
