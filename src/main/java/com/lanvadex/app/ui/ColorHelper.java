/*
 * Static helpers that forward to an Activity's own getColor and registerReceiver, with one
 * getColor overload per concrete Activity type. Each overload hands the color resource id straight
 * to that Activity and returns the resolved color int unchanged, so the caller gets exactly what
 * the Activity's getColor gives.
 */
package com.lanvadex.app.ui;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Atalhos para obter cores e registrar BroadcastReceivers a partir das Activities.
 */
public final class ColorHelper {

   /**
    * Resolves against the passed Activity through Context.getColor, which throws
    * Resources.NotFoundException when the id is not a color resource.
    */
   public static int getColor(HomeActivity activity, int colorResId) {
    return activity.getColor(colorResId);
}

public static int getColor(ChannelSettingsActivity activity, int colorResId) {
    return activity.getColor(colorResId);
}

public static int getColor(ProfileActivity activity, int colorResId) {
    return activity.getColor(colorResId);
}



/**
 * Registra um BroadcastReceiver na Activity repassando as flags informadas.
 */
public static Intent registerReceiver(ProfileActivity activity,
                                      BroadcastReceiver receiver,
                                      IntentFilter filter,
                                      int flags) {

    // Returns what Context.registerReceiver returns: the first matching sticky Intent, or null
    // when none matches. The flags are passed through without checks.
    return activity.registerReceiver(receiver, filter, flags);
}

public static int getColor(LiveActivity activity, int colorResId) {
    return activity.getColor(colorResId);
}

public static int getColor(FutebolSettingsActivity activity, int colorResId) {
    return activity.getColor(colorResId);
}

public static int getColor(FilmesActivity activity, int colorResId) {
    return activity.getColor(colorResId);
}

public static int getColor(SeriesActivity activity, int colorResId) {
    return activity.getColor(colorResId);
}

public static int getColor(SeriesSettingsActivity activity, int colorResId) {
    return activity.getColor(colorResId);
}

public static int getColor(FilmesSettingsActivity activity, int colorResId) {
    return activity.getColor(colorResId);
}

}
