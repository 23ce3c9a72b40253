/*
 * States a network status can report; NONE marks an empty status.
 */
package beet.android.service;

public enum StatusLevel {
    NONE, OK, CONNECTING, ERROR, NOTSHAREABLE
}
