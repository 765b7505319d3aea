/*
 * A separate component name for compact widgets that reuses SportTeamWidget behaviour unchanged.
 */
package ru.cynozo.mobile;

public class SportCompactWidget extends SportTeamWidget {}
