/*
 * Callbacks through which the effects adapter reports purchases, activations, point changes and
 * statistics refreshes to its host.
 */
package org.nornevo.android.activities;

public interface PointsListener {
    void onEffectPurchased(String effectId, String effectName);
    void onEffectActivated(String effectId, String effectName);
    void onPointsChanged(int newPoints);
    void onStatisticsChanged();
}
