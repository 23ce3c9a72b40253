/*
 * Lets callers see whether a countdown is running and how many minutes remain, and lengthen it.
 */
package beet.android.service;

public interface AutoDeactivation {
    boolean isArmed();
    int getMinutesToFire();
    void extend(int additionalMinutes);
}
