/*
 * Assigns fixed integer codes to supported content-creation applications as plain constants, with
 * no lookup or reverse mapping.
 */
package com.fenvitor.infra.constant;

public class SoftwareType {
    public static final int MAYA         = 1;
    public static final int MAX          = 2;
    public static final int HOUDINI      = 3;
    public static final int C4D          = 4;
    public static final int CLARISSE     = 5;
    public static final int TERRAGEN     = 6;
    public static final int KATANA       = 7;


    /**
     * Codes 8 and 9 are not assigned, so the numbering jumps from 7 to 10.
     */
    public static final int KEYSHOT      = 10;
    public static final int BLENDER      = 11;
    public static final int VRED         = 12;
    public static final int VRAY         = 13;
    public static final int NUKE         = 14;
    public static final int UE           = 15;
    public static final int D5           = 16;
    public static final int AE           = 17;
}
