package com.fenrevo.fenrevo.activities;

/**
 * An action of the home map put off until the user can do it (signed in, location known). The map
 * only keeps the field; no action is put off yet.
 */
public enum PendingAction {
}
