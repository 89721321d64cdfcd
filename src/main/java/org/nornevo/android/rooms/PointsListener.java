/*
 * Callback contract for room events: effect activation, point balance changes, effect purchases
 * and statistics updates.
 */
package org.nornevo.android.rooms;

public interface PointsListener {

    void onEffectActivated(String effectName, String roomName);

    void onPointsChanged(int newPoints);

    void onEffectPurchased(String effectName, String targetUser);

    void onStatisticsChanged();
}
