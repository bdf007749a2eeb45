package com.jaldelio.abuchaarikhwan;

/**
 * How much audio focus the player holds.
 */
public enum FocusState {NoFocus, Ducked, Focused}
