/*
 * Twenty empty subclasses of ProfileWidget, itself an unchanged SportTeamWidget, give twenty
 * distinct class names and so twenty distinct component names, all sharing SportTeamWidget
 * behaviour.
 */
package ru.cynozo.mobile;

public class ProfileWidget extends SportTeamWidget {
    /**
     * Each slot adds nothing; only its class identity differs, so renaming or removing one changes
     * the component name that anything referring to it must match.
     */
    public static class Slot1 extends ProfileWidget {}
    public static class Slot2 extends ProfileWidget {}
    public static class Slot3 extends ProfileWidget {}
    public static class Slot4 extends ProfileWidget {}
    public static class Slot5 extends ProfileWidget {}
    public static class Slot6 extends ProfileWidget {}
    public static class Slot7 extends ProfileWidget {}
    public static class Slot8 extends ProfileWidget {}
    public static class Slot9 extends ProfileWidget {}
    public static class Slot10 extends ProfileWidget {}
    public static class Slot11 extends ProfileWidget {}
    public static class Slot12 extends ProfileWidget {}
    public static class Slot13 extends ProfileWidget {}
    public static class Slot14 extends ProfileWidget {}
    public static class Slot15 extends ProfileWidget {}
    public static class Slot16 extends ProfileWidget {}
    public static class Slot17 extends ProfileWidget {}
    public static class Slot18 extends ProfileWidget {}
    public static class Slot19 extends ProfileWidget {}
    public static class Slot20 extends ProfileWidget {}
}
