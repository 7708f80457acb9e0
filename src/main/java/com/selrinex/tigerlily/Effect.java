/*
 * Lists the three fixed choices GALAXY, GLITTER and NONE.
 */
package com.selrinex.tigerlily;

public enum Effect {
	GALAXY, GLITTER, NONE
}
